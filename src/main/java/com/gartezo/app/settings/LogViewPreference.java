/*
 * A preference row that stores no value. When clicked, it asks the Receiver singleton to show its
 * list state in the context this preference was created with.
 */
package com.gartezo.app.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.gartezo.callmanager.Receiver;

public class LogViewPreference extends Preference {
	private static final String TAG = "LogViewPreference";
	private Context mContext;
	public LogViewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		mContext = context;
	}
	public LogViewPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public LogViewPreference(Context context) {
		this(context, null);
	}
	@Override
	protected void onClick() {
		 Receiver.getInstance().showListState(mContext);
	}
}
