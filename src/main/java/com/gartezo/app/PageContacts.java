/*
 * Shows a searchable list of contacts and opens, edits or deletes them. doReloadList builds
 * mContactsList on a worker thread from the app's database and, when
 * AppSettings.m_bUsePhoneContactInterlockOnOff is set, from the phone's contacts. The worker never
 * touches views; it posts codes to mHandler through sendMessage, and the handler shows or hides
 * the shared progress dialog, attaches the list and updates the header count. reloadList starts at
 * most one load at a time: a request made during a load sets bReloadList, and the finished worker
 * then posts one more reload.
 */
package com.gartezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.common.BulletedContactsListAdapter;
import com.gartezo.common.ContactsListItem;
import com.gartezo.common.HangulUtils;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.util.ArrayList;

public final class PageContacts extends Activity {
    public static final String TAG = "PageContacts";
    public static  String PBCONTACT;
    private EditText mEditTextName;
    private ListView mListView;
    private CheckBox mShowInvisibleControl;

    /**
     * Filled by the load thread and read by list position in the click and context-menu handlers.
     * Positions match the rows on screen because the adapter is handed this same list.
     */
    private ArrayList<ContactsListItem> mContactsList = new ArrayList<ContactsListItem>();
    /**
     * Created once in onCreate and reused; each MSG_REFRESHLIST_NEW gives it the current list and
     * attaches it again.
     */
    BulletedContactsListAdapter itla = null;
    /**
     * Kept in a field, not a local, so the delete dialog's OK listener can read it after
     * applyMenuChoice has returned.
     */
    private long mRowId =0;
    public static final int ACTIVITY_EDIT=1;
    public static boolean m_bShowWriter = false;
    private  TextView mTvListHeader;

    private boolean mShowInvisible;
    /**
     * Set when a reload is asked for while a load thread is running. That thread clears it when it
     * ends and posts one MSG_RELOADLIST, so requests made during a load become a single later
     * reload.
     */
    private boolean bReloadList = false;
    /**
     * The current load thread. reloadList and onDestroy test isAlive() on it to tell whether a
     * load is still running.
     */
    private Thread t = null;
    /**
     * The cursor is a field, not a local, so onDestroy can close it if the load thread is stopped
     * while reading.
     */
    private Cursor C = null;
    /**
     * Count of the rows added by the last load. The handler writes it into the header text.
     */
    private int mCount;

    // Menu item ids
    public static final int MENU_EDIT_ID = 32;
    public static final int MENU_DELETE_ID = 33;

    final int MSG_REFRESHLIST = 1;
    final int MSG_SHOWPROGRESS= 2;
    final int MSG_HIDEPROGRESS = 3;
    final int MSG_RELOADLIST = 4;
    final int MSG_REFRESHLIST_NEW = 5;
    /**
     * The handler is created with the activity and so runs its messages on the main thread. All
     * view changes the load thread needs are posted here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        Log.v(TAG, "handleMessage(" + msg.what + ")");
      
            switch (msg.what) {
                // There is no break here, so control falls through into MSG_REFRESHLIST. A new
                // load therefore also notifies the adapter, dismisses the progress dialog and
                // updates the header.
                case MSG_REFRESHLIST_NEW:
                    itla.setListItems(mContactsList);
                    mListView.setAdapter(itla);

                case MSG_REFRESHLIST: {
                    try {
                        // The adapter is null while a load is running, because doReloadList
                        // detaches it before filling the list.
                        if(mListView.getAdapter() != null)
                            ((BulletedContactsListAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage(1) e=" + e.toString());
                    }
                    if (GartezoApp.mProgressDialog != null) {
                        GartezoApp.mProgressDialog.dismiss();
                        GartezoApp.mProgressDialog = null;
                    }
                    // The string resource's ${NUMBER} placeholder takes the count. For example,
                    // with mCount 12 the header shows that text with 12 in its place.
                    mTvListHeader.setText(getString(R.string.displayingcontacts).replace("${NUMBER}", String.valueOf(mCount)));
                    break;
                }
                case MSG_SHOWPROGRESS: {
                    // The dialog lives in a static field shared through GartezoApp. It is only
                    // created when none is showing, so repeated show messages do not stack
                    // dialogs.
                    if (GartezoApp.mProgressDialog == null) {
                        GartezoApp.mProgressDialog = ProgressDialog.show(PageContacts.this, "", getString(R.string.waitforfewseconds), false);
                    }
                    break;
                }
                case MSG_HIDEPROGRESS: {
                    if (GartezoApp.mProgressDialog != null) {
                        GartezoApp.mProgressDialog.dismiss();
                        GartezoApp.mProgressDialog = null;
                    }
                    break;
                }

                case MSG_RELOADLIST: {
                    reloadList();
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "Activity State: onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pagecontacts);

        mEditTextName = (EditText) findViewById(R.id.name_edittext);
        mTvListHeader = (TextView) findViewById(R.id.tvListHeader);
        mListView = (ListView) findViewById(R.id.contactList);
        mShowInvisibleControl = (CheckBox) findViewById(R.id.showInvisible);
        // Each new activity starts with the checkbox cleared; toggling it later runs reloadList at
        // once.
        mShowInvisible = false;
        mShowInvisibleControl.setChecked(mShowInvisible);
        mEditTextName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each keystroke cancels the pending reload and schedules a new one 2000 ms later. For
            // example, three characters typed 500 ms apart give one reload, 2000 ms after the last
            // character.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reload the list once typing has paused
                mHandler.removeMessages(MSG_RELOADLIST);
                mHandler.sendEmptyMessageDelayed(MSG_RELOADLIST, 2000);
            }
        });
        mEditTextName.setHint(getString(R.string.ContactsSearch));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                Log.v(TAG, "ContactsListItem mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() ");

                // The position indexes mContactsList directly, which holds only while the adapter
                // shows that list unfiltered and in the same order.
                ContactsListItem list = mContactsList.get(position);
                Intent i = new Intent(PageContacts.this, PageContactsView.class);
                i.putExtra("rowid",list.getRowId());
                i.putExtra("strRowid",list.getstrRowId());
                // The receiving page gets both the numeric and the string row id. For app rows the
                // string is empty, and for phone rows it is the phone's contact id as text.
                i.putExtra("mbAddressBookType",list.getAddressType());

                startActivity(i);
            }
        });


        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
                		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                		ContactsListItem list = mContactsList.get(info.position);
                		String strName = list.getName();

                		menu.setHeaderTitle(strName);

                		// Edit and Delete work on rows of the app's own database, so a phone contact
                		// row, whose row id is the phone's, gets neither.
                		if (list.getAddressType() == 0) {
                			menu.add(0, MENU_EDIT_ID, 0, R.string.btnEdit);
                			menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete);
                		}
                	}
                }
        );

        mShowInvisibleControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "mShowInvisibleControl changed: " + isChecked);
                mShowInvisible = isChecked;
                reloadList();
            }
        });

        // Setting the flag makes the first onResume post MSG_RELOADLIST, so the list is loaded
        // rather than just refreshed.
        GartezoDbAdapter.m_bChangedContacts = true;
        itla = new BulletedContactsListAdapter(this);

    }

    @Override
    protected void onDestroy() {    	
        super.onDestroy();
        // Runs only while a load is in progress. The thread is stopped, the cursor it was reading
        // is closed, and the flag is set so the next onResume reloads.
        if ((t != null) && t.isAlive()) {
            try {
                t.stop();
                t = null;
                if (C != null) {
                    C.close();
                    C = null;
                }
            } catch (Exception e) {
            }
            GartezoDbAdapter.m_bChangedContacts = true;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {		
       
            super.onCreateOptionsMenu(menu);

        Log.v(TAG, "onCreateOptionsMenu()");

        menu.add(0, GartezoApp.MENU_ADDCONTACTS, 0, R.string.addContactButtonLabel).setIcon(R.drawable.add_contacts);
        menu.add(0, GartezoApp.MENU_CONTACTS_DELETEALL_ID, 0, R.string.btnDeleteAll).setIcon(
                android.R.drawable.ic_menu_delete);
        menu.add(0, GartezoApp.MENU_ADDRESSBOOK_ID, 0, R.string.Phone_Contacts).setIcon(R.drawable.contacts);

        return true;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // applyMenuChoice returns false in every case, so super.onContextItemSelected is called
        // after each choice.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

	private boolean applyMenuChoice(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    // The row is looked up from the menu's list position when the item is chosen, not when the
	    // menu was built.
	    ContactsListItem list = mContactsList.get(info.position);
        mRowId = list.getRowId();

        switch (item.getItemId()) {
	    case MENU_EDIT_ID:

            Intent i = new Intent(this, PageContactAdder.class);

            i.putExtra("rowid", mRowId);
	    startActivity(i);
	                                    
	    	break;
	    case MENU_DELETE_ID:
	 
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setMessage(R.string.message_confirmdeletecontact)
                   .setCancelable(false)                				   
                   .setPositiveButton(android.R.string.ok,
                		    new DialogInterface.OnClickListener() 
                            {
                            public void onClick(final DialogInterface dialog, final int id) {

                                // The delete uses the mRowId saved when the menu item was chosen.
                                // reloadList then rebuilds the list without that row.
                                DatabaseManager.engine(null).deleteContacts(mRowId);

                                reloadList();
                            }
                            }
                            )
                            .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() 
                            {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
           }).setTitle(android.R.string.dialog_alert_title);
           
           AlertDialog alert = builder.create();
           
  	     	alert.show();

    	break;
	    }
	    return false;
	}

	/**
	 * Called on the main thread from listeners and the handler. If a load is running, the request
	 * is only recorded; otherwise a new load starts.
	 */
	private void reloadList() {
        if ((t != null) && t.isAlive()) {
            bReloadList = true;
        } else {
            doReloadList();
        }
    }

    /**
     * Runs on the caller's thread up to t.start(). The flag is cleared first, so any change made
     * elsewhere after this point triggers a reload on the next onResume.
     */
    private synchronized void doReloadList() {
		GartezoDbAdapter.m_bChangedContacts = false;

        // This only queues the message, so the dialog appears once the current main-thread work
        // returns.
        sendMessage(MSG_SHOWPROGRESS, 0, 0);
        
        // Detaching the adapter before clearing the list keeps the list view from reading
        // mContactsList while the worker fills it. MSG_REFRESHLIST_NEW attaches it again.
        mListView.setAdapter(null);
        mContactsList.clear();

        t = new Thread() {
	        
            public void run() {
                try {
                	Log.v(TAG, "doReloadList()");

                    int[] iNumberColumn     = new int[4];
                    int[] iNumberTypeColumn = new int[4];
                    String[] strNumber     = new String[4];
                    int[] iNumberType     = new int[4];

                    int rowidColumn;
                    int nameColumn;
                    int idColumn;
                    int mainPhoneColumn;
                    int emailColumn;
                    int groupColumn;
                    long lRowId;
                    String strName, strEmail, strGroup;
                    int iMainPhone;

                    // The search text is read once, so the whole pass filters against a single
                    // value even if the user keeps typing.
                    String strSearchName = mEditTextName.getText().toString();
                    
                    C = DatabaseManager.engine(PageContacts.this).fetchAllContacts();

                    // With no cursor, the empty list is still attached so the progress dialog gets
                    // dismissed.
                    if (C == null) {
                        sendMessage(MSG_REFRESHLIST_NEW, 0, 0);
                        return;
                    }
                    
                    // Managing the cursor lets the activity handle it along its lifecycle until
                    // stopManagingCursor releases it after the loop.
                    startManagingCursor(C);

                    // getColumnIndex returns -1 for a column the cursor lacks. The optional
                    // columns below are read only when their index is not -1, and they otherwise
                    // keep their previous value.
                    rowidColumn = C.getColumnIndex("_id");
                    nameColumn = C.getColumnIndex("account_name");
                    idColumn = C.getColumnIndex("contact_id");
                    iNumberColumn[0] = C.getColumnIndex("number1");
                    iNumberTypeColumn[0] = C.getColumnIndex("number1_type");
                    iNumberColumn[1] = C.getColumnIndex("number2");
                    iNumberTypeColumn[1] = C.getColumnIndex("number2_type");
                    iNumberColumn[2] = C.getColumnIndex("number3");
                    iNumberTypeColumn[2] = C.getColumnIndex("number3_type");
                    iNumberColumn[3] = C.getColumnIndex("number4");
                    iNumberTypeColumn[3] = C.getColumnIndex("number4_type");
                    mainPhoneColumn = C.getColumnIndex("main_phone");
                    emailColumn = C.getColumnIndex("email");
                    groupColumn = C.getColumnIndex("groupname");

                    mCount = 0;
                    strEmail = null;
                    iMainPhone = 0;
                    boolean bAppend;
                    if (C.moveToFirst()) {
                        do {
                            lRowId = C.getLong(rowidColumn);
                            strName = C.getString(nameColumn);
                            String strId = C.getString(idColumn);

                            bAppend = false;

                            // An empty or all-space search keeps every row. Otherwise a row is
                            // kept only when the string HangulUtils.getHangulInitialSound returns
                            // for the name and search text contains the search text.
                            if (strSearchName == null || strSearchName.trim().length() == 0) {
                                bAppend = true;
                            } else {
                                String initials = HangulUtils.getHangulInitialSound(strName, strSearchName);
                                   
                                if (initials.indexOf(strSearchName) >= 0) {
                                    bAppend = true;
                                }
                            }                            

                            if(true == bAppend) {
                                // Each item keeps its arrays, so every row gets its own.
                                strNumber = new String[4];
                                iNumberType = new int[4];
                                for(int i = 0; i < 4; i++) {
                                    if(iNumberColumn[i] != -1) {
                                        strNumber[i] = C.getString(iNumberColumn[i]);
                                    }
                                    if(iNumberTypeColumn[i] != -1) {
                                        iNumberType[i] = C.getInt(iNumberTypeColumn[i]);
                                    }
                                }

                                // iMainPhone and strEmail are declared outside the loop. When one
                                // of these columns exists it is overwritten on every kept row;
                                // when it is missing, the value stays at its start value, 0 or
                                // null.
                                if(mainPhoneColumn != -1) {
                                    iMainPhone = C.getInt(mainPhoneColumn);
                                }
                                if(emailColumn != -1) {
                                    strEmail = C.getString(emailColumn);
                                }

                                if(groupColumn != -1) {
                                    strGroup = C.getString(groupColumn);
                                }

                                // App rows are built with an empty string id and a final argument
                                // of 0, which the context menu checks to offer Edit and Delete.
                                mContactsList.add(new ContactsListItem(lRowId, "", strName, strNumber, iNumberType, strEmail, iMainPhone, 0));

                                mCount++;
                            }
                        } while (C.moveToNext());                    	
                    }

                    // The cursor is released and the field cleared before the phone query, so
                    // onDestroy does not close it a second time.
                    if (C != null) {
                        stopManagingCursor(C);
                        C.close();
                        C = null;
                    }
                  
                    if (AppSettings.m_bUsePhoneContactInterlockOnOff) {
                        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
                        String[] projection = {
                        		ContactsContract.Contacts._ID,
                        		ContactsContract.Data.DISPLAY_NAME_PRIMARY      };
                        
                        // Only the contact id and display name are fetched, sorted by the id as
                        // text to match the phone cursor's order.
                        Cursor CursorContacts = getContentResolver().query(contactsUri, projection, null, null, "CAST(" + ContactsContract.Contacts._ID + " AS TEXT) ASC");
                        
                        MatrixCursor getContactInfo = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, "name", "phone_number" });
                        startManagingCursor(getContactInfo);

                        Cursor CursorPhone = getContentResolver().query(
                        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                        		new String[] {
                        				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        				ContactsContract.CommonDataKinds.Phone.NUMBER,
                        				ContactsContract.CommonDataKinds.Phone.TYPE
                        				},
                                        null,
                                        null,
                           "CAST(" + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " AS TEXT) ASC");

                        // Walk phone contacts joined with their phone rows by contact id. CursorJoiner
                        // compares the ids as strings, so both cursors are sorted by them as text.
                        for  (CursorJoiner.Result joinerResult : new CursorJoiner( CursorContacts, new String[]{ContactsContract.Contacts._ID},	CursorPhone, 	new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID})) 
                        {
                        	// Only BOTH is handled. Contacts with no phone row (LEFT) and phone
                        	// rows with no matching contact (RIGHT) are skipped.
                        	switch (joinerResult) 
                        	{
                        		case BOTH : 
                        		{
                        			
                        			int nid = 0;
	                            	// The same contact id is read twice, as a number for the row
	                            	// id and as text for the string row id.
	                            	nid 		= CursorContacts.getInt(0);       
		                            String id1 = CursorContacts.getString(0);
                        		String displayName 	= CursorContacts.getString(1); 
                        		String phoneNumber 	= CursorPhone.getString(1); 
                        		
                                    int nColumn = CursorPhone.getColumnCount();
                                    Log.v(TAG, "LEGEnColumn = " + nColumn);
                                    
                                    strName = displayName;
        
                        		bAppend = false;

                                if (strSearchName == null || strSearchName.trim().length() == 0) {
                                    bAppend = true;
                                } else {
                                    String initials = HangulUtils.getHangulInitialSound(strName, strSearchName);
                                           
                                    if (initials.indexOf(strSearchName) >= 0) {
                                        bAppend = true;
                                    }
                                }

                                if(true == bAppend) {
                                    // Phone rows carry only the first number, zero number types,
                                    // no email and a final argument of 1. The context menu
                                    // therefore shows them without Edit or Delete.
                                    mContactsList.add(new ContactsListItem(nid, id1, displayName, new String[] {phoneNumber, null, null, null}, new int[4], null, 0, 1));

                                    mCount++;
                                }            
                        			
                        		Log.v(TAG, "Lege Data id= " + id1);
                        		Log.v(TAG, "Lege Data phonenumber = " + phoneNumber);
                        		break;
                        		}
                        	}
                        }
                        // Both query cursors are closed here only when the loop ends normally.
                        // After an exception, control goes straight to catch and finally.
                        CursorContacts.close();
                        CursorPhone.close();
                        stopManagingCursor(getContactInfo);
                        getContactInfo.close();
                    }
                    
                    Log.v(TAG, "reloadList() end");
                } catch (Exception e) {
                    Log.e(TAG, "doReloadList() e=" + e.toString());
                } finally {
                    // The finally block runs on normal end, on the early return and after an
                    // exception, so the list is attached and the progress dialog dismissed in each
                    // case.
                    sendMessage(MSG_REFRESHLIST_NEW, 0 ,0);
                }
                // A reload requested during this pass is posted after the refresh message. The
                // handler queue processes the two in that order.
                if (bReloadList) {
                    bReloadList = false;
                    sendMessage(MSG_RELOADLIST, 0, 0);
                }
                
            }
        };
        t.start();
        
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

		// The flag is set by onCreate, by onDestroy when it stops a load, and, since it is a
		// public static field, possibly by other pages after they change contacts. When it is
		// clear, the current list is only redrawn.
		if (GartezoDbAdapter.m_bChangedContacts) {
			sendMessage(MSG_RELOADLIST, 0, 0);
		} else {
			sendMessage(MSG_REFRESHLIST, 0, 0);
		}

		// A static flag shared with other classes. When set, the contact adder opens on top each
		// time this page resumes.
		if (m_bShowWriter) {
			Intent i = new Intent(this, PageContactAdder.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
    }

    /**
     * Wraps iData in a Bundle under the key data and queues the message on mHandler. The delay
     * argument is not passed to the handler.
     */
    public synchronized void sendMessage(int message, long delay, int iData) {
        if (mHandler != null) {
            Bundle b = new Bundle();
            Message m = mHandler.obtainMessage();

            m.what = message;
            
            b.putInt("data", iData);
            m.setData(b);
            mHandler.sendMessage(m);
        }
    }
}
