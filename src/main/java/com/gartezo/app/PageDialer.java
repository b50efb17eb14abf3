/*
 * Shows a dial pad with a digit field above a list of recent calls, filters that list against the
 * typed digits on a worker thread, and places calls or opens SMS and contact screens. Typing posts
 * a delayed MSG_RELOADLIST to m_clsHandler, and reloadList starts at most one worker at a time.
 * The worker refills mCallsList from the call log, then from the app's contacts, then from the
 * phone's address book, and posts messages back so the adapter and the progress circle change on
 * the main thread. The Receiver singleton supplies registration state, the call engine and toasts,
 * and it reaches this screen through setStateEvent between onCreate and onDestroy. Every call goes
 * through dialogSelectOption, which picks its path from the code NetworkCheck returns.
 */
package com.gartezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.app.settings.PageAdminSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.BulletedCallsListAdapter;
import com.gartezo.common.CallsListItem;
import com.gartezo.common.DialerStateEvent;
import com.gartezo.common.HangulUtils;
import com.gartezo.common.PhoneType;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements DialerStateEvent so Receiver can push hint text through setStateEvent, and is itself
 * the click listener for every dial-pad button that initDialScreen wires.
 */
public class PageDialer extends Activity implements View.OnClickListener,DialerStateEvent {
	private static final String TAG = "PageDialer";
	
	/**
	 * Gates playTone: DTMF is sent to the engine only while this is true and the engine exists.
	 */
	private boolean mDTMFToneEnabled = true;
    private EditText mEditTextDigits = null;
    /**
     * Rotation and dialer height from the last CheckOrientationHeight call that acted; a check
     * that sees the same pair changes nothing.
     */
    private int mOri = 0;
    private int mHeight = 0;
    private TextView mTvState = null; // one new call state display line
    private RelativeLayout mDialerLayout = null;
    /**
     * Item ids for the call-list context menu; applyMenuChoice switches on them.
     */
    public static final int MENU_CALL_ID        = 12;
    public static final int MENU_WRITESMS_ID    = 13;
    public static final int MENU_VIEWADDCONTACT_ID  = 14;
    public static final int MENU_DELETE_ID      = 15;    
    public static final int MENU_DELETEALL_ID   = 16;
    
    /**
     * Filled by the reload worker, cleared at the start of doReloadList, and handed to the adapter
     * by MSG_REFRESHLIST; the item-click and context-menu handlers index it by list position.
     */
    private ArrayList<CallsListItem> mCallsList = new ArrayList<CallsListItem>();
    private ProgressBar mProgressBar = null;
    private LinearLayout mllProgcircle = null;
    /**
     * False until the digit field's first touch-down; until then the field is not focusable in
     * touch mode, and after it the field stays focusable.
     */
    private boolean mIsNew = false;
    private int m_iDigitsLength = 0; 
    /**
     * First callable number kept by the latest reload pass, skipping ones equal to anonymous or
     * wakeup ignoring case. A call tap on an empty field copies it into the field. Each pass
     * resets it to null before reading.
     */
    private String m_strFirstNumber = null;
    protected String strNumber;
    /**
     * Hint for the empty digit field; setStateEvent stores it, and MSG_SETHINT and onTextChanged
     * apply it.
     */
    private String m_strHint = "";
    private Handler m_clsHandler = null;
    /**
     * What codes for m_clsHandler. Worker code only posts these, so every view change they cause
     * runs on the main thread.
     */
    final int MSG_REFRESHLIST = 1;
    final int MSG_SHOWPROGRESS = 2;
    final int MSG_HIDEPROGRESS = 3;
    final int MSG_RELOADLIST = 4;
    final int MSG_SETHINT = 5;
    final int MSG_REPOSITIONDIALER = 6;
    final int MSG_ENABLESIPCALLBUTTON = 7;
    
    BulletedCallsListAdapter itla = null;
    /**
     * Set when a reload is asked for while the worker runs; the worker's finally block clears it
     * and posts MSG_RELOADLIST.
     */
    private boolean bReloadList = false;
    /**
     * Set on every text change and cleared once any call-log row is kept, so the contact searches
     * run only for new digits that matched nothing in the call log.
     */
    private boolean bReloadListAddr = false;
    /**
     * This screen's worker; reloadList checks it before starting another.
     */
    private Thread t = null;
	private Button mBtnDialer = null;
	/**
	 * Rows added by the current reload; each search loop stops reading once it reaches 256.
	 */
	private int m_iListCount = 0;
    /**
     * Cursor the worker is reading; each pass closes it and sets it back to null.
     */
    private Cursor C = null;
    
    /**
     * Keypad height band for densities above medium: CheckOrientationHeight hides the keypad when
     * the dialer height lies strictly between these two.
     */
    private static final int DIALERHEIGHT_MIN = 178;
    private static final int DIALERHEIGHT_MAX = 520;

    
    /**
     * Button id to character. Its key set also drives the listener loop in initDialScreen, so a
     * button onClick should handle needs an entry here.
     */
    private static final HashMap<Integer, Character> mDialMap = new HashMap<Integer, Character>();
    
    /**
     * Button id to the key code keyPressed feeds into the digit field.
     */
    private static final HashMap<Integer, Integer> mKeyCodeMap = new HashMap<Integer, Integer>();
    
    /**
     * Digit character to the matching ToneGenerator DTMF constant.
     */
    private static final HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();
    
    /**
     * Holds each view in turn while initDialScreen attaches the click listener.
     */
    private View button;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int densityDpi = 0;
        
        WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		densityDpi = dm.densityDpi;
		Log.v(TAG,"densityDpi1 = " + densityDpi);
		
		// Layout chosen by screen density: low and medium both get pagedialer2, anything above
		// medium gets pagedialer.
		if (densityDpi <= DisplayMetrics.DENSITY_LOW)
		{
		   setContentView(R.layout.pagedialer2);
		   Log.v(TAG,"densityDpi1 QVGA = " + densityDpi);
		}
		else if (densityDpi > DisplayMetrics.DENSITY_LOW && densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
		{
			setContentView(R.layout.pagedialer2);
			Log.v(TAG,"densityDpi1 HVGA = " + densityDpi);
		}
		else
		{
			setContentView(R.layout.pagedialer);
			Log.v(TAG,"densityDpi1 WVGA over = " + densityDpi);
		}
		// Must follow setContentView, because it looks up mEditTextDigits, mListView, mTvState and
		// the dial buttons that the rest of onCreate uses.
		initDialScreen();
		
        m_btnDelete = (ImageButton) findViewById(R.id.dialdel_button);
        // A long press on delete vibrates for 20 ms and clears the whole field, while a short tap
        // removes one character through onClick.
        m_btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(20);
                
                mEditTextDigits.setText("");
                return true;
			}        	
        });
        
        // The circle and its wrapper layout are switched together by MSG_SHOWPROGRESS and
        // MSG_HIDEPROGRESS; mBtnDialer is the call button that onClick disables.
        mProgressBar = (ProgressBar) findViewById(R.id.progcircle);
        mllProgcircle = (LinearLayout) findViewById(R.id.llProgcircle);
        mBtnDialer = (Button)findViewById(R.id.dialsipcall_button);
        
        // Long press on 0 inserts a plus sign through mLongClickListener.
        findViewById(R.id.dial0_button).setOnLongClickListener(mLongClickListener);

        // Tapping a row replaces the digits with that row's number, which fires onTextChanged and
        // so schedules a new search for that number.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				CallsListItem list = mCallsList.get(position);
				mEditTextDigits.setText(null);
                mEditTextDigits.append(list.getNumber());
			}
		});
        
        // The row position indexes mCallsList directly, so the list must match the adapter's
        // order.
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				CallsListItem list = mCallsList.get(info.position);
				String strNumber = list.getNumber();
				String strTitle = strNumber;
				
				// The header prefers the contact's name with the number in brackets; with no
				// contact it is the number, bracketed with the row's display name when that is
				// non-empty. Example: no contact, number 1234 and display name Office give
				// 1234(Office).
				PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(list.getNumber());
				if( clsPhoneType != null )
				{
					strTitle = clsPhoneType.getName();
					strNumber = list.getNumber();
				}
				else
				{
					strTitle = list.getNumber();
					strNumber = list.getDisplayName();
				}
				
				// Rows of an anonymous caller get only a toast and an empty context menu.
				if (strTitle.equals(getString(R.string.anonymous)) ) {
					Log.v(TAG, "Address setOnCreateContextMenuListener 2");
	            	Receiver.getInstance().displayToast(getString(R.string.message_Phone_Not_Info), Toast.LENGTH_LONG);
				}
            	else {            		
            		if( strNumber != null && strNumber.length() > 0 )
    				{
    					strTitle += "(" + strNumber + ")";
    				}
    				menu.setHeaderTitle( strTitle );
    				
    				menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);                        
                    menu.add(0, MENU_WRITESMS_ID, 0, R.string.writemsg);
                    menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact);
    				menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete );
    				menu.add(0, MENU_DELETEALL_ID, 0, R.string.btnDeleteAll );
            	}
				
			}
		});
        
        mEditTextDigits.addTextChangedListener( new TextWatcher(){ 
            public void afterTextChanged(Editable arg0 ) { 
            } 

            public void beforeTextChanged(CharSequence s, int start, int count,    int after){ 
            } 

            public void onTextChanged(CharSequence s, int start, int before,  int count){ 
            	Log.i(TAG, "prinelio onTextChanged");
            	if (mEditTextDigits != null) {
            		// An empty field shows the hint at size 18; any text switches the size to 35.
            		if (mEditTextDigits.getText().toString().length() == 0) {
                		mEditTextDigits.setHint(m_strHint);
                		mEditTextDigits.setTextSize(18);
                	}
                	else {
                		if (mEditTextDigits.getTextSize() != 35) {
                			mEditTextDigits.setTextSize(35);
                		}
                	}
            		
            		// search again once typing has paused
            		bReloadListAddr = true;
    				// Removing the pending message first means the search runs 2000 ms after the
    				// last change: typing 1, 2 and 3 half a second apart gives one reload, about 2
    				// s after the 3.
    				m_clsHandler.removeMessages( MSG_RELOADLIST );
            		m_clsHandler.sendEmptyMessageDelayed( MSG_RELOADLIST, 2000 );
            		
                	m_iDigitsLength = StringLength( mEditTextDigits.getText().toString() );
                }
            } 
        }); 
        
        // The touch listener below makes the field focusable on its first touch-down. It returns
        // false, so the field still handles the touch as usual.
        if (mIsNew == false) {
        	mEditTextDigits.setFocusableInTouchMode(false);
        }
        
        mEditTextDigits.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		Log.v(TAG, "setOnTouchListener -------");
        		boolean retValue = false;
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            		if (mIsNew == false) {
            			mEditTextDigits.setFocusableInTouchMode(true);
            			mIsNew = true;
            		}
            	}
        		
        		return retValue;
        	}
        });
        
        // Starts at hint size, showing the notification text Receiver holds.
        mEditTextDigits.setTextSize(18);
        mEditTextDigits.setHint(Receiver.getInstance().m_strNotifyText);
        
        // Tapping the status line asks Receiver to show its state list for this activity.
        mTvState.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v){
                Receiver.getInstance().showListState(PageDialer.this);
        	}
        });
        
        mTvState.setVisibility(TextView.GONE);
        // Registers this activity for setStateEvent callbacks; onDestroy passes null to end them.
        Receiver.getInstance().defineDialerStateEvent( this );
        // Made on the main thread, so all messages posted by the worker or by listeners are
        // handled there. The listeners above only fire after onCreate returns, once this exists.
        m_clsHandler = new Handler() {
	        @Override
	         public void handleMessage(Message msg) {
	    		 switch( msg.what )
	    		 {
	    		 case MSG_REFRESHLIST:
	    			 Log.v(TAG,"--> MSG_REFRESHLIST");
	    			 // The adapter is re-set after setListItems so the list view rebinds to the
	    			 // refilled mCallsList.
	    			 itla.setListItems( mCallsList );
	    			 mListView.setAdapter( itla );
	    			 Log.v(TAG,"<-- MSG_REFRESHLIST");
	    			 break;
	    		 // The list is made INVISIBLE rather than GONE, so its place in the layout is kept
	    		 // while the circle shows.
	    		 case MSG_SHOWPROGRESS:
	    			 mListView.setVisibility(View.INVISIBLE);
	    			 mProgressBar.setVisibility( View.VISIBLE );
	    			 mllProgcircle.setVisibility( View.VISIBLE );
	    			 break;
	    		 case MSG_HIDEPROGRESS:
	    			 mListView.setVisibility(View.VISIBLE);
	    			 mProgressBar.setVisibility( View.INVISIBLE );
	    			 mllProgcircle.setVisibility( View.INVISIBLE );
	    			 break;
	    			 
	    		 case MSG_RELOADLIST:
	    			 reloadList();
	    			 break;
	    		 // Sets the hint and clears the digits; the cleared text fires onTextChanged and
	    		 // schedules a new search.
	    		 case MSG_SETHINT:
	    			 Log.v(TAG,"--> MSG_SETHINT");
	    			 if ( mEditTextDigits != null )
	    			 {
	    				 Log.v(TAG,"--> MSG_SETHINT if (mEditTextDigits != null) = " + String.valueOf(mEditTextDigits) );
	    				 mEditTextDigits.setHint( m_strHint );
	    				 mEditTextDigits.setText( null );    				 
	    			 }
	    			 break;
	    		 // Reads the current rotation and dialer height and lets CheckOrientationHeight
	    		 // decide whether the keypad fits.
	    		 case MSG_REPOSITIONDIALER:
	    			 {
		    			 int iOri = getWindowManager().getDefaultDisplay().getOrientation();
		    			 int iHeight = mDialerLayout.getHeight();
		    			 CheckOrientationHeight( iOri, iHeight); 
	    			 }
	    			 break;
	    		 // Queued with a delay after the call button is disabled; removeMessages drops
	    		 // other queued copies so the button is enabled once.
	    		 case MSG_ENABLESIPCALLBUTTON:
	    			 removeMessages(MSG_ENABLESIPCALLBUTTON);
	    			 mBtnDialer.setEnabled(true);
	    			 break;
	    		 }
	         }
        };       
        
        // Each scroll event replaces the pending MSG_REPOSITIONDIALER, so a burst of callbacks
        // collapses into about one layout check 1 ms after the last.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				m_clsHandler.removeMessages(MSG_REPOSITIONDIALER);
				m_clsHandler.sendEmptyMessageDelayed(MSG_REPOSITIONDIALER, 1);
			}
		});
        // Marks the call log changed so the first onResume schedules a full reload. The adapter is
        // made here, before the handler can process any MSG_REFRESHLIST.
        GartezoDbAdapter.m_bChangedCallLog1 = true;
        itla = new BulletedCallsListAdapter( this, R.layout.calls_item_dialer );
    }
    
    // counts characters above U+00FF as two
    private int StringLength(final String strArg )
	{
		// Each char below 256 adds 1 and any other adds 2: "a1" gives 2, while "a" followed by
		// U+AC00 gives 3. A null argument throws NullPointerException from length().
		int len = 0;
		int end = strArg.length();
		for(int i = 0; i < end; i++ ) {
			if( strArg.charAt(i) < 256 ) {
				len++;
			} else {
				len = len + 2;
			}
		}
		return len;
	}
    
    private int nCallCount = 0;
    /**
     * Choice in the call dialog: 0 when no item has been tapped, 1 for the AccessCall_Normal item,
     * 2 for the other item; reset to 0 after each answer.
     */
    private int callType = 0;
    private boolean callSucceeded = true;
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Detaches from Receiver so state events no longer arrive here, and marks the call log
    	// changed so a new instance reloads in its onResume.
    	Receiver.getInstance().defineDialerStateEvent( null );
    	GartezoDbAdapter.m_bChangedCallLog1 = true;
    	
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.v(TAG,"onCreateOptionsMenu()" );

		// Only the About item carries an intent, so choosing it starts PageAbout; the other three
		// carry only GartezoApp's ids and an icon.
		menu.add(0, GartezoApp.MENU_ABOUT_ID, 0, R.string.menuAbout).setIcon(android.R.drawable.ic_menu_info_details)
				.setIntent(new Intent(this, PageAbout.class));
		menu.add(0, GartezoApp.MENU_CLOSE_ID, 0, R.string.menuExit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, GartezoApp.MENU_REGISTER_ID, 0, R.string.menuRegister).setIcon(android.R.drawable.ic_menu_call);
		menu.add(0, GartezoApp.MENU_SETTING_ID, 0, R.string.menuSetting).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// applyMenuChoice ends every case with return false, so the item is then also passed to
		// super.
		if (applyMenuChoice(item)) {
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private boolean applyMenuChoice(MenuItem item) {
		// All items act on the row the menu was opened for, found in mCallsList by its list
		// position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		CallsListItem list = mCallsList.get(info.position);
		String strNumber = list.getNumber();
		long lRowId = list.getRowId();
		String str;
		
		switch (item.getItemId()) {
		// When not registered, a toast and a registration request come first, but the call options
		// dialog still opens.
		case MENU_CALL_ID:
			if (Receiver.getInstance().mSipStack == null ||
					Receiver.getInstance().mSipStack.isRegistered() == false)
			   {
			   		Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
			   		Receiver.getInstance().StateEvent(0,"startRegisterService");
			   }
    		
    		dialogSelectOption(strNumber);
			break;
		// SMS needs registration: without it only the toast and registration request happen.
		// Dashes are stripped, so 12-34 becomes 1234; a null number falls back to
		// AppSettings.m_strCallForwardNumber.
		case MENU_WRITESMS_ID:
			if (Receiver.getInstance().mSipStack == null ||
					Receiver.getInstance().mSipStack.isRegistered() == false) {
				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
			   	Receiver.getInstance().StateEvent(0,"startRegisterService");
			}
			else {
				Intent newIntent = new Intent(this, PageSMSWrite.class);
            	if( strNumber != null )
            		newIntent.putExtra("number", strNumber.replace("-", "") );
            	else			
            		newIntent.putExtra( "number", AppSettings.m_strCallForwardNumber );
            	startActivity(newIntent);
            	break;
			}        	
			break;
		// A number known to the contacts store opens that contact's view by row id; otherwise the
		// contact adder opens with the number filled in.
		case MENU_VIEWADDCONTACT_ID:
			PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(strNumber);
			if( clsPhoneType != null )
			{
				Intent intent = new Intent(this, PageContactsView.class);
				intent.putExtra("rowid", clsPhoneType.getRowId());
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this, PageContactAdder.class);
				intent.putExtra("number", list.getNumber());
				startActivity(intent);
			}
			
			
			break;
		// Deletes the one call row by its row id, then reloads; if a worker is running, reloadList
		// defers the reload until it ends.
		case MENU_DELETE_ID:
			DatabaseManager.engine(null).deleteCalls(lRowId);						
			reloadList();
			break;
		// Delete-all asks first; the dialog cannot be dismissed by back or outside taps, and only
		// OK deletes every row and reloads.
		case MENU_DELETEALL_ID:
			str = getString(R.string.message_confirmdeleteall);			
        	
        	AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
    		builder2.setMessage(str)
    		       .setCancelable(false)
    		       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   DatabaseManager.engine(null).deleteAllCalls();							   
    		        	   reloadList();
    		           }
    		       })
    		       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       }).setTitle(android.R.string.dialog_alert_title);
    		AlertDialog alert2 = builder2.create();
    		alert2.show();			
			break;
		}
		
		return false;
	}

    /**
     * Enables the call button now and drops any queued MSG_ENABLESIPCALLBUTTON, so no delayed
     * enable follows.
     */
    public void EnableSipCallButton()
    {
    	m_clsHandler.removeMessages(MSG_ENABLESIPCALLBUTTON);
    	mBtnDialer.setEnabled(true);
    }
	
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dial1_button:
            case R.id.dial2_button:
            case R.id.dial3_button:
            case R.id.dial4_button:
            case R.id.dial5_button:
            case R.id.dial6_button:
            case R.id.dial7_button:
            case R.id.dial8_button:
            case R.id.dial9_button:
            case R.id.dialstar_button:
            case R.id.dial0_button:
            case R.id.dialpound_button:
                // The twelve dial keys send a DTMF tone for their character to the engine, then
                // feed their key code into the digit field.
                playTone(mDialMap.get(v.getId()));
                keyPressed(mKeyCodeMap.get(v.getId()));                    
                break;
            // A tap deletes one character through KEYCODE_DEL; the long-press handler clears all.
            case R.id.dialdel_button:
            	keyPressed(KeyEvent.KEYCODE_DEL);
            	break;
                
            case R.id.dialsms_button:
            	// Opens the SMS writer with the field's digits as typed, possibly empty; when not
            	// registered it only shows the login toast and asks Receiver to start registering.
            	if (Receiver.getInstance().mSipStack == null ||
            			Receiver.getInstance().mSipStack.isRegistered() == false)
 				   {
 				   		Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
 				   		Receiver.getInstance().StateEvent(0,"startRegisterService");
 				   		break;
 				   }
            	{
            		Intent newIntent = new Intent(PageDialer.this, PageSMSWrite.class);
                    newIntent.putExtra("number", mEditTextDigits.getText().toString());
                    startActivity(newIntent);
            	}
            	                
                break;
            case R.id.dialsipcall_button:
            	// Disabled at once so repeated taps cannot start the call flow twice. Most
            	// branches below post a delayed MSG_ENABLESIPCALLBUTTON of 500, 2000 or 5000 ms,
            	// and onResume and EnableSipCallButton also enable it again.
            	mBtnDialer.setEnabled(false);
            	Vibrator vibrator1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator1.vibrate(20);
            	Log.v(TAG,"Callee=" + mEditTextDigits.getText().toString() );
            	
            	// Typing *#747 and pressing call opens PageAdminSettings instead of dialing, after
            	// clearing the field.
            	if ((mEditTextDigits.getText().toString().equalsIgnoreCase("*#747"))) {
                    mEditTextDigits.setText(null);

                    Intent prinelioManager = new Intent(PageDialer.this, PageAdminSettings.class);
                    Log.v(TAG, "startActivity(PageAdminSettings)");
                    startActivity(prinelioManager);
                    break;
            	}
            	else if ( mEditTextDigits.getText().toString().length() == 0) {
					try
					{
                		if ( m_strFirstNumber != null )
                		{
                			mEditTextDigits.setText( null );
                			mEditTextDigits.append( m_strFirstNumber );
                			m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 500);
                		}
                		else
                		{
                			mEditTextDigits.setHint( getString( R.string.please_enter_phonenumber ) );
                			mEditTextDigits.setTextSize( 18 );
                			m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);
                		}
                	}
                	catch( Exception e )
                	{
                		m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);
                		Log.e(TAG, "mEditTextDigits.append exception" );
                	}
                	break;
                }
                
                boolean nResult = true;
                
                // The options dialog opens before the registration check, so it also appears when
                // not registered; nResult reflects only a StartCall that failed before
                // dialogSelectOption returned.
                if (mEditTextDigits.getText().toString().length() != 0) {
                	nResult = dialogSelectOption(mEditTextDigits.getText().toString());
                	Log.i(TAG, "nResult = "+ nResult);                    	
                }
                
                // Re-enable delay: 2000 ms when registered with an engine, 5000 ms after the login
                // toast and registration request otherwise.
                if (Receiver.getInstance().mSipStack != null &&
     				   Receiver.getInstance().mSipStack.isRegistered() && Receiver.getInstance().engine() != null)
     			{
      				if (Receiver.getInstance().engine() != null && nResult == false) {                    		
      					m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);
      					break;
      				}
      				else {                    		
      					if (Receiver.getInstance().engine() == null) {
      						Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
                            Receiver.getInstance().StateEvent(0,"startRegisterService");                    		
      					}                    		
                        m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);
                        break;
      				}                    				
      			}
      			else
     			{
      				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
                    Receiver.getInstance().StateEvent(0,"startRegisterService");
                    m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 5000);
                    break;
     			}
            // Toggles the keypad table; the next CheckOrientationHeight that sees a new rotation
            // or height may set it again.
            case R.id.dialkeypad_button:
            	TableLayout tl = (TableLayout) findViewById(R.id.TableLayout01);
            	if (tl.isShown()) {
            		tl.setVisibility(View.GONE);
            	}
            	else {
            		tl.setVisibility(View.VISIBLE);
            	}
            	break;
            default:
                break;
        }
	}
	
	/**
	 * Returning true for 0 consumes the long press, so the normal click and its 0 do not follow;
	 * other buttons return false and keep their regular click.
	 */
	View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                case R.id.dial0_button: {
                    appendDigit('+');
                    return true;
                }
                
                default: {
                    return false;
                }
            }
        }
    };
	
	public void initDialScreen() {
		mEditTextDigits = (EditText)findViewById(R.id.dial_edittext);
	    
		// The maps are static and refilled with the same keys on each call, so a second instance
		// only overwrites equal entries.
		mDialMap.put(R.id.dial1_button, '1');
	    mDialMap.put(R.id.dial2_button, '2');
	    mDialMap.put(R.id.dial3_button, '3');
	    mDialMap.put(R.id.dial4_button, '4');
	    mDialMap.put(R.id.dial5_button, '5');
	    mDialMap.put(R.id.dial6_button, '6');
	    mDialMap.put(R.id.dial7_button, '7');
	    mDialMap.put(R.id.dial8_button, '8');
	    mDialMap.put(R.id.dial9_button, '9');
	    mDialMap.put(R.id.dial0_button, '0');
	    mDialMap.put(R.id.dialpound_button, '#');
	    mDialMap.put(R.id.dialstar_button, '*');        
	    // These four entries exist so the listener loop below wires the function buttons too;
	    // onClick reads the map only for the twelve dial keys.
	    mDialMap.put(R.id.dialdel_button, (char) 0x3c); // delete        
	    mDialMap.put(R.id.dialsms_button, (char) 0x5b); // SMS
	    mDialMap.put(R.id.dialsipcall_button, (char) 0x26); // phone
	    mDialMap.put(R.id.dialkeypad_button, (char) 0x5d);
	    
	    mKeyCodeMap.put(R.id.dial1_button, KeyEvent.KEYCODE_1);
	    mKeyCodeMap.put(R.id.dial2_button, KeyEvent.KEYCODE_2);
	    mKeyCodeMap.put(R.id.dial3_button, KeyEvent.KEYCODE_3);
	    mKeyCodeMap.put(R.id.dial4_button, KeyEvent.KEYCODE_4);
	    mKeyCodeMap.put(R.id.dial5_button, KeyEvent.KEYCODE_5);
	    mKeyCodeMap.put(R.id.dial6_button, KeyEvent.KEYCODE_6);
	    mKeyCodeMap.put(R.id.dial7_button, KeyEvent.KEYCODE_7);
	    mKeyCodeMap.put(R.id.dial8_button, KeyEvent.KEYCODE_8);
	    mKeyCodeMap.put(R.id.dial9_button, KeyEvent.KEYCODE_9);
	    mKeyCodeMap.put(R.id.dial0_button, KeyEvent.KEYCODE_0);
	    mKeyCodeMap.put(R.id.dialpound_button, KeyEvent.KEYCODE_POUND);
	    mKeyCodeMap.put(R.id.dialstar_button, KeyEvent.KEYCODE_STAR);        
	    mKeyCodeMap.put(R.id.dialdel_button, KeyEvent.KEYCODE_DEL); // delete
	    
	    mToneMap.put('1', ToneGenerator.TONE_DTMF_1);
	    mToneMap.put('2', ToneGenerator.TONE_DTMF_2);
	    mToneMap.put('3', ToneGenerator.TONE_DTMF_3);
	    mToneMap.put('4', ToneGenerator.TONE_DTMF_4);
	    mToneMap.put('5', ToneGenerator.TONE_DTMF_5);
	    mToneMap.put('6', ToneGenerator.TONE_DTMF_6);
	    mToneMap.put('7', ToneGenerator.TONE_DTMF_7);
	    mToneMap.put('8', ToneGenerator.TONE_DTMF_8);
	    mToneMap.put('9', ToneGenerator.TONE_DTMF_9);
	    mToneMap.put('0', ToneGenerator.TONE_DTMF_0);

	    // Pound maps to TONE_DTMF_P and star to TONE_DTMF_S, the ToneGenerator constants for those
	    // keys.
	    mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
	    mToneMap.put('*', ToneGenerator.TONE_DTMF_S);
	    
	    // All sixteen ids in mDialMap, twelve dial keys and four function buttons, get this
	    // activity as their click listener.
	    for (int viewId : mDialMap.keySet()) {
	              button = findViewById(viewId);
	              button.setOnClickListener(this);
	     }
	    
	    // Found here so that onCreate can attach its listeners to them right after this returns.
	    mListView = (ListView)findViewById(R.id.callslist);
	    mTvState = (TextView)findViewById(R.id.statusbar);
	    mDialerLayout = (RelativeLayout)findViewById(R.id.DialerLayout);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Drops a pending typed-search reload while the screen is hidden; a worker already running
		// finishes. onResume posts a new one only when the call log is marked changed.
		m_clsHandler.removeMessages(MSG_RELOADLIST);		
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// A changed call log is reloaded after 100 ms. Otherwise the current list is only rebound,
    	// unless a worker is still filling it: the worker rebinds it when it ends.
    	if( GartezoDbAdapter.m_bChangedCallLog1 == true )
    	{
    		m_clsHandler.removeMessages(MSG_RELOADLIST);
    		m_clsHandler.sendEmptyMessageDelayed(MSG_RELOADLIST, 100);
    	}
    	else if( t == null || t.isAlive() == false )
    	{
    		sendMessage( MSG_REFRESHLIST, 0, 0 );
    	}
    	// Clears any lingering pressed look and enables the call button, dropping a queued delayed
    	// enable.
    	mBtnDialer.setPressed(false);
    	m_clsHandler.removeMessages(MSG_ENABLESIPCALLBUTTON);
    	mBtnDialer.setEnabled(true);
    }
    
    private void initSensor() {
    }
    
    
    
	private void CheckOrientationHeight(int iOri, int iHeight)
	{
		// Acts only when the rotation or height differs from the values it last acted on, so
		// repeated scroll-driven checks cost little.
		if (mOri != iOri || mHeight != iHeight) {
			mOri = iOri;
			mHeight = iHeight;
			
			TableLayout tl = (TableLayout)findViewById(R.id.TableLayout01);
			ImageButton btnKeyPad = (ImageButton)findViewById(R.id.dialkeypad_button);
			
			Log.v(TAG, "mHeight=" + mHeight);
			Log.v(TAG, "mOri=" + mOri);
			
			int densityDpi = 0;
			
			WindowManager wm = getWindowManager();
			Display d = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm);
			densityDpi = dm.densityDpi;
			Log.v(TAG,"densityDpi1 = " + densityDpi);
			
			// Per density, the keypad and its toggle button show unless the screen is at
			// ROTATION_90 or the height lies strictly inside a band: low 52 to 203, medium 121 to
			// 324, above medium DIALERHEIGHT_MIN to DIALERHEIGHT_MAX. Example above medium: height
			// 300 hides them, 520 or 150 shows them.
			if (densityDpi <= DisplayMetrics.DENSITY_LOW)
			{
				if(mOri != Surface.ROTATION_90 && (mHeight >= 203 || mHeight <= 52)) {
					Log.v(TAG, "KEYPAD VISIBLE 1");   
					tl.setVisibility(View.VISIBLE);
					btnKeyPad.setVisibility(View.VISIBLE);
				}
				else {
					Log.v(TAG, "KEYPAD GONE 1");
					tl.setVisibility(View.GONE);
					btnKeyPad.setVisibility(View.GONE);
				}
			}
			else if (densityDpi > DisplayMetrics.DENSITY_LOW && densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
			{
				if(mOri != Surface.ROTATION_90 && (mHeight >= 324 || mHeight <= 121)) {
					Log.v(TAG, "KEYPAD VISIBLE 2");   
					tl.setVisibility(View.VISIBLE);
					btnKeyPad.setVisibility(View.VISIBLE);
				}
				else {
					Log.v(TAG, "KEYPAD GONE 2");
					tl.setVisibility(View.GONE);
					btnKeyPad.setVisibility(View.GONE);
				}
			}
			else
			{
				if(mOri != Surface.ROTATION_90 && (mHeight >= DIALERHEIGHT_MAX || mHeight <= DIALERHEIGHT_MIN )) {
					Log.v(TAG, "KEYPAD VISIBLE 3");   
					tl.setVisibility(View.VISIBLE);
					btnKeyPad.setVisibility(View.VISIBLE);
				}
				else {
					Log.v(TAG, "KEYPAD GONE 3");
					tl.setVisibility(View.GONE);
					btnKeyPad.setVisibility(View.GONE);
				}
			}

		}
		
	}
	
	private int getScreenOrientation()
	{
		Display getOrient = getWindowManager().getDefaultDisplay();
		int orientation = getOrient.getOrientation();
		return orientation;
	}
	
    private void keyPressed(int keyCode) {
    	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(20);

		if (mEditTextDigits.getText().toString().length() == 0) {
			mEditTextDigits.setText(null);
		}		
		
    	// A synthetic ACTION_DOWN lets the EditText insert the digit, or remove a character for
    	// KEYCODE_DEL, as for a hardware key; the change fires onTextChanged and so a delayed
    	// search.
    	KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mEditTextDigits.onKeyDown(keyCode, event);
    }
    
    /**
     * Appends to the field's Editable directly, so no tone or vibration plays; the change still
     * fires onTextChanged.
     */
    void appendDigit(char digit) {
        mEditTextDigits.getText().append(digit);
    }
    
    /**
     * The Character from mDialMap is unboxed into tone; it is sent as a one-character string, and
     * nothing happens while tones are off or there is no engine.
     */
    void playTone(char tone) {
        if (mDTMFToneEnabled && Receiver.getInstance().engine() != null) {
            Receiver.getInstance().engine().SendDtmf(String.valueOf(tone));
        }
    }
    
    private void reloadList()
	{
		// While a worker is still running, only bReloadList is set and no second thread is
		// started; the worker asks for the reload when it ends.
		if( t != null && t.isAlive() == true )
		{
			bReloadList = true;
		}
		else
		{
			doReloadList();
		}
	}

    private synchronized void doReloadList()
	{
		// Clearing the flag before the worker starts means a flag set again after this point makes
		// the next onResume reload again.
		GartezoDbAdapter.m_bChangedCallLog1 = false;
		// The adapter is detached and the list cleared on the calling thread, before the worker
		// starts refilling mCallsList.
		mListView.setAdapter(null);
		mCallsList.clear();
		// The list stays hidden behind the circle until the worker's finally block posts
		// MSG_HIDEPROGRESS.
		sendMessage( MSG_SHOWPROGRESS, 0, 0 );
		// Only one worker is started at a time; reloadList checks t before calling this. The
		// worker fills mCallsList and posts MSG_REFRESHLIST, which hands the list to the adapter
		// on the main thread.
		t = new Thread() {
			public void run() {
				try {
					// The digits are read once here for the call-log pass; the contact passes read
					// them again, so they see digits typed since.
					m_iListCount = 0;
					String strDigits = mEditTextDigits.getText().toString();
					
					// A null cursor ends the search with an empty list, and the hide and refresh
					// messages are posted here and again in finally.
					C = DatabaseManager.engine(PageDialer.this).fetchAllViewCallsContacts();
					m_strFirstNumber = null;
		            Log.v(TAG, "DatabaseManager C == " + String.valueOf(C));
		    		if( C == null ) {
		    			sendMessage( MSG_HIDEPROGRESS, 0, 0 );
		    			sendMessage( MSG_REFRESHLIST, 0, 0 );
		    			return;
		    		}
		    		
		            // Indexes are looked up once per cursor; when account_name is absent its index
		            // is -1 and the account name stays null.
		            startManagingCursor(C);		    		
		    		int colRowId = C.getColumnIndex("_id");
		            int colNumber = C.getColumnIndex("number");
		            int colDisplayName = C.getColumnIndex("display_name");
		            int colDate = C.getColumnIndex("date");
		            int colDuration = C.getColumnIndex("duration");
		            int colType = C.getColumnIndex("type");
		            int colNew = C.getColumnIndex("new");
		            int colAccountName = C.getColumnIndex("account_name");
		            
		            if( C.moveToFirst() )
		            {
		            	String strTempNumber = null;
		            	long lTempDate = 0;
		            	long lTempDuration = 0;
		            	int iTempType = 0;
		            	int iTempNew = 0;
		            	
		            	// Reading stops at the cursor's end or once 256 rows have been kept.
		            	do
		            	{
		            		long lRowId = C.getLong(colRowId);
		            		String strNumber = C.getString(colNumber);
		            		String strDisplayName = C.getString(colDisplayName);
		            		String strAccountName = null;
		            		
		                	if (colAccountName != -1) {
		                		strAccountName = C.getString(colAccountName);
		                	}
		                	
		                	// Rows without a number are skipped. With blank digits every such row
		                	// is kept; otherwise it is kept when the digits occur in the
		                	// HangulUtils result for the number, the account name or the display
		                	// name.
		                	if (strNumber != null) {
		                    	
		                    	boolean isAdd = false;
		                		  
		                		if ((strDigits != null) && (strDigits.trim().length() != 0)) {
		                        
		                			if (strNumber != null && strNumber.trim().length() > 0) {
		                				String iniName = HangulUtils.getHangulInitialSound(strNumber, strDigits);
		                				if (iniName.indexOf(strDigits) >= 0) {
		                					isAdd = true;
		                				}
		                			} 
		                        
		                			if (strAccountName != null && strAccountName.trim().length() > 0) {
		                				String iniName = HangulUtils.getHangulInitialSound(strAccountName, strDigits);
		                				if (iniName.indexOf(strDigits) >= 0) {
		                					isAdd = true;
		                				}
		                			} 
		                        
		                			if (strDisplayName != null && strDisplayName.trim().length() > 0) {
		                				String iniName = HangulUtils.getHangulInitialSound(strDisplayName, strDigits);
		                				if (iniName.indexOf(strDigits) >= 0) {
		                					isAdd = true;
		                				}
		                			}
		                		}
		                		else {
		                			isAdd = true;
		                		}
		                        
		                		// Keeping any row clears bReloadListAddr, so the contact searches
		                		// below do not run for this search.
		                		if (isAdd) {
		                			bReloadListAddr = false;		                        
		                        
		                			long lDate = C.getLong(colDate);
				            		long lDuration = C.getLong(colDuration);
				            		int iType = C.getInt(colType);
				            		int iNew = C.getInt(colNew);
				            		
				            		if( m_strFirstNumber == null && !strNumber.equalsIgnoreCase("anonymous") 
				            				&& !strNumber.equalsIgnoreCase("wakeup") )
				            		{
				            			m_strFirstNumber = strNumber;
				            		}
				            		// skip entries identical to the previous one
				            		if( lTempDate == lDate && lTempDuration == lDuration && iTempType == iType && iTempNew == iNew
				            			&& strTempNumber.equals(strNumber) )
				            		{
				            			Log.v(TAG,"Redundant data = " + strNumber);
				            		}
				            		else
				            		{
					            		// Only the row added last is compared, so equal rows with
					            		// another row between them both appear. Example: calls to
					            		// 100, 100 and 200 with equal date, duration, type and new
					            		// flag keep one 100 and the 200.
					            		mCallsList.add(new CallsListItem(lRowId, strNumber, strDisplayName, lDate, iType, iNew, 0));
					            		m_iListCount++;
					            		strTempNumber = strNumber;
						            	lTempDate = lDate;
						            	lTempDuration = lDuration;
						            	iTempType = iType;
						            	iTempNew = iNew;
				            		}
				            		
		                		}
		                	}     
		            	}
		            	while( C.moveToNext() && m_iListCount < 256);	            	
		            }
		            // The cursor is released from activity management before closing, so the
		            // activity does not touch it later.
		            if (C != null) {
		                stopManagingCursor(C);
		                C.close();
		                C = null;
		            }
		            
		            // nothing matched in the call log: search the contacts instead
		            if(m_iListCount == 0 && bReloadListAddr)
		            {
		            	// The contact search starts from an empty list and count, and consumes
		            	// bReloadListAddr so it runs once per new search.
		            	nCallCount = 0;
		            	m_iListCount =0;
		            	bReloadListAddr = false;
		            	mCallsList.clear();
		            	
		            	strDigits = mEditTextDigits.getText().toString();
		            
                     	// Blank digits end the search here with an empty list.
                     	if( strDigits == null || strDigits.length() <= 0 )
                     	{
                     		sendMessage( MSG_HIDEPROGRESS, 0, 0 );
                        	sendMessage( MSG_REFRESHLIST, 0, 0 );                    		
                     		return;
                     	}
                     	
                     	// The app's own contacts, read with up to four numbers each from the
                     	// number1 to number4 columns.
                     	C = DatabaseManager.engine(PageDialer.this).fetchAllContacts();
                     	m_strFirstNumber = null;
                     	if (C == null) { 
                     		sendMessage( MSG_HIDEPROGRESS, 0, 0 );
                     		sendMessage( MSG_REFRESHLIST, 0, 0 );
                     		return; 
                     	}
                     	
                     	startManagingCursor(C);
                     	int colRowId1 = C.getColumnIndex("_id");
                     	int colDisplayName1 = C.getColumnIndex("account_name");

                     	int colNumber1 = C.getColumnIndex("number1");
                     	int colNumber1Type = C.getColumnIndex("number1_type");

                     	int colNumber2 = C.getColumnIndex("number2");
                     	int colNumber2Type = C.getColumnIndex("number2_type");

                     	int colNumber3 = C.getColumnIndex("number3");
                     	int colNumber3Type = C.getColumnIndex("number3_type");

                     	int colNumber4 = C.getColumnIndex("number4");
                     	int colNumber4Type = C.getColumnIndex("number4_type");
                     	
                     	
                     	if (C.moveToFirst()) {
                    		
                    		do {
                    			long lRowId = C.getLong(colRowId1);
                    			String strDisplayName = C.getString(colDisplayName1);
                    			String strNumber1 = C.getString(colNumber1);
                    			C.getString(colNumber1Type);                        
                    			String strNumber2 = C.getString(colNumber2);
                    			C.getString(colNumber2Type);                        
                    			String strNumber3 = C.getString(colNumber3);
                    			C.getString(colNumber3Type);
                    			String strNumber4 = C.getString(colNumber4);
                    			C.getString(colNumber4Type);
                    			String strAccountName = null;
                    			
                    			if (colDisplayName1 != -1) {
                    				strAccountName = C.getString(colDisplayName1);
                    			}
                                
                    			// Contacts whose first number is null are skipped, whatever their
                    			// other numbers or name hold.
                    			if (strNumber1 != null) {
                    				boolean isAdd1 = false;
                    				boolean isAdd2 = false;
                    				boolean isAdd3 = false;
                    				boolean isAdd4 = false;
                                	
                    				boolean isAdd = false;
                    				            
                    				if (strNumber1 != null && strNumber1.trim().length() > 0) {
                    					String iniName = HangulUtils.getHangulInitialSound(strNumber1, strDigits);
                    					if (iniName.indexOf(strDigits) >= 0) {
                    						isAdd1 = true;
											Log.v(TAG, "isAdd1 = true");
                    					}
                    				} 
                    				
                    				if (strNumber2 != null && strNumber2.trim().length() > 0) {
                                		String iniName = HangulUtils.getHangulInitialSound(strNumber2, strDigits);
                                		if (iniName.indexOf(strDigits) >= 0) {
                                			isAdd2 = true;
											Log.v(TAG, "isAdd2 = true");
                    					}
                                	}
                                	
                                	if (strNumber3 != null && strNumber3.trim().length() > 0) {
                                		String iniName = HangulUtils.getHangulInitialSound(strNumber3, strDigits);
                                		if (iniName.indexOf(strDigits) >= 0) {
                                			isAdd3 = true;
											Log.v(TAG, "isAdd3 = true");
                    					}
                                	}
                                	
                                	if (strNumber4 != null && strNumber4.trim().length() > 0) {
                                		String iniName = HangulUtils.getHangulInitialSound(strNumber4, strDigits);
                                		if (iniName.indexOf(strDigits) >= 0) {
                                			isAdd4 = true;
											Log.v(TAG, "isAdd4 = true");
                    					}
                                	}
                                	
                                	if (strAccountName != null && strAccountName.trim().length() > 0) {
                                		String iniName = HangulUtils.getHangulInitialSound(strAccountName, strDigits);
                                		if (iniName.indexOf(strDigits) >= 0) {
                                			isAdd = true;
											Log.v(TAG, "isAdd = true 1 ");
                    					}
                                	}
                                	
                                	if (strDisplayName != null && strDisplayName.trim().length() > 0) {
                                		String iniName = HangulUtils.getHangulInitialSound(strDisplayName, strDigits);
                                		if (iniName.indexOf(strDigits) >= 0) {
                                			isAdd = true;
											Log.v(TAG, "isAdd = true 2 ");
                    					}
                                	}
                                	
                                	// Each matching number becomes its own row, and a name match
                                	// then adds one more row for the first non-empty number.
                                	if (isAdd1) {
                    					mCallsList.add(new CallsListItem(lRowId, strNumber1, strDisplayName, 0, colNumber1Type, 0, 0));
                    					m_iListCount++;
										Log.v(TAG, "isAdd1 = add ");
                                	}
                    				
                    				if (isAdd2) {				
										Log.v(TAG, "isAdd2 = add ");
                						mCallsList.add(new CallsListItem(lRowId, strNumber2, strDisplayName, 0, colNumber2Type, 0, 0));
                						m_iListCount++;
                					}
                    				
                    				if (isAdd3) {
										Log.v(TAG, "isAdd3 = add ");
                						mCallsList.add(new CallsListItem(lRowId, strNumber3, strDisplayName, 0, colNumber3Type, 0, 0));
                						m_iListCount++;
                					}
                    				
                    				if (isAdd4) {                    					
										Log.v(TAG, "isAdd4 = add ");
                    					mCallsList.add(new CallsListItem(lRowId, strNumber4, strDisplayName, 0, colNumber4Type, 0, 0));
                    					m_iListCount++;
                    				}
                    				
                    				// name matched: add the first non-empty number
                    				if (isAdd) {
                    					if (strNumber1 != null && strNumber1.trim().length() > 0) {
                    						mCallsList.add(new CallsListItem(lRowId, strNumber1, strDisplayName, 0, colNumber1Type, 0, 0));
                    					}
										else if (strNumber2 != null && strNumber2.trim().length() > 0) {
                    						mCallsList.add(new CallsListItem(lRowId, strNumber2, strDisplayName, 0, colNumber2Type, 0, 0));
                    					}
                                    	else if (strNumber3 != null && strNumber3.trim().length() > 0) {
                    						mCallsList.add(new CallsListItem(lRowId, strNumber3, strDisplayName, 0, colNumber3Type, 0, 0));
                    					}
                                    	else if (strNumber4 != null && strNumber4.trim().length() > 0) {
                    						mCallsList.add(new CallsListItem(lRowId, strNumber4, strDisplayName, 0, colNumber4Type, 0, 0));
                                    	}
                                    	
                                    	m_iListCount++;
                                	}
                				}
                    		} while (C.moveToNext()&& m_iListCount < 256);
                     	}
                     	
                     	if (C != null) {
                     		stopManagingCursor(C);
                     		C.close();
                     		C = null;
                     	}
	
						// The address-book pass runs only when
						// AppSettings.m_bUsePhoneContactInterlockOnOff is set; returning here
						// still runs finally, which shows the rows found so far.
						if( AppSettings.m_bUsePhoneContactInterlockOnOff == false )
						{
	                    	return;
	                    }
						
						bReloadListAddr = false;		                        
                    
						// The digits are read a third time; an empty field ends the search with
						// the rows already found.
						strDigits = mEditTextDigits.getText().toString();
						if( strDigits == null || strDigits.length() <= 0 )
                     	{
							sendMessage( MSG_HIDEPROGRESS, 0, 0 );
							sendMessage( MSG_REFRESHLIST, 0, 0 );
							return;
                     	}

						// search the phone's address book
						Cursor addressbook = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    
						if (addressbook != null) {
							if (addressbook.moveToFirst()) {	                        		
								
								// The address book is read until its end or until 256 rows are
								// counted.
								do {
                                
									String Address_Number,Address_ID,Address_DisplayName = null;
									
									int Address_NumberType;
                                
									String strNumber[] = new String[4];
									int iNumberType[] = new int[4];
                                
									// The contact id is read both as a long for the rows and as a
									// string for the phone query, along with the display name.
									long lRowId = addressbook.getLong(addressbook.getColumnIndex(ContactsContract.Contacts._ID));
                                
									Address_ID = addressbook.getString(addressbook.getColumnIndex(ContactsContract.Contacts._ID));
									Address_DisplayName = addressbook.getString(addressbook.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));
                                
									// Phone numbers are queried only for contacts whose
									// HAS_PHONE_NUMBER parses above 0.
									if (Integer.parseInt(addressbook.getString(addressbook.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
										Cursor numberCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ " = ?", new String[] {Address_ID}, null);
                                        
										if (numberCursor.moveToFirst()) {
                                    		
											int nAddressCount = 0 ;
											
											// Reading stops at the phone cursor's end or at the
											// first null number.
											while (!numberCursor.isAfterLast()) {
												Address_Number = numberCursor.getString(numberCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
												Address_NumberType = numberCursor.getInt(numberCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE));
												
												if (Address_Number == null) {
													break;
												}
													
												// keep at most four numbers, mapped to the app's own number types
												if (nAddressCount < 4) {
													// Example: a contact with mobile, fax and work
													// numbers fills slots 0 and 1 with codes 7 and 5;
													// the fax number takes no slot.
													if (Address_NumberType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
														strNumber[nAddressCount] = Address_Number;
														iNumberType[nAddressCount] = 9;
														nAddressCount++;														
													}
													else if (Address_NumberType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
														strNumber[nAddressCount] = Address_Number;
														iNumberType[nAddressCount] = 7;
														nAddressCount++;
													}
													else if (Address_NumberType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
														strNumber[nAddressCount] = Address_Number;
														iNumberType[nAddressCount] = 5;
														nAddressCount++;															
													}
													else if (Address_NumberType == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) {
														strNumber[nAddressCount] = Address_Number;
														iNumberType[nAddressCount] = 11;
														nAddressCount++;                                    
													}
												}
												numberCursor.moveToNext();                        	
											}
										}
                                        
										// The phone cursor is closed for each contact before its
										// numbers are matched.
										if (numberCursor != null) numberCursor.close();
                                    
										boolean isAdd = false;
                                    
										// Compare the given search value with the address book entry
										boolean[] bisAdd = new boolean[4];
										
										// Each stored number whose HangulUtils result contains the
										// digits gets its own row, passing 1 as the last
										// CallsListItem argument where the other passes pass 0.
										for (int nCount = 0; nCount < 4; nCount++) {
											if (strNumber[nCount] != null && strNumber[nCount].trim().length() > 0) {
												String strTemp = strNumber[nCount];
												String iniName = HangulUtils.getHangulInitialSound(strTemp, strDigits);
												
												if (iniName.indexOf(strDigits) >= 0) {
													bisAdd[nCount] = true;
        										}
        									}
                                		}
										
										for (int nCount = 0; nCount < 4; nCount++) {
											if (bisAdd[nCount] == true) {
												mCallsList.add(new CallsListItem(lRowId,
													strNumber[nCount], Address_DisplayName, 0, iNumberType[nCount], 0, 1));                                		                                		
												m_iListCount++;
											}
										}
										
										// A name match adds a row for every stored number, after
										// the rows from number matches.
										if (Address_DisplayName != null && Address_DisplayName.trim().length() > 0) {
											String iniName = HangulUtils.getHangulInitialSound(Address_DisplayName, strDigits);
											if (iniName.indexOf(strDigits) >= 0) {
												isAdd = true;
											}
										}
                                    
										if (isAdd) {
											for (int nCount = 0; nCount < 4; nCount++) {
												if (strNumber[nCount] != null &&
													strNumber[nCount].trim().length() > 0) {
													mCallsList.add(new CallsListItem(lRowId, strNumber[nCount], Address_DisplayName, 0, iNumberType[nCount], 0, 1));                                		                                    			
													m_iListCount++;
												}
											}
										}
									}
								} while (addressbook.moveToNext() && m_iListCount < 256);
							}
						
							if (addressbook != null) addressbook.close(); 
						}
						else
						{
							// A null address-book cursor posts the hide and refresh messages
							// directly, and finally posts them again.
							sendMessage( MSG_HIDEPROGRESS, 0, 0 );
							sendMessage( MSG_REFRESHLIST, 0, 0 );
						}
					}
				} catch (Exception e) {
					// An exception from a cursor or from parseInt ends the search and is logged;
					// finally still shows the rows added before it.
					Log.e(TAG, "doReloadList() e=" + e.toString());
				} finally {
					// Runs on every exit from run(), including the early returns, so the circle
					// always gives way to the list.
					sendMessage( MSG_HIDEPROGRESS, 0,0 );
					sendMessage( MSG_REFRESHLIST, 0, 0 );
					// A reload asked for while this worker ran only set bReloadList. It runs 100 ms
					// on, once this worker has ended.
					if( bReloadList )
					{
						bReloadList = false;
						m_clsHandler.sendEmptyMessageDelayed(MSG_RELOADLIST, 100);
					}
					Log.v(TAG, "<-- doReloadList()" );
				}
			}
		};
		// t is assigned before the worker starts, so reloadList's isAlive check already sees it.
		t.start();
	}
	
	public void setStateEvent(int iState, String strHint) {
		Log.v(TAG,"setStateEvent(" + strHint +")" );
		// The hint is stored and applied through MSG_SETHINT, so the view change runs on the main
		// thread and also clears the digits.
		m_strHint = strHint;
		sendMessage( MSG_SETHINT, 0, 0 );
	}

	/**
	 * Posts what for immediate handling with iData in the message Bundle under data; nothing is
	 * posted before onCreate has made the handler.
	 */
	public synchronized void sendMessage(int what, long dueTime, int iData ) {
		if( m_clsHandler != null )
		{
			Bundle b = new Bundle();                        
			Message m = m_clsHandler.obtainMessage();
		    m.what = what; 
		    b.putInt("data", iData );    
		    m.setData(b);
		    
		    m_clsHandler.sendMessage(m);
		}
	}
	
	/**
	 * Found in initDialScreen; shows mCallsList through itla.
	 */
	private ListView mListView;
	private ImageButton m_btnDelete;

	/**
	 * Offers the ways to place a call for strNumber, based on the flag code from NetworkCheck. Codes
	 * not handled below do nothing.
	 */
	public boolean dialogSelectOption(final String strNumber) 
	{
		String flag = null;

		NetworkCheck nc = new NetworkCheck();
		// The flag picks the path: 0 and 8 show the not-in-service toast; 1 and 2 open a two-item
		// choice; 4 warns and then dials through the phone; 5 starts an engine call at once; 6
		// starts one at once or after a warning, per use_mobile_alert.
		flag = nc.isNetworkChecked(this);

		Log.i(TAG, "Flag = " + flag);

		AlertDialog.Builder mCallDlg = new AlertDialog.Builder(this);

		// Kept final so the nested OK handlers can fill in and show the warning from inside the
		// choice dialog.
		final AlertDialog.Builder mWorningDlg = new AlertDialog.Builder(this);

		if (flag.equals("0"))
		{
			Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);

		} else if (flag.equals("1"))
		{
			final String[] items =
			new String[] {getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_IPcall) };

			mCallDlg.setTitle(R.string.AccessCall_Choice);
			// The second item is preselected, but callType stays 0 until an item is tapped. The OK
			// handler treats 0 like 2, so accepting the default starts the engine call.
			mCallDlg.setSingleChoiceItems(items, 1,	new DialogInterface.OnClickListener() 
			{						
				public void onClick(DialogInterface dialog, int item) 
				{					
					if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_Normal))) {
						callType = 1;
					}
					if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_IPcall))) {
						callType = 2;
					}

					Log.i(TAG, "choice" + callType);
				}
			});
			mCallDlg.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {						
										
				public void onClick(DialogInterface dialog,	int which) {

					Log.i(TAG, "==> con : " + callType);
					// Choosing AccessCall_Normal shows a warning first; only its yes button sets
					// AppSettings.m_bLocaloutgoing and starts the phone's ACTION_CALL.
					if (callType == 1) {
						mWorningDlg.setTitle(R.string.Notify_Worning).setMessage(R.string.AccessCall_worning)
						.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								Intent clsIntent;								
								AppSettings.m_bLocaloutgoing = true;								
								Log.i(TAG, "born Number1 = " + strNumber);
								// # is sent as %23, its URI escape, because a raw # would start a
								// fragment in the tel: URI: *12# becomes tel:*12%23.
								String strReplaceNumber = strNumber.replaceAll("#", "%23");
								clsIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ strReplaceNumber));
								startActivity(clsIntent);
								Log.i(TAG, "born Number2 = " + strReplaceNumber);
								mEditTextDigits.setText(null);
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{											
								dialog.cancel();
							}

						}).show();
					}
					// A StartCall that returns false shows WrongNumber and clears callSucceeded;
					// with no engine nothing happens.
					if ((callType == 2 || callType == 0)) {
						if (Receiver.getInstance().engine() != null
								&& Receiver.getInstance().engine().StartCall(0,strNumber, false) == false)
						{
						    Receiver.getInstance().displayToast(getString(R.string.WrongNumber),Toast.LENGTH_SHORT);
							callSucceeded = false;
						}
					}
					// callType is reset after every answer, so the next dialog starts from 0.
					callType = 0;
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) 
							{											
								callType = 0;
								// Cancelling opens GartezoApp.
								Intent intent = new Intent(PageDialer.this,	GartezoApp.class);
								startActivity(intent);
							}
			});
			mCallDlg.show();
		} else if (flag.equals("2")) 
		{		
			
			final String[] items = new String[] {getString(R.string.AccessCall_Normal), getString(R.string.AccessCall_Mobilecall) };
			
			
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			// As above, the preselected second item leaves callType at 0, which the OK handler handles
			// the same as 2.
			mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item )
						{				
							if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_Normal))) {
								callType = 1;
							}
							if (items[item].equalsIgnoreCase(getString(R.string.AccessCall_Mobilecall))) {
								callType = 2;
							}
							
							Log.i(TAG, "choice" + callType);
						}
					});
					mCallDlg.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{					
											
									Log.i(TAG, "==> con : " + callType);
									// Unlike flag 1, AccessCall_Normal here dials through the
									// phone with no warning.
									if (callType == 1)
									{
										Intent clsIntent;
										AppSettings.m_bLocaloutgoing = true;
										String strReplaceNumber = strNumber.replaceAll("#", "%23");
										clsIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + strReplaceNumber));
										startActivity(clsIntent);

										mEditTextDigits.setText(null);
									}

									if ((callType == 2 || callType == 0))
									{
										// The warning before an engine call shows only when
										// use_mobile_alert is stored as false; a missing key
										// counts as true, so the call starts at once.
										if (AppSettings.mSettings.getBoolean("use_mobile_alert", true) == false)
										{
											Log.i(TAG,"use_mobile_alert : false");
											mWorningDlg.setTitle(R.string.Notify_Worning).setMessage(R.string.AccessCall_Mworning)
													.setPositiveButton(android.R.string.yes,
															new DialogInterface.OnClickListener()
															{
																public void onClick(DialogInterface dialog,int whichButton)
																{
																	if (Receiver.getInstance().engine() != null
																			&& Receiver.getInstance().engine().StartCall(0,strNumber, false) == false)
																	{
																		Receiver.getInstance().displayToast(getString(R.string.WrongNumber),Toast.LENGTH_SHORT);
																		callSucceeded = false;
																	}
																}
																    
															})
															.setNegativeButton(android.R.string.no,
																new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog,int which)
																	{
																		// Declining the warning opens GartezoApp; the OK
																		// handler has already reset callType.
																		Intent intent = new Intent(PageDialer.this,GartezoApp.class);	
																		startActivity(intent);								 
																	}

																}).show();
										} 
										else
										{
											Log.i(TAG, "use_mobile_alert : true");
											if (Receiver.getInstance().engine() != null
													&& Receiver.getInstance().engine().StartCall(0,strNumber,false) == false)
												{
													Receiver.getInstance().displayToast(getString(R.string.WrongNumber),Toast.LENGTH_SHORT);
													callSucceeded = false;
												}
										}

									}
									callType = 0;
								}	
							}).setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{											
									callType = 0;
									Intent intent = new Intent(PageDialer.this,GartezoApp.class);
									startActivity(intent);
								}
							});
			mCallDlg.show();
		} 
		else if (flag.equals("4"))
		{
			// No choice dialog here: the warning's yes button dials through the phone, as the flag
			// 1 normal path does.
			mWorningDlg.setTitle(R.string.Notify_Worning).setMessage(R.string.AccessCall_worning)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									Intent clsIntent;
									AppSettings.m_bLocaloutgoing = true;
									String strReplaceNumber = strNumber.replaceAll("#", "%23");
									clsIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + strReplaceNumber));
									startActivity(clsIntent);
									mEditTextDigits.setText(null);
								}
							}).setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,int which)
								{
									Intent intent = new Intent(PageDialer.this,GartezoApp.class);
									startActivity(intent);
								}
							}).show();
		} 
		else if (flag.equals("5"))
		{
			// Starts the engine call with no dialog, so a failed StartCall is already reflected in
			// the value returned below.
			if (Receiver.getInstance().engine() != null	&& Receiver.getInstance().engine().StartCall(0,strNumber, false) == false)
			{
				Receiver.getInstance().displayToast(getString(R.string.WrongNumber),Toast.LENGTH_SHORT);
				callSucceeded = false;
			}
		} 
		else if (flag.equals("6")) 
		{
			Log.i(TAG, "3G Data call");
			// Works like the second option under flag 2; in the direct branch a failed StartCall
			// is reflected in the value this returns.
			if (AppSettings.mSettings.getBoolean("use_mobile_alert", true) == false)
			{
				Log.i(TAG, "use_mobile_alert : false");
				mWorningDlg.setTitle(R.string.Notify_Worning).setMessage(R.string.AccessCall_Mworning)
				.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (Receiver.getInstance().engine() != null
								&& Receiver.getInstance().engine().StartCall(0,strNumber, false) == false) 
						{
							Receiver.getInstance().displayToast(getString(R.string.WrongNumber),Toast.LENGTH_SHORT);
							callSucceeded = false;
						}
					}
				}).setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int which) 
					{
						Intent intent = new Intent(PageDialer.this,GartezoApp.class);
						startActivity(intent);
					}
				}).show();
			}
			else
			{
				Log.i(TAG, "use_mobile_alert : true");
				if (Receiver.getInstance().engine() != null	&& Receiver.getInstance().engine().StartCall(0,strNumber, false) == false)
				{
					Receiver.getInstance().displayToast(getString(R.string.WrongNumber),	Toast.LENGTH_SHORT);
					callSucceeded = false;
				}

			}
		}
		else if (flag.equals("8")) 
		{
		    // Same toast as flag 0; no call is made.
		    Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
		}
		// This returns before any dialog is answered. callSucceeded starts true, is never reset here, and
		// is only set to false when StartCall fails. Failures inside dialog handlers therefore
		// land after this return.
		return callSucceeded;
	}
}
