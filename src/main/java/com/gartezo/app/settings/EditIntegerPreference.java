/*
 * A text preference for an integer, limited to a range parsed from a "min ~ max" hint. For the
 * three screen-limit keys, the minimum is replaced by the current row count in the database.
 * setText clamps the entry, normalises it through Integer, persists it and shows it as the
 * summary. A toast names the range whenever the entry was empty or clamped.
 */
package com.gartezo.app.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.Toast;

import com.gartezo.common.ToastPlayer;
import com.gartezo.database.DatabaseManager;

public class EditIntegerPreference extends EditTextPreference {
	private static final String TAG = "EditIntegerPreference";
	private InputFilter[] mFilter = null;
	/**
	 * -1 means "no bound". Clamping needs both bounds to differ from -1, so a screen-limit key
	 * whose hint gives no range still skips clamping even though its minimum came from the
	 * database.
	 */
	int m_iMin = -1;
	int m_iMax = -1;
	public EditIntegerPreference(Context context) {
		super(context);
		InitFilter();
	}

	public EditIntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitFilter();
	}

	public EditIntegerPreference(Context context, AttributeSet attrs, int defStyle) {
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
		if(text.length()==0) { text = "0"; bOverLimit = true; }
		
		if ( (m_iMin != -1) && (m_iMax != -1) ){
			// Comparisons are made on a double. With range 10 ~ 500, "5" becomes "10" and "900"
			// becomes "500", each with a toast.
			if(Double.parseDouble(text) < m_iMin) { text = String.valueOf(m_iMin); bOverLimit = true; } 
			else if (Double.parseDouble(text) > m_iMax) { text = String.valueOf(m_iMax);bOverLimit = true; }
		}
		if ( bOverLimit == true ){
			ToastPlayer toastPlayer = new ToastPlayer(getContext());
			String strHint = String.valueOf(m_iMin) + " ~ " + String.valueOf(m_iMax);
			toastPlayer.displayToast(strHint, Toast.LENGTH_SHORT);
		}
		// Integer.valueOf strips leading zeros, so "0042" is stored as "42". It throws for text
		// that is not an integer, such as "2.5" inside the range.
		text = String.valueOf(Integer.valueOf(text));
		getSharedPreferences().edit().putString(getKey(), text);
		persistString(text);
		 
		setSummary(text);
		notifyChanged();
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue)
			getEditText().setText(getText());
		else
			super.onSetInitialValue(restoreValue, defaultValue);
	}

	private void InitFilter() {
		// The hint holds the allowed range as "min ~ max"
		String strNewHint;
		// Integer.valueOf throws if either side of the "~" is not an integer after trimming.
		String[]	strLimit = String.valueOf(getEditText().getHint()).split("~");
		if ( strLimit != null && strLimit.length == 2 ){
			m_iMin = Integer.valueOf(strLimit[0].trim());
			m_iMax = Integer.valueOf(strLimit[1].trim());
		}
		
		// Screen limits may not drop below the number of stored entries
		if ( "ScreenMaxCallLog".equalsIgnoreCase(this.getKey()) == true ) { 
			// The database count replaces the hint's minimum. With 120 stored calls and hint "50 ~
			// 1000", the range becomes 120 ~ 1000.
			m_iMin = DatabaseManager.engine(null).getCountCalls();
		}
		else if ( "ScreenMaxContacts".equalsIgnoreCase(this.getKey()) == true ) { 
			m_iMin = DatabaseManager.engine(null).getCountContacts();
		}
		else if ( "ScreenMaxSMSBox".equalsIgnoreCase(this.getKey()) == true ) { 
			m_iMin = DatabaseManager.engine(null).getCountSMS(0, 0);
		}
		
		strNewHint = String.valueOf(m_iMin)+ " ~ " +String.valueOf(m_iMax);
		getEditText().setHint(strNewHint);
		// The final range is shown both as the field hint and after the dialog title.
		setDialogMessage(getDialogTitle() + " ("+strNewHint+")");
	}

}
