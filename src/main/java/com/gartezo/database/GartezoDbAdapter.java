/*
 * Keeps a local SQLite store of SMS messages, call records and contacts, and looks up the name and
 * phone type for a number either in that store or in the platform contacts provider. A caller
 * builds the adapter, calls open() to get the writable database and make sure the three tables and
 * the joined calls-contacts view exist, then uses the insert, update, fetch, count and delete
 * methods, and finally close(). Writes raise public static change flags that other code can poll.
 * fetchAllSMSBox records its type filter in the static m_iType, and deleteAllSMSBox reads it back,
 * so a bulk SMS delete acts on whatever type was fetched last. Inserts into the SMS and call
 * tables trim the oldest rows against maximums read from AppSettings.
 */
package com.gartezo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.common.PhoneType;

import java.util.Date;

/**
 * Each instance owns one helper and one database handle; both stay null until open() runs, so
 * every query method needs open() first.
 */
public class GartezoDbAdapter {
	public static final String KEY_SMSBOX_ROWID = "_id";
	public static final String KEY_SMSBOX_NUMBER = "number";
	public static final String KEY_SMSBOX_DISPLAYNAME = "display_name";
	public static final String KEY_SMSBOX_DATE = "date";
	public static final String KEY_SMSBOX_MESSAGE = "message";
	public static final String KEY_SMSBOX_TYPE = "type";
	public static final String KEY_SMSBOX_NEW = "new";
	/**
	 * The key column is not unique in the schema, so the key-based SMS update changes every row
	 * that carries the same key.
	 */
	public static final String KEY_SMSBOX_KEY = "key";
	/**
	 * Set true by insertSMSBox; getCountSMS then overwrites it, setting false for a nonzero type
	 * with new 0 and true for a nonzero type with a nonzero new value. A count with type 0 leaves
	 * it as it was.
	 */
	public static boolean m_bNewSMSmessage = false;
	public static final String KEY_CALLS_ROWID = "_id";
	public static final String KEY_CALLS_NUMBER = "number";
	public static final String KEY_CALLS_DISPLAYNAME = "display_name";
	public static final String KEY_CALLS_DATE = "date";
	public static final String KEY_CALLS_DURATION = "duration";
	public static final String KEY_CALLS_TYPE = "type";
	public static final String KEY_CALLS_NEW = "new";
	public static final String KEY_CALLS_NAME = "name";
	public static final String KEY_CALLS_NUMBERTYPE = "numbertype";
	public static final String KEY_CALLS_NUMBERLABEL = "numberlabel";
	public static final String KEY_CALLS_KEY = "key";
	public static final String KEY_CONTACTS_ROWID = "_id";
	public static final String KEY_CONTACTS_ACCOUNT_NAME = "account_name";
	public static final String KEY_CONTACTS_ACCOUNT_TYPE = "account_type";
	public static final String KEY_CONTACTS_CONTACT_ID = "contact_id";
	public static final String KEY_CONTACTS_CUSTOM_RINGTONE = "custom_ringtone";
	public static final String KEY_CONTACTS_TIMES_CONTACTED = "times_contacted";
	public static final String KEY_CONTACTS_LAST_TIMES_CONTACTED = "last_time_contacted";
	public static final String KEY_CONTACTS_NUMBER1 = "number1";
	public static final String KEY_CONTACTS_NUMBER1_TYPE = "number1_type";
	public static final String KEY_CONTACTS_NUMBER2 = "number2";
	public static final String KEY_CONTACTS_NUMBER2_TYPE = "number2_type";
	public static final String KEY_CONTACTS_NUMBER3 = "number3";
	public static final String KEY_CONTACTS_NUMBER3_TYPE = "number3_type";
	public static final String KEY_CONTACTS_NUMBER4 = "number4";
	public static final String KEY_CONTACTS_NUMBER4_TYPE = "number4_type";
	public static final String KEY_CONTACTS_MAIN_PHONE = "main_phone";
	public static final String KEY_CONTACTS_EMAIL = "email";
	public static final String KEY_CONTACTS_EMAIL_TYPE = "email_type";
	public static final String KEY_CONTACTS_GROUP = "groupname";
	public static final String KEY_CONTACTS_NOTES = "notes";
	public Object mLockSMSBox = new Object();
	private static final String TAG = "GartezoDbAdapter";
	public static final String DATABASE_NAME = "iPECS_Communicator.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, which here only
	 * adds missing tables and the view.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_SMSBOX = "smsbox";
	private static final String TABLE_CALLS = "calls";
	private static final String TABLE_CONTACTS = "contacts";
	private static final String VIEW_CALLS_CONTACTS = "view_calls_contacts";
	/**
	 * Dates are stored as epoch milliseconds taken from Date.getTime(), so ordering by date DESC
	 * lists the newest first.
	 */
	private static final String CREATE_SMSBOX = "CREATE TABLE IF NOT EXISTS " + TABLE_SMSBOX + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,number TEXT,display_name TEXT,date INTEGER,message TEXT,type INTEGER,new INTEGER, key TEXT)";
	/**
	 * Several call rows may share a key; insertCalls tries a key-based update first so that
	 * repeated reports of one call change one row set instead of adding rows.
	 */
	private static final String CREATE_CALLS = "CREATE TABLE IF NOT EXISTS " + TABLE_CALLS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,number TEXT,display_name TEXT,date INTEGER,duration INTEGER,type INTEGER,new INTEGER,name TEXT,numbertype INTEGER,numberlabel TEXT,key TEXT)";
	private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_name TEXT,account_type TEXT,contact_id TEXT,custom_ringtone TEXT,times_contacted INTEGER,last_time_contacted INTEGER,number1 TEXT,number1_type INTEGER,number2 TEXT,number2_type INTEGER,number3 TEXT,number3_type INTEGER,number4 TEXT,number4_type INTEGER,main_phone INTEGER,email TEXT,email_type INTEGER,groupname TEXT,notes TEXT)";
	private static final String DROP_SMSBOX = "DROP TABLE IF EXISTS " + TABLE_SMSBOX;
	private static final String DROP_CALLS = "DROP TABLE IF EXISTS " + TABLE_CALLS;
	private static final String DROP_CONTACTS = "DROP TABLE IF EXISTS " + TABLE_CONTACTS;
	/**
	 * Every call row appears at least once: a call whose number is in none of a contact's four
	 * number columns gets a null account_name. A call number found in two different contact rows
	 * yields two rows of the view with the same call _id.
	 */
	private static final String CREATE_VIEW_CALLS_CONTACTS = "CREATE VIEW IF NOT EXISTS " + VIEW_CALLS_CONTACTS + " AS SELECT " + TABLE_CALLS + "." + KEY_CALLS_ROWID + "," 
																			+ TABLE_CALLS + "." + KEY_CALLS_NUMBER + "," 
																			+ TABLE_CALLS + "." + KEY_CALLS_DISPLAYNAME + "," 
																			+ TABLE_CALLS + "." + KEY_CALLS_DATE + "," 
																			+ TABLE_CALLS + "." + KEY_CALLS_DURATION + "," 
																			+ TABLE_CALLS + "." + KEY_CALLS_TYPE + "," 
																			+ TABLE_CALLS + "." + KEY_CALLS_NEW + "," 
																			+ TABLE_CONTACTS + "." + KEY_CONTACTS_ACCOUNT_NAME
																			+ " FROM " + TABLE_CALLS 
																			+ " LEFT OUTER JOIN " + TABLE_CONTACTS 
																						+ " ON " + TABLE_CALLS + "." + KEY_CALLS_NUMBER + "=" + TABLE_CONTACTS + "." + KEY_CONTACTS_NUMBER1
																						+ " OR " + TABLE_CALLS + "."  + KEY_CALLS_NUMBER + "=" + TABLE_CONTACTS + "." + KEY_CONTACTS_NUMBER2 
																						+ " OR " + TABLE_CALLS + "." + KEY_CALLS_NUMBER + "=" + TABLE_CONTACTS + "." + KEY_CONTACTS_NUMBER3
																						+ " OR " + TABLE_CALLS + "." + KEY_CALLS_NUMBER + "=" + TABLE_CONTACTS + "." + KEY_CONTACTS_NUMBER4;
	private static final String DROP_VIEW_CALLS_CONTACTS = "DROP VIEW IF EXISTS " + VIEW_CALLS_CONTACTS;
	
	private static final String stPathToDB = Environment.getExternalStorageDirectory().toString() + "/" + DATABASE_NAME;	// DATABASE PATH
	
    private final Context mContext;

	/**
	 * Opens DATABASE_NAME inside the app's database directory through SQLiteOpenHelper, which
	 * picks onCreate for a new file and onUpgrade for an older version.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Guards createDB per helper object so that the explicit call from open() does nothing
		 * when onCreate already ran on the same helper.
		 */
		boolean intialized = false;
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Runs only when the database file is new; the helper wraps it in its own transaction.
        	createDB(db);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.v(TAG, "onUpgrade()");
            // Tables are created only if missing; existing data is kept.
            onCreate(db);
        }

        /**
         * All statements use IF NOT EXISTS, so running them on a database that already has the
         * tables or the view leaves existing rows and definitions as they are.
         */
        public void createDB(SQLiteDatabase db) {
        	if( intialized == false )
        	{
	        	Log.v(TAG, "db.execSQL(" + CREATE_SMSBOX + ")");
	            db.execSQL(CREATE_SMSBOX);
	        	Log.v(TAG, "db.execSQL(" + CREATE_CALLS + ")");
	            db.execSQL(CREATE_CALLS);
	        	Log.v(TAG, "db.execSQL(" + CREATE_CONTACTS + ")");
	            db.execSQL(CREATE_CONTACTS);
	        	Log.v(TAG, "db.execSQL(" + CREATE_VIEW_CALLS_CONTACTS + ")");
	            db.execSQL(CREATE_VIEW_CALLS_CONTACTS);
	        	intialized = true;
        	}
        }
    }

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDatabase;  

	/**
	 * Only stores the context; no database is touched until open().
	 */
	public GartezoDbAdapter(Context context) {
		this.mContext = context;
		mLockSMSBox = new Object();
		Log.v(TAG, "GartezoDbAdapter(" + context + ")");
	}

	/**
	 * Each call builds a fresh helper, so its intialized flag starts false again.
	 * getWritableDatabase can throw if the file cannot be opened, and then mDatabase keeps its
	 * earlier value.
	 */
	public GartezoDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDatabase = mDbHelper.getWritableDatabase();
        Log.v(TAG, "DB path=" + mDatabase.getPath());
        // For an existing file already at DATABASE_VERSION neither onCreate nor onUpgrade runs, so
        // this call is what adds any missing table or the view. When onCreate ran just before on
        // this helper, the flag makes it a no-op.
        mDbHelper.createDB(mDatabase);
        Log.v(TAG, "GartezoDbAdapter().open()");
        return this;
    }

    /**
     * Closes the database the helper opened; mDatabase still refers to that closed handle until
     * the next open().
     */
    public void close() {
    	mDbHelper.close();
    }
	
	/**
	 * Returns the handle that open() set, or null if open() has not been called.
	 */
	public SQLiteDatabase GetDatabase() {
		return mDatabase;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////////////
// SMS BOX
////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean m_bChangedSMSBox = true;
	/**
	 * Set true only when deleteSMSBox removes a row by id; nothing in this class sets it back to
	 * false.
	 */
	public static boolean m_bDeletedSMSBox = false;
	/**
	 * Written by fetchAllSMSBox and read by deleteAllSMSBox; being static, it is shared by every
	 * adapter instance.
	 */
	public static int m_iType = 0;
	
	/**
	 * Removes the single row with the lowest _id among rows matching both type and new. With
	 * AUTOINCREMENT that is the earliest inserted match, not necessarily the earliest date.
	 */
	public boolean deleteOldSMSBox(int iType, int iNew) {
		Log.v(TAG, "SMS INSERT Deletesmsbox" + KEY_SMSBOX_ROWID + " = (SELECT min(_id) FROM " + TABLE_SMSBOX + " where " + KEY_SMSBOX_TYPE + "=" + iType+ " AND " + KEY_SMSBOX_TYPE + "=" + iNew + ")");
        // When no row matches, min() yields NULL, the comparison matches nothing, delete returns 0
        // and the method returns false without touching the flag.
        if(mDatabase.delete(TABLE_SMSBOX, KEY_SMSBOX_ROWID + " = (SELECT min(" + KEY_SMSBOX_ROWID + ") FROM " + TABLE_SMSBOX + " where " + KEY_SMSBOX_TYPE + "=" + iType+ " AND " + KEY_SMSBOX_NEW + "=" + iNew + ")", null) > 0) {
        	m_bChangedSMSBox = true;
        	return true;
        }
        else {
        	return false;
        }
	}
	
	
	/**
	 * Inserts one message row and then removes at most one old row of the same type and new value
	 * when the count passes AppSettings.m_iScreenMaxSMSBox. Returns the new row id, -1 if SQLite
	 * rejects the insert, or 0 when no insert was attempted.
	 */
	public long insertSMSBox(String strNumber, String strDisplayName, Date dtDate, String strMessage, int iType, int iNew, String strKey) {
		m_bNewSMSmessage = true;
		m_bChangedSMSBox = true;
		Log.v(TAG, "SMS Insert  insertSMSBox(strKey=" + strKey + ", iType=" + iType + ", iNew =" + iNew + ")");
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SMSBOX_NUMBER, strNumber);
        initialValues.put(KEY_SMSBOX_DISPLAYNAME, strDisplayName);
        initialValues.put(KEY_SMSBOX_DATE, dtDate.getTime());
        initialValues.put(KEY_SMSBOX_MESSAGE, strMessage);
        initialValues.put(KEY_SMSBOX_TYPE, iType);
        initialValues.put(KEY_SMSBOX_NEW, iNew);
        initialValues.put(KEY_SMSBOX_KEY, strKey);
        long lResult = 0;
        int nCount = 0;
        // With a maximum of 0 or less nothing is inserted and lResult stays 0, but the count and
        // trim below still run.
        if (AppSettings.m_iScreenMaxSMSBox > 0) {
        	lResult = mDatabase.insert(TABLE_SMSBOX, null, initialValues);
        }
        
        // Trim the box once it goes over the configured maximum.
        if (iNew == 0) {
        	// With iNew 0 the count covers the rows of iType, the type the trim removes from, and
        	// trimming starts only above the maximum; e.g. max 50 with 51 rows leaves 50.
        	nCount = getCountSMS(iType, iNew);
        	if (nCount > AppSettings.m_iScreenMaxSMSBox) {
				// Only one row is removed per insert.
				deleteOldSMSBox(iType, iNew);
				return lResult;
        	}
        }
        else {
        	// With iNew nonzero and iType nonzero the count covers every row with that new value
        	// whatever its type, while the trim removes only a row matching both. With iType 0 the
        	// count covers every row whose type is not 812.
        	nCount = getCountSMS(iType, iNew);
        	if (nCount > AppSettings.m_iScreenMaxSMSBox) {
				deleteOldSMSBox(iType, iNew);
				return lResult;
        	}
        }
		
		return lResult;
	}
	
	/**
	 * Deletes by primary key and reports whether a row was removed; the change flag is raised even
	 * when none was.
	 */
	public boolean deleteSMSBox(long lRowId) {
		m_bChangedSMSBox = true;
		boolean bReturn = (mDatabase.delete(TABLE_SMSBOX, KEY_SMSBOX_ROWID + "=" + lRowId, null) > 0);
		if (bReturn == true) {
			m_bDeletedSMSBox = true;
		}
		return bReturn;
	}
	
	/**
	 * Deletes only the type held in m_iType when it is 812, 813 or 814; otherwise deletes the 813
	 * and 814 rows together. For example, after fetchAllSMSBox(0, 0) m_iType is 0, so 812 rows
	 * stay.
	 */
	public boolean deleteAllSMSBox() {
		m_bChangedSMSBox = true;
		if (m_iType == 814 || m_iType == 813 || m_iType == 812) {
			return (mDatabase.delete(TABLE_SMSBOX, KEY_SMSBOX_TYPE + "=" + m_iType, null) > 0);
		}
		else {
			return (mDatabase.delete(TABLE_SMSBOX, KEY_SMSBOX_TYPE + "=" + 814 + " or " + KEY_SMSBOX_TYPE + "=" + 813, null) > 0);
		}
	}
	
	/**
	 * Empties the contacts table, with the same effect as deleteAllContacts; returns false when
	 * the table was already empty.
	 */
	public boolean deleteAllCONTACTS() {
		m_bChangedContacts = true;
		return (mDatabase.delete(TABLE_CONTACTS, null, null) > 0);
	}	

	/**
	 * Three filters: type 0 lists every row but type 812; a nonzero type with iNew 0 lists that
	 * type; a nonzero type with a nonzero iNew lists rows with that new value, whatever their
	 * type. Rows with a higher new value come first except in the last case, then newest date.
	 */
	public Cursor fetchAllSMSBox(int iType, int iNew) {
		// Stored before the query so that a later deleteAllSMSBox targets this same type.
		m_iType = iType;
		if (iType != 0) {
			if (iNew == 0)
				return mDatabase.query(TABLE_SMSBOX, new String[]{KEY_SMSBOX_ROWID, KEY_SMSBOX_NUMBER, KEY_SMSBOX_DISPLAYNAME, KEY_SMSBOX_DATE, KEY_SMSBOX_MESSAGE, KEY_SMSBOX_TYPE, KEY_SMSBOX_NEW}, KEY_SMSBOX_TYPE + "=" + iType, null, null, null, KEY_SMSBOX_NEW + " DESC, " + KEY_SMSBOX_DATE + " DESC");
			else
				return mDatabase.query(TABLE_SMSBOX, new String[]{KEY_SMSBOX_ROWID, KEY_SMSBOX_NUMBER, KEY_SMSBOX_DISPLAYNAME, KEY_SMSBOX_DATE, KEY_SMSBOX_MESSAGE, KEY_SMSBOX_TYPE, KEY_SMSBOX_NEW}, KEY_SMSBOX_NEW + "=" + iNew, null, null, null, KEY_SMSBOX_DATE + " DESC");
		}
		else {
			return mDatabase.query(TABLE_SMSBOX, new String[]{KEY_SMSBOX_ROWID, KEY_SMSBOX_NUMBER, KEY_SMSBOX_DISPLAYNAME, KEY_SMSBOX_DATE, KEY_SMSBOX_MESSAGE, KEY_SMSBOX_TYPE, KEY_SMSBOX_NEW}, KEY_SMSBOX_TYPE + "!=" + 812, null, null, null, KEY_SMSBOX_NEW + " DESC, " + KEY_SMSBOX_DATE + " DESC");			
		}
	}

	/**
	 * Uses the same three filters as fetchAllSMSBox, so the count matches the size of the list
	 * that call would return for the same arguments.
	 */
	public int getCountSMS(int iType, int iNew) {
		int nCount = 0;
		String strSQL = "";
	        if (iType != 0) {
	        	if (iNew == 0) {
	        		m_bNewSMSmessage = false;
	        		strSQL = "select count(*) from " + TABLE_SMSBOX + " where " + KEY_SMSBOX_TYPE + "=" + iType;
	        	}
	        	else {
	        		m_bNewSMSmessage = true;
	        		strSQL = "select count(*) from " + TABLE_SMSBOX + " where " + KEY_SMSBOX_NEW + "=" + iNew;
	        	}
	        }
	        else {
	        	strSQL = "select count(*) from " + TABLE_SMSBOX + " where " + KEY_SMSBOX_TYPE + "!=" + 812;
	        }
			Log.v(TAG, "SMS INSERT strSQL=" + strSQL);
	        Cursor cursor = mDatabase.rawQuery(strSQL, null);
	        // count(*) always returns one row; the guard only keeps nCount at 0 if the cursor were
	        // empty.
	        if (cursor.moveToFirst()) nCount = cursor.getInt(0);
	        cursor.close();
	        Log.v(TAG, "SMS=" + nCount);
	    	Log.v(TAG, "SMS MAX =" + AppSettings.m_iScreenMaxSMSBox);
			return nCount;
	 }
	
////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public Cursor fetchSMSBox(long rowId) throws SQLException {
			// DISTINCT query by primary key, positioned on its first row. When the id does not
			// exist the cursor is empty and moveToFirst leaves it past the end, so callers must
			// check before reading. The caller closes it.
			Cursor mCursor = mDatabase.query(true, TABLE_SMSBOX, new String[]{KEY_SMSBOX_ROWID, KEY_SMSBOX_NUMBER, KEY_SMSBOX_DISPLAYNAME, KEY_SMSBOX_DATE, KEY_SMSBOX_MESSAGE, KEY_SMSBOX_TYPE, KEY_SMSBOX_NEW}, KEY_SMSBOX_ROWID + "=" + rowId, null, null, null, null, null);
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	        return mCursor;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean updateSMSBox(long lRowId, String strNumber, String strDisplayName, Date dtDate, String strMessage, int iType, int iNew) {
		Log.v(TAG, "SMS updateSMSBox (lRowId=" + lRowId + ",strNumber=" + strNumber + ",iType=" + iType + ",iNew=" + iNew);
	        // Overwrites every column but _id and key; dtDate must not be null because getTime()
	        // is called on it.
	        ContentValues args = new ContentValues();
	        args.put(KEY_SMSBOX_NUMBER, strNumber);
	        args.put(KEY_SMSBOX_DISPLAYNAME, strDisplayName);
	        args.put(KEY_SMSBOX_DATE, dtDate.getTime());
	        args.put(KEY_SMSBOX_MESSAGE, strMessage);
	        args.put(KEY_SMSBOX_TYPE, iType);
	        args.put(KEY_SMSBOX_NEW, iNew);
	        Log.v(TAG, "SMS updateSMSBox (args=" + args);
	        return (mDatabase.update(TABLE_SMSBOX, args, KEY_SMSBOX_ROWID + "=" + lRowId, null) > 0);
	}
	
	/**
	 * Changes only type and new by primary key, and unlike the key-based overload it does not
	 * raise m_bChangedSMSBox.
	 */
	public boolean updateSMSBox(long lRowId, int iType, int iNew) {
		ContentValues args = new ContentValues();
        args.put(KEY_SMSBOX_TYPE, iType);
        args.put(KEY_SMSBOX_NEW, iNew);
		return (mDatabase.update(TABLE_SMSBOX, args, KEY_SMSBOX_ROWID + "=" + lRowId, null) > 0);
	}
	
	/**
	 * Updates type and new on all rows with this key, passing the key as a bound argument rather
	 * than joining it into the SQL.
	 */
	public boolean updateSMSBox(String strKey, int iType, int iNew) {
		m_bChangedSMSBox = true;
		Log.v(TAG, "[SMS] updateSMSBox(" + strKey + "," + iType + "," + iNew + ")");
		ContentValues args = new ContentValues();
        args.put(KEY_SMSBOX_TYPE, iType);
        args.put(KEY_SMSBOX_NEW, iNew);
		return (mDatabase.update(TABLE_SMSBOX, args, KEY_SMSBOX_KEY + "= ?", new String[] {strKey}) > 0);
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////////////
// CALLS
////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean m_bChangedCallLog1 = true;
	/**
	 * Both call log flags are always raised together on every call write path in this class;
	 * nothing here clears them.
	 */
	public static boolean m_bChangedCallLog2 = true;

	/**
	 * count(*) always yields exactly one row, which is why moveToFirst is not checked here.
	 */
	public int getCountCalls() {
		String strSQL = "select count(*) from " + TABLE_CALLS;
		
		Cursor cursor = mDatabase.rawQuery(strSQL, null);
        cursor.moveToFirst();
        int nCount = cursor.getInt(0);
        cursor.close();
		return nCount;
	 }
	
	/**
	 * Removes the row with the lowest _id, the earliest inserted under AUTOINCREMENT; returns
	 * false only when the table is empty.
	 */
	public boolean deleteOldCalls() {
		if(mDatabase.delete(TABLE_CALLS, KEY_CALLS_ROWID + " = (SELECT min(" + KEY_CALLS_ROWID + ") FROM " + TABLE_CALLS + ")", null) > 0) {
        	m_bChangedCallLog1 = true;
        	m_bChangedCallLog2 = true;
            return true;
        }
        else {
        	return false;
        }
	}
	
	public long insertCalls(String strNumber, String strDisplayName, Date dtDate, long lDuration, int iType, int iNew, String strName, int iNumberType, String strNumberLabel, String strKey) {
		// updateCalls is given row id -1 and a null number: it reads and updates by _id -1 first,
		// which AUTOINCREMENT ids (starting at 1) never match, then updates by key. So an existing
		// key gets its duration, type, new and display name changed, and a null key always leads
		// to an insert.
		Log.v(TAG, "[DB Calls insertCalls] --> " + strNumber + "," + strDisplayName + "," + lDuration + "," + iType + "," + iNew + "," + strKey);
		// Insert only when no row with this key could be updated.
		if (updateCalls(-1, null, strDisplayName, lDuration, iType, iNew, strKey) == false) {
			m_bChangedCallLog1 = true;
			m_bChangedCallLog2 = true;
			ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_CALLS_NUMBER, strNumber);
	        initialValues.put(KEY_CALLS_DISPLAYNAME, strDisplayName);
	        initialValues.put(KEY_CALLS_DATE, dtDate.getTime());
	        initialValues.put(KEY_CALLS_DURATION, lDuration);
	        initialValues.put(KEY_CALLS_TYPE, iType);
	        initialValues.put(KEY_CALLS_NEW, iNew);
	        initialValues.put(KEY_CALLS_NAME, strName);
	        initialValues.put(KEY_CALLS_NUMBERTYPE, iNumberType);
	        initialValues.put(KEY_CALLS_NUMBERLABEL, strNumberLabel);
	        initialValues.put(KEY_CALLS_KEY, strKey);
	        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value is
	        // returned as is.
	        long lResult = mDatabase.insert(TABLE_CALLS, null, initialValues);
	        Log.v(TAG, "[DB Calls insertCalls] <-- " + lResult + "," + strNumber + "," + strDisplayName + "," + lDuration + "," + iType + "," + iNew + "," + strKey);
	        // Unlike the SMS box, this loop removes as many rows as needed: with a maximum of 100
	        // and 102 rows it deletes the two lowest ids. With a maximum of 0 the row just
	        // inserted is deleted too.
	        while (getCountCalls() > AppSettings.m_iScreenMaxCallLog) {
	        	deleteOldCalls();
	        }
	        return lResult;
		}
		else {
			// Returns the _id of the first row carrying this key, or 0 if the query finds none.
			Cursor cursor = mDatabase.query(TABLE_CALLS, new String[] {KEY_CALLS_ROWID}, KEY_CALLS_KEY + "=?", new String[] {strKey}, null, null, null);
			long lResult = 0;
			if (cursor.moveToFirst()) {
				lResult = cursor.getLong(0);
			}	
			cursor.close();
	        return lResult;
		}
    }
	
	/**
	 * Type 0 lists every call; type 3 lists only that type whatever iNew is. Any other type lists
	 * that type when iNew is 0, and otherwise lists rows by new value alone, ignoring the type.
	 * All orders are newest first.
	 */
	public Cursor fetchAllCalls(int iType, int iNew) {

		if (iType == 0 || iType == 3) {
			if (iType == 3) { 
				return mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, KEY_CALLS_TYPE + "=" + iType, null, null, null, KEY_CALLS_DATE + " DESC");
			}
			else {
				return mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, null, null, null, null, KEY_CALLS_DATE + " DESC");
			}
		}
		else {
			if (iNew == 0)
				return mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, KEY_CALLS_TYPE + "=" + iType, null, null, null, KEY_CALLS_DATE + " DESC");
			else
				return mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, KEY_CALLS_NEW + "=" + iNew, null, null, null, KEY_CALLS_DATE + " DESC");
		}
	}
	
	/**
	 * Prefix match on the number: "010" matches "0101234" but not "2010". An empty string returns
	 * all calls; a null argument throws on length().
	 */
	public Cursor fetchAllCalls(String strNumber) {
		if (strNumber.length() > 0)
			return mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, KEY_CALLS_NUMBER + " like ?", new String[]{strNumber + "%"}, null, null, KEY_CALLS_DATE + " DESC");
		else
			return mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, null, null, null, null, KEY_CALLS_DATE + " DESC");
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////
// VIEW
////////////////////////////////////////////////////////////////////////////////////////////////
	public Cursor fetchAllViewCallsContacts() {
		Cursor cursor = null;
		
		try {
			// SQLiteDatabase.query compiles the statement at once, so a missing view throws here
			// and the catch below is reached.
			cursor = mDatabase.query(VIEW_CALLS_CONTACTS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CONTACTS_ACCOUNT_NAME}, null, null, null, null, KEY_CALLS_DATE + " DESC");
		}
		catch (Exception ee) {
			Log.e(TAG, "Not exist view." + VIEW_CALLS_CONTACTS);
			// The fallback cursor has name, numbertype and numberlabel instead of account_name, so
			// callers must look columns up by name and allow account_name to be absent.
			cursor = mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, null, null, null, null, KEY_CALLS_DATE + " DESC");
		}
		return cursor;
	}

	/**
	 * strCondition is a raw WHERE clause with no bound arguments, and null returns all rows.
	 * Because the same clause is reused on the calls table when the view is missing, it should
	 * only name columns that exist in both.
	 */
	public Cursor fetchViewCallsContacts(String strCondition) {
		Cursor cursor = null;
		
		try {
			cursor = mDatabase.query(VIEW_CALLS_CONTACTS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CONTACTS_ACCOUNT_NAME}, strCondition, null, null, null, KEY_CALLS_DATE + " DESC");
		}
		catch (Exception ee) {
			Log.e(TAG, "Not exist view." + VIEW_CALLS_CONTACTS);
			cursor = mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, strCondition, null, null, null, KEY_CALLS_DATE + " DESC");
		}
		return cursor;
	}
	
	public Cursor fetchAllViewCallsContacts(String strNumber) {
			Cursor cursor = null;
			
			if (strNumber.length() > 0)
			{
				try {
					// Matches a prefix of either the call number or the joined contact name, so
					// "Jo" finds calls whose contact name starts with "Jo" even when the number
					// does not.
					cursor = mDatabase.query(VIEW_CALLS_CONTACTS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CONTACTS_ACCOUNT_NAME}, KEY_CALLS_NUMBER + " like ? or " + KEY_CONTACTS_ACCOUNT_NAME + " like ?", new String[]{strNumber + "%", strNumber + "%"}, null, null, KEY_CALLS_DATE + " DESC");
				}
				catch (Exception ee) {
					Log.e(TAG, "Not exist view." + VIEW_CALLS_CONTACTS);
					// Without the view there is no contact name, so only the number prefix can
					// match.
					cursor = mDatabase.query(TABLE_CALLS, new String[]{KEY_CALLS_ROWID, KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, KEY_CALLS_NUMBER + " like ?", new String[]{strNumber + "%"}, null, null, KEY_CALLS_DATE + " DESC");
				}
			}
			else
			{
				// An empty string gives the unfiltered view; a null string throws on length()
				// above.
				cursor = fetchAllViewCallsContacts();
			}
			return cursor;
	}


	/**
	 * Updates one call row found by row id, or by key when lRowId is 0, and returns false when no
	 * row matched. Only fields with a meaningful value are written: duration when nonzero, type
	 * when incoming or missed. The number is written only when it differs from the stored one, and
	 * in that case the display name is left alone. Example: stored number "123", call with "123",
	 * null name, duration 0, outgoing type, new 0 writes new=0 and display_name="".
	 */
	public boolean updateCalls(long lRowId, String strNumber, String strDisplayName, long lDuration, int iType, int iNew, String strKey) {
		Log.v(TAG, "[DB Calls updateCalls]" + lRowId + "," + strNumber + "," + strDisplayName + "," + lDuration + "," + iType + "," + iNew + "," + strKey);
		Cursor cursor = null;
		String d_strNumber = null;
		m_bChangedCallLog1 = true;
		m_bChangedCallLog2 = true;
			ContentValues args = new ContentValues();
			
			// Read the stored number of the row, by row id or by key.
			if (lRowId != 0) cursor = mDatabase.query(true, TABLE_CALLS, new String[]{KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME}, KEY_CALLS_ROWID + "=" + lRowId, null, null, null, null, null);
			else if (strKey != null) cursor = mDatabase.query(true, TABLE_CALLS, new String[]{KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME}, KEY_CALLS_KEY + "= ?", new String[] {strKey}, null, null, null, null);
			
            // cursor is null only when lRowId is 0 and strKey is null; d_strNumber then stays null
            // and any non-null strNumber counts as changed.
            if (cursor != null) {
            	if (cursor.moveToFirst()) {
					d_strNumber = cursor.getString(0);
					String d_strDisplayName = cursor.getString(1);
					Log.v(TAG, "[DB Calls updateCalls] d_strNumber=" + d_strNumber + ", d_strDisplayName=" + d_strDisplayName);
            	}
	            cursor.close();
	        }

			// A zero duration keeps the stored duration, so a later report without duration does
			// not erase it.
			if (lDuration != 0) {	// duration
				args.put(KEY_CALLS_DURATION, lDuration);
			}
			
			// Any other type, such as outgoing, keeps the stored type.
			if (iType == CallLog.Calls.INCOMING_TYPE || iType == CallLog.Calls.MISSED_TYPE) {	// type
				args.put(KEY_CALLS_TYPE, iType);
			}
			
			// The new flag is the one column always written, so args is never empty and update
			// never fails for lack of values.
			args.put(KEY_CALLS_NEW, iNew);

			if (strNumber != null && strNumber.equals(d_strNumber) == false) {
				args.put(KEY_CALLS_NUMBER, strNumber);	// number
			} 
			else {
				Log.v(TAG, "[DB Calls updateCalls] strNumber=" + strNumber + ", d_strNumber=" + d_strNumber);
					// A null or empty name stores "" and clears any stored display name.
					if (strDisplayName != null && strDisplayName.length() > 0) {	// display name
						args.put(KEY_CALLS_DISPLAYNAME, strDisplayName);
					}	
					else {
						args.put(KEY_CALLS_DISPLAYNAME, "");
					}
			}
	        
			Log.v(TAG, "[DB Calls updateCalls] args=" + args);
			// The key-based update is tried when the row id is 0 or when the update by row id
			// changed nothing.
			if (lRowId != 0 && mDatabase.update(TABLE_CALLS, args, KEY_CALLS_ROWID + "=" + lRowId, null) > 0) {
				return true;
			}
			else if (strKey != null && mDatabase.update(TABLE_CALLS, args, KEY_CALLS_KEY + "= ?", new String[] {strKey}) > 0) {
				return true;
			}
			else {
				Log.v(TAG, "updateCalls = " + args);
			}
			
			return false;
	}

	/**
	 * Returns the row positioned on its first record, without the _id column; an unknown id gives
	 * an empty cursor past the end.
	 */
	public Cursor fetchCalls(long rowId) throws SQLException {
			Cursor mCursor = mDatabase.query(true, TABLE_CALLS, new String[]{KEY_CALLS_NUMBER, KEY_CALLS_DISPLAYNAME, KEY_CALLS_DATE, KEY_CALLS_DURATION, KEY_CALLS_TYPE, KEY_CALLS_NEW, KEY_CALLS_NAME, KEY_CALLS_NUMBERTYPE, KEY_CALLS_NUMBERLABEL}, KEY_CALLS_ROWID + "=" + rowId, null, null, null, null, null);
	        
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	        return mCursor;
	}
	
	/**
	 * Deletes one call by primary key; the flags are raised even if nothing was deleted.
	 */
	public boolean deleteCalls(long lRowId) {
		m_bChangedCallLog1 = true;
		m_bChangedCallLog2 = true;
		return (mDatabase.delete(TABLE_CALLS, KEY_CALLS_ROWID + "=" + lRowId, null) > 0);
	}
	
	/**
	 * Empties the calls table; returns false when it was already empty.
	 */
	public boolean deleteAllCalls() {
		m_bChangedCallLog1 = true;
		m_bChangedCallLog2 = true;
		return (mDatabase.delete(TABLE_CALLS, null, null) > 0);
	}	

	/**
	 * Counts through fetchAllCalls with the same filters, so getCount runs the full query instead
	 * of a count(*).
	 */
	public int getCountMissedCall(int iType, int iNew) {
			Cursor cursor = fetchAllCalls(iType, iNew);
			int nCount = 0;
			if (cursor != null) {
				nCount = cursor.getCount();
				cursor.close();
			}
			return nCount;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////
// CONTACTS
////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean m_bChangedContacts = true;
	
	/**
	 * strNumber and iNumber_Type must each hold at least four entries or the indexing below
	 * throws; entries past the fourth are ignored. Returns the new row id or -1 if SQLite rejects
	 * the insert.
	 */
	public long insertContacts(String strName, String strType, String strID, String[] strNumber, int[] iNumber_Type, int iMainPhone, String strEmail, int iEmail_Type, String strGroup, String strNotes) {
			m_bChangedContacts = true;
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_CONTACTS_ACCOUNT_NAME, strName);
	        initialValues.put(KEY_CONTACTS_ACCOUNT_TYPE, strType);
	        initialValues.put(KEY_CONTACTS_CONTACT_ID, strID);
			
			// Slots are filled in array order, so a number's position decides which numberN column
			// it lands in and which slot getContactsPhoneType reads its type from.
			initialValues.put(KEY_CONTACTS_NUMBER1, strNumber[0]);
	        initialValues.put(KEY_CONTACTS_NUMBER1_TYPE, iNumber_Type[0]);
			initialValues.put(KEY_CONTACTS_NUMBER2, strNumber[1]);
	        initialValues.put(KEY_CONTACTS_NUMBER2_TYPE, iNumber_Type[1]);
			initialValues.put(KEY_CONTACTS_NUMBER3, strNumber[2]);
	        initialValues.put(KEY_CONTACTS_NUMBER3_TYPE, iNumber_Type[2]);
			initialValues.put(KEY_CONTACTS_NUMBER4, strNumber[3]);
	        initialValues.put(KEY_CONTACTS_NUMBER4_TYPE, iNumber_Type[3]);
	        initialValues.put(KEY_CONTACTS_MAIN_PHONE, iMainPhone);
			initialValues.put(KEY_CONTACTS_EMAIL, strEmail);
	        initialValues.put(KEY_CONTACTS_EMAIL_TYPE, iEmail_Type);
			initialValues.put(KEY_CONTACTS_GROUP, strGroup);
			initialValues.put(KEY_CONTACTS_NOTES, strNotes);
		
			return mDatabase.insert(TABLE_CONTACTS, null, initialValues);
	}
	
	/**
	 * All contacts sorted by account name; the caller closes the cursor.
	 */
	public Cursor fetchAllContacts() {
			return mDatabase.query(TABLE_CONTACTS, new String[]{KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME, KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID, KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE, KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE, KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE, KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE, KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL, KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP, KEY_CONTACTS_NOTES}, null, null, null, null, KEY_CONTACTS_ACCOUNT_NAME + " ASC");
	}

	public Cursor fetchAllContacts(String strName) {
			// An empty name gives the full list; a null name throws on equals().
			if (strName.equals("")) {
				return fetchAllContacts();
			}
			else {
				// Substring match anywhere in the name: "ab" matches "xaby" as well as "abc".
				return mDatabase.query(TABLE_CONTACTS, new String[]{KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME, KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID, KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE, KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE, KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE, KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE, KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL, KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP, KEY_CONTACTS_NOTES}, KEY_CONTACTS_ACCOUNT_NAME + " like ?", new String[]{"%" + strName + "%"}, null, null, KEY_CONTACTS_ACCOUNT_NAME + " ASC");
			}
	}

	/**
	 * Overwrites every contact column of the row, so callers must pass the full record, including
	 * all four number slots, not only the changed fields.
	 */
	public boolean updateContacts(long lRowId, String strName, String strType, String strID, String[] strNumber, int[] iNumber_Type, int iMainPhone, String strEmail, int iEmail_Type, String strGroup, String strNotes) {
			m_bChangedContacts = true;
	        ContentValues args = new ContentValues();
	        args.put(KEY_CONTACTS_ACCOUNT_NAME, strName);
	        args.put(KEY_CONTACTS_ACCOUNT_TYPE, strType);
	        args.put(KEY_CONTACTS_CONTACT_ID, strID);
			
			args.put(KEY_CONTACTS_NUMBER1, strNumber[0]);
	        args.put(KEY_CONTACTS_NUMBER1_TYPE, iNumber_Type[0]);
			args.put(KEY_CONTACTS_NUMBER2, strNumber[1]);
	        args.put(KEY_CONTACTS_NUMBER2_TYPE, iNumber_Type[1]);
			args.put(KEY_CONTACTS_NUMBER3, strNumber[2]);
	        args.put(KEY_CONTACTS_NUMBER3_TYPE, iNumber_Type[2]);
			args.put(KEY_CONTACTS_NUMBER4, strNumber[3]);
	        args.put(KEY_CONTACTS_NUMBER4_TYPE, iNumber_Type[3]);
	        args.put(KEY_CONTACTS_MAIN_PHONE, iMainPhone);
			args.put(KEY_CONTACTS_EMAIL, strEmail);
	        args.put(KEY_CONTACTS_EMAIL_TYPE, iEmail_Type);
			args.put(KEY_CONTACTS_GROUP, strGroup);
			args.put(KEY_CONTACTS_NOTES, strNotes);
		
			return (mDatabase.update(TABLE_CONTACTS, args, KEY_CONTACTS_ROWID + "=" + lRowId, null) > 0);
	}
	
	public Cursor fetchContacts(long rowId) throws SQLException {
			// An unknown id gives an empty cursor left past the end by moveToFirst.
			Cursor mCursor = mDatabase.query(true, TABLE_CONTACTS, new String[]{KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME, KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID, KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE, KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE, KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE, KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE, KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL, KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP, KEY_CONTACTS_NOTES}, KEY_CONTACTS_ROWID + "=" + rowId, null, null, null, null, null);
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	        return mCursor;
	}

	public Cursor fetchContacts(String phoneNumber) throws SQLException {
			Cursor mCursor = null;
			// Returns null for a null or empty number without querying. Otherwise it is an exact
			// text match in any of the four number columns, so a differently formatted number is
			// not found.
			if (phoneNumber != null && phoneNumber.length() != 0) {
				mCursor = mDatabase.query(true, TABLE_CONTACTS, new String[]{KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME, KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID, KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE, KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE, KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE, KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE, KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL, KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP, KEY_CONTACTS_NOTES}, KEY_CONTACTS_NUMBER1 + "= ? or " + KEY_CONTACTS_NUMBER2 + "= ? or " + KEY_CONTACTS_NUMBER3 + "= ? or " + KEY_CONTACTS_NUMBER4 + "= ?", new String[]{phoneNumber, phoneNumber, phoneNumber, phoneNumber}, null, null, null, null);
				if (mCursor != null) {
		            mCursor.moveToFirst();
		        }		
			}
	        
	        return mCursor;   	
	}
	
	public Cursor fetchContactsByName(String strName) throws SQLException {
		Cursor mCursor = null;
		if (strName != null && strName.length() != 0) {
			// Exact, case-sensitive name match, unlike the substring search of
			// fetchAllContacts(String); null or empty returns null.
			mCursor = mDatabase.query(true, TABLE_CONTACTS, new String[]{KEY_CONTACTS_ROWID, KEY_CONTACTS_ACCOUNT_NAME, KEY_CONTACTS_ACCOUNT_TYPE, KEY_CONTACTS_CONTACT_ID, KEY_CONTACTS_NUMBER1, KEY_CONTACTS_NUMBER1_TYPE, KEY_CONTACTS_NUMBER2, KEY_CONTACTS_NUMBER2_TYPE, KEY_CONTACTS_NUMBER3, KEY_CONTACTS_NUMBER3_TYPE, KEY_CONTACTS_NUMBER4, KEY_CONTACTS_NUMBER4_TYPE, KEY_CONTACTS_MAIN_PHONE, KEY_CONTACTS_EMAIL, KEY_CONTACTS_EMAIL_TYPE, KEY_CONTACTS_GROUP, KEY_CONTACTS_NOTES}, KEY_CONTACTS_ACCOUNT_NAME + "= ?", new String[]{strName}, null, null, null, null);
			if (mCursor != null) {
	            mCursor.moveToFirst();
	        }		
		}
        
        return mCursor;   	
	}	
	/**
	 * Deletes one contact by primary key and raises the change flag even if no row was removed.
	 */
	public boolean deleteContacts(long lRowId) {
		m_bChangedContacts = true;
		return (mDatabase.delete(TABLE_CONTACTS, KEY_CONTACTS_ROWID + "=" + lRowId, null) > 0);
	}
	
	/**
	 * Empties the contacts table; returns false when it was already empty.
	 */
	public boolean deleteAllContacts() {
		m_bChangedContacts = true;
		return (mDatabase.delete(TABLE_CONTACTS, null, null) > 0);
	}	

	/**
	 * Total rows in the contacts table; 0 if the count cursor were empty.
	 */
	public int getCountContacts() {
			int nCount = 0;
			
			String strSQL = "select count(*) from " + TABLE_CONTACTS;
	        Cursor cursor = mDatabase.rawQuery(strSQL, null);
	        if (cursor.moveToFirst()) nCount = cursor.getInt(0);
	        cursor.close();
	        
			return nCount;
	 }
	
	/**
	 * Returns null for an empty number or when no local contact holds it; otherwise the first
	 * matching row's id and name, with the type of the matching slot.
	 */
	public PhoneType getContactsPhoneType(String strNumber) {
		if (strNumber == null || strNumber.length() == 0) {
			return null;
		}

		PhoneType clsPhoneType = null;

			Cursor cursor = fetchContacts(strNumber);
			if (cursor != null) {
				// fetchContacts already moved to the first row, so not being past the end means at
				// least one contact matched.
				if (cursor.isAfterLast() == false) {
					clsPhoneType = new PhoneType();
					int iType = -1;
					int[] iNumberColumn = new int[4];
					int[] iNumberTypeColumn = new int[4];
					int rowIdColumn = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_ROWID);
					int nameColumn = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_ACCOUNT_NAME);
					iNumberColumn[0] = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_NUMBER1);
					iNumberTypeColumn[0] = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_NUMBER1_TYPE);
					iNumberColumn[1] = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_NUMBER2);
					iNumberTypeColumn[1] = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_NUMBER2_TYPE);
					iNumberColumn[2] = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_NUMBER3);
					iNumberTypeColumn[2] = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_NUMBER3_TYPE);
					iNumberColumn[3] = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_NUMBER4);
					iNumberTypeColumn[3] = cursor.getColumnIndex(GartezoDbAdapter.KEY_CONTACTS_NUMBER4_TYPE);
					// All four slots are checked and the last one that equals strNumber wins: a
					// number stored in slots 1 and 3 reports the slot 3 type. iType stays -1 only
					// if no slot string-equals the number.
					for (int i = 0; i < 4; i++) {
						if (strNumber.equals(cursor.getString(iNumberColumn[i]))) iType = cursor.getInt(iNumberTypeColumn[i]);
					}
					
	    			clsPhoneType.setRowId(cursor.getLong(rowIdColumn));
					clsPhoneType.setName(cursor.getString(nameColumn));
					clsPhoneType.setType(iType);
				}
			}
    		if (cursor != null) cursor.close();
		
		return clsPhoneType;
	}	
	
	/**
	 * Looks up platform contacts by the exact text of data1, so a differently formatted number
	 * does not match. Returns null when no row matches. The name comes from the last row whose
	 * type is home, mobile, work or other, and is null if none is. The type is that of the last
	 * row, whatever it is. lRowId is passed through unchanged.
	 */
	public PhoneType getAddressBookContactsPhoneType(String strNumber, long lRowId) {
		// Null or empty input returns null without querying the provider.
		if (strNumber == null || strNumber.length() == 0)	return null;

		PhoneType clsPhoneType = new PhoneType();
		String strAddress_DisplayName = null;
		int nAddress_NumberType = 0;
		
		Cursor numberCursor = null;
		Log.v(TAG, "getAddressBookContactsPhoneType 1");
		// data1 and data2 are the generic data columns that the Phone kind uses for the number and
		// its type; a null projection returns all columns, display_name included.
		numberCursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "data1=?", new String[]{strNumber}, null);
		
		Log.v(TAG, "getAddressBookContactsPhoneType 2");

		if (numberCursor.moveToFirst()) {
			Log.v(TAG, "getAddressBookContactsPhoneType 3");
			
			while(numberCursor.isAfterLast() == false)
			{
				Log.v(TAG, "getAddressBookContactsPhoneType 4");
				// Overwritten on each row, so after the loop it holds the last row's type.
				nAddress_NumberType = numberCursor.getInt(numberCursor.getColumnIndex("data2"));
				if(nAddress_NumberType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME || nAddress_NumberType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || nAddress_NumberType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK || nAddress_NumberType == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) {
					strAddress_DisplayName = numberCursor.getString(numberCursor.getColumnIndex("display_name"));
				}
				numberCursor.moveToNext();
			}
			// Reached only when at least one row matched; the no-match case returns null below.
			clsPhoneType.setRowId(lRowId);
			clsPhoneType.setName(strAddress_DisplayName);
			clsPhoneType.setType(nAddress_NumberType);
		}
		else
		{
			clsPhoneType = null;
		}
		
		if (numberCursor != null) {
	        	numberCursor.close();
        }

		return clsPhoneType;
	}
}
