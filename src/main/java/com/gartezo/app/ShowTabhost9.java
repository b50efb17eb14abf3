package com.gartezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens GartezoApp with InitialTab 9 and finishes itself. SINGLE_TOP reuses a GartezoApp already
 * on top.
 */
public class ShowTabhost9 extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent query_intent = new Intent();
        query_intent.setClass(this, GartezoApp.class);
        query_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        query_intent.putExtra("InitialTab", 9);
        this.startActivity(query_intent);
        finish();
	}

}
