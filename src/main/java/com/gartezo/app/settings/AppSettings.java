/*
 * Holds the app's settings in memory, keeps them in step with one private SharedPreferences file,
 * and turns them into the SIP stack's setup object. The constructor opens that file into the
 * static mSettings. GetSetting then reads the stored keys into fields, using defaults for missing
 * ones, and SetSetting writes the fields back, so construction leaves the derived values stored.
 * sharedPreferenceChanged handles one key at a time: it refreshes one field and, depending on the
 * key, asks Receiver to send a subscribe, calls GetGipsSetup, or rebuilds the engine's SIP setup
 * through GetSipSetup. Most fields are static and shared by every instance and by the static gain
 * and forwarding helpers, while account and transport fields belong to each instance.
 */
package com.gartezo.app.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.gartezo.app.R;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.ECallForwardType;
import com.gartezo.common.ToastPlayer;
import com.gartezo.database.GartezoDbAdapter;
import com.prinelio.sipparser.ESipProtocol;
import com.prinelio.sipstack.CSipStackSetup;
import com.prinelio.sipstack.EDtmfType;
import com.prinelio.sipstack.EPreferredType;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * Extends ContextWrapper so the same object can call getSharedPreferences, getSystemService,
 * getApplicationContext and getPackageManager on the wrapped context. The base context passed to
 * the constructor must be usable before any of those calls run.
 */
public class AppSettings extends ContextWrapper {

	private static final String TAG = "AppSettings";
	/**
	 * Static, so every instance and the static helpers share it. Each constructor call reassigns
	 * it, and it stays null until the first instance is built, so setEarGain and getSetsettings
	 * depend on an earlier construction.
	 */
	public static SharedPreferences mSettings = null;
	/**
	 * Name of the private preferences file opened by the constructor and by updatePreference; both
	 * use this same name, so their writes land in the file that mSettings reads.
	 */
	public static final String	STRSettingsName = "com.gartezo.app_preferences";
	public static final String	STRSipServerIpKey = "SipServerIp";
	public static final String	STRSipServerPortKey = "SipServerPort";
	public static final String	STRCustomerSipServerPortKey = "CustomerSipServerPort";
	public static final String	STRSipDomainKey = "SipDomain";
	public static final String	STRDisplayNameKey = "DisplayName";
	public static final String	STRUserIdKey = "UserId";
	public static final String	STRAuthIdKey = "AuthId";
	public static final String	STRUserPassWordKey = "UserPassWord";
	public static final String	STRTransportKey = "Transport";
	public static final String	STRUseGipsKey = "Gips";
	public static final String	STRUseSrtpKey = "SRTP";
	public static final String	STRTlsKey = "TLS";
	public static final String	STRRewriteContactKey = "RewriteContact";
	public static final String	STRLaunchOnStartupKey = "LaunchOnStartup";

	// for OutboundSelection
	public static final String	STRLocalIPAddress	= "LocalIPAddress";
	/**
	 * Keys of the outbound-selection group. Their values are stored as booleans, except
	 * PreferredType, which holds the name of an EPreferredType constant and is read back with
	 * valueOf.
	 */
	public static final String	STRUseWLANKey	= "use_wlan";
	public static final String	STRPreferredTypeKey	= "PreferredType";
	public static final String	STRUse3GKey	= "use_3g";
	public static final String	STRUseMobileKey	= "use_mobile";
	public static final String	STRUseMobileAlertKey	= "use_mobile_alert";
	/**
	 * Access and prefix code keys hold free text; each is read with an empty-string default and
	 * copied into the field with the same digit.
	 */
	public static final String	STRsetAccess_Code0Key	= "setAccess_Code0";
	public static final String	STRsetPrefix_Code0Key	= "setPrefix_Code0";
	public static final String	STRsetPrefix_Code1Key	= "setPrefix_Code1";
	public static final String	STRsetPrefix_Code2Key	= "setPrefix_Code2";
	public static final String	STRsetPrefix_Code3Key	= "setPrefix_Code3";
	public static final String	STRsetPrefix_Code4Key	= "setPrefix_Code4";
	public static final String	STRsetPrefix_Code5Key	= "setPrefix_Code5";
	public static final String	STRsetPrefix_Code6Key	= "setPrefix_Code6";
	public static final String	STRsetPrefix_Code7Key	= "setPrefix_Code7";
	public static final String	STRsetPrefix_Code8Key	= "setPrefix_Code8";
	public static final String	STRsetPrefix_Code9Key	= "setPrefix_Code9";

	// access code
	public static String m_strWiFiMac;
	/**
	 * The static initial value true applies only until GetSetting runs; GetSetting replaces it
	 * with the stored value, whose default is DEFAULT_PhoneContactInterlockOnOff, false.
	 */
	public static boolean m_bUsePhoneContactInterlockOnOff = true;
	public static String m_strAccessCode0  = null;
	public static final String	STRUsePhoneContactInterlockKey	= "settings_phone_contact_interlock";

	/**
	 * Per-instance prefix codes, unlike the static access code. Each starts null and becomes a
	 * string once GetSetting or ResetSetting runs, while restore copies whatever the table holds,
	 * null included.
	 */
	public String m_strPrefixCode0 = null;
	public String m_strPrefixCode1 = null;
	public String m_strPrefixCode2 = null;
	public String m_strPrefixCode3 = null;
	public String m_strPrefixCode4 = null;
	public String m_strPrefixCode5 = null;
	public String m_strPrefixCode6 = null;
	public String m_strPrefixCode7 = null;
	public String m_strPrefixCode8 = null;
	public String m_strPrefixCode9 = null;

	// OutboundSelection
	public static boolean m_bUseWLAN = true;			// WLAN(Wi -Fi)
	public static boolean m_bUseWlanRegi = false;
	/**
	 * Held as an enum. SetSetting stores its name, and GetSetting, restore and
	 * sharedPreferenceChanged rebuild it with EPreferredType.valueOf, which throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	public static EPreferredType m_ePreferredType = EPreferredType.E_GeneralCall_Only;			// Preferred Type(E Mobile)
	public static boolean m_bUse3G = false;			// 3G (Mobile Data)
	public static boolean m_bUseMobile = false;			// Mobile
	public static boolean m_bUseMobileAlert = false;			// 3G Alert (Mobile Popup)

	// Auto On
	public static final String	STRUseBroadcastingKey	= "auto_on_broadcasting";
	public static boolean m_bUseAutoOnBroadcasting = true;			// Auto On At Broadcasting
	public static final String	STRUseAutoRejectCDMACallKey	= "auto_reject_CDMAcall";
	public static boolean m_bUseAutoRejectCDMACall = true;			// Auto Reject CDMA Call
	public static final String	STRUseAutoRejectSIPCallKey	= "auto_reject_SIPcall";
	public static boolean m_bUseAutoRejectSIPCall = true;			// Auto Reject SIP Call
	// SpeakerPhone
	public static final String	STRUseSpeakerPhoneKey	= "SpeakerPhone_OnOff";

	public static boolean m_bUseSpeakerPhoneOnOff = true;			// SpeakerPhone OnOff

	public static final String	STRNotifyMissedCall	= "notify_missedcall";			// missed call notify
	public static final String	STRNotifySMSRecv	= "notify_smsrecv";				// sms notify
	public static final String	STRNotifySoundSMSRecv	= "notifysound_smsrecv";	// sms sound
	public static final String	STRNotifySIPRingVibrate	= "notify_sipringvibrate";	// notify sipring vibrate
	public static final String	STRSIPRINGTONE	= "sipringtone";				// SIP ring tone url
	public static final String	STRVoiceMessageKey	= "dn_voice_message";

	public static boolean m_bNotifyMissedCall = true;
	public static boolean m_bNotifySMSRecv = true;
	public static boolean m_bNotifySoundSMSRecv = true;
	public static boolean m_bNotifySIPRingVibrate = false;
	public static String m_strSipRingtone  = null;
	public static String m_strVoiceMessage  = null;

	/**
	 * Display limits, clamped to the MAX values below by GetSetting and sharedPreferenceChanged;
	 * for example, a stored call-log limit of 1500 becomes 999.
	 */
	public static int m_iScreenMaxCallLog = 500;
	public static int m_iScreenMaxContacts = 500;
	public static int m_iScreenMaxSMSBox = 1000;

	/**
	 * Account and transport values are per-instance and start null. GetSetting fills them with
	 * non-null defaults, and sharedPreferenceChanged relies on that when it calls equals on them.
	 */
	public String m_strSipServerIp = null;
	public String m_strSipServerPort = null;
	public String m_strCustomerSipServerPort = null;
	public String m_strSipDomain = null;
	public String m_strDisplayName = null;
	public String m_strUserId = null;
	public String m_strAuthId = null;
	public String m_strUserPassWord = null;
	public String m_strTransport = null;
	public String m_strUseGips = null;
	public String m_strUseSrtp = null;
	public String m_strTLS = null;
	public boolean m_bRewriteContact = false;
	public boolean m_bLaunchOnStartup = true;

	public static final String	STREcEnableKey	= "EcEnable";
	public static final String	STREcAesModeKey	= "EcAesMode";
	public static final String	STREcAesAttnKey	= "EcAesAttn";
	public static final String	STRNsEnableKey	= "NsEnable";
	public static final String	STRNsModeKey	= "NsMode";
	public static final String	STRAgcEnableKey	= "AgcEnable";
	public static final String	STRAgcModeKey	= "AgcMode";
	public static final String	STRVadEnableKey	= "VadEnable";
	public static final String	STRVadModeKey	= "VadMode";
	public static final String	STRVadDisableDtxKey	= "VadDisableDtx";
	public static final String	STREcModeKey		= "EcMode";
	public static final String	STRAECMModeKey	= "AECMMode";
	public static final String	STRCNGEnableKey	= "CNGEnable";
	public static final String	STRVolumeScalingKey	= "VolumeScaling";
	public static final String	STRScreenMaxCallLogKey	= "ScreenMaxCallLog";
	public static final String	STRScreenMaxContactsKey	= "ScreenMaxContacts";
	public static final String	STRScreenMaxSMSBoxKey	= "ScreenMaxSMSBox";
	public static final String	STREARPIECEGAIN	= "EarpieceGain";
	public static final String	STRMICROPHONEGAIN	= "MicrophoneGain";
	public static final String	STRHEADSETGAIN	= "HeadsetGain";
	public static final String	STRHEADSETMIC	= "HeadsetMic";
	public static final String	STRDtmfTypeKey	= "DtmfType";
	public static final String	STRCodecSeqKey		= "CodecSeq";
	public static final String	STRShowSIPLog	= "ShowSIPLog";

	public static final String	STRCallForwardTypeKey	= "CallForwardType";
	public static final String	STRCallForwardNumberKey	= "CallForwardNumber";
	public static final String	STRDoNotDisturbKey	= "DoNotDisturb";

	/**
	 * Default for the main port key. A held port of "0" instead selects the custom port key, in
	 * GetSetting, SetSetting, restore and GetSipSetup alike.
	 */
	public static final String	DEFAULTSipServerPort = "5060";
	public static final String	DEFAULTTransport = "TCP";
	/**
	 * IsUseGips treats this "true" and the string "use" alike, ignoring case.
	 */
	public static final String	DEFAULTUseGips = "true";
	/**
	 * Any SRTP value other than "None", ignoring case, turns SRTP on in IsUseSrtp and GetSipSetup.
	 */
	public static final String	DEFAULTUseSrtp = "None";
	public static final String	DEFAULTlsMode = "AES_ECC";
	public static final boolean	DEFAULTRewriteContact = false;
	public static final boolean	DEFAULTLaunchOnStartup = true;

	public static final String	DEFAULTSIPRINGTONE = "";
	public static final boolean	DEFAULTSIPVibrate = false;

	/**
	 * Must match an EPreferredType constant name, because GetSetting and ResetSetting pass it to
	 * valueOf.
	 */
	public static final String	DEFAULTPreferredType = "E_GeneralCall_Only";

	/**
	 * Name of the ECallForwardType constant fed to valueOf by ResetSetting and setDNDCallForward
	 * when forwarding is cleared.
	 */
	public static final String	DEFAULTCallForwardType = "None";

	/**
	 * Defaults and caps are kept as strings so they can be passed straight to getString as
	 * defaults; the caps are parsed with Integer.parseInt each time they are compared.
	 */
	public static final String	DEFAULTScreenMaxCallLog = "500";
	public static final String	DEFAULTScreenMaxContacts = "500";
	public static final String	DEFAULTScreenMaxSMSBox = "1000";
	public static final String	MAXScreenMaxCallLog = "999";
	public static final String	MAXScreenMaxContacts = "999";
	public static final String	MAXScreenMaxSMSBox = "3000";
	public static final String	DEFAULTDtmfType = "E_INFO";

	/**
	 * Gain defaults. DEFAULT_MICGAIN_USER replaces DEFAULT_MICGAIN only on the one device model
	 * that GetSetting, ResetSetting, SetAudioProfile, getMicGain and sharedPreferenceChanged test
	 * through Build.MODEL.
	 */
	public static final int		DEFAULT_HEARGAIN = 102;
	public static final int		DEFAULT_EARGAIN = 102;
	public static final int		DEFAULT_MICGAIN = 204;
	public static final int		DEFAULT_MICGAIN_USER = 51;
	public static final int		DEFAULT_HMICGAIN = 102;

	public static final boolean		DEFAULT_NotifyMissedCall = true;
	public static final boolean		DEFAULT_NotifySMSRecv = true;
	public static final boolean		DEFAULT_NotifySoundSMSRecv = true;

	public static final boolean		DEFAULT_AutoRejectCDMACall = true;
	public static final boolean		DEFAULT_AutoRejectSIPCall = true;

	public static final boolean		DEFAULT_SpeakerPhoneOnOff = true;

	public static final boolean		DEFAULT_PhoneContactInterlockOnOff = false;

	/**
	 * Default codec order. GetSipSetup maps 0, 8 and 18 to a codec list, and it forces this value
	 * whenever SRTP is on.
	 */
	public static final int		DEFAULT_CODECSEQ = 18;

	/**
	 * Per-instance. When an engine exists, sharedPreferenceChanged pushes a change of this flag
	 * straight to the engine's ShowSIPLog.
	 */
	public boolean m_bShowSIPLog = false;
	public int     m_iCodecSeq;
	
	/**
	 * Forwarding and do-not-disturb state is static, so setDNDCallForward and updatePreference can
	 * change and store it without an instance.
	 */
	public static ECallForwardType m_eCallForwardType = ECallForwardType.None;
	public static String m_strCallForwardNumber  = null;
	public static boolean m_bDoNotDisturb = false;
	/**
	 * True when the held main port is "0", meaning the port comes from m_strCustomerSipServerPort.
	 * GetSetting, SetSetting, restore, ResetSetting and the port branch of sharedPreferenceChanged
	 * each set it from that test.
	 */
	public static boolean m_bCustmoerSipServerPort = false;

	// audio engine parameters from sharedPreferences
	public static int m_iEarpieceGain = 102;
	/**
	 * Gain state shared with the static helpers. setEarGain overwrites m_iEarpieceGain with a
	 * snapped value even when the headset key is the one it stores.
	 */
	public static int m_iMicrophoneGain = 102;
	public static int m_iHeadsetGain = 102;
	public static int m_iHeadsetMic = 102;

	/**
	 * Voice engine flags and modes. Their static initial values hold only until GetSetting
	 * replaces them, and some differ from the private defaults used by ResetSetting and
	 * SetAudioProfile; for example, m_iEcAesMode starts at 1 while its default string is "0".
	 */
	public static boolean		m_bVadEnable = false;
	public static int 		m_iVadMode = 0; // = 0
	public static boolean		m_bVadDisableDtx = false; // = 0

	public static boolean		m_bNsEnable = true; // 기본값 true
	public static int 		m_iNsMode = 3;

	public static boolean		m_bAgcEnable = true; // 기본값 true
	public static int 		m_iAgcMode = 3;

	public static boolean		m_bEcEnable = false;
	public static int 		m_iEcMode = 5;
	public static int 		m_iEcAesMode = 1;
	public static int 		m_iEcAesAttn = 28;

	public static int 		m_iAECMMode = 3;
	public static boolean		m_bCNGEnable = false;

	/**
	 * Stored as text and parsed with Float.parseFloat. GetSetting falls back to 1.2 for an empty
	 * string, while sharedPreferenceChanged uses "1.0" as its getString default.
	 */
	public static float		m_fVolumeScaling = 1.2f;

	/**
	 * Per-instance. GetSipSetup copies it into the setup, and a change of the DtmfType key
	 * rebuilds that setup.
	 */
	public EDtmfType		m_eDtmfType = EDtmfType.E_INFO;

	// audio engine defaults
	private final boolean	DEFAULTVADEnable = false;
	/**
	 * Mode defaults are strings because the mode keys are stored as strings and go through
	 * Integer.parseInt.
	 */
	private final String	DEFAULTVadMode = "0";
	private final boolean	DEFAULTVADDisableDtx = false;
	private final boolean	DEFAULTNSEnable = true;
	private final String	DEFAULTNsMode = "3";
	private final boolean	DEFAULTAGCEnable = true;
	private final String	DEFAULTAgcMode = "3";
	private final boolean	DEFAULTECEnable = false;
	private final String	DEFAULTEcMode = "5";
	private final String	DEFAULTEcAesMode = "0";
	private final String	DEFAULTEcAesAttn = "0";
	private final String	DEFAULTAECMMode = "3";
	private final boolean	DEFAULTCNGEnable = false;

	/**
	 * Static handle to the open advanced settings page. When it is non-null, ResetSetting and
	 * SetAudioProfile show a toast through Receiver and finish the page.
	 */
	public static PageAdvancedSettings	mPreferenceScreen = null;
	
	// phone health
	private String				DEFAULTRestartSendTime ="0";
	/**
	 * Read from the "RestartSendTime" key, whose default depends on the device model; the
	 * constructor picks that default before GetSetting reads the key.
	 */
	public static int           m_iRestartSendTime = 0;

	// SIP Setting View
	public static boolean		m_bLocaloutgoing = false;
	/**
	 * Gate for the subscribe message in sharedPreferenceChanged. updatePreference clears it while
	 * it writes the forwarding and do-not-disturb keys, and sets it back in its finally block.
	 */
	public static boolean		m_bSendSubscribeToServer = true;
	public static boolean		m_bReceiveNotify = true;

	private static Object mUpdateLock = new Object();

	private CheckBoxPreference mCheckBoxPreference;

	
	
	/**
	 * The order of steps matters. The model-specific RestartSendTime default must be set before
	 * GetSetting reads that key, and mSettings must be open before GetSetting runs. SetSetting
	 * then stores the values GetSetting derived: the domain copied from the server IP, a user id
	 * that falls back to the auth id, and clamped display limits.
	 */
	public AppSettings (Context baseContext) {
		super(baseContext);

		m_bShowSIPLog = false;
		m_iCodecSeq = DEFAULT_CODECSEQ;

		// Only this one device model gets a default of 300 for RestartSendTime; every other model
		// keeps "0".
		if(Build.MODEL.equalsIgnoreCase("SHW-M110S"))
		{
			DEFAULTRestartSendTime = "300";
		}

		// Load System Setting
		mSettings = getSharedPreferences(STRSettingsName, Context.MODE_PRIVATE);

		GetSetting();
		SetSetting();
	}

	/**
	 * Handles one changed key by reading its new value from the given preferences into the
	 * matching field. It returns true when an account or transport value differs from the held
	 * one, for any change of the WLAN or mobile keys, and whenever the main port is "0". Side
	 * effects that several keys share run after the key dispatch. A key not handled here changes
	 * nothing and returns false.
	 */
	public boolean sharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		boolean bReturn = false;
		// bGIPSSettings leads to Receiver.GetGipsSetup(this). bSubscribeChanged sends a subscribe
		// message when m_bSendSubscribeToServer is true. bNeedReloadSipSetup rebuilds the engine's
		// setup with GetSipSetup when an engine exists.
		boolean bGIPSSettings = false;
		boolean bSubscribeChanged = false;
		boolean bNeedReloadSipSetup = false;

		if( key.equals( STRDisplayNameKey ) ) {
			// The comparison relies on the held value being non-null, as GetSetting leaves it; the
			// other account fields compared below rely on the same.
			if( !m_strDisplayName.equals( sharedPreferences.getString( key, "" ) ) ) {
				bReturn = true;
			}
			m_strDisplayName = sharedPreferences.getString( key, "" );

		} else if( key.equals( STRAuthIdKey ) ) {
			if( !m_strAuthId.equals( sharedPreferences.getString( key, "" ) ) ) {
				bReturn = true;
			}

			m_strAuthId = sharedPreferences.getString( key, "" );

		} else if( key.equals( STRUserPassWordKey ) ) {
			if( !m_strUserPassWord.equals( sharedPreferences.getString( key, "" ) ) ) {
				bReturn = true;
			}
			m_strUserPassWord = sharedPreferences.getString( key, "" );

		} else if( key.equals( STRSipServerIpKey ) ) {
			if( !m_strSipServerIp.equals( sharedPreferences.getString( key, "" ) ) ) {
				bReturn = true;
			}
			m_strSipServerIp = sharedPreferences.getString( key, "" );

		} else if( key.equals( STRSipDomainKey ) ) {
			if( !m_strSipDomain.equals( sharedPreferences.getString( key, "" ) ) ) {
				bReturn = true;
			}
			m_strSipDomain = sharedPreferences.getString( key, "" );

		} else if( key.equals( STRUserIdKey ) ) {
			if( !m_strUserId.equals( sharedPreferences.getString( key, "" ) ) ) {
				bReturn = true;
			}
			m_strUserId = sharedPreferences.getString( key, "" );

		} else if ( key.equals( STRTransportKey ) || key.equals( STRSipServerPortKey )) {

			// Transport and main port are handled together. The branch reports a change if either
			// stored value, each read with its own default, differs from the held one.
			Log.v(TAG, "m_strSipServerPort 11 = " + m_strSipServerPort );
			Log.v(TAG, "m_strSipServerPort Key 22 = " + key );
			if( !m_strTransport.equals( sharedPreferences.getString( STRTransportKey, DEFAULTTransport ) ) ||
				!m_strSipServerPort.equals( sharedPreferences.getString( STRSipServerPortKey, DEFAULTSipServerPort ) ) ) {
				bReturn = true;
			}

			// Both fields are refreshed before the zero test below, so m_strSipServerPort can hold
			// "0" after this point.
			m_strSipServerPort = sharedPreferences.getString( STRSipServerPortKey, DEFAULTSipServerPort );
			m_strTransport = sharedPreferences.getString( STRTransportKey, DEFAULTTransport );

			// A stored port of "0" means the port is entered by hand and read from
			// STRCustomerSipServerPortKey.
			if ( m_strSipServerPort.equals("0") )
			{
				// A zero port reports a change even when nothing else differs, and loads the
				// custom port with a default of "5060".
				bReturn = true;
				m_bCustmoerSipServerPort = true;

				m_strCustomerSipServerPort = sharedPreferences.getString( STRCustomerSipServerPortKey, DEFAULTSipServerPort );

			}else{
				m_strSipServerPort = sharedPreferences.getString( STRSipServerPortKey, DEFAULTSipServerPort );
				Log.v(TAG, "m_strSipServerPort 55 = " + m_strSipServerPort );
				Log.v(TAG, "m_strSipServerPort Key 66 = " + key );
				m_bCustmoerSipServerPort = false;
			}
		} else if ( key.equals( STRCustomerSipServerPortKey )) {

			// An emptied custom port is held as "0" instead of "", so the Integer.parseInt in
			// GetSipSetup reads zero rather than an empty string. This branch never reports a
			// change.
			m_strCustomerSipServerPort = sharedPreferences.getString( key, "" );

			if ( m_strCustomerSipServerPort.length()== 0 ){
				m_strCustomerSipServerPort = "0";
				
			}

		} else if ( key.equals( STRRewriteContactKey) ) {

			if( m_bRewriteContact != sharedPreferences.getBoolean( key, false ) ) {
				bReturn = true;
			}
			m_bRewriteContact = sharedPreferences.getBoolean( key, false );

		} else if ( key.equals( STRLaunchOnStartupKey ) ) {
			m_bLaunchOnStartup = sharedPreferences.getBoolean( key, true );

		} else if ( key.equals( STRUseSrtpKey ) ) {
			// Turning SRTP on resets the codec order to DEFAULT_CODECSEQ and stores it at once,
			// matching the reset that GetSipSetup performs. Any SRTP change, including a change to
			// "None", rebuilds the SIP setup.
			m_strUseSrtp = sharedPreferences.getString( key, DEFAULTUseSrtp );

			if( !m_strUseSrtp.equalsIgnoreCase("None") )
			{
				m_iCodecSeq = DEFAULT_CODECSEQ;
				sharedPreferences.edit().putString(STRCodecSeqKey, String.valueOf(m_iCodecSeq)).commit();
			}

			bNeedReloadSipSetup = true;

		} else if( key.equals( STRUseWLANKey ) ) { // Prefered type use_wlan
			// Any change of this key reports true, without comparing the old and new values.
			bReturn = true;
			Log.v(TAG,"STRUseWLANKey");
			m_bUseWLAN = sharedPreferences.getBoolean( key, true );

		} else if( key.equals( STRPreferredTypeKey ) ) {
			// The stored string must be an EPreferredType constant name, since valueOf throws
			// IllegalArgumentException otherwise.
			m_ePreferredType = EPreferredType.valueOf( sharedPreferences.getString( STRPreferredTypeKey, DEFAULTPreferredType ) );	

		} else if( key.equals( STRUse3GKey ) ) {
			m_bUse3G = sharedPreferences.getBoolean( key, false );

		} else if( key.equals( STRUseMobileKey ) ) {
			m_bUseMobile = sharedPreferences.getBoolean( key, false );
			bReturn = true;
			// Enabling mobile use shows an informational toast and disabling it shows nothing, but
			// both report a change.
			if(m_bUseMobile) {
				new ToastPlayer(getBaseContext()).displayToast(R.string.settings_mobile_Info, Toast.LENGTH_SHORT);
			}
			Log.i(TAG, "Changed 3G Key = "+m_bUseMobile);

		} else if( key.equals( STRUseMobileAlertKey ) ) {
			m_bUseMobileAlert = sharedPreferences.getBoolean( key, false );
		
		}else if( key.equals( STRsetAccess_Code0Key ) ) {
			m_strAccessCode0 = sharedPreferences.getString( key, "" );

		} else if( key.equals( STRsetPrefix_Code0Key ) ) {
			m_strPrefixCode0 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code1Key ) ) {
			m_strPrefixCode1 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code2Key ) ) {
			m_strPrefixCode2 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code3Key ) ) {
			m_strPrefixCode3 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code4Key ) ) {
			m_strPrefixCode4 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code5Key ) ) {
			m_strPrefixCode5 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code6Key ) ) {
			m_strPrefixCode6 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code7Key ) ) {
			m_strPrefixCode7 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code8Key ) ) {
			m_strPrefixCode8 = sharedPreferences.getString( key, "" );
		} else if( key.equals( STRsetPrefix_Code9Key ) ) {
			m_strPrefixCode9 = sharedPreferences.getString( key, "" );
		}
		// Phone - Contacts Interlocking
		else if( key.equals( STRUsePhoneContactInterlockKey ) ) {
			m_bUsePhoneContactInterlockOnOff = sharedPreferences.getBoolean( key, true );
			// The contact-change flag on GartezoDbAdapter is raised on every change of this key,
			// whether it is turned on or off.
			GartezoDbAdapter.m_bChangedContacts = true;
		} // Auto On At Broadcasting
		else if( key.equals( STRUseBroadcastingKey ) ) {
			m_bUseAutoOnBroadcasting = sharedPreferences.getBoolean( key, true );
		} // Auto Reject CDMA Call
		else if( key.equals( STRUseAutoRejectCDMACallKey ) ) {
			m_bUseAutoRejectCDMACall = sharedPreferences.getBoolean( key, true );
		} // SpeakerPhone OnOff
		else if( key.equals( STRUseSpeakerPhoneKey ) ) {
			m_bUseSpeakerPhoneOnOff = sharedPreferences.getBoolean( key, true );
		} // Auto Reject SIP Call
		else if( key.equals( STRUseAutoRejectSIPCallKey ) ) {
			m_bUseAutoRejectSIPCall = true;

        }else if( key.equals( STRTlsKey ) ) {
			if( !m_strTLS.equals( sharedPreferences.getString( key, DEFAULTlsMode ) ) ) {
				bReturn = true;
			}

			m_strTLS =sharedPreferences.getString( key, DEFAULTlsMode );
		}else if( key.equals( STRDoNotDisturbKey ) ) {
			m_bDoNotDisturb = sharedPreferences.getBoolean( key, false );
			bSubscribeChanged = true;

			// Do-not-disturb and forwarding exclude each other here. Turning DND on while a
			// forward type other than None and a non-empty forward number are held switches DND
			// back off, and updatePreference rewrites the three keys. bSubscribeChanged stays set,
			// and updatePreference sets m_bSendSubscribeToServer back to true before returning, so
			// the subscribe after the dispatch still goes out.
			if( m_bDoNotDisturb && 
				m_eCallForwardType != ECallForwardType.None &&
				( m_strCallForwardNumber.length() > 0 ) ) {
				m_bDoNotDisturb = false;
				updatePreference();
			}

		} else if( key.equals( STRCallForwardTypeKey ) ) {

			// A change of forward type or number sends a subscribe only while DND is off; with DND
			// on, the new value is only held.
			m_eCallForwardType = ECallForwardType.valueOf( sharedPreferences.getString( STRCallForwardTypeKey, DEFAULTCallForwardType ) );
			m_eCallForwardType.getType();
			Log.v(TAG, "m_eCallForwardType == 1 = " + m_strCallForwardNumber );
			if( !m_bDoNotDisturb ) {
                bSubscribeChanged = true;
			}
		} else if( key.equals( STRCallForwardNumberKey ) ) {
			m_strCallForwardNumber = sharedPreferences.getString( key, "" );
			if( !m_bDoNotDisturb ) {
                bSubscribeChanged = true;
			}
        }
		else if( key.equals( STRScreenMaxCallLogKey ) ) {
			// Each limit is parsed, clamped to its MAX value, and written back through mSettings
			// when clamped, so the stored string matches. For example, "1200" for the call log
			// becomes 999 and "999" is stored. A non-numeric string makes Integer.parseInt throw
			// NumberFormatException, which this method does not catch.
			m_iScreenMaxCallLog = Integer.parseInt(sharedPreferences.getString( key, DEFAULTScreenMaxCallLog ));
			if( m_iScreenMaxCallLog > Integer.parseInt(MAXScreenMaxCallLog) ) {
				m_iScreenMaxCallLog = Integer.parseInt( MAXScreenMaxCallLog );
				mSettings.edit().putString( STRScreenMaxCallLogKey, String.valueOf(m_iScreenMaxCallLog) ).commit();
			}
		} else if( key.equals( STRScreenMaxContactsKey ) ) {
			m_iScreenMaxContacts = Integer.parseInt(sharedPreferences.getString( key, DEFAULTScreenMaxContacts ));
			if( m_iScreenMaxContacts > Integer.parseInt(MAXScreenMaxContacts) ) {
				m_iScreenMaxContacts = Integer.parseInt( MAXScreenMaxContacts );
				mSettings.edit().putString( STRScreenMaxContactsKey, String.valueOf(m_iScreenMaxContacts) ).commit();
			}
		} else if( key.equals( STRScreenMaxSMSBoxKey ) ) {
			m_iScreenMaxSMSBox = Integer.parseInt(sharedPreferences.getString( key, DEFAULTScreenMaxSMSBox ));
			if( m_iScreenMaxSMSBox > Integer.parseInt(MAXScreenMaxSMSBox) ) {
				m_iScreenMaxSMSBox = Integer.parseInt( MAXScreenMaxSMSBox );
				mSettings.edit().putString( STRScreenMaxSMSBoxKey, String.valueOf(m_iScreenMaxSMSBox) ).commit();
			}
		} else if( key.equals( STREARPIECEGAIN ) ) {
			m_iEarpieceGain = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(DEFAULT_EARGAIN)));
		} else if( key.equals( STRMICROPHONEGAIN ) ) {
			// The microphone default differs on one device model, using the same Build.MODEL test
			// as GetSetting.
			if(Build.MODEL.equalsIgnoreCase("IM-A830K")) {
				m_iMicrophoneGain = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(DEFAULT_MICGAIN_USER)));
			}
			else {
				m_iMicrophoneGain = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(DEFAULT_MICGAIN)));
			}
		} else if( key.equals( STRHEADSETGAIN ) ) {
			m_iHeadsetGain = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(DEFAULT_HEARGAIN)));
		} else if( key.equals( STRHEADSETMIC ) ) {
			m_iHeadsetMic = Integer.valueOf(sharedPreferences.getString(key, String.valueOf(DEFAULT_HMICGAIN)));
		} else if( key.equals( STRVadEnableKey ) ) {
			m_bVadEnable = sharedPreferences.getBoolean( key, false );;
			bGIPSSettings = true;
		} else if( key.equals( STRVadModeKey ) ) {
			// Mode keys read an empty string as mode 0; any other non-numeric string makes
			// Integer.parseInt throw NumberFormatException. Each voice engine key sets
			// bGIPSSettings, so Receiver.GetGipsSetup is called with this object after the
			// dispatch.
			if(sharedPreferences.getString( key, "0" ).length() != 0)
				m_iVadMode = Integer.parseInt(sharedPreferences.getString( key, "0" ));
			else
				m_iVadMode = 0;
			
			bGIPSSettings = true;
		} else if( key.equals( STRVadDisableDtxKey ) ) {
			m_bVadDisableDtx = sharedPreferences.getBoolean( key, false );;
			bGIPSSettings = true;
		} else if( key.equals( STRNsEnableKey ) ) {
			// Here a missing key reads as false, whereas GetSetting falls back to DEFAULTNSEnable,
			// which is true; the AGC flag below does the same.
			m_bNsEnable = sharedPreferences.getBoolean( key, false );;
			bGIPSSettings = true;
		} else if( key.equals( STRNsModeKey ) ) {

			if(sharedPreferences.getString( key, "0" ).length() != 0)
				m_iNsMode = Integer.parseInt(sharedPreferences.getString( key, "0" ));
			else
				m_iNsMode = 0;
			
			bGIPSSettings = true;
		} else if( key.equals( STRAgcEnableKey ) ) {
			m_bAgcEnable = sharedPreferences.getBoolean( key, false );;
			bGIPSSettings = true;
		} else if( key.equals( STRAgcModeKey ) ) {

			if(sharedPreferences.getString( key, "0" ).length() != 0)
				m_iAgcMode = Integer.parseInt(sharedPreferences.getString( key, "0" ));
			else
				m_iAgcMode = 0;
			
			bGIPSSettings = true;
		} else if( key.equals( STREcEnableKey ) ) {
			m_bEcEnable = sharedPreferences.getBoolean( key, false );;
			bGIPSSettings = true;
		} else if( key.equals( STREcModeKey ) ) {
			if(sharedPreferences.getString( key, "0" ).length() != 0)
				m_iEcMode = Integer.parseInt(sharedPreferences.getString( key, "0" ));
			else
				m_iEcMode = 0;
			
			bGIPSSettings = true;
		} else if( key.equals( STREcAesModeKey ) ) {

			if(sharedPreferences.getString( key, "0" ).length() != 0)
				m_iEcAesMode = Integer.parseInt(sharedPreferences.getString( key, "0" ));
			else
				m_iEcAesMode = 0;
			
			bGIPSSettings = true;
		} else if( key.equals( STREcAesAttnKey ) ) {

			// Attenuation has no empty-string test, unlike the mode keys, and uses "28" as its
			// default.
			m_iEcAesAttn = Integer.parseInt(sharedPreferences.getString( key, "28" ));
			bGIPSSettings = true;
		} else if( key.equals( STRAECMModeKey ) ) {
			// These two branches read through mSettings instead of the passed preferences; they
			// give the same result when the changed file is the one the constructor opened.
			m_iAECMMode = Integer.parseInt(mSettings.getString( STRAECMModeKey, "3" ));
			bGIPSSettings = true;
		} else if( key.equals( STRCNGEnableKey ) ) {
			m_bCNGEnable = mSettings.getBoolean( STRCNGEnableKey, false );
			bGIPSSettings = true;
		} else if( key.equals( STRVolumeScalingKey ) ) {
			// Volume scaling is stored as text such as "1.2" and parsed as a float.
			m_fVolumeScaling = Float.parseFloat(sharedPreferences.getString( key, "1.0" ));
			bGIPSSettings = true;
		} else if( key.equals( STRDtmfTypeKey ) ) {
			// A DTMF type change needs the SIP setup rebuilt, because GetSipSetup copies
			// m_eDtmfType into it.
			m_eDtmfType = EDtmfType.valueOf( sharedPreferences.getString( STRDtmfTypeKey, DEFAULTDtmfType ) );	
			bNeedReloadSipSetup = true;
		} else if( key.equals( STRNotifyMissedCall ) ) {
			m_bNotifyMissedCall = sharedPreferences.getBoolean( key, true );

		} else if( key.equals( STRNotifySMSRecv ) ) {
			m_bNotifySMSRecv = sharedPreferences.getBoolean( key, true );

		} else if( key.equals( STRNotifySoundSMSRecv ) ) {
			m_bNotifySoundSMSRecv = sharedPreferences.getBoolean( key, true );

		} else if( key.equals( STRNotifySIPRingVibrate ) ) {
			m_bNotifySIPRingVibrate = sharedPreferences.getBoolean( key, false );

		} else if ( key.equals( STRSIPRINGTONE ) ) { //Sip Ring tone URL
			m_strSipRingtone = sharedPreferences.getString( key, "" );

		} else if ( key.equals ( STRVoiceMessageKey) ) { //Voice Message URL
			m_strVoiceMessage = sharedPreferences.getString( key, "");
		} else if( key.equals( STRShowSIPLog ) ) 
		{
			m_bShowSIPLog = sharedPreferences.getBoolean( key, false );

			// When there is no engine yet, the new flag is only held here.
			if ( Receiver.getInstance().engine() != null )
			{
				Receiver.getInstance().engine().ShowSIPLog( m_bShowSIPLog );
			}

		} else if( key.equals( STRCodecSeqKey ) ) 
		{
			// A codec order change rebuilds the SIP setup. A value other than 0, 8 or 18 leaves
			// the setup's codec list as it was.
			m_iCodecSeq = Integer.parseInt(sharedPreferences.getString( key, String.valueOf(DEFAULT_CODECSEQ) ));
			bNeedReloadSipSetup = true;

		} else if( key.equals( "RestartSendTime" ) ) {
			        // This key has no named constant, so the string literal must match the one
			        // used by GetSetting and SetSetting.
			        m_iRestartSendTime = Integer.parseInt(sharedPreferences.getString( key, DEFAULTRestartSendTime ));
                	bNeedReloadSipSetup = true;
				}

		Log.v(TAG, "key="+key+", m_bSendSubscribeToServer="+m_bSendSubscribeToServer);

		// The subscribe message carries the changed key. It goes out only for DND or forwarding
		// changes, and only while updatePreference is not in the middle of its own writes.
		if ((m_bSendSubscribeToServer == true) && (bSubscribeChanged==true)) {
			Receiver.getInstance().sendMessage("subscribe", key);
		}

		// The rebuild writes into the engine's own setup object, so it needs a running engine;
		// without one, nothing is rebuilt here.
		if ( bNeedReloadSipSetup && (Receiver.getInstance().engine() != null) )
		{
			GetSipSetup( Receiver.getInstance().engine().m_clsSetup );
		}

		if ( bGIPSSettings )
		{
			Receiver.getInstance().GetGipsSetup( this );
		}

		Log.v(TAG, "onSharedPreferenceChanged("+key+")" );

		return bReturn;
	}
	/**
	 * Loads the stored values into the fields, using the class defaults for missing keys, and
	 * applies a few derived rules. A main port of "0" loads the custom port, an empty user id
	 * takes the auth id, the domain is replaced by the server IP, and display limits are clamped
	 * to their caps. It returns true when it completes. A stored value that is not a valid number
	 * or enum name makes parseInt, valueOf or parseFloat throw.
	 */
	public boolean GetSetting(){ 

		// This value, read with the system default ringtone URI as its default, is only logged;
		// m_strSipRingtone is read again further down with an empty default.
		String utiString = mSettings.getString(STRSIPRINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString());

		Log.v(TAG, "AppSettings() utiString=" + utiString );

		m_strSipServerIp = mSettings.getString( STRSipServerIpKey,"" );
		m_strSipServerPort = mSettings.getString( STRSipServerPortKey, DEFAULTSipServerPort);

		if ( m_strSipServerPort.equals("0") )
		{
			m_bCustmoerSipServerPort = true;
			m_strCustomerSipServerPort = mSettings.getString( STRCustomerSipServerPortKey, DEFAULTSipServerPort );
		}else{			
			m_bCustmoerSipServerPort = false;
		}

		m_strSipDomain = mSettings.getString( STRSipDomainKey, "");
		m_strDisplayName = mSettings.getString( STRDisplayNameKey, "");
		m_strUserId = mSettings.getString( STRUserIdKey, "");
		m_strAuthId = mSettings.getString( STRAuthIdKey, "");
		m_strUserPassWord = mSettings.getString( STRUserPassWordKey, "");
		m_strTransport = mSettings.getString( STRTransportKey, DEFAULTTransport);
		m_strUseGips = mSettings.getString( STRUseGipsKey, DEFAULTUseGips);
		m_strUseSrtp = mSettings.getString( STRUseSrtpKey, DEFAULTUseSrtp);
		m_strTLS = mSettings.getString( STRTlsKey, DEFAULTlsMode);
		m_bRewriteContact = mSettings.getBoolean( STRRewriteContactKey, DEFAULTRewriteContact);
		m_bLaunchOnStartup = mSettings.getBoolean( STRLaunchOnStartupKey, DEFAULTLaunchOnStartup);
		m_bUseWLAN = mSettings.getBoolean(STRUseWLANKey, true);	// Preferred type Wi-Fi
		m_ePreferredType = EPreferredType.valueOf( mSettings.getString( STRPreferredTypeKey, DEFAULTPreferredType ) );
		m_bUse3G = mSettings.getBoolean(STRUse3GKey, false);		// Preferred type Mobile Data
		
		m_bUseMobile = mSettings.getBoolean(STRUseMobileKey, false);
		
		m_bUseMobileAlert = mSettings.getBoolean(STRUseMobileAlertKey, false);

		m_strAccessCode0 = mSettings.getString( STRsetAccess_Code0Key, "");
		m_strPrefixCode0 = mSettings.getString( STRsetPrefix_Code0Key, "");
		m_strPrefixCode1 = mSettings.getString( STRsetPrefix_Code1Key, "");
		m_strPrefixCode2 = mSettings.getString( STRsetPrefix_Code2Key, "");
		m_strPrefixCode3 = mSettings.getString( STRsetPrefix_Code3Key, "");
		m_strPrefixCode4 = mSettings.getString( STRsetPrefix_Code4Key, "");
		m_strPrefixCode5 = mSettings.getString( STRsetPrefix_Code5Key, "");
		m_strPrefixCode6 = mSettings.getString( STRsetPrefix_Code6Key, "");
		m_strPrefixCode7 = mSettings.getString( STRsetPrefix_Code7Key, "");
		m_strPrefixCode8 = mSettings.getString( STRsetPrefix_Code8Key, "");
		m_strPrefixCode9 = mSettings.getString( STRsetPrefix_Code9Key, "");

		m_bUsePhoneContactInterlockOnOff = mSettings.getBoolean(STRUsePhoneContactInterlockKey, DEFAULT_PhoneContactInterlockOnOff); // Phone - Contacts Interlocking

		m_bUseAutoOnBroadcasting = mSettings.getBoolean(STRUseBroadcastingKey, true); // Auto On At Broadcasting

		m_bUseAutoRejectCDMACall = mSettings.getBoolean(STRUseAutoRejectCDMACallKey, DEFAULT_AutoRejectCDMACall); // Auto Reject CDMA Call

		m_bUseAutoRejectSIPCall = true;

		m_bUseSpeakerPhoneOnOff = mSettings.getBoolean(STRUseSpeakerPhoneKey, DEFAULT_SpeakerPhoneOnOff); // SpeakerPhone OnOff
		
		Log.v(TAG, "SipServerIp=" + m_strSipServerIp );
		Log.v(TAG, "UserId=" + m_strUserId );

		Log.v(TAG, "STRCallForwardTypeKey=" + mSettings.getString(STRCallForwardTypeKey, DEFAULTCallForwardType ));
		// valueOf runs only when checkType accepts the stored name; otherwise m_eCallForwardType
		// keeps its current value.
		if( ECallForwardType.checkType(mSettings.getString(STRCallForwardTypeKey, DEFAULTCallForwardType)))
		{
			m_eCallForwardType = ECallForwardType.valueOf( mSettings.getString(STRCallForwardTypeKey, DEFAULTCallForwardType ));
		}

		m_strCallForwardNumber = mSettings.getString( STRCallForwardNumberKey, "" );
		m_bDoNotDisturb = mSettings.getBoolean( STRDoNotDisturbKey, false );

		m_bVadEnable = mSettings.getBoolean(STRVadEnableKey, DEFAULTVADEnable);
		// Each mode key is read twice, once to test for an empty string and once to parse it. An
		// empty value falls back to the mode's default string, except for NS mode below.
		if(mSettings.getString( STRVadModeKey, DEFAULTVadMode ).length() != 0)
			m_iVadMode = Integer.parseInt( mSettings.getString( STRVadModeKey, DEFAULTVadMode ));
		else
			m_iVadMode = Integer.parseInt( DEFAULTVadMode );
		m_bVadDisableDtx = mSettings.getBoolean(STRVadDisableDtxKey,  DEFAULTVADDisableDtx);
		
		m_bNsEnable = mSettings.getBoolean(STRNsEnableKey, DEFAULTNSEnable);
		
		// An empty NS mode falls back to 1, not to DEFAULTNsMode, which is "3".
		if(mSettings.getString( STRNsModeKey, DEFAULTNsMode ).length() != 0)
			m_iNsMode = Integer.parseInt( mSettings.getString( STRNsModeKey, DEFAULTNsMode )); 
		else
			m_iNsMode = 1;

		m_bAgcEnable = mSettings.getBoolean(  STRAgcEnableKey,  DEFAULTAGCEnable );
		
		if(mSettings.getString( STRAgcModeKey, DEFAULTAgcMode ).length() != 0)
			m_iAgcMode = Integer.parseInt( mSettings.getString( STRAgcModeKey, DEFAULTAgcMode ));			
		else
			m_iAgcMode = Integer.parseInt( DEFAULTAgcMode );
		
		m_bEcEnable = mSettings.getBoolean(  STREcEnableKey,  DEFAULTECEnable );
		
		if( mSettings.getString( STREcModeKey, DEFAULTEcMode ).length() != 0)
			m_iEcMode = Integer.parseInt( mSettings.getString( STREcModeKey, DEFAULTEcMode ));
		else
			m_iEcMode = Integer.parseInt( DEFAULTEcMode );
		
		if( mSettings.getString( STREcAesModeKey, DEFAULTEcAesMode ).length() != 0)
			m_iEcAesMode = Integer.parseInt( mSettings.getString( STREcAesModeKey, DEFAULTEcAesMode ));
		else
			m_iEcAesMode = Integer.parseInt( DEFAULTEcAesMode );
		
		if( mSettings.getString( STREcAesAttnKey, DEFAULTEcAesAttn ).length() != 0)
			m_iEcAesAttn = Integer.parseInt( mSettings.getString( STREcAesAttnKey, DEFAULTEcAesAttn ));
		else
			m_iEcAesAttn = Integer.parseInt( DEFAULTEcAesAttn );

		if( mSettings.getString(STRAECMModeKey, DEFAULTAECMMode).length() != 0)
			m_iAECMMode = Integer.parseInt( mSettings.getString( STRAECMModeKey, DEFAULTAECMMode ));
		else
			m_iAECMMode = Integer.parseInt( DEFAULTAECMMode );
			
		m_bCNGEnable = mSettings.getBoolean( STRCNGEnableKey, DEFAULTCNGEnable );

		if( mSettings.getString(STRVolumeScalingKey, "1.2").length() != 0)
			m_fVolumeScaling = Float.parseFloat(mSettings.getString( STRVolumeScalingKey, "1.2" ));
		else
			m_fVolumeScaling = 1.2f;
		
		// Runs after both ids are loaded. An empty user id is replaced by the auth id, so IsSet
		// can pass with only an auth id stored.
		if( m_strUserId.length() ==0 ){
			m_strUserId = m_strAuthId;
		}
		// The stored domain is not kept: after loading, the domain equals the server IP, and the
		// constructor's SetSetting then stores that value under the domain key.
		m_strSipDomain = m_strSipServerIp;

		m_bNotifyMissedCall = mSettings.getBoolean( STRNotifyMissedCall, DEFAULT_NotifyMissedCall); // missed call notify
		m_bNotifySMSRecv = mSettings.getBoolean( STRNotifySMSRecv, DEFAULT_NotifySMSRecv); // sms notify
		m_bNotifySoundSMSRecv = mSettings.getBoolean( STRNotifySoundSMSRecv, DEFAULT_NotifySoundSMSRecv); // sms sound
		m_bNotifySIPRingVibrate = mSettings.getBoolean( STRNotifySIPRingVibrate, DEFAULTSIPVibrate);

		m_strSipRingtone  = mSettings.getString(STRSIPRINGTONE, DEFAULTSIPRINGTONE);

		m_strVoiceMessage  = mSettings.getString(STRVoiceMessageKey, "");

		// Limits are parsed before clamping; for example, a stored "3500" SMS limit becomes 3000.
		// No write-back happens here, but the constructor's SetSetting stores the clamped value.
		m_iScreenMaxCallLog = Integer.parseInt(mSettings.getString( STRScreenMaxCallLogKey, DEFAULTScreenMaxCallLog ));
		m_iScreenMaxContacts = Integer.parseInt(mSettings.getString( STRScreenMaxContactsKey, DEFAULTScreenMaxContacts ));
		m_iScreenMaxSMSBox = Integer.parseInt(mSettings.getString( STRScreenMaxSMSBoxKey, DEFAULTScreenMaxSMSBox ));
		if(m_iScreenMaxCallLog > Integer.parseInt( MAXScreenMaxCallLog )) {
			m_iScreenMaxCallLog = Integer.parseInt( MAXScreenMaxCallLog );
		}
		if(m_iScreenMaxContacts > Integer.parseInt( MAXScreenMaxContacts )) {
			m_iScreenMaxContacts = Integer.parseInt( MAXScreenMaxContacts );
		}
		if(m_iScreenMaxSMSBox > Integer.parseInt( MAXScreenMaxSMSBox )) {
			m_iScreenMaxSMSBox = Integer.parseInt( MAXScreenMaxSMSBox );
		}

		m_iEarpieceGain = Integer.valueOf(mSettings.getString(STREARPIECEGAIN, String.valueOf(DEFAULT_EARGAIN)));
		// The model check gives that device its own microphone default; a stored value still takes
		// precedence.
		if(Build.MODEL.equalsIgnoreCase("IM-A830K")) {
			m_iMicrophoneGain = Integer.valueOf(mSettings.getString(STRMICROPHONEGAIN, String.valueOf(DEFAULT_MICGAIN_USER)));
		}
		else {
			m_iMicrophoneGain = Integer.valueOf(mSettings.getString(STRMICROPHONEGAIN, String.valueOf(DEFAULT_MICGAIN)));
		}
		m_iHeadsetGain = Integer.valueOf(mSettings.getString(STRHEADSETGAIN, String.valueOf(DEFAULT_HEARGAIN)));
		m_iHeadsetMic = Integer.valueOf(mSettings.getString(STRHEADSETMIC, String.valueOf(DEFAULT_HMICGAIN)));

		m_eDtmfType = EDtmfType.valueOf( mSettings.getString( STRDtmfTypeKey, DEFAULTDtmfType ) );

		Log.v(TAG, "m_iEarpieceGain="+ m_iEarpieceGain);
		Log.v(TAG, "m_iMicrophoneGain="+ m_iMicrophoneGain);
		Log.v(TAG, "m_iHeadsetGain="+ m_iHeadsetGain);
		Log.v(TAG, "m_iHeadsetMic="+ m_iHeadsetMic);

		m_bShowSIPLog = mSettings.getBoolean( STRShowSIPLog, false);
		// RestartSendTime uses the default chosen in the constructor. Both values go through
		// Integer.valueOf, so a non-numeric stored string throws.
		m_iRestartSendTime = Integer.valueOf(mSettings.getString( "RestartSendTime", DEFAULTRestartSendTime ));
		m_iCodecSeq = Integer.valueOf( mSettings.getString( STRCodecSeqKey, String.valueOf(DEFAULT_CODECSEQ) ));

		return true;
	}

	/**
	 * Puts the held values back to their defaults, then stores them with SetSetting. When the
	 * advanced settings page is open, it shows a toast through Receiver and finishes the page.
	 * m_iRestartSendTime takes this instance's default, so it depends on the device model.
	 */
	public void ResetSetting()
	{
		m_strSipServerIp = "";
		m_strSipDomain = "";
		m_strDisplayName = "";
		m_strUserId = "";
		m_strAuthId = "";
		m_strUserPassWord = "";
		m_strSipServerPort = DEFAULTSipServerPort;
		m_bCustmoerSipServerPort = false;
		m_strTransport = DEFAULTTransport;
		m_strUseGips = DEFAULTUseGips;
		m_strUseSrtp = DEFAULTUseSrtp;
		m_strTLS = DEFAULTlsMode;
		m_bRewriteContact = DEFAULTRewriteContact;
		m_bLaunchOnStartup = DEFAULTLaunchOnStartup;

		//Set default	
		m_bUseWLAN = true;
		m_ePreferredType = EPreferredType.valueOf( DEFAULTPreferredType );
		m_bUse3G = false;
		m_bUseMobile = false;
		m_bUseMobileAlert = false;
	
		m_strAccessCode0 = "";
		m_strPrefixCode0 = "";
		m_strPrefixCode1 = "";
		m_strPrefixCode2 = "";
		m_strPrefixCode3 = "";
		m_strPrefixCode4 = "";
		m_strPrefixCode5 = "";
		m_strPrefixCode6 = "";
		m_strPrefixCode7 = "";
		m_strPrefixCode8 = "";
		m_strPrefixCode9 = "";
		
		m_bUseAutoOnBroadcasting = true;
		m_bUseAutoRejectCDMACall = DEFAULT_AutoRejectCDMACall;
		m_bUseAutoRejectSIPCall = DEFAULT_AutoRejectSIPCall;
		m_bUseSpeakerPhoneOnOff = DEFAULT_SpeakerPhoneOnOff;
		
		// Set CallForward DoNotDisturb
		m_bDoNotDisturb = false;
		m_eCallForwardType = ECallForwardType.valueOf( DEFAULTCallForwardType );
		m_strCallForwardNumber = "";

		m_iEarpieceGain = DEFAULT_EARGAIN;
		if(Build.MODEL.equalsIgnoreCase("IM-A830K")) {
			m_iMicrophoneGain = DEFAULT_MICGAIN_USER;
		}
		else {
			m_iMicrophoneGain = DEFAULT_MICGAIN;
		}
		m_iHeadsetGain = DEFAULT_HEARGAIN;
		m_iHeadsetMic = DEFAULT_HMICGAIN;

		m_bVadEnable = DEFAULTVADEnable;
		m_iVadMode = Integer.parseInt( DEFAULTVadMode );
		m_bVadDisableDtx = DEFAULTVADDisableDtx;
		m_bNsEnable = DEFAULTNSEnable;
		m_iNsMode = Integer.parseInt( DEFAULTNsMode );
		m_bAgcEnable = DEFAULTAGCEnable;
		m_iAgcMode = Integer.parseInt( DEFAULTAgcMode );
		m_bEcEnable = DEFAULTECEnable;
		m_iEcMode =  Integer.parseInt( DEFAULTEcMode );
		m_iEcAesMode = Integer.parseInt( DEFAULTEcAesMode );
		m_iEcAesAttn = Integer.parseInt( DEFAULTEcAesAttn );
		m_iAECMMode = Integer.parseInt( DEFAULTAECMMode );
		m_bCNGEnable = DEFAULTCNGEnable;
		m_fVolumeScaling = 1.2f;

		m_bNotifyMissedCall = DEFAULT_NotifyMissedCall;
		m_bNotifySMSRecv = DEFAULT_NotifySMSRecv;
		m_bNotifySoundSMSRecv = DEFAULT_NotifySoundSMSRecv;
		m_bNotifySIPRingVibrate = DEFAULTSIPVibrate;
		m_strSipRingtone  = DEFAULTSIPRINGTONE;
		m_strVoiceMessage = "";

		m_iScreenMaxCallLog = Integer.parseInt( DEFAULTScreenMaxCallLog );
		m_iScreenMaxContacts = Integer.parseInt( DEFAULTScreenMaxContacts );
		m_iScreenMaxSMSBox = Integer.parseInt( DEFAULTScreenMaxSMSBox );

		m_eDtmfType = EDtmfType.valueOf( DEFAULTDtmfType );

		m_bShowSIPLog = false;
		m_iCodecSeq = DEFAULT_CODECSEQ;
		m_iRestartSendTime = Integer.parseInt(DEFAULTRestartSendTime);
		
		// The held port is now "5060", so SetSetting writes the main port key and clears the
		// custom-port flag.
		SetSetting();

		if ( mPreferenceScreen != null )
		{
			Receiver.getInstance().displayToast( R.string.message_settingschanged, Toast.LENGTH_SHORT );

			mPreferenceScreen.finish();
		}
	}

	/**
	 * Applies one of three fixed audio presets to the static gain and voice engine fields, then
	 * stores all settings with SetSetting and closes an open advanced settings page. Gains, VAD,
	 * the NS, AGC and EC enable flags, AECM mode, CNG and volume scaling are the same in all three
	 * presets. The presets differ only in NS mode, AGC mode, EC mode, AES mode and attenuation.
	 * Any other number changes no field but still saves and closes the page.
	 */
	public void SetAudioProfile( int iNum )
	{
		switch ( iNum )
		{
		// Preset 0 equals the private defaults: NS and AGC mode 3, EC mode 5, AES mode 0 and
		// attenuation 0.
		case 0:
			m_iEarpieceGain = DEFAULT_EARGAIN;
			if(Build.MODEL.equalsIgnoreCase("IM-A830K")) {
				m_iMicrophoneGain = DEFAULT_MICGAIN_USER;
			}
			else {
				m_iMicrophoneGain = DEFAULT_MICGAIN;
			}
			m_iHeadsetGain = DEFAULT_HEARGAIN;
			m_iHeadsetMic = DEFAULT_HMICGAIN;

			m_bVadEnable = DEFAULTVADEnable;
			m_iVadMode = Integer.parseInt( DEFAULTVadMode );
			m_bVadDisableDtx = DEFAULTVADDisableDtx;
			m_bNsEnable = DEFAULTNSEnable;
			m_iNsMode = Integer.parseInt( DEFAULTNsMode );
			m_bAgcEnable = DEFAULTAGCEnable;
			m_iAgcMode = Integer.parseInt( DEFAULTAgcMode );
			m_bEcEnable = DEFAULTECEnable;
			m_iEcMode =  Integer.parseInt( DEFAULTEcMode );
			m_iEcAesMode = Integer.parseInt( DEFAULTEcAesMode );
			m_iEcAesAttn = Integer.parseInt( DEFAULTEcAesAttn );
			m_iAECMMode = Integer.parseInt( DEFAULTAECMMode );
			m_bCNGEnable = DEFAULTCNGEnable;
			m_fVolumeScaling = 1.2f;
			break;
		// Preset 1 keeps NS mode 3 but sets AGC mode 1, EC mode 1, AES mode 1 and attenuation 28.
		case 1:
			m_iEarpieceGain = DEFAULT_EARGAIN;
			if(Build.MODEL.equalsIgnoreCase("IM-A830K")) {
				m_iMicrophoneGain = DEFAULT_MICGAIN_USER;
			}
			else {
				m_iMicrophoneGain = DEFAULT_MICGAIN;
			}
			m_iHeadsetGain = DEFAULT_HEARGAIN;
			m_iHeadsetMic = DEFAULT_HMICGAIN;

			m_bVadEnable = DEFAULTVADEnable;
			m_iVadMode = Integer.parseInt( DEFAULTVadMode );
			m_bVadDisableDtx = DEFAULTVADDisableDtx;
			m_bNsEnable = DEFAULTNSEnable;
			m_iNsMode = Integer.parseInt( DEFAULTNsMode );
			m_bAgcEnable = DEFAULTAGCEnable;
			m_iAgcMode = 1;
			m_bEcEnable = DEFAULTECEnable;
			m_iEcMode =  1;
			m_iEcAesMode = 1;
			m_iEcAesAttn = 28;
			m_iAECMMode = Integer.parseInt( DEFAULTAECMMode );
			m_bCNGEnable = DEFAULTCNGEnable;
			m_fVolumeScaling = 1.2f;
			break;
		// Preset 2 sets NS and AGC mode to 1 and sets EC mode, AES mode and attenuation to 0.
		case 2:
			m_iEarpieceGain = DEFAULT_EARGAIN;
			if(Build.MODEL.equalsIgnoreCase("IM-A830K")) {
				m_iMicrophoneGain = DEFAULT_MICGAIN_USER;
			}
			else {
				m_iMicrophoneGain = DEFAULT_MICGAIN;
			}
			m_iHeadsetGain = DEFAULT_HEARGAIN;
			m_iHeadsetMic = DEFAULT_HMICGAIN;

			m_bVadEnable = DEFAULTVADEnable;
			m_iVadMode = Integer.parseInt( DEFAULTVadMode );
			m_bVadDisableDtx = DEFAULTVADDisableDtx;
			m_bNsEnable = DEFAULTNSEnable;
			m_iNsMode = 1;
			m_bAgcEnable = DEFAULTAGCEnable;
			m_iAgcMode = 1;
			m_bEcEnable = DEFAULTECEnable;
			m_iEcMode = 0;
			m_iEcAesMode = 0;
			m_iEcAesAttn = 0;
			m_iAECMMode = Integer.parseInt( DEFAULTAECMMode );
			m_bCNGEnable = DEFAULTCNGEnable;
			m_fVolumeScaling = 1.2f;
			break;
		default:
			break;
		}
		
		SetSetting();

		if ( mPreferenceScreen != null )
		{
			Receiver.getInstance().displayToast( R.string.message_settingschanged, Toast.LENGTH_SHORT );
			
			mPreferenceScreen.finish();
		}
	}

	/**
	 * Copies values from a table keyed by the preference key names, with every value expected to
	 * be a String, then stores them through SetSetting. A missing key gives null: string fields
	 * take null, Boolean.parseBoolean reads it as false, and the parseInt, parseFloat and enum
	 * valueOf calls throw. The domain, GIPS, SRTP, rewrite-contact, ringtone, display limit,
	 * show-log and restart-time fields are not read from the table and keep their held values.
	 */
	public void restore(LinkedHashMap preferenceTable) {
		Log.i(TAG,"before = " + m_strSipServerIp);
		m_strSipServerIp = (String)preferenceTable.get( STRSipServerIpKey );
		Log.i(TAG,"after = " + m_strSipServerIp);
		m_strSipServerPort = (String)preferenceTable.get( STRSipServerPortKey );

		// When the table's main port is "0", the table's custom port replaces it in
		// m_strSipServerPort. SetSetting afterwards sees a non-zero port, clears the custom-port
		// flag and stores that number under the main port key.
		if ( m_strSipServerPort.equals("0") ) {
			m_bCustmoerSipServerPort = true;
			m_strSipServerPort = (String)preferenceTable.get( STRCustomerSipServerPortKey );
		}else{
			m_bCustmoerSipServerPort = false;
		}
		m_strDisplayName = (String)preferenceTable.get( STRDisplayNameKey );
		m_strUserId = (String)preferenceTable.get( STRUserIdKey );
		m_strAuthId = (String)preferenceTable.get( STRAuthIdKey );
		m_strUserPassWord = (String)preferenceTable.get( STRUserPassWordKey );
		m_strTransport = (String)preferenceTable.get( STRTransportKey );

		m_strTLS = (String)preferenceTable.get( STRTlsKey );

		m_bUseWLAN = Boolean.parseBoolean((String)preferenceTable.get( STRUseWLANKey ));	// Preferred type Wi-Fi
		m_ePreferredType = EPreferredType.valueOf( (String)preferenceTable.get( STRPreferredTypeKey ) );
		m_bUse3G = Boolean.parseBoolean((String)preferenceTable.get( STRUse3GKey ));		// Preferred type Mobile Data
		m_bUseMobile = Boolean.parseBoolean((String)preferenceTable.get( STRUseMobileKey ));		// Preferred type Mobile
		m_bUseMobileAlert = Boolean.parseBoolean((String)preferenceTable.get( STRUseMobileAlertKey ));		// 3G Alert

		m_bUsePhoneContactInterlockOnOff = Boolean.parseBoolean((String)preferenceTable.get( STRUsePhoneContactInterlockKey ));		// Phone - Contacts Interlocking

		m_bUseAutoOnBroadcasting = Boolean.parseBoolean((String)preferenceTable.get( STRUseBroadcastingKey ));		// Auto On At Broadcasting
		m_bUseAutoRejectCDMACall = Boolean.parseBoolean((String)preferenceTable.get( STRUseAutoRejectCDMACallKey ));		// Auto Reject CDMA Call
		m_bUseAutoRejectSIPCall = Boolean.parseBoolean((String)preferenceTable.get( STRUseAutoRejectSIPCallKey ));		// Auto Reject SIP Call
		m_bUseSpeakerPhoneOnOff = Boolean.parseBoolean((String)preferenceTable.get( STRUseSpeakerPhoneKey ));		// SpeakerPhone OnOff

		m_eDtmfType = EDtmfType.valueOf( (String)preferenceTable.get( STRDtmfTypeKey ) ) ;
		m_iCodecSeq = Integer.parseInt( (String)preferenceTable.get( STRCodecSeqKey ) );

		m_bNotifyMissedCall = Boolean.parseBoolean((String)preferenceTable.get( STRNotifyMissedCall ));		// missed call notify
		m_bNotifySMSRecv = Boolean.parseBoolean((String)preferenceTable.get( STRNotifySMSRecv ));		// sms notify
		m_bNotifySoundSMSRecv = Boolean.parseBoolean((String)preferenceTable.get( STRNotifySoundSMSRecv ));		// sms sound
		m_bNotifySIPRingVibrate = Boolean.parseBoolean((String)preferenceTable.get( STRNotifySIPRingVibrate ));
		m_strVoiceMessage = (String)preferenceTable.get( STRVoiceMessageKey );

		m_iEarpieceGain = Integer.parseInt((String)preferenceTable.get( STREARPIECEGAIN ));
		m_iMicrophoneGain = Integer.parseInt((String)preferenceTable.get( STRMICROPHONEGAIN ));
		m_iHeadsetGain = Integer.parseInt((String)preferenceTable.get( STRHEADSETGAIN ));
		m_iHeadsetMic = Integer.parseInt((String)preferenceTable.get( STRHEADSETMIC ));

		m_bNsEnable = Boolean.parseBoolean((String)preferenceTable.get( STRNsEnableKey ));
		m_iNsMode = Integer.parseInt((String)preferenceTable.get( STRNsModeKey ));

		m_bVadEnable = Boolean.parseBoolean((String)preferenceTable.get( STRVadEnableKey ));
		m_iVadMode = Integer.parseInt((String)preferenceTable.get( STRVadModeKey ));
		m_bVadDisableDtx = Boolean.parseBoolean((String)preferenceTable.get( STRVadDisableDtxKey ));

		m_bAgcEnable = Boolean.parseBoolean((String)preferenceTable.get( STRAgcEnableKey ));
		m_iAgcMode = Integer.parseInt((String)preferenceTable.get( STRAgcModeKey ));

		m_bEcEnable = Boolean.parseBoolean((String)preferenceTable.get( STREcEnableKey ));
		m_iEcMode =  Integer.parseInt((String)preferenceTable.get( STREcModeKey ));
		m_iEcAesMode = Integer.parseInt((String)preferenceTable.get( STREcAesModeKey ));
		m_iEcAesAttn = Integer.parseInt((String)preferenceTable.get( STREcAesAttnKey ));
		m_iAECMMode = Integer.parseInt((String)preferenceTable.get( STRAECMModeKey ));
		m_bCNGEnable = Boolean.parseBoolean((String)preferenceTable.get( STRCNGEnableKey ));
		m_fVolumeScaling = Float.parseFloat((String)preferenceTable.get( STRVolumeScalingKey ));
		m_bDoNotDisturb = Boolean.parseBoolean((String)preferenceTable.get( STRDoNotDisturbKey ));
		m_eCallForwardType = ECallForwardType.valueOf( (String)preferenceTable.get( STRCallForwardTypeKey ) );
		m_strCallForwardNumber = (String)preferenceTable.get( STRCallForwardNumberKey );

		m_bLaunchOnStartup = Boolean.parseBoolean((String)preferenceTable.get( STRLaunchOnStartupKey ));		// LaunchOnStartup

		m_strAccessCode0 = (String)preferenceTable.get( STRsetAccess_Code0Key );
		m_strPrefixCode0 = (String)preferenceTable.get( STRsetPrefix_Code0Key);
		m_strPrefixCode1 = (String)preferenceTable.get( STRsetPrefix_Code1Key);
		m_strPrefixCode2 = (String)preferenceTable.get( STRsetPrefix_Code2Key);
		m_strPrefixCode3 = (String)preferenceTable.get( STRsetPrefix_Code3Key);
		m_strPrefixCode4 = (String)preferenceTable.get( STRsetPrefix_Code4Key);
		m_strPrefixCode5 = (String)preferenceTable.get( STRsetPrefix_Code5Key);
		m_strPrefixCode6 = (String)preferenceTable.get( STRsetPrefix_Code6Key);
		m_strPrefixCode7 = (String)preferenceTable.get( STRsetPrefix_Code7Key);
		m_strPrefixCode8 = (String)preferenceTable.get( STRsetPrefix_Code8Key);
		m_strPrefixCode9 = (String)preferenceTable.get( STRsetPrefix_Code9Key);

		// Storing at the end also writes the fields the table did not touch, such as the domain
		// and display limits, with their current values.
		SetSetting();
	}

	/**
	 * Writes the held fields into mSettings through one editor and commits synchronously,
	 * returning true whatever commit reports. Numeric values are stored as strings, which is the
	 * form GetSetting and sharedPreferenceChanged parse back.
	 */
	public boolean SetSetting(){

		SharedPreferences.Editor editor = mSettings.edit();
		//EditText 
		editor.putString( STRSipServerIpKey, m_strSipServerIp);
		
		// Only one port key is written per call. A held port of "0" stores the custom port and
		// leaves the main key untouched; any other port goes to the main key and leaves the custom
		// key as it was. The custom-port flag is updated to match.
		if ( m_strSipServerPort.equals("0") )
		{
			m_bCustmoerSipServerPort = true;
			editor.putString( STRCustomerSipServerPortKey, m_strCustomerSipServerPort );
		}else{
			m_bCustmoerSipServerPort = false;
			editor.putString( STRSipServerPortKey, m_strSipServerPort );
		}

		editor.putString( STRSipDomainKey, m_strSipDomain);
		editor.putString( STRDisplayNameKey, m_strDisplayName);
		editor.putString( STRUserIdKey, m_strUserId);
		editor.putString( STRAuthIdKey, m_strAuthId);
		editor.putString( STRUserPassWordKey, m_strUserPassWord);

		//CheckBox
		editor.putString( STRTransportKey, m_strTransport);
		editor.putString( STRUseGipsKey, m_strUseGips);
		editor.putString( STRUseSrtpKey, m_strUseSrtp);
		editor.putString( STRTlsKey, m_strTLS);
		editor.putBoolean( STRRewriteContactKey, m_bRewriteContact);

		editor.putBoolean( STRLaunchOnStartupKey, m_bLaunchOnStartup );

		editor.putBoolean( STRUseWLANKey, m_bUseWLAN );	// Preferred type Wi-Fi

		// OutboundSelection
		editor.putString( STRPreferredTypeKey, m_ePreferredType.toString() );
		Log.v(TAG, "outboundselection m_ePreferredType 111 = " + m_ePreferredType.toString());
		editor.putBoolean( STRUse3GKey, m_bUse3G );	// Preferred type Mobile Data

		editor.putBoolean( STRUseMobileKey, m_bUseMobile );	// Mobile

		editor.putBoolean( STRUseMobileAlertKey, m_bUseMobileAlert );	// 3G Popup
	
		editor.putString( STRsetAccess_Code0Key, m_strAccessCode0);
		editor.putString( STRsetPrefix_Code0Key, m_strPrefixCode0);
		editor.putString( STRsetPrefix_Code1Key, m_strPrefixCode1);
		editor.putString( STRsetPrefix_Code2Key, m_strPrefixCode2);
		editor.putString( STRsetPrefix_Code3Key, m_strPrefixCode3);
		editor.putString( STRsetPrefix_Code4Key, m_strPrefixCode4);
		editor.putString( STRsetPrefix_Code5Key, m_strPrefixCode5);
		editor.putString( STRsetPrefix_Code6Key, m_strPrefixCode6);
		editor.putString( STRsetPrefix_Code7Key, m_strPrefixCode7);
		editor.putString( STRsetPrefix_Code8Key, m_strPrefixCode8);
		editor.putString( STRsetPrefix_Code9Key, m_strPrefixCode9);

		editor.putBoolean( STRUsePhoneContactInterlockKey, m_bUsePhoneContactInterlockOnOff );	// Phone - Contacts Interlocking

		editor.putBoolean( STRUseBroadcastingKey, m_bUseAutoOnBroadcasting );	// Auto On At Broadcasting
		editor.putBoolean( STRUseAutoRejectCDMACallKey, m_bUseAutoRejectCDMACall );	// Auto Reject CDMA Call
		m_bUseAutoRejectSIPCall = true;
		editor.putBoolean( STRUseSpeakerPhoneKey, m_bUseSpeakerPhoneOnOff );	// SpeakerPhone OnOff

		// The forward type is stored by its constant name, which is what GetSetting passes to
		// checkType and valueOf.
		editor.putString( STRCallForwardTypeKey, m_eCallForwardType.toString() );
		if(m_eCallForwardType.getType() == 0) {
			Log.v(TAG, "m_eCallForwardType == 0 = " + m_strCallForwardNumber );
		}
		editor.putString( STRCallForwardNumberKey, m_strCallForwardNumber );
		editor.putBoolean( STRDoNotDisturbKey, m_bDoNotDisturb );

		editor.putString( STRScreenMaxCallLogKey, String.valueOf(m_iScreenMaxCallLog) );
		editor.putString( STRScreenMaxContactsKey, String.valueOf(m_iScreenMaxContacts) );
		editor.putString( STRScreenMaxSMSBoxKey, String.valueOf(m_iScreenMaxSMSBox) );

		editor.putString( STREARPIECEGAIN, String.valueOf(m_iEarpieceGain) );
		editor.putString( STRMICROPHONEGAIN, String.valueOf(m_iMicrophoneGain) );
		editor.putString( STRHEADSETGAIN, String.valueOf(m_iHeadsetGain) );
		editor.putString( STRHEADSETMIC, String.valueOf(m_iHeadsetMic) );

		editor.putBoolean( STRVadEnableKey, m_bVadEnable);
		editor.putString( STRVadModeKey, String.valueOf(m_iVadMode) );
		editor.putBoolean( STRVadDisableDtxKey, m_bVadDisableDtx);

		editor.putBoolean( STRNsEnableKey, m_bNsEnable);
		editor.putString( STRNsModeKey, String.valueOf(m_iNsMode) );
		
		editor.putBoolean( STRAgcEnableKey, m_bAgcEnable);
		editor.putString( STRAgcModeKey, String.valueOf(m_iAgcMode) );
				
		editor.putBoolean( STREcEnableKey, m_bEcEnable);
		editor.putString( STREcModeKey, String.valueOf(m_iEcMode));
		editor.putString( STREcAesModeKey, String.valueOf(m_iEcAesMode));
		editor.putString( STREcAesAttnKey, String.valueOf(m_iEcAesAttn));
		editor.putString( STRAECMModeKey, String.valueOf(m_iAECMMode));
		editor.putBoolean( STRCNGEnableKey, m_bCNGEnable);
		// The float is stored via String.valueOf, so 1.2f becomes "1.2" and parses back to the
		// same value.
		editor.putString( STRVolumeScalingKey, String.valueOf(m_fVolumeScaling));
		editor.putString( STRDtmfTypeKey, m_eDtmfType.toString());
		
		editor.putBoolean( STRNotifyMissedCall , m_bNotifyMissedCall); // missed call notify
		editor.putBoolean( STRNotifySMSRecv, m_bNotifySMSRecv);	// sms notify
		editor.putBoolean( STRNotifySoundSMSRecv, m_bNotifySoundSMSRecv); // sms sound
		editor.putBoolean( STRNotifySIPRingVibrate, m_bNotifySIPRingVibrate);
		editor.putString( STRSIPRINGTONE,  m_strSipRingtone);
		editor.putString( STRVoiceMessageKey, m_strVoiceMessage);

		editor.putString( STRCodecSeqKey, String.valueOf(m_iCodecSeq) );
		editor.putString( "RestartSendTime", String.valueOf(m_iRestartSendTime) );
		editor.commit();

		return true;
	}

	/**
	 * Both the server IP and the user id must be non-empty, and both must be non-null. After
	 * GetSetting, an empty user id has already been replaced by the auth id.
	 */
	public boolean IsSet()
	{
		if(m_strSipServerIp.length() != 0 && m_strUserId.length() != 0)
			return true;
		else
			return false;
	}

	/**
	 * Matching ignores case, so "TRUE", "true" and "Use" all count; anything else, including "",
	 * does not.
	 */
	public boolean IsUseGips()
	{
		if(m_strUseGips.equalsIgnoreCase("true") || m_strUseGips.equalsIgnoreCase("use"))
		{		
			return true;
		}	
		else
		{
			return false;
		}
	}

	/**
	 * Any SRTP mode string except "None", in any case, counts as on, so "AES" and "ARIA" both
	 * return true.
	 */
	public boolean IsUseSrtp()
	{
		if( m_strUseSrtp.equalsIgnoreCase("None") )
			return false;
		
		return true;
	}

	/**
	 * Only "ARIA", in any case, selects that cipher. GetSipSetup makes the same choice and uses
	 * "AES" for every other enabled mode.
	 */
	public boolean IsUseAria()
	{
		if( m_strUseSrtp.equalsIgnoreCase("ARIA") )
			return true;
			
		return false;
	}

	/**
	 * Fills the given SIP stack setup from the held settings and the device's network state; a
	 * null setup is skipped. It first derives an identifier from the Wi-Fi MAC address or a local
	 * IPv4 address and builds the user agent from it. It then sets the server, port, account,
	 * transport, SRTP, codec, forwarding, DND, DTMF and timing fields, and fills the local IP only
	 * when the setup has none.
	 */
	public void GetSipSetup( CSipStackSetup clsSetup )
	{
		if ( clsSetup != null )
		{
			// Records whether the strict scan found a site-local IPv4 address; when it did not,
			// the looser second scan runs.
			boolean bMobileAddress = false;
			Log.i(TAG, "GetSipSetup 1");
			String strMacAddress = "";

			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE); 
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wlan = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Three cases pick the identifier. A connected Wi-Fi uses its MAC address or, when
			// none is reported, an interface address. A connected mobile network with mobile use
			// enabled scans the interfaces. Otherwise the interfaces are scanned only if mobile
			// use is enabled, and the identifier stays empty if it is not.
			if( (wifiManager.isWifiEnabled() == true) && (wlan.isConnected() == true) ){	

				Log.i(TAG, "GetSipSetup 2");
				if ( wifiInfo != null && wifiInfo.getMacAddress() != null )
				{
					//wifi mac address
					strMacAddress = wifiInfo.getMacAddress();
					// Colons are dropped and letters upper-cased, so "a1:b2:c3:d4:e5:f6" becomes
					// "A1B2C3D4E5F6".
					strMacAddress = strMacAddress.replace(":", "");
					strMacAddress = strMacAddress.toUpperCase();

				}
				else
				{
					try {
						for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
							NetworkInterface intf = en.nextElement();
							for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
								InetAddress inetAddress = enumIpAddr.nextElement();
								if( (inetAddress.isLoopbackAddress() == false)
										&& (inetAddress.isLinkLocalAddress() == false) 
										&& (inetAddress.isSiteLocalAddress() == true )){

									if( (inetAddress instanceof Inet4Address) == true){

										Log.v(TAG, "Inet4Address : " + inetAddress.getHostAddress().toString() );
										strMacAddress = inetAddress.getHostAddress().toString();
										strMacAddress = strMacAddress.replace(".", "");
										strMacAddress = strMacAddress.toUpperCase();
										bMobileAddress = true;
									}
								}                 
							}
						}
						if( bMobileAddress == false){ // fall back to any non-loopback IPv4 address
							for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
								NetworkInterface intf = en.nextElement();
								for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
									InetAddress inetAddress = enumIpAddr.nextElement();	
									if( (inetAddress.isLoopbackAddress() == false) ){

										if( (inetAddress instanceof Inet4Address) == true){

											Log.v(TAG, "Inet4Address : " + inetAddress.getHostAddress().toString() );
											strMacAddress = inetAddress.getHostAddress().toString();
											strMacAddress = strMacAddress.replace(".", "");
											strMacAddress = strMacAddress.toUpperCase();
										}
									}                 
								}
							}
						} 
					} catch (SocketException ex) {
						Log.e(TAG, ex.getMessage());
					}
				}
			}
			else if( (mobile != null && mobile.isConnected() == true) && 
					(m_bUseMobile == true) ){	

				// Runs the same two-pass interface scan as the Wi-Fi fallback, with extra logging,
				// for a connected mobile network while mobile use is enabled.
				Log.i(TAG, "GetSipSetuplege 1");
				Log.i(TAG, "GetSipSetuplege m_bUseMobile = "+m_bUseMobile);
				try {
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						Log.i(TAG, "GetSipSetuplege 2");
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							Log.i(TAG, "GetSipSetuplege 3 = "+inetAddress.getHostAddress().toString());
							if( (inetAddress.isLoopbackAddress() == false)
									&& (inetAddress.isLinkLocalAddress() == false) 
									&& (inetAddress.isSiteLocalAddress() == true )){

								if( (inetAddress instanceof Inet4Address) == true){
									Log.i(TAG, "GetSipSetuplege 4 " + inetAddress.getHostAddress().toString() );
									Log.v(TAG, "Inet4Address : " + inetAddress.getHostAddress().toString() );
									strMacAddress = inetAddress.getHostAddress().toString();
									strMacAddress = strMacAddress.replace(".", ""); 
									strMacAddress = strMacAddress.toUpperCase();
									bMobileAddress = true;
								}
							}                 
						}
					}
					if( bMobileAddress == false){ // fall back to any non-loopback IPv4 address
						for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
							NetworkInterface intf = en.nextElement();
							Log.i(TAG, "GetSipSetuplege 5");
							for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
								InetAddress inetAddress = enumIpAddr.nextElement();	
								Log.i(TAG, "GetSipSetuplege 6 = ");
								if( (inetAddress.isLoopbackAddress() == false) ){
									Log.i(TAG, "GetSipSetuplege 7 = ");
									if( (inetAddress instanceof Inet4Address) == true){
										Log.i(TAG, "GetSipSetuplege 8 " + inetAddress.getHostAddress().toString() );
										Log.v(TAG, "Inet4Address : " + inetAddress.getHostAddress().toString() );
										strMacAddress = inetAddress.getHostAddress().toString();
										strMacAddress = strMacAddress.replace(".", "");
										strMacAddress = strMacAddress.toUpperCase();
									}
								}                 
							}
						}
					} 
				} catch (SocketException ex) {
					Log.e(TAG, ex.getMessage());
				}
			}
			else{
				// Neither network qualifies here. With mobile use enabled, the same two-pass scan
				// still runs; otherwise strMacAddress stays empty and the user agent ends with
				// "SN/".
				Log.i(TAG, "GetSipSetuplege 9");
				if(m_bUseMobile){
					Log.i(TAG, "GetSipSetuplege 10");
					Log.i(TAG, "Lege 1 m_bUseMobile = true");
					try {
						for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
							NetworkInterface intf = en.nextElement();

							for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
								InetAddress inetAddress = enumIpAddr.nextElement();

								if( (inetAddress.isLoopbackAddress() == false)
										&& (inetAddress.isLinkLocalAddress() == false) 
										&& (inetAddress.isSiteLocalAddress() == true )){

									if( (inetAddress instanceof Inet4Address) == true){

										Log.v(TAG, "Inet4Address : " + inetAddress.getHostAddress().toString() );
										Log.i(TAG, "GetSipSetuplege 11");
										strMacAddress = inetAddress.getHostAddress().toString();
										strMacAddress = strMacAddress.replace(".", "");
										strMacAddress = strMacAddress.toUpperCase();

										bMobileAddress = true;
									}
								}                 
							}
						}
						if( bMobileAddress == false){ // fall back to any non-loopback IPv4 address
							for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
								NetworkInterface intf = en.nextElement();

								for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
									InetAddress inetAddress = enumIpAddr.nextElement();	
									if( (inetAddress.isLoopbackAddress() == false) ){

										if( (inetAddress instanceof Inet4Address) == true){

											Log.v(TAG, "Inet4Address : " + inetAddress.getHostAddress().toString() );
											Log.i(TAG, "GetSipSetuplege 12");
											strMacAddress = inetAddress.getHostAddress().toString();
											strMacAddress = strMacAddress.replace(".", "");
											strMacAddress = strMacAddress.toUpperCase();
										}
									}                 
								}
							}
						} 
					} catch (SocketException ex) {
						Log.e(TAG, ex.getMessage());
					}
				}
				Log.v(TAG, "GetSipSetup Error");
			}

			Log.i(TAG, "GetSipSetup 6");
			// A missing package record leaves the version empty, and the setup continues.
			String strVersion = "";
			try {
				strVersion = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "GetSipSetup 7");

			// The user agent joins the package version name and the identifier after "SN/"; for
			// example, version 1.2 with "A1B2C3D4E5F6" ends in "v1.2 SN/A1B2C3D4E5F6".
			clsSetup.m_strUserAgent = "iPECS Android Communicator v"+ strVersion +" SN/"+strMacAddress.toUpperCase();	
			clsSetup.m_strSMSCharSet ="UTF-8";
			clsSetup.m_strCharSet = "UTF-8";
			clsSetup.m_strSipServerIp = m_strSipServerIp;

			// A held port of "0" takes the custom port instead. Either string must parse as an
			// integer, or Integer.parseInt throws NumberFormatException out of this method.
			if ( m_strSipServerPort.equals("0") ){
				clsSetup.m_iSipServerPort = Integer.parseInt( m_strCustomerSipServerPort );

			}else{			
				clsSetup.m_iSipServerPort = Integer.parseInt( m_strSipServerPort );

			}
			Log.i(TAG, "GetSipSetup 8 = Port = "+clsSetup.m_iSipServerPort);

			// Domain, display name and auth id are copied only when non-empty, so an empty value
			// leaves whatever the setup already held.
			if ( m_strSipDomain.length() > 0 )
			{
				clsSetup.m_strSipDomain = m_strSipDomain;
			}

			if ( m_strDisplayName.length() > 0 )
			{
				clsSetup.m_strDisplayName = m_strDisplayName;
			}

			if ( m_strAuthId.length() > 0 )  
			{
				clsSetup.m_strAuthUserId = m_strAuthId;
			}

			// An empty user id falls back to the auth id, matching GetSetting.
			if ( m_strUserId.length() > 0 )
			{
				clsSetup.m_strUserId = m_strUserId ; 
			}else{
				clsSetup.m_strUserId = m_strAuthId ;
			}

			clsSetup.m_strUserPassWord = m_strUserPassWord;

			Log.i(TAG, "GetSipSetup 9");
			// Transport names are matched ignoring case; an empty or unrecognised transport leaves
			// m_eProtocol unchanged. Only the TLS branch copies the TLS mode. The port fallbacks,
			// 5060 for UDP and TCP and 5061 for TLS, apply only when the held main port string is
			// empty.
			if ( m_strTransport.length() > 0 )
			{
				Log.i(TAG, "born trans 1");
				if ( m_strTransport.equalsIgnoreCase("UDP") )
				{
					Log.i(TAG, "born trans 1 udp");
					clsSetup.m_eProtocol = ESipProtocol.E_UDP;
					if(m_strSipServerPort.length() == 0) {
						clsSetup.m_iSipServerPort = 5060;
					}

				}
				else if ( m_strTransport.equalsIgnoreCase("TCP") )
				{
					Log.i(TAG, "born trans 1 tcp");
					clsSetup.m_eProtocol = ESipProtocol.E_TCP;
					if(m_strSipServerPort.length() == 0) {
						clsSetup.m_iSipServerPort = 5060;
					}

				}
				else if( m_strTransport.equalsIgnoreCase("TLS") )
				{
					Log.i(TAG, "born trans 1 tls");
					clsSetup.m_eProtocol = ESipProtocol.E_TLS;
					clsSetup.m_strTLSMode = m_strTLS;
					if(m_strSipServerPort.length() == 0) {
						clsSetup.m_iSipServerPort = 5061;
					}


				}
			}

			// With "None", SRTP is off but the mode is still set to "AES". Any other value turns
			// SRTP on and also forces the held codec order to DEFAULT_CODECSEQ, so the codec list
			// below starts with 18.
			if( m_strUseSrtp.equalsIgnoreCase("None") )
			{
				Log.i(TAG, "born crypto 1 srtp");
				clsSetup.m_bUseSrtp= false;
				clsSetup.m_strSRTPMode = "AES";
			}else{
				clsSetup.m_bUseSrtp= true;
				
				if( m_strUseSrtp.equalsIgnoreCase("ARIA") )
					clsSetup.m_strSRTPMode = "ARIA";
				else
					clsSetup.m_strSRTPMode = "AES";
				
				m_iCodecSeq = DEFAULT_CODECSEQ;
			}

			//set aud
			if( m_iCodecSeq == 0 )
			{
				// Only codec orders 0, 8 and 18 set a list, each putting the chosen payload type
				// first and the other two after it. Any other value leaves m_arrAudioCodec as the
				// setup already held it.
				int aiCodecList[] = { 0, 8, 18 }; //ulaw, alaw, g729
				clsSetup.m_arrAudioCodec = aiCodecList;
			}
			else if( m_iCodecSeq == 8 )
			{
				int aiCodecList[] = { 8, 0, 18 }; //alaw, ulaw, g729
				clsSetup.m_arrAudioCodec = aiCodecList;
			}
			else if( m_iCodecSeq == 18 )
			{
				int aiCodecList[] = { 18, 0, 8 }; //g729, ulaw, alaw
				clsSetup.m_arrAudioCodec = aiCodecList;
			}


			//call forwarding
			if( m_eCallForwardType.getType() > ECallForwardType.ClientSlideForward.getType()  )
			{	
				// Forwarding is turned on only for types whose getType value is above that of
				// ClientSlideForward; lower types turn it off. Both paths keep a 3600 subscribe
				// period and copy the forward number.
				clsSetup.m_bCallForwarding = true;
				clsSetup.m_iCallForwardSubscribePeriod = 3600;
				clsSetup.m_strCallForwardingType = m_eCallForwardType.toString();
				clsSetup.m_strCallForwardingUserId = m_strCallForwardNumber;
			}
			else
			{
				clsSetup.m_bCallForwarding = false;
				clsSetup.m_iCallForwardSubscribePeriod = 3600;
				clsSetup.m_strCallForwardingType = "";
				clsSetup.m_strCallForwardingUserId = m_strCallForwardNumber;
			}

			//DoNotDisturb
			clsSetup.m_bDoNotDisturb = m_bDoNotDisturb;

			//DtmfType
			clsSetup.m_eDtmfType = m_eDtmfType;

			// An existing local IP is kept. Only a null or empty one is filled from
			// getLocalIpAddress, which may itself return null.
			if( (clsSetup.m_strLocalIp == null) || (clsSetup.m_strLocalIp.length() == 0) )
			{
				Log.i(TAG, "born getLocalIP");
				clsSetup.m_strLocalIp = getLocalIpAddress();
			}

			clsSetup.m_iRegisterTimeout = 120;
			clsSetup.m_bReWriteContact = m_bRewriteContact;
			clsSetup.m_iSipPingPeriod = 10;

			clsSetup.m_strStatusInfo = "idle";
		}
	}

	/**
	 * Returns a local address as text. It tries, in order: any non-loopback address on an
	 * interface named ppp0; the Wi-Fi address when Wi-Fi is enabled and reports a nonzero address;
	 * and, when mobile use is on, two interface scans. It returns null when none of these yields
	 * an address. Exceptions in the first two steps are logged, and the mobile scans still run.
	 */
	public String getLocalIpAddress() { 
		try {
			Log.i(TAG, "born getLocalIpAddress() in");
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE); 
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			try {
				Log.i(TAG, "born getLocalIpAddress() in 1");
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					Log.i("Net","NetworkInterface = "+intf.getName());
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						Log.i("Net","InetAddress = "+inetAddress);
						if( (inetAddress.isLoopbackAddress() == false)){
							// The ppp0 test comes before Wi-Fi, and the first matching address is
							// returned as is, which can be an IPv6 address.
							if(intf.getName().equals("ppp0")){
								Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + inetAddress.getHostAddress().toString() );
								return inetAddress.getHostAddress().toString();
							}
						}
					}
				}

				// no ppp0 address on any interface: use the Wi-Fi address if there is one
				if( wifiManager.isWifiEnabled() == true){
					Log.i(TAG, "born getLocalIpAddress() wifi enable");
					int ip = wifiInfo.getIpAddress();
					if(ip!=0) {
						return String.format("%d.%d.%d.%d", (ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
					}
				}

			} catch (SocketException ex) {
				Log.e(TAG, ex.getMessage());
			}

			Log.i(TAG, "Netwrok_Check Inet4Address isWifiEnabled = " + wifiManager.isWifiEnabled() );

		} catch (Exception ex) {

			Log.e(TAG, ex.getMessage());
		}

		// Reached only when the ppp0 and Wi-Fi steps returned nothing.
		if(m_bUseMobile){
			Log.i(TAG, "born getLocalIpAddress() mobile true");
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							// First pass: among site-local, non-link-local, non-loopback
							// addresses, it returns one on ppp0 of any family, or else the first
							// IPv4 one.
							if( (inetAddress.isLoopbackAddress() == false)
									&& (inetAddress.isLinkLocalAddress() == false) 
									&& (inetAddress.isSiteLocalAddress() == true )){
								if(inetAddress.isLoopbackAddress() == false){
									if(intf.getName().equals("ppp0")){
										Log.i(TAG, "born getLocalIpAddress() vpn");
										return inetAddress.getHostAddress().toString();
										
									}else if( (inetAddress instanceof Inet4Address) == true){
										Log.v(TAG, "Inet4Address : 1" + inetAddress.getHostAddress().toString() );
										return inetAddress.getHostAddress().toString();
									}
								}
							
							}                 
						}
					}
					
				// Second pass: without the site-local and link-local tests, any non-loopback
				// address on ppp0, or any non-loopback IPv4 address, is returned.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if( (inetAddress.isLoopbackAddress() == false)){
							if(intf.getName().equals("ppp0")){
								Log.i(TAG, "born getLocalIpAddress() vpn 2");
								return inetAddress.getHostAddress().toString();
							
							}else if( (inetAddress instanceof Inet4Address) == true){
								Log.v(TAG, "Inet4Address 21: " + inetAddress.getHostAddress().toString() );
								return inetAddress.getHostAddress().toString();
							}
							
						}         
					}
				}

			} catch (SocketException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		// Reached when Wi-Fi gives nothing and mobile use is off or no address qualifies;
		// GetSipSetup then stores null as the local IP.
		return null;
	}

	/**
	 * Returns the shared preferences opened by the most recent constructor; null before any
	 * instance exists.
	 */
	public static SharedPreferences getSetsettings(){

		return mSettings;
	}

	/**
	 * Rebuilds the running engine's SIP setup from the held settings; does nothing when Receiver
	 * has no engine.
	 */
	public void UpdateSipStackSetup()
	{
		if ( Receiver.getInstance().engine() != null )
		{
			GetSipSetup( Receiver.getInstance().engine().m_clsSetup );
		}
	}

	/**
	 * Reads straight from mSettings rather than from the held fields.
	 */
	public String getString( String key, String defValue )
	{
		return mSettings.getString( key, defValue );
	}

	/**
	 * Keys this class writes hold strings or booleans, so calling getInt on one of them makes
	 * SharedPreferences throw ClassCastException; it suits only keys stored as ints.
	 */
	public int getInt( String key, int defValue )
	{
		return mSettings.getInt( key, defValue );
	}

	/**
	 * Picks the headset gain key when Receiver reports a headset, otherwise the earpiece key,
	 * reading from the default preferences of Receiver's context. A stored value that is not a
	 * number falls back to the headset or earpiece default.
	 */
	public static int getEarGain()
	{
		int iGain = DEFAULT_EARGAIN;
		try {
			iGain = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(Receiver.getInstance().mContext).getString(Receiver.getInstance().headset > 0 ? STRHEADSETGAIN : STREARPIECEGAIN, String.valueOf(DEFAULT_EARGAIN)));
		} catch ( NumberFormatException e ) {
			if ( Receiver.getInstance().headset > 0 )
			{
				iGain = DEFAULT_HEARGAIN;
			}
		}

		return iGain;
	}

	/**
	 * Snaps a volume from 0 to 255 to the nearest multiple of 51 using fixed ranges, keeps it in
	 * m_iEarpieceGain, and stores it under the headset or earpiece key according to Receiver's
	 * headset state. For example, 100 falls in 77 to 127 and becomes 102, and 230 becomes 255. A
	 * value outside 0 to 255 leaves m_iEarpieceGain as it was but still stores it. mSettings must
	 * already be open.
	 */
	public static void setEarGain( int iVolume )
	{
		if (0 <= iVolume && iVolume <= 25) {
			m_iEarpieceGain = 0;
		}
		else if (26 <= iVolume && iVolume <= 76) {
			m_iEarpieceGain = 51;
		}
		else if (77 <= iVolume && iVolume <= 127) {
			m_iEarpieceGain = 102;
		}
		else if (128 <= iVolume && iVolume <= 178) {
			m_iEarpieceGain = 153;
		}
		else if (179 <= iVolume && iVolume <= 229) {
			m_iEarpieceGain = 204;
		}
		else if (230 <= iVolume && iVolume <= 255) {
			m_iEarpieceGain = 255;
		}
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(Receiver.getInstance().headset > 0 ? STRHEADSETGAIN : STREARPIECEGAIN,
			String.valueOf(m_iEarpieceGain));
		editor.commit();
	}

	/**
	 * Reads the headset microphone key when a headset is reported, otherwise the microphone key
	 * with the model-specific default. Unlike getEarGain it has no fallback, so a non-numeric
	 * stored value throws NumberFormatException.
	 */
	public static int getMicGain()
	{
		int iGain = 0;
		if ( Receiver.getInstance().headset > 0 )
		{
			iGain = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(Receiver.getInstance().mContext).getString(STRHEADSETMIC, String.valueOf(DEFAULT_HMICGAIN)));
		}
		else
		{
			if (Build.MODEL.equalsIgnoreCase("IM-A830K")) {
				iGain = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(Receiver.getInstance().mContext).getString(STRMICROPHONEGAIN, String.valueOf(DEFAULT_MICGAIN_USER))); 
			}
			else {
				iGain = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(Receiver.getInstance().mContext).getString(STRMICROPHONEGAIN, String.valueOf(DEFAULT_MICGAIN))); 
			}
		}

		return iGain;
	}

	/**
	 * Applies a do-not-disturb or forwarding notification to the static fields without storing
	 * them; updatePreference does the storing. Type and status are matched ignoring case, and any
	 * other type or status changes nothing. It returns true in every case that does not throw.
	 */
	public static boolean setDNDCallForward( String strNotifyType, String strStatus, String strForwardType, String strForwardTo)
	{
		if ( strNotifyType.equalsIgnoreCase("DoNotDisturbEvent") )
		{
			if ( strStatus.equalsIgnoreCase( "true" ) )
			{
				m_bDoNotDisturb = true;
			}
			else if ( strStatus.equalsIgnoreCase( "false" ) )
			{
				m_bDoNotDisturb = false;
			}
		}
		else if ( strNotifyType.equalsIgnoreCase("ForwardingEvent") )
		{
			// An active forward turns DND off and takes the forward type by constant name, which
			// must match an ECallForwardType constant or valueOf throws. An inactive forward
			// resets the type to None but keeps the number.
			if ( strStatus.equalsIgnoreCase( "true" ) )
			{
				m_bDoNotDisturb = false;
				m_eCallForwardType = ECallForwardType.valueOf(strForwardType);
				m_strCallForwardNumber = strForwardTo;
				
			}
			else if ( strStatus.equalsIgnoreCase( "false" ) )
			{
				m_eCallForwardType = ECallForwardType.valueOf(DEFAULTCallForwardType);
				Log.v(TAG, "m_eCallForwardType == 2 = " + m_strCallForwardNumber );
			}
		}

		return true;
	}

	/**
	 * Stores the forwarding type, forward number and DND flag in the settings file through
	 * Receiver's context. m_bSendSubscribeToServer is false during the commit, so
	 * sharedPreferenceChanged sends no subscribe for keys it handles while the flag is cleared.
	 * The finally block sets the flag back even after an exception. Errors are logged, and the
	 * method returns true in every case.
	 */
	public static boolean updatePreference()
	{
		try
		{
			Log.v(TAG, "m_bSendSubscribeToServer = false");
			m_bSendSubscribeToServer = false;
			// Opens the file by name through Receiver's context, so it works from static code
			// without an instance; it is the same file the constructor opens.
			SharedPreferences.Editor editor = Receiver.getInstance().mContext.getSharedPreferences( STRSettingsName, MODE_PRIVATE ).edit();
			editor.putString( STRCallForwardTypeKey, m_eCallForwardType.toString() );
			editor.putString( STRCallForwardNumberKey, m_strCallForwardNumber );
			Log.v(TAG, "m_eCallForwardType == 3 = " + m_strCallForwardNumber );
			editor.putBoolean( STRDoNotDisturbKey, m_bDoNotDisturb );
     
			editor.commit();
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
			return true;
		}
		finally
		{
			Log.v(TAG, "m_bSendSubscribeToServer = true");
			m_bSendSubscribeToServer = true;			
		}

		return true;
	}

	/**
	 * Accepts strings made only of ASCII digits, and the star lets the empty string match too. So
	 * "" and "0123" return true, while "12a" and "-1" return false. The pattern is compiled on
	 * each call.
	 */
	public boolean isNumeric(String str){  

		Pattern pattern = Pattern.compile("[0-9]*");  
		return pattern.matcher(str).matches();     
	}

}
