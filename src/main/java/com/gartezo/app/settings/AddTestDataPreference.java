/*
 * When the preference is clicked, generated entries are added to the SMS box, call log and
 * contacts tables. Each table stops at its screen maximum from AppSettings. The inserts run on a
 * worker thread, and the list state is then shown from the UI thread, so the hosting context must
 * be an Activity.
 */
package com.gartezo.app.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.gartezo.callmanager.Receiver;
import com.gartezo.database.DatabaseManager;

import java.util.Date;

public class AddTestDataPreference extends Preference {
	private static final String TAG = "AddTestDataPreference";
	private Context mContext;
	public AddTestDataPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public AddTestDataPreference(Context context) {
		this(context, null);
	}

	public AddTestDataPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onClick() {
		// Each loop checks the table count again before every insert, so rows already stored count
		// toward the limit. For example, with a maximum of 100 and 40 stored messages, 60 are
		// added.
		Thread t = new Thread(){
			public void run() {
				for ( int i=0 ; i <= AppSettings.m_iScreenMaxSMSBox; i++ ){
					if ( DatabaseManager.engine(null).getCountSMS(0,0)>=AppSettings.m_iScreenMaxSMSBox ) break;
					String strMessage = "message " + i;
					DatabaseManager.engine(null).insertSMSBox("1830", "Ext.1830", new Date(), strMessage, 814, 1, "");
				}		
				for ( int i=0 ; i < AppSettings.m_iScreenMaxCallLog; i++ ){
					if ( DatabaseManager.engine(null).getCountCalls()>=AppSettings.m_iScreenMaxCallLog ) break;
					String strNumber = "" + i;
					// Each call entry gets its own key built from its number, for example
					// "__key7key__" for entry 7.
					DatabaseManager.engine(null).insertCalls(strNumber, "", new Date(), 0L, 1, 0, "", 0, "", "__key"+strNumber+"key__");	
				}
				for ( int i=0; i<AppSettings.m_iScreenMaxContacts; i++ ){
					if ( DatabaseManager.engine(null).getCountContacts()>=AppSettings.m_iScreenMaxContacts ) break;			
					String strName = "name " + i;
					String strImagePath = "";
					String strNote = "";
					// Only the first of the four number slots is filled; the other three stay null
					// with type 0.
					String strNumber[] = new String[4];
					int iNumberType[] = new int[4];
					
					strNumber[0] = "" + i;
					iNumberType[0] = 3;
					DatabaseManager.engine(null).insertContacts(strName, strImagePath, strNote, strNumber, iNumberType, 0, "", 2, "", "");					
				}			
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						Receiver.getInstance().showListState(mContext);
					}
				});
			}
		};
		t.start();
	}
}
