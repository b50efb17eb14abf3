/*
 * Turns the connection state and the use_3g and use_mobile preferences into a code string. The
 * use_3g branch returns 1, 2 or 4, and the other branch returns 5, 6 or 8. In each branch Wi-Fi is
 * checked before mobile data. 0 is returned when neither branch returns.
 */
package com.gartezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.gartezo.app.settings.AppSettings;

public class NetworkCheck {

	public static final String TAG = "NetworkCheck";

	// 检查网络连接方式 3G/WIFI
	public String isNetworkChecked(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
		.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

		SharedPreferences mSettings = AppSettings.getSetsettings();

		Log.i(null, "Dialer======" + mSettings.getBoolean("use_3g", true));

		boolean use_mobile = false;

		// Defaults to true. When it is false, only Wi-Fi counts as a connection.
		use_mobile = mSettings.getBoolean("use_mobile", true);
		mSettings.getString("Call_Connecttype", "");

		// A missing use_3g setting counts as true, so it leads to codes 1, 2 or 4.
		if (mSettings.getBoolean("use_3g", true)) { //使用3G

			if (cm != null) {
				Log.i(TAG, "contactivity not null");

				// Example: with Wi-Fi down, use_mobile false and mobile up, the result is still
				// "4".
				if (infoWifi.isConnected() && use_mobile == false) {
					Log.i(TAG, "=========1========(isNetworkChecked)");
					return "1";
				} else if (((infoMobile != null && infoMobile.isConnected()) ||
					 infoWifi.isConnected())&& use_mobile == true) {
					// With both Wi-Fi and mobile up, Wi-Fi wins and the result is "1".
					if (infoWifi.isConnected()){
						Log.i(TAG,
							"=========1========(isNetworkChecked Wlan_Mobile)");
						return "1";
					} else if (infoMobile.isConnected()){
						Log.i(TAG,
							"=========2========(isNetworkChecked Wlan_Mobile)");
						return "2";
					}
				} else{
					Log.i(TAG, "=========4========(isNetworkChecked)");
					return "4";
				}
			}
		}else if(mSettings.getBoolean("use_3g", true) == false){ //不使用3G

			if (cm != null) {

				// Same rules as the use_3g branch, but with codes 5, 6 and 8.
				if (infoWifi.isConnected() && use_mobile == false) {

					Log.i(TAG, "=========5========(isNetworkChecked)");
					return "5";
				} else if (((infoMobile != null && infoMobile.isConnected()) ||
					 infoWifi.isConnected())&& use_mobile == true) {

					if (infoWifi.isConnected()){
						Log.i(TAG,
							"=========5========(isNetworkChecked Wlan_Mobile)");
						return "5";
					} else if (infoMobile.isConnected()){
						Log.i(TAG,
							"=========6========(isNetworkChecked Wlan_Mobile)");
						return "6";
					}
				} else{
					Log.i(TAG, "=========8========(isNetworkChecked)");
					return "8";
				}
			}

		}
		Log.i(TAG, "error == null");
		// Reached when cm is null.
		return "0";
	}

}
