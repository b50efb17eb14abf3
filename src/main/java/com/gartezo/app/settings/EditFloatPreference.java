/*
 * A text preference for a decimal number, limited to a range read from the edit field's hint. On
 * construction, input is filtered to digits and "." and the bounds are parsed from a "min ~ max"
 * hint. setText clamps the entry, normalises it through Float, persists it and shows it as the
 * summary. A toast naming the range appears whenever the entry was empty, "." or clamped.
 */
package com.gartezo.app.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.Toast;

import com.gartezo.common.ToastPlayer;

public class EditFloatPreference extends EditTextPreference {
	private static final String TAG = "EditFloatPreference";
	private InputFilter[] mFilter = null;
	/**
	 * -1 means "no bound". Clamping runs only when neither bound is -1, so a hint range using -1
	 * as a bound also disables it.
	 */
	float m_fMin = -1;
	float m_fMax = -1;
	public EditFloatPreference(Context context) {
		super(context);
		InitFilter();
	}

	public EditFloatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitFilter();
	}

	public EditFloatPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitFilter();
	}

	@Override
	public String getText() {
		return getSharedPreferences().getString(getKey(), "");
	}

	@Override
	public void setText(String text) {
		boolean bOverLimit = false;
		// An empty entry, or a lone ".", is stored as 0 and still shows the range toast.
		if(text.length()==0 || text.equals(".")) { text = "0"; bOverLimit = true; }
		
		// With range 0.5 ~ 2.0, "3" becomes "2.0" and "0.1" becomes "0.5", each with a toast.
		// Input with two dots, which the filter lets through, makes parseFloat throw
		// NumberFormatException.
		if ( (m_fMin != -1) && (m_fMax != -1) ){
			if(Float.parseFloat(text) < m_fMin) { 
				text = String.valueOf(m_fMin); 
				bOverLimit = true;
			} else if (Float.parseFloat(text) > m_fMax) { 
				text = String.valueOf(m_fMax); 
				bOverLimit = true;
			}
		}
		if ( bOverLimit == true ){
			ToastPlayer toastPlayer = new ToastPlayer(getContext());
			String strHint = String.valueOf(m_fMin) + " ~ " + String.valueOf(m_fMax);
			toastPlayer.displayToast(strHint, Toast.LENGTH_SHORT);
		}
		// Normalising through Float gives a canonical form, so "007.50" is stored and shown as
		// "7.5".
		text = String.valueOf(Float.valueOf(text));
		getSharedPreferences().edit().putString(getKey(), text);
		persistString(text);
		 
		setSummary(text);
		notifyChanged();
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the stored string is copied into the edit field so the dialog opens with
		// the saved value.
		if (restoreValue)
			getEditText().setText(getText());
		else
			super.onSetInitialValue(restoreValue, defaultValue);
	}

	private void InitFilter() {
		String strAvalible = "0123456789.";
		mFilter = new InputFilter[2];
		mFilter[0] = new InputFilter.LengthFilter(32);
		// Each inserted span is rebuilt from its allowed characters only, so pasting "-1,5" yields
		// "15". An empty result drops the span.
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
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		getEditText().setFilters(mFilter);
		
		// The hint holds the allowed range as "min ~ max"
		String strNewHint;
		// Without a hint in the layout both bounds stay -1.
		String[]	strLimit = String.valueOf(getEditText().getHint()).split("~");
		if ( strLimit != null && strLimit.length == 2 ){
			m_fMin = Float.parseFloat(strLimit[0].trim());
			m_fMax = Float.parseFloat(strLimit[1].trim());
		}

		strNewHint = String.valueOf(m_fMin)+ " ~ " +String.valueOf(m_fMax);
		getEditText().setHint(strNewHint);
		// The range is appended to the dialog message, for example a title "Gain" becomes "Gain
		// (0.0 ~ 10.0)".
		setDialogMessage(getDialogTitle() + " ("+strNewHint+")");
	}

}
