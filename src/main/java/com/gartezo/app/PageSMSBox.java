/*
 * Shows the stored SMS messages of one box picked in a spinner (inbox, sent, drafts, or inbox and
 * sent together) and lets the user open, call, reply to, look up or delete a message. fillSpinItem
 * recounts each box from DatabaseManager for the spinner labels, then either starts a reload
 * through reloadList or only redraws the list. doReloadList fills mSMSList on a background thread
 * and posts codes to mHandler, which attaches the adapter and dismisses the shared progress dialog
 * on the UI thread. Static fields keep the running thread, its cursor, the last loaded box and a
 * pending-reload flag between calls and across instances. Calling a sender goes through
 * dialogSelectOption, which offers routes by the flag string NetworkCheck returns.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.BulletedSMSBoxListAdapter;
import com.gartezo.common.PhoneType;
import com.gartezo.common.SMSBoxListItem;
import com.gartezo.common.SMSStateEvent;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.util.ArrayList;

public class PageSMSBox extends Activity implements SMSStateEvent {

    public static final String TAG = "PageSMSBox";

    /**
     * Codes handled by mHandler. MSG_REFRESHLIST_NEW is placed directly above MSG_REFRESHLIST in
     * the switch and falls into it, so that case order must be kept.
     */
    final int MSG_UPDATELIST = 0;
    final int MSG_REFRESHLIST = 1;
    final int MSG_SHOWPROGRESS = 2;
    final int MSG_HIDEPROGRESS = 3;
    final int MSG_RELOADLIST = 4;
    final int MSG_REFRESHLIST_NEW = 5;

    /**
     * Request code for PageSMSView, matched in onActivityResult.
     */
    private static final int ACTIVITYRESULT = 0;
    /**
     * Context menu item ids, added in the list's context menu listener and dispatched in
     * applyMenuChoice.
     */
    public static final int MENU_CALL_ID = 42;
    public static final int MENU_WRITESMS_ID = 43;
    public static final int MENU_VIEWADDCONTACT_ID = 44;
    public static final int MENU_DELETE_ID = 45;

    ArrayAdapter<String> mSpinAdapter;

    /**
     * Rows of the box being shown. The loader thread fills it, the adapter displays it, and the
     * click and context menu handlers index it by list position, so it must hold exactly what the
     * list shows.
     */
    private ArrayList<SMSBoxListItem> mSMSList = new ArrayList<SMSBoxListItem>();
    private ListView mListView;
    BulletedSMSBoxListAdapter itla = null;
    Button btnWriteMsg = null;
    Spinner mSpin = null;

    /**
     * Row id of the message picked from the context menu. The delete confirmation reads it only
     * when OK is pressed.
     */
    long mRowId = 0;

    /**
     * Kept from onCreateOptionsMenu so updateOptionMenu can rebuild the menu after each reload. It
     * is null until the menu is first created.
     */
    private Menu m_menuOption = null;


    /**
     * When true, onResume opens PageSMSWrite once the SIP stack is registered.
     */
    public static boolean m_bShowWriter = false;

    /**
     * Set when a reload is asked for while the loader thread is still alive. The thread clears it
     * at its end and posts MSG_RELOADLIST.
     */
    private static boolean bReloadList = false;
    private static Thread reloadThread = null;
    private static Cursor cursor = null;
    /**
     * Box index of the last started load. The starting value of -1 differs from every spinner
     * position, so the first reloadList always loads.
     */
    private static int iSelectedType = -1;

    private int iDeleteItem = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagesmsbox);

        mListView = (ListView) findViewById(R.id.smslist);

        btnWriteMsg = (Button) findViewById(R.id.btnWriteMsg);
        mSpin = (Spinner) findViewById(R.id.smstype);

        // Starts empty. fillSpinItem adds four entries whose positions 0 to 3 are the box indexes
        // read back from GartezoApp.m_iSMSBoxSelectType.
        mSpinAdapter =
            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        mSpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpin.setAdapter(mSpinAdapter);
        mSpin.setPrompt(getString(R.string.selectLabel));

        // Stores the picked position globally and asks for a reload. reloadList skips it when the
        // same box is already loaded and nothing changed, so the setSelection call inside
        // fillSpinItem does not reload by itself.
        mSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "onItemSelected()");
                GartezoApp.m_iSMSBoxSelectType = mSpin.getSelectedItemPosition();
                reloadList();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The position maps straight into mSMSList. PageSMSView gets the row id and
                // reports back through onActivityResult.
                SMSBoxListItem list = mSMSList.get(position);
                iDeleteItem = position;

                Intent i = new Intent(PageSMSBox.this, PageSMSView.class);
                i.putExtra("rowid", list.getRowId());
                Log.v(TAG, "startActivityForResult()");
                startActivityForResult(i, ACTIVITYRESULT);
            }
        });

        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.selectLabel);
                menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);
                menu.add(0, MENU_WRITESMS_ID, 0, R.string.writemsg);
                menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact);
                menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete);
            }
        });

        btnWriteMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writing needs a registered SIP stack. Otherwise the user sees a toast, Receiver
                // is asked to start registration, and the writer is not opened.
                if (Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered()) {
            		Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
       				Receiver.getInstance().StateEvent(0, "startRegisterService");
                    return;
                }

            	// Resets these Receiver counters before each writer launch, as the context menu
            	// reply path also does.
            	Receiver.getInstance().m_nSmsDigitCount = 0;
        		Receiver.getInstance().m_nSmsbefore = 0;
        		Receiver.getInstance().m_nSmsstart = 0;

                Intent i = new Intent(PageSMSBox.this, PageSMSWrite.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing PageSMSWrite in the task is brought
                // forward instead of a second one being stacked.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });

        // Makes the first fillSpinItem, run from onResume, load the list instead of only redrawing
        // it.
        GartezoDbAdapter.m_bChangedSMSBox = true;

        itla = new BulletedSMSBoxListAdapter(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.v(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        switch(requestCode) {
            case ACTIVITYRESULT: {
                    if (resultCode == RESULT_OK 
                    		&& "delete".equals(intent.getExtras().getString("data")))
                        fillSpinItem();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    	if (reloadThread != null 
    			&& reloadThread.isAlive()) {
			try {
				reloadThread.stop();
				reloadThread = null;

				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch(Exception e) {}
			GartezoDbAdapter.m_bChangedSMSBox = true;
    	}
    }

	// Box type codes: 814 inbox, 813 sent, 812 drafts
	public void fillSpinItem() {
		Log.v(TAG, "SMS INSERT fillSpinItem");
		int iNewCount = DatabaseManager.engine(null).getCountSMS(814, 1);
		int iInboxCount = DatabaseManager.engine(null).getCountSMS(814, 0);
		int iSentCount = DatabaseManager.engine(null).getCountSMS(813, 0);
		int iDraftsCount = DatabaseManager.engine(null).getCountSMS(812, 0);
		// Clearing first keeps repeated calls from appending a second set of four entries.
		mSpinAdapter.clear();
		mSpinAdapter.add(getString(R.string.inbox) + "(" + iNewCount + "/" + iInboxCount + ")");
		mSpinAdapter.add(getString(R.string.sent) + "(" + iSentCount + ")");
		mSpinAdapter.add(getString(R.string.drafts) + "(" + iDraftsCount + ")");
		mSpinAdapter.add(getString(R.string.inbox) + "(" + iNewCount + "/" + iInboxCount + ")" + " & " + getString(R.string.sent) + "(" + iSentCount + ")");

        mSpin.setSelection(GartezoApp.m_iSMSBoxSelectType);

        if (GartezoDbAdapter.m_bChangedSMSBox) {
            reloadList();
        } else {
            sendMessage(MSG_REFRESHLIST, 0, 0);
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		m_menuOption = menu;

		updateOptionMenu();

        return true;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // applyMenuChoice returns false on every path, so the superclass handler also runs for
        // every item.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    private boolean applyMenuChoice(MenuItem item) {
        // menuInfo.position indexes mSMSList, and iDeleteItem and mRowId are taken from that row
        // before the switch runs.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        SMSBoxListItem list = mSMSList.get(menuInfo.position);
        iDeleteItem = menuInfo.position;

        String strNumber = list.getNumber();
        mRowId = list.getRowId();
        PhoneType clsPhoneType;
        switch (item.getItemId()) {

            case MENU_CALL_ID:
                // When not registered, this shows the toast and starts registration but still goes
                // on to the call route dialog.
                if (Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered()) {
            		Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
       				Receiver.getInstance().StateEvent(0, "startRegisterService");
                }
                dialogSelectOption(strNumber);
                break;
            case MENU_WRITESMS_ID:
                if (Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered()) {
            		Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
       				Receiver.getInstance().StateEvent(0, "startRegisterService");
                } else {
					Receiver.getInstance().m_nSmsDigitCount = 0;
					Receiver.getInstance().m_nSmsbefore = 0;
					Receiver.getInstance().m_nSmsstart = 0;

					Intent intent = new Intent(this, PageSMSWrite.class);
					// Dashes are stripped from the number before it goes to the writer. A null
					// number is passed on as is.
					if(strNumber != null)
						strNumber = strNumber.replace("-", "");
					intent.putExtra("number", strNumber);
					startActivity(intent);
				}
                break;
            case MENU_VIEWADDCONTACT_ID:
                // A number that matches a contact opens that contact by its row id. Otherwise the
                // adder opens prefilled with the number from the list, dashes included.
                clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(strNumber);

                if(clsPhoneType != null) {
                    Intent intent = new Intent(this, PageContactsView.class);
                    intent.putExtra("rowid", clsPhoneType.getRowId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, PageContactAdder.class);
                    intent.putExtra("number", list.getNumber());
                    startActivity(intent);
                }
                break;
            case MENU_DELETE_ID:
                // The row is deleted only when OK is pressed. fillSpinItem then recounts the boxes
                // and reloads if the change flag is set.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.message_confirmdeletesms)
                       .setCancelable(false)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               DatabaseManager.engine(null).deleteSMSBox(mRowId);
                               fillSpinItem();
                           }
                       })
                       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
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
     * Loads only when the change flag is set or the chosen box differs from the last one loaded.
     * While a load is running the request is only recorded in bReloadList, and the thread posts
     * MSG_RELOADLIST at its end, which runs this check again on the UI thread.
     */
    private void reloadList() {
    	Log.v(TAG, "--> reloadList() GartezoDbAdapter.m_bChangedSMSBox=" + GartezoDbAdapter.m_bChangedSMSBox);
    	if (GartezoDbAdapter.m_bChangedSMSBox 
    			|| iSelectedType != GartezoApp.m_iSMSBoxSelectType) {
	        if (reloadThread != null 
	        		&& reloadThread.isAlive()) {
	        	bReloadList = true;
	        } else {
	            doReloadList();
	        }
	    }
    }

    /**
     * Records the box, queues the progress dialog, and detaches the adapter and empties mSMSList
     * before the thread starts, so the list shows nothing until MSG_REFRESHLIST_NEW reattaches it.
     * updateOptionMenu runs here so the delete-all entry matches the new box.
     */
    private synchronized void doReloadList() {
        Log.v(TAG, "reloadList() m_iSMSBoxSelectType=" + GartezoApp.m_iSMSBoxSelectType);
        iSelectedType = GartezoApp.m_iSMSBoxSelectType;
        sendMessage(MSG_SHOWPROGRESS, 0, 0);

        mListView.setAdapter(null);
        mSMSList.clear();
        updateOptionMenu();

        // Loads the selected box in the background
        reloadThread = new Thread() {
        	@Override
        	public void run() {
                try {
                    // Index 0 maps to 814, 1 to 813 and 2 to 812. Any other index, such as the
                    // combined entry 3, leaves smstype at 0 for fetchAllSMSBox. Indexes 0 and 3
                    // also notify Receiver with SMS_RECEIVED before the fetch.
                    int smstype = 0;
                    DatabaseManager.engine(PageSMSBox.this);

                    if(GartezoApp.m_iSMSBoxSelectType == 0) {
                        smstype = 814;
                        Log.v(TAG, "Receiver.onReceiverText(Receiver.SMS_RECEIVED) 1");
                        Receiver.getInstance().onReceiverText(Receiver.getInstance().SMS_RECEIVED, null, 0, 1L);
                    } else if(GartezoApp.m_iSMSBoxSelectType == 1) {
                        smstype = 813;
                    } else if(GartezoApp.m_iSMSBoxSelectType == 2) {
                        smstype = 812;
                    } else {
                        Log.v(TAG, "Receiver.onReceiverText(Receiver.SMS_RECEIVED) 2");
                        Receiver.getInstance().onReceiverText(Receiver.getInstance().SMS_RECEIVED, null, 0, 1L);
                    }

                    // Kept in the static field so onDestroy can close it if the thread is stopped
                    // midway.
                    cursor = DatabaseManager.engine(null).fetchAllSMSBox(smstype, 0);

                    // On a null cursor this posts the refresh and returns. The finally block still
                    // posts it a second time, and the bReloadList check after the try is not
                    // reached on this path.
                    if (cursor == null) {
                    	sendMessage(MSG_REFRESHLIST_NEW, 0, 0);
                    	return;
                    }

                    startManagingCursor(cursor);

                    // Column indexes are looked up by name once, before the loop reads the rows.
                    int colRowId 		 = cursor.getColumnIndex("_id");
                    int colNumber 		 = cursor.getColumnIndex("number");
                    int colDate 		 = cursor.getColumnIndex("date");
                    int colMessage 		 = cursor.getColumnIndex("message");
                    int colType			 = cursor.getColumnIndex("type");
                    int colNew			 = cursor.getColumnIndex("new");

                    // moveToFirst returns false on an empty box, leaving mSMSList empty so the
                    // list shows no rows.
                    if(cursor.moveToFirst()) {
                        do {
                            long lRowId = cursor.getLong(colRowId);
                            String number = cursor.getString(colNumber);
                            long lDate = cursor.getLong(colDate);
                            String strMessage = cursor.getString(colMessage);
                            int iType = cursor.getInt(colType);
                            int iNew = cursor.getInt(colNew);

                            mSMSList.add(new SMSBoxListItem(lRowId, number, lDate, strMessage, iType, iNew));
                        } while(cursor.moveToNext());
                    }

                    if(cursor != null) {
                        cursor.close();
                        cursor = null;
                    }

                    Log.v(TAG, "reloadList() end");
                } catch (Exception e) {
                    Log.e(TAG, "doReloadList() e=" + e.toString());
                }
                finally {
                	// Runs on success, error and the null-cursor return, so the adapter is
                	// reattached and the progress dialog dismissed in each case.
                	sendMessage(MSG_REFRESHLIST_NEW, 0, 0);
                }

                // A request recorded while this thread ran is replayed once through the handler
                // after the load ends.
                if(PageSMSBox.bReloadList) {
                	PageSMSBox.bReloadList = false;
                	sendMessage(MSG_RELOADLIST, 0, 0);
                }
            }
        };
        reloadThread.start();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

        try {
            if (mListView.getAdapter() != null) {
                ((BulletedSMSBoxListAdapter)mListView.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "handleMessage(1) e=" + e.toString());
        }

        fillSpinItem();
        Receiver.getInstance().defineSMSStateEvent(this);
        if(PageSMSBox.m_bShowWriter) {
	        if (Receiver.getInstance().mSipStack == null) {
	    		Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
	    		Receiver.getInstance().StateEvent(0, "startRegisterService");
	    		return;
	        } else if (!Receiver.getInstance().mSipStack.isRegistered()) {
	    		Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
	    		Receiver.getInstance().StateEvent(0, "startRegisterService");
	    		return;
	        }

	        Intent i = new Intent(this, PageSMSWrite.class);
	        startActivity(i);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Receiver.getInstance().defineSMSStateEvent(null);
    }

	/**
	 * Picks the delete-all label and message count for the chosen box. The combined box gets a
	 * plain label and counts with type 0. The menu is cleared and the entry is added only when the
	 * count is above zero, so a sent box with 0 messages leaves the menu empty. Before
	 * onCreateOptionsMenu has run, only the count is read.
	 */
	private void updateOptionMenu() {
        int smstype = 0;
		String strLabel;
		int iCount = 0;
		
		Log.v(TAG, "SMS INSERT updateOptionMenu =" + iCount);
		Log.v(TAG, "SMS INSERT MAX updateOptionMenu =" + AppSettings.m_iScreenMaxSMSBox);
		if(GartezoApp.m_iSMSBoxSelectType == 0) {
			smstype = 814;
			strLabel = getString(R.string.btnDeleteAll) + "(" + getString(R.string.inbox) + ")";
			iCount = DatabaseManager.engine(null).getCountSMS(smstype, 0);
		} else if(GartezoApp.m_iSMSBoxSelectType == 1) {
			smstype = 813;
			strLabel = getString(R.string.btnDeleteAll) + "(" + getString(R.string.sent) + ")";
			iCount = DatabaseManager.engine(null).getCountSMS(smstype, 0);
		} else if(GartezoApp.m_iSMSBoxSelectType == 2) {
			smstype = 812;
			strLabel = getString(R.string.btnDeleteAll) + "(" + getString(R.string.drafts) + ")";
			iCount = DatabaseManager.engine(null).getCountSMS(smstype, 0);
		} else {
			strLabel = getString(R.string.btnDeleteAll);
			iCount = DatabaseManager.engine(null).getCountSMS(smstype, 0);
		}

		if(m_menuOption != null)
			m_menuOption.clear();
		Log.v(TAG, "strLabel=" + strLabel);
		if(m_menuOption != null && iCount > 0) {
			m_menuOption.add(0, GartezoApp.MENU_SMSBOX_DELETEALL_ID, 0, strLabel).setIcon(android.R.drawable.ic_menu_delete);
		}
	}

    /**
     * Only the "ReloadList" state acts. Removing the pending MSG_UPDATELIST before posting a new
     * one a second later merges bursts: three events 200 ms apart give one fillSpinItem, one
     * second after the last event.
     */
    public void setStateEvent(int type, String state) {
        Log.v(TAG, "handleMessage(" + state + ")");
        if(state.equals("ReloadList")) {
        	PageSMSBox.this.mHandler.removeMessages(MSG_UPDATELIST);
        	PageSMSBox.this.mHandler.sendEmptyMessageDelayed(MSG_UPDATELIST, 1000);
        }
    }

    /**
     * Bound to the thread that constructs the activity, so every case runs on the UI thread even
     * when the loader thread posts.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.v(TAG, "handleMessage(" + msg.what + ")");

            switch (msg.what) {
                case MSG_UPDATELIST:
                	fillSpinItem();
                    break;
                case MSG_REFRESHLIST_NEW:
            		// The items are handed to the adapter before it is attached, and the case then
            		// falls into MSG_REFRESHLIST.
            		itla.setListItems(mSMSList);
                    mListView.setAdapter(itla);
                    // falls through to refresh and hide the progress dialog
                case MSG_REFRESHLIST:
                    try {
                        if (mListView.getAdapter() != null) {
                            ((BulletedSMSBoxListAdapter)mListView.getAdapter()).notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage(1) e=" + e.toString());
                    }
                    
                    // The dialog field is set to null after dismissal so the next MSG_SHOWPROGRESS
                    // creates a new dialog.
                    if (GartezoApp.mProgressDialog != null) {
                        GartezoApp.mProgressDialog.dismiss();
              			GartezoApp.mProgressDialog = null;
                    }
                    break;
                case MSG_RELOADLIST:
                	reloadList();
                	break;
                case MSG_SHOWPROGRESS:
           			// The dialog lives in a static field of GartezoApp, so at most one is shown. A
           			// second show request while one is up does nothing.
           			if (GartezoApp.mProgressDialog == null) {
            			GartezoApp.mProgressDialog = ProgressDialog.show(PageSMSBox.this,
   	        			"", getString(R.string.waitforfewseconds), false);
            		}
                    break;
                case MSG_HIDEPROGRESS:
                	if (GartezoApp.mProgressDialog != null) {
                		GartezoApp.mProgressDialog.dismiss();
          				GartezoApp.mProgressDialog = null;
                	}
                	break;
            }
        }
    };

    /**
     * Posts at once to mHandler, with iData in a Bundle under "data". It synchronizes on the
     * activity, the same monitor doReloadList holds when it calls this.
     */
    public synchronized void sendMessage(int what, long delay, int iData) {
    	if (mHandler != null) {
            Bundle data = new Bundle();
            Message msg = mHandler.obtainMessage();
            msg.what = what;
            data.putInt("data", iData);
            msg.setData(data);
            mHandler.sendMessage(msg);
    	}
    }

    /**
     * Route picked in the choice dialog: 0 until an item is tapped, and reset to 0 after every OK
     * or cancel.
     */
    private int callType = 0;
    /**
     * Result field returned by dialogSelectOption.
     */
    private boolean callSucceeded = true;

    // Offers the call routes that fit the network state reported by NetworkCheck
    public boolean dialogSelectOption(final String strNumber) {
    	callType = 0;
    	callSucceeded = true;
    	NetworkCheck nc = new NetworkCheck();
        String flag = nc.isNetworkChecked(this);

        AlertDialog.Builder mCallDlg= new AlertDialog.Builder(this);
        AlertDialog.Builder mWorningDlg = new AlertDialog.Builder(this);

        if ( flag.equals("0") ) {
        	Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
        }
    	else if(flag.equals("1") ) {
        	// The dialog preselects item 1 but callType stays 0 until an item is tapped. Pressing
        	// OK without tapping therefore takes the callType 0 branch, which places the same
        	// engine call as choosing the second item.
        	final String[] items = { getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_IPcall) };
            mCallDlg.setTitle(R.string.AccessCall_Choice);
            mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The route is found by matching the tapped label text against the string
                    // resources, not by its index.
                    if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_Normal)))
                    	callType = 1;
                    if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_IPcall)))
                    	callType = 2;
                    Log.i(TAG, "choice" +callType);
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	Log.i(TAG, "==> con : " +callType);
                	// In this branch the first route asks for confirmation before dialing through
                	// the phone. '#' is encoded as %23 because an unencoded '#' would start the
                	// fragment of the tel: URI.
                	if(callType == 1) {
                		mWorningDlg
                		.setTitle(R.string.Notify_Worning)
                    	.setMessage(R.string.AccessCall_worning)
                    	.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int which) {                 		                             		
                    			AppSettings.m_bLocaloutgoing = true;
                    			String strReplaceNumber = strNumber.replaceAll("#", "%23");
                    			Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strReplaceNumber));
                    			startActivity(call);
                    		}
                    	})
                    	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int which) {
                    			dialog.cancel();
                    		}
                    	}).show();
                	}
                	if(callType == 2 || callType == 0 ) {
                		// Calls only when the engine exists. A false result from StartCall marks
                		// the call as failed; with no engine nothing happens and the field stays
                		// true.
                		if (Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)) {
                			callSucceeded = false;
                		}
                	}
                	callType = 0;
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	callType = 0;
                	// Cancelling the route choice opens GartezoApp.
                	Intent refresh = new Intent(PageSMSBox.this, GartezoApp.class);
                	startActivity(refresh);
                }
            });
            mCallDlg.show();
    	}
    	else if(flag.equals("2") ) {
        	final String[] items = { getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_Mobilecall) };
            mCallDlg.setTitle(R.string.AccessCall_Choice);
            mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_Normal)))
                    	callType = 1;
                    if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall)))
                    	callType = 2;
                    Log.i(TAG, "choice" +callType);
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	Log.i(TAG, "==> con : " +callType);
                	// In this branch the first route dials straight away, without the warning used
                	// by flag "1".
                	if(callType == 1) {
                		AppSettings.m_bLocaloutgoing = true;
                		String strReplaceNumber = strNumber.replaceAll("#", "%23");
                		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strReplaceNumber));
                		startActivity(call);
                	}
                	if(callType == 2 || callType == 0) {
                		// The warning appears only when use_mobile_alert is stored as false; a
                		// missing key counts as true. Yes places the engine call, and no opens
                		// GartezoApp.
                		if ( !AppSettings.mSettings.getBoolean("use_mobile_alert", true)) {
                			Log.i(TAG, "use_mobile_alert : " + false);
                			 mWorningDlg.setTitle(R.string.Notify_Worning)
                             .setMessage(R.string.AccessCall_Mworning)
                             .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                 				public void onClick(DialogInterface dialog, int which) {
                 					if (Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)){
                 						Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
                 						callSucceeded = false;
                 					}
                 				}
                 			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                	Intent refresh = new Intent(PageSMSBox.this, GartezoApp.class);
                                	startActivity(refresh);
                                }
                             }).show();
                		} else {
                			Log.i(TAG, "use_mobile_alert : " + true);
                			if (Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)) {
                				Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
                				callSucceeded = false;
                			}
                		}
                	}
                	callType = 0;
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	callType = 0;
                	Intent refresh = new Intent(PageSMSBox.this, GartezoApp.class);
                	startActivity(refresh);
                }
            });
            mCallDlg.show();
    	}
    	else if(flag.equals("3") ) {
    		// Routes 2 and 3, and an untouched selection (0), all place the same StartCall(0,
    		// strNumber, false).
    		final String[] items = { getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_IPcall), getString(R.string.AccessCall_Mobilecall) };
            mCallDlg.setTitle(R.string.AccessCall_Choice);
            mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_Normal)))
                    	callType = 1;
                    if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_IPcall)))
                    	callType = 2;
                    if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall)))
                    	callType = 3;
                    Log.i(TAG, "choice" +callType);
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	Log.i(TAG, "==> con : " +callType);
                	if(callType == 1) {
                		AppSettings.m_bLocaloutgoing = true;
                		String strReplaceNumber = strNumber.replaceAll("#", "%23");
                		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strReplaceNumber));
                		startActivity(call);
                	}
                	if(callType == 2 || callType == 0) {
                		if(Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)) {
                			callSucceeded = false;
                		}
                	}
                	if(callType == 3) {
                		if(Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)) {
                    		callSucceeded = false;
                    	}
                	}
                	callType = 0;
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	callType = 0;
                	Intent refresh = new Intent(PageSMSBox.this, GartezoApp.class);
                	startActivity(refresh);
                }
            });
            mCallDlg.show();
    	}
    	else if(flag.equals("4") ) {
    		 // Shows the warning, then on yes marks the call as local outgoing and dials the
    		 // number through the phone with '#' encoded.
    		 mWorningDlg.setTitle(R.string.Notify_Worning)
               .setMessage(R.string.AccessCall_worning)
               .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int which) {
   					AppSettings.m_bLocaloutgoing = true;
   					String strReplaceNumber = strNumber.replaceAll("#", "%23");
   					Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strReplaceNumber));
   					startActivity(call);
   				}
   			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.cancel();
                  }
               }).show();
    	}
    	else if(flag.equals("5") ) {
    		// Calls on the engine directly, with no dialog.
    		if(Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)){
    			callSucceeded = false;
    		}
    	}
    	else if(flag.equals("6") ) {
    		// Same as the mobile route of flag "2": a warning first when use_mobile_alert is
    		// false, otherwise an immediate engine call with a toast on failure.
    		if (!AppSettings.mSettings.getBoolean("use_mobile_alert", true)) {
    			Log.i(TAG, "use_mobile_alert : " + false);
    			mWorningDlg.setTitle(R.string.Notify_Worning)
                .setMessage(R.string.AccessCall_Mworning)
                .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)){
                            Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
                            callSucceeded = false;
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       Intent refresh = new Intent(PageSMSBox.this, GartezoApp.class);
                       startActivity(refresh);
                   }
                }).show();
    		} else {
    			Log.i(TAG, "use_mobile_alert : " + true);
    			if (Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)){
    				Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
    				callSucceeded = false;
    			}
    		}

    	}
    	else if(flag.equals("7") ) {
    		// Direct engine call, as for flag "5" but without a failure toast.
    		if(Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().StartCall(0, strNumber, false)){
			   callSucceeded = false;
     		}
    	}
    	else if(flag.equals("8") ) {
    		// Same toast as flag "0".
    		Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
    	}

    	// Returns the field as it stands now. Choices made in the dialogs set it only when their
    	// buttons are pressed, after this method has returned. This method sets it back to true as
    	// it starts, and to false only when a direct call fails.
    	return callSucceeded;
    }
}
