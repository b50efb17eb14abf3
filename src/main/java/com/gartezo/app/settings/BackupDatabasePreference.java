/*
 * A preference row that starts the BackupDatabase activity for a result when clicked. It
 * recognises that result by its request code. It stores no value of its own: the initial-value
 * hook is empty, and the default value is only read from XML as a string.
 */
package com.gartezo.app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.gartezo.database.BackupDatabase;

public class BackupDatabasePreference extends Preference implements PreferenceManager.OnActivityResultListener {
	private static final String TAG = "SipRingtonePreference";
	/**
	 * This request code links the result delivered to onActivityResult back to this preference's
	 * launch.
	 */
	private final int mRequestCode = 100;
	private Context mContext;
	public BackupDatabasePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public BackupDatabasePreference(Context context) {
		this(context, null);
	}

	public BackupDatabasePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onClick() {
		Intent intent = new Intent();
	    intent.setClass(mContext, BackupDatabase.class);
	    ((Activity)mContext).startActivityForResult(intent, mRequestCode);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

	}
	
	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager){
		super.onAttachedToHierarchy(preferenceManager);
	}

	/**
	 * Returns true, claiming the result, only for request code 100; the result code and data are
	 * not examined.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) { 
		Log.v(TAG, "onActivityResult()");
		if ( requestCode == mRequestCode ){
			return true;
		}
		return false;
	} 
}
