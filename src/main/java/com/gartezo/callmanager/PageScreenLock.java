/*
 * Activity shown over the keyguard that turns and keeps the screen on. Every launch or new intent
 * carries an iLock extra; a value of 0, which is also the default when the extra is absent, closes
 * the screen at once. The activity registers itself with Receiver as the ScreenLockStateEvent
 * target and sets m_bShowLockScreen; onDestroy undoes both. A "finish" event from Receiver closes
 * it the same way as iLock 0, and the activity also finishes whenever it is paused.
 */
package com.gartezo.callmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import com.gartezo.app.R;
import com.gartezo.common.ScreenLockStateEvent;

public class PageScreenLock extends Activity implements ScreenLockStateEvent{
	
	private ScreenLockManager m_clsScreenLockManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenlock);
		
		int iLock = getIntent().getIntExtra("iLock", 0);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		Receiver.getInstance().defineScreenLockStateEvent(this);
		
		Receiver.getInstance().m_bShowLockScreen = true;
		
		if(iLock == 0)
			finishActivity();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Receiver.getInstance().m_bShowLockScreen = false;
		Receiver.getInstance().defineScreenLockStateEvent(null);
		releaseUnlock();
	}

	private void getUnlock() {
	}
	
	private void releaseUnlock(){
		if (m_clsScreenLockManager != null) {
			m_clsScreenLockManager.releaseUnlock();
			m_clsScreenLockManager = null;
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		getUnlock();
	}

	@Override
	public void onResume() {
		super.onResume();
		getUnlock();
	}

	@Override
	public void onStop() {
		super.onStop();
		releaseUnlock();
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseUnlock();
		finish();
	}	

	@Override
	public void onNewIntent(Intent newIntent) {
		int iLock = newIntent.getIntExtra("iLock", 0);
		
		if(iLock == 0)
			finishActivity();
	}
	
	private void finishActivity()
	{
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// ON_AFTER_RELEASE resets the user-activity timer on release, so the screen stays lit for
		// a while after this activity finishes.
		PowerManager.WakeLock wakeLock = pm.newWakeLock
            (PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
             "Gartezo.full_wake_lock");
        wakeLock.acquire();
        wakeLock.release();
        
        finish();
	}

	@Override
	public void setStateEvent(int port, String data) {
		// Only the exact string "finish" closes the screen; the port and any other data are
		// ignored.
		if(data.equals("finish"))
		{
			finishActivity();
		}
	}
	
}
