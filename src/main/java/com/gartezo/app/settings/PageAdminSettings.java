/*
 * Shows the administrator settings page and binds it to the named private preferences file from
 * AppSettings instead of the default file. onCreate inflates the layout, fetches the AppSettings
 * object from Receiver, rebinds the preference manager to that file and re-inflates the screen so
 * every entry reads and writes it. While the page is visible, each preference change goes to
 * AppSettings.sharedPreferenceChanged, and then the title and summaries are refreshed. The dialog
 * click handler writes the in-memory ShowSIPLog flag back to the same file.
 */
package com.gartezo.app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.gartezo.app.R;
import com.gartezo.callmanager.Receiver;

public class PageAdminSettings
extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnClickListener
{
	private static final String TAG = "PageAdminSettings";
	/**
	 * Static, so it is shared by every instance; set in setDefaultValues and used by onClick,
	 * which relies on onCreate having run first.
	 */
	private static SharedPreferences settings = null;
	private AppSettings m_clsSetup;
	
	 private DialogInterface.OnClickListener profileOnClick =
	        new DialogInterface.OnClickListener() {
	    	
	        @Override public void onClick(DialogInterface dialog, int whichItem) {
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
        // The first inflate is needed so getPreferenceScreen() is non-null when setDefaultValues
        // reaches the preference manager.
        addPreferencesFromResource(R.layout.preferences_admin);
        
    	m_clsSetup = Receiver.getInstance().getAppSetting(this);  
    	
        setDefaultValues();
        setSettingsTitle();
        
    }	

	/**
	 * Dropping the screen and inflating again makes the new preferences bind to the file name and
	 * mode set on the manager; the screen built in onCreate was bound before those were set.
	 */
	void reload() {
		setPreferenceScreen(null);
		addPreferencesFromResource(R.layout.preferences_admin);

	}

    /**
     * Maps a stored value to its display label by index, so val and disp must list entries in the
     * same order. There is no break, so if several entries match, the last one wins; with no match
     * the summary is left unchanged. Example: stored "B", val {"A","B"}, disp {"Alpha","Beta"}
     * gives i = 1 and the summary "Beta".
     */
    void fill(String pref, String def, int val, int disp){
		
		//Here we load up the current summary string
		for (int i = 0; i < this.getResources().getStringArray(val).length; i++) {
			if (m_clsSetup.getString(pref, def).equals(this.getResources().getStringArray(val)[i])) {
				//Set summary from the approriate field
				this.getPreferenceScreen()
						.findPreference(pref)
						.setSummary(
								this.getResources().getStringArray(disp)[i]);
				//Found the simple summary
				
			}
		}
	}
    
    public void updateSummaries() {
		// If any link in the chain is null, the ServerInfo summary keeps its value from the
		// layout.
		if(Receiver.mSipStack != null && Receiver.mSipStack.m_clsSetup != null && Receiver.mSipStack.m_clsSetup.m_clsServerInfo != null)
		{
			this.getPreferenceScreen().findPreference("ServerInfo")
			.setSummary(Receiver.mSipStack.m_clsSetup.m_clsServerInfo.toString());      	
		}
		
    	this.getPreferenceScreen().findPreference("RestartSendTime")
    		.setSummary(String.valueOf(AppSettings.m_iRestartSendTime));      	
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
		// The name and mode must be set before reload(), otherwise the re-inflated screen stays
		// bound to the default preferences.
		settings = this.getSharedPreferences(AppSettings.STRSettingsName, MODE_PRIVATE);
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesName(AppSettings.STRSettingsName);
		getPreferenceScreen().getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		reload();
		updateSummaries();
	}
	
	private void setSettingsTitle() {
		this.setTitle(this.getString(R.string.settings_admin_title));

	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.v(TAG, "onClick()");

		// commit() writes synchronously; if the stored flag changes while the listener is
		// registered, onSharedPreferenceChanged runs as well.
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("ShowSIPLog", m_clsSetup.m_bShowSIPLog);
		editor.commit();
	
	}    

    /** Called when the activity is closed. */
    @Override
    public void onDestroy() {
      super.onDestroy();

      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }    

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) 
	{

		// The returned re-register flag is ignored on this page.
		m_clsSetup.sharedPreferenceChanged(sharedPreferences, key);

		setSettingsTitle();
		updateSummaries();
		Log.v(TAG, "onSharedPreferenceChanged");
	} 

}
