package com.gartezo.app;

import android.app.Activity;
import android.os.Bundle;

public class PageAbout extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A static screen that only shows the layout and keeps no state.
		setContentView(R.layout.pageabout);
    	}

}
