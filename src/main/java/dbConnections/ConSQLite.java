/*
 * Loads rows into a SQLite file through one JDBC connection held in static fields, so every caller
 * shares the same connection, statement and ten prepared inserts. Once the path has been set,
 * createConnection opens the file, drops and recreates ten tables, and prepares one insert per
 * table. The instance constructor does this only when XML_EXTRACTOR.chooseDb returns true. Callers
 * then pass a table constant and a map of attribute names to values to populateDbTable, which
 * picks the matching insert and binds the map's values to its parameters. close releases the
 * statements and the connection, while groupOrder and itemGroupCount keep counting across calls
 * until the process ends.
 */
package dbConnections;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.swing.JFileChooser;

import main.XML_EXTRACTOR;

public class ConSQLite {
	private String myDoc = System.getProperty("user.home");
	private JFileChooser chooser = new JFileChooser(myDoc);
	private static String sqliteDBFileName;
	/**
	 * Full path of the SQLite file; createConnection builds the JDBC URL from it, so it must be
	 * set before any connect.
	 */
	private static String sqliteDBPath_fileName;
	/**
	 * Shared by all static methods; each createConnection call replaces it, and close and createDB
	 * close it.
	 */
	static Connection conn;
	public static Statement st;

	/**
	 * pst binds preparedStatementStrings[0] and each pstN binds element N; every one is usable
	 * only while conn is open.
	 */
	static PreparedStatement pst;
	static PreparedStatement pst1;
	static PreparedStatement pst2;
	static PreparedStatement pst3;
	static PreparedStatement pst4;
	static PreparedStatement pst5;
	static PreparedStatement pst6;
	static PreparedStatement pst7;
	static PreparedStatement pst8;
	static PreparedStatement pst9;

	/**
	 * Element n-1 is the insert for table constant n below. For example METAcodes = 5 uses element
	 * 4, bound to pst4, so this order must match both those constants and the pst fields in
	 * createConnection.
	 */
	static final String[] preparedStatementStrings = {
			"insert into METAOrderofData(Grouporder,ItemGroupOID,ItemName,ItemOrder,ItemOID) values (?,?,?,?,?)",
			"insert into EAVdata(subid,studyevent,studyevent_rep,formname,itemgroupname,itemgroup_rep,itemvalueOID,itemvalue) values (?,?,?,?,?,?,?,?)",
			"insert into METAmultiSelectList(ListID, ListName,Listdatatype,Actualdatatype,CodedOptionValue,TextOfOptionValue) values (?,?,?,?,?,?)",
			"insert into METAcodedefdata(CodeOID,Codename,Codedatatype,SASCodename) values (?,?,?,?)",
			"insert into METAcodes(CodeOID,Codedvalue,Translated) values (?,?,?)",
			"insert into METAStudyEvent(StudyEventOID,StudyEventName,StudyEventRpeating,StudyEventType) values (?,?,?,?)",
			"insert into METAForm(FormOID,FormName,FormRpeating) values (?,?,?)",
			"insert into METAStudyEventForm(StudyEventOID,FormOID,FormMandatory) values (?,?,?)",
			"insert into METAitemdefdata(ItemOID,datatype,datalength,OCname,SASfieldname,Comment,FormsOn,Question,Codelist,MultipleCodelist,Measureunitref) values (?,?,?,?,?,?,?,?,?,?,?)",
			"insert into METAitemgroupdef(ItemGroupDefOID,name,Repeating,SASDatasetName,Comment) values (?,?,?,?,?)" };

	public static int groupOrder = 0;
	/**
	 * Counts METAitemgroupdef rows inserted in this process; only populateDbTable raises it, after
	 * a successful insert.
	 */
	public static int itemGroupCount=0;

	/**
	 * Selectors for populateDbTable; a value outside 1 to 10 matches no case there, and nothing is
	 * inserted.
	 */
	public static final int METAOrderofData = 1;
	public static final int EAV = 2;
	public static final int METAmultiSelectList = 3;
	public static final int METAcodedefdata = 4;
	public static final int METAcodes = 5;
	public static final int METAStudyEvent = 6;
	public static final int METAForm = 7;
	public static final int METAStudyEventForm = 8;
	public static final int METAitemdefdata = 9;
	public static final int METAitemgroupdef = 10;

	public ConSQLite() throws SQLException {
		System.out.println("Step 3");
		
		// Connects only when chooseDb returns true; otherwise the static connection is left as it
		// was.
		if (XML_EXTRACTOR.chooseDb()) {
			createConnection();
		} else {
			System.out.println("No File Selected");
		}

	}

	/**
	 * Runs its own drop and create pass after createConnection has already run one, then closes
	 * the connection. After that, populateDbTable can't be used until createConnection is called
	 * again. Single statement failures are printed and skipped.
	 */
	public static void createDB() throws SQLException {
		createConnection();
		conn.setAutoCommit(true);
		for (int i = 0; i < getDropStrings().length; i++) {
			try {
				st.execute(getDropStrings()[i]);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		for (int j = 0; j < getCreateStrings().length; j++) {
			try {
				st.executeUpdate(getCreateStrings()[j]);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Access Database tables Created in [" + getSqliteDBPath_fileName() + "]");
		conn.close();
	}

	/**
	 * Every connect drops and recreates all tables, so any rows already in the file are discarded.
	 * The path must be set first. Any failure, including a null path, is printed here and thrown to
	 * the caller as an SQLException.
	 */
	public static void createConnection() throws SQLException {
		try {
			// Loads the SQLite JDBC driver class by name; a missing driver lands in the catch
			// below as ClassNotFoundException.
			Class.forName("org.sqlite.JDBC");
			String filename = getSqliteDBPath_fileName();
			String database = "jdbc:sqlite:" + filename.trim();
			conn = DriverManager.getConnection(database);
			st = conn.createStatement();
			// With auto-commit on, each executeUpdate in populateDbTable is committed on its own,
			// and no explicit commit is needed.
			conn.setAutoCommit(true);
			
			// Dropping a table that doesn't exist yet, as on a fresh file, throws; the inner catch
			// prints it and moves on to the next table.
			for (int i = 0; i < getDropStrings().length; i++) {
				try {
					st.execute(getDropStrings()[i]);
				} catch (SQLException e) {
					e.printStackTrace();

				}
			}

			// Create failures are likewise printed and skipped, so the method can go on with some
			// tables missing, and the insert for such a table would then fail to prepare.
			for (int j = 0; j < getCreateStrings().length; j++) {
				try {
					st.executeUpdate(getCreateStrings()[j]);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			System.out.println("SQLite Database tables Created in [" + getSqliteDBPath_fileName() + "]");
			// for each table to be filled with data, prepare a corresponding statement to fill that table
			pst = conn.prepareStatement(preparedStatementStrings[0]);
			pst1 = conn.prepareStatement(preparedStatementStrings[1]);
			pst2 = conn.prepareStatement(preparedStatementStrings[2]);
			pst3 = conn.prepareStatement(preparedStatementStrings[3]);
			pst4 = conn.prepareStatement(preparedStatementStrings[4]);
			pst5 = conn.prepareStatement(preparedStatementStrings[5]);
			pst6 = conn.prepareStatement(preparedStatementStrings[6]);
			pst7 = conn.prepareStatement(preparedStatementStrings[7]);
			pst8 = conn.prepareStatement(preparedStatementStrings[8]);
			pst9 = conn.prepareStatement(preparedStatementStrings[9]);

		} catch (Exception e) {
			System.out.println("Error: " + e);
			// Wraps every exception, including runtime ones such as one from a null path, so
			// callers see only SQLException.
			throw new SQLException(e);
		}
		
	}

	/**
	 * Statements close before their connection. The first SQLException stops the remaining
	 * statements from closing, but the connection, which releases them too, still closes.
	 */
	public static void close() {
		try {
			st.close();
			pst.close();
			pst1.close();
			pst2.close();
			pst3.close();
			pst4.close();
			pst5.close();
			pst6.close();
			pst7.close();
			pst8.close();
			pst9.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	public static String[] getDropStrings() {
		// Dependent tables come before the tables their foreign keys reference, such as METAcodes
		// before METAcodedefdata and METAStudyEventForm before METAStudyEvent and METAForm. A new
		// array is built on every call.
		String[] dropStatements = { "drop table METAcodes", "drop table METAcodedefdata", "drop table EAVdata",
				"drop table METAitemgroupdef", "drop table METAitemdefdata", "drop table METAStudyEventForm",
				"drop table METAStudyEvent", "drop table METAForm", "drop table METAmultiSelectList",
				"drop table METAOrderofData" };
		return dropStatements;
	}

	public static String[] getCreateStrings() {
		// Referenced tables are created before the tables that point at them. Only EAVdata has no
		// primary key, so it accepts duplicate rows; in the others a repeated key makes the insert
		// throw SQLException.
		String[] createStatements = {
				"create table METAStudyEvent(StudyEventOID varchar(255), StudyEventName varchar(255), StudyEventRpeating varchar(255) , StudyEventType varchar(255),primary key(StudyEventOID))",
				"create table METAForm(FormOID text(255), FormName text(255), FormRpeating text(255) ,primary key(FormOID))",
				"create table METAStudyEventForm(StudyEventOID varchar(255), FormOID varchar(255), FormMandatory varchar(255) ,primary key(StudyEventOID,FormOID), FOREIGN KEY(StudyEventOID) REFERENCES METAStudyEvent(StudyEventOID), FOREIGN KEY(FormOID) REFERENCES  METAForm(FormOID))",
				"create table METAmultiSelectList(ListID varchar(255), ListName varchar(255), Listdatatype varchar(255), Actualdatatype varchar(255), CodedOptionValue varchar(255) ,TextOfOptionValue varchar(255) , primary key(ListID,CodedOptionValue))",
				"create table METAcodedefdata(CodeOID varchar(255), Codename varchar(255), Codedatatype varchar(255), SASCodename varchar(255), primary key(CodeOID))",
				"create table METAcodes(CodeOID varchar(255),  Codedvalue varchar(255) , Translated varchar(255) ,  primary key(CodeOID,Codedvalue),FOREIGN KEY(CodeOID) REFERENCES METAcodedefdata(CodeOID))",
				"create table METAitemgroupdef(ItemGroupDefOID varchar(255), name varchar(255), Repeating varchar(255),SASDatasetName varchar(255),Comment varchar(255), primary key(ItemGroupDefOID))",
				"create table METAitemdefdata(ItemOID varchar(255), datatype varchar(255),datalength integer, OCname varchar(255) ,SASfieldname varchar(255), Comment varchar(255),FormsOn varchar(255),Question varchar(255), Codelist varchar(255),MultipleCodelist varchar(255),Measureunitref varchar(255) ,primary key(ItemOID))",
				"create table METAOrderofData(Grouporder integer, ItemGroupOID varchar(255), ItemName varchar(255),ItemOrder integer, ItemOID varchar(255),primary key(Grouporder,ItemOrder))",
				"create table EAVdata(subid varchar(255), studyevent varchar(255),studyevent_rep varchar(255), formname varchar(255) ,itemgroupname varchar(255) ,itemgroup_rep varchar(255), itemvalueOID varchar(255), itemvalue varchar(255))" };
		return createStatements;
	}

	// Inserts
	public static void populateDbTable(int tableName, Map<String, String> tableData) throws SQLException, IOException {

		// A key missing from tableData gives null to setString, which stores NULL, except in
		// METAcodes and METAitemdefdata, which handle it differently below.
		switch (tableName) {
		case METAOrderofData:

			// groupOrder is static and only incremented here, so rows get 1, 2, 3 and so on across
			// all calls in the process.
			pst.setInt(1, ++groupOrder); // Grouporder
			pst.setString(2, tableData.get("OID"));// ItemGroupOID
			pst.setString(3, tableData.get("Name"));// ItemName
			// Integer.valueOf throws NumberFormatException when OrderNumber is missing or not a
			// whole number, so "3" works but "3.0" doesn't, and the exception isn't caught here.
			pst.setInt(4, Integer.valueOf(tableData.get("OrderNumber")));// ItemOrder
			pst.setString(5, tableData.get("ItemOID"));// ItemOID
			pst.executeUpdate();
			break;

		case EAV:

			pst1.setString(1, tableData.get("SubjectKey")); // subid
			pst1.setString(2, tableData.get("StudyEventOID"));// studyevent
			pst1.setString(3, tableData.get("StudyEventRepeatKey"));// studyeventRep
			pst1.setString(4, tableData.get("FormOID"));// formname
			pst1.setString(5, tableData.get("ItemGroupOID"));// itemgroupName
			pst1.setString(6, tableData.get("ItemGroupRepeatKey"));// itemgroupRep
			pst1.setString(7, tableData.get("ItemOID"));// ItemOID
			pst1.setString(8, tableData.get("Value"));// data value
			pst1.executeUpdate();
			break;

		case METAmultiSelectList:// ID, Name,DataType,ActualDataType,CodedOptionValue,#text

			// ListID and CodedOptionValue form the key, so a second option with the same pair
			// throws SQLException.
			pst2.setString(1, tableData.get("ID")); // ID
			pst2.setString(2, tableData.get("Name"));// Name
			pst2.setString(3, tableData.get("DataType"));// DataType
			pst2.setString(4, tableData.get("ActualDataType"));// ActualDataType
			pst2.setString(5, tableData.get("CodedOptionValue"));// CodedOptionValue
			pst2.setString(6, tableData.get("#text"));// data value
			pst2.executeUpdate();
			break;
		case METAcodedefdata:
			pst3.setString(1, tableData.get("OID"));// CodeOID
			pst3.setString(2, tableData.get("Name"));// CodeName
			pst3.setString(3, tableData.get("DataType"));// DataType
			pst3.setString(4, tableData.get("SASFormatName"));// SASCodename

			pst3.executeUpdate();
			break;

		case METAcodes:
			// escapeNonAscii reads str.length(), so OID, CodedValue and #text must all be present,
			// or a NullPointerException stops the insert.
			pst4.setString(1, escapeNonAscii(tableData.get("OID"))); // CodeOID
			pst4.setString(2, escapeNonAscii(tableData.get("CodedValue")));// CodedValue
			pst4.setString(3, escapeNonAscii(tableData.get("#text")));// Translated
			pst4.executeUpdate();
			break;
		case METAStudyEvent:

			pst5.setString(1, tableData.get("OID")); // StudyEventOID
			pst5.setString(2, tableData.get("Name"));// StudyEventName
			pst5.setString(3, tableData.get("Repeating"));// StudyEventRpeating
			pst5.setString(4, tableData.get("Type"));// StudyEventType
			pst5.executeUpdate();

			break;

		case METAForm:

			pst6.setString(1, tableData.get("OID")); // FormOID
			pst6.setString(2, tableData.get("Name"));// FormName
			pst6.setString(3, tableData.get("Repeating"));// Repeating
			pst6.executeUpdate();

			break;
		case METAStudyEventForm:

			// The event OID comes from the map's OID key, not a StudyEventOID key.
			pst7.setString(1, tableData.get("OID")); // EventOID
			pst7.setString(2, tableData.get("FormOID"));// FormOID
			pst7.setString(3, tableData.get("Mandatory"));// Mandatory
			// executeUpdate returns the number of rows inserted, which is 1 for this single-row
			// insert and is printed.
			System.out.println("Insert success: " + pst7.executeUpdate());

			break;

		case METAitemdefdata:

			// Each string column falls back to an empty string when its key is missing, so no NULL
			// text is written. ItemOID is the primary key, so two items that both lack OID collide
			// on the empty key.
			if (tableData.get("OID") != null) {
				pst8.setString(1, tableData.get("OID")); // ItemOID
			} else {
				pst8.setString(1, "");

			}
			if (tableData.get("DataType") != null) {
				pst8.setString(2, tableData.get("DataType"));// datatype
			} else {
				pst8.setString(2, "");
			}

			// A null DataType is not "date", so it also reaches the parse, and Length must then be
			// present and numeric or NumberFormatException escapes. For "DATE" or "date" the
			// column gets NULL.
			if (!"date".equalsIgnoreCase(tableData.get("DataType"))) {
				pst8.setInt(3, Integer.valueOf(tableData.get("Length")));// datalength
			} else {
				pst8.setString(3, null);
			}
			if (tableData.get("Name") != null) {
				pst8.setString(4, tableData.get("Name"));// OCname
			} else {
				pst8.setString(4, "");
			}
			if (tableData.get("SASFieldName") != null) {
				pst8.setString(5, tableData.get("SASFieldName"));// SASfieldname
			} else {
				pst8.setString(5, "");
			}

			if (tableData.get("Comment") != null) {
				pst8.setString(6, tableData.get("Comment"));// Comment
			} else {
				pst8.setString(6, "");
			}

			if (tableData.get("OpenClinica:FormOIDs") != null) {

				pst8.setString(7, tableData.get("OpenClinica:FormOIDs"));// FormsOn
			} else {
				pst8.setString(7, "");
			}

			if (tableData.get("#text") != null) {

				// \p{Cntrl} matches ASCII control characters, so "Weight\n (kg)\t" becomes "Weight
				// (kg)", and trim then drops outer spaces.
				pst8.setString(8, tableData.get("#text").replaceAll("\\p{Cntrl}", "").trim());// Question
			} else {
				pst8.setString(8, "");
			}

			if (tableData.get("CodeListOID") != null) {
				pst8.setString(9, tableData.get("CodeListOID"));// Codelist
			} else {
				pst8.setString(9, "");
			}

			if (tableData.get("MultiSelectListID") != null) {
				pst8.setString(10, tableData.get("MultiSelectListID"));// MultipleCodelist
			} else {
				pst8.setString(10, "");
			}

			if (tableData.get("MeasurementUnitOID") != null) {
				pst8.setString(11, tableData.get("MeasurementUnitOID"));// MeasureUnit
			} else {
				pst8.setString(11, "");
			}

			pst8.executeUpdate();

			break;
		case METAitemgroupdef:

			pst9.setString(1, tableData.get("OID")); // ItemGroupDefOID
			pst9.setString(2, tableData.get("Name"));// name
			pst9.setString(3, tableData.get("Repeating"));// Repeating
			pst9.setString(4, tableData.get("SASDatasetName"));// SASDatasetName
			pst9.setString(5, tableData.get("Comment"));// Comment
			System.out.println("Insert success: " + pst9.executeUpdate());
			// Reached only when executeUpdate did not throw, so the count matches the rows
			// inserted.
			itemGroupCount++;
			break;
		}
	}
	
	public static String escapeNonAscii(String str) {  
    
	    StringBuilder retStr = new StringBuilder();
	    for(int i=0; i<str.length(); i++) {
	        // codePointAt joins a high surrogate with the low surrogate after it into one code
	        // point; a lone surrogate comes back as itself, with a charCount of 1.
	        int cp = Character.codePointAt(str, i);
	        int charCount = Character.charCount(cp);
	        if (charCount > 1) {
	            // When codePointAt found a surrogate pair, skip its low half so the pair is escaped
	            // once.
	            i += charCount - 1;
	            if (i >= str.length()) {
	                throw new IllegalArgumentException("truncated unexpectedly");
	            }
	        }

	        if (cp < 128) {
	            retStr.appendCodePoint(cp);
	        } else {
	            // Each UTF-16 unit is written as a backslash, u and four hex digits, as in a Java
	            // string literal.
	            for (char c : Character.toChars(cp)) {
	                // %04x pads to four lowercase hex digits, so 0xe9 becomes 00e9.
	                retStr.append(String.format("\\u%04x", (int) c));
	            }
	        }
	    }
	    return retStr.toString();
	}

	/**
	 * @return the sqliteDBFileName
	 */
	public static String getSqliteDBFileName() {
		return sqliteDBFileName;
	}

	/**
	 * @param sqliteDBFileName
	 *            the sqliteDBFileName to set
	 */
	public static void setSqliteDBFileName(String sqliteDBFileName) {
		ConSQLite.sqliteDBFileName = sqliteDBFileName;
	}

	/**
	 * @return the sqliteDBPath_fileName
	 */
	public static String getSqliteDBPath_fileName() {
		return sqliteDBPath_fileName;
	}

	/**
	 * @param sqliteDBPath_fileName
	 *            the sqliteDBPath_fileName to set
	 */
	public static void setSqliteDBPath_fileName(String sqliteDBPath_fileName) {
		// The setter stores the value as given; createConnection trims it when it builds the URL.
		ConSQLite.sqliteDBPath_fileName = sqliteDBPath_fileName;
	}

}
