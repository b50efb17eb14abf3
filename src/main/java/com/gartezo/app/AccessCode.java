/*
 * Reads the saved access code from the shared app preferences and inserts it at the front of a
 * static list that all instances share.
 */
package com.gartezo.app;

import android.content.SharedPreferences;
import android.util.Log;

import com.gartezo.app.settings.AppSettings;

import java.util.ArrayList;

public class AccessCode {

	public static String TAG = "AccessCode";

	/**
	 * Read from AppSettings.mSettings when the object is created.
	 */
	public SharedPreferences prefer = AppSettings.mSettings;

	public static ArrayList<Access_code> mAccesscode = new ArrayList<Access_code>();

	public static class Access_code {

		public String NUM = new String();

		Access_code(String num) {
			NUM = num;
		}

	}

	public void getAccess_Code() {

		// Each call inserts at index 0 and shifts older entries right. A missing key gives an
		// empty code.
		mAccesscode.add(0, new Access_code(prefer.getString("setAccess_Code0",
				"")));

		Log.i(TAG, "mAccesscode = " + mAccesscode.get(0).NUM);

	}

}
