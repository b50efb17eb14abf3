/*
 * Hosts the app's main tabbed screen and its options menu, and decides how an outgoing call is
 * placed based on network state. onCreate opens the database, creates the storage folder, builds
 * four tabs from child activities and registers this activity as the Receiver singleton's
 * StateEvent listener, starting RegisterService when Receiver reports no login. Receiver calls
 * setStateEvent either to restart or stop registration or to pass a state string, which goes to
 * the dialer Intent and is toasted after a delay. Most menu choices confirm through a dialog, then
 * change the database and start GartezoApp again. dialogSelectOption reads a flag from
 * NetworkCheck and then shows a toast, asks the user how to call, hands the number to the system
 * dialer or starts an engine call, with callType and callSucceeded carrying state between it and
 * its dialog callbacks.
 */
package com.gartezo.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.app.settings.PageAdvancedSettings;
import com.gartezo.callmanager.OneShotAlarm2;
import com.gartezo.callmanager.Receiver;
import com.gartezo.callmanager.RegisterService;
import com.gartezo.common.AppUtils;
import com.gartezo.common.StateEvent;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;
import com.gartezo.net.SipStack;

import java.io.File;
import java.util.Locale;

/**
 * Implements StateEvent so Receiver can push registration commands and state text here; onCreate
 * registers this instance as the listener and onDestroy replaces it with null.
 */
public class GartezoApp extends TabActivity implements StateEvent {

	public static final String TAG = "GartezoApp";

	/**
	 * Static, so it is not tied to one instance; onDestroy dismisses and clears it when it is not
	 * null.
	 */
	public static ProgressDialog mProgressDialog = null;

	/**
	 * Kept as a field because setStateEvent later puts the STATE extra on this same Intent, the
	 * one the dialer tab was built from.
	 */
	private Intent mDialerIntent;
	private Intent mSMSBoxIntent;

	private Intent mContactsIntent;

	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy; anything
	 * reading it must expect null once the activity is gone.
	 */
	public static Context mContext = null;
	/**
	 * Holds the last About dialog so that a new About request, or a tab switch in CheckInitialTab,
	 * can cancel it before anything else is shown.
	 */
	private AlertDialog m_AlertDlg;
	private AlertDialog m_AlertDlg2 = null;
	
	public static final boolean release = true;

	public SipStack mSipStack;

	/**
	 * Index of the chosen call-log filter in the type-select dialog: 0 all, 1 missed, 2 dialled, 3
	 * received. It is static, so it survives the relaunch of GartezoApp that follows a pick.
	 */
	public static int m_iCallLogSelectType = 0;
	public static int m_iSMSBoxSelectType = 0;

	/**
	 * Recreated each time the settings item is chosen, then used to start the settings page with
	 * MENU_SETTING_ID as the request code.
	 */
	public static Intent mPreferenceIntent = null;
	
	/**
	 * Last state string given to setStateEvent that was neither of its two register commands.
	 */
	public String mState;
	
	/**
	 * Set in onCreate before Receiver gets this listener, which matters because setStateEvent logs
	 * its current tab on every call.
	 */
	TabHost mTabHost = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// Publishes this activity as the static context and also hands it to the Receiver
		// singleton, before the database and services are started.
		mContext = this;
		// initialize Receiver.getInstance()
		Receiver.getInstance().mContext = this;

		// Opened here with a context; the delete-all handlers below call
		// DatabaseManager.engine(null), and onDestroy closes it.
		DatabaseManager.engine(this);

		// Creates the app folder on external storage only when it is absent; mkdirs also creates
		// any missing parent folders.
		if(false == AppUtils.checkIfFileExists("/sdcard/iPECS_Communicator/"))
		{
			File appConfigDirectory = new File("/sdcard/iPECS_Communicator/");
			appConfigDirectory.mkdirs(); 
		}

		// TabHost
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		// Prepares the tab widget and content frame; addTab depends on this having run first.
		mTabHost.setup();

		// Dialer Intent
		mDialerIntent = new Intent(this, PageDialer.class);
		// The dialer, SMS box and contacts tabs use Intents flagged NEW_TASK and CLEAR_TOP; the
		// calls tab at spec2 gets a fresh Intent without flags.
		mDialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// SMSBoxIntent
		mSMSBoxIntent = new Intent(this, PageSMSBox.class);
		mSMSBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Contacts Intent
		mContactsIntent = new Intent(this, PageContacts.class);
		mContactsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Tab order fixes the indexes: 0 dialer, 1 calls, 2 contacts, 3 SMS box. CheckInitialTab
		// selects tabs by these numbers.
		TabHost.TabSpec spec1 = mTabHost.newTabSpec("tab1");
		spec1.setContent(mDialerIntent);
		spec1.setIndicator(getResources().getString(R.string.PageDialer), getResources().getDrawable(R.drawable.tab_dialer));
		mTabHost.addTab(spec1);

		TabHost.TabSpec spec2 = mTabHost.newTabSpec("tab2");
		spec2.setContent(new Intent(this, PageCalls.class));
		spec2.setIndicator(getResources().getString(R.string.PageCalls), getResources().getDrawable(R.drawable.tab_calls));
		mTabHost.addTab(spec2);
		
		TabHost.TabSpec spec3 = mTabHost.newTabSpec("tab3");
		spec3.setContent(mContactsIntent);
		spec3.setIndicator(getResources().getString(R.string.PageContacts), getResources().getDrawable(R.drawable.tab_pagecontacts));
		mTabHost.addTab(spec3);

		TabHost.TabSpec spec4 = mTabHost.newTabSpec("tab4");
		spec4.setContent(mSMSBoxIntent);
		spec4.setIndicator(getResources().getString(R.string.PageSMSBox), getResources().getDrawable(R.drawable.tab_pagesmsbox));
		mTabHost.addTab(spec4);

		// Gives every tab wrap-content size with weight 1.0, so spare row width is shared evenly
		// among the four tabs, and sets the same background drawable on each.
		for ( int i=0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			mTabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dial_textfield_change_full));	
		}
		
		// On every tab switch the soft keyboard is hidden using the TabHost window token, so a
		// keyboard opened on one page does not stay over the next.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			public void onTabChanged(String arg0) {
				Log.v(TAG, "mTabHost setOnTabChangedListener 1111");
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
                imm.hideSoftInputFromWindow(mTabHost.getApplicationWindowToken(),0); 			
			}
		});

		// From here Receiver can call setStateEvent on this activity; onDestroy passes null to
		// undo this.
		Receiver.getInstance().defineStateEvent(this);
		
		Log.v(TAG, "mLogin="+Receiver.getInstance().m_bLogin);
		// Cleared on every creation; stopRegisterService sets it to true and startRegisterService
		// clears it again.
		Receiver.getInstance().m_bTobeClose = false;
		Log.v(TAG, "TAG1 1 mLogin="+Receiver.getInstance().m_bLogin);
		// Registration starts only when Receiver reports no login, so recreating the activity
		// while logged in does not start RegisterService again.
		if (Receiver.getInstance().m_bLogin == false) {
			Log.v(TAG, "TAG1 mLogin="+Receiver.getInstance().m_bLogin);
			startService(new Intent(GartezoApp.this, RegisterService.class));
		}

		// Applies any InitialTab extra on the launch Intent; onNewIntent does the same for Intents
		// that arrive later.
		CheckInitialTab(getIntent());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate and drops the listener, so Receiver no longer
		// calls setStateEvent on a destroyed activity.
		DatabaseManager.close();
		mContext = null;
		Receiver.getInstance().defineStateEvent(null);
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}



	
	/**
	 * Menu ids dispatched by applyMenuChoice. Some are plain numbers and some are offsets from
	 * Menu.FIRST. MENU_SETTING_ID also serves as the request code for the settings page.
	 */
	public final static int MENU_TYPESELECT_ID = 26;
	public final static int MENU_CALLLOG_DELETEALL_ID = 27;
	public final static int MENU_SETTING_ID = 6;
	public final static int MENU_ABOUT_ID = 2;
	public final static int MENU_SHOWSIPLOG_ID = 5;
	public final static int MENU_REGISTER_ID = 4;
	public final static int MENU_CLOSE_ID = 3;
	public final static int MENU_ADDCONTACTS = Menu.FIRST + 34;
	public final static int MENU_CONTACTS_DELETEALL_ID = Menu.FIRST + 35;
	public final static int MENU_ADDRESSBOOK_ID = Menu.FIRST + 36;
	public final static int MENU_SMSBOX_DELETEALL_ID = Menu.FIRST + 45;
	
	/**
	 * The only message what value mToastHandler acts on; setStateEvent removes pending messages of
	 * this kind before it queues a new one.
	 */
	private static final int TOASTHANDLE = 1;


	/**
	 * Bound to the thread that creates the activity, so queued state toasts reach
	 * Receiver.displayToast on the UI thread.
	 */
	Handler mToastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case TOASTHANDLE : {
				Receiver.getInstance().displayToast((String) msg.obj,Toast.LENGTH_SHORT);
				break;
			}
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		 // applyMenuChoice returns true for some handled items; when it returns false, the
		 // superclass handler is consulted instead.
		 return applyMenuChoice(item) ||
		super.onContextItemSelected(item);
		 
	}
	
	/**
	 * Restarts RegisterService by stopping it and then starting it, so a running service gets a
	 * fresh start. When WLAN use is off, m_bUseWlanRegi is forced to true beforehand.
	 */
	public void startRegisterService() {
		Receiver.getInstance().m_bTobeClose = false;
		
		if (!AppSettings.m_bUseWLAN)
			AppSettings.m_bUseWlanRegi = true;
		
		stopService(new Intent(GartezoApp.this, RegisterService.class));
		startService(new Intent(GartezoApp.this, RegisterService.class));
	}

	/**
	 * Stops RegisterService without touching m_bTobeClose, notifications or Receiver;
	 * setStateEvent reaches it through the stopRegisterServiceSetting command.
	 */
	public void stopRegisterServiceSetting() {
		stopService(new Intent(GartezoApp.this, RegisterService.class));
	}

	/**
	 * Opens the contact adder page; SINGLE_TOP reuses an instance that is already on top instead
	 * of stacking a second one.
	 */
	protected void launchContactAdder() {
		Intent i = new Intent(this, PageContactAdder.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Full shutdown. m_bTobeClose is set before the service stops, then the call, SMS, missed-call
	 * and voice-message notifications whose ids Receiver holds are cancelled, and Receiver is
	 * stopped. Both the close and the register menu items use this.
	 */
	public void stopRegisterService() {
		Receiver.getInstance().m_bTobeClose = true;
		stopService(new Intent(GartezoApp.this, RegisterService.class));
		
		NotificationManager mNotificationMgr = (NotificationManager)
        this.getSystemService(NOTIFICATION_SERVICE);
		// notification ids used by Receiver
		mNotificationMgr.cancel(Receiver.getInstance().PHONEANAPP_NOTIFICATION_ID);
		mNotificationMgr.cancel(Receiver.getInstance().PHONEANAPP_NOTIFICATION_SMS);
		mNotificationMgr.cancel(Receiver.getInstance().PHONEANAPP_NOTIFICATION_MISSED);
		mNotificationMgr.cancel(Receiver.getInstance().PHONEANAPP_NOTIFICATION_VOICE_MESSAGE);
	    Receiver.getInstance().stopReceiver(this);
	}
	
    /**
     * Get current version name
     * 
     * @return the version name
     */
    public static String getVersion(Context context) {
        // Returns the versionName of this package, or the default text when context is null or the
        // package lookup throws NameNotFoundException.
        String version = "Unknown";
        try {
        	if (context == null) return version;
        	
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return version;
    }
    
	/**
	 * Dispatches one menu item. Items that open a dialog return at once, and confirmed actions run
	 * later in the dialog callbacks. Some cases return true; the others break and reach the final
	 * return false.
	 */
	private boolean applyMenuChoice(MenuItem item) {

		switch (item.getItemId()) {

		// Handle item selection
		case MENU_ABOUT_ID: {
			// Ensure any existing AlertDialog is closed
			if (m_AlertDlg != null)
				m_AlertDlg.cancel();
			
			String strDate = "2013/09/10";
			// Create the dialog
			String strRegisteredNumber = "...";

			// The user id appears in the title only when the engine exists and Receiver reports a
			// login; otherwise the title shows the placeholder text.
			if ((Receiver.getInstance().engine() != null)&&Receiver.getInstance().m_bLogin == true){
				strRegisteredNumber = Receiver.getInstance().engine().m_clsSetup.m_strUserId;
			}
			// In the about text, each escaped backslash-n pair becomes a real newline, and the
			// ${VERSION} and ${DATE} placeholders are filled in before display.
			m_AlertDlg = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.about).replace(
						"\\n", "\n").replace("${VERSION}",
								getVersion(this)).replace("${DATE}", strDate))
				.setTitle(getString(R.string.menuAbout) + "(" + strRegisteredNumber + ")")
				.setIcon(R.drawable.icon22)
				.setCancelable(true)
				.show();
			return true;

		}
		case MENU_CLOSE_ID: {
			// The exit dialog appears only while Receiver's m_AlertFlagCheck is false; otherwise
			// the item does nothing but still returns true.
			if(Receiver.getInstance().m_AlertFlagCheck == false)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setMessage(R.string.message_exitconfirm)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									// Order of steps: the closing flag is set before the full
									// shutdown, then the activity finishes and Receiver releases
									// the OneShotAlarm2 alarm.
									Receiver.getInstance().m_bOnCloseProcessing = true;
									stopRegisterService();

									finish();
									Receiver.getInstance().releaseAlarm(OneShotAlarm2.class);
									
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							dialog.cancel();
							Receiver.getInstance().m_bOnCloseProcessing = false;
								}
							}).setTitle(android.R.string.dialog_alert_title)
					.show();
			}
			return true;
		}

		// Re-registers by running the full shutdown and then a restart; startRegisterService
		// clears the m_bTobeClose flag that stopRegisterService has just set.
		case MENU_REGISTER_ID: {
			Locale loc = this.getResources().getConfiguration().locale; 
			String language = loc.getDisplayLanguage(); 

			stopRegisterService();
			startRegisterService();

			return true;
		}

		// Asks Receiver to show its state list, then breaks to return false.
		case MENU_SHOWSIPLOG_ID: {
			Receiver.getInstance().showListState(this);
		}
			break;

		case MENU_SETTING_ID: {
			// The result arrives in onActivityResult under MENU_SETTING_ID, where it is only
			// logged.
			mPreferenceIntent = new Intent(GartezoApp.this,
					PageAdvancedSettings.class);
			
			Log.v(TAG, "startActivityForResult(PageSettings.class)");
			startActivityForResult(mPreferenceIntent, MENU_SETTING_ID);
			return true;
		}
		

		case MENU_TYPESELECT_ID: {

			if(Receiver.getInstance().m_AlertFlagCheck == false)
			{
			AlertDialog.Builder builder2 = new AlertDialog.Builder(
					GartezoApp.this);
			// Item order fixes the stored index: for example, picking missed stores 1 in
			// m_iCallLogSelectType.
			final String[] items = { getString(R.string.calllog_typeselect_all),
					getString(R.string.calllog_typeselect_missed),
					getString(R.string.calllog_typeselect_dialled),
					getString(R.string.calllog_typeselect_received) };
			 
			builder2.setTitle(R.string.calllog_typeselect);
			builder2.setSingleChoiceItems(items, m_iCallLogSelectType,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							Log.v(TAG, "m_iCallLogSelectType="
									+ m_iCallLogSelectType);
							// which is the index of the tapped item, so the next time the dialog
							// opens, that item is preselected.
							m_iCallLogSelectType = which;
							Log.v(TAG, "m_iCallLogSelectType which ="
									+ which);
							// Set before GartezoApp is started again, so the flag is already in
							// place for the relaunched activity.
							GartezoDbAdapter.m_bChangedCallLog2 = true;

							// GartezoApp is started again after the filter changes, and this
							// dialog is cancelled only after that.
							GartezoApp
							.this
							.startActivity(new Intent(
									GartezoApp.this,
									GartezoApp.class));

							dialog.cancel();// end current dialog

						}
					}).show();
			}
			break;
		}
		case MENU_CALLLOG_DELETEALL_ID: {

			// Same m_AlertFlagCheck guard as the exit dialog; the SMS box and contacts delete-all
			// cases do not check it.
			if(Receiver.getInstance().m_AlertFlagCheck == false)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setMessage(R.string.message_confirmdeleteall)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {

									// Once confirmed, every call-log row is deleted and GartezoApp
									// is started again.
									DatabaseManager.engine(null).deleteAllCalls();
									
									GartezoApp
									.this
									.startActivity(new Intent(
											GartezoApp.this,
											GartezoApp.class));

								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			builder.setTitle(android.R.string.dialog_alert_title)
					.show();
			}
			
			break;

		}

		// Built with create() and then show(), which has the same effect as the show() shortcut
		// used by the other dialogs.
		case MENU_SMSBOX_DELETEALL_ID: {
			AlertDialog.Builder builder5 = new AlertDialog.Builder(
					this);
			builder5.setMessage(R.string.message_confirmdeleteall)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {

									// Once confirmed, every SMS box row is deleted and GartezoApp
									// is started again.
									DatabaseManager.engine(null).deleteAllSMSBox();
									
									GartezoApp
									.this
									.startActivity(new Intent(
											GartezoApp.this,
											GartezoApp.class));

								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setTitle(android.R.string.dialog_alert_title);
			AlertDialog alert5 = builder5.create();
			alert5.show();
			break;

		}

		case MENU_ADDCONTACTS: {
			launchContactAdder();
			break;
		}
		case MENU_CONTACTS_DELETEALL_ID: { // delete all contacts...
			AlertDialog.Builder builder4 = new AlertDialog.Builder(
					this);
			builder4.setMessage(R.string.message_confirmdeleteall)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									// Once confirmed, every contact row is deleted and GartezoApp
									// is started again.
									DatabaseManager.engine(null).deleteAllContacts();
									GartezoApp
											.this
											.startActivity(new Intent(
													GartezoApp.this,
													GartezoApp.class));

								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setTitle(android.R.string.dialog_alert_title);
			AlertDialog alert4 = builder4.create();
			alert4.show();
			break;
		}

		// Opens the address book with a plain Intent, without the flags that the tab Intents
		// carry.
		case MENU_ADDRESSBOOK_ID: {
			Intent mAddressBookIntent = new Intent(this,
					com.gartezo.app.PageAddressBook.class);
			startActivity(mAddressBookIntent);
			break;
		}
		}

		// Reached by the cases that break and by unknown ids, so onOptionsItemSelected falls back
		// to the superclass for them.
		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results, including those from the settings page, are only logged; nothing is reloaded
		// here.
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
	}
	
	/**
	 * Receiver's callback. The strings startRegisterService and stopRegisterServiceSetting are
	 * commands. Any other state is stored, put on the dialer Intent as STATE and, for type 1 or 9,
	 * toasted one second later. state must not be null, because equals is called on it.
	 */
	public void setStateEvent(int type, String state) {
		Log.v(TAG, "setStateEvent(" + type + ", " + state + ") current=" + mTabHost.getCurrentTab());
		if (state.equals("startRegisterService")) {
			startRegisterService();
		} else if (state.equals("stopRegisterServiceSetting")) {
			Log.v(TAG, "ResetSetttings() StateEvent --> stopRegisterServiceSetting() --> 1");
			stopRegisterServiceSetting();
		} else {
	
			mState = state;
			mDialerIntent.putExtra("STATE", state);
		
			// Only types 1 and 9 show a toast; for other types the text is only stored.
			boolean show = (type == 1 || type == 9);
				if (show) {
					// An empty state string is stored but not toasted.
					if (mState.length() > 0) {
						String strMessage = new String(state);
						Message msgToast = mToastHandler.obtainMessage();
						msgToast.what = TOASTHANDLE;
						msgToast.obj = strMessage;
						// Because pending toasts are removed first, several states arriving within
						// one second produce only one toast, showing the last text.
						mToastHandler.removeMessages(TOASTHANDLE);
						mToastHandler.sendMessageDelayed(msgToast,
								1000);
					}
				}

				if (type == 9) {
					mTabHost.getCurrentTab();
				} 
			}
	}
	

	@Override
	public void onResume() {
		
		super.onResume();
		// Logs Receiver's state for indexes 0 and 1, then lets Receiver run its resume check.
		Log.v(TAG, "Receiver.getState(0)="+Receiver.getInstance().getState(this, 0)+
						",Receiver.getState(0)="+Receiver.getInstance().getState(this, 1));
		Receiver.getInstance().ResumeCheck();
	}
	
	
	@Override 							   
	public void onNewIntent(Intent intent) {
		// Intents that reach an existing instance arrive here and are handled by the same
		// InitialTab logic as in onCreate.
		CheckInitialTab(intent);
	}
	
	/**
	 * Reads the InitialTab extra, which defaults to 0. Any value other than 0 or 9 cancels the
	 * About dialog and is passed to setCurrentTab, so 2 selects contacts; 99 is passed there too
	 * before the voice-message flow runs. The value 9 opens advanced settings for a result.
	 */
	private void CheckInitialTab(Intent intent) {
		int iTab = intent.getIntExtra("InitialTab", 0);
		if (iTab != 0 && iTab != 9) { // 9 = Advanced Settings, 99 = open Voice Message Dialog
			if (m_AlertDlg != null) { // Close any existing dialogs...
				m_AlertDlg.cancel(); // Close any existing dialogs...
			}
			
			mTabHost.setCurrentTab(iTab);
			Log.v(TAG, "mTabHost.setCurrentTab("+iTab+")");
			
		}
		
		if (iTab == 9) {
			Intent i = new Intent(GartezoApp.this, PageAdvancedSettings.class);
			startActivityForResult(i, MENU_SETTING_ID);
		} else if (iTab == 99) {
			
			boolean bExit = false;
			
			// When Receiver reports no login, it is sent a VOICE_MESSAGE text event instead, and
			// no dialog is shown.
			if (Receiver.getInstance().m_bLogin == false) {
				Receiver.getInstance().onReceiverText(Receiver.getInstance().VOICE_MESSAGE, null, 0, 1L);
				bExit = true;
			}
				
			if (bExit == false) {
				// A stored voice-message number is needed; when it is null or empty, only a toast
				// asking to set it is shown.
				if (Receiver.getInstance().mAppSetting.m_strVoiceMessage != null
						&& Receiver.getInstance().mAppSetting.m_strVoiceMessage.length() != 0) {
						AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
						builder1.setMessage(R.string.message_checkvoicemessage)
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

												// When the stack is missing or not registered, a
												// toast is shown and registration is requested
												// through Receiver.StateEvent, but the call below
												// still goes ahead without waiting.
												if ((Receiver.getInstance().mSipStack == null) || (Receiver.getInstance().mSipStack.isRegistered() == false)) {
													Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
													Receiver.getInstance().StateEvent(0, "startRegisterService");
												}
												
												// The boolean returned by dialogSelectOption is not
												// used here.
												dialogSelectOption(Receiver.getInstance().mAppSetting.m_strVoiceMessage);
											}
										})
								.setNegativeButton(android.R.string.no, new android.content.DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {} })
								.setTitle(R.string.btncall);
						AlertDialog alert1 = builder1.create();
						alert1.show();
						
				} else {
					Receiver.getInstance().displayToast(R.string.message_setvoicemessagenumber, Toast.LENGTH_SHORT);
				}
			}
		}
	}
	
	/**
	 * Set back to true as dialogSelectOption starts and to false when a StartCall fails. Dialog
	 * callbacks run after dialogSelectOption has returned, so only the branches that call StartCall
	 * directly can change the value this call returns.
	 */
	private boolean callSucceeded = true;
	
	/**
	 * Holds the chooser pick between tapping an item and pressing OK, and is reset to 0 as a
	 * chooser opens and after OK or No. The item preselected by setSingleChoiceItems(items, 1, ...)
	 * does not fire onClick, so callType stays 0 when the user presses OK without tapping. That is why
	 * every engine-call test also accepts callType == 0.
	 */
	private int callType = 0;	
	/**
	 * Chooses how to place a call to strNumber based on the NetworkCheck flag, after resetting
	 * both state fields. If the engine is null, the engine call is skipped and the result stays
	 * true. For example, flag 5 with an engine whose StartCall returns false gives false, while
	 * flags 1 to 4 return true at once.
	 */
	public boolean dialogSelectOption(final String strNumber){
		callType = 0;
		callSucceeded = true;
		
		NetworkCheck nc = new NetworkCheck();
		String flag = nc.isNetworkChecked(GartezoApp.this);
		
		// One builder for the chooser and one for the warning; an OK handler can show the warning
		// after the chooser has closed.
		final AlertDialog.Builder mCallDlg = new AlertDialog.Builder(this);
		final AlertDialog.Builder mWorningDlg = new AlertDialog.Builder(this);

		// flag from NetworkCheck picks the flow. "0" and "8" only toast. "1", "2" and "3" show a
		// chooser. "4" warns, then hands off to the system dialer. "5" and "7" call through the
		// engine at once. "6" calls through the engine, with a warning first only when
		// use_mobile_alert is false. Any other value does nothing and returns callSucceeded.
		if(flag.equals("0")){
			Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
		}else
		
		if(flag.equals("1")){
			final String[] items = new String[] {
								getString(R.string.AccessCall_Normal),
								getString(R.string.AccessCall_IPcall) };
			
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			// Index 1 is the IP call item here, which is why callType == 0 is handled as an IP call
			// below.
			mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))) {
						callType = 1;
					}
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_IPcall))) {									
						callType = 2; // 인터넷전화 강제접속
					}
					Log.i(TAG, "choice"+callType);
				}}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "==> con : "+ callType);
						if(callType == 1){
							mWorningDlg.setTitle(R.string.Notify_Worning)
									   .setMessage(R.string.AccessCall_worning)
									   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
									         public void onClick(DialogInterface dialog, int which) {	
									        	 AppSettings.m_bLocaloutgoing = true;
									        	 // Each # is encoded as %23 so that Uri.parse keeps
									        	 // it in the tel number rather than reading it as a
									        	 // fragment; for example, 123# becomes tel:123%23.
									        	 String strReplaceNumber = strNumber.replaceAll("#","%23");
									        	 // ACTION_CALL places the call directly, without a
									        	 // confirmation screen, and requires the CALL_PHONE
									        	 // permission.
									        	 Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strReplaceNumber));
									        	 startActivity(call);										
									        	}}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
												        public void onClick(DialogInterface dialog, int which) { 
												               dialog.cancel(); 
												        }}).show();
								
						} 
						if(callType == 2 || callType == 0 ){ // 인터넷 전화 사용
							if(Receiver.getInstance().engine() !=null)
							if( Receiver.getInstance().engine().StartCall(0,strNumber,false) == false )
								callSucceeded = false;
						}
														
						
						callType = 0;			 
					}}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
						// Resets callType so the next chooser starts clean, then starts GartezoApp
						// again.
						public void onClick(DialogInterface dialog, int which) { 
							callType = 0;
							Intent refresh = new Intent(GartezoApp.this, GartezoApp.class);
							startActivity(refresh);
						}});
			mCallDlg.show();

		}else
		
		if(flag.equals("2")){
			final String[] items = new String[] {
					getString(R.string.AccessCall_Normal),
					getString(R.string.AccessCall_Mobilecall) };
			
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			// Index 1 is the mobile call item here, so callType == 0 takes the mobile path below.
			mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))) {
						callType = 1;
					}
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall))) {									
						callType = 2;
					}
					Log.i(TAG, "choice"+callType);
				}}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "==> con : "+ callType);
						// In this chooser, Normal goes straight to the system dialer with no
						// warning dialog, unlike Normal under flag 1.
						if(callType == 1){
								             
								             	AppSettings.m_bLocaloutgoing = true;
								             	String strReplaceNumber = strNumber.replaceAll("#","%23");
								             	Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strReplaceNumber));
								         	startActivity(call);
						
						} 
						if(callType == 2 || callType == 0 ){

							// The warning appears only when use_mobile_alert is stored as false; a
							// missing key defaults to true and the call is made at once.
							if(AppSettings.mSettings.getBoolean("use_mobile_alert", true) == false){
								Log.i(TAG, "use_mobile_alert : false");
								mWorningDlg.setTitle(R.string.Notify_Worning)
								   .setMessage(R.string.AccessCall_Mworning)
								   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
								         public void onClick(DialogInterface dialog, int which) {	
								        	 if(Receiver.getInstance().engine() !=null)
								     			if( Receiver.getInstance().engine().StartCall(0,strNumber,false) == false )
								     			{
								     				Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
								     				callSucceeded = false;
								     			}
								     		}}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
											         public void onClick(DialogInterface dialog, int which) { 
											        	 // Pressing No on this warning starts GartezoApp
											        	 // again instead of only closing the dialog.
											        	 Intent refresh = new Intent(GartezoApp.this, GartezoApp.class);
											     		 startActivity(refresh);
											        
											        }}).show();
							        	 }else {
							        		Log.i(TAG, "use_mobile_alert : true");
								        	    if(Receiver.getInstance().engine() !=null)
								        	        if(Receiver.getInstance().engine().StartCall(0,strNumber,false) == false){
								        	        	Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
								     				    callSucceeded = false;
								        	        }    
								        	}
						}
														
						
						callType = 0;			 
					}}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							callType = 0;
							Intent refresh = new Intent(GartezoApp.this, GartezoApp.class);
							startActivity(refresh);
						}});
			mCallDlg.show();
					
			
		}else
			
		if(flag.equals("3")){
			final String[] items = new String[] {
					getString(R.string.AccessCall_Normal),
					getString(R.string.AccessCall_IPcall),
					getString(R.string.AccessCall_Mobilecall)
                    };
			
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			// Index 1 is the IP call item, matching the callType == 0 case in the OK handler.
			mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Normal))) {
						callType = 1;
					}
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_IPcall))) {									
						callType = 2; // 인터넷전화 강제접속
					}
					if (items[which].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall))) {									
						callType = 3; // Mobile전화 강제접속
					}
					Log.i(TAG, "choice"+callType);
				}}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "==> con : "+ callType);
						if(callType == 1){
							             
							             	AppSettings.m_bLocaloutgoing = true;
							             	String strReplaceNumber = strNumber.replaceAll("#","%23");
							             	Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strReplaceNumber));
							         	startActivity(call);
						
						} 
						if(callType == 2 || callType == 0 ){ // 인터넷 전화 사용
							if(Receiver.getInstance().engine() !=null)
							if( Receiver.getInstance().engine().StartCall(0,strNumber,false) == false )
								callSucceeded = false;
						}
						// callType 3 starts the same StartCall(0, strNumber, false) as the IP call case.
						if(callType == 3 ){ // connect MobileNetwork
							if(Receiver.getInstance().engine() !=null)
									if( Receiver.getInstance().engine().StartCall(0,strNumber,false) == false )
										callSucceeded = false;
						}
														
						
						callType = 0;			 
					}}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							callType = 0;
							Intent refresh = new Intent(GartezoApp.this, GartezoApp.class);
							startActivity(refresh);
						}});
			mCallDlg.show();
			
		}else
		
		if(flag.equals("4")){
			// No chooser here: the warning leads straight to the system dialer, with # encoded the
			// same way as in the other branches.
			mWorningDlg.setTitle(R.string.Notify_Worning)
			.setMessage(R.string.AccessCall_worning)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
			         public void onClick(DialogInterface dialog, int which) {	
			             AppSettings.m_bLocaloutgoing = true;
			             String strReplaceNumber = strNumber.replaceAll("#","%23");
			             Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strReplaceNumber));
			         	startActivity(call);
			         	
			      }}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
			               public void onClick(DialogInterface dialog, int which) { 
			                  dialog.cancel(); 
			          }}).show();
			
			
		}else
		
		if(flag.equals("5")){
			
			// 인터넷전화 강제접속
			if(Receiver.getInstance().engine() !=null)
		    if( Receiver.getInstance().engine().StartCall(0,strNumber,false) == false )
		    	callSucceeded = false;
			}else
			
		if(flag.equals("6")){
										
					// Same use_mobile_alert rule as the mobile branch under flag 2, but without a
					// chooser first.
					if(AppSettings.mSettings.getBoolean("use_mobile_alert", true) == false){
						 Log.i(TAG, "use_mobile_alert : false");
						mWorningDlg.setTitle(R.string.Notify_Worning)
						   .setMessage(R.string.AccessCall_Mworning)
						   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
						         public void onClick(DialogInterface dialog, int which) {	
						        	 if(Receiver.getInstance().engine() !=null)
						     			if( Receiver.getInstance().engine().StartCall(0,strNumber,false) == false )
						     			{
						     				Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);
						     				callSucceeded = false;
						     			}
						     			 
						     		}}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
									         public void onClick(DialogInterface dialog, int which) { 
									        	 Intent refresh = new Intent(GartezoApp.this, GartezoApp.class);
									     		 startActivity(refresh);
									        
									        }}).show();
				        	 }else {
				        		 Log.i(TAG, "use_mobile_alert : true");
					        		if(Receiver.getInstance().engine() !=null)	
					        	        if(Receiver.getInstance().engine().StartCall(0,strNumber,false) == false)
					        	        {
					        	        	// Only this branch and the matching ones under flag 2
					        	        	// show the WrongNumber toast on failure; flags 1, 3, 5
					        	        	// and 7 only record the failure in callSucceeded.
					        	        	Receiver.getInstance().displayToast(getString(R.string.WrongNumber), Toast.LENGTH_SHORT);	
					     				    callSucceeded = false;
					        	        } 
					        	}
		}else
			
		if(flag.equals("7")){
			
			// 인터넷전화 강제접속
			if(Receiver.getInstance().engine() !=null)
		    if( Receiver.getInstance().engine().StartCall(0,strNumber,false) == false )
		    	callSucceeded = false;
		}else	
		if(flag.equals("8")){
			// Same toast as flag 0.
			Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
			
		}	
		// Read right after any dialog is shown, before any of its callbacks have run.
		return callSucceeded;
	}
	
	
}
