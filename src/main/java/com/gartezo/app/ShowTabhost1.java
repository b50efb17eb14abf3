package com.gartezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gartezo.database.GartezoDbAdapter;

/**
 * Resets the call log select type and sets m_bChangedCallLog2 before opening GartezoApp on tab 1,
 * then finishes itself.
 */
public class ShowTabhost1 extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GartezoApp.m_iCallLogSelectType = 0;
		GartezoDbAdapter.m_bChangedCallLog2 = true;
		Intent query_intent = new Intent();
        query_intent.setClass(this, GartezoApp.class);
        query_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        query_intent.putExtra("InitialTab", 1);
        this.startActivity(query_intent);
        finish();
	}

}
