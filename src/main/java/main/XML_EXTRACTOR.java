/*
 * Lets the user pick an XML file, parses it into a DOM and writes one row per element whose tag is
 * a key of tables, through the static state of ConSQLite. main first asks for the file, then
 * constructs ConSQLite and stops unless a database path is set afterwards. Next, loadDocument
 * builds a flat name-to-value map for each matching element and passes it on, and the connection
 * is closed last. chooseDb is where the static path and file name get set.
 */
package main;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dbConnections.ConSQLite;

public class XML_EXTRACTOR {
	/**
	 * Both dialogs start in the user's home directory.
	 */
	private static String myDoc = System.getProperty("user.home");

	// ODM element name -> the ConSQLite table that each such element fills with one row
	static final Map<String, Integer> tables = Map.of("StudyEventDef", ConSQLite.METAStudyEvent, "FormDef",
			ConSQLite.METAForm, "FormRef", ConSQLite.METAStudyEventForm, "ItemGroupDef", ConSQLite.METAitemgroupdef,
			"ItemRef", ConSQLite.METAOrderofData, "ItemDef", ConSQLite.METAitemdefdata, "CodeList",
			ConSQLite.METAcodedefdata, "CodeListItem", ConSQLite.METAcodes, "OpenClinica:MultiSelectListItem",
			ConSQLite.METAmultiSelectList, "ItemData", ConSQLite.EAV);

	public static void main(String[] args) throws Exception {
		System.out.println("Step 1");
		JFileChooser chooser = new JFileChooser(myDoc);
		// Cancelling the dialog ends the run before any parsing or database work.
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			System.out.println("No File Selected");
			return;
		}
		System.out.println("Step 2");
		// Not namespace aware, so names keep their prefix, such as OpenClinica:FormOIDs.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(chooser.getSelectedFile());
		// The instance is not kept; only the static path is read back, and a null path ends the
		// run without loading.
		new ConSQLite();
		if (ConSQLite.getSqliteDBPath_fileName() == null) {
			return;
		}
		System.out.println("Step 4");
		loadDocument(document);
		ConSQLite.close();
	}

	// Lets the user pick or name the SQLite file. Returns false on cancel.
	public static boolean chooseDb() {
		JFileChooser chooser = new JFileChooser(myDoc);
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		// The full path and the bare name come from the same selected file; main tests only the
		// path.
		ConSQLite.setSqliteDBPath_fileName(chooser.getSelectedFile().getAbsolutePath());
		ConSQLite.setSqliteDBFileName(chooser.getSelectedFile().getName());
		return true;
	}

	/**
	 * Hands every element named in tables, in document order, to ConSQLite.populateDbTable. Its map
	 * holds, first come first kept: the element's own attributes, then the attributes and the first
	 * text that isn't blank from inside it, then the attributes of its ancestors, nearest first.
	 */
	public static void loadDocument(Document document) throws SQLException, IOException {
		// The wildcard yields every element in document order, parents before children, so
		// matching elements nested inside other matching elements are visited too.
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			// The cast always holds because getElementsByTagName returns only Element nodes.
			Element element = (Element) elements.item(i);
			Integer table = tables.get(element.getTagName());
			if (table != null) {
				// A fresh map per element keeps one row's values out of the next.
				Map<String, String> tableData = new HashMap<String, String>();
				// The subtree goes in before the ancestors because putIfAbsent keeps the first
				// value: a FormDef with OID F_ONLY inside a Study with OID S and a MetaDataVersion
				// with OID v1 gets OID = F_ONLY.
				addInside(element, tableData);
				// The walk stops at the Document node, which is not an Element.
				for (Node parent = element.getParentNode(); parent instanceof Element; parent = parent.getParentNode()) {
					addAttributes(parent, tableData);
				}
				ConSQLite.populateDbTable(table, tableData);
			}
		}
	}

	// Blank text, such as indentation, is skipped. A text node's name is #text.
	static void addInside(Node node, Map<String, String> tableData) {
		// Only the first non-blank text in the subtree survives, stored under the key #text.
		if (node.getNodeType() == Node.TEXT_NODE && !node.getNodeValue().isBlank()) {
			tableData.putIfAbsent(node.getNodeName(), node.getNodeValue());
		}
		addAttributes(node, tableData);
		// Depth-first, so on a name clash the attribute that comes earlier in the document wins
		// over a later sibling's.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			addInside(child, tableData);
		}
	}

	static void addAttributes(Node node, Map<String, String> tableData) {
		NamedNodeMap attributes = node.getAttributes();
		// Only elements have attribute maps, and other nodes such as text give null, which ends
		// the loop at once.
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			tableData.putIfAbsent(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
	}
}
