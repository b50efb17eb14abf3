/*
 * Shows one call-log entry and offers actions on it. On each resume, reloadView loads the entry
 * from DatabaseManager using the row id passed in the intent, fills the header views and looks up
 * a matching contact. It then rebuilds a three-item list whose item row ids 0, 1 and 2 drive the
 * click listener set in onCreate: call, text message, or view/add contact. Calling goes through
 * dialogSelectOption, which branches on a network-check code and either starts a SIP call through
 * Receiver's engine, hands the number to the phone dialer, or asks the user first. reloadView
 * writes mNumber, m_clsPhoneType and mnAddressBookType, and the click and menu handlers read them,
 * so those handlers see whatever the last reload found.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.AppUtils;
import com.gartezo.common.BulletedCallsViewAdapter;
import com.gartezo.common.CallType;
import com.gartezo.common.CallsViewItem;
import com.gartezo.common.PhoneType;
import com.gartezo.database.DatabaseManager;

import java.util.ArrayList;

public class PageCallsView extends Activity {
	private final String TAG = "CallLogView";	
	private ListView mListView;
	/**
	 * Backing list for the list adapter, cleared and refilled on every reload. The order in which
	 * reloadView adds items fixes which row id each position carries.
	 */
	private ArrayList<CallsViewItem> mCallsView = new ArrayList<CallsViewItem>();	
	/**
	 * Call-log row id from the "rowid" extra, 0 when absent. Used for the fetch, for the
	 * address-book fallback lookup and for delete.
	 */
	private long mRowId;
	private String mstrRowid;
	/**
	 * Number of the loaded call. It stays null until a reloadView finds a row, and showContact may
	 * strip its dashes in place, so every later use sees the stripped form.
	 */
	private String mNumber;
	/**
	 * Contact matched to mNumber by reloadView. Null means no contact was found, which makes
	 * showContact open the contact adder instead of the contact view.
	 */
	PhoneType m_clsPhoneType = null;
	/**
	 * Starts from the intent extra, but reloadView overwrites it before any handler reads it: 0
	 * for a direct contact match or no match, 1 when the match came from the address-book lookup.
	 */
	private int mnAddressBookType;
	/** The default key for adding a contact. */
	public static final int MENU_VIEWADDCONTACT_ID = 2; 	
	/** Delete command ID*/
	public static final int MENU_DELETE_ID = 3; 
	
	
	/**
	 * Carries the chooser choice from the single-choice listener to the OK handler. 0 means no
	 * entry was tapped, 1 is the first entry, 2 the second, and 3 the third entry of the three-way
	 * chooser. Both OK and No set it back to 0.
	 */
	private int callType=0;
	/**
	 * Starts true and is only ever set to false here. One failed direct StartCall therefore keeps
	 * dialogSelectOption returning false for the rest of this activity instance.
	 */
	private boolean callSucceeded=true;	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calls_view);
        mListView = (ListView)findViewById(R.id.callsviewlist);        
        mRowId = getIntent().getLongExtra("rowid",0);
        mstrRowid = getIntent().getStringExtra("strRowid");
        mnAddressBookType = getIntent().getIntExtra("mbAddressBookType",0);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {				
				CallsViewItem list = mCallsView.get(position);
				// Dispatch goes by the item's row id, not its position. The two match only because
				// reloadView adds the items with row ids 0, 1 and 2 in that order.
				if(list.getRowId()==0){
					
					// Not registered: show a toast and start registration, then still offer the call options
					if(Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered()){
						Receiver.getInstance().displayToast(PageCallsView.this.getString(R.string.login_first), Toast.LENGTH_SHORT);
						Receiver.getInstance().StateEvent(0, "startRegisterService");
					}
					dialogSelectOption(mNumber);
				}else if(list.getRowId()==1){
					if(Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered()){
						Receiver.getInstance().displayToast(PageCallsView.this.getString(R.string.login_first), Toast.LENGTH_SHORT);
						Receiver.getInstance().StateEvent(0, "startRegisterService");
					}else{
						Intent i = new Intent(PageCallsView.this, PageSMSWrite.class);
						String strNumber = mNumber;
						// Only the local copy loses its dashes, so "555-0100" is sent as "5550100"
						// while mNumber keeps its dashes.
						if(strNumber!=null) strNumber = strNumber.replace("-","");
						i.putExtra("number", strNumber);
						startActivity(i);
					}
				}else if(list.getRowId()==2){
					showContact();
				}
				
			}
        });
        
        Log.d(TAG, " on Create !!!");
    }
    
    @Override
    public void onNewIntent(Intent intent) {    	    	
    	// Only the row id is refreshed. onResume runs after onNewIntent when the activity comes
    	// back to the front, and its reloadView shows the new row and recomputes mnAddressBookType
    	// itself.
    	mRowId = intent.getLongExtra("rowid",0);
    }
       
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact).setIcon(R.drawable.namecard);
		menu.add(Menu.NONE, MENU_DELETE_ID, 0, R.string.btnDelete).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// applyMenuChoice returns false for every item, so the superclass method always runs as
		// well and its result is returned.
		return applyMenuChoice(item) || super.onContextItemSelected(item);
	}
	
	/**
	 * Opens the matched contact when reloadView found one, otherwise the contact adder prefilled
	 * with the number. Before any successful reload both fields are null, so the adder opens with
	 * a null number.
	 */
	private void showContact()
	{		
		if(m_clsPhoneType!=null){
        	Intent i = new Intent(this,PageContactsView.class);
        	Log.i(TAG, "born type = "+m_clsPhoneType.getName()+", "+m_clsPhoneType.getRowId()+", "+m_clsPhoneType.getType());
        	i.putExtra("rowid", m_clsPhoneType.getRowId());
        	i.putExtra("mbAddressBookType", mnAddressBookType);
        	// A phone-book contact is found by its number; strRowid here is the call's row id.
        	i.putExtra("strRowid", "");
        	i.putExtra("number", mNumber);
        	startActivity(i);
        }else{
        	Log.i(TAG, "born PageContactAdder");
        	Intent i = new Intent(this,PageContactAdder.class);
        	// Unlike the text-message path, this strips the dashes from the field itself, which
        	// affects later calls and messages from this screen.
        	if(mNumber!=null) mNumber = mNumber.replace("-","");
        	i.putExtra("number", mNumber);
        	startActivity(i);	       	
        }
	}
	
	private boolean applyMenuChoice(MenuItem item) {
    	
		switch (item.getItemId()) {
			case MENU_VIEWADDCONTACT_ID:
				showContact();
				break;
			case MENU_DELETE_ID:				
				// Deletes the entry by mRowId and closes the screen rather than reloading a row
				// that no longer exists.
				DatabaseManager.engine(null).deleteCalls(mRowId);
				finish();
				break;    				
		}		
		return false;
	}


	private void reloadView(){
		// Cleared before the fetch, so on the early return below the list is empty but the adapter
		// set on an earlier reload stays in place.
		mCallsView.clear();
		Cursor C = DatabaseManager.engine(null).fetchCalls(mRowId);
		Log.v(TAG,"Address reloadView");
		
		// A null cursor or one already past its last row means there is no entry. The header views
		// then keep whatever they showed before.
		if(C==null || C.isAfterLast()){
			if(C!=null)C.close();
			return;
		}
		
		ImageView ivType = (ImageView)findViewById(R.id.callTypeImg);		
		TextView tvDate = (TextView)findViewById(R.id.callDate);
		TextView tvDuration = (TextView)findViewById(R.id.callDuration);
		TextView tvType = (TextView)findViewById(R.id.callType);
		CallType callType = new CallType(this);
		
		// Only the row the cursor currently points at is read. Each name must match a column of
		// the calls result, or getColumnIndex returns -1.
		int colNumber = C.getColumnIndex("number");
		int colDisplayName = C.getColumnIndex("display_name");
		int colDate = C.getColumnIndex("date");
		int colDuration = C.getColumnIndex("duration");	
		int colType = C.getColumnIndex("type");
		
		tvType.setText(callType.GetString(C.getInt(colType)));
		
		mNumber = C.getString(colNumber);
		String strDisplayName = C.getString(colDisplayName);
		 
		tvDate.setText(AppUtils.DateToString(C.getLong(colDate)));
		
		long	lSec = C.getLong(colDuration);
		// Splits the stored seconds into minutes and seconds. For example, 125 gives lMin 2 and
		// lSec 5.
		long 	lMin = lSec/60; lSec = lSec%60;
		Log.v(TAG, "lMin=" + lMin + ",lSec=" + lSec + ",displayname="+strDisplayName);
		
		// An "s" is added only for values above 1. So 125 seconds reads "2 mins 5 secs", 61 reads
		// "1 min 1 sec", and 0 reads "0 sec".
		if(lMin>0)tvDuration.setText(String.format("%d min%s %d sec%s", lMin, lMin>1?"s":"", lSec,lSec>1?"s":""));
		else tvDuration.setText(String.format("%d sec%s", lSec,lSec>1?"s":""));
		
		ivType.setImageResource(callType.GetResource(C.getInt(colType)));
		
		// Reset here so that a value of 1 only ever comes from the fallback lookup below, whatever
		// the intent carried.
		mnAddressBookType = 0;
		m_clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(mNumber);
		
		if(m_clsPhoneType==null){
			// Fallback lookup, keyed by both the number and the call's row id. It runs only when
			// the first lookup finds nothing.
			m_clsPhoneType = DatabaseManager.engine(null).getAddressBookContactsPhoneType(mNumber,mRowId);
			
			if(m_clsPhoneType!=null){
			mnAddressBookType = 1;
		
			}
		}
		
		
		String strName = "";
		
		// With a contact "Ann" and display name "Work" the label is "Ann(Work)". A contact with no
		// display name gives "Ann", or an empty label if the contact name is empty too. With no
		// contact, the label is the call button text.
		if(m_clsPhoneType!=null){
			if(strDisplayName!=null && strDisplayName.length()>0){
				strName = m_clsPhoneType.getName() + "(" + strDisplayName + ")";
			}else if(m_clsPhoneType!=null && m_clsPhoneType.getName()!=null && m_clsPhoneType.getName().length()>0){
				strName =  m_clsPhoneType.getName();
			}				
		}else{
			strName = getString(R.string.btnCall);
		}
		
		// These three row ids are the values the click listener in onCreate dispatches on.
		mCallsView.add(new CallsViewItem(0, strName, mNumber, R.drawable.ic_call));
		mCallsView.add(new CallsViewItem(1, getString(R.string.sendtextmessage), "", R.drawable.main_send_sms));
		mCallsView.add(new CallsViewItem(2,getString(R.string.btnViewAddContact), "", R.drawable.namecard));
		
		BulletedCallsViewAdapter itla = new BulletedCallsViewAdapter(PageCallsView.this);
		itla.setListItems(mCallsView);
		mListView.setAdapter(itla);
		if(C!=null)C.close();
		
	
	}
	
		/**
		 * Asks NetworkCheck for a string code and picks a call route from it. Codes "1", "2" and
		 * "3" show a chooser with the second entry preselected, "4" warns and then uses the phone
		 * dialer, "5" and "7" start a SIP call at once, and "6" may warn first depending on a
		 * setting.
		 */
		public boolean dialogSelectOption(final String strNumber) 
		{
			NetworkCheck nc = new NetworkCheck();
			final String flag = nc.isNetworkChecked(this);
			AlertDialog.Builder mCallDlg = new AlertDialog.Builder(this);
			AlertDialog.Builder mWorningDlg = new AlertDialog.Builder(this);
			
			// The flag is a string code; "0" and "8" show the same not-in-service toast, and a
			// value outside "0" to "8" does nothing and returns callSucceeded.
			if(flag.equals("0")){
				Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);

			}else if(flag.equals("1")){
				final String[] items = {getString(R.string.AccessCall_Normal),getString(R.string.AccessCall_IPcall)};
				mCallDlg.setTitle(R.string.AccessCall_Choice);
				// callType changes only when an item is tapped, so leaving the preselected second entry
				// untouched keeps callType at 0; the OK handler treats 0 the same as 2 for that reason.
				mCallDlg.setSingleChoiceItems(items ,1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							// The tapped label is matched against the resource strings, so
							// callType is only set correctly while these labels are distinct.
							if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))){ // 일반전화 인 경우 
								callType = 1;
							} 
							if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_IPcall))) {// IP전화인 경우 callType = 2
								callType = 2;
							}
							Log.i(TAG,"choice" +callType);
						}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{		
						Log.i(TAG,"==> con : " + callType);
				        // In this chooser the first entry does not dial straight away: the phone
				        // dialer starts only after the user says Yes to the warning.
				        if(callType == 1)
				        {
				        	mWorningDlg.setTitle(R.string.Notify_Worning)
							.setMessage(R.string.AccessCall_worning)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int which) 
								  {
									  // Sets the shared static flag before handing the number to
									  // the dialer.
									  AppSettings.m_bLocaloutgoing = true;
									  // A '#' would start the fragment part of a tel: URI, so it
									  // is percent-encoded. For example, "*123#" becomes
									  // "tel:*123%23".
									  String strReplaceNumber = strNumber.replaceAll("#", "%23");
									  Intent call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+strReplaceNumber));					
									  startActivity(call);
								  }
							 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int whichButton) 
							  {
								  dialog.cancel();
							  }
							 }).show();
				        }
				         
						if(callType ==2 || callType == 0) // 커넥션을 선택하지 않을 경우 default = ip call 
						{
							// When engine() is null, no call is started and callSucceeded keeps its
							// current value.
							if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
							{
								callSucceeded = false;
							} 
						}
						// Reset after every OK, so the next chooser starts from 0 even if the user
						// taps nothing.
						callType = 0;
					}
				 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) 
					  {
						  callType = 0;
						  // Declining the chooser goes to GartezoApp instead of just closing the
						  // dialog.
						  Intent refresh = new Intent(PageCallsView.this, GartezoApp.class);
			              startActivity(refresh);
					  }
				}); 
				mCallDlg.show();
					
			}else if(flag.equals("2")){
				final String[] items = {getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_Mobilecall)};
				mCallDlg.setTitle(R.string.AccessCall_Choice);
				// Same as above: callType 0 means the preselected second entry, handled like 2.
				mCallDlg.setSingleChoiceItems(items ,1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))){ // 일반전화 인 경우
								callType = 1;
							} 
							if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall))) {// 3g전화인 경우 callType = 2
								callType = 2;
							}
							Log.i(TAG,"choice" +callType);
						}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{				
						Log.i(TAG,"==> con : " + callType);
						// Unlike the first chooser, here the first entry goes to the dialer
						// without a warning.
						if(callType == 1)
				        {
				        	AppSettings.m_bLocaloutgoing = true;
							String strReplaceNumber = strNumber.replaceAll("#", "%23");
							Intent call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+strReplaceNumber));					
							startActivity(call);
				        }
				         
						if(callType ==2 || callType == 0)
						{
							// use_Mobile_alert 값이 false 일경우만 다이얼로그를 보여준다.
							if(AppSettings.mSettings.getBoolean("use_mobile_alert",true)!= true)
							{
								Log.i(TAG,"use_mobile_alert : false");
								mWorningDlg.setTitle(R.string.Notify_Worning)
									.setMessage(R.string.AccessCall_Mworning)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int which) 
										  {
											  if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
												{
												  	// A failed start shows a WrongNumber toast in the
												  	// mobile branches, while the IP-call branches only
												  	// record the failure.
												  	Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
													callSucceeded = false;
												} 
										  }
									 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int whichButton) 
										  {
											  Intent refresh = new Intent(PageCallsView.this, GartezoApp.class);
								              startActivity(refresh);
										  }
									 }).show();
							}
							else{
								Log.i(TAG,"use_mobile_alert : true");
								if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
								{
								  	Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
									callSucceeded = false;
								} 
							}
						}		
						callType = 0;
					}
				 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) 
					  {
						  callType = 0;
						  Intent refresh = new Intent(PageCallsView.this, GartezoApp.class);
			              startActivity(refresh);
					  }
				 }); 
				mCallDlg.show();
			}else if(flag.equals("3")){
				final String[] items = {getString(R.string.AccessCall_Normal) ,getString(R.string.AccessCall_IPcall), getString(R.string.AccessCall_Mobilecall)};
				mCallDlg.setTitle(R.string.AccessCall_Choice);
				// The preselected second entry is the IP call, so callType 0 is handled with callType 2; callType
				// 3 is set only by tapping the third entry.
				mCallDlg.setSingleChoiceItems(items ,1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))){ // 일반전화 인 경우
								callType = 1;
							} 
							if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_IPcall))) {// IP전화인 경우 callType = 2
								callType = 2;
							} 
							if(items[which].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall))) {// 3g전화인 경우 callType = 3
								callType = 3;
							}
							Log.i(TAG,"choice" +callType);
						}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{	
						Log.i(TAG,"==> con : " + callType);
						if(callType == 1)
				        {
							AppSettings.m_bLocaloutgoing = true;
							String strReplaceNumber = strNumber.replaceAll("#", "%23");
							Intent call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+strReplaceNumber));					
							startActivity(call);
				        }
				        
						if(callType ==2 || callType == 0) // 커넥션을 선택하지 않을 경우 default = ip call 
						{
							if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
							{
								callSucceeded = false;
							} 
						}
						// The third entry runs the same StartCall as the IP entry.
						if(callType == 3)
				        {
							if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
							{
								callSucceeded = false;
							} 
				        }
						callType = 0;
					}
				 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) 
					  {
						  callType = 0;
						  Intent refresh = new Intent(PageCallsView.this, GartezoApp.class);
			              startActivity(refresh);
					  }
				}); 
				mCallDlg.show();
				
			}else if(flag.equals("4"))
			{
				{	
					// No chooser for this code, only the warning. Here No just cancels, whereas No
					// in the choosers opens GartezoApp.
					mWorningDlg.setTitle(R.string.Notify_Worning)
					.setMessage(R.string.AccessCall_worning)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) 
						  {
							  AppSettings.m_bLocaloutgoing = true;
							  String strReplaceNumber = strNumber.replaceAll("#", "%23");
							  Intent call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+strReplaceNumber));					
							  startActivity(call);
						  }
					 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) 
						  {
							  dialog.cancel();
						  }
					 }).show();
		        }
			}
			else if(flag.equals("5"))
			{
				// For this code, and for "7" below, the SIP call starts without any dialog, so its
				// failure is visible in this call's return value.
				if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
				{
					callSucceeded = false;
				} 
			}else if(flag.equals("6"))
			{
				
				// use_Mobile_alert 값이 false 일경우만 다이얼로그를 보여준다.
				if(AppSettings.mSettings.getBoolean("use_mobile_alert",true)!= true)
				{
					Log.i(TAG,"use_mobile_alert : false");
					mWorningDlg.setTitle(R.string.Notify_Worning)
						.setMessage(R.string.AccessCall_Mworning)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int which) 
							  {
								  if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
									{
									  Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
										callSucceeded = false;
									} 
							  }
						 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int whichButton) 
							  {
								  Intent refresh = new Intent(PageCallsView.this, GartezoApp.class);
					              startActivity(refresh);
							  }
						 }).show();
				}
				else{
					Log.i(TAG,"use_mobile_alert : true");
					if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
					{
					  	Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
						callSucceeded = false;
					} 
				}
				
			}else if(flag.equals("7"))
			{
				if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().StartCall(0, strNumber, false)!=true)
				{
					callSucceeded = false;
				} 
			}
			else if(flag.equals("8")){
				Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
			}
				
			// Dialog buttons run after this method returns, so their StartCall outcome only shows
			// in callSucceeded on a later call; only the direct StartCall branches affect this return.
			return callSucceeded;
		}
		
		
		@Override
		public void onResume() {
			super.onResume();
			// Reloading on every resume refreshes the name after the user comes back from the
			// contact view or the adder. It runs before ResumeCheck.
			reloadView();
			Receiver.getInstance().ResumeCheck();		
		}
		
}
