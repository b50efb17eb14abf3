/*
 * Acts as a system broadcast receiver and, through the static instance from getInstance, as the
 * app-wide controller for a SIP engine with two call slots. engine(Context) builds the media
 * factory and SipStack, starts registration, and acquires the wifi lock, sensor and telephony
 * listener. stopReceiver and stopReceiver1 tear these down under the same mRegisterLock and may
 * post a delayed "start" back to engine. Call progress enters through onState and status text
 * through onReceiverText, which drive per-slot arrays indexed by call ID 0 or 1, tones, ringtone,
 * vibration, wake locks and status bar notifications. onReceive turns phone-state, boot,
 * connectivity, screen and outgoing-call broadcasts into these same calls, and handler commands
 * queued by sendMessage need prepareHandle to have run first.
 */
package com.gartezo.callmanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.app.GartezoApp;
import com.gartezo.app.R;
import com.gartezo.app.ShowTabhost0;
import com.gartezo.app.ShowTabhost1;
import com.gartezo.app.ShowTabhost3;
import com.gartezo.app.ShowTabhost9;
import com.gartezo.app.settings.AppSettings;
import com.gartezo.common.CallStateEvent;
import com.gartezo.common.DialerStateEvent;
import com.gartezo.common.ECallForwardType;
import com.gartezo.common.SMSStateEvent;
import com.gartezo.common.ScreenLockStateEvent;
import com.gartezo.common.StateEvent;
import com.gartezo.common.WavFile;
import com.gartezo.database.DatabaseManager;
import com.gartezo.net.SipStack;
import com.prinelio.gips.CGipsFactory;
import com.prinelio.sipstack.CSipStackSetup;
import com.prinelio.sipstack.IRtp;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Receiver extends BroadcastReceiver {
	final String TAG = "Receiver";
	public final boolean release = false;
	public final String ACTION_PHONE_STATE_CHANGED = "android.intent.action.PHONE_STATE";
	public final String ACTION_GARTEZO_STATE_CHANGED = "com.gartezo.app.PHONE_STATE";
	final String ACTION_SIGNAL_STRENGTH_CHANGED = "android.intent.action.SIG_STR";
	final String ACTION_DATA_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";
	final String ACTION_DOCK_EVENT = "android.intent.action.DOCK_EVENT";
	final String EXTRA_DOCK_STATE = "android.intent.extra.DOCK_STATE";
	final String PAUSE_ACTION = "com.android.music.musicservicecommand.pause";
	final String TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";
	final String ACTION_DEVICE_IDLE = "com.android.server.WifiManager.action.DEVICE_IDLE";
	final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
	final String METADATA_DOCK_HOME = "android.gartezo.dock_home";
	final String CATEGORY_DESK_DOCK = "android.intent.category.DESK_DOCK";
	final String CATEGORY_CAR_DOCK = "android.intent.category.CAR_DOCK";
	final int EXTRA_DOCK_STATE_DESK = 1;
	final int EXTRA_DOCK_STATE_CAR = 2;
	
	/**
	 * Values for the type argument of onReceiverText. The literal 4 that onState passes for call
	 * progress equals MISSED_NOTIFICATION, and onReceiverText's case 4 is the one that opens the
	 * call-control page with base as the call ID.
	 */
	public final int REGISTER_NOTIFICATION				= 1;
	public final int CALL_NOTIFICATION	                = 2;
	public final int PROCESSING_NOTIFICATION			= 3;
	public final int MISSED_NOTIFICATION				= 4;
	public final int AUTO_ANSWER_NOTIFICATION			= 5;
	public final int MWI_NOTIFICATION		            = 6;
	public final int OPTION_CALL_FORWARD	            = 7;
	public final int OPTION_CALL_DND	                = 8;
	/**
	 * SMS_RECEIVED, MISSED_TYPE and VOICE_MESSAGE each get their own notification ID and are never
	 * cached for replay by UpdateReceiverText.
	 */
	public final int SMS_RECEIVED		                = 9;
	public final int MISSED_TYPE	                    = 10;
	public final int NOTIFY_TYPE	                    = 11;
	public final int VOICE_MESSAGE						= 12;
	
	/**
	 * Set by alarm; releaseAlarm cancels through am and sender without a null check, so alarm must
	 * have run with a context before releaseAlarm is called.
	 */
	public static AlarmManager am;
	/**
	 * Static so the running engine survives destroyInstance; engine() returns null unless both
	 * this and m_clsGipsFactory exist.
	 */
	public static SipStack 			mSipStack = null;
	public static CGipsFactory		m_clsGipsFactory = null;
	/**
	 * Set by legeDialer; while true, onReceive lets the next outgoing-call broadcast through
	 * without opening the chooser. Any phone-state broadcast resets it.
	 */
	public static boolean bOutgoing = false;
	/**
	 * Per-slot caller data, indexed by the call ID (0 or 1) that onState and moveTop receive.
	 */
	public String[] m_strDisplayName = new String[2];
	public String[] m_strCaller = new String[] { "", "" };
	public String[] m_strCaller2 = new String[] { "", "" };
	public String[] m_strCallee = new String[] { "", "" };
	/**
	 * -1 marks a free slot; moveTop writes the slot's own index, onState's idle case and the stop
	 * methods write -1 back, and stopCall and SetAudioParam skip slots holding -1.
	 */
	public int[] m_iCallID = new int[]{ -1, -1 };
	public int[] m_iSipStatusCode = new int[2];
	public int[] m_iCallType = new int[2];
	/**
	 * Last call ID put into a call-control intent by createCallControlIntent.
	 */
	public int m_iTempCallID = 0;
	/**
	 * Ringer mode saved before the app silences the cellular ringer; onReceive restores it on the
	 * cellular idle state only while m_TelephoneRingFlag is true, then clears the flag.
	 */
	public int m_CurrentRingMode = 0;
	public int m_CurrentRingModeSIP = 0;
	public boolean m_TelephoneRingFlag = false;
	public AppSettings		mAppSetting = null;		
	/**
	 * Each listener slot is filled by its define method and read by the matching event method,
	 * which does nothing while the slot is null.
	 */
	private static StateEvent			mStateEvent			= null;
	public static CallStateEvent			mCallStateEvent		= null;
	private static DialerStateEvent			mDialerStateEvent	= null;
	private static SMSStateEvent			mSMSStateEvent		= null;
	private static ScreenLockStateEvent	mScreenLockStateEvent	= null;	
	/**
	 * True once registration has succeeded; engine(Context) skips StartEngine while it is set, and
	 * stopReceiver clears it.
	 */
	public static boolean	m_bLogin = false;
	/**
	 * When true, onReceive ignores every broadcast, engine returns null, toasts are suppressed and
	 * stopReceiver drops the context instead of scheduling a restart.
	 */
	public static boolean m_bTobeClose = false;
	public static boolean bDND_Mode = false;
	public static boolean bPickup = false;
	public static Receiver		instance = null;
	
	public static boolean m_bMMSReceived = false;
	
	/**
	 * Return codes of the connectivity helpers; getConnectivityStatus can also return 3, meaning
	 * the active network is the one already in use.
	 */
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;
	/**
	 * Remembered by broadcastCallStateChanged so a call with a null state can replay the previous
	 * entry.
	 */
	private String lastnumber;
	private String laststate;
	public Ringtone m_Ringtone;	
	/**
	 * Separate notification IDs keep SMS, missed-call and voice-message entries from replacing the
	 * ongoing status notification, which uses PHONEANAPP_NOTIFICATION_ID.
	 */
	public final int PHONEANAPP_NOTIFICATION_ID				= 2002;
	public final int PHONEANAPP_NOTIFICATION_SMS				= 2003;
	public final int PHONEANAPP_NOTIFICATION_MISSED		= 2004;
	public final int PHONEANAPP_NOTIFICATION_VOICE_MESSAGE	= 2005;
	final int MSG_SCAN = 1;
	final int MSG_ENABLE = 2;
	/**
	 * Vibrator pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms. PlayVibrate repeats from index
	 * 1 and schedules a stop after 1 * (1 + 2000) = 2001 ms.
	 */
	final long[] vibratePattern = { 0, 1000, 1000};
	/**
	 * Shorter pattern for SMS and voice-message alerts; PlayVibrate repeats from index 3 and
	 * schedules a stop after 3 * (1 + 600) = 1803 ms.
	 */
	final long[] vibrate = { 0, 100, 200, 300 };
	/**
	 * -1 until a dock or headset broadcast arrives; speakermode picks normal audio mode only when
	 * docked is above 0 and headset is 0 or below.
	 */
	public int docked = -1;
	public int headset = -1;
	public boolean mScreenOn;
	boolean was_playing;
	/**
	 * In-memory log filled by broadcastCallStateChanged and shown newest-first by showListState;
	 * trimmed so it does not grow past 501 entries.
	 */
	public ArrayList<String> mlistState = new ArrayList<String>();
	/**
	 * Current state of each call slot, written by onState and cleared by the stop methods under
	 * mCallStateLock.
	 */
	public int[]	m_iCallState = new int[2];
	/**
	 * -1 means no end reason; onState resets it to -1 on every transition to a non-zero state.
	 */
	public int[] m_iCallEndReason = new int[] { -1, -1 };
	
	/**
	 * Arguments of the last replayable onReceiverText call, used by UpdateReceiverText and
	 * RecvNotify to redraw the status notification.
	 */
	private int onText_type;
	private String onText_text;
	private int onText_iInCallResId;
	private long onText_base;
	
	public long[] mEstablished = new long[2];
	/**
	 * Database row of each slot's call-log entry, returned by insertCalls and passed back to
	 * updateCalls.
	 */
	public long[] m_lRowId = new long[2];

	/**
	 * Created lazily by prepareHandle; until then sendMessage drops commands and the sensor
	 * listener and PlayVibrate would fail on it.
	 */
	Handler m_clsHandler = null;
	public String newNumber = null;

	public final int iButtonVibrate = 20;
	/**
	 * Last text given to DialerStateEvent, kept even when no dialer listener is registered.
	 */
	public String m_strNotifyText = "";
	public boolean m_bSpeakerMode = false;
	public boolean m_bMuteMode = false;
	public boolean m_bRecordMode = false;
	/**
	 * Distinct from 0, the what value of the messages obtained in sendMessage, so handleMessage
	 * can tell timer messages from command bundles.
	 */
	private final int MSG_LOCKSCREEN = 2011;
	private final int MSG_STOPVIBRATE = 2012;
	/**
	 * Set while engine(Context) is logging in; a second engine call returns null and both stop
	 * methods return without doing anything while it is true.
	 */
	private boolean m_bOnLoginProcessing = false;
	public int m_iRejectCall = 0;
	public int m_nSmsDigitCount = 0;
	public int m_nSmsbefore = 0;
	public int m_nSmsstart = 0;
	public boolean m_bOnCloseProcessing = false;
	public boolean m_b603DeclineFlag = false;
	private Vibrator m_Vibrate = null;
	private int iNetworkCount = 0;
	private int iWifiNetworkCount = 0;

	/**
	 * Returns the shared instance, creating it on first use. After destroyInstance the next call
	 * builds a new object with fresh per-instance state, while the static engine, factory and
	 * listener fields keep their values.
	 */
	public static final Receiver getInstance() {
		if(instance == null) {
			instance = new Receiver();
		}
		return instance;
	}

	public static final void destroyInstance() {
		if(instance!=null) {
			instance =null;
		}
	}
	public Context mContext = null;	
	/**
	 * First call builds the settings from the context; later calls reload the same object through
	 * GetSetting and ignore the context argument.
	 */
	public AppSettings getAppSetting(Context context) {
		if (mAppSetting == null) {
			mAppSetting = new AppSettings(context);
		}else {
			mAppSetting.GetSetting();
		}
		return mAppSetting;
	}
	/**
	 * Pure accessor that never starts anything: it returns the stack only when a context exists,
	 * no shutdown is pending and both engine parts are built.
	 */
	public SipStack engine() {
		Log.e(TAG, "mContext=" + mContext + ",m_bTobeClose=" + m_bTobeClose);
		Log.e(TAG, "TAG mContext=" + mContext);
		Log.e(TAG, "TAG m_bTobeClose=" + m_bTobeClose);
		Log.e(TAG, "TAG mSipStack=" + mSipStack);
		Log.e(TAG, "TAG m_clsGipsFactory=" + m_clsGipsFactory);
		
		if (mContext == null || m_bTobeClose || mSipStack == null || m_clsGipsFactory == null) return null;
		return mSipStack;
	}
	/**
	 * Builds and logs in the engine if needed, then makes sure the wifi lock, sensor, vibrator,
	 * telephony manager and phone-state listener exist. Returns the stack, or null when there is
	 * no context, shutdown is pending, the media factory fails, another login is underway or
	 * StartEngine reports an error.
	 */
	public SipStack engine(Context context) {
		// A null argument keeps the stored context, which is how the handler's "start" command
		// calls this.
		if (context != null) mContext = context; 
		if (mContext == null || m_bTobeClose) {	
			Log.e(TAG, "Netwrok_Check engine mContext=" + mContext + ",m_bTobeClose=" + m_bTobeClose);
			return null;
		}
		// The media factory is built first; if Create fails the half-built factory is destroyed
		// and null returned before any SipStack is touched.
		if (m_clsGipsFactory == null) {
			m_clsGipsFactory = new CGipsFactory();
			boolean bResult = m_clsGipsFactory.Create(mContext);
			if (bResult == false) {
				Log.e(TAG, "GipsFactory Create() was failed");
				m_clsGipsFactory.Destroy();
				m_clsGipsFactory = null;
				return null;
			}
		}
		// Checked outside the lock, so a concurrent caller gets null at once instead of waiting
		// for the running login.
		if(m_bOnLoginProcessing)
		{
			Log.e(TAG, "Netwrok_Check engine onLoginProcessing()");
			return null;
		}
		// Shares mRegisterLock with stopReceiver and stopReceiver1 so a login and a teardown never
		// run interleaved.
		synchronized(mRegisterLock) {
			m_bOnLoginProcessing = true;
			if (mSipStack == null) {					
				mSipStack = new SipStack();
				m_iRejectCall = 0;
			}
			// Registration runs only when not logged in; an already logged-in stack gets just its
			// missing locks, sensor and listener rebuilt below.
			if(m_bLogin == false) {
				getAppSetting(mContext);			
				if(mSipStack == null) {
					m_bOnLoginProcessing = false;
					return null;
				}
				String strResult = mSipStack.StartEngine(m_clsGipsFactory,mAppSetting, mContext);
				Log.v(TAG, "StartEngine strResult = "+strResult);
				// A null result is treated like the empty string, which means success; any other
				// text is an error message that is broadcast, shown with the offline icon and
				// causes the media factory to be destroyed.
				if (strResult == null) strResult = "";
				if (strResult.equals("") == false && m_clsGipsFactory != null) {
					Log.v(TAG,"RegisterService onDestroy 4");						
					m_clsGipsFactory.Destroy();
					m_clsGipsFactory = null;

					broadcastCallStateChanged(strResult, "");
					onReceiverText(1, strResult, R.drawable.sym_presence_offline, 0);
					m_bOnLoginProcessing = false;
					return null;
				}
				// Records which network the login used; getConnectivityStatus later compares these
				// flags to tell a network switch from a repeat event.
				int nNetType = getFirstConnectivityStatus(mContext);     
				if (nNetType == TYPE_WIFI){
					m_bWiFiEnabled = true;
					m_bMobileEnabled = false;
					m_bTobeClose = false;
				}else if (nNetType == TYPE_MOBILE){
					m_bWiFiEnabled = false;
					m_bMobileEnabled = true;
					m_bTobeClose = false;
				}else{
					m_bWiFiEnabled = false;
					m_bMobileEnabled = false;
				}
			}
			// Built once per engine lifetime; the lock is reference counted, and the stop methods
			// release it once and null it so the next login builds a new one.
			if (m_wlWifiLock == null) {
				WifiManager wm1 = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);		
				m_wlWifiLock = wm1.createWifiLock("wifilock");		
				m_wlWifiLock.setReferenceCounted(true);			
				m_wlWifiLock.acquire();			
			}
			
			// getDefaultSensor returns null on devices without a proximity sensor, in which case
			// initSensor and deinitSensor do nothing.
			if (mSensorManager == null) {
				mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
				mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			}
			
			// Only created here; initSensor registers it with the proximity sensor.
			if(mSensorListener == null){
				mSensorListener = new SensorEventListener() {
					private long lastTime = 0;
					
					@Override
					public void onSensorChanged(SensorEvent event) {
						long currentTime = System.currentTimeMillis();
						long gabOfTime = (currentTime - lastTime);
						// Handles at most one event per 100 ms; events arriving sooner are dropped
						// without moving lastTime.
						if (gabOfTime >= 100) {
							lastTime = currentTime;
							
							if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
								
								// Rounded proximity reading: 0 or 3 requests the lock screen after
								// 1000 ms, 1 or 5 and above clears it after 200 ms, and 2 or 4
								// change nothing. For example a reading of 4.6 rounds to 5 and
								// clears the lock.
								int testNum = Math.round(event.values[0]);
								Log.v(TAG, "TYPE_PROXIMITY values=" + event.values[0] + ",testNum=" + testNum+",gabOfTime=" + gabOfTime+ ",version=" + Integer.parseInt(Build.VERSION.SDK));
								if (testNum == 0 || testNum == 3) {
									m_bLockScreen = true;
									// Removing the pending message before posting means only the
									// last reading within the delay reaches ShowLockScreen.
									m_clsHandler.removeMessages(MSG_LOCKSCREEN);
									m_clsHandler.sendEmptyMessageDelayed(MSG_LOCKSCREEN, 1000);
									Log.v(TAG, "[ShowLockScreen] Closed");
								}
								else if (testNum == 1) {
									m_bLockScreen = false;
									m_clsHandler.removeMessages(MSG_LOCKSCREEN);
									m_clsHandler.sendEmptyMessageDelayed(MSG_LOCKSCREEN, 200);
									Log.v(TAG, "[ShowLockScreen] Opened");									
								}
								else if (testNum >= 5) {
									m_bLockScreen = false;
									m_clsHandler.removeMessages(MSG_LOCKSCREEN);
									m_clsHandler.sendEmptyMessageDelayed(MSG_LOCKSCREEN, 200);
									Log.v(TAG, "[ShowLockScreen] Opened (android 2.3)");									
								}
							} else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
								
								int testNum = Math.round(event.values[0]);
								Log.v(TAG, "TYPE_LIGHT values=" + event.values[0] + ",testNum=" + testNum+",gabOfTime=" + gabOfTime+ ",version=" + Integer.parseInt(Build.VERSION.SDK));
								// Light readings of 10 or less request the lock and 50 or more
								// clear it; values from 11 to 49 leave the previous decision in
								// place.
								if(testNum<=10) //dark
								{
									m_bLockScreen = true;
									m_clsHandler.removeMessages(MSG_LOCKSCREEN);
									m_clsHandler.sendEmptyMessageDelayed(MSG_LOCKSCREEN, 100);
									Log.v(TAG, "[ShowLockScreen] Closed");
								}else if(testNum>=50){
									m_bLockScreen = false;
									m_clsHandler.removeMessages(MSG_LOCKSCREEN);
									m_clsHandler.sendEmptyMessageDelayed(MSG_LOCKSCREEN, 100);
									Log.v(TAG, "[ShowLockScreen] Opened");
								}
							}
						}
					}
					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
				};
			}			
			if (mTelephonyManager == null) {
				mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			}
			if(m_Vibrate == null)
				m_Vibrate = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			
			// A running listener keeps the cellular state it tracks; a new one is given the
			// current state when it registers.
			if (mPhoneStateListener == null)
				mPhoneState = TelephonyManager.CALL_STATE_IDLE;
			
			prepareHandle();
			sendMessage("start_phonestatelistener", "");
			m_bOnCloseProcessing = false;
			m_bOnLoginProcessing = false;
		}		
		return mSipStack;
	}

	public void GetGipsSetup(AppSettings clsSetup) {
		if(mSipStack != null)
			mSipStack.GipsSetup(m_clsGipsFactory,clsSetup);
	}
	/**
	 * Sets both network flags before stopReceiver1, so its restart check posts "start" after 3000
	 * ms whenever either transport is allowed by the settings.
	 */
	public boolean RestoreSetting(){
			broadcastCallStateChanged("WiFi", "WiFi Disabled");
			m_bTobeClose = false;
			m_bWiFiEnabled = true;
			m_bMobileEnabled = true;
			stopReceiver1(null);			
			return true;
	}
	/**
	 * Restores default settings, copies them into the live stack's setup and posts "restart",
	 * which runs stopReceiver on the handler thread. Returns true only when both the settings
	 * object and the stack exist.
	 */
	public boolean ResetSetttings() {
		m_bTobeClose = false;
		Log.v(TAG, "ResetSetttings() StateEvent --> stopRegisterServiceSetting()");
		StateEvent(0, "stopRegisterServiceSetting");
		boolean bResult = false;

		if (mAppSetting != null) {
			mAppSetting.ResetSetting();

			if (mSipStack != null) {
				mAppSetting.GetSipSetup(mSipStack.m_clsSetup);
				displayToast(R.string.message_restart, Toast.LENGTH_SHORT);
				prepareHandle();
				sendMessage("restart", "");
				bResult = true;
			}
		}

		return bResult;
	}

	public boolean AudioConfigure(int iNum) {
		if (mAppSetting == null) return false;

		mAppSetting.SetAudioProfile(iNum);

		return true;
	}

	/**
	 * Applies the media parameters to every slot that holds a call ID; returns false when no media
	 * factory exists.
	 */
	public boolean SetAudioParam() {
		boolean bResult = false;

		if(m_clsGipsFactory != null) {
			if (m_iCallID[0] != -1) m_clsGipsFactory.Set_GIPSVEParam(m_iCallID[0]);
			if (m_iCallID[1] != -1) m_clsGipsFactory.Set_GIPSVEParam(m_iCallID[1]);

			bResult = true;
		}

		return bResult;
	}

	/**
	 * Handler() with no Looper binds to the calling thread's looper, so this must first run on a
	 * thread that has one; later calls keep the first handler.
	 */
	public void prepareHandle() {
		if (m_clsHandler == null) {
			m_clsHandler = new Handler() {
				@Override
				public void handleMessage(Message m) {
					if(m.what == MSG_LOCKSCREEN)
					{
						ShowLockScreen();						
					}
					else if(m.what == MSG_STOPVIBRATE){
						StopVibrate();
					}else {
						// Messages from sendMessage carry a "command" and "data" pair in their
						// bundle; an unknown command is ignored.
						Bundle b = m.getData();
						String strCommand = (String)b.get("command");
						String strData = (String)b.get("data");

						if (strCommand.equals("restart")) {
							// Clearing m_bTobeClose makes stopReceiver take its restart path,
							// which posts "start" after 3000 ms when an allowed network is
							// enabled. The context is saved and put back around the call.
							m_bTobeClose = false;
							Context context = mContext;
							stopReceiver(null);
							mContext = context;
						} else if (strCommand.equals("stopcall")) {
							// Clears both slots and needs mSipStack to be non-null when the
							// command is handled.
							mSipStack.ClearCall(0, 0);
							mSipStack.ClearCall(1, 0);
						
						} else if (strCommand.equals("start")) {
							Log.v(TAG,"wlWifiLock start engine");
							engine(null);
						
						} else if (strCommand.equals("restart_gips")) {
							// Rebuilds only an existing factory; if Create fails it is left null
							// and engine() returns null until engine(Context) builds one again.
							if(m_clsGipsFactory != null)
							{
								m_clsGipsFactory.Destroy();
								m_clsGipsFactory = null;
								m_clsGipsFactory = new CGipsFactory();
								boolean bResult = m_clsGipsFactory.Create(mContext);
								if (bResult == false) {
									Log.e(TAG, "GipsFactory Create() was failed");
									m_clsGipsFactory.Destroy();
									m_clsGipsFactory = null;					
								}
							}
						} else if (strCommand.equals("toast")) {
							displayToast(strData, Toast.LENGTH_SHORT);
						} else if (strCommand.equals("initWakeLock")) {
							initWakeLock();
						} else if (strCommand.equals("releaseWakeLock")) {
							releaseWakeLock();
						} else if (strCommand.equals("MainReflash")) {
							Log.v(TAG, "MainReflash --> MainReflash");
							Log.v(TAG, "mSipStack --> " + mSipStack);
							Log.v(TAG, "m_bLogin --> " + m_bLogin);
							
							if (mSipStack != null && m_bLogin == true) {
								Log.v(TAG, "onReceiverText MainReflash");
								onReceiverText(2, mContext.getResources().getString(R.string.state_idle)+"("+mSipStack.m_clsSetup.m_strUserId+")", R.drawable.sym_presence_available,0);
							}
						} else if (strCommand.equals("subscribe")) {
							// "DoNotDisturb" subscribes with type 1; a forwarding change
							// subscribes with type 2 unless forwarding is on with an empty number,
							// which shows a prompt instead.
							if (strData.equals("DoNotDisturb")) {
								bDND_Mode = true;
								ApplySubscribe(1);
							} else if (strData.equals("CallForwardType") || strData.equals("CallForwardNumber")) {
								
								if (AppSettings.m_eCallForwardType != ECallForwardType.None && AppSettings.m_strCallForwardNumber.length() == 0) {
									displayToast(mContext.getString(R.string.please_enter_callforwardnumber), Toast.LENGTH_SHORT);
								} else {
									ApplySubscribe(2);
								}
							}
						} else if (strCommand.equals("start_phonestatelistener")) {
							// The listener only records the cellular call state into mPhoneState,
							// which onState, moveTop, RingContinue and onReceive consult.
							if (mPhoneStateListener == null) {
								mPhoneStateListener = new PhoneStateListener()
								{
									@Override
									public void onCallStateChanged(int state, String strNumber) 
									{
										mPhoneState = state;										
										
										switch(state)
										{
										case TelephonyManager.CALL_STATE_IDLE :
											Log.v(TAG, "PhoneState = TelephonyManager.CALL_STATE_IDLE");

											break;
											
										case TelephonyManager.CALL_STATE_RINGING :
											Log.v(TAG, "PhoneState = TelephonyManager.CALL_STATE_RINGING");
											break;
											
										case TelephonyManager.CALL_STATE_OFFHOOK :
											Log.v(TAG, "PhoneState = TelephonyManager.CALL_STATE_OFFHOOK");
											break;
										}
									}
								};

								if (mTelephonyManager != null) {
									mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
									Log.v(TAG, "mPhoneStateListener started");
								}
							}
						}
					}
				}
			};
		}
	}

	public synchronized void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Each define method stores one listener and the matching event method forwards to it; a null
	 * listener turns the events into no-ops.
	 */
	public synchronized void defineStateEvent(StateEvent stateEvent) {
		mStateEvent = stateEvent;
	}

	public synchronized void StateEvent(int type, String strText) {
		if (mStateEvent != null) {
			mStateEvent.setStateEvent(type, strText);
		}
	}

	/**
	 * Besides storing the listener, marks the stack's status info "busy" while a call screen is
	 * registered and "idle" when it is cleared.
	 */
	public synchronized void defineCallStateEvent(CallStateEvent stateEvent) {
		mCallStateEvent = stateEvent;
		
		if(mSipStack != null && mSipStack.m_clsSetup != null)
		{
			if (stateEvent != null) {
				mSipStack.m_clsSetup.m_strStatusInfo = "busy";
			} else {
				mSipStack.m_clsSetup.m_strStatusInfo = "idle";
			}
		}
	}

	public synchronized void CallStateEvent(int type, String strText) {
		if (mCallStateEvent != null) {
			mCallStateEvent.setStateEvent(type, strText);
		}
	}

	public synchronized void defineDialerStateEvent(DialerStateEvent stateEvent) {
		mDialerStateEvent = stateEvent;
	}

	public synchronized void DialerStateEvent(int type, String strText) {
		m_strNotifyText = strText;
		
		if (mDialerStateEvent != null) {
			mDialerStateEvent.setStateEvent(type, strText);
		}
	}

	public synchronized void defineSMSStateEvent(SMSStateEvent stateEvent) {
		mSMSStateEvent = stateEvent;
	}

	public synchronized void SMSStateEvent(int type, String strText) {
		if (mSMSStateEvent != null) {
			mSMSStateEvent.setStateEvent(type, strText);
		}
	}

	public synchronized void defineScreenLockStateEvent(ScreenLockStateEvent stateEvent) {
		mScreenLockStateEvent = stateEvent;
	}

	public synchronized void ScreenLockStateEvent(int type, String strText) {
		if (mScreenLockStateEvent != null) {
			mScreenLockStateEvent.setStateEvent(type, strText);
		}
	}
	/**
	 * Full teardown under mRegisterLock: destroys the media factory, stops tones and sensor,
	 * clears both slots, stops the engine, drops settings, releases locks and the phone-state
	 * listener. When no shutdown is pending it may post "start" again. Returns at once while a
	 * login is underway.
	 */
	public void stopReceiver(Context context) {
		synchronized (mRegisterLock) {
		Log.v(TAG, "--> stopReceiver() 1");
		Log.v(TAG,"wlWifiLock stopReceiver ");
		if(m_bOnLoginProcessing)
			return;
		if (m_clsGipsFactory != null) {
			m_clsGipsFactory.Destroy();
			m_clsGipsFactory = null;
		}
		Log.v(TAG,"wlWifiLock stopReceiver releaseRingSensor");
		releaseRingSensor();
		mProximitySensor = null;
		mSensorManager = null;

		if (mSipStack != null) {
			// Same lock onState uses when writing a slot state, so readers never see one slot
			// cleared and the other still set.
			synchronized (mCallStateLock) {
				m_iCallState[0] = 0;
				m_iCallState[1] = 0;
			}
			m_iCallID[0] = -1;
			m_iCallID[1] = -1;
			// The call screen is told to refresh before StopEngine, while the stack still exists.
			CallStateEvent(0, "UpdateCallerInfo");
			Log.v(TAG,"wlWifiLock stopReceiver StopEngine");
			mSipStack.StopEngine();
			mSipStack = null;
			
		}
		if(mAppSetting !=null)
		{
			mAppSetting = null;
		}
		
		Log.v(TAG, "stopReceiver() m_bTobeClose=" + m_bTobeClose);
		Log.v(TAG,"wlWifiLock stopReceiver m_bTobeClose");
		// On final shutdown, type 0 with null text cancels the status notification and the context
		// is dropped so later calls return early. Otherwise "LogoutSucceeded" sets m_bLogin false
		// and posts the logout text.
		if (m_bTobeClose) {
			onReceiverText(0, null, 0, 0);
			mContext = null;
		}
		else
			onReceiverText(REGISTER_NOTIFICATION, "LogoutSucceeded", R.drawable.sym_presence_offline, 0);

		// The finally block nulls the lock even if release throws, so the next engine call builds
		// a new one.
		if (m_wlWifiLock != null) {
			try {
				m_wlWifiLock.release();
				Log.e(TAG,"wlWifiLock release");
			}
			catch (Exception e) {
				Log.e(TAG,"wlWifiLock release error");
			}finally
			{
				Log.e(TAG,"wlWifiLock release m_wlWifiLock == null");
				m_wlWifiLock = null;		
			}			
		}

		if (m_wlWakeLock != null) {
			try {
				m_wlWakeLock.release();				
			}
			catch (Exception e) {				
				Log.e(TAG,"wlWakeLock release error");
			}finally
			{				
				m_wlWakeLock = null;	
			}
		}
		

		if (mTelephonyManager != null && mPhoneStateListener != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
			mTelephonyManager = null;
		}

		if(m_Vibrate != null)
		{
			m_Vibrate.cancel();
			m_Vibrate = null;
		}

		Log.v(TAG, "<-- stopReceiver()");
		Log.v(TAG,"wlWifiLock <-- stopReceiver");

		Log.i(TAG,"born = 1 "+m_bTobeClose+", 2 "+m_bWiFiEnabled+", 3 "+AppSettings.m_bUseWLAN+", 4 "+AppSettings.m_bUseMobile+", 5 "+m_bMobileEnabled);
		
		// Restarts only for an allowed network: for example wifi enabled with WLAN disallowed but
		// mobile enabled and allowed takes the second branch and posts "start" after 3000 ms.
		if( !m_bTobeClose )
		{	
			if( m_bWiFiEnabled == true && AppSettings.m_bUseWLAN == true ){
				sendMessage("start", "", 3000);
			}else if( AppSettings.m_bUseMobile == true && m_bMobileEnabled==true ){
				sendMessage("start", "", 3000);
			}			
		}
		m_bLogin = false;		
		m_bOnLoginProcessing = false;
		}
	}
	
	
	/**
	 * Same teardown as stopReceiver except that the settings object is kept and the call screen is
	 * not sent "UpdateCallerInfo"; the network-loss paths use this one.
	 */
	public void stopReceiver1(Context context) {
		synchronized (mRegisterLock) {	
		Log.v(TAG, "--> stopReceiver() 1");
		Log.v(TAG,"wlWifiLock stopReceiver ");
		if(m_bOnLoginProcessing)
			return;
		if (m_clsGipsFactory != null) {
			m_clsGipsFactory.Destroy();
			m_clsGipsFactory = null;
		}
		releaseRingSensor();
		mProximitySensor = null;
		mSensorManager = null;
		if (mSipStack != null) {
			synchronized (mCallStateLock) {
				m_iCallState[0] = 0;
				m_iCallState[1] = 0;
			}
			m_iCallID[0] = -1;
			m_iCallID[1] = -1;
			
			mSipStack.StopEngine();
			mSipStack = null;
		}
		if(m_bTobeClose) {
			onReceiverText(0, null, 0, 0);
			mContext = null;
			}
		else
			onReceiverText(REGISTER_NOTIFICATION, "LogoutSucceeded", R.drawable.sym_presence_offline, 0);

		if (m_wlWifiLock != null) {
			try {
				m_wlWifiLock.release();
				Log.e(TAG,"wlWifiLock release");
				}
			catch (Exception e) {
				Log.e(TAG,"wlWifiLock release error");			
			}finally
			{
				Log.e(TAG,"wlWifiLock release m_wlWifiLock == null");
				m_wlWifiLock = null;		
			}			
		}

		if (m_wlWakeLock != null) {
			try {
				m_wlWakeLock.release();				
			}
			catch (Exception e) {				
				Log.e(TAG,"wlWakeLock release error");
			}finally
			{				
				m_wlWakeLock = null;	
			}
		}
		

		if (mTelephonyManager != null && mPhoneStateListener != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
			mTelephonyManager = null;
		}

		if(m_Vibrate != null)
		{
			m_Vibrate.cancel();
			m_Vibrate = null;
		}

		Log.v(TAG, "<-- stopReceiver()");
		Log.v(TAG,"wlWifiLock <-- stopReceiver");

		Log.i(TAG,"born = 1 "+m_bTobeClose+", 2 "+m_bWiFiEnabled+", 3 "+AppSettings.m_bUseWLAN+", 4 "+AppSettings.m_bUseMobile+", 5 "+m_bMobileEnabled);
		
		if(!m_bTobeClose)
		{	
			if( m_bWiFiEnabled == true && AppSettings.m_bUseWLAN == true ){
				sendMessage("start", "", 3000);
			}else if( AppSettings.m_bUseMobile == true && m_bMobileEnabled==true ){
				sendMessage("start", "", 3000);
			}			
		}
		m_bLogin = false;
		m_bOnLoginProcessing = false;
		}		
	}
	public void sendMessage(String strCommand, String strData) {
		sendMessage(strCommand, strData, 0);
	}
	/**
	 * A delay of 0 or less sends immediately; with no handler yet the command is silently dropped.
	 */
	public synchronized void sendMessage(String strCommand, String strData,
			int iDelayMillis) {
		if (m_clsHandler != null) {
			Bundle b = new Bundle();
			Message m = m_clsHandler.obtainMessage();

			b.putString("command", strCommand);
			b.putString("data", strData);

			m.setData(b);

			if (iDelayMillis > 0) {
				m_clsHandler.sendMessageDelayed(m, iDelayMillis);
			} else {
				m_clsHandler.sendMessage(m);
			}
		}
	}

	/**
	 * Nulling m_Ringtone under mRingtoneLock ends the playback loop in RingContinue, whose loop
	 * condition requires a non-null ringtone.
	 */
	public void stopRingtone() {
		Log.v(TAG, "sipdev [Ring] stopRingtone(" + mContext + ")");
		if (mContext == null) return;
		if (m_Vibrate != null)
    			m_Vibrate.cancel();		
		synchronized (mRingtoneLock) {
			try {
				
				if (m_Ringtone != null) {
					m_Ringtone.stop();
					m_Ringtone = null;
				} else {
					Log.v(TAG, "SIPCALL [Ring] m_Ringtone == Null ");
				}
			} catch (Exception e1) {
				Log.e(TAG, "SIPCALL [Ring] 3 " + e1.toString());
			}
		}
	}
	
	PowerManager.WakeLock wl;
	PowerManager.WakeLock pwl2;
	public PendingIntent sender;
	
	/**
	 * Each call acquires once more; the lock is reference counted by default, so two calls need
	 * two releases before the screen lock lets go.
	 */
	public void initWakeLock() {
		if (mContext == null) return;
		if (wl == null) {
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "Gartezo.onState");
			}
		wl.acquire();
		
	}
	/**
	 * Releases one hold on the bright screen lock, then acquires and releases a dim lock with
	 * ON_AFTER_RELEASE, which resets the user-activity timer so the screen follows its normal
	 * timeout.
	 */
	public void releaseWakeLock() {
		if (mContext == null) return;
		
		if(this.wl != null && this.wl.isHeld())
			this.wl.release();
			

		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "My Tag");
		wl.acquire();
		wl.release();

	}
	
	/**
	 * Applies a call-state change for one slot. State 5 only updates caller data, repeated states
	 * are ignored, and each new state runs its switch case once: 0 ends the call, 1 is incoming, 2
	 * dialing, 3 established, 4 on hold, as getState's texts show.
	 */
	public void onState(int state, int callID, String strDisplayName, String strRemote, int iStatusCode, int iCallType) {
		Log.v(TAG, "--> onState(state=" + state + ", displayname=" + strDisplayName + ") m_iCallState[0]=" + m_iCallState[0] + ", m_iCallState[1]=" + m_iCallState[1]+" onState(callID=" + callID + ", strRemote=" + strRemote + ", iStatusCode=" + iStatusCode + ")");

		if (mContext == null || mSipStack == null) return;

		// State 5 updates caller data and the call screen without storing a state, so the
		// duplicate check and switch never see it.
		if (state == 5)
		{
			// The display name is replaced when a new one is given or the remote party changed; a
			// null name for the same remote keeps the old one.
			if (strDisplayName != null || !strRemote.equals(m_strCaller[callID]))
				m_strDisplayName[callID] = strDisplayName;
			m_strCaller[callID] = strRemote;
			m_strCaller2[callID] = strRemote;
			m_strCallee[callID] = null;
			m_bTobeClose=false;
			CallStateEvent(callID, "UpdateCallerInfo");
			moveTop(strDisplayName, strRemote, callID, "");
			return;
		}

		// Runs before the duplicate check, so it repeats on every state-3 report: a ringing
		// cellular phone is silenced and its ringer mode saved unless auto-reject is on, and an
		// off-hook cellular call gets its microphone muted.
		if (state == 3) {
			if (strDisplayName != null || !strRemote.equals(m_strCaller[callID]))
				m_strDisplayName[callID] = strDisplayName;
			m_strCaller[callID] = strRemote;
			m_strCaller2[callID] = strRemote;
			// keep the cellular call undisturbed while the SIP call gets established
			if (mPhoneState == TelephonyManager.CALL_STATE_RINGING) {
				if (AppSettings.m_bUseAutoRejectSIPCall == false) {
					AudioManager amRingtone = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					m_CurrentRingMode = amRingtone.getRingerMode();
					amRingtone.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					m_TelephoneRingFlag = true;
				}
			} else if (mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
				AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				audioMgr.setMicrophoneMute(true);
			}
		}

		if (m_iCallState[callID] == state) {
			Log.v(TAG, "<-- onState()");
			return;
		}

		// Any non-zero state clears the slot's end reason; state 0 keeps whatever was set.
		if(state != 0)m_iCallEndReason[callID] = -1;

		synchronized (mCallStateLock) {
			m_iCallState[callID] = state;
		}

		switch (state) {
		case 0:
		{
			// A 480 status still writes a call-log row for the callee before the slot is cleared.
			if (iStatusCode == 480) {
				m_iRejectCall = 0;
				Date dtDate = new Date();
				m_lRowId[callID] = DatabaseManager.engine(null).insertCalls(m_strCallee[callID], m_strDisplayName[callID], dtDate, 0,  2, 0, "",0,"",GetCallStrKey(callID));
			}
			
			m_AlertFlagCheck = false;		
			m_iSipStatusCode[callID] = iStatusCode;
			Log.v(TAG, "[IDLE] m_strUserId=\"" + mSipStack.m_clsSetup.m_strUserId + "\"");		

			// The idle broadcast and status text appear only when both slots are idle, so ending
			// one of two calls keeps the call status.
			if (m_iCallState[0] == 0 && m_iCallState[1] == 0) {
				broadcastCallStateChanged("IDLE", null);
				if(mSipStack != null && mSipStack.m_clsSetup != null)
					{
						onReceiverText(2,
								   mContext.getResources().getString(R.string.state_idle)+
								   "("+mSipStack.m_clsSetup.m_strUserId+")",
								   R.drawable.sym_presence_available, 0);	
					}
			}
			// Looks at the other slot: if it is established, the screen is woken, slot 1's call
			// screen is brought forward and no busy tone follows the ended call.
			int nStateCallID = 1;
			if( callID == 0 )
				nStateCallID = 1;
			else
				nStateCallID = 0;
			
			int nState = getStateMode(nStateCallID);
			if( nState == 3 || nState == 9 )
			{
				sendMessage("initWakeLock", "");
				if( nStateCallID == 1 )
				{
					moveTop(nStateCallID);
				}
				
				mRequireBusyTone = false;
			}

			// While the other slot is still dialing, its ringback and the ringtone are left
			// running.
			if(nState != 2)
			{
			 	stopRingbackTone();
			 
		    	stopRingtone();
		    	
		    	if( mRequireBusyTone )
		    		playBusyTone();
			}
			
			 sendMessage("releaseWakeLock","");
			
			if( mRequireBusyTone && nState != 2 )
	    		playBusyTone();
			
			// Frees the slot and marks the account logged in, since a call could only have run on
			// a registered stack.
			m_iCallID[callID] = -1;
			m_bLogin = true;
			CallStateEvent(callID, "UpdateCallerInfo");
			break;
		}
		case 1:
		{
			Log.v(TAG, "sipdev SipUserAgent.UA_STATE_INCOMING_CALL, iCallType=" + iCallType + ", mCallStateEvent=" + mCallStateEvent);
			m_AlertFlagCheck = true;
			// Call type 3 is stored as 0 and skips the busy check; other types are refused with
			// 488 while a call screen is registered or the call-control timer is open.
			if (iCallType == 3)
			{
				m_iCallType[callID] = 0;
			} else {
				m_iCallType[callID] = iCallType;		
				if(mCallStateEvent != null  || PageCallControl.m_cOpenTimer != null) {
					mSipStack.m_clsSipStack.GetDialogManager().DenyCall(callID, 488);
					break;
				}
			}
			onReceiverText(4, mContext.getResources().getString(R.string.callcontrol_incomingcall), R.drawable.sym_presence_away, callID);
			// Client-side forwarding reads the stored preferences directly and forwards only when
			// a number is present; otherwise the call is presented normally.
			ECallForwardType eType = ECallForwardType.valueOf( mContext.getSharedPreferences("com.gartezo.app_preferences", Context.MODE_PRIVATE).getString("CallForwardType", ECallForwardType.None.name()));
			if (eType == ECallForwardType.ClientSlideForward) 
			{
				String strCallForwardNumber = mContext.getSharedPreferences("com.gartezo.app_preferences", Context.MODE_PRIVATE).getString("CallForwardNumber", "");
				if ( strCallForwardNumber.length() != 0 ) 
				{
					engine(mContext).forwardCall(strCallForwardNumber);
					break;
				}
			}
			// Call type 1 with auto-on-broadcasting off shows the call screen without the wake
			// lock, music pause or auto-reject check.
			if(iCallType == 1 && AppSettings.m_bUseAutoOnBroadcasting == false)
			{
				moveTop(strDisplayName, strRemote, callID, "");
				mRequireBusyTone = true;
				break;
			}	
			
			sendMessage("initWakeLock", "");
			moveTop(strDisplayName, strRemote, callID, "");     
			mRequireBusyTone = true;
			pauseMusicPlay();
			Log.e(TAG,"CALL_STATE_RINGING Receiver.getInstance().stopRingtone()");	
				
			// With a cellular call ringing or active and auto-reject on, the SIP call is logged,
			// refused with 488 and reported as missed. m_iRejectCall goes from 0 to 1, so the
			// updateCalls argument (1 > 0 ? 0 : 1) is 0.
			if( (mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK || mPhoneState == TelephonyManager.CALL_STATE_RINGING ) && AppSettings.m_bUseAutoRejectSIPCall == true )
			{
				m_iRejectCall = 0;
				Date dtDate = new Date();
	    		m_strCaller[callID] = strRemote;
	    		m_strCaller2[callID] = strRemote;
	    		
				m_lRowId[callID] = DatabaseManager.engine(null).insertCalls(strRemote, m_strDisplayName[callID], dtDate, 0,  m_iCallType[callID], 0, "",0,"",GetCallStrKey(callID));
				moveTop(strDisplayName, strRemote, callID, "");     
				mRequireBusyTone = true;
		
				m_iRejectCall++;
				mSipStack.m_clsSipStack.GetDialogManager().DenyCall(callID, 488);
				DatabaseManager.engine(null).updateCalls(m_lRowId[callID], null, m_strDisplayName[callID], 0, 3, (m_iRejectCall>0 ? 0 : 1),GetCallStrKey(callID));
				
				notifyMissedCall(strRemote.toString());	
				sendMessage("toast", mContext.getResources().getString(R.string.message_auto_rejected_sipcall));				
			}		
			break;
		}
		// Outgoing call: the remote number goes into the callee field while display name and
		// caller stay empty.
		case 2:
			{
				pauseMusicPlay();
				m_iCallType[callID] = iCallType;
				onReceiverText(4, mContext.getResources().getString(R.string.callcontrol_dialing), R.drawable.sym_presence_away, callID);
				broadcastCallStateChanged("OFFHOOK", strRemote);
				moveTop("", "", callID, strRemote);
				mRequireBusyTone = true;
				
				break;
			}
		// Established: tones and ringtone stop, the wake lock is released and audio playout starts
		// with the current speaker choice.
		case 3:
			broadcastCallStateChanged("INCALL", null);
			onReceiverText(4, getState(callID), R.drawable.sym_presence_away, callID);
			stopRingbackTone();
			stopRingtone();
			sendMessage("releaseWakeLock", "");
			if (strDisplayName != null) {
				m_strDisplayName[callID] = strDisplayName;				
			}
			m_strCaller2[callID] = strRemote;
			moveTop(callID);			
			m_clsGipsFactory.StartPlayout(callID);
			
			if (m_bSpeakerMode == true)
				m_clsGipsFactory.SetLoudspeakerStatus(true);
			else
				m_clsGipsFactory.SetLoudspeakerStatus(false);
			break;
		case 4:
			onReceiverText(2, getState(callID), R.drawable.sym_presence_offline, 0);
			break;
		}

		Log.v(TAG, "<-- onState()");
	}
	
	/**
	 * The app's ring-vibrate setting replaces the ring entirely. Otherwise it follows the system:
	 * vibrate in vibrate mode or in normal mode with ringer vibration on, and ring only when the
	 * ring volume is above 0 and no ringtone is active.
	 */
	public void ProcessRingtone() {
    	if (AppSettings.m_bNotifySIPRingVibrate) {
			PlayVibrate(vibratePattern, 1);
		} else 	{
			AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			int rm = am.getRingerMode();
			int vs = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			if (rm == AudioManager.RINGER_MODE_VIBRATE || rm == AudioManager.RINGER_MODE_NORMAL && vs == AudioManager.VIBRATE_SETTING_ON) 
			{
				PlayVibrate(vibratePattern, 1);
				
			} 
			if (am.getStreamVolume(AudioManager.STREAM_RING) > 0) 
			{
				if (m_Ringtone == null) {
					RingContinue();
	
				}
			} else {
				Log.e(TAG, "sipdev [Ring] AudioManager.STREAM_RING = "+ am.getStreamVolume(AudioManager.STREAM_RING));
			}
		}
	}
	/**
	 * Sums the pattern and schedules MSG_STOPVIBRATE after repeat * (1 + sum) ms, because a
	 * repeating vibration continues until cancelled. The repeat value is also the pattern index
	 * vibration restarts from.
	 */
	private void PlayVibrate(long[] pattern, int repeat) {
		if(m_Vibrate != null)
		{
			long time = 0;
			for(int i=0;i<pattern.length;i++) {
				time+=pattern[i];
			}
			time = (repeat * (1+time));
			m_Vibrate.vibrate(pattern, repeat);
			m_clsHandler.removeMessages(MSG_STOPVIBRATE);
			m_clsHandler.sendEmptyMessageDelayed(MSG_STOPVIBRATE,time);
		}
	}
	private void StopVibrate() {
		if(m_Vibrate != null) {
			m_Vibrate.cancel();
		}
	}
	/**
	 * Plays the ringtone on a worker thread while any slot is in state 1, replaying it each time
	 * it ends and polling every 100 ms. A cellular call in progress stops playback and ends the
	 * thread unless auto-reject is on; without a media factory nothing plays.
	 */
	public void RingContinue() {
		if (m_clsGipsFactory != null) {
			new Thread() {
				@Override
				public void run() {
					m_clsGipsFactory.SetLoudspeakerStatus(false);
					
					String sUriSipRingtone;
					sUriSipRingtone = PreferenceManager.getDefaultSharedPreferences(mContext).getString("sipringtone",
								android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());
					
					// An empty stored choice falls back to the system default ringtone.
					if (sUriSipRingtone.length() == 0)
						sUriSipRingtone = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
					if (TextUtils.isEmpty(sUriSipRingtone) == false) {
						while (true) {
							synchronized (mRingtoneLock) {
								if (m_Ringtone == null) {
									m_Ringtone = RingtoneManager.getRingtone(mContext,Uri.parse(sUriSipRingtone));
									// If no ringtone can be loaded, the default notification sound
									// plays once and the thread ends.
									if (m_Ringtone == null) {
										Log.e(TAG, "getRingtone error PlayVibrate 1");
										// fall back to the default notification sound
										try {
											Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					                        Ringtone r = RingtoneManager.getRingtone(mContext, notification);
					                        r.play();
				                    	} 
				                    	catch (Exception e1) {}
										return;
									}
									m_Ringtone.setStreamType(AudioManager.STREAM_RING);
								}
							}
				
							if (m_Ringtone == null) {
								Log.e(TAG,"m_btnHangUp sipdev [Ring] Cannot start Ringtone");
							}
							// Stops any earlier playback so the loop below starts the tone from
							// the beginning.
							synchronized (mRingtoneLock) {
								try {
									if (m_Ringtone != null) {
										m_Ringtone.stop();
									}
								} catch (Exception e1) {
									Log.e(TAG,"m_btnHangUp sipdev [Ring] 1 " + e1.toString());
								}
							}				
							// Leaves the loop when stopRingtone nulls the ringtone or no slot is
							// ringing; the outer loop then starts over only if a slot still rings.
							while (m_Ringtone != null && (m_iCallState[0] == 1 || m_iCallState[1] == 1)) {
								synchronized (mRingtoneLock) {
									if (m_Ringtone != null	&& m_Ringtone.isPlaying() == false) {
										// While the cellular phone is off hook or ringing the
										// ringtone is not restarted; with auto-reject on it simply
										// waits.
										if( Receiver.getInstance().mPhoneState !=  TelephonyManager.CALL_STATE_OFFHOOK 
												&& Receiver.getInstance().mPhoneState !=  TelephonyManager.CALL_STATE_RINGING )
										{	
											m_Ringtone.play();
										}
										else if( AppSettings.m_bUseAutoRejectSIPCall == false)
										{
											stopRingtone();	
											return;							
										}
									}
								}
								try {
									sleep(100);
								} catch (Exception e) {
									Log.e(TAG,"m_btnHangUp sipdev [Ring] Sleep ");
								}
							}
							stopRingtone();
							if (m_iCallState[0] != 1 && m_iCallState[1] != 1)
								break;
						}
					} else {
						Log.e(TAG,"sipdev [Ring] Cannot find UriSipRingtone");
					}
				}
			}.start();
		}
	}
	/**
	 * Redraws the last cached status text unless it was a registration notification.
	 */
	public void UpdateReceiverText() {
		Log.v(TAG,"onText_type="+onText_type+",onText_text="+onText_text);
		if( onText_type != this.REGISTER_NOTIFICATION)
		{
			Log.v(TAG,"UpdateReceiverText() onReceiverText() 2 onText_type="+onText_type+",onText_text="+onText_text);
			onReceiverText(onText_type, onText_text, onText_iInCallResId, onText_base);
		}
	}
	
	public void notifyMissedCall(String strDisplayName) {
		// Nothing is shown until settings have been loaded, even when missed-call notification is
		// enabled.
		if(mAppSetting == null)
			return;
		//Add the new Missed Call to statusbar
		if(AppSettings.m_bNotifyMissedCall) {		
			onReceiverText(this.MISSED_TYPE, strDisplayName, android.R.drawable.sym_call_missed, 0);
		}
	}
	// 라인 상태 표시, 전화수신 , 문자수신 처리 부분..	
	public void onReceiverText(int type, String text, int iInCallResId, long base) {
			// Central status handler: turns a type, text, icon and base value into a status
			// string, the in-memory log, call-screen and dialer updates, tones and a status bar
			// notification. Needs a context; any exception inside is logged and swallowed.
			if (mContext == null) return;

	try{
		Log.v(TAG,"--> onReceiverText() "+type+","+text+", mContext::"+mContext+",packagename="+mContext.getPackageName());
	
		//9 = SMS, 10 = missed call, 12 = voice message
		powerOn();
		// Null text is not cached, so a cancel request never replaces the status that
		// UpdateReceiverText and RecvNotify replay.
		if (type != this.MISSED_TYPE && type != this.SMS_RECEIVED && type != this.VOICE_MESSAGE && text != null) {
			onText_type = type;
			onText_text = text;
			onText_iInCallResId = iInCallResId;
			onText_base = base;
		}
		String strText = null;
		
		if (text != null) {
			if (text.equalsIgnoreCase("LoginSucceeded")) {
				// A repeat login success returns before anything else, leaving the notification
				// unchanged. The first one stores the wifi SSID for checkConnection, subscribes
				// with type 0 and refreshes the unread-SMS notification.
				if(m_bLogin) return;
				if (mSipStack != null){
					strText = mContext.getResources().getString(R.string.notify_loginsuccess)+"("+mSipStack.m_clsSetup.m_strUserId+")";			
					m_bLogin = true;
					
					Log.v(TAG,"wlWifiLock LoginSucceeded 1");
					
					WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wi = wm.getConnectionInfo();
					m_strSSID = wi.getSSID();          
					
					mSipStack.ExecuteSubscribe(0);					
					
					Log.v(TAG,"wlWifiLock LoginSucceeded 2");
					if (AppSettings.m_bNotifySMSRecv) 
					{
						onReceiverText(SMS_RECEIVED, "SMS RECEIVED",R.drawable.sym_action_email_m, 0);
					}
				}
			}
			else if (text.equalsIgnoreCase("LogoutSucceeded")) {
				strText = mContext.getResources().getString(R.string.notify_logoutsuccess);
				m_bLogin = false;				
			}
			else if (text.equalsIgnoreCase("LoginError")) {
				strText = mContext.getResources().getString(R.string.notify_loginerror);
				m_bLogin = false;
				m_strSSID = null;
			}	
			else if (text.equalsIgnoreCase("LogoutError")) {
				strText = mContext.getResources().getString(R.string.notify_logouterror);
				Log.v(TAG,"wlWifiLock LogoutError 2");
				m_bLogin = false;
				m_strSSID = null;
			}
			else if (text.equalsIgnoreCase("failed_to_initialize_SipSetup")) {
				strText = mContext.getResources().getString(R.string.notify_failed_to_initialize_SipSetup);
				m_bLogin = false;
				m_strSSID = null;
			}
			else if (text.equalsIgnoreCase("failed_to_initialize_SipStack")) {
				strText = mContext.getResources().getString(R.string.notify_failed_to_initialize_SipStack);
				m_bLogin = false;
				m_strSSID = null;
			}
			else if (text.equalsIgnoreCase("not_connected_on_network")) {
				strText = mContext.getResources().getString(R.string.notify_not_connected_on_network);
				Log.v(TAG,"wlWifiLock not_connected_on_network 2 = "+strText);
				m_bLogin = false;
				m_strSSID = null;
			}
			else if (text.equalsIgnoreCase("AcceptCallError")) {
				// These two keywords only trigger actions; strText stays null and the raw text is
				// used further down.
				sendMessage("stopcall", "AcceptCallError");
			}
			else if (text.equalsIgnoreCase("CallStopped")) {								
				CallStateEvent((int)base, "CallStopped");					
			}
		}

		int iNotificationID = PHONEANAPP_NOTIFICATION_ID;	
		//SMS RECEIVED
		if(type == SMS_RECEIVED) {	
			iNotificationID = PHONEANAPP_NOTIFICATION_SMS;
			int iCount = DatabaseManager.engine(null).getCountSMS(820, 1);
			// With no unread messages the method returns before posting anything.
			if (iCount <= 0) return;
			strText = mContext.getResources().getString(R.string.notify_unreadnewsms)+" "+iCount;	
		}
		else if (type == VOICE_MESSAGE) {	
			iNotificationID = PHONEANAPP_NOTIFICATION_VOICE_MESSAGE;
			// For voice messages base carries the new-message count, which is appended to the
			// text.
			strText = mContext.getResources().getString(R.string.notify_uncheckednewvoicemessage)+" "+base;	
		}
		//MISSED CALL
		else if(type == MISSED_TYPE) {	
			Log.i(TAG,"sipdev Missed getCountMissedCall");
			iNotificationID = PHONEANAPP_NOTIFICATION_MISSED;
			int iCount = DatabaseManager.engine(null).getCountMissedCall(3, 1);
			Log.i(TAG,"sipdev Missed getCountMissedCall.String1 = "+strText);
			// One missed call shows the caller from text, several show the count; with a count of
			// 0 strText stays null and the raw text is used.
			if (iCount==1) {
				strText = mContext.getResources().getString(R.string.notify_missedcall) + " " + text;
				Log.i(TAG,"sipdev Missed getCountMissedCall.String1 = "+strText);
			}
			else if (iCount > 1) {	
				strText = mContext.getResources().getString(R.string.notify_missedcall) + " " + iCount;
				Log.i(TAG,"sipdev Missed getCountMissedCall.String2 = "+strText);
			}
		}
		if(strText == null && text!= null)
			strText = text;
	
		// The state listener only receives texts with base 0; non-zero bases are appended to the
		// logged text, such as "Calling(180)".
		if (mStateEvent != null && strText != null && base == 0)
			mStateEvent.setStateEvent(type, strText);
	
		if (strText != null) {
			if (base != 0) {
				broadcastCallStateChanged(strText+"("+base+")", ""); 
			} else  {
				broadcastCallStateChanged(strText, "");
			}
		}
	
		if (type == this.PROCESSING_NOTIFICATION) {				
			// For processing notifications base is the SIP provisional status: 180 Ringing starts
			// the local ringback tone, 183 Session Progress stops it.
			if( base == 180) {
				mRequireBusyTone = true;
		    	playRingbackTone();
			}
	    	else if( base == 183) {
	    		mRequireBusyTone = false;
	    		stopRingbackTone();
	    	}
	    	broadcastCallStateChanged(strText, "");
		}
			else if (mContext != null) {
				NotificationManager mNotificationMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// Missing text, an unresolved status or a pending shutdown cancels this
				// notification ID instead of posting.
				if (strText == null || text == null || m_bTobeClose) {
					if (mNotificationMgr != null)
						mNotificationMgr.cancel(iNotificationID);
				} else {
					if(mAppSetting != null)
					{
						Log.v(TAG,"m_eCallForwardType="+ AppSettings.m_eCallForwardType.getType()+", m_bDoNotDisturb="+AppSettings.m_bDoNotDisturb);
					}
					
					Notification notification = new Notification();
					notification.icon = iInCallResId;
					notification.tickerText = strText;
					notification.when = System.currentTimeMillis();
					
					Intent i = null;
					
					switch (type) {
					case PROCESSING_NOTIFICATION:
					case AUTO_ANSWER_NOTIFICATION:
					case MWI_NOTIFICATION:
						break;
					case 4:
						i = createCallControlIntent(PageCallControl.class, (int)base);
						break;
	
					case SMS_RECEIVED:
					case VOICE_MESSAGE:
						if(type == SMS_RECEIVED) 
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
						
						// Sound and vibration for SMS or voice messages happen only when no slot
						// is in an established call and the SMS sound setting is on.
						if (m_iCallState[0] != 3 &&
							m_iCallState[1] != 3 &&
							AppSettings.m_bNotifySoundSMSRecv) {
							if (AppSettings.m_bNotifySIPRingVibrate) {
								Log.v(TAG,"mAppSetting.m_bNotifySIPRingVibrate");
								PlayVibrate(vibrate, 3);
							} else 	if(m_Ringtone == null)
							{
								AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
								int rm = am.getRingerMode();
								int vs = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
								if (rm == AudioManager.RINGER_MODE_VIBRATE || rm == AudioManager.RINGER_MODE_NORMAL && vs == AudioManager.VIBRATE_SETTING_ON) 
								{
									PlayVibrate(vibrate, 3);
									
								} 
								// The notification sound is added only in normal ringer mode with
								// a non-zero ring volume.
								if (rm == AudioManager.RINGER_MODE_NORMAL && am.getStreamVolume(AudioManager.STREAM_RING) > 0) 
								{
									notification.defaults |= Notification.DEFAULT_SOUND;
							        notification.sound = Uri.parse(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
								}
							}
						}
						
						if(type == this.SMS_RECEIVED) 
							i = createIntent(ShowTabhost3.class);
						else if(type == VOICE_MESSAGE)
							i = createIntent(ShowTabhost0.class);
						break;
					case MISSED_TYPE:
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						i = createIntent(ShowTabhost1.class);
						break;
					default:
						// Forwarding or do-not-disturb overrides the status text. The display
						// array is indexed by forward type minus 1, so type 2 shows entry 1 with
						// the target number.
						if ((mSipStack != null && m_bLogin
								&& ((AppSettings.m_eCallForwardType.getType() > 0 
										&& AppSettings.m_strCallForwardNumber.length() > 0)
										|| AppSettings.m_bDoNotDisturb))) {
							notification.icon = R.drawable.sym_presence_away;
	
							if (AppSettings.m_eCallForwardType.getType() > 0
									&& AppSettings.m_strCallForwardNumber.length() > 0) {
								notification.tickerText = mContext.getResources().getStringArray(R.array.callforwardtype_display_values)[AppSettings.m_eCallForwardType.getType() - 1]
										+ "(to:"
										+ AppSettings.m_strCallForwardNumber
										+ ")";
							} else if (AppSettings.m_bDoNotDisturb) {
								notification.tickerText = mContext.getResources().getString(R.string.notify_calldndmode)+"("+mAppSetting.m_strUserId+")";
							}
							i = createIntent(ShowTabhost9.class);
						} else {
							i = createIntent(GartezoApp.class);
						}
	
						// A ticker equal to the bare idle text, without a user ID, posts "start"
						// after 1000 ms.
						if(notification.tickerText.toString().equals(mContext.getResources().getString(R.string.state_idle)))
						{
							notification.icon = R.drawable.sym_presence_away;
							sendMessage("start", "", 1000);
						}
						
						Log.v(TAG,"tickerText dbg1 ="+notification.tickerText.toString());
						
						if(notification.tickerText != null)
						{
						Log.v(TAG,"tickerText dbg2 ="+notification.tickerText.toString());
							DialerStateEvent(0, notification.tickerText.toString());
							
						}
						break;
					}
	
					if (mContext == null)
						return;
	
					// Every notification posted here is marked ongoing, in addition to auto-cancel
					// for SMS and missed calls.
					if (notification.tickerText != null) {
						notification.setLatestEventInfo(mContext, notification.tickerText, mContext.getString(R.string.app_name), PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
						notification.flags |= Notification.FLAG_ONGOING_EVENT;
						Log.v(TAG,"tickerText dbg3 ="+notification.tickerText.toString());
						if (mNotificationMgr != null)
							mNotificationMgr.notify(iNotificationID, notification);
					}
				}
	
				Log.v(TAG, "<-- onReceiverText()");
	
				// Screen density picks the small or large dialer layout for a RemoteViews that
				// receives the status text.
				DisplayMetrics met3 = mContext.getResources().getDisplayMetrics();
				int DensityDpi3 = met3.densityDpi;
				Log.v(TAG,"densityDpi3 receiver = "+ DensityDpi3);
	
				if (DensityDpi3 <= DisplayMetrics.DENSITY_LOW)
				{
					RemoteViews gartezoAppView = new RemoteViews("com.gartezo.app",
							R.layout.pagedialer2);
					Log.v(TAG, "densityDpi3 QVGA = " + DensityDpi3);
	
					if (strText != null)
						gartezoAppView.setTextViewText(R.id.statusbar, strText);
				} else if (DensityDpi3 > DisplayMetrics.DENSITY_LOW
							&& DensityDpi3 <= DisplayMetrics.DENSITY_MEDIUM) {
					RemoteViews gartezoAppView = new RemoteViews("com.gartezo.app",
							R.layout.pagedialer2);
					Log.v(TAG, "densityDpi3 HVGA = " + DensityDpi3);
	
					if (strText != null)
						gartezoAppView.setTextViewText(R.id.statusbar, strText);
				} else {
					RemoteViews gartezoAppView = new RemoteViews("com.gartezo.app",R.layout.pagedialer);
					Log.v(TAG, "densityDpi3 WVGA over = " + DensityDpi3);
	
					if (strText != null)
						gartezoAppView.setTextViewText(R.id.statusbar, strText);
				}
			}
	
		}catch(Exception e) {
			Log.e(TAG,"onReceiverText() e="+e.toString());
		}
	}
	
	//Creates a Intent with  incoming callid key.
	Intent createCallControlIntent(Class<?> cls, int iCallID) {
		// Stores the slot in m_iTempCallID and the "callid" extra; NEW_TASK is needed because
		// these activities start from a non-activity context.
		Log.v(TAG, "createCallControlIntent(" + iCallID + ")");
		Intent intent = new Intent();

		intent.setClass(mContext, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		m_iTempCallID = iCallID;
		intent.putExtra("callid", iCallID);

		return intent;
	}
	
	Intent createIntent(Class<?> page) {
		Intent intent = new Intent();

		intent.setClass(mContext, page);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}
	
	/**
	 * Resets speaker, mute and record only when no call screen is registered, so an open call
	 * screen keeps its toggles.
	 */
	public void InitCallControl() {
		if (mCallStateEvent == null) {
			m_bSpeakerMode = false;

			m_bMuteMode = false;

			m_bRecordMode = false;

			if (m_clsGipsFactory != null) {
				m_clsGipsFactory.SetLoudspeakerStatus(false);
			}
		}
	}
	
	/**
	 * Fills the slot and either refreshes the registered call screen or opens a new one. While a
	 * cellular call is ringing or active it plays a warning tone and opens the screen only when
	 * auto-reject is off. Failures are logged.
	 */
	public synchronized void moveTop(String strDisplayName, String strCaller, int callID, String strCallee) {
		try {
				m_iCallID[callID] = callID;
				
				if (strDisplayName != null) {
					m_strDisplayName[callID] = strDisplayName;				
				}
				m_strCaller[callID] = strCaller;				
				m_strCaller2[callID] = strCaller;	
				m_strCallee[callID] = strCallee;

				if(mCallStateEvent != null) {
					CallStateEvent(callID,"UpdateCallerInfo");
				} else {
					if ( mPhoneState != TelephonyManager.CALL_STATE_OFFHOOK && mPhoneState != TelephonyManager.CALL_STATE_RINGING ) 
					{    
						InitCallControl();
						mContext.startActivity(createCallControlIntent(PageCallControl.class, callID));
					}
					else {
						playWarningTone();
						if ( AppSettings.m_bUseAutoRejectSIPCall == false ) 
						{
						InitCallControl();
						mContext.startActivity(createCallControlIntent(PageCallControl.class, callID));
						}
					}
				}
		} catch(Exception e) {
			Log.e(TAG,"error moveTop(displayname="+strDisplayName+","+strCaller+","+callID+","+strCallee+")");
		}
	}
	
	public synchronized void moveTop(int callID)  
	{
		Log.v(TAG, "m_bUseAutoRejectSIPCall moveTop(" + callID + ")");   
		if(mCallStateEvent != null){
			CallStateEvent(callID, "UpdateCallerInfo");   
		}
		else
			mContext.startActivity(createCallControlIntent(PageCallControl.class, callID));	
	}	
	
	
	void broadcastCallStateChanged(String state, String number)   {
		// Sends no intent; it only appends to the in-memory log and remembers the last state and
		// number. A null state replays the previous state and number.
		if (state == null) {
			state = laststate;
			number = lastnumber;
		}
		Log.v(TAG, "broadcastCallStateChanged(" + state + "," + number + ")");

		// drop the oldest 100 entries
		if (mlistState.size() > 500) {
			for (int i = 0; i < 100; i++)
				mlistState.remove(0);
		}
		mlistState.add(state);
		
		if (mContext == null)
			return;
		// The state is remembered only with a non-null number, while lastnumber is overwritten
		// every time.
		if (number != null) {
			laststate = state;
		}
		lastnumber = number;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)  { 
		// Every broadcast is ignored during shutdown; otherwise the receiving context replaces the
		// stored one.
		if(m_bTobeClose || intent == null)
			return;
		mContext = context;		
		
		String intentAction = intent.getAction();
		
		Log.i(TAG,"born 22222 "+ intentAction);
		
		if ( intentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL) &&
				(AppSettings.m_ePreferredType.toString().equals("E_Always_Ask") ||
						AppSettings.m_ePreferredType.toString().equals("E_iPECS_Communicator_Available") ||
						AppSettings.m_ePreferredType.toString().equals("E_iPECS_Communicator_Only")))
		{//outbound call interception.
			Log.v(TAG, "outboundselection m_ePreferredType 222 = "+AppSettings.m_ePreferredType.toString());
			newNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			
			if (newNumber == null) 
				newNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			
			Log.v(TAG, "outboundselection m_ePreferredType 555 = "+AppSettings.m_ePreferredType.toString());
			Log.i(TAG,"born new outgoing = "+newNumber);
			
			// m_bLocaloutgoing lets exactly one outgoing call through and is cleared here.
			if (AppSettings.m_bLocaloutgoing) 
			{	
				Log.i(TAG,"born , AppSettings.m_bLocaloutgoing = true");
				AppSettings.m_bLocaloutgoing = false;
			}
			else 
			{
				Log.i(TAG,"born , AppSettings.m_bLocaloutgoing = false"); 
				if (bOutgoing == false) 
				{
					Log.v(TAG, "outboundselection m_ePreferredType 666 = "+AppSettings.m_ePreferredType.toString());
					// Null result data cancels the dialed call; after 200 ms the chooser opens
					// with the number as its data.
					setResultData(null);
					new Thread( ) 
					{
						@Override
						public void run( ) 
						{
							try { 
								Thread.sleep(200);
							} 
							catch (InterruptedException e) 
							{
							} 
							Intent i = new Intent(mContext, OutboundSelectionUI.class);
							
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							i.setData(Uri.parse(newNumber));
							
							mContext.startActivity(i);   
						}
					}
					.start();
				}
			}
			return;
		}	
		else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.v(TAG, "--> ACTION_BOOT_COMPLETED");							
			
			// LaunchOnStartup defaults to true; when off, the receiver shuts down and the service
			// is stopped. Otherwise the service is restarted.
			boolean bLaunchOnStartup = 
				context.getSharedPreferences("com.gartezo.app_preferences", Context.MODE_PRIVATE)
				.getBoolean("LaunchOnStartup", true);
			
			if( bLaunchOnStartup == false )
			{	
				m_bTobeClose = true;
				stopReceiver(null);
				context.stopService(new Intent(context,RegisterService.class));	
				return;
			}
					
			context.stopService(new Intent(context,RegisterService.class));
			context.startService(new Intent(context,RegisterService.class));
		}	
		else if (intentAction.equals(ACTION_VPN_CONNECTIVITY) && intent.hasExtra("connection_state")) {
			// VPN connectivity changes are not handled
		}
		else if (intentAction.equals(ACTION_PHONE_STATE_CHANGED)) {    
			bOutgoing = false;
			// Cellular state changes are handled only while the service is registered and an
			// engine exists.
			if(!RegisterService.bRegistered || mSipStack == null) {
				return;
			}
			
			// Intents carrying a true boolean extra under the app-name key are skipped.
			if (intent.getBooleanExtra(context.getString(R.string.app_name),false) == false) {
				stopRingtone();
				
				String newState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				
				if ( mCallStateEvent != null ) 
				{	
					if (newState.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
					{	
						if( AppSettings.m_bUseAutoRejectCDMACall == true )
						{
					        // Ends the cellular call through the hidden telephony interface found
					        // by reflection; the warning tone and toast in finally run even when
					        // reflection fails.
					        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
					        try {
					            Class<?> c = Class.forName(tm.getClass().getName());
					            Method m = c.getDeclaredMethod("getITelephony");
					            m.setAccessible(true);
					            ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
		
					            intent.getExtras();
					            telephonyService.endCall(); 
					            Log.i(TAG,"born telephonyService.endCall()");
		
					        } catch (Exception e) {
					            Log.e(TAG, "Exception object: " + e.toString());
					        }finally
					        {
					        	playWarningTone();					        
					        	displayToast(context.getString(R.string.message_auto_rejected_cdmacall), Toast.LENGTH_LONG);
					        }
						}else{
						// With a SIP call established the cellular ringer is silenced and its mode
						// saved for the idle branch; the toast depends on whether either slot is
						// call type 1.
						playWarningTone_3G();
						if (m_iCallState[0] == 3 || m_iCallState[1] == 3 )  {
									AudioManager amRingtone =null;	
									amRingtone = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);			
									m_CurrentRingMode = amRingtone.getRingerMode();
									amRingtone.setRingerMode(AudioManager.RINGER_MODE_SILENT);
									m_TelephoneRingFlag = true;	
								
								if (m_iCallType[0] != 1 && m_iCallType[1] != 1){
									displayToast(context.getString(R.string.message_sipcallisheld), Toast.LENGTH_LONG);
								}else{						
									displayToast(context.getString(R.string.message_sipcallisclosed), Toast.LENGTH_LONG);
								}
							}
						}
					} else if (newState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						// When the cellular call is answered, an established non-type-1 slot is
						// put on local hold and any other slot is stopped; stopCall skips free
						// slots.
						if( m_iCallType[0] != 1 && m_iCallState[0] == 3 )
							mCallStateEvent.setStateEvent(0,"MediaLocalHold");
						else
						    stopCall(0);
						
						if( m_iCallType[1] != 1 && m_iCallState[1] == 3 )
							mCallStateEvent.setStateEvent(1,"MediaLocalHold");
						else
						    stopCall(1);
						
					}
					else if (newState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						Log.v(TAG, "RINGER_MODE_SILENT  INCALL 5 EXTRA_STATE_IDLE ");
						if (m_TelephoneRingFlag) {
							Log.v(TAG, "RINGER_MODE_SILENT  INCALL 4 m_CurrentRingMode = " + m_CurrentRingMode);
							AudioManager amRingtone = null;
							amRingtone = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
							amRingtone.setRingerMode(m_CurrentRingMode);
							m_TelephoneRingFlag = false;
						}
					}
				}
			}
		} 
		else if (intentAction.equals(ACTION_DOCK_EVENT))
		{
			docked = intent.getIntExtra(EXTRA_DOCK_STATE, -1);
		}
		else if (intentAction.equals("android.intent.action.HEADSET_PLUG"))
		{
			headset = intent.getIntExtra("state", -1);
		} 
		else if (intentAction.equals("android.intent.action.SCREEN_ON"))
		{
			// Screen on and off both clear the lock request on a new thread; ShowLockScreen then
			// finishes the lock page if it is showing.
			new Thread() {
				@Override
				public void run() {
					mScreenOn = true;
					m_bLockScreen = false;
					ShowLockScreen();
				}
			}.start();
		}
		else if (intentAction.equals("android.intent.action.USER_PRESENT"))
		{
		}
		else if (intentAction.equals("android.intent.action.SCREEN_OFF"))
		{
			new Thread() {
				@Override
				public void run() {
					mScreenOn = false;
					m_bLockScreen = false;
					ShowLockScreen();
				}
			}.start();
		}
		else if (intentAction.equals("android.net.conn.CONNECTIVITY_CHANGE")  || intentAction.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
			Log.i("LEGE","Network Change");
			mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Network changes are ignored while a cellular call rings; otherwise
			// getConnectivityStatus runs for its side effects.
			if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				return;
			}
			
			getConnectivityStatusString(mContext);
		} 
		Log.v(TAG, "<-- onReceive(" + intentAction + ")");
	}

	/**
	 * Network check that prefers wifi when WLAN use or wifi registration is allowed. A changed
	 * access point since login restarts the engine, the same or unknown one starts it, and mobile
	 * data is used when allowed. With neither network usable the engine is stopped. Needs mContext
	 * for the telephony lookup.
	 */
	public void checkConnection(Context context) { 
		
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();		
		connectivity  = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		Log.v(TAG,"sipdevMobile AppSettings.m_bUseWLAN = "+AppSettings.m_bUseWLAN);
		
		if((AppSettings.m_bUseWLAN && connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) 
		|| (AppSettings.m_bUseWlanRegi && connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()))
		{
			Log.v(TAG,"sipdevMobile Wifi isConnectedOrConnecting");
			
			if(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) 
			{
				Log.v(TAG,"sipdevMobile Wifi isConnectedOrConnecting 111");								
				// the access point changed since the last login
				if(m_strSSID != null && !m_strSSID.equals(wi.getSSID())) 
				{
								m_bWiFiEnabled = true;
								m_bMobileEnabled = false;
								sendMessage("restart", "");
				}else 
				{
					Log.v(TAG,"sipdevMobile Wifi isConnectedOrConnecting 333");	
					
					m_bMobileEnabled = true;
					m_bWiFiEnabled = true;
					broadcastCallStateChanged("WiFi", "WiFi Enabled");
					engine(context);
				}							
			}else if(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) 
			{
				Log.i(TAG, "sipdevMobile 4 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
				Log.i(TAG, "sipdevMobile 6 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
				if(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected())
				{
						Log.i(TAG, "sipdevMobile 7 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
					if(AppSettings.m_bUseMobile)
					{
						Log.i(TAG, "sipdevMobile 9 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
						m_bMobileEnabled = true;
						m_bWiFiEnabled = false;
						Log.i(TAG,"TYPE_MOBILE, mobilecheck == true, m_bUseMobile == true checkConnection");
						broadcastCallStateChanged("WiFi", "WiFi Enabled");
						engine(context);
					}
					Log.i(TAG, "sipdevMobile 8 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
				}
			}

		}
		else if(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting())		
		{					
			// Taking the mobile path clears the wifi-registration flag.
			AppSettings.m_bUseWlanRegi = false;
			Log.i(TAG, "sipdevMobile 2 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
			if(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected() && connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected())
			{ 
				Log.i(TAG, "sipdevMobile 1 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
				if(AppSettings.m_bUseMobile)
				{
					Log.i(TAG, "sipdevMobile 10 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
					m_bMobileEnabled = true;
					m_bWiFiEnabled = false;
					Log.i(TAG,"TYPE_MOBILE, mobilecheck == true, m_bUseMobile == true checkConnection");
					broadcastCallStateChanged("WiFi", "WiFi Enabled");
					engine(context);
				}
				Log.i(TAG, "sipdevMobile 3 = "+connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
			}
		}
		else
		{
			Log.v(TAG,"sipdevConnect WLAN = false");
			broadcastCallStateChanged("WiFi", "WiFi Disabled");
			m_bTobeClose = false;
			m_bWiFiEnabled = false;
			m_bMobileEnabled = false;
			AppSettings.m_bUseWlanRegi = false;
			stopReceiver1(null);
		}
		
	}

	public void progress() {
		if(m_iCallState[0] == 0) {
			
		}
	}
	/**
	 * Subscribe type handed to the worker thread started by ApplySubscribe.
	 */
	private int m_iType = 0;

	/**
	 * Which transport the current login used; set by engine, checkConnection and
	 * getConnectivityStatus.
	 */
	public boolean m_bWiFiEnabled = false;
	public boolean m_bMobileEnabled = false;
	public String m_strSSID = null;
	
	/**
	 * mRingtoneLock guards m_Ringtone, mCallStateLock the slot states, and mRegisterLock login
	 * against teardown.
	 */
	private Object mRingtoneLock = new Object();
	private Object mCallStateLock = new Object();
	private Object mRegisterLock = new Object();
	
	WifiManager.WifiLock m_wlWifiLock = null;
	PowerManager.WakeLock m_wlWakeLock = null;
	public SensorManager	mSensorManager = null;
	private SensorEventListener	mSensorListener	= null;
	public Sensor 	mProximitySensor = null;
	public boolean m_bLockScreen = false;
	public boolean m_AlertFlagCheck = false;
	private PhoneStateListener mPhoneStateListener = null;
	private TelephonyManager mTelephonyManager = null;
	WifiManager wm = null;
	private ConnectivityManager connectivity = null;
	/**
	 * Cellular call state kept current by the phone-state listener; reset to idle when engine runs
	 * with no listener.
	 */
	public int mPhoneState = TelephonyManager.CALL_STATE_IDLE;

	
	/**
	 * Returns "Not Prepared" when no context is stored.
	 */
	public String getState(int iCallID) {			
		if (mContext == null) return "Not Prepared";else
			return getState(mContext,iCallID);
	}

	public String getState(Context context, int iCallID) {
			
			String s;

			switch(m_iCallState[iCallID]) {			
			case 0:
				if(mSipStack != null && mSipStack.m_clsSetup != null){
					
						String strName = mSipStack.m_clsSetup.m_strUserId;
						s = context.getResources().getString(R.string.state_idle)+"("+strName+")";
						}
				else
					s = context.getResources().getString(R.string.state_idle);
					break;
				case 1:
					s = context.getResources().getString(R.string.callcontrol_incomingcall);	break;
				case 2:
					s = context.getResources().getString(R.string.callcontrol_dialing);	break;
				case 3:
					// The secure prefix is shown only when SRTP is enabled in both directions for
					// that slot; this case needs the media factory to exist.
					if(m_clsGipsFactory.m_bEnableSRTPSend[iCallID] && m_clsGipsFactory.m_bEnableSRTPRecv[iCallID])
						s = "("+context.getResources().getString(R.string.callcontrol_secure)+")" +context.getResources().getString(R.string.callcontrol_callestablished);
					else
						s = context.getResources().getString(R.string.callcontrol_callestablished);
					break;
				case 4:
					s = context.getResources().getString(R.string.callcontrol_callholding);	break;
				default:
					s = "";
			}
		return s;
	}

	/**
	 * Returns the slot state for 0 to 4 and 100 for anything else.
	 */
	public int getStateMode(int iCallID){
			int s = 100;
			switch(m_iCallState[iCallID]) {			
			case 0:
					s = 0;							break;
				case 1:
					s = 1;	
					break;
				case 2:
					s = 2;	
					break;
				case 3:
					s = 3;
					break;
				case 4:
					s = 4;	
					break;				
			}
		return s;
	}

	/**
	 * Storing is disabled when the SMS box size is 0; otherwise the message is saved, notified if
	 * enabled and the list is told to reload.
	 */
	public void RecvSms(String strCaller, String strDisplayName, String strMessage) {	
		if(AppSettings.m_iScreenMaxSMSBox == 0)
			return;
		Date date = new Date();			
		DatabaseManager.engine(null).insertSMSBox(strCaller, strDisplayName, date, strMessage, 814, 1, "");
		
		if (AppSettings.m_bNotifySMSRecv) {
			onReceiverText(SMS_RECEIVED, "SMS RECEIVED",R.drawable.sym_action_email_m,0);
		}
		SMSStateEvent(0, "ReloadList");
	}
	public void SentSms(int iSmsId, int iStatusCode, String strKey)
	{
		// 200 is SIP OK; on success the stored message is updated by key under the database's SMS
		// lock, otherwise a failure toast shows.
		if (iStatusCode != 200) {
    		sendMessage("toast", mContext.getResources().getString(R.string.sms_failedtosend));
    	}
    	else {
    		synchronized(DatabaseManager.engine(null).mLockSMSBox) {
				DatabaseManager.engine(null).updateSMSBox(strKey, 813, 0);
			}
    		sendMessage("toast", mContext.getResources().getString(R.string.sms_succeededtosend));
    	}
		SMSStateEvent(0, "ReloadList");
	}	
	public void CanceledCall(int iCallId, String strReason){}

	/**
	 * Lists the log newest first in a cancelable dialog; needs an activity context.
	 */
	public void showListState(Context context) {
		StringBuffer sb = new StringBuffer();
		for(int i = mlistState.size() -1; i >= 0 ; i--) {
			sb.append(mlistState.get(i));
			sb.append("\n");

		}
		new AlertDialog.Builder(context).setMessage(sb.toString()).setTitle("Log view").setIcon(R.drawable.sym_fav_five).setCancelable(true).show();
	}
	
	/**
	 * Set when a call starts so that its end plays a busy tone; cleared by 183 progress or when
	 * the other slot is established.
	 */
	boolean mRequireBusyTone = true;
	public void playRingbackTone()	{
		TonePlay(true, ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
	}

	/**
	 * Stopping ignores the tone argument and stops whatever tone is active.
	 */
	public void stopRingbackTone() {
		TonePlay(false, ToneGenerator.TONE_SUP_RINGTONE);
	}

	/**
	 * Plays the busy tone for 2900 ms on a worker thread, then stops it.
	 */
	public void playBusyTone() {
		new Thread() {
			@Override
			public void run() {				
				TonePlay(true, ToneGenerator.TONE_SUP_BUSY);
				try { sleep(2900); } catch (InterruptedException e) {}
				TonePlay(false, ToneGenerator.TONE_SUP_BUSY);
			}
		}.start();		
	}
	public void stopBusyTone() {
		TonePlay(false, ToneGenerator.TONE_SUP_BUSY);
	}
	public void playWarningTone() {
		new Thread() {
			@Override
			public void run() {				
				TonePlay(true, ToneGenerator.TONE_CDMA_INTERCEPT);
				try { sleep(2000); } catch (InterruptedException e) {}
				TonePlay(false, ToneGenerator.TONE_CDMA_INTERCEPT);
			}
		}.start();
	}
	public void playWarningTone_3G() {
		new Thread() {
			@Override
			public void run() {				
				TonePlay_3G(true, ToneGenerator.TONE_CDMA_INTERCEPT);
				try { sleep(2000); } catch (InterruptedException e) {}
				TonePlay_3G(false, ToneGenerator.TONE_CDMA_INTERCEPT);
			}
		}.start();
	}
	
	/**
	 * One generator is shared by all tones: a play request is ignored while one is active, and
	 * stopping releases and nulls it.
	 */
	ToneGenerator mTonePlayer = null;
	public int m_iSpeakerMode = 2;  
	/**
	 * The voice-call stream is used unless speaker mode is on, in which case tones go to the ring
	 * stream.
	 */
	private int stream() { 
	    return (m_bSpeakerMode == false ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING);
	}
	int oldvol = -1;
	/**
	 * Starts or stops a tone on the current stream. The stream volume is set to 0 around startTone
	 * or stopTone and then restored; exceptions when starting are swallowed.
	 */
	public synchronized void TonePlay(boolean play, int tone) {
		Log.v(TAG, "TonePlay 1 bPlay=" + play + ", iTone=" + tone);
	
		
		if(play) { //on			
			if(mTonePlayer == null) {
				Log.v(TAG, "GIPSVE_SetChannelOutputVolumeScaling play 1");
				try {
					AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
					int volOld = am.getStreamVolume(stream());
					int volMax = am.getStreamMaxVolume(stream());
					
					if(volOld > volMax/2)
						mTonePlayer = new ToneGenerator(stream(), ToneGenerator.MAX_VOLUME);
					else
						mTonePlayer = new ToneGenerator(stream(),ToneGenerator.MAX_VOLUME);

					am.setStreamVolume(stream(), 0, 0);
					
					mTonePlayer.startTone(tone);
					
					am.setStreamVolume(stream(), volOld, 0);
				}catch (Exception e) {
				
				}
			}
		}
		else {
			if(mTonePlayer != null) {
				try {
					AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
					int old = am.getStreamVolume(stream());
	
					am.setStreamVolume(stream(), 0, 0);
					
					mTonePlayer.stopTone();
					mTonePlayer.release();
					
					am.setStreamVolume(stream(), old, 0);
					
				} catch(Exception e) {
					Log.e(TAG, "release TonePlay e=" + e.toString());				
				}
				mTonePlayer = null;
			}
		}
	}

	/**
	 * Same as TonePlay but always on the voice-call stream, used for the warning over a cellular
	 * call.
	 */
	public synchronized void TonePlay_3G(boolean play, int tone) {				
		if(play) { //on			
			if(mTonePlayer == null) {
				try {
					AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
					int volOld = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					int volMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

					if(volOld > volMax/2)
						mTonePlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
					else
						mTonePlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,ToneGenerator.MAX_VOLUME);

					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
					
					mTonePlayer.startTone(tone);
					
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volOld, 0);
				}catch (Exception e) {
					Log.e(TAG, "new TonePlay e=" + e.toString());
				}
			}
		}
		else {
			if(mTonePlayer != null) {
				try {
					AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
					int old = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
					
					mTonePlayer.stopTone();
					mTonePlayer.release();
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, old, 0);
				} catch(Exception e) {
					Log.e(TAG, "release TonePlay e=" + e.toString());				
				}
				mTonePlayer = null;
			}
		}	
	}


	Intent createMWIIntent() {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		return intent;
	}

	public void legeDialer(String strNumber) {
		getInstance();
		bOutgoing = true;
		
		Log.v("TAG", "outboundselection 44444 = "+strNumber);
		
		// Escaped because '#' would start a URI fragment in a tel: URI; bOutgoing keeps onReceive
		// from intercepting this call.
		String strReplaceNumber = strNumber.replaceAll("#","%23");
		
		Intent i = new Intent("android.intent.action.CALL");
		i.setData(Uri.parse("tel:" + strReplaceNumber));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
	
	/**
	 * Does nothing when not logged in; the worker copies current settings into the stack before
	 * subscribing with m_iType.
	 */
	public void ApplySubscribe(int iType)
	{		
		if(m_bLogin)
		{
			m_iType = iType;
			
			new Thread() {
				@Override
				public void run() {
					if(mSipStack != null && m_bLogin) {
						if(mAppSetting != null)
							mAppSetting.GetSipSetup(mSipStack.m_clsSetup);
						mSipStack.ExecuteSubscribe(m_iType);
					}
				}
			}.start();
				
		}
	}	
	public void ApplyDtmf(CSipStackSetup clsSetup) {
		if(mSipStack != null) {
			mSipStack.m_clsSipStack.GetDialogManager().m_clsSetup = clsSetup;
		}
	}
	
	/**
	 * Uses normal audio mode only when docked without a headset; otherwise in-call mode.
	 */
	public int speakermode() {
		return (docked > 0 && headset <= 0 ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
	}
	
	PowerManager.WakeLock pwl;
	/**
	 * Holds a partial wake lock while b is true, and on four listed device models also a dim
	 * screen lock. A slot on hold (state 4) forces release.
	 */
	public void lock(boolean b, int iChannel) {
		try {
			if(m_iCallState[iChannel] == 4) 
				b = false;
			if (b) {
				if (pwl2 == null) {
					pwl2 = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
							.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Gartezo.Receiver");
					pwl2.acquire();
				}
			} else {
				if (pwl2 != null) {
					pwl2.release();
					pwl2 = null;
				}
			}

			if (Build.MODEL.equals("Nexus One") 
				||  Build.MODEL.equals("Archos5")
				||  Build.MODEL.equals("HTC Incredible")
				||  Build.MODEL.equals("HTC Desire")) {
				if (b) {
					if (pwl == null) {
						pwl = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Gartezo.Receiver");
						pwl.acquire();
					}
				} else {
					if (pwl != null) {
						pwl.release();
						pwl = null;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "lock=" + b + ",e=" + e.toString());
		}
	}

	/**
	 * Cancels any earlier alarm for cls, then when renew_time is positive repeats a wake-up
	 * broadcast. For example renew_time 30 with a 60 s register timeout fires at now + 30000 ms,
	 * then every 60000 ms; without a stack the interval is 65000 ms. A renew_time of 0 only
	 * cancels.
	 */
	public void alarm(int renew_time, Class<?> cls) {
		if (mContext == null)
			return;
		Log.v(TAG,"born alarm "+renew_time);
		
		Intent intent = new Intent(mContext, cls);
		sender = PendingIntent.getBroadcast(mContext, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);		
		am.cancel(sender);
		
		Log.i(TAG, "born renew_time = "+renew_time);
		
		int iExpireTime = 65000;
		if(renew_time>0)
		{			
			if( mSipStack != null && mSipStack.m_clsSetup != null )
				iExpireTime = (mSipStack.m_clsSetup.m_iRegisterTimeout*1000);
			
			Log.i(TAG,"born alarm SystemClock ="+SystemClock.elapsedRealtime() + ", renew_time = "+renew_time+", iExpireTime = "+iExpireTime);
			
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (renew_time*1000), iExpireTime, sender);
		}
		
	}

	public void releaseAlarm(Class<?> cls) {
		Log.i(TAG,"born releaseAlarm");		
		am.cancel(sender);
	}

	public void stopCall(int callID) {
		// Does nothing for a free slot or without a stack; otherwise asks the dialog manager to
		// end that call.
		if(mSipStack != null && m_iCallID[callID] != -1)
			mSipStack.m_clsSipStack.GetDialogManager().StopCall(m_iCallID[callID]);		
	}

	/**
	 * The short full wake lock with ON_AFTER_RELEASE resets the user-activity timer; clearing the
	 * lock request then lets ShowLockScreen close the lock page.
	 */
	public void powerOn() {
		if (mContext == null)
			return;
		Log.v(TAG,"powerOn()");
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag");
		wl.acquire();
		wl.release();
	
		m_bLockScreen = false;
		ShowLockScreen();
	}
	public void powerOff() {
		if (mContext == null)
			return;
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();
		wl.release();
	}
	
	Toast toast = null;
	TextView tvToast = null;

	public void displayToast(int iResource, int iDuration) {
		if (mContext == null || m_bTobeClose) return;

		displayToast(mContext.getString(iResource), iDuration);
	}

	/**
	 * "LogoutSucceeded" is never shown. The toast and its custom view are built on first use and
	 * reused, with only the text and duration changing.
	 */
	public void displayToast(String strMessage, int iDuration) {
		if (mContext == null || m_bTobeClose || strMessage.equals("LogoutSucceeded")) 
			return;

		if (toast == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.toast, null);
			
			tvToast = (TextView) linear.findViewById(R.id.toastText);
			
			toast = new Toast(mContext);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(iDuration);

			toast.setView(linear);
		}

		if (tvToast != null)
			tvToast.setText(strMessage);

		toast.setDuration(iDuration);
		toast.show();
	}
	
	public boolean m_bShowLockScreen = false;
	public boolean m_bPreventLockScreen = false;
	/**
	 * Returns when locking is prevented or the requested state already matches what is shown.
	 * Unlocking with a registered lock page sends it "finish"; otherwise the page starts with
	 * iLock 1 to lock or 0 to unlock. Example: lock requested while not shown starts the page with
	 * iLock 1.
	 */
	public void ShowLockScreen() {
		if(m_bPreventLockScreen || (m_bLockScreen && m_bShowLockScreen) || (m_bLockScreen == false && m_bShowLockScreen == false))
			return;
		
		if ( mScreenLockStateEvent != null && m_bLockScreen == false)
			ScreenLockStateEvent(0, "finish");
		else {
			Intent intent = new Intent(mContext, PageScreenLock.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("iLock", ( m_bLockScreen ? 1: 0));
			mContext.startActivity(intent);
		}	
	}
	
	private int m_iScreenOnTime = 0;
	/**
	 * Holds the bright screen lock for the given time on a worker thread, then releases it unless
	 * slot 0 is ringing.
	 */
	public void ScreenOn(int iMillsecond) {
		m_iScreenOnTime = iMillsecond;
		new Thread()
		{
			@Override
			public void run()
			{
				initWakeLock();
				try { sleep(m_iScreenOnTime); } catch (InterruptedException e) {}
				if (m_iCallState[0] != 1)
					releaseWakeLock();
			}
		}.start();
	}

	public boolean RecvNotify(String strNotifyType, String strArg0, String strArg1, String strArg2) {
		Log.v(TAG, "RecvNotify(" + strNotifyType + "," + strArg0 + "," + strArg1 + "," + strArg2 + ")");
		
		if (strNotifyType.equalsIgnoreCase("DoNotDisturbEvent")) {
			// When the decline flag is set the DND subscription is sent again and the flag cleared
			// instead of applying the notify; otherwise a rejected setting returns false.
			if(!m_b603DeclineFlag){
				if(!AppSettings.setDNDCallForward(strNotifyType, strArg0, strArg1, strArg2))
				return false;
				if(AppSettings.m_bReceiveNotify)
					AppSettings.updatePreference();
				onReceiverText(onText_type, onText_text, onText_iInCallResId, onText_base);
			}else{
				ApplySubscribe(1);
				m_b603DeclineFlag = false;
			}
		} else if (strNotifyType.equalsIgnoreCase("ForwardingEvent")) {
			// Values "true" and "false" are applied; any other value skips the setting but still
			// saves preferences and redraws the status.
			if (strArg0.equalsIgnoreCase("true")) {
				if(!AppSettings.setDNDCallForward(strNotifyType, strArg0, strArg1, strArg2))
					return false;
				} else if (strArg0.equalsIgnoreCase("false")) {
					if(!AppSettings.setDNDCallForward(strNotifyType, strArg0, strArg1, strArg2))
						return false;
				}	
				if(AppSettings.m_bReceiveNotify)
					AppSettings.updatePreference();
	           	onReceiverText(onText_type, onText_text, onText_iInCallResId, onText_base);
		} else if (strNotifyType.equalsIgnoreCase("Voice-Message")) {
			if (strArg0.equalsIgnoreCase("yes")) {
				int iNew = 0;
				// The count before the first '/' is the number of new messages; a non-numeric
				// value throws from Integer.valueOf. A count of 0 passes null text, which cancels
				// the voice-message notification, while "3/5" shows 3.
				String[] arrValue = strArg1.split("/");
				if (arrValue != null) {
					iNew = Integer.valueOf(arrValue[0]);
					if(iNew==0)
					{
						onReceiverText(VOICE_MESSAGE, null, 0, 1);						
						return true;
					}
				}	
				onReceiverText(VOICE_MESSAGE, strArg0, R.drawable.sym_action_voicemail, iNew);
			} else if (strArg0.equalsIgnoreCase("no")) {
				onReceiverText(VOICE_MESSAGE, null, 0, 1);
			}
		}
		return true;
	}
		
	/**
	 * With both slots free it stops ring and sensor activity and clears media state; otherwise it
	 * reopens the call-control page.
	 */
	public void ResumeCheck() {
		if (mContext == null) return ;
		Log.v(TAG,"ResumeCheck() m_iCallID[0]="+m_iCallID[0]+", m_iCallID[1]="+m_iCallID[1]);
		if(m_iCallID[0]==-1 && m_iCallID[1]==-1) {
			releaseRingSensor();
			if (m_clsGipsFactory != null) {            
				Log.e(TAG,"sipdev ResumeCheck StopSend(0) & StopSend(1)");
				m_clsGipsFactory.ClearVariable(0);
				m_clsGipsFactory.ClearVariable(1);
			}
		} else {		
			Intent i = new Intent();
			i.setClass(mContext, PageCallControl.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(i);
		}
	}

	/**
	 * Registers only the proximity sensor at UI rate; without one nothing is registered.
	 */
	public void initSensor() {
		Log.v(TAG,"initSensor initProximitySensor() mProximitySensor="+mProximitySensor);
		if(mProximitySensor != null) {
			Log.v(TAG,"initSensor initProximitySensor() if (mProximitySensor != null)");
			mSensorManager.registerListener(mSensorListener,mProximitySensor,SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	public void deinitSensor() {
		Log.v(TAG,"initSensor deinitProximitySensor() mProximitySensor="+mProximitySensor);
		if(mProximitySensor != null) {
			Log.v(TAG,"deinitSensor if (mProximitySensor != null)");
			mSensorManager.unregisterListener(mSensorListener, mProximitySensor);
		}
	}
	
	/**
	 * Unregisters the sensor and stops ringback, busy tone and ringtone in one step, used before
	 * teardown.
	 */
	public void releaseRingSensor() {
		deinitSensor();
			stopRingbackTone();
			stopBusyTone();
			stopRingtone();
	}
	
	/**
	 * Returns null without a stack; otherwise the dialog manager's key for the slot, stored with
	 * each call-log row.
	 */
	public String GetCallStrKey(int iCallId) {
		String strKey = null;
		
		if (mSipStack == null || mSipStack.m_clsSipStack == null)
			return strKey;

		strKey = mSipStack.m_clsSipStack.GetDialogManager().GetCallId(iCallId);
		
		return strKey;
	}
	

	private String m_strSpeakerFileName = null;
	private String m_strMicrophoneFileName = null;
	private String m_strRecordFileName = null;

	/**
	 * Starts recording only when none is running, deleting old speaker and microphone files first.
	 * Stopping merges the two files when StopRecording succeeds and clears the names either way,
	 * so a new recording can start.
	 */
	public void RecordToFile(boolean bStart, int iCallId) {
		if (bStart && m_strSpeakerFileName == null) {
			mContext.getFilesDir();
				
				m_strSpeakerFileName = "/sdcard/iPECS_Communicator/speaker.wav";
				m_strMicrophoneFileName = "/sdcard/iPECS_Communicator/microphone.wav";

				Log.v(TAG, "RecordToFile() Speaker file="+ m_strSpeakerFileName);
				Log.v(TAG, "RecordToFile() Microphone file="+ m_strMicrophoneFileName);
				
				File clsSpeakerFile = new File(m_strSpeakerFileName);
				clsSpeakerFile.delete();
				File clsMicrophoneFile = new File(m_strMicrophoneFileName);
				clsMicrophoneFile.delete();

				IRtp clsRtp = mSipStack.m_clsSipStack.GetDialogManager( ).GetIRtp(iCallId);
				if (clsRtp == null) {
					Log.e(TAG,"RecordToFile m_clsSipStack.GetDialogManager( ).GetIRtp("+ iCallId + ") return null");
				} else {
					if (!m_clsGipsFactory.StartRecording(clsRtp,m_strSpeakerFileName, m_strMicrophoneFileName)) {
						getInstance();
						Log.e(TAG,"RecordToFile m_clsGipsFactory.StartRecording error("+ m_clsGipsFactory.GIPSVE_GetLastError() + ")");
					}
				}
		}

		if (!bStart && m_strSpeakerFileName != null) {
			IRtp clsRtp = mSipStack.m_clsSipStack.GetDialogManager() .GetIRtp(iCallId);
			if (clsRtp == null) {
				Log.e(TAG,"RecordToFile m_clsSipStack.GetDialogManager( ).GetIRtp("+ iCallId + ") return null");
			} else {
				if (!m_clsGipsFactory.StopRecording(clsRtp)) {
					Log.e(TAG,"RecordToFile m_clsGipsFactory.StopRecording error("+ m_clsGipsFactory.GIPSVE_GetLastError() + ")");
				}else{
					// merge the speaker and microphone recordings
					mContext.getFilesDir();
						
						m_strRecordFileName = "/sdcard/iPECS_Communicator/record.wav";
						
						Log.v(TAG, "RecordToFile() Record file="+ m_strRecordFileName);
						
						MergeWaveFile();
				}	
			}
			m_strSpeakerFileName = null;
			m_strMicrophoneFileName = null;
		}
	}

	/**
	 * Writes a timestamped file that averages the speaker and microphone recordings frame by
	 * frame, using the shorter length and the microphone file's format. Errors are logged and
	 * swallowed.
	 */
	private void MergeWaveFile() {
		mContext.getFilesDir();
		Log.v(TAG, "RecordToFile() MergeWaveFile file");
	
	try {
			
			Date today = new Date();
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Log.v(TAG,"Date formater"+ formater.format(today));
			
			String strRecordFileName = "/sdcard/iPECS_Communicator/"+ formater.format(today) +".wav";
			
			Log.v(TAG,"RecordToFile Date formater"+ strRecordFileName);
			
			File clsFile1 = new File("/sdcard/iPECS_Communicator/speaker.wav");
			File clsFile2 = new File("/sdcard/iPECS_Communicator/microphone.wav");
			File clsWriteFile = new File(strRecordFileName);
			clsWriteFile.delete();
			
			Log.d(TAG,"RecordToFile speaker.wav length = " + clsFile1.length() + ", microphone.wav length = " + clsFile2.length());
			
			//1. Open the wav File for reading
			WavFile wavFile1 = WavFile.openWavFile(clsFile1); 
			WavFile wavFile2 = WavFile.openWavFile(clsFile2);
			
			//2. Read WavFile	
			long numFrames = wavFile2.getNumFrames();
			int numChannels = wavFile2.getNumChannels();
			int validBits = wavFile2.getValidBits();
			long sampleRate = wavFile2.getSampleRate();


			if( numFrames > wavFile1.getNumFrames() )
				numFrames = wavFile1.getNumFrames();
			
			//3. Write WavFile
			WavFile writeWavFile = WavFile.newWavFile(new File(strRecordFileName), numChannels, numFrames, validBits, sampleRate);
			int[] arrWav1 = new int[160]; 
			int[] arrWav2 = new int[160];
			
			// Works in 160-frame blocks and stops at the first short read, so with 1000 frames six
			// blocks (960 frames) are written and 40 dropped. Averaging 1000 and -200 gives 400.
			while( wavFile1.readFrames(arrWav1, 160) == 160 && wavFile2.readFrames(arrWav2, 160) == 160) {				
				for(int i=0;i<160;i++) {
					arrWav1[i] = (arrWav1[i]+arrWav2[i])/2;
				}	
				
				writeWavFile.writeFrames(arrWav1, 160);
			}
		
			writeWavFile.close();
			wavFile1.close();
			wavFile2.close();
		
			Log.v(TAG, "RecordToFile saved file path="+ clsWriteFile.getPath());
		} catch(Exception e) {
			Log.e(TAG,"wave error");
		}
	}
	
	private static final String MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
	private static final String MUSIC_COMMAND = "command";
	private static final String MUSIC_COMMAND_PLAY = "play";
	private static final String MUSIC_COMMAND_STOP = "stop";
	private static final String MUSIC_COMMAND_PAUSE = "pause";
	private static final String MUSIC_COMMAND_PREVIOUS = "previous";
	private static final String MUSIC_COMMAND_NEXT = "next";
	/**
	 * Broadcasts a pause command to the music service; whether music was active is only logged.
	 */
	public void pauseMusicPlay() {
		
		  AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);		
		  Log.i("PlayPause", "sipdev Music was active: " + audioManager.isMusicActive());		
		
		  Intent intent = new Intent(MUSIC_SERVICE_COMMAND);
		  intent.putExtra(MUSIC_COMMAND, MUSIC_COMMAND_PAUSE);
		  mContext.sendBroadcast(intent);
	}
	private ProgressDialog mDlgProgress = null;
	
	/**
	 * Each call builds a new dialog; dismissProgressDialog closes only the most recent one.
	 */
	public void displayProgressDialog(int iResource) {		
		if (mContext == null)
			return;
		
		String strMessage = mContext.getString(iResource);
		
		mDlgProgress = new ProgressDialog(mContext);
		mDlgProgress.setMessage(strMessage);
		mDlgProgress.show();
	}

	public void displayProgressDialog(String strMessage) {		
		mDlgProgress = new ProgressDialog(mContext);
		mDlgProgress.setMessage(strMessage);
		mDlgProgress.show();
	}

	public void dismissProgressDialog() {
		if (mDlgProgress != null && mDlgProgress.isShowing()) {
			mDlgProgress.dismiss();
		}
	}

	public void TeleReflash() {
		mTelephonyManager.getCallState(); 
		
	}
	
    // returns 3 when the active network is already in use
    public int getConnectivityStatus(Context context) {
        // Compares the active network with the transport of the current login. A matching
        // connected network returns 3 with no action, a new wifi network starts the engine, and a
        // new mobile network stops it first. No active network stops the engine and returns 0;
        // active types other than wifi and mobile return 0 with no action.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); 
        if (null != activeNetwork) {
	        	if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
	            if(activeNetwork.getState() == android.net.NetworkInfo.State.CONNECTED) {
	            	Log.v("LEGE","Wifi CONNECTED m_bMobileEnabled = "+m_bMobileEnabled);
	    			Log.v("LEGE","Wifi CONNECTED m_bWiFiEnabled = "+m_bWiFiEnabled);
    				
	    			if(m_bWiFiEnabled && !(m_bMobileEnabled))	    				
	    				return 3;
	    			else	    				
	    			{
	    				 m_bWiFiEnabled = true;
	    				 m_bMobileEnabled = false;
	    				 m_bTobeClose = false;
	    				 
	    				broadcastCallStateChanged("WiFi", "WiFi Enabled");
						engine(context);
	    			}
	    				
	    			Log.v("LEGE","Wifi CONNECTED");
	            }
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.CONNECTING) { Log.v("LEGE","Wifi CONNECTING");}
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.DISCONNECTED) { Log.v("LEGE","Wifi DISCONNECTED");}
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.DISCONNECTING) { Log.v("LEGE","Wifi DISCONNECTING");}
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.SUSPENDED ) { Log.v("LEGE","Wifi SUSPENDED");}
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.UNKNOWN ) { Log.v("LEGE","Wifi UNKNOWN");}
	            
	            // States other than connected are only logged and still return the network type.
	            return TYPE_WIFI; 
	        }else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
	            if(activeNetwork.getState() == android.net.NetworkInfo.State.CONNECTED) {
	            
	            Log.v("LEGE","Mobile CONNECTED m_bMobileEnabled = "+m_bMobileEnabled);
    			Log.v("LEGE","Mobile CONNECTED m_bWiFiEnabled = "+m_bWiFiEnabled);
			
    			if(m_bMobileEnabled && !(m_bWiFiEnabled))
    					return 3;
    			else
    			{
        				broadcastCallStateChanged("WiFi", "WiFi Disabled");
						// The running engine is stopped before the flags switch to mobile and
						// engine(context) starts it again.
						stopReceiver1(null);
						m_bWiFiEnabled = false;
						m_bMobileEnabled = true;	
						m_bTobeClose = false;
						broadcastCallStateChanged("WiFi", "WiFi Enabled");
						engine(context);
    			}
    				
    			Log.v("LEGE","Mobile CONNECTED");
	            }
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.CONNECTING) { Log.v("LEGE","Mobile CONNECTING");}
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.DISCONNECTED) { Log.v("LEGE","Mobile DISCONNECTED");}
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.DISCONNECTING) { Log.v("LEGE","Mobile DISCONNECTING");}
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.SUSPENDED ) { Log.v("LEGE","Mobile SUSPENDED");}
	            else if(activeNetwork.getState() == android.net.NetworkInfo.State.UNKNOWN ) { Log.v("LEGE","Mobile UNKNOWN");}
	          
	            return TYPE_MOBILE;
	        }
        }else{
        	Log.i("LEGE","null == activeNetwork");
        	m_bWiFiEnabled = false;
			m_bMobileEnabled = false;
			broadcastCallStateChanged("WiFi", "WiFi Disabled");
			stopReceiver1(null);
        }
        
    return TYPE_NOT_CONNECTED;
  }

    /**
     * Runs getConnectivityStatus for its side effects; a result of 3 maps to null.
     */
    public String getConnectivityStatusString(Context context) {
      int conn = getConnectivityStatus(context); 
      String status = null;
      if (conn == TYPE_WIFI) { 
        status = "Wifi enabled";
        Log.v("LEGE",status);
      } 
      else if (conn == TYPE_MOBILE) { 
        status = "Mobile data enabled";
        Log.v("LEGE",status);
      } 
      else if (conn == TYPE_NOT_CONNECTED) { 
        status = "Not connected to Internet";
        Log.v("LEGE",status);
      }
      return status;
    } 
    
    /**
     * Reports the active network type without side effects; engine uses it at login to set the
     * transport flags.
     */
    public int getFirstConnectivityStatus(Context context){
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); 
        if (null != activeNetwork) {      
        	if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)        		
	    		return TYPE_WIFI;
        	else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) 
        		return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }
    
    
}
