/*
 * Shows the main settings page: account, SIP server and port, transport and TLS, codec, prefix
 * codes, call forwarding, audio processing and gains. It is bound to the AppSettings preferences
 * file in the same way as the admin page. After each change, AppSettings parses the value, and
 * updateSummaries rebuilds every summary and every enable/disable dependency from the AppSettings
 * fields. While the page is open, it publishes itself in AppSettings.mPreferenceScreen and turns
 * off AppSettings.m_bReceiveNotify. onDestroy saves the settings, then either restarts through
 * Receiver when a change needed re-registration or pushes the setup to the SIP stack, and finally
 * restores both statics and asks for a main refresh.
 */
package com.gartezo.app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.gartezo.app.R;
import com.gartezo.callmanager.Receiver;

public class PageAdvancedSettings
extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnClickListener
{
	private static final String TAG = "PageAdvancedSettings";
	private static SharedPreferences settings = null;
	private AppSettings m_clsSetup;
	/**
	 * Latches: once any change reports that re-registration is needed, it stays true until
	 * onDestroy reads it.
	 */
	public boolean m_bNeedReregister = false;
	
	 private DialogInterface.OnClickListener profileOnClick =
	        new DialogInterface.OnClickListener() {
	    	
	        @Override public void onClick(DialogInterface dialog, int whichItem) {
	        	Log.v(TAG, "onClick() 2");
	        	setDefaultValues();
	        	setSettingsTitle();
	        	reload();
	            updateSummaries();
	        }
		};
	    
		private DialogInterface.OnClickListener deleteOkButtonClick =
		    new DialogInterface.OnClickListener() {
		        @Override public void onClick(DialogInterface dialog, int whichButton) {
		        }
		};
		    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences);
        
    	m_clsSetup = Receiver.getInstance().getAppSetting(this);  
    	
        setDefaultValues();
        setSettingsTitle();
        
        // Both statics are set only while this page exists; onDestroy resets them to true and
        // null.
        AppSettings.m_bReceiveNotify = false;
        
        AppSettings.mPreferenceScreen = this;
    }	

	void reload() {
		setPreferenceScreen(null);
		addPreferencesFromResource(R.layout.preferences);

	}

	/**
	 * Same value-to-label lookup as the admin page, but it stops at the first match and logs it.
	 * Example: stored "E_INFO" found at index 2 of dtmftype_values gives the summary
	 * dtmftype_display_values[2].
	 */
	void fillString(String pref, String def, int val, int disp) {

		//Here we load up the current summary string
		for (int i = 0; i < this.getResources().getStringArray(val).length; i++) {
			if (m_clsSetup.getString(pref, def).equals(this.getResources().getStringArray(val)[i])) {
				//Set summary from the approriate field
				this.getPreferenceScreen()
						.findPreference(pref)
						.setSummary(
								this.getResources().getStringArray(disp)[i]);
				Log.v(TAG, "fillString(" + pref + ", " + def + ", " + m_clsSetup.getString(pref, def) +", "+ this.getResources().getStringArray(disp)[i]  + ")");
				break;
			}
		}
	}
    
    public void updateSummaries() {
		this.getPreferenceScreen().findPreference("AuthId")
				.setSummary(m_clsSetup.m_strAuthId);

		// Shows one asterisk per password character, so "abc12" is summarised as "*****".
		StringBuffer strPassword = new StringBuffer();

		for (int i = 0; i < m_clsSetup.m_strUserPassWord.length(); i++)
			strPassword.append("*");

		this.getPreferenceScreen().findPreference("UserPassWord")
				.setSummary(strPassword.toString());
		
		this.getPreferenceScreen().findPreference("SipServerIp")
				.setSummary(m_clsSetup.m_strSipServerIp);
		
		// Reads the raw preference, not a parsed field, with "5060" as the default. The stored
		// port "0" enables the custom-port entry and shows its value; any other port disables it
		// and shows its summary as "0".
		if(AppSettings.mSettings.getString("SipServerPort", "5060").equals("0"))
		{
			this.getPreferenceScreen().findPreference("CustomerSipServerPort")
					.setEnabled(true);
			this.getPreferenceScreen().findPreference("SipServerPort")
					.setSummary("0");
			this.getPreferenceScreen().findPreference("CustomerSipServerPort")
					.setSummary(m_clsSetup.m_strCustomerSipServerPort);
		}
		else
		{
			this.getPreferenceScreen().findPreference("CustomerSipServerPort")
					.setEnabled(false);
		
			this.getPreferenceScreen().findPreference("CustomerSipServerPort")
					.setSummary("0");
			this.getPreferenceScreen().findPreference("SipServerPort")
					.setSummary(m_clsSetup.m_strSipServerPort);
		}
		

		this.getPreferenceScreen().findPreference("UserId")
				.setSummary(m_clsSetup.m_strUserId);

		this.getPreferenceScreen().findPreference("DisplayName")
				.setSummary(m_clsSetup.m_strDisplayName);

		this.getPreferenceScreen().findPreference("Transport")
		.setSummary(m_clsSetup.m_strTransport);
		
		// Any SRTP mode other than "None" (case-insensitive) forces CodecSeq to "18" and locks it.
		// setValue writes to the bound preferences, so the change listener may run this method
		// again.
		if(!m_clsSetup.m_strUseSrtp.equalsIgnoreCase("None"))
		{
			((ListPreference)this.getPreferenceScreen().findPreference("CodecSeq")).setValue("18");
			this.getPreferenceScreen().findPreference("CodecSeq").setEnabled(false);
		}
		else
		{
			this.getPreferenceScreen().findPreference("CodecSeq").setEnabled(true);
		}

		// SRTP is always shown disabled here; it is only changeable elsewhere.
		this.getPreferenceScreen().findPreference("SRTP").setEnabled(false);

		fillString(
				"TLS", "AES_ECC",
				R.array.settings_tlsvalues,
				R.array.settings_tlsitems);
		
				this.getPreferenceScreen()
						.findPreference("dn_voice_message")
						.setSummary(AppSettings.m_strVoiceMessage);		

		fillString(
				"PreferredType", "E_GeneralCall_Only",
						R.array.preferredtype_values,
						R.array.preferredtype_display_values);

				this.getPreferenceScreen()
						.findPreference("settings_phone_contact_interlock")
						.setEnabled(false);
		
		this.getPreferenceScreen()
		.findPreference("setAccess_Code0")
		.setSummary(AppSettings.m_strAccessCode0);

		this.getPreferenceScreen()
		.findPreference("setPrefix_Code0")
		.setSummary(m_clsSetup.m_strPrefixCode0);
		
		this.getPreferenceScreen()
		.findPreference("setPrefix_Code1")
		.setSummary(m_clsSetup.m_strPrefixCode1);

		this.getPreferenceScreen()
		.findPreference("setPrefix_Code2")
		.setSummary(m_clsSetup.m_strPrefixCode2);
		
		this.getPreferenceScreen()
		.findPreference("setPrefix_Code3")
		.setSummary(m_clsSetup.m_strPrefixCode3);
		
		this.getPreferenceScreen()
		.findPreference("setPrefix_Code4")
		.setSummary(m_clsSetup.m_strPrefixCode4);
		
		this.getPreferenceScreen()
		.findPreference("setPrefix_Code5")
		.setSummary(m_clsSetup.m_strPrefixCode5);
		
		this.getPreferenceScreen()
		.findPreference("setPrefix_Code6")
		.setSummary(m_clsSetup.m_strPrefixCode6);

		this.getPreferenceScreen()
		.findPreference("setPrefix_Code7")
		.setSummary(m_clsSetup.m_strPrefixCode7);

		this.getPreferenceScreen()
		.findPreference("setPrefix_Code8")
		.setSummary(m_clsSetup.m_strPrefixCode8);

		this.getPreferenceScreen()
		.findPreference("setPrefix_Code9")
		.setSummary(m_clsSetup.m_strPrefixCode9);
		
		// The ten prefix codes can be edited only when an access code is stored; an empty access
		// code disables them all.
		if (AppSettings.m_strAccessCode0.length() > 0)
		{
			this.getPreferenceScreen().findPreference("setPrefix_Code0").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code1").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code2").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code3").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code4").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code5").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code6").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code7").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code8").setEnabled(true);
			this.getPreferenceScreen().findPreference("setPrefix_Code9").setEnabled(true);

		}
		else
		{
			this.getPreferenceScreen().findPreference("setPrefix_Code0").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code1").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code2").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code3").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code4").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code5").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code6").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code7").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code8").setEnabled(false);
			this.getPreferenceScreen().findPreference("setPrefix_Code9").setEnabled(false);
		}
		
       	
       	//SMS 수신 알림 설정에 따른 알림음 항목 활성화
        if(AppSettings.m_bNotifySMSRecv)
		{
        	this.getPreferenceScreen().findPreference("notifysound_smsrecv").setEnabled(true);
		}
     	else
	 	{
     		this.getPreferenceScreen().findPreference("notifysound_smsrecv").setEnabled(false);
	 	}
        
		// The TLS option is usable only when the transport is "TLS", compared case-insensitively.
		if(m_clsSetup.m_strTransport.equalsIgnoreCase("TLS"))
		{
			this.getPreferenceScreen().findPreference("TLS").setEnabled(true);
		}
		else
		{
			this.getPreferenceScreen().findPreference("TLS").setEnabled(false);			
		}
		
		// Do-not-disturb and forwarding lock each other out. This block runs second, so it decides
		// whether CallForwardNumber is enabled. For example, with do-not-disturb on and a forward
		// type of 1, the number stays enabled and DoNotDisturb is disabled.
		if(AppSettings.m_bDoNotDisturb)
		{
			this.getPreferenceScreen().findPreference("CallForwardType").setEnabled(false);
			this.getPreferenceScreen().findPreference("CallForwardNumber").setEnabled(false);
		}
		else
		{
			this.getPreferenceScreen().findPreference("CallForwardType").setEnabled(true);
			this.getPreferenceScreen().findPreference("CallForwardNumber").setEnabled(true);
		}
		if(AppSettings.m_eCallForwardType.getType()>0)
		{
			Log.v(TAG, "m_eCallForwardType > 0 = " + AppSettings.m_strCallForwardNumber);
			this.getPreferenceScreen().findPreference("DoNotDisturb").setEnabled(false);
			this.getPreferenceScreen().findPreference("CallForwardNumber").setEnabled(true);
		}
		else
		{
			Log.v(TAG, "m_eCallForwardType <  0 = " + AppSettings.m_strCallForwardNumber);

			this.getPreferenceScreen().findPreference("DoNotDisturb").setEnabled(true);
			this.getPreferenceScreen().findPreference("CallForwardNumber").setEnabled(false);
			this.getPreferenceScreen().findPreference("CallForwardNumber").setSummary("");
		}
		// Runs in both branches, so the summary always ends up as the stored forward number, even
		// when the entry is disabled.
		this.getPreferenceScreen().findPreference("CallForwardNumber").setSummary(AppSettings.m_strCallForwardNumber);


		// Each audio-processing switch enables only its own sub-settings. Their summaries are set
		// whether the entries are enabled or not.
		if(AppSettings.m_bVadEnable)
		{
			this.getPreferenceScreen().findPreference("VadMode").setEnabled(true);
			this.getPreferenceScreen().findPreference("VadDisableDtx").setEnabled(true);
		}
		else
		{
			this.getPreferenceScreen().findPreference("VadMode").setEnabled(false);
			this.getPreferenceScreen().findPreference("VadDisableDtx").setEnabled(false);
		}
		this.getPreferenceScreen().findPreference("VadMode").setSummary(String.valueOf(AppSettings.m_iVadMode));
		
		if(AppSettings.m_bNsEnable)
		{
			this.getPreferenceScreen().findPreference("NsMode").setEnabled(true);
			
		}
		else
		{
			this.getPreferenceScreen().findPreference("NsMode").setEnabled(false);
			
		}
		this.getPreferenceScreen().findPreference("NsMode").setSummary(String.valueOf(AppSettings.m_iNsMode));
		
		if(AppSettings.m_bAgcEnable)
		{
			this.getPreferenceScreen().findPreference("AgcMode").setEnabled(true);
			
		}
		else
		{
			this.getPreferenceScreen().findPreference("AgcMode").setEnabled(false);
			
		}
		this.getPreferenceScreen().findPreference("AgcMode").setSummary(String.valueOf(AppSettings.m_iAgcMode));
		
		if(AppSettings.m_bEcEnable)
		{
			this.getPreferenceScreen().findPreference("EcMode").setEnabled(true);
			this.getPreferenceScreen().findPreference("EcAesMode").setEnabled(true);
			this.getPreferenceScreen().findPreference("EcAesAttn").setEnabled(true);
		}
		else
		{
			this.getPreferenceScreen().findPreference("EcMode").setEnabled(false);
			this.getPreferenceScreen().findPreference("EcAesMode").setEnabled(false);
			this.getPreferenceScreen().findPreference("EcAesAttn").setEnabled(false);
		}
		this.getPreferenceScreen().findPreference("VolumeScaling").setSummary(String.valueOf(AppSettings.m_fVolumeScaling));
		this.getPreferenceScreen().findPreference("EcMode").setSummary(String.valueOf(AppSettings.m_iEcMode));
		this.getPreferenceScreen().findPreference("EcAesMode").setSummary(String.valueOf(AppSettings.m_iEcAesMode));
		this.getPreferenceScreen().findPreference("EcAesAttn").setSummary(String.valueOf(AppSettings.m_iEcAesAttn));
		this.getPreferenceScreen().findPreference("AECMMode").setSummary(String.valueOf(AppSettings.m_iAECMMode));
		this.getPreferenceScreen().findPreference("ScreenMaxCallLog").setSummary(String.valueOf(AppSettings.m_iScreenMaxCallLog));
		this.getPreferenceScreen().findPreference("ScreenMaxContacts").setSummary(String.valueOf(AppSettings.m_iScreenMaxContacts));
		this.getPreferenceScreen().findPreference("ScreenMaxSMSBox").setSummary(String.valueOf(AppSettings.m_iScreenMaxSMSBox));

	
		fillString("DtmfType", "E_INFO", R.array.dtmftype_values,
				R.array.dtmftype_display_values);
		
		fillString("EarpieceGain", "102", 
				R.array.eargain_values,
				R.array.eargain_display_values);

		// Only the default differs on this device model ("51" instead of "204"); it applies only
		// when no MicrophoneGain value is stored.
		if(Build.MODEL.equalsIgnoreCase("IM-A830K") == true )
		{
			fillString("MicrophoneGain", "51", 
					R.array.eargain_values,
					R.array.eargain_display_values);
		}
		else
		{
			fillString("MicrophoneGain", "204", 
					R.array.eargain_values,
					R.array.eargain_display_values);
		}
		fillString("HeadsetGain", "102", 
				R.array.eargain_values,
				R.array.eargain_display_values);

		fillString("HeadsetMic", "102", 
				R.array.eargain_values,
				R.array.eargain_display_values);				


		fillString("CodecSeq", "18", 
				R.array.codecseq_values,
				R.array.codecseq_display_values);
		
       	// The cast requires LocalIPAddress to be declared as a PreferenceScreen in the layout, or
       	// a ClassCastException is thrown.
       	PreferenceScreen DeviceLocalIPAddress = (PreferenceScreen) this.getPreferenceScreen().findPreference("LocalIPAddress");
       	DeviceLocalIPAddress.setSummary(m_clsSetup.getLocalIpAddress());
       	
		// ServerInfo keeps its layout summary until the SIP stack and its server info exist.
		if(Receiver.mSipStack != null && Receiver.mSipStack.m_clsSetup != null && Receiver.mSipStack.m_clsSetup.m_clsServerInfo != null)
		{
	       	PreferenceScreen DeviceServerInfo = (PreferenceScreen) this.getPreferenceScreen().findPreference("ServerInfo");
	       	DeviceServerInfo.setSummary(Receiver.mSipStack.m_clsSetup.m_clsServerInfo.m_strModelName);
		}
    }
    
    /** Register the shared preference change listener */
    @Override
    public void onResume() {
      super.onResume();
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }      
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }  	

	private void setDefaultValues() {
		// The file name and mode are set on the manager before reload() so the re-inflated entries
		// read and write this file; the logs compare it with the default preferences.
		settings = this.getSharedPreferences(AppSettings.STRSettingsName, MODE_PRIVATE);
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesName(AppSettings.STRSettingsName);
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		Log.v(TAG, "getPreferenceScreen().getPreferenceManager().getSharedPreferencesName=" + getPreferenceScreen().getPreferenceManager().getSharedPreferencesName());
		Log.v(TAG, "PreferenceManager.getSharedPreferencesName=" + PreferenceManager.getDefaultSharedPreferences(this).getString("SipServerIp", ""));
		
		Log.v(TAG, "SipServerIp=" +  settings.getString("SipServerIp", ""));
		Log.v(TAG, "SipServerIp2 =" +  settings.getString("SipServerPort", ""));
		reload();
		updateSummaries();
	}
	
	private void setSettingsTitle() {
		// With a user id, the profile title is formatted with it; an empty id falls back to the
		// plain title.
		if (!m_clsSetup.m_strUserId.equals(""))
			this.setTitle(this.getString(R.string.settings_profile_title, m_clsSetup.m_strUserId));
		else
			this.setTitle(this.getString(R.string.settings_title));

	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.v(TAG, "onClick() 1");

		// Saves the settings, then applies them to the running SIP stack right away.
		m_clsSetup.SetSetting();
	
		
		m_clsSetup.UpdateSipStackSetup();
	}    

    /** Called when the activity is closed. */
    @Override
    public void onDestroy() {
      super.onDestroy();
      Log.v(TAG, "onDestory()");
      // Unregistered before saving, so any preference writes made from here on don't call
      // updateSummaries on a page that is closing.
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

      m_clsSetup.SetSetting();

      // A re-registration change shows a toast and calls prepareHandle before sending "restart".
      // Otherwise the new setup is only pushed to the SIP stack.
      if(m_bNeedReregister)
      	{
		  Receiver.getInstance().displayToast(R.string.message_restart, Toast.LENGTH_SHORT);

	      Receiver.getInstance().prepareHandle();
		 Receiver.getInstance().sendMessage("restart", "");
    	}

      else
      {
       m_clsSetup.UpdateSipStackSetup();
      }

	  
      // Subscribes again with 0 only when an engine exists.
      if (Receiver.getInstance().engine() != null)
	  	Receiver.getInstance().engine().ExecuteSubscribe(0);

      // Restores notifications and clears the published page before the main screen is asked to
      // refresh.
      AppSettings.m_bReceiveNotify = true;
      AppSettings.mPreferenceScreen = null;
      Receiver.getInstance().sendMessage("MainReflash", "MainReflash");

    }    

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) 
	{
		// Only a true result is copied, so a later change that does not need re-registration
		// cannot clear the flag.
		boolean bNeedReregister = m_clsSetup.sharedPreferenceChanged(sharedPreferences, key);

		if(bNeedReregister)
			m_bNeedReregister = true;

		// Re-run after every change so enabled states that depend on other keys, such as TLS on
		// transport or prefix codes on access code, follow the new value.
		updateSummaries();
		Log.v(TAG, "onSharedPreferenceChanged");
	} 

}
