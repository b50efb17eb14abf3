/*
 * Routes an outgoing number from the launching intent's data URI either to the app's call engine
 * or to the platform dialer, according to AppSettings.m_ePreferredType and Receiver.m_bLogin. The
 * four preference names are checked in sequence. Each branch either hands off the call and
 * finishes at once, or shows a dialog whose click or cancel handler finishes the activity. Engine
 * calls go through Receiver.getInstance().engine().StartCall. Dialer calls set Receiver's
 * bOutgoing flag and launch ACTION_CALL with a tel: URI.
 */
package com.gartezo.callmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.gartezo.app.R;
import com.gartezo.app.settings.AppSettings;

public class OutboundSelectionUI extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Uri uri = getIntent().getData();
		// The intent must carry data: the URI's full string form becomes both the number passed on
		// and the dialog title.
		final String strNumber = uri.toString();
		// onClick matches labels against the same string resources, so a choice is recognised by
		// its text rather than by its index.
		final String[] items = { getString(R.string.app_name), getString(R.string.generalcall_name)};
		
		Log.v("TAG", "outboundselection m_ePreferredType 333 = " + AppSettings.m_ePreferredType.toString());
		Log.v("TAG", "outboundselection t 1 = " + strNumber);

		Log.v("TAG", "outboundselection m_bLogin = " + Receiver.m_bLogin);

		// The preference is matched by its toString() name. With E_Always_Ask the user chooses
		// between the app and an ordinary call, but the app option is offered only when logged in.
		if(AppSettings.m_ePreferredType.toString().equals("E_Always_Ask"))
		{
			if(Receiver.m_bLogin == true)
			{
				new AlertDialog.Builder(OutboundSelectionUI.this)
						.setIcon(R.drawable.icon22)
						.setTitle(strNumber)
						.setItems(items,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										if (items[whichButton]
												.equals(getString(R.string.app_name))) {

											// With no engine nothing is dialed, yet the activity
											// still finishes; a false result from StartCall leads
											// to no other action either.
											if (null != Receiver.getInstance().engine()) {
												if (Receiver.getInstance().engine().StartCall(0, strNumber, false) == false) {
												}
											}
											
											Log.v("TAG", "outboundselection t 2 = " + strNumber);
											OutboundSelectionUI.this.finish();
										} else {
											// 2. GeneralCall mode 
	
											Receiver.getInstance().bOutgoing = true;
											// Uri.parse treats an unescaped '#' as the start of
											// the fragment, so it is encoded as %23 to keep it in
											// the number; for example, 123#45 would otherwise
											// reach the dialer as only 123.
											String strReplaceNumber = strNumber.replaceAll("#", "%23");
											
											startActivity(new Intent(
															Intent.ACTION_CALL, Uri
																	.parse("tel:"
																			+ strReplaceNumber)));
											Log.v("TAG", "outboundselection t 3 = " + strNumber);
	
											OutboundSelectionUI.this.finish();
										}
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Log.v("TAG", "outboundselection t 4 = " + strNumber);
								OutboundSelectionUI.this.finish();
							}
						}).show();
			}
			else
			{
				// Without login the list holds only the ordinary-call entry, so index 0 is the
				// only possible click.
				final String[] fitems2 = { getString(R.string.generalcall_name)};
				new AlertDialog.Builder(OutboundSelectionUI.this)
				.setIcon(R.drawable.icon22)
				.setTitle(strNumber)
				.setItems(fitems2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (fitems2[whichButton]
										.equals(getString(R.string.generalcall_name))) {
									
									 // 2. GeneralCall mode 

									Receiver.getInstance().bOutgoing = true;
									String strReplaceNumber = strNumber.replaceAll("#", "%23");
									
									startActivity(new Intent(
													Intent.ACTION_CALL, Uri
															.parse("tel:"
																	+ strReplaceNumber)));
									Log.v("TAG", "outboundselection t 5 = " + strNumber);

									OutboundSelectionUI.this.finish();
								}
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.v("TAG", "outboundselection t 6 = " + strNumber);
						OutboundSelectionUI.this.finish();
					}
				}).show();
			}
		}


		// These checks are separate ifs rather than else-ifs, but because the names differ, at
		// most one of them matches a given preference value.
		if(AppSettings.m_ePreferredType.toString().equals("E_GeneralCall_Only"))
		{
			 // 2. GeneralCall mode 

			Receiver.getInstance().bOutgoing = true;
			String strReplaceNumber = strNumber.replaceAll("#", "%23"); 
			
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ strReplaceNumber)));
			Log.v("TAG", "outboundselection t 7 = " + strNumber);

			OutboundSelectionUI.this.finish();
		}
		
		// Uses the app's engine when logged in and otherwise falls back to the platform dialer,
		// with no dialog in either case.
		if(AppSettings.m_ePreferredType.toString().equals("E_iPECS_Communicator_Available"))
		{
			if(Receiver.m_bLogin == true) {
				if (null != Receiver.getInstance().engine()) {
					if (!Receiver.getInstance().engine().StartCall(0, strNumber, false)) {
					}
				}
				Log.v("TAG", "outboundselection t 8 = " + strNumber);
				OutboundSelectionUI.this.finish();
			}
			else
			{
				// 2. GeneralCall mode 

				Receiver.getInstance().bOutgoing = true;
				String strReplaceNumber = strNumber.replaceAll("#", "%23");

				startActivity(new Intent(
						Intent.ACTION_CALL, Uri
						.parse("tel:"
								+ strReplaceNumber)));
				Log.v("TAG", "outboundselection t 7 = " + strNumber);

				OutboundSelectionUI.this.finish();
			}
		}
		
		// This branch never falls back to the platform dialer: without login it shows only an
		// informational dialog.
		if(AppSettings.m_ePreferredType.toString().equals("E_iPECS_Communicator_Only"))
		{
			if(Receiver.m_bLogin == true) {
				if (null != Receiver.getInstance().engine()) {
					if (!Receiver.getInstance().engine().StartCall(0, strNumber, false)) {
					}
				}
				Log.v("TAG", "outboundselection t  9 = " + strNumber);
				OutboundSelectionUI.this.finish();
			}
			else
			{
				// The dialog has no buttons and is cancelable, so dismissing it with back fires
				// onCancel, which finishes the activity.
				new AlertDialog.Builder(OutboundSelectionUI.this)
				.setMessage(R.string.nocallnetwork)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.icon22)
				.setCancelable(true)
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Log.v("TAG", "outboundselection t 10 = " + strNumber);
								OutboundSelectionUI.this.finish();
							}
						}).show();
			}
		}
	}
	
	/**
	 * Finishing on pause keeps this routing screen from lingering once another activity, such as
	 * the dialer, comes to the front.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		finish();
	}
}
