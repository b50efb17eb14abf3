/*
 * Shows the call log as a list by loading rows on a background thread and passing all UI work to a
 * Handler through sendMessage. doReloadList clears the changed flag, requests a progress dialog,
 * detaches the adapter and starts a worker that fills mCallsList from a cursor chosen by
 * GartezoApp.m_iCallLogSelectType. When the worker finishes it posts MSG_REFRESHLIST_NEW, which
 * reattaches the adapter and hides the dialog. The worker thread, its cursor and the
 * pending-reload flag are static, so every instance of the page shares them. Row taps open a
 * detail page, and the context menu offers call, message, contact and delete actions; calling
 * picks a route for the current network state in dialogSelectOption.
 */
package com.gartezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.BulletedCallsListAdapter;
import com.gartezo.common.CallsListItem;
import com.gartezo.common.PhoneType;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.util.ArrayList;

/**
 * Activity for the call log page. List data lives in instance fields, while the loader thread's
 * state is held in statics shared across instances.
 */
public class PageCalls extends Activity {
    /**
     * Context menu item ids, matched by the switch in applyMenuChoice.
     */
    public static final int MENU_CALL_ID = 22;
    public static final int MENU_DELETE_ID = 25;
    public static final int MENU_VIEWADDCONTACT_ID = 24;
    public static final int MENU_WRITESMS_ID = 23;
    public static final String TAG = "PageCalls";
    
    /**
     * Set when reloadList is called while a worker is still running. The worker checks it after
     * finishing and posts MSG_RELOADLIST, so one more load follows.
     */
    private static boolean bReloadList = false;
    /**
     * The loader thread. It is static, so reloadList in any instance sees a worker started by
     * another, and onDestroy can stop it.
     */
    private static Thread t = null;
    /**
     * Cursor the worker reads from. It is static so that onDestroy can close it if the worker is
     * stopped mid-read, and it is set to null after each close.
     */
    private static Cursor C = null;
    private ListView mListView = null;
    /**
     * Backing data for the rows. The worker thread fills it, and the adapter and the click and
     * menu handlers read it by list position.
     */
    private ArrayList<CallsListItem> mCallsList = new ArrayList<CallsListItem>();

	/**
	 * Created once in onCreate. MSG_REFRESHLIST_NEW hands it mCallsList and attaches it to the
	 * view.
	 */
	BulletedCallsListAdapter itla = null;
	
    /**
     * Message codes for mHandler, posted through sendMessage from both the UI thread and the
     * worker.
     */
    final int MSG_REFRESHLIST = 1;
    final int MSG_SHOWPROGRESS = 2;
    final int MSG_HIDEPROGRESS = 3;
    final int MSG_RELOADLIST = 4;
    final int MSG_REFRESHLIST_NEW = 5;
    
    /**
     * Runs on the thread that created the activity, so every view and dialog change requested by
     * the worker happens here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG,"handleMessage("+msg.what+")");
            
            switch (msg.what) {
            // The first three cases fall through. MSG_REFRESHLIST_NEW attaches the list and then
            // continues into the notify step, and both continue into hiding the progress dialog,
            // so every refresh also ends any wait dialog.
            case MSG_REFRESHLIST_NEW:
                itla.setListItems(mCallsList);
                mListView.setAdapter(itla);
            case MSG_REFRESHLIST:
                // getAdapter is null while doReloadList has the adapter detached, and in that case
                // the notify is skipped.
                BulletedCallsListAdapter bcla = (BulletedCallsListAdapter)mListView.getAdapter();
                if (bcla != null) {
                    bcla.notifyDataSetChanged();
                }
            case MSG_HIDEPROGRESS:
            	// The dialog is kept in the static GartezoApp.mProgressDialog. The null check
            	// turns a second hide into a no-op, and resetting the field to null lets the next
            	// MSG_SHOWPROGRESS create a fresh dialog.
            	if( GartezoApp.mProgressDialog != null ) {
            		GartezoApp.mProgressDialog.dismiss();
            		GartezoApp.mProgressDialog = null;
            	}
                break;
            case MSG_SHOWPROGRESS:
                // Only one progress dialog is shown at a time; a show request while one is already
                // up does nothing.
                if( GartezoApp.mProgressDialog == null ) {
                    GartezoApp.mProgressDialog = ProgressDialog.show(PageCalls.this,"",getString(R.string.waitforfewseconds),false);
                }
                break;
            case MSG_RELOADLIST:
                // Posted by a finished worker when a reload was requested during its run.
                reloadList();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagecalls);

        // The listeners are set up here, but the list is only filled later, from onResume.
        mListView = (ListView)findViewById(R.id.callslist);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Log.v(TAG,"Address setOnItemClickListener");
                // position indexes mCallsList directly. This holds only while the adapter shows
                // that list in the same order.
                CallsListItem list = mCallsList.get(position);
                // Passes the row's fields to the detail page. The row id is sent twice, as a long
                // and as its string form, under separate keys.
                Intent i = new Intent(PageCalls.this, PageCallsView.class);
                i.putExtra("rowid",list.getRowId());
                i.putExtra("call_number",list.getNumber());
                i.putExtra("call_date",list.getDate());
                i.putExtra("call_type",list.getType());
                i.putExtra("strRowid",String.valueOf(list.getRowId()));
                startActivity(i);
            }
        });

        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
                CallsListItem list = mCallsList.get(acmi.position);

                Log.v(TAG,"Address setOnCreateContextMenuListener");
                
        		// A non-null phone type means the number belongs to a saved contact. In that case
        		// the header shows the type name with the number; otherwise it shows the number
        		// with the logged display name.
        		PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(list.getNumber()); 

        		String strNumber = null;
        		String strTitle = null;
        		if( clsPhoneType != null ) {
        			strNumber = clsPhoneType.getName();
        			strTitle  = list.getNumber();
        		}
        		else {
        			strNumber = list.getNumber();
        			strTitle = list.getDisplayName();
        		}
        		
                Log.v(TAG,"Address setOnCreateContextMenuListener 2"+strNumber);
                Log.v(TAG,"Address setOnCreateContextMenuListener 2"+strTitle);
        		
        		// For an anonymous caller no items are added to the menu, and a toast is shown
        		// instead.
        		if( strNumber.equals(getString(R.string.anonymous))) {
        			Log.v(TAG,"Address setOnCreateContextMenuListener 2");
    				Receiver.getInstance().displayToast(PageCalls.this.getString(R.string.message_Phone_Not_Info), Toast.LENGTH_LONG);
        		}
        		else {
	        		// Example: number 5551234 with display name Ann gives the header 5551234(Ann).
	        		// A null or empty title leaves the first part alone.
	        		if( strTitle != null && ( strTitle.length() > 0 )) {
	        			strNumber = strNumber + "(" + strTitle + ")";
	        		}
	        		
	                menu.setHeaderTitle(strNumber);
	                // These ids are the ones matched by applyMenuChoice.
	                menu.add(0, MENU_CALL_ID       , 0, R.string.btnCall);
	                menu.add(0, MENU_WRITESMS_ID   , 0, R.string.writemsg);
	                menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact);
	                menu.add(0, MENU_DELETE_ID     , 0, R.string.btnDelete);
        		}
            }
        });

        // Marks the log as changed so that the first onResume after creation does a full load
        // rather than just a redraw.
        GartezoDbAdapter.m_bChangedCallLog2 = true;
        
    	itla = new BulletedCallsListAdapter(this, R.layout.calls_item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If a load is still running when the page closes, the worker is stopped and its cursor
        // closed. Any exception from either step is swallowed.
        if( t != null && t.isAlive() ) {
            try {
                t.stop(); t = null;
                if( C != null ) { C.close(); C = null; }
            } catch(Exception e) {}
            // The stopped load left the list incomplete, so the flag forces the next instance of
            // the page to reload.
            GartezoDbAdapter.m_bChangedCallLog2 = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);
        Log.v(TAG,"onCreateOptionsMenu()");
        // Two options menu entries, with ids defined on GartezoApp.
        menu.add(0, GartezoApp.MENU_TYPESELECT_ID, 0, R.string.calllog_typeselect).setIcon(R.drawable.ic_viewby);
        menu.add(0, GartezoApp.MENU_CALLLOG_DELETEALL_ID, 0, R.string.btnDeleteAll).setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // applyMenuChoice returns false in every case, so the superclass handler also runs after
        // each choice.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    private boolean applyMenuChoice(MenuItem item) {

        // The menu info carries the position the menu was opened on, and it indexes mCallsList the
        // same way the click handler does.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        CallsListItem list = mCallsList.get(acmi.position);

        String strNumber = list.getNumber();
        long lRowId = list.getRowId();

        switch (item.getItemId()) {
        case MENU_CALL_ID:
        	
        	// When not registered, a toast asks the user to log in and registration is started.
        	// The route dialog below is still opened in both cases.
        	if( Receiver.getInstance().mSipStack != null && ( Receiver.getInstance().mSipStack.isRegistered() )) {

        	} else {

				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
        	}
        	
        	dialogSelectOption(strNumber);
        	
            break;
        case MENU_WRITESMS_ID:
        	
        	// Unlike calling, messaging needs an active registration and stops at the login prompt
        	// otherwise.
        	if( Receiver.getInstance().mSipStack != null && ( Receiver.getInstance().mSipStack.isRegistered() )) {
                Intent i = new Intent(PageCalls.this, PageSMSWrite.class);
                if( strNumber != null ) {
                    // Dashes are stripped before the message page opens, so 010-1234-5678 becomes
                    // 01012345678.
                    strNumber = strNumber.replace("-","");
                }
                i.putExtra("number",strNumber);
                startActivity(i);
        	}
        	else {
				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
        	}
            break;
        case MENU_VIEWADDCONTACT_ID:
        	{
        		// A known contact opens its contact page by the contact's row id. An unknown
        		// number opens the add-contact page, prefilled with the number.
        		PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(strNumber); 

        		if( clsPhoneType != null ) {
                    Intent i = new Intent(PageCalls.this, PageContactsView.class);
                    i.putExtra("rowid", clsPhoneType.getRowId());
                    startActivity(i);
        		}
        		else {
                    Intent i = new Intent(PageCalls.this, PageContactAdder.class);
                    i.putExtra("number",list.getNumber());
                    startActivity(i);
        		}
        	}
            break;
        case MENU_DELETE_ID:
            // Deletes the call log row by its id, then reloads the whole list. If a load is
            // running, the reload is deferred through bReloadList.
            DatabaseManager.engine(null).deleteCalls(lRowId);
            reloadList();
            break;
        }
        return false;
    }

    private void reloadList() {
        // Only one worker runs at a time. A request that arrives during a load sets the flag
        // instead of starting a second thread.
        if( t != null && t.isAlive() ) {
            bReloadList = true;
        } else {
            doReloadList();
        }
    }

    /**
     * Order matters. The changed flag is cleared first, so later onResume calls only refresh. The
     * adapter is detached before the list is cleared, so the view never reads mCallsList while
     * the worker fills it.
     */
    private synchronized void doReloadList() {

        GartezoDbAdapter.m_bChangedCallLog2 = false;

         // The progress dialog is requested through the handler, so it appears after this method
         // returns. The worker's final MSG_REFRESHLIST_NEW hides it.
         sendMessage(MSG_SHOWPROGRESS,0,0);
        mListView.setAdapter(null);
        mCallsList.clear();

        // The first engine call on this thread passes the activity as context; every later engine
        // call in this file passes null.
        t = new Thread() {
            public void run() {
                try {
                    DatabaseManager.engine(PageCalls.this);

                    // Picks the filter from the view-by setting: values 0, 1, 2 and 3 map to
                    // fetchAllCalls first arguments 0, 3, 2 and 1. Only the first two also notify
                    // the Receiver with code 10. Any other value leaves C unset.
                    switch( GartezoApp.m_iCallLogSelectType ) {
                    case 0:
                        C = DatabaseManager.engine(null).fetchAllCalls(0,0);
                        Receiver.getInstance().onReceiverText(10,null,0,0);
                        break;
                    case 1:
                        C = DatabaseManager.engine(null).fetchAllCalls(3,0);
                        Receiver.getInstance().onReceiverText(10,null,0,0);
                        break;
                    case 2:
                        C = DatabaseManager.engine(null).fetchAllCalls(2,0);
                        break;
                    case 3:
                        C = DatabaseManager.engine(null).fetchAllCalls(1,0);
                        break;
                    }
                    // Returning here still runs the finally block, which posts MSG_REFRESHLIST_NEW
                    // a second time. The return also skips the pending-reload check after that
                    // block.
                    if(C==null) {
                        sendMessage(MSG_REFRESHLIST_NEW,0,0);
                        return;
                    }
                    // Also ties the cursor to the activity lifecycle, although it is closed
                    // explicitly once it has been read.
                    startManagingCursor(C);

                    // Column indexes are looked up once, before the loop, and reused for every
                    // row.
                    int idRowId = C.getColumnIndex("_id");
                    int idNumber = C.getColumnIndex("number");
                    int idDisplayName = C.getColumnIndex("display_name");
                    int idDate = C.getColumnIndex("date");
                    int idDuration = C.getColumnIndex("duration");
                    int idType = C.getColumnIndex("type");
                    int idNew = C.getColumnIndex("new");
                    C.getColumnIndex("account_name");
                    int iSeparator = 0;
                    if( C.moveToFirst() ) {
                        do {
                            // Each row becomes one list item in cursor order, so list positions
                            // follow the query's sort.
                            long   lRowId       = C.getLong(idRowId);
                            String strNumber    = C.getString(idNumber);
                            String strDisplayName = C.getString(idDisplayName);
                            long   lDate        = C.getLong(idDate);
                            long   lDuration    = C.getLong(idDuration);
                            int    iType        = C.getInt(idType);
                            int    iNew         = C.getInt(idNew);
                            
                            Log.v(TAG,"Address number="+strNumber+",displayname="+strDisplayName+",type="+iType+",new="+iNew);
                            // mark new missed calls as seen
                            if(( iType == 3 ) && ( iNew == 1 )) {
                                // Writes type 3 and new 0 back for this row. The item added below
                                // still carries iNew 1, so the row appears as new in this display.
                                DatabaseManager.engine(null).updateCalls(lRowId,null,strDisplayName,lDuration,3,0,null);
                            }
                            
                            // Added on the worker thread while the adapter is detached. iSeparator
                            // is 0 for every item.
                            mCallsList.add(new CallsListItem(lRowId,strNumber,strDisplayName,lDate,iType,iNew,iSeparator));
                            
                        }while( C.moveToNext() );
                    }
                    if(C!=null) { C.close(); C = null; }
                } catch ( Exception e ) {
                    // Errors are only logged. The rows read so far stay in mCallsList and are
                    // still shown.
                    Log.e(TAG,"doReloadList() e="+e.toString());
                } finally {
                    // Always reattaches the list and hides the progress dialog, even after a
                    // failure.
                    sendMessage(MSG_REFRESHLIST_NEW,0,0);
                }
                // A reload requested during this run starts only after this one ends. It goes
                // through the handler so that reloadList runs on the UI thread.
                if( bReloadList ) {
                    bReloadList = false;
                    sendMessage(MSG_RELOADLIST,0,0);
                }
            }
        };
        t.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // A full load runs only while the flag marks the log as changed; otherwise the current
        // list is just redrawn.
        if( GartezoDbAdapter.m_bChangedCallLog2 ) {
        
            reloadList();
        }
        else {
        	sendMessage(MSG_REFRESHLIST,0,0);
        }
    }

    /**
     * Puts the command in what and iData in a bundle under the key "data". It is synchronized
     * because both the worker and the UI thread call it.
     */
    synchronized public void sendMessage(int iCommand, long delay, int iData) {
        if (mHandler != null) {
            Bundle b = new Bundle();
            Message m = mHandler.obtainMessage();
            m.what = iCommand;
            b.putInt("data",iData);
            m.setData(b);
            mHandler.sendMessage(m);
        }
    }

    /**
     * callType holds the option picked in the open dialog: 0 for none, 1 for a normal call, and 2 or 3
     * for the second and third choices. It is reset to 0 after each OK or No.
     */
    private int callType = 0;
    private boolean callSucceeded = true;
    
    /**
     * Offers call routes for the network state that NetworkCheck reports as a string code. Dialog
     * callbacks run after this method returns, so the returned value never reflects the choice
     * made here. callSucceeded starts true and is only ever set to false, so one failed StartCall makes
     * every later return false.
     */
    public boolean dialogSelectOption(final String strNumber){
    	// NetworkCheck returns a string code. The branches below handle 0 to 8; any other value
    	// shows nothing and just returns.
    	NetworkCheck nc = new NetworkCheck();
    	String flag = nc.isNetworkChecked(this);
    	
		// One builder is for the route choice and the other for warnings shown before certain
		// calls. The warning builder can be shown from inside the choice dialog's OK handler.
		final AlertDialog.Builder mCallDlg = new AlertDialog.Builder(this); //Call Select Dialog
		final AlertDialog.Builder mWorningDlg = new AlertDialog.Builder(this); //Worning Dialog
    	
		// Codes 0 and 8 both show only the no-service toast.
		if(flag.equals("0")){
			Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
    	}else if(flag.equals("1")){
    		
    		final String[] items ={getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_IPcall)};
    		
    		mCallDlg.setTitle(R.string.AccessCall_Choice);
    		// Item 1 is preselected, but callType stays 0 until a tap. Pressing OK without a tap takes
    		// the callType 0 path, which matches the preselected second item.
    		mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which){
    			// Choices are matched by comparing the tapped label with the string resources, so
    			// callType 1 is the normal route and 2 the IP route.
    			if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))){
    				callType = 1;
    			}
    			if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_IPcall))){
        			callType = 2;
        		}	
    			Log.i(TAG, "choice" + callType);
    			}
    		})
    		
    		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			Log.i(TAG, "==> con : " + callType);
    				// For the normal route a warning comes first, and the local call starts only
    				// on Yes. callType has already been reset by then, which does no harm because
    				// the Yes handler uses only strNumber.
    				if(callType == 1){
    					mWorningDlg.setTitle(R.string.Notify_Worning)
    					.setMessage(R.string.AccessCall_worning)
    		    		.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){

    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						AppSettings.m_bLocaloutgoing = true;
    			        	// A raw # in a tel URI would start a fragment and cut the number
    			        	// short, so it is escaped: *123# becomes tel:*123%23.
    			        	String strReplaceNumber = strNumber.replaceAll("#", "%23");
    	    				Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strReplaceNumber));
    						startActivity(call);
    					}
    				})
    						.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
    							@Override
    							public void onClick(DialogInterface dialog, int which){
    								dialog.cancel();
    							}
    						}).show();
    					
    				}
    				// The IP route is also the one taken when OK is pressed without a tap. A
    				// failed StartCall clears callSucceeded.
    				if(callType == 2|| callType ==0){
    					if(Receiver.getInstance().engine() != null) {
	    					if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
	    					callSucceeded = false;
	    					}
    					}
    				}
					// Reset so that the next dialog starts with no choice.
					callType = 0;
					
    			}
    		}).setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					callType = 0;
					// No closes the dialog and opens GartezoApp.
					Intent refresh = new Intent(PageCalls.this, GartezoApp.class);
					PageCalls.this.startActivity(refresh);
				}
			});
			mCallDlg.show();
    		
    	}else if(flag.equals("2")){
    		
    		// Same dialog pattern with normal and mobile routes. Here the untapped default 0 takes
    		// the mobile path, which matches the preselected second item.
    		final String[] items ={getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_Mobilecall)};
    		
    		mCallDlg.setTitle(R.string.AccessCall_Choice);
    		mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which){
    			if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal)))
    				callType = 1;
    			if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall)))
        			callType =2;	
    			Log.i(TAG, "choice" + callType);
    			}
    		})
    		
    		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			Log.i(TAG, "==> con : " + callType);
    				// Unlike code 1, the normal route here starts the local call with no warning.
    				if(callType == 1){
    					
    					AppSettings.m_bLocaloutgoing = true;
    		        	String strReplaceNumber = strNumber.replaceAll("#", "%23");
    	    			Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strReplaceNumber));
    					startActivity(call);
    					
    				}
    				if(callType == 2 || callType == 0){
    					
    					// The warning appears only when use_mobile_alert is stored as false. With
    					// the default of true, the call starts at once.
    					if(!AppSettings.mSettings.getBoolean("use_mobile_alert", true)){
    						
    						Log.i(TAG, "use_mobile_alert : false");
    						
    						mWorningDlg.setTitle(R.string.Notify_Worning)
    	    					.setMessage(R.string.AccessCall_Mworning)
    			    		.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){

    			    			@Override
    			    			public void onClick(DialogInterface dialog, int which) {
    			    				if(Receiver.getInstance().engine() != null) {
	    			    				if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
	    			    					// A failed start shows a wrong-number toast as well as
	    			    					// clearing callSucceeded.
	    			    					Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
	    			    					
	    			    					callSucceeded = false;
	    			    					}
    			    				}
    			    			}
    			    		})
    			    				.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
    			    					@Override
    			    					public void onClick(DialogInterface dialog, int which){
    			    						Intent refresh = new Intent(PageCalls.this, GartezoApp.class);
    			    						PageCalls.this.startActivity(refresh);
    			    					}
    			    				}).show();
    					}else{
    						Log.i(TAG, "use_mobile_alert : true");
    						if(Receiver.getInstance().engine() != null){
	    			        	if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
	    			        		Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
	    			        		
	    			        		callSucceeded = false;
	    			        		}
    						}
    					}
					
    				}
    				
    				callType = 0;
    			}
    		}).setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					callType = 0;
					Intent refresh = new Intent(PageCalls.this, GartezoApp.class);
					PageCalls.this.startActivity(refresh);
				}
			});
			mCallDlg.show();
    		
    	}else if(flag.equals("3")){
    		
    		// Three routes. The preselected IP item matches the callType 0 default, and the mobile
    		// route, 3, calls StartCall with the same arguments as the IP route.
    		final String[] items ={getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_IPcall),
    				getString(R.string.AccessCall_Mobilecall)};
    		
    		mCallDlg.setTitle(R.string.AccessCall_Choice);
    		mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which){
    			if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal)))
    				callType = 1;
    			if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_IPcall)))
        			callType = 2;
    			if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall)))
    				callType = 3;
    			Log.i(TAG, "choice" + callType);
    			}
    		})
    		
    		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    		    Log.i(TAG, "==> con : " + callType);
    				if(callType == 1){
    					AppSettings.m_bLocaloutgoing = true;
    					String strReplaceNumber = strNumber.replaceAll("#", "%23");
    	    		    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strReplaceNumber));
    					startActivity(call);
    				}
    				if(callType == 2 || callType == 0){
    					if(Receiver.getInstance().engine() != null){
    			        	if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
    		            		callSucceeded = false;
    		            		}
    					}
    				}
    				if(callType == 3){
    				//mobile call
    					if(Receiver.getInstance().engine() != null){
	    					if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
	    						callSucceeded = false;
	    			        	}
    					}
    				}
    				callType = 0;
    			}
    		}).setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					callType = 0;
					Intent refresh = new Intent(PageCalls.this, GartezoApp.class);
					PageCalls.this.startActivity(refresh);
				}
			});
    		mCallDlg.show();
    	}else if(flag.equals("4")){
    		
    		// Code 4 offers only the normal route, guarded by the same warning as code 1.
    		mWorningDlg.setTitle(R.string.Notify_Worning)
			.setMessage(R.string.AccessCall_worning)
    		.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    	AppSettings.m_bLocaloutgoing = true;
			    	String strReplaceNumber = strNumber.replaceAll("#", "%23");
	    		    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strReplaceNumber));
					startActivity(call);
			}
		})
				.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						dialog.cancel(); //Call Dialog Close
					}
				}).show();
			
    	}else if(flag.equals("5")){
    		// Codes 5 and 7 call the engine at once with no dialog. These calls, and the no-dialog
    		// branch of code 6, are the only ones that can change the value returned by this same
    		// invocation.
    		if(Receiver.getInstance().engine() != null) {
	    		if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
	            	callSucceeded = false;
	            	}
    		}
    	}else if(flag.equals("6")){
    		
    		
    		// Same use_mobile_alert rule as the mobile route of code 2, but without a choice
    		// dialog.
    		if(!AppSettings.mSettings.getBoolean("use_mobile_alert", true)){
    			Log.i(TAG, "use_mobile_alert : false");
    			mWorningDlg.setTitle(R.string.Notify_Worning)
        					.setMessage(R.string.AccessCall_Mworning)
        		.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){

        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				if(Receiver.getInstance().engine() != null) {
	        				if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
	        					Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
	        					callSucceeded = false;
	        					}
        				}
        			}
				
        		})
    					.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
    						@Override
    						public void onClick(DialogInterface dialog, int which){
    							Intent refresh = new Intent(PageCalls.this, GartezoApp.class);
								PageCalls.this.startActivity(refresh);
    						}
    					}).show();
    		}else{
    			Log.i(TAG, "use_mobile_alert : true");
    			if(Receiver.getInstance().engine() != null) {
	    			if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
	    				Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
	    				callSucceeded = false;
	    				}
    			}
    		}
    		
    		
    	}else if(flag.equals("7")){
    		if(Receiver.getInstance().engine() != null) {
	    		if(!Receiver.getInstance().engine().StartCall(0, strNumber, false)){
	            	callSucceeded = false;
	            	}
    		}
    	}else if(flag.equals("8")){
			Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);

    	}
    	// True unless some StartCall has failed, either here or in an earlier dialog.
    	return callSucceeded;
    }
}
