/*
 * Shows one stored SMS, picked by the "rowid" intent extra, with buttons and menu items to call,
 * reply or forward, delete, and view or add the sender as a contact. On every resume, reloadView
 * reads the row through DatabaseManager, fills the views, marks an unread incoming message as read
 * and looks up a contact for the number. The fields it sets (number, body, type, contact, message
 * view) are what the button and menu handlers read afterwards. Calling goes through
 * dialogSelectOption, which uses a NetworkCheck flag to choose between a native dial, an engine
 * call and a choice dialog. Reply and forward need a registered SIP stack; otherwise they show a
 * toast and ask Receiver to start registration.
 */
package com.gartezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.AppUtils;
import com.gartezo.common.CallType;
import com.gartezo.common.PhoneType;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

public class PageSMSView extends Activity {
	private final String TAG = "SMSView";

	/* 메뉴아이템 ID들 */
	public static final int MENU_FORWARD_ID = Menu.FIRST + 1;
	public static final int MENU_VIEWADDCONTACT_ID = Menu.FIRST + 2;
	public static final int MENU_DELETE_ID = Menu.FIRST + 3;

	/**
	 * Key of the SMS row being shown. It is read from the "rowid" extra with default 0 in onCreate
	 * and onNewIntent, then used by reloadView and deleteConfirm and passed on to PageSMSWrite by
	 * the reply button.
	 */
	private long mRowId;

	/**
	 * Sender or recipient number taken from the row in reloadView. It stays null until a row has
	 * been read, and the call button, reply button and contact lookup all use it as it stands.
	 */
	private String mNumber = null;
	/**
	 * Set only for rows whose type is not SMS_INCOMING. For an incoming row it keeps its earlier
	 * value (null on a first load), so the reply extra "contents" carries the body only for other
	 * row types.
	 */
	private String mMessage = null;
	/**
	 * Raw value of the row's "type" column. It picks the icon and the reply button label and is
	 * passed to PageSMSWrite as "calltype".
	 */
	private int m_iCallType;

	/**
	 * Contact that matches mNumber, found in reloadView. Null means no match, which makes the
	 * contact menu item open PageContactAdder instead of PageContactsView.
	 */
	PhoneType m_clsPhoneType = null;
	/**
	 * Assigned in reloadView. The forward menu item reads its text, so it depends on onResume
	 * having already run reloadView.
	 */
	TextView m_tvMessage = null;
	
  	/**
  	 * Choice made in the call dialog: 0 none, 1 normal, 2 IP or mobile, 3 mobile (flag "3" only).
  	 * It is reset to 0 as the dialog opens and after OK or No.
  	 */
  	private int callType = 0;
	/**
	 * Set back to true as dialogSelectOption starts and to false when a StartCall fails.
	 */
	private boolean callSucceeded = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms_view);
		
		Button btnCall = (Button) findViewById(R.id.btnCall);
		Button btnReply = (Button) findViewById(R.id.btnReply);
		Button btnDelete = (Button) findViewById(R.id.btnDelete);
		
		Intent intent = getIntent();
        // A missing extra gives 0, and that value is passed to fetchSMSBox unchanged.
        mRowId = intent.getLongExtra("rowid", 0);
		
		// This handler checks registration only to prompt the user. The dialog it then opens
		// decides whether to dial natively or through the engine.
		btnCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			    if (Receiver.mSipStack == null || !Receiver.mSipStack.isRegistered()) {
					Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
					Receiver.getInstance().StateEvent(0, "startRegisterService");
				}
				// the call dialog is shown even when not registered
				dialogSelectOption(mNumber);
			}
		});
		
		btnReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			    // Reply needs a registered stack. The extras carry the number, the stored body,
			    // the row id and the type, so PageSMSWrite gets the same context this screen has.
			    if (Receiver.mSipStack != null && Receiver.mSipStack.isRegistered()) {
					Intent intent = new Intent(PageSMSView.this, PageSMSWrite.class);
					intent.putExtra("number", mNumber);
					intent.putExtra("contents", mMessage);
					intent.putExtra("rowid", mRowId);
					intent.putExtra("calltype", m_iCallType);
					startActivity(intent);
				}else {
					Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
					Receiver.getInstance().StateEvent(0, "startRegisterService");
				}
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				deleteConfirm();
			}
		});
		
		// The returned engine is discarded here; only the call itself matters at this point.
		DatabaseManager.engine(null);

        // Static flag shared through GartezoDbAdapter. It is cleared each time this screen is
        // created.
        GartezoDbAdapter.m_bDeletedSMSBox = false;
	}
	
	@Override
    public void onNewIntent(Intent intent) {
        // Only the row id is updated here. The screen is redrawn when onResume next calls
        // reloadView, which Android runs after onNewIntent when the activity comes back to the
        // foreground. getIntent() still returns the first intent.
        mRowId = intent.getLongExtra("rowid", 0);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Only two items are added here, forward and view or add contact, although applyMenuChoice
		// also has a case for MENU_DELETE_ID.
		menu.add(Menu.NONE, MENU_FORWARD_ID, Menu.NONE, R.string.btnForward).setIcon(R.drawable.sms_forward);
		menu.add(Menu.NONE, MENU_VIEWADDCONTACT_ID, Menu.NONE, R.string.btnViewAddContact)
			.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// applyMenuChoice returns false in every case, so the superclass handler always runs after
		// the item has been handled.
		return applyMenuChoice(item) || super.onContextItemSelected(item);
	}
	
	private boolean applyMenuChoice(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) 
		{
		case MENU_FORWARD_ID: // Forward
            // Forward sends only the body that is on screen, as "contents", with no number, so the
            // recipient is left empty in PageSMSWrite.
            if (Receiver.mSipStack != null && Receiver.mSipStack.isRegistered()) {
				intent = new Intent(this, PageSMSWrite.class);
				intent.putExtra("contents", m_tvMessage.getText().toString());
				startActivity(intent);
			}else {
				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
			}
			break;
		case MENU_VIEWADDCONTACT_ID:
			// A known contact is opened by its contact row id. With no match, the add screen is
			// prefilled with mNumber.
			if (m_clsPhoneType != null) {
				intent = new Intent(this, PageContactsView.class);
				intent.putExtra("rowid", m_clsPhoneType.getRowId());
			}
			else {
				// 자동 연락처 추가
				intent = new Intent(this, PageContactAdder.class);
				intent.putExtra("number", mNumber);
			}
			startActivity(intent);
			break;
		case MENU_DELETE_ID:
			deleteConfirm();
			break;
		}//switch
		return false;
	}
	
	/**
	 * Builds a confirmation that only its buttons can close. OK deletes row mRowId, hands
	 * RESULT_OK with "data" set to "delete" to whoever started this screen for a result, and
	 * finishes the activity. No just dismisses the dialog and leaves the screen open.
	 */
	private void deleteConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_confirmdeletesms)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DatabaseManager.engine(null).deleteSMSBox(mRowId);
					
					// returns delete operation
					Intent resultIntent = new Intent();
					
					// Add additional values
					Bundle b = new Bundle();
					b.putString("data", "delete"); 
					resultIntent.putExtras(b);
					
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setTitle(android.R.string.dialog_alert_title);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Reads the row for mRowId and fills every view from it, then refreshes the contact name. It
	 * runs on each resume, so edits made elsewhere show up on return.
	 */
	private void reloadView() {
		ImageView ivType = (ImageView) findViewById(R.id.smsTypeImg);
		TextView tvName = (TextView) findViewById(R.id.name);
		TextView tvNumber = (TextView) findViewById(R.id.number);
		TextView tvDate = (TextView) findViewById(R.id.date);
		m_tvMessage = (TextView) findViewById(R.id.smsMessage);
		Button btnReply = (Button) findViewById(R.id.btnReply);
		// Icons
		CallType callTypeIcon = new CallType(this);
		
		// Columns are read at the cursor's current position without a move call, so fetchSMSBox
		// must return a cursor already positioned on the row. An empty or null result leaves the
		// views and fields as they were.
		Cursor cursor = DatabaseManager.engine(null).fetchSMSBox(mRowId);
		
		if (cursor != null) {
			if (!cursor.isAfterLast()) {
				int c_iNumber = cursor.getColumnIndex("number");
				int c_iDate = cursor.getColumnIndex("date");
				int c_iMessage = cursor.getColumnIndex("message");
				int c_iCallType = cursor.getColumnIndex("type");
				int c_iIsNew = cursor.getColumnIndex("new");
				
				mNumber = cursor.getString(c_iNumber);
				tvNumber.setText(mNumber);
				tvDate.setText(AppUtils.DateToString(cursor.getLong(c_iDate)));
				m_tvMessage.setText(cursor.getString(c_iMessage));
				
				m_iCallType = cursor.getInt(c_iCallType);
				int iIsNew = cursor.getInt(c_iIsNew);
				
				callTypeIcon = new CallType(this);
				// An unread incoming row gets the SMS_INCOMING icon, and a read one the
				// SMS_RECEIVE icon. For example, new=1 shows GetResource(SMS_INCOMING) and updates
				// the row to new=0, so the next onResume shows GetResource(SMS_RECEIVE).
				if (m_iCallType == CallType.SMS_INCOMING) {
					ivType.setImageResource(callTypeIcon.GetResource(iIsNew == 1 ? m_iCallType : CallType.SMS_RECEIVE));
					btnReply.setText(R.string.btnReply);
					
					if (iIsNew == 1) {
						DatabaseManager.engine(null).updateSMSBox(mRowId, m_iCallType, 0);
					}
				}
				else {
					ivType.setImageResource(callTypeIcon.GetResource(m_iCallType));
					btnReply.setText(R.string.btnForward2);
					
					mMessage = cursor.getString(c_iMessage);
				}				
			}
		}
		// The cursor is closed whenever it exists, whether or not a row was read.
		if (cursor != null)
			cursor.close();
		
		// The lookup runs even when no row was read, so it can receive null or an earlier number.
		// The name view is set to GONE rather than left blank, so the layout collapses when there
		// is no match.
		m_clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(mNumber);
		if (m_clsPhoneType != null)
		{
			tvName.setText(m_clsPhoneType.getName()); 
			tvName.setVisibility(View.VISIBLE);
		}
		else
		{
			tvName.setText("");
			tvName.setVisibility(View.GONE);
		}
	}
	
  	/**
  	 * strNumber is mNumber from the call button, which is null before a row is read. Engine calls
  	 * all use StartCall(0, strNumber, false). Normal calls set AppSettings.m_bLocaloutgoing and
  	 * then start an ACTION_CALL intent with a tel: URI.
  	 */
  	public boolean dialogSelectOption(final String strNumber){
		callType = 0;
		callSucceeded = true;
		NetworkCheck nc = new NetworkCheck();
		// The flag picks the dialog: "0" and "8" only show a toast. "1" to "3" offer choices. "4"
		// asks before a normal call. "5" to "7" start the engine call at once, after a warning for
		// "6" unless use_mobile_alert ("Skip the mobile data warning") is on.
		final String flag = nc.isNetworkChecked(PageSMSView.this);
		
		 AlertDialog.Builder mCallDlg = new  AlertDialog.Builder(this);
		 AlertDialog.Builder mWorningDlg = new  AlertDialog.Builder(this);
		 
		// A flag outside "0" to "8" matches no branch, so nothing is shown and true is returned.
		if(flag.equals("0") ){
			Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
		}
		else if(flag.equals("1")){
			// Flag "1" offers normal and IP calling, with the IP item (index 1) preselected.
			final String[] items = {getString(R.string.AccessCall_Normal) ,
                    getString(R.string.AccessCall_IPcall)};
			
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			mCallDlg.setSingleChoiceItems(items,1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/* 각 리스트를 선택했을때 */
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))) {
						callType = 1;
					}
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_IPcall))) {
						callType = 2;
					}
					Log.i(TAG,"choice" + callType );
				}
			})
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG,"==> con : " + callType);
					// Under flag "1" a normal call goes through an extra warning dialog. Under
					// flags "2" and "3" it dials at once.
					if( callType == 1 ){
						mWorningDlg.setTitle(R.string.Notify_Worning)
		                	.setMessage(R.string.AccessCall_worning)
		                	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                		public void onClick(DialogInterface dialog, int which) {
		                			AppSettings.m_bLocaloutgoing = true;
		                			// In a tel: URI an unescaped '#' would start the fragment and
		                			// cut off the rest of the number, so "*123#" becomes
		                			// "tel:*123%23".
		                			String strReplaceNumber = strNumber.replaceAll("#", "%23");
		            				Intent call = new Intent(
		            						android.content.Intent.ACTION_CALL, Uri
		            								.parse("tel:" + strReplaceNumber));
		            				startActivity(call);
		                		}
		                	})
		                	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                		public void onClick(DialogInterface dialog, int which) {
		                			dialog.cancel();
		                		}
		                	})
		                	.show();
					}
			
					// Item 1 is preselected but callType stays 0 until the user taps, so 0 is treated
					// the same as the preselected item.
					if(callType == 2 || callType == 0){
						// With no engine nothing is dialed and callSucceeded keeps its value.
						if( Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)== false ){
							callSucceeded = false;
						}
					}
					callType = 0;
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callType = 0;
					// No here starts GartezoApp instead of only closing the dialog.
					Intent refresh = new Intent(PageSMSView.this, GartezoApp.class);
                	startActivity(refresh);
				}
			});
			mCallDlg.show();
		}
		else if(flag.equals("2")){
			// Flag "2" offers normal and mobile calling, with mobile preselected.
			final String[] items = {getString(R.string.AccessCall_Normal) ,
                    getString(R.string.AccessCall_Mobilecall)};
		
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			mCallDlg.setSingleChoiceItems(items,1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/* 각 리스트를 선택했을때 */
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))) {
						callType = 1;
					}
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall))) {
						callType = 2;
					}
					Log.i(TAG,"choice" + callType );
				}
			})
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG,"==> con : " + callType);
					if( callType == 1 ){
						AppSettings.m_bLocaloutgoing = true;
						String strReplaceNumber = strNumber.replaceAll("#", "%23");
        				Intent call = new Intent(
        						android.content.Intent.ACTION_CALL, Uri
        								.parse("tel:" + strReplaceNumber));
        				startActivity(call);
					}
			
					if(callType == 2 || callType == 0){
						// The default is true, so when the preference has never been set, no
						// mobile data warning is shown and the engine call starts directly.
						if( ! AppSettings.mSettings.getBoolean("use_mobile_alert", true) )
						{
							Log.i(TAG,"use_mobile_alert : false");
							mWorningDlg.setTitle(R.string.Notify_Worning)
			                	.setMessage(R.string.AccessCall_Mworning)
			                	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			                		public void onClick(DialogInterface dialog, int which) {
			                			if( Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)== false ){
			                				// Only the mobile paths show the WrongNumber toast
			                				// when StartCall fails.
			                				Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
			    							callSucceeded = false;
			    						}
			                		}
			                	})
			                	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			                		public void onClick(DialogInterface dialog, int which) {
			                			Intent refresh = new Intent(PageSMSView.this, GartezoApp.class);
			                        	startActivity(refresh);
			                		}
			                	})
			                	.show();
						}else{
							Log.i(TAG,"use_mobile_alert : true");
			                if( Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)== false ){
			                	Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
								callSucceeded = false;
							}
						}
							
					}
					callType = 0;
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callType = 0;
					Intent refresh = new Intent(PageSMSView.this, GartezoApp.class);
                	startActivity(refresh);
				}
			});
			mCallDlg.show();
		}
		else if(flag.equals("3")){
			// Flag "3" offers all three choices, with IP preselected.
			final String[] items = {getString(R.string.AccessCall_Normal) ,
                    getString(R.string.AccessCall_IPcall),
                    getString(R.string.AccessCall_Mobilecall)};
			
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			mCallDlg.setSingleChoiceItems(items,1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/* 각 리스트를 선택했을때 */
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))) {
						callType = 1;
					}
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_IPcall))) {
						callType = 2;
					}
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall))) {
						callType = 3;
					}
					Log.i(TAG,"choice" + callType );
				}
			})
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG,"==> con : " + callType);
					if( callType == 1 ){
						AppSettings.m_bLocaloutgoing = true;
						String strReplaceNumber = strNumber.replaceAll("#", "%23");
        				Intent call = new Intent(
        						android.content.Intent.ACTION_CALL, Uri
        								.parse("tel:" + strReplaceNumber));
        				startActivity(call);
					}
			
					// Choices 2, 0 and 3 all call StartCall with the same arguments, so here IP
					// and mobile differ only in their labels.
					if(callType == 2 || callType == 0){
						if( Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)== false ){
							callSucceeded = false;
						}
					}
					if(callType == 3){
						if( Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)== false){
							callSucceeded = false;
						}
					}
					callType = 0;
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callType = 0;
					Intent refresh = new Intent(PageSMSView.this, GartezoApp.class);
                	startActivity(refresh);
				}
			});
			mCallDlg.show();
		}
		else if(flag.equals("4")){
			// Flag "4" offers no choice, only a warning before the native dial. No just dismisses
			// it.
			mWorningDlg.setTitle(R.string.Notify_Worning)
		    	.setMessage(R.string.AccessCall_worning)
		    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			AppSettings.m_bLocaloutgoing = true;
		    			String strReplaceNumber = strNumber.replaceAll("#", "%23");
        				Intent call = new Intent(
        						android.content.Intent.ACTION_CALL, Uri
        								.parse("tel:" + strReplaceNumber));
        				startActivity(call);
		    		}
		    	})
		    	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.cancel();
		    		}
		    	})
		    	.show();
		}
		else if(flag.equals("5")){
			// Flags "5" and "7" call the engine at once and show no toast on failure, unlike flag
			// "6".
			if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)== false){
				callSucceeded = false;
			}
		}  
		else if(flag.equals("6")){
			// Flag "6" has the same preference test as the flag "2" mobile path, with the same
			// default of true.
			if( ! AppSettings.mSettings.getBoolean("use_mobile_alert", true) )
			{
				Log.i(TAG,"use_mobile_alert : false");
				mWorningDlg.setTitle(R.string.Notify_Worning)
                	.setMessage(R.string.AccessCall_Mworning)
                	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			if( Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)== false ){
            					Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
            					callSucceeded = false;
            				}
                		}
                	})
                	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			Intent refresh = new Intent(PageSMSView.this, GartezoApp.class);
                        	startActivity(refresh);
                		}
                	})
                	.show();
			}else{
				Log.i(TAG,"use_mobile_alert : true");
				if( Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)== false ){
					Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
					callSucceeded = false;
				}
			}
		}
		else if(flag.equals("7")){
			if( Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)==false){
				callSucceeded = false;
			}
		}
		else if(flag.equals("8")){
			Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
		}
		
		// Calls made from dialog buttons finish after this returns. Only the direct StartCall
		// paths affect this value.
		return callSucceeded;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The view is rebuilt before Receiver.ResumeCheck runs, so the read flag is cleared and
		// the contact name refreshed on the first show and after each return.
		reloadView();
		
		Receiver.getInstance().ResumeCheck();
	}
}
