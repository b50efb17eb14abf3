/*
 * Alarm receiver that starts or stops RegisterService according to the network-use preferences,
 * and does nothing once the app is flagged for closing.
 */
package com.gartezo.callmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class OneShotAlarm2 extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("SipUA:", "alarm2");
		
		// Returning here keeps a late alarm from starting the service again after shutdown has
		// been flagged.
		if(Receiver.m_bTobeClose)
		{
			return;
		}
		
		// Both use_wlan and use_mobile default to true, so the service is stopped only when both
		// are explicitly false, and only while m_bLogin is set.
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_wlan", true) == false && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_mobile", true) == false)
		{
			Log.v("OneShotAlarm2",
			"onReceive() stopService()");
			if(Receiver.m_bLogin)
			{
				context.stopService(new Intent(context, RegisterService.class));
			}
		}
		else
		{
			Log.v("OneShotAlarm2",
			"onReceive() startService()");
			context.startService(new Intent(context, RegisterService.class));
		}
	}
}
