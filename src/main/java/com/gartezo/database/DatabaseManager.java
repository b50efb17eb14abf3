/*
 * Holds one shared GartezoDbAdapter for the process. The adapter is created and opened on first
 * use and released by close(), and both static methods synchronize on the class.
 */
package com.gartezo.database;

import android.content.Context;
import android.util.Log;

import com.gartezo.app.GartezoApp;
import com.gartezo.callmanager.Receiver;

public class DatabaseManager {
	private static final String TAG = "DatabaseManager";

	public static GartezoDbAdapter mDatabaseAdapter = null;

	public synchronized static GartezoDbAdapter engine(Context mContext) {
		if (Receiver.getInstance().mContext == null && mContext == null
				&& GartezoApp.mContext == null) {
			return null;
		}
		Context context = null;
		// Context priority is Receiver's context, then the argument, then GartezoApp's; null is
		// returned only when all three are null.
		if (Receiver.getInstance().mContext != null) {
			context = Receiver.getInstance().mContext;
		} else if (mContext != null) {
			context = mContext;
		} else if (GartezoApp.mContext != null) {
			context = GartezoApp.mContext;
		}

		// The context matters only at creation. Later calls get the existing adapter whatever
		// context they pass.
		if (mDatabaseAdapter == null) {
			mDatabaseAdapter = new GartezoDbAdapter(context);
			mDatabaseAdapter.open();
		}
		return mDatabaseAdapter;

	}

	public synchronized static void close() {
		Log.v(TAG, "close()");
		if (mDatabaseAdapter != null) {
			mDatabaseAdapter.close();
			// Clearing the field lets the next engine call open a fresh adapter.
			mDatabaseAdapter = null;
			Log.v(TAG, "close() mDatabaseAdapter.close()");
		}
	}
}
