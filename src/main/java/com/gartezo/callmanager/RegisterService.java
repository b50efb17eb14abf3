/*
 * Background service that, on first creation, registers the shared Receiver for connectivity,
 * phone-state, dock, headset, screen and Wi-Fi broadcasts, then initialises the database and call
 * engine and restores settings. The static bRegistered flag keeps any later creation from
 * repeating that setup until onDestroy clears it. Each start command schedules OneShotAlarm2,
 * which starts or stops this service again. onDestroy tears things down in order: SIP stack,
 * receiver, ringtone, Receiver, database, and finally the Receiver singleton itself.
 */
package com.gartezo.callmanager;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.gartezo.database.DatabaseManager;

public class RegisterService extends Service {

   /**
    * Tag for outputting diagnostics.
    */
   public static final String TAG = "RegisterService";

   /**
    * Static, so it outlives a single service instance; it is set only after the receiver and
    * engine are in place.
    */
   public static boolean bRegistered = false;

   // Whether this instance registered the receiver: onCreate returns before that while bRegistered
   // is set or the app is closing, and onDestroy unregisters only what was registered.
   private boolean m_bReceiverRegistered = false;

   @Override
   public void onCreate() {
      super.onCreate();
      
      if (bRegistered || Receiver.m_bTobeClose)
         return;
      
      // An existing context is kept, so the service's own context is used only when none was set
      // before.
      if(Receiver.getInstance().mContext == null)
      {
         Receiver.getInstance().mContext = this;
      }
      DatabaseManager.engine(this);
      {
         IntentFilter intentfilter = new IntentFilter();
         intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
         intentfilter.addAction("android.intent.action.PHONE_STATE");
         intentfilter.addAction(Intent.ACTION_DOCK_EVENT);
         intentfilter.addAction(Intent.ACTION_HEADSET_PLUG);
         intentfilter.addAction(Intent.ACTION_USER_PRESENT);
         intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
         intentfilter.addAction(Intent.ACTION_SCREEN_ON);
         intentfilter.addAction("vpn.connectivity");
         intentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
         registerReceiver(Receiver.getInstance(), intentfilter);
         m_bReceiverRegistered = true;
      
         Receiver.getInstance().engine(this);
      
         bRegistered = true;
      
         Log.i(TAG, "born = RestoreSetting");
         Receiver.getInstance().RestoreSetting();
      }
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
      
      Log.v(TAG, "RegisterService onDestroy 1");
      
      if (Receiver.getInstance().engine() != null && Receiver.getInstance().engine().m_clsSipStack != null) {
    	 Log.v(TAG, "RegisterService onDestroy Not Null");
         Receiver.getInstance().engine().m_clsSipStack.Stop();
      }
      
      Log.v(TAG, "RegisterService onDestroy 2");
      
      if (m_bReceiverRegistered)
         unregisterReceiver(Receiver.getInstance());
      
      Receiver.getInstance().stopRingtone();
      
      // Receiver and the database are shut down before destroyInstance discards the singleton,
      // because they are still reached through getInstance().
      Receiver.getInstance().stopReceiver(this);

      DatabaseManager.close();

      Receiver.destroyInstance();
      
      Log.v(TAG, "RegisterService onDestroy 3");

      bRegistered = false;
   }

   @Override
   public IBinder onBind(Intent arg0) {
      return null;
   }
   
   @Override
   public void onStart(Intent intent, int startId) {
      super.onStart(intent, startId);

      // The alarm delay comes from the SIP setup's register timeout, or is 30 when the stack or
      // its setup is not yet available.
      if (Receiver.getInstance().mSipStack != null
            && Receiver.getInstance().mSipStack.m_clsSetup != null) {
    	  Receiver.getInstance().alarm(Receiver.getInstance().mSipStack.m_clsSetup.m_iRegisterTimeout,
                  OneShotAlarm2.class);
      } else
    	  Receiver.getInstance().alarm(30, OneShotAlarm2.class);
   }
}
