/*
 * Snapshots the app's shared preferences into six static name/value lists, writes them as a small
 * XML document to a file in a fixed directory on external storage, and reads such a file back into
 * a static map. The constructor clears and refills the lists. exportData turns them into
 * setting/table/row/col nesting through the inner XmlBuilder, writeToFile puts that text on disk,
 * and the lists are then cleared again. importData parses a file with the DOM parser, walks the
 * same nesting and hands each table to parseTableNode, which stores every col's name and text in
 * map. The lists and map are static, so all instances share them.
 */
package com.gartezo.database;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.gartezo.app.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingXmlExporter {
	
	private static final String TAG = "SettingXmlExporter";
	/**
	 * Directory under external storage where files are written and read; importData also requires
	 * it as the name of the root setting element.
	 */
	private static final String DATASUBDIRECTORY = "iPECS_Communicator";
    /**
     * Taken from AppSettings.mSettings when the instance is created; the constructor calls
     * getString and getBoolean on it, so it must be non-null by then.
     */
    public SharedPreferences mSettings = AppSettings.mSettings;

    /**
     * Static lists shared by every instance, each holding the Name/Value pairs of one exported
     * table in col order; creating an instance or finishing an export empties them.
     */
    public static ArrayList<SIP> SipList = new ArrayList<SIP>();
    public static ArrayList<CallOp> CallOptionList = new ArrayList<CallOp>();
    public static ArrayList<Notify> NotifyList = new ArrayList<Notify>();
    public static ArrayList<Stereo> StereoList = new ArrayList<Stereo>();
    public static ArrayList<aStereo> aStereoList = new ArrayList<aStereo>();
    public static ArrayList<Accesscode> AccessCodeList = new ArrayList<Accesscode>();
    /**
     * Filled by parseTableNode with col name to col text, in file order; a repeated name
     * overwrites the earlier value but keeps its first position, and nothing here clears it
     * between imports.
     */
    public static LinkedHashMap map = new LinkedHashMap();
    
    /**
     * Table names written by exportData, one per list, in the order the tables appear in the file.
     */
    private String SipSetting= "SipSetting";
    private String callcoption= "CallOption";
    private String notifyled= "Notify";
    private String stereo_options= "StereoOpiotn";
    private String aStereo_options= "aStereoOption";
    private String AccessCode_options = "AccessCodeOption";
    
	private SQLiteDatabase st;

	private XmlBuilder m_xmlBuilder;

	/**
	 * Clears first so that building a second instance does not append another copy of every entry
	 * to the static lists. Boolean preferences become the strings "true" or "false" through
	 * concatenation with an empty string, defaulting to true when the key is absent; string
	 * preferences default to an empty string.
	 */
	public SettingXmlExporter(){
		Clear();
		SipList.add(0, new SIP( "SipServerIp", mSettings.getString("SipServerIp", "")));
		SipList.add(1, new SIP( "SipServerPort", mSettings.getString("SipServerPort", "")));
		SipList.add(2, new SIP( "DisplayName", mSettings.getString("DisplayName", "")));
		SipList.add(3, new SIP( "UserId", mSettings.getString("UserId", "")));
		SipList.add(4, new SIP( "AuthId", mSettings.getString("AuthId", "")));
		SipList.add(5, new SIP( "UserPassWord", mSettings.getString("UserPassWord", "")));
		SipList.add(6, new SIP( "Transport", mSettings.getString("Transport", "")));
		SipList.add(7, new SIP( "TLS", mSettings.getString("TLS", "")));
		SipList.add(8, new SIP( "LaunchOnStartup", mSettings.getBoolean("LaunchOnStartup", true)+"" ));
		SipList.add(9, new SIP( "CustomerSipServerPort", mSettings.getString("CustomerSipServerPort", "")));
		
		CallOptionList.add(0, new CallOp( "use_wlan", mSettings.getBoolean("use_wlan", true) +""));
		CallOptionList.add(1, new CallOp( "PreferredType", mSettings.getString("PreferredType", "") +""));
		CallOptionList.add(2, new CallOp( "use_3g", mSettings.getBoolean("use_3g", true) +""));
		CallOptionList.add(3, new CallOp( "use_mobile_alert", mSettings.getBoolean("use_mobile_alert", true) +""));
		CallOptionList.add(4, new CallOp( "auto_on_broadcasting", mSettings.getBoolean("auto_on_broadcasting", true) +""));
		CallOptionList.add(5, new CallOp( "auto_reject_CDMAcall", mSettings.getBoolean("auto_reject_CDMAcall", true) +""));
		CallOptionList.add(6, new CallOp( "auto_reject_SIPcall", mSettings.getBoolean("auto_reject_SIPcall", true) +""));
		CallOptionList.add(7, new CallOp( "SpeakerPhone_OnOff", mSettings.getBoolean("SpeakerPhone_OnOff", true) +""));
		CallOptionList.add(8, new CallOp( "DtmfType", mSettings.getString("DtmfType", "") +""));
		CallOptionList.add(9, new CallOp( "CodecSeq", mSettings.getString("CodecSeq", "") +""));
		CallOptionList.add(10, new CallOp( "DoNotDisturb", mSettings.getBoolean("DoNotDisturb", true) +""));
		CallOptionList.add(11, new CallOp( "CallForwardType", mSettings.getString("CallForwardType", "") +""));
		CallOptionList.add(12, new CallOp( "CallForwardNumber", mSettings.getString("CallForwardNumber", "")));
		CallOptionList.add(13, new CallOp( "use_mobile", mSettings.getBoolean("use_mobile", true) +""));
		
		NotifyList.add(0, new Notify( "notify_missedcall", mSettings.getBoolean("notify_missedcall", true)+"" ));
		NotifyList.add(1, new Notify( "notify_smsrecv", mSettings.getBoolean("notify_smsrecv", true)+"" ));
		NotifyList.add(2, new Notify( "notifysound_smsrecv", mSettings.getBoolean("notifysound_smsrecv", true)+"" ));
		NotifyList.add(3, new Notify( "notify_sipringvibrate", mSettings.getBoolean("notify_sipringvibrate", true)+"" ));
		NotifyList.add(4, new Notify( "dn_voice_message", mSettings.getString("dn_voice_message", "")));
		
		StereoList.add(0, new Stereo( "EarpieceGain", mSettings.getString("EarpieceGain", "")));
		StereoList.add(1, new Stereo( "MicrophoneGain", mSettings.getString("MicrophoneGain", "")));
		StereoList.add(2, new Stereo( "HeadsetGain", mSettings.getString("HeadsetGain", "")));
		StereoList.add(3, new Stereo( "HeadsetMic", mSettings.getString("HeadsetMic", "")));
		
		/// Stereo
		//Noise Suppression
		aStereoList.add(0, new aStereo("NsEnable", mSettings.getBoolean("NsEnable", true)+""));
		aStereoList.add(1, new aStereo("NsMode", mSettings.getString("NsMode", "")+""));
		//Auto Gain Control
		aStereoList.add(2, new aStereo("AgcEnable", mSettings.getBoolean("AgcEnable", true)+""));
		aStereoList.add(3, new aStereo("AgcMode", mSettings.getString("AgcMode", "")+""));
		//Echo Cancellation
		aStereoList.add(4, new aStereo("EcEnable", mSettings.getBoolean("EcEnable", true)+""));
		aStereoList.add(5, new aStereo("EcMode", mSettings.getString("EcMode", "")+""));
		//Echo Cancellation Advance
		aStereoList.add(6, new aStereo("EcAesMode", mSettings.getString("EcAesMode", "")+""));
		aStereoList.add(7, new aStereo("EcAesAttn", mSettings.getString("EcAesAttn", "")+""));
		//Echo Cancellation Mobile
		aStereoList.add(8, new aStereo("AECMMode", mSettings.getString("AECMMode", "")+""));
		
		//VAD
		aStereoList.add(9, new aStereo("CNGEnable", mSettings.getBoolean("CNGEnable", true)+""));
		aStereoList.add(10, new aStereo("VadEnable", mSettings.getBoolean("VadEnable", true)+""));
		aStereoList.add(11, new aStereo("VadMode", mSettings.getString("VadMode", "")+""));
		aStereoList.add(12, new aStereo("VadDisableDtx", mSettings.getBoolean("VadDisableDtx", true)+""));
		aStereoList.add(13, new aStereo("VolumeScaling", mSettings.getString("VolumeScaling", "")+""));
		
		/// Access Code
		AccessCodeList.add(0, new Accesscode("setAccess_Code0", mSettings.getString("setAccess_Code0", "")+""));
		AccessCodeList.add(1, new Accesscode("setPrefix_Code0", mSettings.getString("setPrefix_Code0", "")+""));
		AccessCodeList.add(2, new Accesscode("setPrefix_Code1", mSettings.getString("setPrefix_Code1", "")+""));
		AccessCodeList.add(3, new Accesscode("setPrefix_Code2", mSettings.getString("setPrefix_Code2", "")+""));
		AccessCodeList.add(4, new Accesscode("setPrefix_Code3", mSettings.getString("setPrefix_Code3", "")+""));
		AccessCodeList.add(5, new Accesscode("setPrefix_Code4", mSettings.getString("setPrefix_Code4", "")+""));
		AccessCodeList.add(6, new Accesscode("setPrefix_Code5", mSettings.getString("setPrefix_Code5", "")+""));
		AccessCodeList.add(7, new Accesscode("setPrefix_Code6", mSettings.getString("setPrefix_Code6", "")+""));
		AccessCodeList.add(8, new Accesscode("setPrefix_Code7", mSettings.getString("setPrefix_Code7", "")+""));
		AccessCodeList.add(9, new Accesscode("setPrefix_Code8", mSettings.getString("setPrefix_Code8", "")+""));
		AccessCodeList.add(10, new Accesscode("setPrefix_Code9", mSettings.getString("setPrefix_Code9", "")+""));

	
		
	}
	/**
	 * Empties all six lists but leaves map untouched, so imported values survive an export.
	 */
	public void Clear(){
		SipList.clear();
		CallOptionList.clear();
		NotifyList.clear();
		StereoList.clear();
		aStereoList.clear();
		AccessCodeList.clear();
		
	}
	
/**
 * Holder for one exported entry; the nested classes below share the same two-field shape and
 * differ only in which list they go into.
 */
public static class SIP
{
public String Name=new String();
public String Value=new String();

SIP(String Name, String Value){
 this.Name=Name;
 this.Value=Value;
}

}

public static class CallOp
{
	public String Name=new String();
	public String Value=new String();
	public CallOp( String Name, String Value)
	{
	this.Name=Name;
	this.Value=Value;
	}
}

public static class Notify
{
	public String Name=new String();
	public String Value=new String();
	Notify( String Name, String Value)
	{
	this.Name=Name;
	this.Value=Value;
	}
}

public static class Stereo
{
	public String Name=new String();
	public String Value=new String();
	Stereo( String Name, String Value)
	{
	this.Name=Name;
	this.Value=Value;
	}
}

public static class aStereo
{
	public String Name=new String();
	public String Value=new String();
	aStereo( String Name, String Value)
	{
	this.Name=Name;
	this.Value=Value;
	}
}


public static class getValues
{
	public String Name=new String();
	public String Value=new String();
	getValues( String Name, String Value)
	{
	this.Name=Name;
	this.Value=Value;
	}
}
public static class Accesscode
{
	public String Name=new String();
	public String Value=new String();
	Accesscode( String Name, String Value)
	{
	this.Name=Name;
	this.Value=Value;
	}
}


    /**
     * Writes one setting element named stName holding six tables, each with a single row whose
     * cols are that list's entries, then saves it as exportFileName. Returns null on success, or
     * the exception text when building or writing throws IOException. Because the lists are
     * cleared after a successful write, a second call on the same instance writes six empty rows.
     */
    public String exportData(String stName, String exportFileName) {
        Log.i(TAG, "exporting database - " + stName + "exportFileName - "+exportFileName);
	
        String result = null;

        try {
            // A fresh builder per call; initalize then empties its buffer before anything is
            // appended.
            m_xmlBuilder = new XmlBuilder();

            m_xmlBuilder.initalize();
            m_xmlBuilder.start(stName);
            
            m_xmlBuilder.openTable(SipSetting);
            m_xmlBuilder.openRow();
            // One col per entry in list index order, so the file keeps the order in which the
            // constructor added them.
            for (int i=0; i<SipList.size(); i++)
            m_xmlBuilder.addColumn(SipList.get(i).Name, SipList.get(i).Value);
            m_xmlBuilder.closeRow();
            m_xmlBuilder.closeTable();
            
            m_xmlBuilder.openTable(callcoption);
            m_xmlBuilder.openRow();
            for (int i=0; i<CallOptionList.size(); i++)
            m_xmlBuilder.addColumn(CallOptionList.get(i).Name, CallOptionList.get(i).Value);
            m_xmlBuilder.closeRow();
            m_xmlBuilder.closeTable();

            m_xmlBuilder.openTable(notifyled);
            m_xmlBuilder.openRow();
            for (int i=0; i<NotifyList.size(); i++)
            m_xmlBuilder.addColumn(NotifyList.get(i).Name, NotifyList.get(i).Value);
            m_xmlBuilder.closeRow();
            m_xmlBuilder.closeTable();

            m_xmlBuilder.openTable(stereo_options);
            m_xmlBuilder.openRow();
            for (int i=0; i<StereoList.size(); i++)
            m_xmlBuilder.addColumn(StereoList.get(i).Name, StereoList.get(i).Value);
            m_xmlBuilder.closeRow();
            m_xmlBuilder.closeTable();
            
            m_xmlBuilder.openTable(aStereo_options);
            m_xmlBuilder.openRow();
            
            for (int i=0; i<aStereoList.size(); i++)
            m_xmlBuilder.addColumn(aStereoList.get(i).Name, aStereoList.get(i).Value);
            m_xmlBuilder.closeRow();
            m_xmlBuilder.closeTable();
            

            m_xmlBuilder.openTable(AccessCode_options);
            m_xmlBuilder.openRow();
            for (int i=0; i<AccessCodeList.size(); i++)
            m_xmlBuilder.addColumn(AccessCodeList.get(i).Name, AccessCodeList.get(i).Value);
            m_xmlBuilder.closeRow();
            m_xmlBuilder.closeTable();
            
            // end closes the setting element; the string is complete XML only after this call.
            String strExportXml = m_xmlBuilder.end();
            writeToFile(strExportXml, exportFileName);
            // Runs only if writeToFile returned normally; after an IOException the lists keep
            // their contents.
            Clear();
        } catch (IOException e) {
            e.printStackTrace();
            result = e.toString();
        }
        return result;
    }



    /**
     * Creates the directory if needed and writes the whole string to exportFileName;
     * FileOutputStream truncates an existing file of that name, so each export replaces the
     * previous one.
     */
    private void writeToFile(String xmlString, String exportFileName) throws IOException {
        File dirPath = new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);
        if (!dirPath.exists())
            dirPath.mkdirs();

        File file = new File(dirPath, exportFileName);
        file.createNewFile();

        byte[] byteArray = xmlString.getBytes();
        
        ByteBuffer buff = ByteBuffer.wrap(byteArray);
        FileOutputStream fos = new FileOutputStream(file);
        FileChannel wChannel = fos.getChannel();
        // The finally block closes the channel even if write throws; the IOException still reaches
        // exportData.
        try {
            wChannel.write(buff);
            
            buff.clear();
            wChannel.close();
        } finally {
            if (wChannel != null)
            	wChannel.close();
        }
    }
   
	/**
	 * Parses the named file from the same directory. For each table element under a root setting
	 * element whose name attribute equals DATASUBDIRECTORY, it copies the cols into map, so a file
	 * exported with any other stName is read but adds nothing. Returns null on success, or the
	 * exception text for any failure, including a missing file or malformed XML.
	 */
	public String importData(String stName, String importFileName) {
        Log.i(TAG, "exporting database - " + stName+ " importFileName="+importFileName);
        String result = null;
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// do not expand entity references from the imported file
			dbfactory.setExpandEntityReferences(false);
	        DocumentBuilder builder;
			builder = dbfactory.newDocumentBuilder();
			Document doc = builder.parse(new File(Environment.getExternalStorageDirectory()+"/"+ DATASUBDIRECTORY+"/"+importFileName));
			
			// Children of the Document node: the root element plus any comments or processing
			// instructions outside it; the XML declaration is not among them.
			NodeList list = doc.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Log.i(TAG, "List size = " + list.getLength());
				Node node = list.item(i);
				String strNodeName = node.getNodeName();
				
				if(strNodeName != null){
					// Checking the node type as well as the name skips any non-element node that
					// carries the same name.
					if(strNodeName.equals("setting") && Node.ELEMENT_NODE == node.getNodeType()){
		        		NamedNodeMap nodeMap = node.getAttributes();
		        		// A setting element without a name attribute makes getNamedItem return
		        		// null and getNodeValue throw, which the outer catch turns into the
		        		// returned error text.
		        		Node nameAttr = nodeMap.getNamedItem("name");
        				String strNameValue = nameAttr.getNodeValue();
        				if(strNameValue != null){
        					if(strNameValue.equals(DATASUBDIRECTORY)){
					        	// These children include the whitespace text nodes written between
					        	// tags; such nodes are named "#text" and fail the "table" test
					        	// below.
					        	NodeList listTable = node.getChildNodes();
				                for (int j = 0; j < listTable.getLength(); j++) {
				                	Log.i(TAG, "List Table size = " + listTable.getLength() + ", j = " + j);
				                	Node nodeTable = listTable.item(j);
				                	
				                	strNodeName = nodeTable.getNodeName();
									Log.i(TAG, "strNodeName = " + strNodeName);
				                	if(strNodeName != null){
				                		if(strNodeName.equals("table")){
				                			Log.i(TAG, "j = " + j);
				                	        
				                			if(Node.ELEMENT_NODE == nodeTable.getNodeType()){

				                        		NamedNodeMap tableAttributes = nodeTable.getAttributes();
				                        		Node tableNameAttr = tableAttributes.getNamedItem("name");
				                        		String strTableName = tableNameAttr.getNodeValue();
				                        		Log.i(TAG, ", Table Name == " + strTableName);
				                        		
				                				// An exception from one table ends the whole import,
				                				// so later tables are not read, while values from
				                				// earlier tables stay in map.
				                				parseTableNode(nodeTable, strTableName);
				                			
				                			}
				                		}
				                	}
				                }
        					}
        				}
		        		
		        	}
				}
			}
			
        } catch (Exception e) {
			e.printStackTrace();
            Log.e(TAG, "e=" + e.toString());
            result = e.toString();
            return result;
        }
        
		Log.i(TAG, "importing database complete");
		
	return result;
	}
	
	/**
	 * Walks the row elements of one table and their col elements, putting each col's name
	 * attribute and text into map; any exception is logged and rethrown so importData reports it.
	 */
	private void parseTableNode(Node nodeTable, String strTableName) throws Exception {
        try {
        	String strColName = "";
        	String strColValue = "";
            NodeList listRow = nodeTable.getChildNodes();
            Log.i(TAG, "list Row size = " + listRow.getLength());
            
            for(int k = 0; k < listRow.getLength(); k++){
	            Node nodeRow = listRow.item(k);
		
	            String strNodeName = nodeRow.getNodeName();
	            
	            if(strNodeName != null){
	                // Only the name is compared here, so any node named row is descended into; its
	                // text children are then dropped by the col check.
	                if(strNodeName.equals("row")){
	        	    	NodeList listCol = nodeRow.getChildNodes();
	        	    	Log.i(TAG, "listCol size = " + listCol.getLength());
	        	    		
	        		    for(int m = 0; m < listCol.getLength(); m++){
		        			Node nodeCol = listCol.item(m);
		        			strNodeName = nodeCol.getNodeName();
		        			
		        					if(strNodeName != null){
		        		    			if(strNodeName.equals("col") && Node.ELEMENT_NODE == nodeCol.getNodeType()){
		        		    				Log.i(TAG, "Count = " + m);
		        		    				NamedNodeMap colAttributes = nodeCol.getAttributes();
		        		    				// A col without a name attribute makes the next
		        		    				// getNodeValue call throw, which ends the import.
		        		    				Node colNameAttr = colAttributes.getNamedItem("name");
		        		    				
		        		    				strColName = colNameAttr.getNodeValue();
		        		    				
		        		    				// getTextContent returns the text with entity
		        		    				// references already turned back into characters, so a
		        		    				// value written as a&amp;b comes back as a&b.
		        		    				strColValue = nodeCol.getTextContent();
		        		    				
		        		    				// values may hold credentials, so only the name is logged
		        		    				Log.i(TAG, "Name = " + strColName);
		        		    				
		        		    				map.put(strColName, strColValue);
		        		    			}
		        					}
	        		    	   }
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
	 * Appends XML fragments to one StringBuilder in call order. The caller must balance start/end,
	 * openTable/closeTable and openRow/closeRow, as nothing here checks nesting. For example,
	 * openTable("Notify"), openRow() and addColumn("use_wlan", "true") append <table
	 * name='Notify'>, <row> and <col name='use_wlan'>true</col>, each followed by CRLF.
	 */
	class XmlBuilder {

		private final StringBuilder sb = new StringBuilder(1024);

		public XmlBuilder() throws IOException {
		}

		/**
		 * Writes the XML declaration and opens the root element, with the name placed inside
		 * single quotes as given.
		 */
		void start(String dbName) {
	        sb.append(OPEN_XML_STANZA);
	        sb.append(ST_OPEN+dbName+CLOSE_WITH_TICKLN);
		}

		String end() throws IOException {
	        sb.append(ST_CLOSE);
			return sb.toString();
		}

		void openTable(String tableName) {
	        sb.append(TABLE_OPEN+tableName +CLOSE_WITH_TICKLN);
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
		 * Only the value is escaped; the name goes into the single-quoted attribute unchanged.
		 */
		void addColumn(String name, String val) throws IOException {
			sb.append(COL_OPEN+name+CLOSE_WITH_TICK+escape(val)+COL_CLOSE);
		}

		// escapes markup characters so a value cannot break the XML structure
		private String escape(String val) {
			// A null value returns null, which the concatenation in addColumn writes as the text
			// null.
			if (val == null)
				return null;
			// Ampersand is replaced first; replacing it later would turn the & of an already
			// produced &lt; into &amp;lt;. For example, a<b&c becomes a&lt;b&amp;c.
			return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		/**
		 * Empties the buffer so the builder starts from length 0; it must run before start, or
		 * output from an earlier use would lead the document.
		 */
		void initalize() {
			Log.i(TAG, "sb size = " + sb.length());
			sb.delete(0, sb.length());
			Log.i(TAG, "sb delete size = " + sb.length());
		}

		/**
		 * Every line break in the output is CRLF.
		 */
		private static final String OPEN_XML_STANZA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
		private static final String CLOSE_WITH_TICK = "'>";
		private static final String CLOSE_WITH_TICKLN = "'>\r\n";

		private static final String ROW_OPEN = "<row>\r\n";
		private static final String ROW_CLOSE = "</row>\r\n";
		private static final String COL_OPEN = "<col name='";
		private static final String COL_CLOSE = "</col>\r\n";
		private static final String ST_OPEN = "<setting name='";
		private static final String ST_CLOSE = "</setting>\r\n";
		private static final String TABLE_OPEN = "<table name='";
		private static final String TABLE_CLOSE = "</table>\r\n";

	}
    
}
