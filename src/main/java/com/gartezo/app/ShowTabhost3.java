package com.gartezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gartezo.database.GartezoDbAdapter;

/**
 * Resets the SMS box select type and sets m_bChangedSMSBox before opening GartezoApp on tab 3,
 * then finishes itself.
 */
public class ShowTabhost3 extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GartezoApp.m_iSMSBoxSelectType = 0;
		GartezoDbAdapter.m_bChangedSMSBox = true;
		Intent query_intent = new Intent();
        query_intent.setClass(this, GartezoApp.class);
        query_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        query_intent.putExtra("InitialTab", 3);
        this.startActivity(query_intent);
        finish();
	}

}
