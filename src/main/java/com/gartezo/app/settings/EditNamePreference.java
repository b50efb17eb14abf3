/*
 * A text preference whose edit field takes plain text of at most 32 characters. The length filter
 * cuts longer typed or pasted input. Storage and the dialog are left to EditTextPreference.
 */
package com.gartezo.app.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

public class EditNamePreference extends EditTextPreference {
	private static final String TAG = "EditNamePreference";
	private InputFilter[] mFilter = null;
	public EditNamePreference(Context context) {
		super(context);
		InitFilter();
	}

	public EditNamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitFilter();
	}

	public EditNamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitFilter();
	}

	private void InitFilter() {
		mFilter = new InputFilter[1];
		mFilter[0] = new InputFilter.LengthFilter(32);
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		getEditText().setFilters(mFilter);
	}	
}
