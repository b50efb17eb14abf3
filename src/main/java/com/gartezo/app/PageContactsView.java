/*
 * Shows the phone numbers and at most one email address of a single contact, read from the app's
 * own contact database when mnAddressBookType is 0 and from the Android contacts provider
 * otherwise, and lets the user call or text them. onCreate stores the contact keys from the
 * launching intent, and onResume calls reloadList, which rebuilds mContactsViewList and binds it
 * to the list view through BulletedContactsViewListAdapter. Tapping a phone row opens
 * dialogSelectOption, which picks a route from the string returned by
 * NetworkCheck.isNetworkChecked: a tel: ACTION_CALL intent, a StartCall on the Receiver engine, or
 * a toast. The long-press menu offers call and SMS, and the options menu offers edit and delete
 * for app-database contacts only. The dialog handlers share the callType and callSucceeded fields.
 */
package com.gartezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.BulletedContactsViewListAdapter;
import com.gartezo.common.ContactsViewListItem;
import com.gartezo.database.DatabaseManager;

import java.util.ArrayList;

public class PageContactsView extends Activity{
    private final String TAG = "ContactsView";
    
    /**
     * Edit and delete go into the options menu; call and SMS go into the per-row context menu.
     * applyOptionMenuChoice and applyContextMenuChoice switch on these values.
     */
    public static final int MENU_EDIT_ID = Menu.FIRST +1;
    public static final int MENU_DELETE_ID = Menu.FIRST +2;
    public static final int MENU_CALL_ID = Menu.FIRST +11;
    public static final int MENU_WRITESMS_ID = Menu.FIRST +21;
    
    private ListView mListView;
    
    /**
     * Key of the contact in the app database, passed to fetchContacts, deleteContacts,
     * PageContactAdder and every list item built by reloadList. onNewIntent and
     * applyContextMenuChoice also overwrite it.
     */
    private long mRowId;
    /**
     * Used only as the contact_id selection argument of the provider queries in reloadList.
     */
    private String mstrRowid;
    /**
     * Used only as the data1 selection argument of the provider queries. Rows whose number or
     * address equals it match even when they belong to another contact.
     */
    private String mstrNumber;
    /**
     * Static, so every instance sees the value set by the most recent onCreate. 0 selects the app
     * database in reloadList and onCreateOptionsMenu; any other value selects the provider.
     */
    public static long mnAddressBookType;
    
    /**
     * Backing list of the adapter. Click and context-menu handlers index it by adapter position,
     * so it must be rebuilt in the same order as the adapter's items, which reloadList does by
     * passing this list to setListItems.
     */
    private ArrayList<ContactsViewListItem> mContactsViewList = new ArrayList<ContactsViewListItem>();
    
    /**
     * Choice made in the call-route dialogs: 0 means nothing tapped yet. The meaning of 1, 2 and 3
     * depends on the items of each dialog. It is reset to 0 after OK or No so the next dialog
     * starts fresh.
     */
    private int callType = 0;
    /**
     * Starts true and only StartCall failures set it to false, so once a call fails every later
     * dialogSelectOption return is false for this instance.
     */
    private boolean callSucceeded = true;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.contacts_view);
        
        mListView = (ListView)findViewById(R.id.contactsviewlist);
        // A missing extra gives 0, which matches no app-database row unless one has key 0.
        mRowId = getIntent().getLongExtra("rowid", 0);
        mstrRowid = getIntent().getStringExtra("strRowid");
        // The "number" extra defaults to an empty string when the key is absent.
        mstrNumber = getIntent().getExtras().getString("number", "");
        // Read with getIntExtra into a long field, so the extra must have been put as an int; a
        // long extra would be ignored and the default 0 used.
        mnAddressBookType = getIntent().getIntExtra("mbAddressBookType", 0);
        
        // The registration check does not return early, so after the toast and register request
        // the route dialog still opens for phone rows.
        mListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Log.v(TAG, "parent="+parent+", view="+view+", position="+position+", id="+id);
                
                ContactsViewListItem list = mContactsViewList.get(position);
                
            	// This branch and the next one together cover a stack that exists but is
            	// unregistered and a stack that is absent; both show the same toast and start
            	// registration.
            	if(Receiver.mSipStack != null 
        				&& Receiver.getInstance().mSipStack.isRegistered() == false){
        			
        			Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
        			Receiver.getInstance().StateEvent(0, "startRegisterService");
        			
        		}else if(Receiver.mSipStack == null){

        			Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
        			Receiver.getInstance().StateEvent(0, "startRegisterService");
        		}
            	
            	// Only home, mobile, work and other rows open the dialog. Email rows carry type
            	// 1003, which matches none of these, so tapping them has no further effect.
            	if((list.getType() == Phone.TYPE_MOBILE) || (list.getType() == Phone.TYPE_HOME) || (list.getType() == Phone.TYPE_WORK) || (list.getType() == Phone.TYPE_OTHER)){
	    			dialogSelectOption(list.getNumber());
            	}
            }
        });
        
        // The menu is built the same way for every row, email rows included.
        // applyContextMenuChoice then offers a call or SMS to the email text.
        mListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.selectLabel);
                menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);
                menu.add(0, MENU_WRITESMS_ID, 0, R.string.writemsg);
            }
        });
        
        Log.v(TAG, "mRowId="+mRowId);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	// Only rowid is taken from the new intent, and setIntent is not called, so getIntent and
    	// the string keys keep their old values. The list is rebuilt when onResume follows.
    	mRowId = intent.getLongExtra("rowid", 0);
    	Log.v(TAG, "mRowId="+mRowId);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // applyContextMenuChoice returns false on every path, so the superclass handler also runs
        // for each selection.
        return applyContextMenuChoice(item) || super.onContextItemSelected(item);
    }
    
    private boolean applyContextMenuChoice(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo menuInfo;
    	// The cast relies on the menu having been opened from the AdapterView, whose menu info
    	// carries the tapped row's position.
    	menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	ContactsViewListItem list = mContactsViewList.get(menuInfo.position);
        String strNumber = list.getNumber();
        
        // Every item is built with mRowId in reloadList, so this normally leaves the key as it
        // was.
        mRowId = list.getRowId();
        switch (item.getItemId()) {
        case MENU_CALL_ID:
        	
    		// Unlike onItemClick, a call is placed only when the stack exists and is registered;
    		// otherwise the user gets the login toast and registration is started instead.
    		if(Receiver.mSipStack != null 
    				&& Receiver.getInstance().mSipStack.isRegistered()){
    			if(Receiver.getInstance().engine() != null){
    	    		Receiver.getInstance().engine().StartCall(0, strNumber, false);
    	    	}
    		}else { 
        		Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
    			Receiver.getInstance().StateEvent(0, "startRegisterService");
        	}
    	
            break;

        case MENU_WRITESMS_ID:
        	
        	// SMS needs the same registration as a call. Example: "010-1234-5678" is passed to
        	// PageSMSWrite as "01012345678"; a null number is passed on as null.
        	if(Receiver.mSipStack != null 
    				&& Receiver.getInstance().mSipStack.isRegistered()){
                Intent i = new Intent(this, PageSMSWrite.class);
                if (strNumber != null) {
                	strNumber = strNumber.replace("-", "");
                }
                i.putExtra("number", strNumber);
                startActivity(i);
    		}else {
    			Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
    			Receiver.getInstance().StateEvent(0, "startRegisterService");
    		}
        	
            break;
        }
        return false;
    }
    
    /**
     * Clears and refills mContactsViewList, updates the header image and name, and installs a new
     * adapter. It is called from onResume, so it runs on first display and on each return to this
     * screen.
     */
    public void reloadList() {
    	mContactsViewList.clear();
    	if(mnAddressBookType == 0){  // Address book type is phoneane contact
    		// Only the row the cursor stands on is read; there is no loop over further rows.
    		Cursor cursor = DatabaseManager.engine(null).fetchContacts(mRowId);
    		if (cursor != null && !cursor.isAfterLast()) {
    			// The app table keeps up to four numbers in columns number1 to number4, each with
    			// a matching type column, read by index in the loop below.
    			int nAccount_Name, n_Id, nNumber[] = new int[4], nNumber_Type[] = new int[4], nMain_Phone, n_Email;
    			int n_GroupName;
    			String _name, number[] = new String[4], strEmailAddress = null;
    			int number_Type[] = new int[4];

    			cursor.getColumnIndex("_id");
    			nAccount_Name = cursor.getColumnIndex("account_name");
    			n_Id = cursor.getColumnIndex("contact_id");

    			nNumber[0] = cursor.getColumnIndex("number1");
   			    nNumber_Type[0] = cursor.getColumnIndex("number1_type");
    			nNumber[1] = cursor.getColumnIndex("number2");
    			nNumber_Type[1] = cursor.getColumnIndex("number2_type");
    			nNumber[2] = cursor.getColumnIndex("number3");
    			nNumber_Type[2] = cursor.getColumnIndex("number3_type");
    			nNumber[3] = cursor.getColumnIndex("number4");
    			nNumber_Type[3] = cursor.getColumnIndex("number4_type");
    			 
    			nMain_Phone = cursor.getColumnIndex("main_phone");
    			
    			n_Email= cursor.getColumnIndex("email");
    			n_GroupName = cursor.getColumnIndex("groupname");
    			_name = cursor.getString(nAccount_Name);
    			cursor.getString(n_Id);
    			cursor.getInt(nMain_Phone);
    			strEmailAddress = cursor.getString(n_Email);
    			cursor.getString(n_GroupName);

    			ImageView contactsImg = (ImageView)findViewById(R.id.contactsImg);
		        TextView contactsName = (TextView)findViewById(R.id.contactsName);
		    
		        // The namecard icon marks an app-database contact; the provider branch uses the
		        // contacts icon instead.
		        contactsImg.setImageResource(R.drawable.namecard);
		        contactsName.setText(_name);

    			// Null or empty numbers are skipped. If number2 is empty, number1 and number3
    			// become positions 0 and 1, so a list position does not equal the column index.
    			for(int i =0; i<4; i++) {
    				number[i] = cursor.getString(nNumber[i]);
    				number_Type[i] = cursor.getInt(nNumber_Type[i]);
    				Log.v(TAG, "number="+number[i]+",type="+number_Type[i]);
    				if(number[i] != null && number[i].length() > 0) {
    					mContactsViewList.add(new ContactsViewListItem(mRowId, number_Type[i], number[i]));
    				}
    			}
    			
                if (strEmailAddress != null && strEmailAddress.length() > 0) {
                    // 1003 marks the email row. It is stored where phone rows keep their type and
                    // sits last in the list.
                    mContactsViewList.add(new ContactsViewListItem(mRowId, 1003, strEmailAddress));
                }
              
                BulletedContactsViewListAdapter itla = new BulletedContactsViewListAdapter(this);
                itla.setListItems(mContactsViewList);
                mListView.setAdapter(itla);
    			} // if (cursor != null && !cursor.isAfterLast())
    			
    			// Closed here whether or not a row was read.
    			if(cursor != null){
    		    	cursor.close();
    		    }    		

    	} else {   // Address book type is android contact
    		String column_name[] = {Phone.NUMBER, Phone.TYPE};
			String  strEmailAddress = null, strAddress_Name = null, strAddress_Number = null, strAddress_eMail = null; 
		    int nAddress_NumberType = 0, nAddress_eMail_Type = 0;

			int nAddressCount = 0;
			//data1 : number, data2 : number type
			Cursor NumberCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null
										, "contact_id = ? or data1 = ?", new String[]{mstrRowid, mstrNumber}, null);
			if(NumberCursor.moveToFirst()) {
				
				while(!NumberCursor.isAfterLast()){
					
					// The header is set for every row, so the display name of the last matching
					// row is the one shown.
					strAddress_Name = NumberCursor.getString(NumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); 

					strAddress_Number = NumberCursor.getString(NumberCursor.getColumnIndex(Phone.NUMBER)); 
				    nAddress_NumberType = NumberCursor.getInt(NumberCursor.getColumnIndex(Phone.TYPE));

				    ImageView contactsImg = (ImageView)findViewById(R.id.contactsImg);
			        TextView contactsName = (TextView)findViewById(R.id.contactsName);
			    
			        contactsImg.setImageResource(R.drawable.contacts);
			        contactsName.setText(strAddress_Name);
			        
				    // At most four numbers are kept, and only the four types the tap handler
				    // accepts. Example: rows of type home, fax, mobile give two list items; a
				    // fifth accepted row would be skipped while the loop still runs to the end.
				    if( nAddressCount < 4 && (nAddress_NumberType == Phone.TYPE_HOME || nAddress_NumberType == Phone.TYPE_MOBILE || nAddress_NumberType == Phone.TYPE_WORK 
				    	|| nAddress_NumberType == Phone.TYPE_OTHER )){
		    			mContactsViewList.add(new ContactsViewListItem(mRowId, nAddress_NumberType, strAddress_Number));
		    			++nAddressCount;
				    } 
				    NumberCursor.moveToNext();
				}//while(!NumberCursor.isAfterLast()){
			}//if(NumberCursor.moveToFirst()) {
			
			if(NumberCursor != null) {
		    	NumberCursor.close();
		    }
			
		    //data1 : Email Address, data2 : Email Type
			Cursor eMailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null
												, "contact_id = ? or data1 = ?", new String[]{mstrRowid, mstrNumber}, null);
			// Scans all matching email rows. Only work addresses are kept, and each later one
			// replaces the earlier, so the last work address wins.
			if(eMailCursor.moveToFirst()) {
			    while(!eMailCursor.isAfterLast()){
			        nAddress_eMail_Type = eMailCursor.getInt(eMailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			        if( nAddress_eMail_Type == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
				        strAddress_eMail = eMailCursor.getString(eMailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				        nAddress_eMail_Type = 1003;
				        strEmailAddress = strAddress_eMail;
			        }
				    eMailCursor.moveToNext();
				}//while(!eMailCursor.isAfterLast()){
			}//if(eMailCursor.moveToFirst()) {
			// At most one email item is added, after all the phone items.
			if (strEmailAddress != null && strEmailAddress.length() > 0) {
                mContactsViewList.add(new ContactsViewListItem(mRowId, 1003, strEmailAddress));
            }
			
			if(eMailCursor != null) {
		    	eMailCursor.close();
		    }
    		
    	} // address book type is android contact

        // The adapter is replaced on every reload, so the list view never holds a stale list.
        BulletedContactsViewListAdapter itla = new BulletedContactsViewListAdapter(this);
        itla.setListItems(mContactsViewList);
        
        mListView.setAdapter(itla);
    }
    
    public void onResume() {
    	super.onResume();
    	
    	// Rebuilding here also picks up changes made in PageContactAdder before returning to this
    	// screen.
    	reloadList();
    	Receiver.getInstance().ResumeCheck();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // Edit and delete act on the app database, so provider contacts get an empty options menu.
        // The method still returns true.
        if(mnAddressBookType == 0){
	        menu.add(0, MENU_EDIT_ID, 0, R.string.btnEdit).setIcon(android.R.drawable.ic_menu_edit);
	        menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete).setIcon(android.R.drawable.ic_menu_delete);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(this.TAG, "View onOptionsItemSelected");
        // applyOptionMenuChoice returns false on every path, so the superclass handler runs as
        // well.
        return applyOptionMenuChoice(item) || super.onOptionsItemSelected(item);
    }
    
    private boolean applyOptionMenuChoice(MenuItem item) {
        switch (item.getItemId()) {  
        case MENU_EDIT_ID:
            Intent i = new Intent(this, PageContactAdder.class);
            // PageContactAdder receives the same rowid key this screen loaded from.
            i.putExtra("rowid", mRowId);
            startActivity(i);
            break;
        case MENU_DELETE_ID:
        	// The dialog cannot be dismissed with Back (setCancelable(false)); only OK deletes
        	// mRowId's row and closes this screen, and No just cancels.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_confirmdeletecontact)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							 DatabaseManager.engine(null).deleteContacts(mRowId);
							finish();
						}
					})
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
			.setTitle(android.R.string.dialog_alert_title);
			AlertDialog alert = builder.create();
			alert.show();
            break;
        }
        return false;
    }
    
    /**
     * Each flag value selects a fixed behaviour: "0" and "8" show a not-in-service toast, "1", "2"
     * and "3" show a route choice list, "4" warns and then dials through the system, "5" and "7"
     * call StartCall at once, and "6" calls StartCall with a warning first when use_mobile_alert
     * is false. Any other string does nothing.
     */
    public boolean dialogSelectOption(final String strNumber){
    	
    	NetworkCheck nc = new NetworkCheck();
    	String flag = nc.isNetworkChecked(this);
    	// mCallDlg holds the route choice list and mWorningDlg the confirmation shown after a
    	// choice; both are built fresh on each call.
    	AlertDialog.Builder mCallDlg = new AlertDialog.Builder(this);
        AlertDialog.Builder mWorningDlg = new AlertDialog.Builder(PageContactsView.this);
    	
        if(flag.equals("0")){
        	Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
        }
        else if(flag.equals("1")){
        	
        	final String[] items = {
	        		getString(R.string.AccessCall_Normal), 
	        		getString(R.string.AccessCall_IPcall)
	        		};
		    	
		    mCallDlg.setTitle(R.string.AccessCall_Choice);
		    
		    // Index 1 is checked at start, but callType only changes when an item is tapped, so the OK
		    // handler has to treat an untouched callType of 0 like this default.
		    mCallDlg.setSingleChoiceItems(items, 1,
		    		new DialogInterface.OnClickListener() {
		    		
		    		// The tapped label is matched by its text, ignoring case, rather than by its
		    		// index, to pick callType.
		    		public void onClick(DialogInterface dialog, int which) {
		    			                    		
		    			if (items[which].equalsIgnoreCase(
		    					getString(R.string.AccessCall_Normal))){
		    				callType = 1;
		    			}
		                      	
		    			if (items[which].equalsIgnoreCase(
		    					getString(R.string.AccessCall_IPcall))){
		    				callType = 2;
		    			}
		                      	
		    			Log.i(TAG, "choice" + callType);
		    		}
		    	})
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	
			        	Log.i(TAG, "==> con : " + callType);
			        	
			        	// The normal choice asks for confirmation before dialing; the other
			        	// choices in this dialog do not.
			        	if( callType == 1 ){

			            	mWorningDlg.setTitle(R.string.Notify_Worning)
			        		.setMessage(R.string.AccessCall_worning)
			        		.setPositiveButton(android.R.string.yes, 
			            			new DialogInterface.OnClickListener() {
			                    		public void onClick(DialogInterface dialog, 
			                    				int which) {
			                    			
			                        		AppSettings.m_bLocaloutgoing = true;
			                        		// A raw '#' in a URI begins the fragment and the rest
			                        		// of the number would be lost, so it is
			                        		// percent-encoded. Example: "*123#" becomes
			                        		// "tel:*123%23".
			                        		String strReplaceNumber = strNumber.replaceAll("#", "%23");
			                    			// ACTION_CALL places the call straight away through
			                    			// the system, without showing the dialer first.
			                    			Intent intent = new Intent(Intent.ACTION_CALL,
			                    	        							Uri.parse("tel:"+strReplaceNumber));
			                    			startActivity(intent);
			                         }})
			                     
	                     .setNegativeButton(android.R.string.no, 
	                        	new DialogInterface.OnClickListener() {
	                     		public void onClick(DialogInterface dialog, 
	                     				int which) {
	                     			
	                     			dialog.cancel(); }
	                     			})
	                    .show();
			        	}
			        	
			        	// A callType of 0 means the user pressed OK without tapping an item. The list
			        	// preselects index 1, which maps to callType 2, so 0 is treated the same as 2.
			        	if( callType == 2 || callType == 0) {
			        		if(Receiver.getInstance().engine() != null){
			        			if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
			        				callSucceeded = false;
			        			}
			        		}
			        	}
			        	
			        callType = 0;
			        }
			    })
			    .setNegativeButton(android.R.string.no, 
			  		    	new DialogInterface.OnClickListener() {
			  		        public void onClick(DialogInterface dialog, 
			  		        					int which) {
			  		        	 callType = 0;
			  		        	 // Cancelling the choice dialog does not simply close it: it opens
			  		        	 // GartezoApp.
			  		        	 Intent refresh = new Intent(PageContactsView.this, GartezoApp.class);
			  		        	 PageContactsView.this.startActivity(refresh);
			  		}});
		    	mCallDlg.show();
        }
        
        else if(flag.equals("2")){
        	
        	final String[] items = {
	        		getString(R.string.AccessCall_Normal), 
	        		getString(R.string.AccessCall_Mobilecall)
	        		};
		    	
		    mCallDlg.setTitle(R.string.AccessCall_Choice);
		    
		    // Index 1 is the mobile call item here, so pressing OK without tapping runs the
		    // callType 2 path.
		    mCallDlg.setSingleChoiceItems(items, 1,
		    		new DialogInterface.OnClickListener() {
		    		
		    		public void onClick(DialogInterface dialog, int which) {
		    			                    		
		    			if (items[which].equalsIgnoreCase(
		    					getString(R.string.AccessCall_Normal))){
		    				callType = 1;
		    			}
		                      	
		    			if (items[which].equalsIgnoreCase(
		    					getString(R.string.AccessCall_Mobilecall))){
		    				callType = 2;
		    			}
		                      	
		    			Log.i(TAG, "choice" + callType);
		    		}
		    	})
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	
			        	Log.i(TAG, "==> con : " + callType);
			        	
			        	if( callType == 1 ){
			        		// In this dialog the normal choice dials at once, with no confirmation
			        		// step.
			        		AppSettings.m_bLocaloutgoing = true;
			        		String strReplaceNumber = strNumber.replaceAll("#", "%23");
			    			Intent intent = new Intent(Intent.ACTION_CALL,
			    	        							Uri.parse("tel:"+strReplaceNumber));
			    			startActivity(intent);
			        	}
			        	
			        	if( callType == 2 || callType == 0) {
			        		
			    			// The preference defaults to true when unset. Only an explicit false
			    			// inserts the warning before StartCall.
			    			if( AppSettings.mSettings.getBoolean("use_mobile_alert",true) == false ){

			            		Log.i(TAG, "use_mobile_alert : false");
			                	
			            		mWorningDlg.setTitle(R.string.Notify_Worning)
			            		.setMessage(R.string.AccessCall_Mworning)
			            		.setPositiveButton(android.R.string.yes, 
			                			new DialogInterface.OnClickListener() {
			                        		public void onClick(DialogInterface dialog, 
			                        				int which) {
			                        			
			                        			if(Receiver.getInstance().engine() != null){
			                                		if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
			                                			// In this branch and in flag "6", a failed StartCall
			                                			// also shows a wrong-number toast; the other
			                                			// StartCall branches only record the failure.
			                                			Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
			                                			callSucceeded = false;
			                                		}
			                                	}
			                             }})
			                         
			                        .setNegativeButton(android.R.string.no, 
			                           	new DialogInterface.OnClickListener() {
			                        		public void onClick(DialogInterface dialog, 
			                        				int which) {
			                        			
			                        			// Declining the mobile warning opens GartezoApp
			                        			// instead of only closing the dialog.
			                        			Intent refresh = new Intent(PageContactsView.this, GartezoApp.class);
			                        	        PageContactsView.this.startActivity(refresh);
			                    			}
			                    			})
			                    	.show();
			                	
			                } else {
			                	Log.i(TAG, "use_mobile_alert : true");

			                	if(Receiver.getInstance().engine() != null){
			                		if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
			                			Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
			                			callSucceeded = false;
			                		}
			                	}
			                }

			        	}
			        	
			        	callType = 0;
			        }
			    })
			    .setNegativeButton(android.R.string.no, 
			  		    	new DialogInterface.OnClickListener() {
			  		        public void onClick(DialogInterface dialog, 
			  		        					int which) {
			  		        	callType = 0;
			  		        	
			  		        	Intent refresh = new Intent(PageContactsView.this, GartezoApp.class);
		                        PageContactsView.this.startActivity(refresh);
			  		}});
		    	mCallDlg.show();
        
        }
        else if(flag.equals("3")){
        	
        	// Three routes map to callType 1, 2 and 3 in list order.
        	final String[] items = {
        			getString(R.string.AccessCall_Normal),
	        		getString(R.string.AccessCall_IPcall), 
	        		getString(R.string.AccessCall_Mobilecall),
	        		};
		    
		    mCallDlg.setTitle(R.string.AccessCall_Choice);
		    
		    // Index 1 here is the IP call item, so a callType of 0 again falls into the callType == 2 path.
		    mCallDlg.setSingleChoiceItems(items, 1,
		    		new DialogInterface.OnClickListener() {
		    		
		    		public void onClick(DialogInterface dialog, int which) {
		    			                    		
		    			if (items[which].equalsIgnoreCase(
		    					getString(R.string.AccessCall_Normal))){
		    				callType = 1;
		    			}
		                
		    			if (items[which].equalsIgnoreCase(
		    					getString(R.string.AccessCall_IPcall))){
		    				callType = 2;
		    			}
		                 
		    			if (items[which].equalsIgnoreCase(
		    					getString(R.string.AccessCall_Mobilecall))){
		    				callType = 3;
		    			}
		    			
		    			Log.i(TAG, "choice" + callType);
		    		}
		    	})
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	
			        	Log.i(TAG, "==> con : " + callType);
			        	
			        	if( callType == 1 ){
			        		
			                AppSettings.m_bLocaloutgoing = true;
			                String strReplaceNumber = strNumber.replaceAll("#", "%23");
			            	Intent intent = new Intent(Intent.ACTION_CALL,
			    	        							Uri.parse("tel:"+strReplaceNumber));
			            	startActivity(intent);
			        	}
			        	
			        	if( callType == 2 || callType == 0) {
			        		if(Receiver.getInstance().engine() != null){
			        			if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
	         						callSucceeded = false;
			        			}
			        		}
				        }
			        	
			        	// The mobile-call choice makes the same StartCall call as the IP choice.
			        	// Only callType tells them apart.
			        	if( callType == 3) {
			        		if(Receiver.getInstance().engine() != null){
			   		      	 	if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
	         						callSucceeded = false;
			        			}
			        		}
			        	}
			        	
			        callType = 0;
			        }
			    })
			    .setNegativeButton(android.R.string.no, 
			  		    	new DialogInterface.OnClickListener() {
			  		        public void onClick(DialogInterface dialog, 
			  		        					int which) {
			  		        	callType = 0;
			  		        	Intent refresh = new Intent(PageContactsView.this, GartezoApp.class);
		                        PageContactsView.this.startActivity(refresh);
			  		}});
		    	mCallDlg.show();
        }
        else if(flag.equals("4")){
        	
        	// No choice is offered here: confirming dials through the system with the same '#'
        	// encoding, and declining just closes the dialog.
        	mWorningDlg.setTitle(R.string.Notify_Worning)
    		.setMessage(R.string.AccessCall_worning)
    		.setPositiveButton(android.R.string.yes, 
        			new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, 
                				int which) {
                			
                    		AppSettings.m_bLocaloutgoing = true;
                    		String strReplaceNumber = strNumber.replaceAll("#", "%23");
                			Intent intent = new Intent(Intent.ACTION_CALL,
                	        							Uri.parse("tel:"+strReplaceNumber));
                			startActivity(intent);
                     }})
                 
            .setNegativeButton(android.R.string.no, 
            	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	dialog.cancel(); }
                    	})
            .show();
        }
        else if(flag.equals("5")){
        	// Calls the engine at once without a dialog. Failure changes the return value of this
        	// call but shows nothing.
        	if(Receiver.getInstance().engine() != null){
        		if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){

      				callSucceeded = false;
        		}
        	}
        	
        }
        else if(flag.equals("6")){
        	// Same behaviour as the mobile choice in flag "2", but reached without the choice
        	// dialog.
        	if( AppSettings.mSettings.getBoolean("use_mobile_alert",true) == false ){

        		Log.i(TAG, "use_mobile_alert : false");

        		mWorningDlg.setTitle(R.string.Notify_Worning)
        		.setMessage(R.string.AccessCall_Mworning)
        		.setPositiveButton(android.R.string.yes, 
            			new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, 
                    				int which) {
                    			
                    			if(Receiver.getInstance().engine() != null){
                            		if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
                            			Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
         								callSucceeded = false;
                            		}
                            	}
                         }})
                     
                    .setNegativeButton(android.R.string.no, 
                       	new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, 
                    				int which) {
                    			
                    			Intent refresh = new Intent(PageContactsView.this, GartezoApp.class);
                    	        PageContactsView.this.startActivity(refresh);
                			}
                			})
                	.show();
            	
            } else {
            	Log.i(TAG, "use_mobile_alert : true");
            	
            	if(Receiver.getInstance().engine() != null){
            		if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
            			Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
     					callSucceeded = false;
            		}
            	}
            }
        	
        }
        else if(flag.equals("7")){
        	// Same direct engine call as flag "5".
        	if(Receiver.getInstance().engine() != null){
        		if(Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
  
     				callSucceeded = false;
        		}
        	}
        }
        else if(flag.equals("8")){
        	// Same toast as flag "0".
        	Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT); 	
            }
        // The dialog handlers run after this method has already returned. Only the direct
        // StartCall branches ("5", "7" and "6" without the alert) can change the value returned by
        // this call. callSucceeded is only ever set to false, never back to true.
        return callSucceeded;
        }    
}
