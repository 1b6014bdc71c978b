/*
 * Runs loadDocument against a real SQLite file in a temporary folder. connect gives each test a
 * fresh database, and rows reads the tables back over its own JDBC connection as strings with the
 * columns joined by a pipe. The tests cover a full sample file, a reload after reconnecting, and
 * the exceptions that reach the caller.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import dbConnections.ConSQLite;

// Headless: sets the database path where chooseDb would, then loads as main does.
public class XML_EXTRACTORTest {
	/**
	 * A new directory per test, deleted afterwards, so every test starts from a new empty database
	 * file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The path is set before createConnection, which opens whatever path is stored; a missing
	 * folder makes it fail, as the last test shows.
	 */
	@Before
	public void connect() throws Exception {
		ConSQLite.setSqliteDBPath_fileName(folder.newFile("study.db").getAbsolutePath());
		ConSQLite.createConnection();
	}

	/**
	 * Closing after each test lets the next connect open a new connection.
	 */
	@After
	public void close() {
		ConSQLite.close();
	}

	/**
	 * The default factory is not namespace aware, as in main, so prefixed tag names match the keys
	 * of tables.
	 */
	static Document parse(InputSource source) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
	}

	static Document sample() throws Exception {
		// getResource returns null if the file is absent, so toString then throws
		// NullPointerException.
		return parse(new InputSource(XML_EXTRACTORTest.class.getResource("/odm-sample.xml").toString()));
	}

	/**
	 * Wrapping the fragment gives it the same ancestors as a real file, so it inherits Study OID S
	 * and MetaDataVersion OID v1 unless it has an OID of its own.
	 */
	static Document odm(String metaData) throws Exception {
		return parse(new InputSource(new StringReader("<ODM><Study OID=\"S\"><MetaDataVersion OID=\"v1\">" + metaData
				+ "</MetaDataVersion></Study></ODM>")));
	}

	// Every row of the query, its columns joined by |
	static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		// Opens a separate connection on the same path instead of sharing the one ConSQLite holds.
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + ConSQLite.getSqliteDBPath_fileName());
				Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				String row = "";
				// Columns are 1-based; getString gives null for SQL NULL, which concatenation
				// turns into the text null, as in IG_VITALS|Vitals|Yes|VITALS|null.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row += (i > 1 ? "|" : "") + rs.getString(i);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	public void loadsEveryTableFromTheSample() throws Exception {
		XML_EXTRACTOR.loadDocument(sample());

		// ORDER BY fixes the row order so the comparison doesn't depend on insert order.
		assertEquals(List.of("SE_SCREENING|Screening|No|Scheduled", "SE_VISIT|Visit|Yes|Scheduled"),
				rows("select * from METAStudyEvent order by 1"));
		assertEquals(List.of("F_DEMOG|Demographics|No", "F_VITALS|Vital signs|No"), rows("select * from METAForm order by 1"));
		assertEquals(List.of("SE_SCREENING|F_DEMOG|Yes", "SE_VISIT|F_VITALS|No"),
				rows("select * from METAStudyEventForm order by 1"));
		assertEquals(List.of("IG_DEMOG|Demography|No|DEMOG|Demographic data", "IG_VITALS|Vitals|Yes|VITALS|null"),
				rows("select * from METAitemgroupdef order by 1"));
		// Sorted by Grouporder, the items of IG_DEMOG come out 1, 2, 3 before IG_VITALS restarts
		// at 1.
		assertEquals(List.of("IG_DEMOG|Demography|1|I_BIRTHDATE", "IG_DEMOG|Demography|2|I_SEX",
				"IG_DEMOG|Demography|3|I_SYMPTOMS", "IG_VITALS|Vitals|1|I_WEIGHT"),
				rows("select ItemGroupOID,ItemName,ItemOrder,ItemOID from METAOrderofData order by Grouporder"));
		// A date has no length, control characters leave the question, and a missing key is stored as ""
		assertEquals(List.of("I_BIRTHDATE|date|null|BIRTHDATE|BRTHDAT|Date of birth|F_DEMOG|Date of birth?|||",
				"I_SEX|text|1|SEX|SEX|Sex|F_DEMOG|Sex?|CL_SEX||",
				"I_SYMPTOMS|text|10|SYMPTOMS|SYMPT||F_DEMOG|Symptoms?||MSL_SYMPTOMS|",
				"I_WEIGHT|float|5|WEIGHT|WEIGHT|Weight|F_VITALS|Weight?|||MU_KG"),
				rows("select * from METAitemdefdata order by 1"));
		assertEquals(List.of("CL_SEX|sex|text|$SEX"), rows("select * from METAcodedefdata"));
		// Ordering by the second column puts coded value f before m.
		assertEquals(List.of("CL_SEX|f|Weiblich", "CL_SEX|m|M\\u00e4nnlich"), rows("select * from METAcodes order by 2"));
		assertEquals(List.of("MSL_SYMPTOMS|symptoms|text|string|1|Headache", "MSL_SYMPTOMS|symptoms|text|string|2|Fever"),
				rows("select * from METAmultiSelectList order by 5"));
		// No ORDER BY here, so the expected list is the order in which the rows come back.
		assertEquals(List.of("SS_001|SE_SCREENING|null|F_DEMOG|IG_DEMOG|1|I_BIRTHDATE|1980-02-01",
				"SS_001|SE_SCREENING|null|F_DEMOG|IG_DEMOG|1|I_SEX|m",
				"SS_001|SE_SCREENING|null|F_DEMOG|IG_DEMOG|1|I_SYMPTOMS|1,2",
				"SS_001|SE_VISIT|1|F_VITALS|IG_VITALS|1|I_WEIGHT|80.5",
				"SS_001|SE_VISIT|1|F_VITALS|IG_VITALS|2|I_WEIGHT|79.0",
				"SS_002|SE_SCREENING|null|F_DEMOG|IG_DEMOG|1|I_BIRTHDATE|1975-07-30",
				"SS_002|SE_SCREENING|null|F_DEMOG|IG_DEMOG|1|I_SEX|f"), rows("select * from EAVdata"));
	}

	@Test
	public void connectingAgainDropsTheRowsOfTheLastLoad() throws Exception {
		XML_EXTRACTOR.loadDocument(sample());
		// The reconnect clears the first load, as the name of the test says, so only the second
		// load's row is left.
		ConSQLite.close();
		ConSQLite.createConnection();
		XML_EXTRACTOR.loadDocument(odm("<FormDef OID=\"F_ONLY\" Name=\"Only\" Repeating=\"No\"/>"));

		// F_ONLY keeps its own OID rather than the inherited S or v1.
		assertEquals(List.of("F_ONLY|Only|No"), rows("select * from METAForm"));
		assertEquals(List.of(), rows("select * from EAVdata"));
	}

	@Test
	public void connectAndInsertErrorsReachTheCaller() throws Exception {
		// A second FormDef with the same OID makes loadDocument throw SQLException, which it
		// passes on uncaught.
		assertThrows(SQLException.class, () -> XML_EXTRACTOR.loadDocument(
				odm("<FormDef OID=\"F_1\" Name=\"One\"/><FormDef OID=\"F_1\" Name=\"Again\"/>")));
		// A text ItemDef without Length throws NumberFormatException, while the sample's date item
		// without one is stored with a null length.
		assertThrows(NumberFormatException.class,
				() -> XML_EXTRACTOR.loadDocument(odm("<ItemDef OID=\"I_1\" Name=\"One\" DataType=\"text\"/>")));
		// The parent folder does not exist, so the connection cannot be opened.
		ConSQLite.setSqliteDBPath_fileName(folder.getRoot() + "/missing/study.db");
		assertThrows(SQLException.class, ConSQLite::createConnection);
	}
}
