/*
 * Drives the in-call screen for two call slots, 0 and 1, whose state lives in Receiver's shared
 * per-slot arrays (call ID, state, type, caller, callee, row ID, established time). Receiver
 * reports changes as strings through setStateEvent; these become messages on mHandler, so every
 * view update runs on the UI thread and mostly ends in CheckCallState, which redraws each slot and
 * writes the call log through DatabaseManager. Button, menu and dial-pad handlers call Receiver's
 * engine to answer, reject, hold, forward, transfer, conference and send DTMF, and run the
 * blocking calls on short-lived threads. An open timer and a close timer poll for idle slots and
 * tear the screen down. Destroy, reached from onStop and onDestroy, releases shared audio
 * resources and unregisters only once both slots are free or a reject has been counted.
 */
package com.gartezo.callmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.app.R;
import com.gartezo.app.settings.AppSettings;
import com.gartezo.app.settings.PageAudioSettings;
import com.gartezo.common.CallStateEvent;
import com.gartezo.common.HangulUtils;
import com.gartezo.common.PhoneType;
import com.gartezo.database.DatabaseManager;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Date;
import java.util.HashMap;

/**
 * Implementing OnClickListener lets the activity itself take clicks from every dial-pad key
 * registered in initDialScreen, and CallStateEvent is the sink Receiver calls with state strings
 * once onCreate has registered it.
 */
public class PageCallControl extends Activity implements OnClickListener, CallStateEvent
{
	private final String TAG = "PageCallControl";
	/**
	 * Static, so it holds whichever instance ran onCreate last; getContext hands it out, and
	 * CheckSpeaker and CheckRecord read toast strings through it.
	 */
	private static Context mContext = null;
	/**
	 * Static and public, so it outlives a single instance; StartOpenTimer cancels any earlier
	 * timer before replacing it, and CheckCallState's connected branch cancels it and sets it to
	 * null once a slot has a call ID.
	 */
	public static CountDownTimer m_cOpenTimer = null;
	private static CountDownTimer m_cCloseTimer = null;
	/**
	 * Static once-flag: the first CheckCallState without an SRTP send queues the enable-send check
	 * and sets it, and Destroy clears it, so the check runs once per call session rather than on
	 * every redraw.
	 */
	private static boolean m_bEnableSendChecked = false;

	/**
	 * Used both as the options-menu item ID and as the request code passed to
	 * startActivityForResult in applyMenuChoice.
	 */
	public final int MENU_SETTING_ID = 92;
	
	private Button m_btnTransfer = null;
	private Button m_btnDial = null;
	private Button m_btnHangUp = null;
	private Button m_btnCancel = null;
	private Button m_btnDialer = null;
	private Button m_btnMicMute = null;
	private Button m_btnSpeaker = null;
	private Button m_btnRecord = null;
	
	private static final int STOP_TONE = 1;
	/**
	 * TONE_LENGTH_MS is not read by the code shown, while TONE_RELATIVE_VOLUME is the volume for
	 * the tone generator built in onCreate and, multiplied by AppSettings.m_iHeadsetGain, for the
	 * one built by the tick thread in onResume.
	 */
	private static final int TONE_LENGTH_MS = 160;
	private static final int TONE_RELATIVE_VOLUME = 200;
	private ToneGenerator mToneGenerator;
	
	/**
	 * Message IDs for mHandler. When they are posted through sendHandleMessage, any pending
	 * message with the same ID is removed first, so each of these has at most one pending copy on
	 * that path.
	 */
	final int MSG_ANSWER = 3001;
	final int MSG_ANSWER_SPEAKER = 3002;
	final int MSG_BACK = 3003;
	final int MSG_TICK = 3004;
	final int MSG_SPEAKER = 3005;
	final int MSG_HOLDCHECK_MEDIAACTIVE = 3006;
	final int MSG_HOLDCHECK_MEDIALOCALHOLD = 3007;
	final int MSG_HOLDCHECK_MEDIAREMOTEHOLD = 3008;
	final int MSG_HOLDCHECK_MEDIANONE = 3009;
	final int MSG_CALL_STOPPED = 3010;
	final int MSG_HANDLEHOLD0 = 3011;
	final int MSG_HANDLEHOLD1 = 3012;
	final int MSG_UPDATE_CALLERINFO = 3013;
	final int MSG_DISMISS_KEYGUARD = 3014;
	final int MSG_MICMUTECHECK = 3015;
	final int MSG_ENABLESENDCHECK = 3016;
	final int MSG_ENABLETRANSFERBUTTON = 3017;
	final int MSG_ENABLEHNAGUPBUTTON = 3018;
	final int MSG_ENABLEDIALBUTTON = 3019;
	final int MSG_MUTE = 3020;
	
	/**
	 * Milliseconds written into the system screen-off timeout by screenOff(true) while this screen
	 * is shown.
	 */
	final int SCREEN_OFF_TIMEOUT = 12000;
	/**
	 * Set to false in onCreate; CheckCallState and UpdateSlideDown take their ended-text,
	 * transfer-button and caller-redraw branches only while it is false.
	 */
	private boolean m_bTobeClose = false;
	/**
	 * Index 0 of these three arrays is copied from Receiver in onCreate, and index 1 keeps its
	 * empty-string start value.
	 */
	private String[] mDisplayName = {"", ""};
	private String[] mCaller = {"", ""};
	private String[] mCallee = {"", ""};
	
	private TextView[] m_tvCallState = new TextView[2];
	private ImageView[] m_imageCallState = new ImageView[2];
	private Chronometer[] m_tvDuration = new Chronometer[2];
	private TextView[] m_tvCallerFirst = new TextView[2]; 
	private TextView[] m_tvCallerSecond =  new TextView[2]; 
	private CheckBox[] m_cbHold = new CheckBox[2]; 
	/**
	 * Per-slot record of the last hold request that the engine accepted with a 0 result; a failed
	 * request leaves the old value.
	 */
	private boolean[] m_bHold = new boolean[2];
    boolean bCheckRejectCall = false;
	/**
	 * Per-slot direction code passed to DatabaseManager. It starts at -1; UpdateSlideDown sets 2
	 * when the slot has a callee and 3 when it has only a caller and no code yet; the connected
	 * branch of CheckCallState turns 3 into 1 when a caller is known.
	 */
	private int[] m_iInOutType = {-1, -1};
	/**
	 * Selects what makeCall does with the typed digits: MENU_TRANSFER_ID or MENU_CONFERENCECALL_ID
	 * starts a second call, and MENU_TRANSFERIMMEDIATE_ID transfers. The dialer toggle sets -1,
	 * which makes makeCall do nothing and lets playTone send DTMF.
	 */
	private int m_iTransferType = MENU_TRANSFER_ID;
	
	/**
	 * Saved system screen-off timeout; 0 means nothing is saved, which screenOff uses to avoid
	 * overwriting a saved value.
	 */
	int oldtimeout = 0;
	/**
	 * Tick counters for the open and close timers, reset to 0 each time the matching timer is
	 * started.
	 */
	private int m_iOpenTimer = 0;
	private int m_iCloseTimer = 0;
	
	boolean enabled;
	long enabletime;
	/**
	 * running and th belong to the one-second tick thread started in onResume; onPause clears
	 * running and interrupts th to end it.
	 */
	boolean running;
	Thread th;
	
	/**
	 * Stops the tone on mToneGenerator when a STOP_TONE message arrives, holding
	 * mToneGeneratorLock so it cannot race with Destroy releasing the generator; Destroy also
	 * removes any pending STOP_TONE first.
	 */
	Handler mToneStopper = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case STOP_TONE:
				synchronized  (mToneGeneratorLock) {
					if (mToneGenerator == null) {
						Log.w(TAG, "mToneStopper: mToneGenerator == null");
					}
					else
					{
						mToneGenerator.stopTone();
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Created by the tick thread in onResume when the system DTMF-tone setting is on, and released
	 * either when that thread stops or in Destroy.
	 */
	ToneGenerator tg = null;
	/**
	 * Filled by readHeadsetState from the switch files; a failed read leaves the previous values.
	 */
	private int newState = 0;
	private String newName = null;
	
	/**
	 * Context-menu item IDs. The first three are offered on the transfer button, and the CLOSE and
	 * HOLD pairs ending in 0 or 1 are offered on the status image of slot 0 or slot 1.
	 */
	private static final int MENU_TRANSFER_ID = 2;
	private static final int MENU_TRANSFERIMMEDIATE_ID = 3;
	private static final int MENU_CONFERENCECALL_ID = 4;
	private static final int MENU_CLOSE_ID0 = 5;
	private static final int MENU_HOLD_ID0 = 6;
	private static final int MENU_CLOSE_ID1 = 7;
	private static final int MENU_HOLD_ID1 = 8;
	
	private EditText mEditTextDigits;
	/**
	 * Layout selector read by ChangeSlideDownSize: 0 stacks the button group and caller info
	 * vertically with hints shown, and 1 lays them out horizontally with hints hidden.
	 */
	private int mOri = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registering first means Receiver events raised while the views are still being wired
		// only post to mHandler; the handler runs on this UI thread, so those messages are handled
		// after onCreate returns and the views exist.
		Receiver.getInstance().defineCallStateEvent(this);

		Window win = this.getWindow();
		win.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		mDisplayName[0] = Receiver.getInstance().m_strDisplayName[0];
		mCaller[0] = Receiver.getInstance().m_strCaller[0];
		mCallee[0] = Receiver.getInstance().m_strCallee[0];
		
		setContentView(R.layout.callcontrol);

		// Lets the call screen turn the display on and appear over the lock screen; the keyguard
		// itself is dismissed later by MSG_DISMISS_KEYGUARD.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		Log.v(TAG, "call_id="+Receiver.getInstance().m_iCallID[0]+",caller="+mCaller+",callee="+mCallee);
		
		m_btnTransfer = (Button) this.findViewById(R.id.btnCallTransfer);
		m_btnDial = (Button) this.findViewById(R.id.btnCallAccept);
		m_btnHangUp = (Button) this.findViewById(R.id.btnCancelHangup);
		m_btnCancel = (Button) this.findViewById(R.id.btnCallCancel);
		
		// Transfer and cancel start hidden and dial, speaker and record start disabled;
		// CheckCallState shows and enables them to match each slot's state, and
		// MSG_DISMISS_KEYGUARD enables transfer after 1.5 s.
		m_btnTransfer.setVisibility(View.GONE);
		m_btnCancel.setVisibility(View.GONE);
		m_btnDial.setEnabled(false);
		m_btnTransfer.setEnabled(false);
		m_btnCancel.setEnabled(false);
		
		m_btnDialer = (Button)this.findViewById(R.id.btnCallDialer);
		m_btnMicMute = (Button)this.findViewById(R.id.btnMic);
		m_btnSpeaker = (Button)this.findViewById(R.id.btnCallSpeaker);
		m_btnRecord = (Button)this.findViewById(R.id.btnCallRecording);
		m_btnSpeaker.setEnabled(false);
		m_btnRecord.setEnabled(false);
		
		// Buttons.
		m_btnDelete = (ImageButton) this.findViewById(R.id.dialdel_button);

		// call controls 0
		m_tvCallState[0] = (TextView) this.findViewById(R.id.callStatus1);
		m_imageCallState[0] = (ImageView) this.findViewById(R.id.callStatus_Image1);
		m_tvDuration[0] = (Chronometer) this.findViewById(R.id.callduration1);
		m_tvCallerFirst[0] = (TextView) this.findViewById(R.id.callerInfoFirst1); 
		m_tvCallerSecond[0] = (TextView) this.findViewById(R.id.callerInfoSecond1);
		m_cbHold[0] = (CheckBox) this.findViewById(R.id.holdCall1); 

		// call controls 1
		m_tvCallState[1] = (TextView) this.findViewById(R.id.callStatus2);
		m_imageCallState[1] = (ImageView) this.findViewById(R.id.callStatus_Image2);
		m_tvDuration[1] = (Chronometer) this.findViewById(R.id.callduration2);
		m_tvCallerFirst[1] = (TextView) this.findViewById(R.id.callerInfoFirst2); 
		m_tvCallerSecond[1] = (TextView) this.findViewById(R.id.callerInfoSecond2);
		m_cbHold[1] = (CheckBox) this.findViewById(R.id.holdCall2);
		
		// A slot with no call ID gets its established time zeroed, so startTimer stamps a fresh
		// chronometer base when that slot connects instead of reusing a stale one.
		if(Receiver.getInstance().m_iCallID[0] == -1)
		{
			Receiver.getInstance().mEstablished[0] = 0;
		}
		
		if(Receiver.getInstance().m_iCallID[1] == -1)
		{
			Receiver.getInstance().mEstablished[1] = 0;
		}
		
		// The context menu on slot 0's status image offers hang up and a hold toggle whose label
		// follows the checkbox; both choices are handled in applyContextMenuChoice.
		m_imageCallState[0].setOnCreateContextMenuListener(new OnCreateContextMenuListener() 
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
			{
				menu.setHeaderTitle(R.string.selectWork);
				menu.add(0, MENU_CLOSE_ID0, 0, R.string.cancel_hangup);
				boolean bIsChecked = m_cbHold[0].isChecked();
				if (bIsChecked)
				{
					menu.add(0, MENU_HOLD_ID0, 0, R.string.hold1);
				}
				else
				{
					menu.add(0, MENU_HOLD_ID0, 0, R.string.hold);
				}
			}
		});
		
		m_imageCallState[1].setOnCreateContextMenuListener(new OnCreateContextMenuListener() 
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
			{
				menu.setHeaderTitle(R.string.selectWork);
				menu.add(0, MENU_CLOSE_ID1, 0, R.string.cancel_hangup);
				boolean bIsChecked = m_cbHold[1].isChecked();
				if (bIsChecked) 
				{
					menu.add(0, MENU_HOLD_ID1, 0, R.string.hold1);
				}
				else
				{
					menu.add(0, MENU_HOLD_ID1, 0, R.string.hold);
				}
			}
		});

		// The dial button has two roles. While either slot is in state 3 it places a second call
		// or transfer from the typed digits through makeCall. Otherwise typed digits forward the
		// call through the engine, and an empty pad answers the call.
		m_btnDial.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Vibrator vibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrate.vibrate(20);
				
				Log.v(TAG, "Prinelio1 onClick forwardCall ");
				if(Receiver.getInstance().m_iCallState[0] == 3 || Receiver.getInstance().m_iCallState[1] == 3)
				{
					m_btnDial.setEnabled(false);
					// The button comes back after 1000 ms through MSG_ENABLEDIALBUTTON, which
					// absorbs repeated taps.
					sendHandleMessage(MSG_ENABLEDIALBUTTON, 1000, 0);
					if( mEditTextDigits.getText().toString().length() > 0)
					{
						m_btnHangUp.setEnabled(false);
						makeCall();
						LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
						tl.setVisibility(View.GONE);
						m_btnDialer.setSelected(false);
						m_btnDial.setVisibility(View.GONE); 
						// Once the second call is placed, the dial button gives way to the cancel
						// button, which can abort that outgoing call.
						m_btnCancel.setEnabled(false);
						m_btnCancel.setVisibility(View.VISIBLE);
						m_btnCancel.setEnabled(true);
					}
				}
				else
				{
					if( mEditTextDigits.getText().toString().length() > 0)
					{
						Receiver.getInstance().engine().forwardCall(mEditTextDigits.getText().toString());
					}
					else
					{
						// Dial and hang up are both disabled so a second tap cannot answer twice
						// or reject while answerCall's thread is still running.
						m_btnDial.setEnabled(false);
						m_btnHangUp.setEnabled(false);
						answerCall();
					}
				}
			}
		});

		// Disabled for 1000 ms through MSG_ENABLETRANSFERBUTTON, then callTransfer opens the pad
		// in transfer mode and holds the current call.
		m_btnTransfer.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				m_btnTransfer.setEnabled(false);
				sendHandleMessage(MSG_ENABLETRANSFERBUTTON, 1000, 0);
				callTransfer();
			}
		});
		
		// onLongClick returns false so the long press is not consumed and the system goes on to
		// show the context menu built in onCreateContextMenu (transfer, immediate transfer,
		// conference).
		registerForContextMenu(m_btnTransfer);
		m_btnTransfer.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				return false;
			}
		});
		
		// Denies dialog 1 with code 488, then stops slot 1 when slot 0 holds a call and slot 0
		// otherwise, which ends the outgoing call that the cancel button was shown for.
		m_btnCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v(TAG, "m_btnCancel");
				Receiver.mSipStack.m_clsSipStack.GetDialogManager().DenyCall(1, 488);
				if(Receiver.getInstance().m_iCallID[0] > -1)
				{
					Log.v(TAG, "m_btnCancel Receiver.getInstance().m_iCallID[0] > 0");
					Receiver.getInstance().stopCall(1);
				}
				else
				{
					Log.v(TAG, "m_btnCancel Receiver.getInstance().m_iCallID[0] > 1");
					Receiver.getInstance().stopCall(0);
				}
				
				m_btnCancel.setVisibility(View.GONE);
				m_btnCancel.setEnabled(false);
			}
		});
		
		// Hang up is disabled for 1000 ms. If the dial pad is open, the press only closes the pad;
		// otherwise it counts a reject, stops any recording and rejects the call.
		m_btnHangUp.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{	
				m_btnHangUp.setEnabled(false);
				Log.v(TAG, "m_btnHangUp m_btnHangUp.setEnabled(false)");
				
				Log.v(TAG, "m_btnHangUp boolean bHoldCheck = false");
				sendHandleMessage(MSG_ENABLEHNAGUPBUTTON, 1000, 0);
				Log.v(TAG, "m_btnHangUp sendHandleMessage(MSG_ENABLEHNAGUPBUTTON, 1000, 0)");
				LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
				if(tl.isShown())
				{
					HideDialer();
				}
				else
				{
					Vibrator vibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					vibrate.vibrate(20);
					// A nonzero m_iRejectCall makes CheckCallState treat every slot as state 0,
					// hides slot 1's panel in UpdateSlideDown, and makes onStop finish and Destroy
					// tear down; onStart and states 1 and 2 reset it to 0.
					Receiver.getInstance().m_iRejectCall++;

					if(Receiver.getInstance().m_bRecordMode)
					{
						CheckRecord();
					}
					rejectCall();
				}
			}
		});
        
        // Setting m_iTransferType to -1 puts the pad in DTMF mode: playTone sends keys to the
        // engine and makeCall does nothing.
        m_btnDialer.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				m_iTransferType = -1;

				LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
				if(tl.isShown())
				{
					HideDialer();
				}
				else
				{
					ShowDialer();
				}
			}
		});

        m_btnMicMute.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				CheckMic();
			}
		});
        
        m_btnSpeaker.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				CheckSpeaker();
			}
		});
        
        m_btnRecord.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				CheckRecord();
			}
		});
		
        // A long press on delete clears every digit, while a short press goes through onClick and
        // deletes one character.
        m_btnDelete.setOnLongClickListener(new View.OnLongClickListener()
        {
        	public boolean onLongClick(View v)
        	{
        		Vibrator vibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        		vibrate.vibrate(20);
	            mEditTextDigits.setText( null );
	            return true;
        	}
        });

        // The checkbox has already toggled when the click arrives; CheckHold compares the new
        // state with the engine and sends the hold request 2000 ms later.
        m_cbHold[0].setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				CheckHold(0, 2000);
			}
		});

        m_cbHold[1].setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				CheckHold(1, 2000);
			}
		});
        
        initDialScreen();
        // Saves the current screen-off timeout and shortens it; onPause restores it through
        // screenOff(false).
        screenOff(true);

        mContext = this;
        
        // The lock is shared with mToneStopper and Destroy. If construction throws, the generator
        // stays null and mToneStopper only logs when asked to stop it.
        synchronized  (mToneGeneratorLock)
        {
	        if (mToneGenerator == null)
	        {
	            try
	            {
	                mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
	            }
	            catch (RuntimeException e)
	            {
	                Log.w(TAG, "Exception caught while creating local tone generator: " + e);
	                mToneGenerator = null;
	            }
	        }
        }
        
        Receiver.getInstance().InitCallControl();
        m_bTobeClose = false;
        // After 1.5 s MSG_DISMISS_KEYGUARD dismisses the keyguard and enables the transfer button.
        sendHandleMessage(MSG_DISMISS_KEYGUARD, 1500, 0);
		StartOpenTimer();
	}

	/**
	 * Tears down only when both slots have no call ID or a reject has been counted, so a screen
	 * stopped during a live call keeps its listener, timers and audio. Both onStop and onDestroy
	 * call it; nulling each released object lets a second pass skip those releases.
	 */
	private void Destroy()
	{
		if((Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1) || Receiver.getInstance().m_iRejectCall != 0)
		{
			if(Receiver.getInstance().engine() != null)
			{
				Receiver.getInstance().engine().rejectCall();
			}
			
			if(Receiver.m_clsGipsFactory != null)
			{
				Receiver.m_clsGipsFactory.SetLoudspeakerStatus(false);
			}
			
			Receiver.getInstance().stopBusyTone();
			Receiver.getInstance().stopRingtone();
			Receiver.getInstance().stopRingbackTone();
			
			synchronized  (mToneGeneratorLock)
			{
				if (mToneGenerator != null)
				{
                	mToneStopper.removeMessages(STOP_TONE);
                	mToneGenerator.release();
                	mToneGenerator = null;
				}
			}
			
			if(tg != null)
			{
				tg.release();
				tg = null;
			}
			
			if(Receiver.m_clsGipsFactory != null)
			{
				// Saves the current speaker volume as the ear gain before the screen goes away.
				AppSettings.setEarGain(Receiver.m_clsGipsFactory.GIPSVE_GetSpeakerVolume());
			}
			
			if(m_cOpenTimer != null)
			{
				m_cOpenTimer.cancel();
				m_cOpenTimer = null;
			}

			if(m_cCloseTimer != null)
			{
				m_cCloseTimer.cancel();
				m_cCloseTimer = null;
			}

			// Unregistering stops Receiver from posting further state events to this instance.
			Receiver.getInstance().defineCallStateEvent(null);
			
			m_bEnableSendChecked = false;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.v(TAG, "onDestory()");
		Destroy();
	}
	
	/**
	 * Polls for 300000 ms with a tick every 3000 ms. From the second tick on it refreshes the
	 * caller info. From the fourth tick, three intervals after the first, it rejects and stops if
	 * a SIP stack exists and both slots are in state 0, and when the five minutes run out it
	 * rejects as well.
	 */
	private void StartOpenTimer()
	{
		if(m_cOpenTimer != null) 
		{
			m_cOpenTimer.cancel();
			m_cOpenTimer = null;
		}

		m_iOpenTimer = 0;
		
		m_cOpenTimer = new CountDownTimer(300000, 3000) 
		{
			public void onFinish() 
			{
				rejectCall();
				cancel();
			}
			
			@Override
			public void onTick(long millisUntilFinished) 
			{
				Log.v(TAG, "onTick() millisUntilFinished="+millisUntilFinished);
				m_iOpenTimer++;
				if(m_iOpenTimer > 1) 
				{
					sendHandleMessage(MSG_UPDATE_CALLERINFO, 0, 0);
				}
				
				if(m_iOpenTimer > 3 && Receiver.mSipStack != null && Receiver.getInstance().m_iCallState[0] == 0 && Receiver.getInstance().m_iCallState[1] == 0)
				{
					rejectCall();
					cancel();
				}
			}
		};
		
		m_cOpenTimer.start();
	}
	
	/**
	 * Polls every 1000 ms for 5000 ms and closes the call on the first tick where both slots are
	 * in state 0; onFinish does nothing, so if the slots never go idle within 5 s the timer just
	 * ends.
	 */
	private void StartCloseTimer()
	{
		if(m_cCloseTimer != null)
		{
			m_cCloseTimer.cancel();
			m_cCloseTimer = null;
		}

		m_iCloseTimer = 0;
		
		m_cCloseTimer = new CountDownTimer(5000, 1000) 
		{
			public void onFinish() 
			{
			}

			@Override
			public void onTick(long millisUntilFinished) 
			{
				m_iCloseTimer++;
				if((Receiver.getInstance().m_iCallState[0] == 0 && Receiver.getInstance().m_iCallState[1] == 0))
				{
					closeCall();
					cancel();
				}
			}
		};
		
		m_cCloseTimer.start();
	}
	
	/**
	 * Acts only when the checkbox is enabled and differs from the engine's local-hold flag.
	 * Example: slot 1 checked while m_bLocalHold[1] is false passes; slot 1 checked while it is
	 * already true does not.
	 */
	private void CheckHold(int iCallID, int iDelay)
	{
		if(m_cbHold[iCallID].isEnabled())
		{
			boolean bIsChecked = m_cbHold[iCallID].isChecked();
			if(Receiver.getInstance().engine() != null && !(Receiver.getInstance().engine().m_bLocalHold[iCallID] && bIsChecked) && !(!Receiver.getInstance().engine().m_bLocalHold[iCallID] && !bIsChecked))
			{
				Vibrator vibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrate.vibrate(20);
				// The checkbox, speaker, dialer and mic stay disabled until a later CheckCallState
				// redraw re-enables them, which blocks a second hold toggle while one is pending.
				m_cbHold[iCallID].setEnabled(false);
				m_btnSpeaker.setEnabled(false);
				m_btnDialer.setEnabled(false);
				m_btnMicMute.setEnabled(false);
				int what = MSG_HANDLEHOLD0;
				if(iCallID == 1)
				{
					what = MSG_HANDLEHOLD1;
				}

				// Removing any pending hold message first collapses rapid toggles into one request
				// that carries the checkbox state read when it fires.
				mHandler.removeMessages(what);
				if(mHandler.sendEmptyMessageDelayed(what, iDelay) == false)
				{
					// If the message cannot be queued, the checkbox is flipped back so it keeps
					// matching the engine.
					m_cbHold[iCallID].setChecked(!bIsChecked);
				}
			}
		}
	}
	
	public static Context getContext(){
		return mContext;
	}
	
	/**
	 * Toggles mute on the send path of each slot that has a call ID and stores the result in
	 * m_bMuteMode, which MSG_MICMUTECHECK reapplies later; it does nothing while m_clsGipsFactory
	 * is null.
	 */
	private void CheckMic()
	{
		if(Receiver.m_clsGipsFactory != null)
		{
			Log.v(TAG, "m_btnMic="+m_btnMicMute.getText().toString());

			if(!m_btnMicMute.isSelected()) 
			{
				if(Receiver.getInstance().m_iCallID[0] > -1)
				{
					Receiver.m_clsGipsFactory.MuteSend2(0, true);
				}
				if(Receiver.getInstance().m_iCallID[1] > -1)
				{
					Receiver.m_clsGipsFactory.MuteSend2(1, true);
				}
				
				m_btnMicMute.setSelected(true);
				
				Receiver.getInstance().m_bMuteMode = true;
			}
			else
			{
				if(Receiver.getInstance().m_iCallID[0] > -1)
				{
					Receiver.m_clsGipsFactory.MuteSend2(0, false);
				}
				if(Receiver.getInstance().m_iCallID[1] > -1)
				{
					Receiver.m_clsGipsFactory.MuteSend2(1, false);
				}
				
				m_btnMicMute.setSelected(false);
				
				Receiver.getInstance().m_bMuteMode = false;
			}
		}
	}
	
	/**
	 * When AppSettings forbids speaker switching it only shows a toast. Turning the speaker on
	 * enables echo control with the AppSettings parameters and sets the AECM mode before enabling
	 * the loudspeaker; turning it off disables echo control. Failures are only logged and the
	 * loudspeaker is switched anyway.
	 */
	private void CheckSpeaker()
	{
		if(Receiver.m_clsGipsFactory != null)
		{
			if(!AppSettings.m_bUseSpeakerPhoneOnOff)
			{
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_speaker_onoff), Toast.LENGTH_LONG);
			}
			else if(!m_btnSpeaker.isSelected())
			{
				Log.v(TAG, "GIPSVE_SetChannelOutputVolumeScaling EC 1 = "+AppSettings.m_bEcEnable);

				if(Receiver.m_clsGipsFactory.GIPSVE_SetECStatus(true, AppSettings.m_iEcMode, AppSettings.m_iEcAesMode, AppSettings.m_iEcAesAttn) < 0)
				{
					Log.e(TAG, "CheckSpeaker On GIPSVE_SetECStatus Error");
				}
				if(Receiver.m_clsGipsFactory.GIPSVE_SetAECMMode(AppSettings.m_iAECMMode, AppSettings.m_bCNGEnable) == -1)
				{
					Log.e(TAG, "CheckSpeaker On GIPSVE_SetAECMMode Error");
				}

				Receiver.m_clsGipsFactory.SetLoudspeakerStatus(true);
				m_btnSpeaker.setSelected(true);
				Receiver.getInstance().m_bSpeakerMode = true;
			}
			else
			{
				Log.v(TAG, "GIPSVE_SetChannelOutputVolumeScaling  EC 2 = "+AppSettings.m_bEcEnable);
				
				Receiver.m_clsGipsFactory.GIPSVE_SetECStatus(false, AppSettings.m_iEcMode, AppSettings.m_iEcAesMode, AppSettings.m_iEcAesAttn);
				if(Receiver.m_clsGipsFactory.GIPSVE_SetAECMMode(AppSettings.m_iAECMMode, AppSettings.m_bCNGEnable) == -1)
				{
					Log.e(TAG, "CheckSpeaker Off GIPSVE_SetAECMMode Error");
				}
				
				Receiver.m_clsGipsFactory.SetLoudspeakerStatus(false);
				m_btnSpeaker.setSelected(false);
				Receiver.getInstance().m_bSpeakerMode = false;
			}
		}
	}
	
	/**
	 * Starting records each slot that has a call ID; stopping passes slot 0 when it has a call and
	 * slot 1 otherwise. The mode is stored in m_bRecordMode so CheckCallState can mirror it and
	 * stop recording when both slots end.
	 */
	private void CheckRecord()
	{
		if(Receiver.m_clsGipsFactory != null)
		{
			if(!m_btnRecord.isSelected())
			{
				Log.v(TAG, "Start Record .... ");
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_Record_on), Toast.LENGTH_LONG);
				
				if(Receiver.getInstance().m_iCallID[0] > -1)
				{
					Receiver.instance.RecordToFile(true, 0);
				}
				if(Receiver.getInstance().m_iCallID[1] > -1)
				{
					Receiver.instance.RecordToFile(true, 1);
				}
				m_btnRecord.setSelected(true);
				Receiver.getInstance().m_bRecordMode = true;
			}
			else
			{
				Log.v(TAG, "Stop Record .... ");
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_Record_off), Toast.LENGTH_LONG);
				if(Receiver.getInstance().m_iCallID[0] > -1)
				{
					Receiver.instance.RecordToFile(false, 0);
				}
				else if(Receiver.getInstance().m_iCallID[1] > -1)
				{
					Receiver.instance.RecordToFile(false, 1);
				}
				else
				{
					Receiver.instance.RecordToFile(false, 1);
				}
				m_btnRecord.setSelected(false);
				Receiver.getInstance().m_bRecordMode = false;
			}
		}
	}
	
	/**
	 * Per-slot toggle used by CheckCallState when both slots have ended while recording is still
	 * on; the button selection decides whether it starts or stops.
	 */
	private void CheckRecord(int nCallId)
	{
		if(Receiver.m_clsGipsFactory != null)
		{
			if(!m_btnRecord.isSelected())
			{
				Log.v(TAG, "Start Record .... ");
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_Record_on), Toast.LENGTH_LONG);
				Receiver.instance.RecordToFile(true, nCallId);
				m_btnRecord.setSelected(true);
				Receiver.getInstance().m_bRecordMode = true;
			}
			else
			{
				Log.v(TAG, "Stop Record .... ");
				Receiver.getInstance().displayToast(mContext.getString(R.string.message_Record_off), Toast.LENGTH_LONG);
				Receiver.instance.RecordToFile(false, nCallId);
				m_btnRecord.setSelected(false);
				Receiver.getInstance().m_bRecordMode = false;
			}
		}
	}
	
	/**
	 * With off true it saves the current timeout once, defaulting to 60000 when unset, and writes
	 * 12000; the oldtimeout check stops the repeat call from onResume from saving 12000 as the
	 * original. With off false it writes the saved value back and clears it.
	 */
	void screenOff(boolean off)
	{
		ContentResolver cr = getContentResolver();

		if(off)
		{
			if(oldtimeout == 0)
			{
				oldtimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
				Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_OFF_TIMEOUT);
			}
		}
		else
		{
			// If nothing was saved but the setting still reads 12000, which happens when an
			// instance that lowered it did not restore it, 60000 is written back instead.
			if(oldtimeout == 0 && Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000) == SCREEN_OFF_TIMEOUT)
			{
				oldtimeout = 60000;
			}
			
			if(oldtimeout != 0)
			{
				Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, oldtimeout);
				oldtimeout = 0;
			}
		}
	}

	/**
	 * Starts slot iCallID's chronometer only while mEstablished is 0, stamping elapsedRealtime as
	 * the base, so repeated redraws do not restart the count. Because the stamp lives in Receiver,
	 * a recreated screen that finds it nonzero leaves the chronometer alone.
	 */
	public void startTimer(int iCallID) 
	{
		if(Receiver.getInstance().mEstablished[iCallID] == 0)
		{
			if(Receiver.getInstance().mEstablished[iCallID] == 0)
			{
				Receiver.getInstance().mEstablished[iCallID] = SystemClock.elapsedRealtime();
			}
			m_tvDuration[iCallID].stop();
			Log.v(TAG, "startTimer mEstablished["+iCallID+"]="+Receiver.getInstance().mEstablished[iCallID]+",base="+m_tvDuration[iCallID].getBase());
			m_tvDuration[iCallID].setVisibility(View.VISIBLE);
			m_tvDuration[iCallID].setBase(Receiver.getInstance().mEstablished[iCallID]);
			m_tvDuration[iCallID].start();
		}
	}
	
	/**
	 * Stops the chronometer and, when mEstablished is nonzero, zeroes it and returns the
	 * milliseconds since the base; otherwise it returns 0. Example: base 100000, now 160000 gives
	 * 60000, which CheckCallState divides into 60 s.
	 */
	public long stopTimer(int iCallID)
	{
		Log.v(TAG, "stopTimer mEstablished["+iCallID+"]="+Receiver.getInstance().mEstablished[iCallID]);
		long lDuration = 0;
		m_tvDuration[iCallID].stop();
		
		if(Receiver.getInstance().mEstablished[iCallID] != 0) 
		{
			Receiver.getInstance().mEstablished[iCallID] = 0;
			lDuration = SystemClock.elapsedRealtime() - m_tvDuration[iCallID].getBase();
		}
		
		return lDuration;
	}
	
	/**
	 * The ringtone and sensor are stopped on the UI thread; the engine reject runs on a thread. A
	 * nonzero result, or -1000 when no engine exists, forces both slots to state 0 with no call ID
	 * and schedules MSG_BACK in 2 s; on 0 the screen waits for Receiver's state events.
	 */
	public void rejectCall()
	{
		if(Receiver.getInstance() == null)
		{
			mHandler.sendEmptyMessageDelayed(MSG_BACK, 2000);
		}
		else
		{
			Receiver.getInstance().stopRingtone();
			Receiver.getInstance().deinitSensor();
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					int iResult = -1000;
					if(Receiver.getInstance().engine() != null)
					{
						iResult = Receiver.getInstance().engine().rejectCall();
					}
					
					if(iResult != 0)
					{
						Log.v(TAG, "failed to reject call. iResult="+iResult);
						
						Receiver.getInstance().m_iCallState[0] = 0;
						Receiver.getInstance().m_iCallState[1] = 0;
						Receiver.getInstance().m_iCallID[0] = -1;
						Receiver.getInstance().m_iCallID[1] = -1;
						Receiver.getInstance().onReceiverText(2, Receiver.getInstance().getState(0), R.drawable.sym_presence_available, 0);
						Log.v(TAG, "m_btnHangUp rejectCallReceiver.getInstance().onReceiverText(");
						mHandler.sendEmptyMessageDelayed(MSG_BACK, 2000);
						Log.v(TAG, "m_btnHangUp \tmHandler.sendEmptyMessageDelayed(MSG_BACK, 2000); End");
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Like rejectCall, but it denies dialogs 1 and 0 with code 488 through the dialog manager;
	 * only dialog 0's result decides whether both slots are forced idle and MSG_BACK is scheduled.
	 */
	public void closeCall()
	{
		if(Receiver.getInstance() == null)
		{
			mHandler.sendEmptyMessageDelayed(MSG_BACK, 2000);
		}
		else
		{
			Receiver.getInstance().stopRingtone();
			Receiver.getInstance().deinitSensor();
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					int iResult = -1000;
					if(Receiver.getInstance().engine() != null)
					{
						Receiver.mSipStack.m_clsSipStack.GetDialogManager().DenyCall(1, 488);
						iResult = Receiver.mSipStack.m_clsSipStack.GetDialogManager().DenyCall(0, 488);
					}
					
					if(iResult != 0)
					{
						Log.v(TAG, "failed to close call. iResult="+iResult);
						
						Receiver.getInstance().m_iCallState[0] = 0;
						Receiver.getInstance().m_iCallState[1] = 0;
						Receiver.getInstance().m_iCallID[0] = -1;
						Receiver.getInstance().m_iCallID[1] = -1;
						Receiver.getInstance().onReceiverText(2, Receiver.getInstance().getState(0), R.drawable.sym_presence_available, 0);
						mHandler.sendEmptyMessageDelayed(MSG_BACK, 2000);
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Without m_clsGipsFactory it asks Receiver to start registration and returns without
	 * answering. Otherwise a thread moves the ringing slot to state 9, which CheckCallState shows
	 * as connecting, stops the ringtone, waits 500 ms, waits another 500 ms if the ringtone still
	 * plays, and then answers through the engine.
	 */
	public void answerCall()
	{
		if(Receiver.m_clsGipsFactory == null)
		{
			Log.v(TAG, "answerCall Check GipsFactory == null ");
			Receiver.getInstance().StateEvent(0, "startRegisterService");
			return;
		}
		
		if(Receiver.getInstance() == null)
		{
			mHandler.sendEmptyMessageDelayed(MSG_BACK, 2000);
		}
		else
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					// Mark the ringing slot as being answered
					if(Receiver.getInstance().m_iCallState[0] == 1)
					{
						Receiver.getInstance().m_iCallState[0] = 9;
					}
					else if(Receiver.getInstance().m_iCallState[1] == 1)
					{
						Receiver.getInstance().m_iCallState[1] = 9;
					}
					try 
					{
						Receiver.getInstance().stopRingtone();
						sleep(500);
						Log.v(TAG, "isPlaying == 1");
						if(Receiver.getInstance().m_Ringtone != null && Receiver.getInstance().m_Ringtone.isPlaying())
						{
							Log.v(TAG, "isPlaying == true");
							sleep(500);
							Receiver.getInstance().engine().answerCall();		
						}
						else
						{
							Log.v(TAG, "isPlaying == false");
							Receiver.getInstance().engine().answerCall();		
						}
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Runs every screen update on the UI thread; arg1 carries the slot index for the media-active
	 * and call-stopped messages and the event type for the others.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int iType = msg.arg1;
			
			switch (msg.what)
			{
				case MSG_ANSWER:
					Log.v(TAG, "prinelio AnswerCall handleMessage MSG_ANSWER");
					
					// Answers only when slot 0 is ringing (state 1), so a late message after the
					// state has moved on does nothing.
					if (Receiver.getInstance().m_iCallState[0] == 1)
					{	
						Log.i(TAG, "prinelio AnswerCall  UA_STATE_INCOMING_CALL");
						answerCall();
					}
					break;
					
				// The auto-answer path for broadcast calls queued by CheckCallState: it answers
				// directly on the UI thread and then turns the loudspeaker on through MSG_SPEAKER.
				case MSG_ANSWER_SPEAKER:
					if(Receiver.getInstance().m_iCallState[0] == 1)
					{
						Receiver.getInstance().stopRingtone();
						Receiver.getInstance().engine().answerCall();
						sendHandleMessage(MSG_SPEAKER, 0, 0);
					}
					break;
					
				case MSG_BACK:
					Log.v(TAG, "handleMessage(MSG_BACK)");
					// moveBack calls onStop, which finishes the screen when both slots are free or
					// a reject is counted and then runs Destroy.
					moveBack();
					mHandler.removeMessages(MSG_BACK);
					break;

				// Forces the loudspeaker on; holdCall queues it 1 s after an unhold while the
				// speaker button is selected, so the speaker route is reasserted once media
				// resumes.
				case MSG_SPEAKER:
					Log.v(TAG, "MSG_SPEAKER MSG_SPEAKER = "+iType);
					
					Receiver.m_clsGipsFactory.SetLoudspeakerStatus(true);
					m_btnSpeaker.setSelected(true);
					Receiver.getInstance().m_bSpeakerMode = true;
					break;
					
				// Media resumed on slot arg1: its hold checkbox is cleared, the screen redrawn and
				// the pad closed.
				case MSG_HOLDCHECK_MEDIAACTIVE:
					m_cbHold[iType].setChecked(false);
					CheckCallState(false);
					HideDialer();
					break;
					
				// Checks both hold boxes and runs CheckHold on each with no delay; CheckHold sends
				// a request only where the engine's local-hold flag still differs, so a slot
				// already held is skipped. The caller info is redrawn 1 s later.
				case MSG_HOLDCHECK_MEDIALOCALHOLD:
					m_cbHold[0].setChecked(true);
					CheckHold(0, 0);
					m_cbHold[1].setChecked(true);
					CheckHold(1, 0);
					
					sendHandleMessage(MSG_UPDATE_CALLERINFO, 1000, 0);
					break;
					
				case MSG_HOLDCHECK_MEDIAREMOTEHOLD:
					CheckCallState(false);
					break;
					
				case MSG_HOLDCHECK_MEDIANONE:
					CheckCallState(false);
					break;
					
				// When one slot stops while the other still has a call ID, only the stopped slot's
				// panel is hidden and the layout is resized for a single call.
				case MSG_CALL_STOPPED:
					Log.v(TAG, "playRingbackTone MSG_CALL_STOPPED = "+iType);
					if(iType == 0 && Receiver.getInstance().m_iCallID[1] > -1)
					{
						LinearLayout slideDownSub1 = (LinearLayout)findViewById(R.id.slideDown_Sub1);
						slideDownSub1.setVisibility(View.GONE);
						ChangeSlideDownSize();
					}
					
					if(iType == 1 && Receiver.getInstance().m_iCallID[0] > -1)
					{
						LinearLayout slideDownSub2 = (LinearLayout)findViewById(R.id.slideDown_Sub2);
						slideDownSub2.setVisibility(View.GONE);
						ChangeSlideDownSize();
					}
					break;

				// The hold request takes the checkbox state at the moment the delayed message
				// runs, not at the moment it was queued.
				case MSG_HANDLEHOLD0:
					holdCall(0, m_cbHold[0].isChecked());
					break;
					
				case MSG_HANDLEHOLD1:
					holdCall(1, m_cbHold[1].isChecked());
					break;
					
				case MSG_UPDATE_CALLERINFO:
					CheckCallState(false);
					break;
					
				case MSG_DISMISS_KEYGUARD:
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					m_btnTransfer.setEnabled(true);
					break;
					
				// Reapplies the stored mute state to every slot with a call ID; CheckCallState
				// queues it 2 s after a redraw when either slot sends SRTP.
				case MSG_MICMUTECHECK:
					if(Receiver.m_clsGipsFactory != null)
					{
						if(Receiver.getInstance().m_bMuteMode)
						{
							m_btnMicMute.setSelected(true);
							if(Receiver.getInstance().m_iCallID[0] > -1)
							{
								Receiver.m_clsGipsFactory.MuteSend2(0, true);
							}
							if(Receiver.getInstance().m_iCallID[1] > -1)
							{
								Receiver.m_clsGipsFactory.MuteSend2(1, true);
							}
						}
						else
						{
							m_btnMicMute.setSelected(false);
							
							if(Receiver.getInstance().m_iCallID[0] > -1)
							{
								Receiver.m_clsGipsFactory.MuteSend2(0, false);
							}
							if(Receiver.getInstance().m_iCallID[1] > -1)
							{
								Receiver.m_clsGipsFactory.MuteSend2(1, false);
							}
						}
					}
					break;
					
				// Starts sending media on each slot that has a call ID and whose m_bEnableSend
				// flag is set.
				case MSG_ENABLESENDCHECK:
					if(Receiver.m_clsGipsFactory != null)
					{
						if(Receiver.getInstance().m_iCallID[0] > -1 && Receiver.m_clsGipsFactory.m_bEnableSend[0] == true)
						{
							Receiver.m_clsGipsFactory.StartSend(0);
						}
						
						if(Receiver.getInstance().m_iCallID[1] > -1 && Receiver.m_clsGipsFactory.m_bEnableSend[1] == true)
						{
							Receiver.m_clsGipsFactory.StartSend(1);
						}
					}
					break;

				case MSG_ENABLETRANSFERBUTTON:
					m_btnTransfer.setEnabled(true);
					break;
					
				case MSG_ENABLEHNAGUPBUTTON:
					m_btnHangUp.setEnabled(true);
					break;
				case MSG_ENABLEDIALBUTTON:
					m_btnDial.setEnabled(true);
					break;
			}
		}
	};
	
	/**
	 * Does nothing for a slot without a call ID. m_bHold changes only on a 0 engine result, while
	 * -1000 stands for no engine. On an unhold with the speaker selected, MSG_SPEAKER restores the
	 * loudspeaker 1 s later.
	 */
	public void holdCall(int iCallID, boolean bHold)
	{
		if(Receiver.getInstance().m_iCallID[iCallID] == -1)
		{
			return;
		}

		Receiver.getInstance().stopRingtone();
		int iResult = -1000;
		if(Receiver.getInstance().engine() != null)
		{
			iResult = Receiver.getInstance().engine().holdCall(iCallID, bHold);
		}

		if(!bHold && m_btnSpeaker.isSelected())
		{
			mHandler.sendEmptyMessageDelayed(MSG_SPEAKER, 1000);
		}
		
		if(iResult != 0)
		{
			Log.v(TAG, "failed to holdcall. iResult="+iResult);
		}
		else
		{
			m_bHold[iCallID] = bHold;
		}
	}
	
	/**
	 * Same engine request as holdCall, without stopping the ringtone or restoring the speaker.
	 */
	public void holdCallCheck(int iCallID, boolean bHold)
	{
		if(Receiver.getInstance().m_iCallID[iCallID] == -1)
		{
			return;
		}

		int iResult = -1000;
		if(Receiver.getInstance().engine() != null)
		{
			iResult = Receiver.getInstance().engine().holdCall(iCallID, bHold);
		}
		
		if(iResult != 0)
		{
			Log.v(TAG, "failed to holdcall. iResult="+iResult);
		}
		else
		{
			m_bHold[iCallID] = bHold;
		}
	}
	
	/**
	 * Runs on a thread so the engine call does not block the UI.
	 */
	public void makeCall()
	{
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// The new call goes to the slot that is not already established
				int iCallID = 1;
				// The new call goes to slot 1 unless slot 1 is the one in state 3. Example: slot 0
				// at state 3 gives slot 1; slot 0 at state 0 and slot 1 at 3 gives slot 0; neither
				// at 3 keeps slot 1.
				if(Receiver.getInstance().m_iCallState[0] == 3)
				{
					iCallID = 1;	
				}
				else if(Receiver.getInstance().m_iCallState[1] == 3)
				{
					iCallID = 0;	
				}
				
				// A transfer type of -1, set by the dialer toggle, matches no case, so nothing is
				// sent.
				switch (m_iTransferType)
				{
					case MENU_TRANSFER_ID:
						// Call transfer
						Log.v(TAG, "m_btnDial MENU_TRANSFER_ID");
						Receiver.getInstance().engine().m_bConferenceMode = false;
	
						if(Receiver.getInstance().engine() != null)
						{
							Receiver.getInstance().engine().StartCall(iCallID, mEditTextDigits.getText().toString(), Receiver.getInstance().engine().m_bConferenceMode);
						}
						break;
						
					case MENU_TRANSFERIMMEDIATE_ID:
						Log.v(TAG, "m_btnDial MENU_TRANSFERIMMEDIATE_ID");
						Receiver.getInstance().engine().m_bConferenceMode = false;
						if(Receiver.getInstance().engine() != null)
						{
							Receiver.getInstance().engine().transferCall(mEditTextDigits.getText().toString());
						}
						break;
						
					case MENU_CONFERENCECALL_ID:
						// Call Conference
						Log.v(TAG, "m_btnDial makeCall MENU_CONFERENCECALL_ID");
						Receiver.getInstance().engine().m_bConferenceMode = true;
						if(Receiver.getInstance().engine() != null)
						{
							Receiver.getInstance().engine().StartCall(iCallID, mEditTextDigits.getText().toString(), Receiver.getInstance().engine().m_bConferenceMode);
						}

						break;
				}
			}	
		};
		thread.start();
	}

	/**
	 * Finishes the screen only when both slots are free or a reject is counted, so a call left in
	 * the background keeps its screen; Destroy applies the same test. moveBack also calls this
	 * directly.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		Log.v(TAG, "onStop() Receiver.getInstance().m_iCallID[0]="+Receiver.getInstance().m_iCallID[0]+", Receiver.getInstance().m_iCallID[1]="+Receiver.getInstance().m_iCallID[1]+", m_iRejectCall="+Receiver.getInstance().m_iRejectCall);
		reenableKeyguard();
		
		if((Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1) || Receiver.getInstance().m_iRejectCall > 0)
		{
			Log.v(TAG, "LEGLE finish()");
			finish();
		}
		
		Destroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();		
		Log.v(TAG, "onStart()");
		// Coming back to the front clears the reject count so a live call is drawn normally again.
		Receiver.getInstance().m_iRejectCall = 0;
		Receiver.getInstance().m_bPreventLockScreen = false;
		
		// SDK levels 5 to 7 call disableKeyguard from onResume instead, so together the two
		// callbacks cover every level once.
		if(Integer.parseInt(Build.VERSION.SDK) < 5 || Integer.parseInt(Build.VERSION.SDK) > 7)
		{
			disableKeyguard();
		}
		
		// With both slots already idle when the screen starts, MSG_BACK is queued 2 s later to
		// close it.
		if(Receiver.getInstance().m_iCallState[0] == 0 && Receiver.getInstance().m_iCallState[1] == 0)
		{
			mHandler.sendEmptyMessageDelayed(MSG_BACK, 2000);
		}

		if(Receiver.getInstance().m_iCallState[0] == 3 || Receiver.getInstance().m_iCallState[1] == 3)
		{
			Receiver.getInstance().initSensor();
		}
		
		sendHandleMessage(MSG_UPDATE_CALLERINFO, 0, 0);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		if (Integer.parseInt(Build.VERSION.SDK) >= 5 && Integer.parseInt(Build.VERSION.SDK) <= 7)
		{
			disableKeyguard();
		}

		screenOff(true);
		
		// Starts the tick thread only once per resume; it builds tg when the system DTMF-tone
		// setting is on, posts MSG_TICK once a second while running is true, and releases tg when
		// it ends.
		if(th == null)
		{
			running = true;
			th = new Thread()
			{
				public void run()
				{
					tg = null;
					if(Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1){
						try{
							tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, AppSettings.m_iHeadsetGain * TONE_RELATIVE_VOLUME);
						} catch (RuntimeException e) {
							Log.w(TAG, "Exception caught while creating local tone generator: " + e);
							tg = null;
						}
					}

					while(running){
						mHandler.sendEmptyMessage(MSG_TICK);
						try{
							Thread.sleep(1000);
						}catch(InterruptedException ex){}
					}

					if(tg != null){
						tg.release();
						tg = null;
					}
				}
			};
			th.start();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		reenableKeyguard();

		// Clearing running and interrupting the sleep ends the tick thread, and clearing th lets
		// the next onResume start a new one.
		if(th != null) 
		{
			running = false;
			th.interrupt();
			th = null;
		}

		screenOff(false);
	}
	
	void disableKeyguard()
	{
		if(Integer.parseInt(Build.VERSION.SDK) >= 5)
		{
			Integer.parseInt(Build.VERSION.SDK);
		}
	}
		
	void reenableKeyguard() 
	{
	}
	
	void moveBack()
	{
		Log.v(TAG, "moveBack()");
		onStop();
	}
	
    /**
     * Closes the pad and keeps the dial button only while a slot is ringing. The transfer button
     * returns only when slot 0 alone has a call of type 0 and some slot is in state 3. The digits
     * are cleared so transfer targets do not linger.
     */
    private void HideDialer() {
        LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.GONE);
		m_btnDialer.setSelected(false);

        if (Receiver.getInstance().m_iCallState[0] != 1 && Receiver.getInstance().m_iCallState[1] != 1) 
		{
            m_btnDial.setVisibility(View.GONE);
        }
		
		if (Receiver.getInstance().m_iCallID[0] > -1 && Receiver.getInstance().m_iCallID[1] == -1)
		{
			if ((Receiver.getInstance().m_iCallType[0] == 0) && (Receiver.getInstance().m_iCallState[0] == 3 || Receiver.getInstance().m_iCallState[1] == 3)) {
				m_btnTransfer.setVisibility(View.VISIBLE);
			}			
		}
        
        mEditTextDigits.setText(null);
        EnableCheckDialerButton();
    }
	
    /**
     * Opens the pad for DTMF or transfer digits, hides transfer, and shows the dial button only
     * while a slot rings, where it acts as answer or forward.
     */
    private void ShowDialer() {
		LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);
		m_btnDialer.setSelected(true);
		m_btnTransfer.setVisibility(View.GONE);

        if (Receiver.getInstance().m_iCallState[0] == 1 || Receiver.getInstance().m_iCallState[1] == 1) {
            m_btnDial.setVisibility(View.VISIBLE);

		}
        
        mEditTextDigits.setText(null);
        EnableCheckDialerButton();
    }
	
	/**
	 * Enables the dialer button if any slot with a call ID is type 1, or type 0 with neither local
	 * nor remote hold, or the pad is visible, or the button reports a selection. Example: slot 0
	 * type 0 locally held, slot 1 empty, pad hidden gives disabled.
	 */
	private void EnableCheckDialerButton()
	{
		boolean bEnable = false;
		for(int iCallID = 0; iCallID < 2; iCallID++)
		{
			if(Receiver.getInstance().m_iCallID[iCallID] != -1)
			{
				if(Receiver.getInstance().m_iCallType[iCallID] == 0)
				{
					if(Receiver.getInstance().engine() != null && !Receiver.getInstance().engine().m_bLocalHold[iCallID] && !Receiver.getInstance().engine().m_bRemoteHold[iCallID])
					{
						bEnable = true;
					}
				}
				else if(Receiver.getInstance().m_iCallType[iCallID] == 1)
				{
					bEnable = true;
				}
			}
		}

		LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
		if(tl.getVisibility() == View.VISIBLE || m_btnDialer.hasSelection())
		{
			bEnable = true;
		}
		
		m_btnDialer.setEnabled(bEnable);
	}
	
	/**
	 * Back is ignored while slot 0 rings. With the pad open, back only closes it; otherwise a
	 * confirmation dialog rejects the call and then runs the normal back action.
	 */
	@Override
	public void onBackPressed() 
	{
		// Back is ignored while the first call is ringing
		if (Receiver.getInstance().m_iCallState[0] != 1)
		{
			LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
			if(tl.isShown())
			{
				HideDialer();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.message_confirmrejectcall).setCancelable(false)
				.setPositiveButton(android.R.string.ok , new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{
						rejectCall();
						PageCallControl.super.onBackPressed();
					}
				})
				.setNegativeButton(android.R.string.no,	new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				})
				.setTitle(android.R.string.dialog_alert_title);
	
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Redraws slot 0 and then slot 1, resizes the layout and mirrors Receiver's speaker and record
	 * modes onto the buttons; it is synchronized because handler messages and direct calls both
	 * reach it.
	 */
	synchronized void CheckCallState(boolean bMoveTop)
	{
		Log.v(TAG, "-->CheckCallState(" + bMoveTop + ")");
				
		CheckCallState(0, bMoveTop);
		CheckCallState(1, bMoveTop);
		ChangeSlideDownSize();
		
		if(m_iTransferType == MENU_CONFERENCECALL_ID)
		{
			Log.v(TAG,"m_btnDial aaa MENU_CONFERENCECALL_ID");
		}
		
		if(Receiver.getInstance().m_bSpeakerMode)
		{
			m_btnSpeaker.setSelected(true);
		}
		else
		{
			m_btnSpeaker.setSelected(false);
		}
		
		if (Receiver.getInstance().m_bRecordMode)
		{
			m_btnRecord.setSelected(true);
		}
		else
		{
			m_btnRecord.setSelected(false);
		}
		
		// With SRTP sending on either slot, mute is reapplied 2 s later. Otherwise, once per
		// session, enable-send is queued at 1 s; when a headset is reported the 3 s posting
		// replaces the pending 1 s one, because sendHandleMessage removes pending copies of the
		// same ID.
		if(Receiver.m_clsGipsFactory != null && (Receiver.m_clsGipsFactory.m_bEnableSRTPSend[0] == true || Receiver.m_clsGipsFactory.m_bEnableSRTPSend[1] == true))
		{
			sendHandleMessage(MSG_MICMUTECHECK, 2000, 0);
		}
		else if(m_bEnableSendChecked == false)
		{
			m_bEnableSendChecked = true;
			
			sendHandleMessage(MSG_ENABLESENDCHECK, 1000, 0);
			
			readHeadsetState();
			if(Receiver.getInstance().headset > 0)
			{
				sendHandleMessage(MSG_ENABLESENDCHECK, 3000, 0);
			}
		}
		
		Log.v(TAG, "<--CheckCallState(" + bMoveTop + ", " + Receiver.getInstance().m_bSpeakerMode + ", " + Receiver.getInstance().m_bMuteMode + ")");
	}

	/**
	 * Reads the headset switch state and name into newState and newName. A missing state file is
	 * logged as no wired-headset support, and any other failure, such as a non-numeric state, is
	 * logged and leaves the old values.
	 */
	private final synchronized void readHeadsetState() {
		char[] buffer = new char[1024];
		FileReader file = null;
		int len;
		try {
			file = new FileReader(HEADSET_STATE_PATH);
			len = file.read(buffer, 0, 1024);
			file.close();
			newState = Integer.valueOf((new String(buffer, 0, len)).trim());

			file = new FileReader(HEADSET_NAME_PATH);
			len = file.read(buffer, 0, 1024);
			file.close();
			newName = new String(buffer, 0, len).trim();
			Log.v(TAG, "HeadsetObserver newState="+newState+", newName="+newName);
		} catch (FileNotFoundException e) {
			Log.v(TAG, "HeadsetObserver This kernel does not have wired headset support");
		} catch (Exception e) {
			Log.e(TAG, "HeadsetObserver" +  " exception" + e.toString());
		}
	}
	
    private static final String HEADSET_STATE_PATH = "/sys/class/switch/h2w/state";
    private static final String HEADSET_NAME_PATH = "sys/class/switch/h2w/name";

	/**
	 * UpdateSlideDown runs first so caller text and log rows exist before the state branch. A
	 * counted reject sends every slot through the state-0 teardown whatever Receiver reports.
	 */
	private void CheckCallState(int iCallID, boolean bMoveTop)
	{
		Log.v(TAG, "CheckCallState" + " iCallID=" + iCallID + ", state(0)=" + Receiver.getInstance().m_iCallState[0] + ",state(1)=" + Receiver.getInstance().m_iCallState[1] + ",m_iCallID[" + iCallID + "]=" + Receiver.getInstance().m_iCallID[iCallID] + ",m_iCallType[" + iCallID + "]" + Receiver.getInstance().m_iCallType[iCallID]);
		UpdateSlideDown(iCallID);
		int state = Receiver.getInstance().m_iCallState[iCallID];
		if(Receiver.getInstance().m_iRejectCall > 0)
		{
			state = 0;
		}
		
		Log.v(TAG, "CheckCallState state = (" + state + ")");
		
		switch (state)
		{
		case 0:
			// The ended text is written only once the slot has lost its call ID. For type 0 it
			// names the SIP status (for example 486 busy, 404 not found, 408 timeout), for type 1
			// it shows broadcasting ended, and unmapped codes are shown as a number.
			if(Receiver.getInstance().m_iCallID[iCallID] == -1 && m_bTobeClose == false)
			{
				if (Receiver.getInstance().m_iCallType[iCallID] == 0)
				{
					String csEnd = getString(R.string.callcontrol_callended);
					String csEnd2 = getString(R.string.callcontrol_callended2);
					if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 486)
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + getString(R.string.callcontrol_busy) + ")");
					}
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 302)
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + getString(R.string.callcontrol_callforward) + ")");
					}	
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 408)
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + getString(R.string.callcontrol_timeout) + ")");
					}		
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 403)
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + getString(R.string.callcontrol_forbidden) + ")");
					}		
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 404)
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + getString(R.string.callcontrol_notfound) + ")");
					}	
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 500)
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + getString(R.string.callcontrol_internalservererror) + ")");
					}
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 491)
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + getString(R.string.callcontrol_forbidden) + ")");
					}	
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 603 || Receiver.getInstance().m_iSipStatusCode[iCallID] == 600)
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + getResources().getString(R.string.callcontrol_declined) + ")");
					}	
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 487 || Receiver.getInstance().m_iSipStatusCode[iCallID] == 200)
					{
						m_tvCallState[iCallID].setText(csEnd);
					}
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 700)
					{
						// The 700 and 701 codes use the second ended text and restamp mEstablished
						// so it stays nonzero; for 700 the call row is also deleted from the log.
						m_tvCallState[iCallID].setText(csEnd2 + "(" + getResources().getString(R.string.callcontrol_200callcompletedelsewhere) + ")");
						Receiver.getInstance().mEstablished[iCallID] = SystemClock.elapsedRealtime();
						DatabaseManager.engine(null).deleteCalls(Receiver.getInstance().m_lRowId[iCallID]);
					}
					else if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 701)
					{
						m_tvCallState[iCallID].setText(csEnd2 + "(" + getResources().getString(R.string.callcontrol_400callcompletedelsewhere) + ")");
						Receiver.getInstance().mEstablished[iCallID] = SystemClock.elapsedRealtime();
					}
					else
					{
						m_tvCallState[iCallID].setText(csEnd + "(" + String.valueOf(Receiver.getInstance().m_iSipStatusCode[iCallID]) + ")");
					}
				}
				else if(Receiver.getInstance().m_iCallType[iCallID] == 1)
				{
					m_tvCallState[iCallID].setText(R.string.callcontrol_broadcastingended);
				}

				m_imageCallState[iCallID].setImageResource(R.drawable.picture_end);
				
				if(Receiver.getInstance().m_iCallID[0] == -1)
				{
					m_btnTransfer.setVisibility(View.GONE);
				}
				
				if(Receiver.getInstance().m_iCallState[1] == 3)
				{
					m_btnTransfer.setVisibility(View.VISIBLE);
				}
				
				// With neither slot holding a call, every in-call control is hidden.
				if(Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1)
				{
					m_btnDialer.setVisibility(View.GONE);
					m_btnMicMute.setVisibility(View.GONE);
					m_btnSpeaker.setVisibility(View.GONE);
					m_btnRecord.setVisibility(View.GONE);
				}
			}
			
			// Recording is stopped only when both slots are free; while the other slot still has a
			// call, only the cancel button is hidden.
			if(Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1)
			{
				if(Receiver.getInstance().m_bRecordMode)
				{
					Log.v(TAG,"Hangup & Record Stop... CallId = "+iCallID);
					CheckRecord(iCallID);
				}
			}
			else
			{
				Log.v(TAG,"CANCEL .............. GONE");
				m_btnCancel.setVisibility(View.GONE); 
				m_btnCancel.setEnabled(false);
			}
			
			// Clears any hold state left on the slot, and holdCall returns at once when the slot
			// has no call ID.
			holdCall(iCallID, false);
			
			m_cbHold[iCallID].setChecked(false);
			m_cbHold[iCallID].setVisibility(View.GONE);
			
			Log.v(TAG, "PageCall mEstablished[" + iCallID + "]=" + Receiver.getInstance().mEstablished[iCallID]);
			Log.v(TAG, "PageCall m_lRowId[" + iCallID + "]=" + Receiver.getInstance().m_lRowId[iCallID]);
			
			if (iCallID==1 && Receiver.getInstance().m_lRowId[iCallID] > 0 && !m_bTobeClose)
			{
				m_btnTransfer.setVisibility(View.VISIBLE);
			}
			
			// Writes the final log entry once: the row ID is reset to 0 afterwards, so later
			// redraws skip it. Example: row 42, direction 1, base 100000 and now 190000 give
			// stopTimer 90000, logged as 90 s.
			if(Receiver.getInstance().m_lRowId[iCallID] > 0)
			{
				String strNumber = "";
				if (Receiver.getInstance().m_strCaller[iCallID] != null && Receiver.getInstance().m_strCaller[iCallID].length() > 0)
				{
					strNumber = Receiver.getInstance().m_strCallee[iCallID];	
				}
				else if (Receiver.getInstance().m_strCallee[iCallID] != null && Receiver.getInstance().m_strCallee[iCallID].length() > 0)
				{
					strNumber = Receiver.getInstance().m_strCallee[iCallID];
				}
				
				if (strNumber==null || strNumber.length()==0) {
					strNumber = Receiver.getInstance().m_strCaller2[iCallID];
				}
				
				long lDuration = 0;
				// Direction 3 is an incoming call that never connected, since the connected branch
				// turns it into 1; it is logged with 0 s and reported as missed unless the status
				// is 700.
				if (m_iInOutType[iCallID] == 3 && Receiver.getInstance().m_iSipStatusCode[iCallID] != 700)	
				{
					// Unanswered incoming call: logged with no duration and reported as missed
					stopTimer(iCallID);
					lDuration = 0;
					DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], null, Receiver.getInstance().m_strDisplayName[iCallID], lDuration, 
							m_iInOutType[iCallID], 
							Receiver.getInstance().m_iRejectCall>0?0:1, 
							Receiver.getInstance().GetCallStrKey(iCallID)); 
					Receiver.getInstance().notifyMissedCall(m_tvCallerFirst[iCallID].getText().toString());
				}
				else if (m_iInOutType[iCallID] == 1)
				{
					lDuration = (stopTimer(iCallID)/1000);
					DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], strNumber, 
							Receiver.getInstance().m_strDisplayName[iCallID], lDuration, m_iInOutType[iCallID], 
							Receiver.getInstance().m_iRejectCall>0?0:1, 
							Receiver.getInstance().GetCallStrKey(iCallID)); 
				} 
				else
				{
					Log.v(TAG, "prinelio updateCalls Default Call  = " + Receiver.getInstance().m_strDisplayName[iCallID] + ")");
					lDuration = (stopTimer(iCallID)/1000);
					// Calls that are neither unanswered incoming nor direction 1 are logged with
					// direction 1 when Receiver's bPickup flag is set and -1 otherwise, with 0 in
					// the field that the other branches fill from the reject count.
					if (Receiver.getInstance().bPickup) {
						DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], strNumber, 
								Receiver.getInstance().m_strDisplayName[iCallID], lDuration, 1, 
								0, 
								Receiver.getInstance().GetCallStrKey(iCallID));
					}
					else {
						
						DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], strNumber, 
								Receiver.getInstance().m_strDisplayName[iCallID], lDuration, -1, 
								0, 
								Receiver.getInstance().GetCallStrKey(iCallID));						
					}

				}
				
				Receiver.getInstance().m_lRowId[iCallID] = 0;
			}
			
			// Final teardown once both slots are free and in state 0: MSG_BACK is queued after 2 s
			// when slot 0's end reason is -1 and after 5 s otherwise, the established times are
			// cleared, orientation and sensor listening stop, and the close timer starts.
			if (Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallID[1] == -1)
			{
				if(Receiver.getInstance().m_iCallState[0] == 0 && Receiver.getInstance().m_iCallState[1] == 0)
				{
					HideDialer();
					m_btnDial.setVisibility(View.GONE);
					m_btnDial.setEnabled(true);
					m_btnHangUp.setVisibility(View.GONE);
						
					mHandler.sendEmptyMessageDelayed(MSG_BACK, Receiver.getInstance().m_iCallEndReason[0] == -1?2000:5000);
					
					Receiver.getInstance().mEstablished[0] = 0L;
					Receiver.getInstance().mEstablished[1] = 0L;

					if(OrientationManager.isListening()) {
						OrientationManager.stopListening();
					}
					
					Receiver.getInstance().deinitSensor();
					
					StartCloseTimer();
				}
			}
			
			// A freed slot's numbers and type are cleared so the next call in that slot starts
			// from empty caller data and type 0.
			if(Receiver.getInstance().m_iCallID[iCallID] == -1)
			{
				Receiver.getInstance().m_strCaller[iCallID] = "";
				Receiver.getInstance().m_strCaller2[iCallID] = "";
				Receiver.getInstance().m_strCallee[iCallID] = "";
				Receiver.getInstance().m_iCallType[iCallID] = 0;	
			}
			break;
			
		case 1:
			try 
			{
				// While a cellular call rings or is off-hook, the ringtone is stopped unless the
				// auto-reject setting is on; otherwise Receiver's ringtone handling runs.
				if(Receiver.getInstance().mPhoneState == TelephonyManager.CALL_STATE_RINGING || Receiver.getInstance().mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK)
				{
					if(!AppSettings.m_bUseAutoRejectSIPCall)
					{
						Receiver.getInstance().stopRingtone();
					}
				}
				else
				{
					Receiver.getInstance().ProcessRingtone();
				}
				
				// A ringing slot has no duration yet, so the chronometer is hidden and its stamp
				// cleared.
				m_tvDuration[iCallID].setVisibility(View.GONE);
				stopTimer(iCallID);
				
				Receiver.getInstance().m_iRejectCall = 0;
				m_btnDial.setVisibility(View.VISIBLE);
				m_btnDial.setText(R.string.call_answer);
						
				if (Receiver.getInstance().m_iCallType[iCallID] == 0)
				{
					m_btnDialer.setVisibility(View.VISIBLE);
				}
				
				m_btnTransfer.setVisibility(View.GONE);

				if (bMoveTop)
				{
					Log.e(TAG, "m_bUseAutoOnBroadcasting CheckCallState moveTop(0)");
					Receiver.getInstance().moveTop(0);
				}
				
				// A ringing broadcast call (type 1) is answered at once on the loudspeaker when
				// auto-answer for broadcasting is on.
				if (Receiver.getInstance().m_iCallType[iCallID] == 1)
				{
					Log.e(TAG, "m_bUseAutoOnBroadcasting CheckCallState MSG_ANSWER_SPEAKER");
					
					if (AppSettings.m_bUseAutoOnBroadcasting)
					{
						Log.e(TAG, "m_bUseAutoOnBroadcasting CheckCallState MSG_ANSWER_SPEAKER OK");
						mHandler.sendEmptyMessageDelayed(MSG_ANSWER_SPEAKER, 0);
					}
				}
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Exception CheckCallState() UA_STATE_INCOMING_CALL()");
			}
			Log.e(TAG, "m_btnDial ---------------- ");
			// Hang up is shown and dial enabled even when the block above throws.
			m_btnHangUp.setVisibility(View.VISIBLE);
			m_btnDial.setEnabled(true);
			break;
			
		// State 2: for type 0 the dialer, mic, speaker and record buttons become usable, the
		// duration stays hidden and zeroed, and the sensor is started.
		case 2:
			if (Receiver.getInstance().m_iCallType[iCallID] == 0)
			{
				m_btnDialer.setVisibility(View.VISIBLE);
				m_btnDialer.setEnabled(true);
				
				m_btnMicMute.setVisibility(View.VISIBLE);
				m_btnMicMute.setEnabled(true);
				
				m_btnSpeaker.setVisibility(View.VISIBLE);
				m_btnSpeaker.setEnabled(true);
				
				m_btnRecord.setVisibility(View.VISIBLE);
				m_btnRecord.setEnabled(true);
			}
			
			m_tvDuration[iCallID].setVisibility(View.GONE);
			stopTimer(iCallID);
			
			Receiver.getInstance().m_iRejectCall = 0;
			Receiver.getInstance().initSensor();
			break;
			
		// State 3: the call is connected. The open timer is no longer needed once a slot has a
		// call ID, and the pad, transfer and hold controls are laid out for whichever slots hold
		// calls.
		case 3:
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			m_btnDial.setText(R.string.call_invite);
			m_btnHangUp.setEnabled(true);
			m_btnMicMute.setEnabled(true);
			if(Receiver.getInstance().m_iSipStatusCode[iCallID] == 486) {
				Log.v(TAG, "_486_BUSY_HERE == _486_BUSY_HERE");
			}
			
			m_btnSpeaker.setEnabled(true);
			m_btnRecord.setEnabled(true);
			
			if (Receiver.getInstance().m_iCallID[0] > -1) 
			{
				if(m_cOpenTimer != null)
				{
					m_cOpenTimer.cancel();
					m_cOpenTimer = null;
				}

				LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
				if(tl.isShown())
				{
					m_btnDialer.setSelected(true);
					if (Receiver.getInstance().m_iCallID[1] == -1) 
					{
						m_btnDial.setVisibility(View.VISIBLE);
					}
					
					m_btnTransfer.setVisibility(View.GONE);
				}
				else
				{
					m_btnDialer.setSelected(false);
					m_btnDial.setVisibility(View.GONE);
					// Transfer is offered for a single type-0 call on slot 0 unless its status is
					// 486.
					if (Receiver.getInstance().m_iCallID[1] == -1 && Receiver.getInstance().m_iCallType[iCallID] == 0 && Receiver.getInstance().m_iSipStatusCode[iCallID] != 486) 
					{
						m_btnTransfer.setVisibility(View.VISIBLE);
					}
				}
				
				if(Receiver.getInstance().m_iCallType[iCallID] == 0){
					m_btnDialer.setVisibility(View.VISIBLE);
					m_cbHold[0].setVisibility(View.VISIBLE);
					m_cbHold[0].setEnabled(true);
				}
				else{
					m_btnDialer.setVisibility(View.GONE);
				}

			}
			
			if (Receiver.getInstance().m_iCallID[1] > -1) 
			{
				if(m_cOpenTimer != null)
				{
					m_cOpenTimer.cancel();
					m_cOpenTimer = null;
				}

				LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
				if(tl.isShown())
				{
					m_btnDialer.setSelected(true);
					if (Receiver.getInstance().m_iCallID[0] == -1) 
					{
						m_btnDial.setVisibility(View.VISIBLE);
					}
					m_btnTransfer.setVisibility(View.GONE);
				}
				else
				{
					m_btnDialer.setSelected(false);
					m_btnDial.setVisibility(View.GONE);
					if (Receiver.getInstance().m_iCallID[0] == -1 && Receiver.getInstance().m_iCallType[iCallID] == 0) 
					{
						m_btnTransfer.setVisibility(View.VISIBLE);
					}
				}
				Log.v(TAG, "XrosTransfer"+" == m_iCallType = "+Receiver.getInstance().m_iCallType[iCallID]);
				if (Receiver.getInstance().m_iCallType[iCallID] == 0){
					m_btnDialer.setVisibility(View.VISIBLE);
					m_cbHold[1].setVisibility(View.VISIBLE);
					m_cbHold[1].setEnabled(true);
				}
				else
				{
					m_btnDialer.setVisibility(View.GONE);
				}
			}
			
			// For this slot the log row is updated with the direction and a 1 and the duration
			// count starts; direction 3 becomes 1 here when a caller is known.
			if (Receiver.getInstance().m_iCallID[iCallID] > -1) 
			{
				m_imageCallState[iCallID].setImageResource(R.drawable.picture_unknown_contact);
				if (m_iInOutType[iCallID] ==3 && Receiver.getInstance().m_strCaller[iCallID] != null && Receiver.getInstance().m_strCaller[iCallID].length() > 0 ) 
				{
					m_iInOutType[iCallID] = 1;
				}
				
				DatabaseManager.engine(null).updateCalls(Receiver.getInstance().m_lRowId[iCallID], null, Receiver.getInstance().m_strDisplayName[iCallID], 0, m_iInOutType[iCallID], 
						1, 
						Receiver.getInstance().GetCallStrKey(iCallID));
				startTimer(iCallID);
			}
			
			if (Receiver.getInstance().m_iCallID[0] > -1 || Receiver.getInstance().m_iCallID[1] > -1) 
			{
				if (Receiver.getInstance().m_iCallType[0] == 0) 
				{
					m_btnMicMute.setVisibility(View.VISIBLE);
				}
				m_btnSpeaker.setVisibility(View.VISIBLE);
				m_btnRecord.setVisibility(View.VISIBLE);
			}
			
			// With both slots connected there is no outgoing call left to cancel.
			if (Receiver.getInstance().m_iCallState[0] == 3 && Receiver.getInstance().m_iCallState[1] == 3) {
				m_btnCancel.setVisibility(View.GONE);
				m_btnCancel.setEnabled(false);
			}

			// The engine's local-hold flag wins over the checkbox, so a hold made elsewhere shows
			// as checked.
			if(Receiver.getInstance().engine() != null && Receiver.getInstance().engine().m_bLocalHold[iCallID])
			{
				m_cbHold[iCallID].setChecked(true);
			}
			
			if( Receiver.getInstance().m_iCallType[iCallID] == 0)
			{
				// A held type-0 call shows red holding text. If the checkbox is unchecked, the
				// hold is remote only, because local hold checked it above, so the box is disabled
				// to stop the user from toggling a hold they did not place.
				if(Receiver.getInstance().engine() != null && (Receiver.getInstance().engine().m_bLocalHold[iCallID] || Receiver.getInstance().engine().m_bRemoteHold[iCallID]))
				{
					if(Receiver.getInstance().m_iCallType[iCallID] == 0)
					{
						m_tvCallState[iCallID].setText(getResources().getString(R.string.callcontrol_callholding));
					}
					
					m_tvCallState[iCallID].setTextColor(Color.RED);
					
					if(!m_cbHold[iCallID].isChecked())
					{
						m_cbHold[iCallID].setEnabled(false);
					}
				}
				else
				{
					m_tvCallState[iCallID].setText(Receiver.getInstance().getState(iCallID));
					m_tvCallState[iCallID].setTextColor(Color.WHITE);
					m_cbHold[iCallID].setEnabled(true);
				}
			}
			else if(Receiver.getInstance().m_iCallType[iCallID] == 1)
			{
				m_tvCallState[iCallID].setText(R.string.callcontrol_broadcastingestablished);
				m_tvCallState[iCallID].setTextColor(Color.RED);
			}
			
			EnableCheckDialerButton();
			Receiver.getInstance().initSensor();
			break;
			
		// State 9 is set by answerCall's thread while the answer is in progress.
		case 9: 
			m_tvCallState[iCallID].setText(getString(R.string.callcontrol_connecting));
			break;
			
		}
	}
	
	/**
	 * Volume keys change the ring stream while a slot rings and the voice-call stream otherwise,
	 * acting on key up only. Both down and up return true, so the system's own volume handling
	 * never sees them; every other key goes to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean ret = true;
		int action = event.getAction();
		int keycode = event.getKeyCode();
		
		int streamType = AudioManager.STREAM_VOICE_CALL;
		if(Receiver.getInstance().m_iCallState[0] == 1 || Receiver.getInstance().m_iCallState[1] == 1)
		{
			streamType = AudioManager.STREAM_RING;
		}
		
		switch(keycode)
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
			if(action == KeyEvent.ACTION_UP)
			{
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
			break;
			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(action == KeyEvent.ACTION_UP)
			{
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
			break;	
		default:

			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	/**
	 * Shows slot 0's panel when it has a call or when neither slot 1 has a call nor its panel is
	 * shown, and shows slot 1's panel when it has a call that is not being rejected or closed.
	 */
	private void UpdateSlideDown(int iCallID)
	{   
		String strNumber = null;
		
		Date dtDate = new Date();
		
		if(iCallID == 0)
		{
			LinearLayout slideDownSub2 = (LinearLayout)findViewById(R.id.slideDown_Sub2);
			if(Receiver.getInstance().m_iCallID[0] > -1 || (Receiver.getInstance().m_iCallID[1] == -1 && slideDownSub2.isShown() == false))
			{
				LinearLayout slideDownSub1 = (LinearLayout)findViewById(R.id.slideDown_Sub1);
				slideDownSub1.setVisibility(View.VISIBLE);
			}
		}
		else if(iCallID == 1)
		{
			if(Receiver.getInstance().m_iCallID[iCallID] > -1  && m_bTobeClose == false && Receiver.getInstance().m_iRejectCall == 0)
			{
				LinearLayout slideDownSub2 = (LinearLayout)findViewById(R.id.slideDown_Sub2);
				slideDownSub2.setVisibility(View.VISIBLE);
			}
		}
		
		Log.v(TAG, "prinelio UpdateSlideDown m_iCallID[" + iCallID + "]" + Receiver.getInstance().m_iCallID[iCallID] + ",m_bTobeClose=" + m_bTobeClose +",m_iRejectCall=" + Receiver.getInstance().m_iRejectCall+ ",m_strCaller[" + iCallID + "]" + Receiver.getInstance().m_strCaller[iCallID]);
		// Common part for both call slots
		if(Receiver.getInstance().m_iCallID[iCallID] > -1  && m_bTobeClose == false && Receiver.getInstance().m_iRejectCall == 0)
		{
			// The hold checkbox stays disabled until the connected branch of CheckCallState
			// enables it for a type-0 call.
			m_cbHold[iCallID].setEnabled(false);
			
			// A callee means an outgoing call (direction 2, timer started); a caller alone means
			// an incoming one, tagged 3 only if no direction is set, so a connected call tagged 1
			// keeps its tag.
			if(Receiver.getInstance().m_strCallee[iCallID] != null && Receiver.getInstance().m_strCallee[iCallID].length() > 0)
			{
				m_tvCallState[iCallID].setText(R.string.callcontrol_dialing);
				m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing);
				strNumber = Receiver.getInstance().m_strCallee[iCallID];
				m_btnDial.setVisibility(View.GONE);
				
				m_iInOutType[iCallID] = 2;
				startTimer(iCallID);
			}
			else if (Receiver.getInstance().m_strCaller[iCallID] != null && Receiver.getInstance().m_strCaller[iCallID].length() > 0)
			{
				if (Receiver.getInstance().m_iCallType[iCallID] == 0)
				{
					m_tvCallState[iCallID].setText(R.string.callcontrol_incomingcall);
				}
				else if (Receiver.getInstance().m_iCallType[iCallID] == 1)
				{
					m_tvCallState[iCallID].setText(R.string.callcontrol_incomingbroadcasting);
				}
				
				m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing);
				strNumber = Receiver.getInstance().m_strCaller[iCallID];
				if(m_iInOutType[iCallID] == -1)
				{
					m_iInOutType[iCallID] = 3;
				}
			}
			
			if (strNumber==null || strNumber.length()==0) {
				strNumber = Receiver.getInstance().m_strCaller2[iCallID];
			}
			
			Log.v(TAG, "prinelio insertCalls RowI[iCallID] = " +Receiver.getInstance().m_lRowId[iCallID] + ", iCallType = " + Receiver.getInstance().m_iCallType[iCallID] + ", iCallState =" +Receiver.getInstance().m_iCallState[iCallID]);
			// A log row is inserted once per call: only while the slot's row ID is 0, the type is
			// not 2 and the state is not 0, and the returned ID is stored so later passes update
			// that row.
			if (Receiver.getInstance().m_lRowId[iCallID] == 0 && Receiver.getInstance().m_iCallType[iCallID] != 2 && Receiver.getInstance().m_iCallState[iCallID] != 0)
			{
				Log.v(TAG, "insertCalls RowI[iCallID] = " +Receiver.getInstance().m_lRowId[iCallID] + ", iCallType = " + Receiver.getInstance().m_iCallType[iCallID] + ", iCallState =" +Receiver.getInstance().m_iCallState[iCallID]);
				Log.v(TAG, "UpdateSlideDown -- 5");
				Receiver.getInstance().m_lRowId[iCallID] = DatabaseManager.engine(null).insertCalls(
					strNumber, 
					Receiver.getInstance().m_strDisplayName[iCallID], 
					dtDate,  
					0L, 
					m_iInOutType[iCallID], 
					0,
					"", 0, "", Receiver.getInstance().GetCallStrKey(iCallID));
			}
			
			m_tvCallerSecond[iCallID].setText("");
			PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(strNumber);
			
			// The raw number is shown, with the anonymous and wakeup values replaced by strings,
			// when there is no contact match or the call is not type 0; a type-0 contact match
			// shows the contact name and the phone-type label with the number.
			if (clsPhoneType == null || (clsPhoneType != null && Receiver.getInstance().m_iCallType[iCallID] != 0))
			{
				if(strNumber.equalsIgnoreCase("anonymous"))
				{
					m_tvCallerFirst[iCallID].setText(getString(R.string.anonymous));
				}
				else if(strNumber.equalsIgnoreCase("wakeup")) {
					m_tvCallerFirst[iCallID].setText(getString(R.string.wakeup));
				}
				else
				{
					m_tvCallerFirst[iCallID].setText(strNumber);
				}
				
				if (Receiver.getInstance().m_strDisplayName[iCallID] != null)
				{
					m_tvCallerSecond[iCallID].setText(Receiver.getInstance().m_strDisplayName[iCallID]);
				}
			}
			else
			{
				if (clsPhoneType.getName().equalsIgnoreCase("anonymous"))
				{
					m_tvCallerFirst[iCallID].setText(getString(R.string.anonymous));
				}
				else if (clsPhoneType.getName().equalsIgnoreCase("wakeup"))
				{
					m_tvCallerFirst[iCallID].setText(getString(R.string.wakeup));
				}
				else
				{
					m_tvCallerFirst[iCallID].setText(clsPhoneType.getName());
				}
				
				m_tvCallerSecond[iCallID].setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), clsPhoneType.getType(), getString(R.string.undefinedTypeLabel)).toString()  + " " + strNumber);
			}
		}
	}
	
	/**
	 * setCompoundDrawables draws nothing for a drawable without bounds, so each icon gets its
	 * intrinsic size first.
	 */
	private void ChangeSlideDownSize() 
	{
		TextView tvHint1, tvHint2;
		
		tvHint1 = (TextView)findViewById(R.id.slideDownHint1);
		tvHint2 = (TextView)findViewById(R.id.slideDownHint2);
		
		LinearLayout mBtnGrp = (LinearLayout)findViewById(R.id.callBtnGroup);
		
		Drawable d1 = getResources().getDrawable(R.drawable.sym_incoming_call_answer_options);
		d1.setBounds(0, 0, d1.getIntrinsicWidth(), d1.getIntrinsicHeight());
		Drawable d2 = getResources().getDrawable(R.drawable.incoming_call_answer);
		d2.setBounds(0, 0, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());
		Drawable d3 = getResources().getDrawable(R.drawable.incoming_call_dont_answer);
		d3.setBounds(0, 0, d3.getIntrinsicWidth(), d3.getIntrinsicHeight());
		
		LinearLayout vL1 = (LinearLayout)findViewById(R.id.callerInfoFirst1_Sub);
		LinearLayout vL2 = (LinearLayout)findViewById(R.id.callerInfoFirst2_Sub);
		
		if(mOri == 0)
		{
			tvHint1.setVisibility(View.VISIBLE);
			tvHint2.setVisibility(View.VISIBLE);
			
			mBtnGrp.setOrientation(LinearLayout.VERTICAL);
			vL1.setOrientation(LinearLayout.VERTICAL);
			vL2.setOrientation(LinearLayout.VERTICAL);
			
			m_btnTransfer.setCompoundDrawables(d1, null, null,null);    
			m_btnDial.setCompoundDrawables(d2, null, null,null); 
			m_btnHangUp.setCompoundDrawables(d3, null, null,null); 
			
		}
		else if(mOri == 1)
		{
			tvHint1.setVisibility(View.GONE);
			tvHint2.setVisibility(View.GONE);
			
			mBtnGrp.setOrientation(LinearLayout.HORIZONTAL);
			vL1.setOrientation(LinearLayout.HORIZONTAL);
			vL2.setOrientation(LinearLayout.HORIZONTAL);
			
			m_btnTransfer.setCompoundDrawables(d1, null, null,null);
			m_btnDial.setCompoundDrawables(d2, null, null,null);  
			m_btnHangUp.setCompoundDrawables(d3, null, null,null);
		}
		
		LinearLayout slideDownSub1 = (LinearLayout)findViewById(R.id.slideDown_Sub1);
		LinearLayout slideDownSub2 = (LinearLayout)findViewById(R.id.slideDown_Sub2);
		DisplayMetrics disp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		
		// Compact text at half the screen width is used in horizontal layout, when both panels
		// show, or when both slots hold calls; otherwise the text is larger at full width.
		if(mOri == 1 || (slideDownSub1.isShown() == true && slideDownSub2.isShown() == true) || (Receiver.getInstance().m_iCallID[0] > -1 && Receiver.getInstance().m_iCallID[1] > -1))
		{
			for(int iCallID = 0; iCallID < 2; iCallID++)
			{
				m_tvCallState[iCallID].setTextSize(20);
				m_tvCallState[iCallID].setWidth(disp.widthPixels/2);
				
				m_tvCallerFirst[iCallID].setTextSize(18);
				m_tvCallerFirst[iCallID].setWidth(disp.widthPixels/2);
				m_tvCallerSecond[iCallID].setTextSize(18);
				m_tvCallerSecond[iCallID].setWidth(disp.widthPixels/2);
			}
		}
		else
		{
			for(int iCallID = 0; iCallID < 2; iCallID++)
			{
				m_tvCallState[iCallID].setTextSize(30);
				m_tvCallState[iCallID].setWidth(disp.widthPixels);
				
				m_tvCallerFirst[iCallID].setTextSize(25);
				m_tvCallerFirst[iCallID].setWidth(disp.widthPixels);
				m_tvCallerSecond[iCallID].setTextSize(20);
				m_tvCallerSecond[iCallID].setWidth(disp.widthPixels);
			}
		}
		
		// Any state text longer than 22 units, as measured by HangulUtils.StringLength, drops to
		// size 20 whatever layout was chosen above.
		for(int i = 0; i < 2; i++)
		{
			if(HangulUtils.StringLength(m_tvCallState[i].getText().toString()) > 22)
			{
				m_tvCallState[i].setTextSize(20);
			}
		}
	}
		
	/**
	 * Maps each pad button ID to its character and key code and makes this activity their click
	 * listener. The maps are static, so a later onCreate writes the same keys again. Delete is
	 * mapped to the character '<' and to KEYCODE_DEL.
	 */
	private void initDialScreen() {
		mEditTextDigits = (EditText) this.findViewById(R.id.dial_edittext);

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
        mDialMap.put(R.id.dialdel_button, '<');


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
        mKeyCodeMap.put(R.id.dialdel_button, KeyEvent.KEYCODE_DEL);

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
        mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
        mToneMap.put('*', ToneGenerator.TONE_DTMF_S);
        
        
        for (int viewId : mDialMap.keySet()) {
            button = findViewById(viewId);
            button.setOnClickListener(this);
        }
        
        // Ignore touches from the cheek while on a call
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
    }

    /**
     * Example: the 5 key gives playTone('5'), which may send DTMF, then keyPressed(KEYCODE_5),
     * which types '5' into the digit field.
     */
    @Override
    public void onClick(View v) {
        playTone(mDialMap.get(v.getId()));
        keyPressed(mKeyCodeMap.get(v.getId()));
    }
    
    /**
     * Only a down event is delivered, which is enough for the EditText to insert the digit or
     * delete the last character.
     */
    private void keyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        
        mEditTextDigits.onKeyDown(keyCode, event);
    }

    /**
     * Append the digit to mDigits field.
     */
    void appendDigit(char cDigit) {
        mEditTextDigits.getText().append(cDigit);
    }

    /**
     * Sends the pressed digit as DTMF on the current call, unless a call is
     * ringing, the delete key was pressed or the dialer is used for a transfer.
     */
    private boolean mDTMFToneEnabled = true;
    /**
     * Shared by onCreate, mToneStopper and Destroy, so creating, stopping and releasing
     * mToneGenerator never overlap.
     */
    private Object mToneGeneratorLock = new Object();
    void playTone(char chTone) {
    	if (Receiver.getInstance().m_iCallState[0] == 1 || Receiver.getInstance().m_iCallState[1] == 1) {
    		return;
    	}
    	
        // Transfer and conference modes set m_iTransferType to other values, so digits typed for a
        // transfer target are not sent as DTMF.
        if (chTone != '<' && mDTMFToneEnabled && m_iTransferType == -1) {
        	if( Receiver.getInstance().engine() != null )
			{
        		Receiver.getInstance().engine().SendDtmf(String.valueOf(chTone));
			}
        }
    }

    /**
     * Static lookups shared by all instances and filled in initDialScreen; mDialMap's keys are
     * also the set of buttons given the click listener.
     */
    private static final HashMap<Integer, Character> mDialMap = new HashMap<Integer, Character>();
    private static final HashMap<Integer, Integer> mKeyCodeMap = new HashMap<Integer, Integer>();
    private static final HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();
    private ImageButton m_btnDelete = null;
    private View button;
	
    /**
     * Only the transfer button gets items here; the slot image menus are built by their own
     * listeners in onCreate.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v == m_btnTransfer) 
        {
        	menu.setHeaderIcon(null);
        	menu.setHeaderTitle(R.string.selectWork);
        	menu.add(0, MENU_TRANSFER_ID, 0, R.string.menu_transfer);
        	menu.add(0, MENU_TRANSFERIMMEDIATE_ID, 0, R.string.menu_transfer_immediate);
        	menu.add(0, MENU_CONFERENCECALL_ID, 0, R.string.menu_conference_call);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	if (applyContextMenuChoice(item)) 
        {
    		return true;
    	}
        
    	return super.onContextItemSelected(item);
    }

    /**
     * Always returns true, so every item, including IDs not listed, is reported as handled. The
     * hold items flip the checkbox first and send the request after 1000 ms; the close items stop
     * that slot's call.
     */
    private boolean applyContextMenuChoice(MenuItem item) 
    {
    	switch (item.getItemId()) 
    	{
    		case MENU_TRANSFER_ID:
    			Receiver.getInstance().engine().m_bConferenceMode = false;
    			callTransfer();
    			break;
        
    		case MENU_TRANSFERIMMEDIATE_ID:
    			// Call Transfer Immediate
    			Receiver.getInstance().engine().m_bConferenceMode = false;
    			callTransferImmediate();
    			break;

    		case MENU_CONFERENCECALL_ID:
    			// Call Conference
    			Receiver.getInstance().engine().m_bConferenceMode = true;
    			callConference();
    			break;
    			
    		case MENU_CLOSE_ID0:
    			Receiver.getInstance().stopCall(0);
    			break;
    			
    		case MENU_HOLD_ID0:
    			m_cbHold[0].setChecked(!m_cbHold[0].isChecked());
    			CheckHold(0, 1000);
    			break;
    		
    		case MENU_CLOSE_ID1:
    			Receiver.getInstance().stopCall(1);
    			break;
    			
    		case MENU_HOLD_ID1:
    			m_cbHold[1].setChecked(!m_cbHold[1].isChecked());
    			CheckHold(1, 1000);
				break;
    	}

    	return true;
    }
    
    /**
     * Opens the pad in transfer mode and holds the current call, slot 0 if it has a call ID and
     * slot 1 otherwise, with no delay. makeCall then starts the second call with conference mode
     * off.
     */
    private void callTransfer()
    {
    	m_iTransferType = MENU_TRANSFER_ID;
    	LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
        tl.setVisibility(View.VISIBLE);
        m_btnDialer.setSelected(true);
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);
		Log.v(TAG,"XrosTransfer Receiver.getInstance().m_iCallID[0] = "+Receiver.getInstance().m_iCallID[0]);
		Log.v(TAG,"XrosTransfer Receiver.getInstance().m_iCallID[1] = "+Receiver.getInstance().m_iCallID[1]);
		
		
		if (Receiver.getInstance().m_iCallID[0] > -1)
		{
			Log.v(TAG,"XrosTransfer Receiver.getInstance().m_iCallID[0] > ");
			m_cbHold[0].setChecked(true);
			CheckHold(0, 0);
		}
		else 
		{
			Log.v(TAG,"XrosTransfer Receiver.getInstance().m_iCallID[0] < ");
			m_cbHold[1].setChecked(true);
			CheckHold(1, 0);
		}
		
		EnableCheckDialerButton();
    }

    /**
     * Same setup as callTransfer, but makeCall hands the typed number to the engine's transferCall
     * instead of starting a second call.
     */
    private void callTransferImmediate()
    {
    	m_iTransferType = MENU_TRANSFERIMMEDIATE_ID;
    	LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
        tl.setVisibility(View.VISIBLE);
        m_btnDialer.setSelected(true);
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);
		
		if (Receiver.getInstance().m_iCallID[0] > -1)
		{
			m_cbHold[0].setChecked(true);
			CheckHold(0, 0);
		}
		else 
		{
			m_cbHold[1].setChecked(true);
			CheckHold(1, 0);
		}

		EnableCheckDialerButton();
    }

    /**
     * Same setup with conference mode, so makeCall starts the second call with m_bConferenceMode
     * set.
     */
    private void callConference()
    {
    	m_iTransferType = MENU_CONFERENCECALL_ID;
    	LinearLayout tl = (LinearLayout)findViewById(R.id.groupDialer);
        tl.setVisibility(View.VISIBLE);
        m_btnDialer.setSelected(true);
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);
		
		m_cbHold[0].setChecked(false);
		
		if (Receiver.getInstance().m_iCallID[0] > -1)
		{
			m_cbHold[0].setChecked(true);
			CheckHold(0, 0);
		}
		else 
		{
			m_cbHold[1].setChecked(true);
			CheckHold(1, 0);
		}
		
		EnableCheckDialerButton();
    }

    /**
     * Called by Receiver, possibly off the UI thread, and turned into handler messages. Media
     * events cancel a pending caller-info refresh because their own handlers redraw, and strings
     * that match no branch are ignored.
     */
    @Override
	public void setStateEvent(int type, String state) 
    {
    	Log.v(TAG, "setStateEvent("+type+","+state+")");
		if(state.equals("MediaActive"))
		{
			mHandler.removeMessages(MSG_UPDATE_CALLERINFO);
			sendHandleMessage(MSG_HOLDCHECK_MEDIAACTIVE, 0, type);
		}
		else if(state.equals("MediaLocalHold"))
		{
			mHandler.removeMessages(MSG_UPDATE_CALLERINFO);
			sendHandleMessage(MSG_HOLDCHECK_MEDIALOCALHOLD, 0, 0);
		}
		else if(state.equals("MediaRemoteHold"))
		{
			mHandler.removeMessages(MSG_UPDATE_CALLERINFO);
			sendHandleMessage(MSG_HOLDCHECK_MEDIAREMOTEHOLD, 0, 0);
		}
		else if(state.equals("MediaNone"))
		{
			sendHandleMessage(MSG_HOLDCHECK_MEDIANONE, 0, 0);
		}
		else if(state.equals("CallStopped"))
		{
			sendHandleMessage(MSG_CALL_STOPPED, 0, type);
		}
		else if(state.equals("UpdateCallerInfo"))
		{
			mHandler.removeMessages(MSG_UPDATE_CALLERINFO);
			sendHandleMessage(MSG_UPDATE_CALLERINFO, 0, type);
		}
		else if(state.equals("UpdateCallerInfo_Delay"))
		{
			// The delayed refresh comes 2 s later and replaces any pending refresh.
			sendHandleMessage(MSG_UPDATE_CALLERINFO, 2000, type);
			Log.v(TAG, "Lege UpdateCallerInfo_Delay");
		}
	}
	
	/**
	 * Removing pending messages with the same ID first means the latest request's delay wins.
	 * Example: enable-send queued at 1000 ms and then at 3000 ms fires only once, at 3000 ms.
	 */
	private void sendHandleMessage(int what,long delay, int iData)
	{
		if (mHandler != null) 
		{
			Message m = mHandler.obtainMessage();
			m.what = what;
			m.arg1 = iData;
			
			mHandler.removeMessages(what);
			mHandler.sendMessageDelayed(m, delay);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_SETTING_ID, 0, R.string.settings_a_options).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{  		
		if (applyMenuChoice(item)) 
		{
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Always returns true; the settings item opens PageAudioSettings with MENU_SETTING_ID as the
	 * request code.
	 */
	private boolean applyMenuChoice(MenuItem item) 
	{
			switch (item.getItemId()) 
			{
			case MENU_SETTING_ID:
				Intent mPreferenceIntent = new Intent(this, PageAudioSettings.class);
				Log.v(TAG, "startActivityForResult(PageAudioSettings.class)");
				startActivityForResult(mPreferenceIntent, MENU_SETTING_ID);
				break;
			}
		
		return true;
	}
}
