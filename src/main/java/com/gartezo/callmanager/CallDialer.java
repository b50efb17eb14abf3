/*
 * Shows the calldialer layout as an activity screen and adds no behaviour of its own.
 */
package com.gartezo.callmanager;

import android.app.Activity;
import android.os.Bundle;

import com.gartezo.app.R;

public class CallDialer extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calldialer);
	}
}
