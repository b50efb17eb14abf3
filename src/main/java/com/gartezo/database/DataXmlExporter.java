/*
 * Writes the tables of an SQLite database to a single XML file on external storage and reads such
 * a file back into the app database. Export walks sqlite_master, dumps each remaining table row by
 * row through the inner XmlBuilder, and writes the finished string into the iPECS_Communicator
 * folder. Import parses the file with DOM and accepts only a database element named like that
 * folder. It turns each row into a column map, which is handed to DatabaseManager's insert methods
 * for the smsbox, calls and contacts tables; rows of other tables are parsed but not inserted.
 * Both public methods return null on success and a message string on failure.
 */
package com.gartezo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataXmlExporter {

	private static final String TAG = "DataXmlExporter";

	private static final String DATASUBDIRECTORY = "iPECS_Communicator";

	/**
	 * Recreated by each exportData call, so consecutive exports on one instance do not share
	 * output.
	 */
	private XmlBuilder m_xmlBuilder;

	/**
	 * Filled only by ContactsList, with the number1 values of the contacts table.
	 */
	private ArrayList<String> conList = new ArrayList<String>();
	/**
	 * Taken from the shared adapter when the object is created. Only ContactsList reads through
	 * it; export uses db from the constructor, and import inserts through DatabaseManager.
	 */
	private SQLiteDatabase readDb = DatabaseManager.engine(null).GetDatabase();

	private SQLiteDatabase db;

	public DataXmlExporter(SQLiteDatabase db) {
		super();
		this.db = db;

	}

	/**
	 * Returns null on success or the IOException text on failure. dbName is written as the
	 * database element's name attribute, which importData later compares with DATASUBDIRECTORY.
	 */
	public String exportData(String dbName, String exportFileName) {

		Log.i(TAG, "exporting database - " + dbName + " exportFileName="
				+ exportFileName);

		try {

			m_xmlBuilder = new XmlBuilder();
			m_xmlBuilder.start(dbName);

			// get the tables
			String sql = "select * from sqlite_master";
			// sqlite_master has one row per table, index, view and trigger. The filter below
			// removes indexes and triggers, so tables and views are both dumped.
			Cursor c = db.rawQuery(sql, new String[0]);

			Log.d(TAG, "select * from sqlite_master, cur size " + c.getCount());

			if (c.moveToFirst()) {
				do {
					String tableName = c.getString(c.getColumnIndex("name"));
					Log.d(TAG, "table name " + tableName);
					String strType = c.getString(c.getColumnIndex("type"));
					// skip the metadata tables, the uidx entries, and indexes and triggers, which
					// hold no rows to select
					if (!tableName.equals("android_metadata")
							&& !tableName.equals("sqlite_sequence")
							&& !tableName.startsWith("uidx")
							&& !strType.equals("index") && !strType.equals("trigger")) {

						exportTable(tableName);
					}
				} while (c.moveToNext());
			}
			c.close();

			// The whole document is built in memory before anything is written, so an IOException
			// during a table dump returns before any file is created or changed.
			String xmlString = m_xmlBuilder.end();

			writeToFile(xmlString, exportFileName);

			Log.i(TAG, "exporting database complete");

		} catch (IOException e) {
			e.printStackTrace();
			return e.toString();
		}
		return null;

	}

	/**
	 * Emits one table element with a row element per record. A table with no rows still gets an
	 * empty table element, because openTable and closeTable run either way.
	 */
	private void exportTable(String tableName) throws IOException {
		Log.d(TAG, "exporting table - " + tableName);
		m_xmlBuilder.openTable(tableName);
		// get everything from the table
		String sql = "select * from " + tableName;
		Cursor c = db.rawQuery(sql, new String[0]);
		if (c.moveToFirst()) {
			// The column count is the same for every row of one query, so it is read once.
			int cols = c.getColumnCount();
			do {
				m_xmlBuilder.openRow();
				// iterate over every column; a NULL column is left out and reads back as null
				for (int i = 0; i < cols; i++) {
					if (!c.isNull(i)) m_xmlBuilder.addColumn(c.getColumnName(i), c.getString(i));
				}
				m_xmlBuilder.closeRow();
			} while (c.moveToNext());
		}
		c.close();
		m_xmlBuilder.closeTable();

	}

	/**
	 * Creates the folder if it is missing and writes the string into the named file.
	 * FileOutputStream truncates an existing file, so a new export replaces the old contents
	 * rather than appending to them.
	 */
	private void writeToFile(String xmlString, String exportFileName)
			throws IOException {

		// create the backup folder if it is missing
		File dir = new File(Environment.getExternalStorageDirectory(),
				DATASUBDIRECTORY);
		if (!dir.exists()) {

			dir.mkdirs();

		}

		// write the string to a file
		File file = new File(dir, exportFileName);
		file.createNewFile();

		// getBytes uses the platform default charset, which is UTF-8 on Android and matches the
		// encoding named in the XML declaration.
		ByteBuffer buff = ByteBuffer.wrap(xmlString.getBytes());
		FileChannel channel = new FileOutputStream(file).getChannel();
		try {

			channel.write(buff);

		} finally {
			if (channel != null) {
				channel.close();
			}
		}
	}

	/**
	 * Every exception in the body, including parse errors and missing name attributes, is caught
	 * and returned as its toString text. The method returns null once parsing ends, even when no
	 * database element matched and nothing was inserted.
	 */
	public String importData(String dbName, String importFileName)
			throws IOException {

		Log.i(TAG, "exporting database - " + dbName + " importFileName="
				+ importFileName);

		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				dbfactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				Log.w(TAG, "disallow-doctype-decl not supported");
			}
			DocumentBuilder builder = dbfactory.newDocumentBuilder();

			// The path is built from the external storage root and the folder name, so it reads
			// the same place writeToFile writes.
			Document doc = builder
					.parse(new File(Environment.getExternalStorageDirectory()
							+ "/" + DATASUBDIRECTORY + "/" + importFileName));

			// The document's children are its root element plus any top-level comments or
			// processing instructions. The XML declaration is not a node, so only the root can
			// match.
			NodeList list = doc.getChildNodes();

			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				String strNodeName = node.getNodeName();

				if ((strNodeName != null) && (strNodeName.equals("database"))
						&& (Node.ELEMENT_NODE == node.getNodeType())) {

					NamedNodeMap nodeMap = node.getAttributes();
					Node nodeName = nodeMap.getNamedItem("name");
					String strNameValue = nodeName.getNodeValue();
					// A root named for another database is skipped without an error.
					if ((strNameValue != null)
							&& (strNameValue.equals(DATASUBDIRECTORY))) {

						NodeList listTable = node.getChildNodes();

						// The CRLF whitespace between the written elements also appears as text
						// nodes. The name and type checks filter these out.
						for (int j = 0; j < listTable.getLength(); j++) {
							Node nodeTable = listTable.item(j);
							strNodeName = nodeTable.getNodeName();

							if ((strNodeName != null)
									&& (strNodeName.equals("table"))
									&& (Node.ELEMENT_NODE == nodeTable
											.getNodeType())) {

								NamedNodeMap tableAttrs = nodeTable
										.getAttributes();
								Node tableNameAttr = tableAttrs
										.getNamedItem("name");
								String strTableName = tableNameAttr
										.getNodeValue();
								parseTableNode(nodeTable, strTableName);

							}

						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "e=" + e.toString());
			return e.toString();
		}

		Log.i(TAG, "importing database complete");

		return null;

	}

	/*
	 * nodeTable : table node; strTableName : name of the table, selects which
	 * insert is used for its rows
	 */
	private void parseTableNode(Node nodeTable, String strTableName)
			throws Exception {
		// Rows are inserted one at a time as they are read, and nothing here wraps them in a
		// transaction. An exception on a later row therefore leaves the earlier rows inserted. The
		// exception is logged and rethrown so that importData can report it.
		try {
			NodeList listRow = nodeTable.getChildNodes();

			for (int k = 0; k < listRow.getLength(); k++) {
				Node nodeRow = listRow.item(k);
				String strNodeName = nodeRow.getNodeName();
				// Text nodes are named "#text", so the name test alone skips the whitespace
				// between rows.
				if ((strNodeName != null) && (strNodeName.equals("row"))) {

					NodeList listCol = nodeRow.getChildNodes();

					// Columns are looked up by name below, so their order in the file does not
					// matter.
					LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

					for (int l = 0; l < listCol.getLength(); l++) {
						Node nodeCol = listCol.item(l);
						strNodeName = nodeCol.getNodeName();
						if ((strNodeName != null)
								&& (strNodeName.equals("col"))
								&& (Node.ELEMENT_NODE == nodeCol.getNodeType())) {
							NamedNodeMap colAttrs = nodeCol.getAttributes();
							Node colNameAttr = colAttrs.getNamedItem("name");
							String strColName = colNameAttr.getNodeValue();
							String strColValue = nodeCol.getTextContent();
							// A duplicate column name keeps the last value. getTextContent turns
							// &amp;, &lt; and &gt; back into the original characters.
							map.put(strColName, strColValue);
						}
					}

					// NULL columns were left out on export and come back as null from the map.
					// Long.parseLong and Integer.parseInt throw NumberFormatException on null, so
					// an smsbox or calls row with a NULL date, type or new value fails the whole
					// import.
					if (strTableName.equals("smsbox")) {
						// _id is only logged and is not passed to the insert.
						String strId = map.get("_id");
						Log.v(TAG, "smsbox _id=" + strId);
						Date date = new Date(Long.parseLong(map.get("date")));
						DatabaseManager.engine(null).insertSMSBox(
								map.get("number"), map.get("display_name"),
								date, map.get("message"),
								Integer.parseInt(map.get("type")),
								Integer.parseInt(map.get("new")),
								map.get("key"));
					} else if (strTableName.equals("calls")) {
						String strId = map.get("_id");
						Log.v(TAG, "calls _id=" + strId);
						// The text must parse as a long, which java.sql.Date takes as milliseconds
						// since the epoch.
						Date date = new Date(Long.parseLong(map.get("date")));
						DatabaseManager.engine(null).insertCalls(
								map.get("number"), map.get("display_name"),
								date,
								Long.parseLong(map.get("duration")),
								Integer.parseInt(map.get("type")),
								Integer.parseInt(map.get("new")),
								map.get("name"),
								Integer.parseInt(map.get("numbertype")),
								map.get("numberlabel"), map.get("key"));
					} else if (strTableName.equals("contacts")) {
						String strId = map.get("_id");
						Log.v(TAG, "contacts _id=" + strId);

						// Contacts have exactly four number slots. A missing numberN stays null in
						// the array, and a missing type, main_phone or email_type defaults to 0
						// instead of failing the way the other tables do.
						String strNumber[] = new String[4];

						strNumber[0] = map.get("number1");
						strNumber[1] = map.get("number2");
						strNumber[2] = map.get("number3");
						strNumber[3] = map.get("number4");

						int iNumberType[] = new int[4];

						iNumberType[0] = (map.get("number1_type") != null) ? Integer
								.parseInt(map.get("number1_type")) : 0;
						iNumberType[1] = (map.get("number2_type") != null) ? Integer
								.parseInt(map.get("number2_type")) : 0;
						iNumberType[2] = (map.get("number3_type") != null) ? Integer
								.parseInt(map.get("number3_type")) : 0;
						iNumberType[3] = (map.get("number4_type") != null) ? Integer
								.parseInt(map.get("number4_type")) : 0;

						int iMainPhone = (map.get("main_phone") != null) ? Integer
								.parseInt(map.get("main_phone"))
								: 0;
						int iEmailType = (map.get("email_type") != null) ? Integer
								.parseInt(map.get("email_type")) : 0;

						DatabaseManager.engine(null).insertContacts(
								map.get("account_name"),
								map.get("account_type"),
								map.get("contact_id"), strNumber, iNumberType,
								iMainPhone, map.get("email"), iEmailType,
								map.get("groupname"), map.get("notes"));
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "e=" + e.toString());
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw e;

		}

	}

	/**
	 * Collects the number1 value of each contacts row into conList through readDb, without
	 * clearing earlier entries. count restarts at 0 for every row, and add(0, ...) inserts at the
	 * front, so rows A then B leave conList as [B, A]. The log line prints the value just added.
	 */
	private void ContactsList() throws IOException {

		Log.d(TAG, "exporting table - " );
		// get everything from the table

		String sql = "select * from contacts";
		Cursor c = readDb.rawQuery(sql, new String[0]);
		if (c.moveToFirst()) {
			int cols = c.getColumnCount();
			do {
				int count = 0;
				// iterate over every column
				for (int i = 0; i < cols; i++) {
					if (c.getColumnName(i).equals("number1")) {
						conList.add(count++, c.getString(i));
						Log.i(TAG, "number = " + conList.get(count - 1));
					}

				}
			} while (c.moveToNext());
		}
		c.close();

	}
	

	/**
	 * Builds the XML text by concatenation in a single StringBuilder. Calls must run in this
	 * order: start, then openTable, openRow, addColumn per column and closeRow for each row, then
	 * closeTable, and finally end. Nothing here checks the nesting.
	 */
	class XmlBuilder {

		private static final String ROW_OPEN = "<row>\r\n";
		private static final String ROW_CLOSE = "</row>\r\n";
		private static final String TABLE_OPEN = "<table name='";
		private static final String TABLE_CLOSE = "</table>\r\n";
		private static final String DB_OPEN = "<database name='";
		private static final String DB_CLOSE = "</database>\r\n";

		private static final String OPEN_XML_STANZA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";

		private static final String CLOSE_WITH_TICKLN = "'>\r\n";
		private static final String CLOSE_WITH_TICK = "'>";

		private static final String COL_OPEN = "<col name='";
		private static final String COL_CLOSE = "</col>\r\n";

		private final StringBuilder sb = new StringBuilder();

		public XmlBuilder() throws IOException {
		}

		void start(String dbName) {
			sb.append(OPEN_XML_STANZA);
			// start("iPECS_Communicator") yields the declaration line, followed by <database
			// name='iPECS_Communicator'> and CRLF.
			sb.append(DB_OPEN + dbName + CLOSE_WITH_TICKLN);
		}

		/**
		 * Writes the database close tag.
		 * 
		 * @return data that was written to this builder
		 */
		String end() throws IOException {
			sb.append(DB_CLOSE);
			return sb.toString();

		}

		void openTable(String tableName) {
			sb.append(TABLE_OPEN + tableName + CLOSE_WITH_TICKLN);
		}

		void closeTable() {
			sb.append(TABLE_CLOSE);
		}

		void openRow() {
			sb.append(ROW_OPEN);
		}

		void closeRow() {
			sb.append(ROW_CLOSE);
		}

		/**
		 * For name "number" and value "a<b" this appends <col name='number'>a&lt;b</col> plus
		 * CRLF. The value sits directly between the tags, so getTextContent on import returns a<b
		 * with no surrounding whitespace.
		 */
		void addColumn(String name, String val) throws IOException {
			sb.append(COL_OPEN + name + CLOSE_WITH_TICK + escape(val) + COL_CLOSE);
		}

		// escape markup characters in column text so the file parses back
		private String escape(String val) {
			if (val == null) {
				return null;
			}
			// & is replaced first so the & inside the later &lt; and &gt; entities is not escaped
			// a second time. For example, "<&" becomes "&lt;&amp;".
			return val.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;");
		}
	}
}
