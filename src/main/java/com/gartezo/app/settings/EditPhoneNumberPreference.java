/*
 * A text preference whose edit field uses the phone keypad and accepts at most 32 characters. Only
 * digits, "#", "*" and "+" are allowed. Storage and the dialog are left to EditTextPreference.
 */
package com.gartezo.app.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;

public class EditPhoneNumberPreference extends EditTextPreference {
	private static final String TAG = "EditPhoneNumberPreference";
	private InputFilter[] mFilter = null;
	public EditPhoneNumberPreference(Context context) {
		super(context);
		InitFilter();
	}

	public EditPhoneNumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitFilter();
	}

	public EditPhoneNumberPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitFilter();
	}

	private void InitFilter() {
		String strAvalible = "0123456789#*+";
		mFilter = new InputFilter[2];
		mFilter[0] = new InputFilter.LengthFilter(32);
		// Each inserted span is rebuilt from its allowed characters, so pasting "+12 (34) 56"
		// leaves "+123456". A span with none of them is dropped.
		mFilter[1] = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String returnChar = "";
				for (int i = start; i < end; i++) {
					if (strAvalible.indexOf(source.charAt(i)) >= 0)
						returnChar = returnChar + source.charAt(i);
				}
				return returnChar;
			}
		};
		// The filters are applied after the input type, so on-screen keyboard characters outside
		// the allowed set are still removed.
		getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		getEditText().setFilters(mFilter);
	}	
}
