/*
 * Loads ten prefix codes from the shared settings keys setPrefix_Code0 to setPrefix_Code9, each
 * defaulting to an empty string, into the static list mPrefixcode that every instance shares.
 */
package com.gartezo.app;

import android.content.SharedPreferences;
import android.util.Log;

import com.gartezo.app.settings.AppSettings;

import java.util.ArrayList;

public class PrefixCode {
	public static String TAG = "PrefixCode";
	public static  class Prefix_code {
		public String NUM = new String();
		Prefix_code(String num){
			NUM = num;		
		}
	}
	
	/**
	 * Shared by all instances; each getPrefix_Code call inserts at indexes 0 to 9, so a second
	 * call leaves 20 entries with the newest ten first.
	 */
	public static ArrayList<Prefix_code> mPrefixcode = new ArrayList<Prefix_code>();
	/**
	 * Read once when the instance is created.
	 */
	public SharedPreferences prefer = AppSettings.mSettings;

	public void getPrefix_Code(){
		
		mPrefixcode.add(0, new Prefix_code( prefer.getString("setPrefix_Code0", "")));
		Log.i(TAG, "mAccesscode = " + mPrefixcode.get(0).NUM);
		mPrefixcode.add(1, new Prefix_code( prefer.getString("setPrefix_Code1", "")));
		mPrefixcode.add(2, new Prefix_code( prefer.getString("setPrefix_Code2", "")));
		mPrefixcode.add(3, new Prefix_code( prefer.getString("setPrefix_Code3", "")));
		mPrefixcode.add(4, new Prefix_code( prefer.getString("setPrefix_Code4", "")));
		mPrefixcode.add(5, new Prefix_code( prefer.getString("setPrefix_Code5", "")));
		mPrefixcode.add(6, new Prefix_code( prefer.getString("setPrefix_Code6", "")));
		mPrefixcode.add(7, new Prefix_code( prefer.getString("setPrefix_Code7", "")));
		mPrefixcode.add(8, new Prefix_code( prefer.getString("setPrefix_Code8", "")));
		mPrefixcode.add(9, new Prefix_code( prefer.getString("setPrefix_Code9", "")));
	}
}
