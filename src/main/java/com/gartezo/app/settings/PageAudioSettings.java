/*
 * Shows the audio preference screen and keeps its display and the call engine in step with stored
 * settings. onCreate inflates the screen, binds its PreferenceManager to the private preference
 * file named by AppSettings.STRSettingsName, re-inflates, and fills every summary from AppSettings
 * static fields and from the stored gain values. The change listener is registered in onResume and
 * removed in onPause and onDestroy. While registered, each edit goes to AppSettings, the summaries
 * are redrawn, and Receiver pushes the audio parameters. Settings are saved through SetSetting
 * when a dialog button is clicked and when the screen is destroyed.
 */
package com.gartezo.app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gartezo.app.R;
import com.gartezo.callmanager.Receiver;

public class PageAudioSettings  extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnClickListener {
	
	private final String TAG = "PageAudioSettings";

	private AppSettings m_clsSetup = null;
	/**
	 * Static, so it is shared by every instance of this screen; setDefaultValues reassigns it each
	 * time it runs.
	 */
	private static SharedPreferences settings = null;
	public boolean m_bNeedReregister = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences_audio);
        
       
    	// Must be set before setDefaultValues, because updateSummaries reaches fillString, which
    	// reads stored values through m_clsSetup.
    	m_clsSetup = Receiver.getInstance().getAppSetting(PageAudioSettings.this);
    	
    	setDefaultValues();   
    	
    	setSettingsTitle();
    	
    	int iMicVolume = Receiver.m_clsGipsFactory.GIPSVE_GetMicVolume();
    	Log.v(TAG, "Get MicVolume="+iMicVolume);
    	
    	// The logged value is the return code of the set call, not the resulting volume.
    	int iRet = Receiver.m_clsGipsFactory.GIPSVE_SetMicVolume(255);
    	Log.v(TAG, "Set MicVolume="+iRet);
       	
    }
    
    
    void reload() {
    	// Dropping the screen and inflating it again creates the preferences anew, so they pick up
    	// the file name and mode set on the manager in setDefaultValues.
    	setPreferenceScreen(null);
    	addPreferencesFromResource(R.layout.preferences_audio);
    }
    
    
    private DialogInterface.OnClickListener profileOnClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int whichItem) {
        	
    		Log.v(TAG, "onClick() 2");
    		   	
        	// setDefaultValues already reloads and refreshes the summaries; the calls after it
        	// repeat those steps once more.
        	setDefaultValues();
        	
        	setSettingsTitle();
        	
        	reload();

        	updateSummaries();
        }
    };
    
    
    private void setDefaultValues() {
    	
    	// getPreferenceScreen() must already be non-null here, which holds because onCreate
    	// inflates the layout before calling this.
    	settings = getSharedPreferences(AppSettings.STRSettingsName, Context.MODE_PRIVATE);
    	
    	getPreferenceScreen().getPreferenceManager().setSharedPreferencesName(AppSettings.STRSettingsName);
    	
    	getPreferenceScreen().getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
    	
    	Log.v(TAG, "getPreferenceScreen().getPreferenceManager().getSharedPreferencesName="+getPreferenceScreen().getPreferenceManager().getSharedPreferencesName());
    	
    	Log.v(TAG, "PreferenceManager.getSharedPreferencesName="+PreferenceManager.getDefaultSharedPreferences(this).getString("SipServerIp", ""));
    	
    	Log.v(TAG, "SipServerIp="+settings.getString("SipServerIp", ""));
    	    
    	// Reloading after the name and mode are set is what makes the screen read and write the
    	// named file rather than the default one.
    	reload();   
    	
    	updateSummaries();
    }
    
    private DialogInterface.OnClickListener deleteOkButtonClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
        }
    };

    private void setSettingsTitle() {
        setTitle(getString(R.string.settings_a_options));
 
    }

    /**
     * Looks up the stored value of pref (or def if absent) in the string array val and shows the
     * entry at the same index of disp as the summary. Both arrays must be parallel: if "102" sits
     * at index 3 of eargain_values, the summary becomes eargain_display_values[3]. When nothing
     * matches, the summary is left unchanged.
     */
    void fillString(String pref, String def, int val, int disp)
    {
    	for (int i=0; i<getResources().getStringArray(val).length; i++)
    	{
    		if (m_clsSetup.getString(pref, def).equals(getResources().getStringArray(val)[i]))
    		{
            	getPreferenceScreen().findPreference(pref).setSummary(getResources().getStringArray(disp)[i]);
            	
            	Log.v(TAG, "fillString("+pref+", "+def+", "+m_clsSetup.getString(pref, def)+", "+getResources().getStringArray(disp)[i]+")");
            	
            	break;
    		}
    	}
    }
    
    public void updateSummaries()
    {

       	// Each feature flag enables or greys out its sub-options, but the summaries below are
       	// written either way, so disabled rows still show their current numbers.
       	if (AppSettings.m_bVadEnable)
        {
        	getPreferenceScreen().findPreference("VadMode").setEnabled(true);
        	getPreferenceScreen().findPreference("VadDisableDtx").setEnabled(true);        			
        }
        else
        {
        	getPreferenceScreen().findPreference("VadMode").setEnabled(false);
        	getPreferenceScreen().findPreference("VadDisableDtx").setEnabled(false);
        }
       	getPreferenceScreen().findPreference("VadMode").setSummary(String.valueOf(AppSettings.m_iVadMode));
        
        
       	if (AppSettings.m_bNsEnable)
        {
        	getPreferenceScreen().findPreference("NsMode").setEnabled(true);
        }
        else
        {
        	getPreferenceScreen().findPreference("NsMode").setEnabled(false);
        }
       	getPreferenceScreen().findPreference("NsMode").setSummary(String.valueOf(AppSettings.m_iNsMode));
        
       	
       	if (AppSettings.m_bAgcEnable)
        {
        	getPreferenceScreen().findPreference("AgcMode").setEnabled(true);
        }
        else
        {
        	getPreferenceScreen().findPreference("AgcMode").setEnabled(false);
        }
       	getPreferenceScreen().findPreference("AgcMode").setSummary(String.valueOf(AppSettings.m_iAgcMode));
        
        
        if (AppSettings.m_bEcEnable)
        {
        	getPreferenceScreen().findPreference("EcMode").setEnabled(true);
        	getPreferenceScreen().findPreference("EcAesMode").setEnabled(true);
        	getPreferenceScreen().findPreference("EcAesAttn").setEnabled(true);
        	
        }
        else
        {
        	getPreferenceScreen().findPreference("EcMode").setEnabled(false);
        	getPreferenceScreen().findPreference("EcAesMode").setEnabled(false);
        	getPreferenceScreen().findPreference("EcAesAttn").setEnabled(false);
        }
       	getPreferenceScreen().findPreference("EcMode").setSummary(String.valueOf(AppSettings.m_iEcMode));
       	getPreferenceScreen().findPreference("EcAesMode").setSummary(String.valueOf(AppSettings.m_iEcAesMode));
       	getPreferenceScreen().findPreference("EcAesAttn").setSummary(String.valueOf(AppSettings.m_iEcAesAttn));
       	
        getPreferenceScreen().findPreference("AECMMode").setSummary(String.valueOf(AppSettings.m_iAECMMode));     	  
       	
        getPreferenceScreen().findPreference("VolumeScaling").setSummary(String.valueOf(AppSettings.m_fVolumeScaling));        	
    	  
    	fillString("EarpieceGain", "102", R.array.eargain_values,  R.array.eargain_display_values);
    	
        // On this one model the microphone gain falls back to "51" when nothing is stored; all
        // other devices fall back to "204".
        if (Build.MODEL.equalsIgnoreCase("IM-A830K"))
        {
        	fillString("MicrophoneGain", "51", R.array.eargain_values,  R.array.eargain_display_values);
        }
        else
        {
        	fillString("MicrophoneGain", "204", R.array.eargain_values,  R.array.eargain_display_values);
        }
        
    	fillString("HeadsetGain", "102", R.array.eargain_values,  R.array.eargain_display_values);  
    	
    	fillString("HeadsetMic", "102", R.array.eargain_values,  R.array.eargain_display_values);        
    }
    
    
    @Override
    public void onResume() 
    {
        super.onResume();
        // Registered here and removed in onPause, so edits made while the screen is not in front
        // do not reach this listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		Log.v(TAG, "onClick() 1");

		// Saves the current settings whenever any dialog using this activity as its listener is
		// clicked, whatever the button.
		m_clsSetup.SetSetting();
	}

	@Override
	public void onDestroy() {
	      super.onDestroy();
	      // Unregisters again in case onPause did not run, then saves the settings as the screen
	      // goes away.
	      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		  m_clsSetup.SetSetting(); 
	}
	
	
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {  
        // Recording is switched on or off straight from the boolean, without going through
        // AppSettings or SetAudioParam.
        if (key.equals("RecordToWave"))
        {
        	boolean bStart = sharedPreferences.getBoolean(key, false);
        	Receiver.getInstance().RecordToFile(bStart, 0);
        }
        else
        {
    		// AppSettings handles the key first, so updateSummaries and SetAudioParam run after it
    		// has processed the change.
    		m_clsSetup.sharedPreferenceChanged(sharedPreferences, key);
        
    		updateSummaries();
    		
        	Receiver.getInstance().SetAudioParam();
        	
        	Log.v(TAG, "onSharedPreferenceChanged");
        }
    }    
}
