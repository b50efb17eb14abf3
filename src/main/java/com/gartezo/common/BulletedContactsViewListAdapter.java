/*
 * Builds the rows of a contact's detail list, one per stored phone number or e-mail address, and
 * turns taps on them into calls, SMS screens or mail intents. getView picks a layout from each
 * item's type code and attaches click listeners. The call listener prompts registration when the
 * SIP stack is missing or unregistered, then hands the number to dialogSelectOption. That method
 * asks NetworkCheck for a mode code and then shows a toast, shows choice or warning dialogs, fires
 * a native ACTION_CALL intent, or asks the Receiver's engine to start a call. The dialogs share
 * the callType field, which single-choice taps set and OK or No handlers reset to 0.
 */
package com.gartezo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.app.NetworkCheck;
import com.gartezo.app.PageSMSWrite;
import com.gartezo.app.R;
import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;

import java.util.ArrayList;

/**
 * Items live in mItems rather than in ArrayAdapter's own storage, so getCount, getItem and
 * getItemId are overridden to read from that list.
 */
public class BulletedContactsViewListAdapter extends ArrayAdapter{
	
	/**
	 * Used for resources, inflation, toasts and starting activities; getView casts it to Activity,
	 * so the adapter must be built with an Activity context.
	 */
	private Context mContext;
	private ArrayList<ContactsViewListItem> mItems;
	/**
	 * Choice recorded by the single-choice lists in dialogSelectOption: 0 for no tap yet, 1 for
	 * the normal call, and 2 or 3 for the other options; handlers set it back to 0 so the next
	 * dialog starts with no choice.
	 */
	private int callType=0;
	/**
	 * Cleared when an engine StartCall returns false; dialogSelectOption returns its current
	 * value.
	 */
	private boolean callSucceeded = true;
	public static final String TAG = "BulletedContactsListAdapter";

	public BulletedContactsViewListAdapter(Context context) {
		super(context, R.layout.contactsview_item);
		mContext = context;
		mItems = new ArrayList();
		
	}

	public void addItem(ContactsViewListItem item) {
	
		mItems.add(item);
	}
	/**
	 * Replaces the backing list by reference, so items later added through addItem go into the
	 * passed list.
	 */
	public void setListItems(ArrayList list) { mItems = list; }
	public int getCount() { return mItems.size(); }
	public Object getItem(int position) { return mItems.get(position); }
	public boolean areAllItemsSelectable() { return false; }
	public boolean isSelectable(int position) {
	    return true;
	}
	/**
	 * The row position doubles as the id, so an id names the same item only while the list is
	 * unchanged.
	 */
	public long getItemId(int position) { return position; }
	private int mPosition;
	
	
	/**
	 * convertView is not reused: a fresh row is inflated on each call, and its listeners read from
	 * the row's own views rather than from the position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View row = null;
		mPosition=position;
		// Read once per call; it drives both the layout choice and the type label lookup below.
		int iPhoneType =mItems.get(position).getType();

		// Phone number types; e-mail types are stored offset by 1000
		if(iPhoneType==3
			||iPhoneType==2
			||iPhoneType==1
			||iPhoneType==7)
		{
					row = inflater.inflate(R.layout.contactsview_item, parent, false);
					TextView tvPhoneNumberType = (TextView) row.findViewById(R.id.phoneNumberType);
					// Phone.getTypeLabel turns the code into a localized label, with
					// undefinedTypeLabel passed as the label argument.
					tvPhoneNumberType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), iPhoneType,
						mContext.getString(R.string.undefinedTypeLabel)).toString());
					TextView tvPhoneNumber = (TextView) row.findViewById(R.id.phoneNumber);
					tvPhoneNumber.setText(mItems.get(position).getNumber());
					ImageView ivPhoneIcon = (ImageView)row.findViewById(R.id.phoneIcon);
					ImageView ivSMSIcon = (ImageView)row.findViewById(R.id.smsIcon);
					ivPhoneIcon.setImageResource(R.drawable.ic_call);
					ivSMSIcon.setImageResource(R.drawable.main_send_sms);
					
					RelativeLayout phoneLayout = (RelativeLayout) row.findViewById(R.id.phoneLayout);
					LinearLayout smsLayout = (LinearLayout) row.findViewById(R.id.smsLayout);
					// The number is kept on the SMS area's tag so its click handler can read it
					// straight from the clicked view.
					smsLayout.setTag(mItems.get(position).getNumber());
					phoneLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The number is read back from the clicked row's text view, so it is
							// exactly what the row displays.
							TextView tvPhoneNumber = (TextView) ((RelativeLayout) v)
									.findViewById(R.id.phoneNumber);
							// When the SIP stack is missing or not registered, a login toast is
							// shown and registration is started, but the call options are still
							// offered afterwards; the SMS handler below returns instead.
							if ((null == Receiver.getInstance().mSipStack)
									|| !Receiver.getInstance().mSipStack.isRegistered()) {
								Receiver.getInstance().displayToast(mContext.getString(R.string.login_first),
										Toast.LENGTH_SHORT);
								Receiver.getInstance().StateEvent(0,"startRegisterService");
							}
							dialogSelectOption(tvPhoneNumber.getText().toString());
						}
					});					
					smsLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {		
							if ((null == Receiver.getInstance().mSipStack)
									|| !Receiver.getInstance().mSipStack.isRegistered()) {
								Receiver.getInstance().displayToast(mContext.getString(R.string.login_first),
										Toast.LENGTH_SHORT);
								Receiver.getInstance().StateEvent(0,"startRegisterService");
								return;							
							}

							LinearLayout smsLayout = (LinearLayout) v;
							String strNumber = (String)smsLayout.getTag();
							TextView tvPhoneNumber = (TextView) smsLayout
									.findViewById(R.id.phoneNumber);	
							
							
							// smsClick repeats the registration check and opens the SMS screen
							// only when it passes.
							smsClick(strNumber);
						}
					});

		}
		else if(iPhoneType==1002
			||iPhoneType==1004
			||iPhoneType==1001
			||iPhoneType==1003)
		{
					// E-mail rows use the second layout, and only the main area gets a click
					// listener, which opens a mail intent.
					row = inflater.inflate(R.layout.contactsview_item2, parent, false);
					TextView tvPhoneNumberType = (TextView) row.findViewById(R.id.phoneNumberType);
					// The stored code is shifted back before the lookup, e.g. 1002 becomes 2 for
					// Email.getTypeLabel.
					tvPhoneNumberType.setText(ContactsContract.CommonDataKinds.Email.getTypeLabel(mContext.getResources(), iPhoneType-1000,
										mContext.getString(R.string.undefinedTypeLabel)).toString());
					TextView tvPhoneNumber = (TextView) row.findViewById(R.id.phoneNumber);
					tvPhoneNumber.setText(mItems.get(position).getNumber());
					ImageView ivPhoneIcon = (ImageView)row.findViewById(R.id.phoneIcon);
					ImageView ivSMSIcon = (ImageView)row.findViewById(R.id.smsIcon);
					ivPhoneIcon.setImageResource(R.drawable.main_mail_send);
		
					RelativeLayout phoneLayout = (RelativeLayout) row.findViewById(R.id.phoneLayout);
					LinearLayout layout = (LinearLayout) row.findViewById(R.id.smsLayout);
					phoneLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView tvPhoneNumber = (TextView) ((RelativeLayout) v)
									.findViewById(R.id.phoneNumber);
							// The displayed address is what mailClick receives.
							mailClick(tvPhoneNumber.getText().toString());
						}
					});		
		}
		return row;

	}
	
	/**
	 * Opens the SMS compose screen for strNumber when the Receiver has a context and its SIP stack
	 * is registered, otherwise it toasts and starts registration; with a null Receiver context
	 * nothing happens at all.
	 */
	public void smsClick(String strNumber)
	{
		if (Receiver.getInstance().mContext != null) {
			if (null != Receiver.getInstance().mSipStack
					&& Receiver.getInstance().mSipStack.isRegistered()) {
				Intent intent = new Intent(getContext(), PageSMSWrite.class);
				if (strNumber != null) {
					// Dashes are dropped before sending, e.g. "12-34" becomes "1234".
					strNumber = strNumber.replace("-", "");
					intent.putExtra("number", strNumber);
				} else {
					// A null number is still passed on as the extra.
					intent.putExtra("number", strNumber);
				}
				// getContext() returns the context handed to the ArrayAdapter superclass in the
				// constructor.
				getContext().startActivity(intent);
			} else {
				Receiver.getInstance().displayToast(getString(R.string.login_first),
						Toast.LENGTH_SHORT);
				Receiver.getInstance().StateEvent(0,"startRegisterService");
			}
		}
	}

	/**
	 * Shorthand so toasts resolve strings from the adapter's context.
	 */
	private String getString(int resId) {
		return mContext.getString(resId);
	}
	
	/**
	 * Starts a generic ACTION_SEND intent with the address as recipient and an empty subject and
	 * body; the recipient array also carries an empty second entry.
	 */
	public void mailClick(String strNumber)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{strNumber,""});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ""); 
		getContext().startActivity(emailIntent);
	}
	
	/**
	 * Offers ways to call strNumber depending on the code from NetworkCheck. "0" and "8" only toast,
	 * "1" to "3" show a choice list, and "4" confirms a native call. "5" to "7" go to the call
	 * engine, with or without a warning. The returned result does not reflect choices made in a
	 * dialog, since those are handled after this method returns.
	 */
	public boolean dialogSelectOption(final String strNumber) {
		NetworkCheck nc = new NetworkCheck();
		// The mode code is compared with equals, so isNetworkChecked must return a non-null
		// string.
		String flag = nc.isNetworkChecked(mContext);
		// One builder serves the choice list and the other the confirmation warning, which nested
		// handlers reuse.
		final AlertDialog.Builder mCallDlg = new AlertDialog.Builder(mContext);
		final AlertDialog.Builder mWorningDlg = new AlertDialog.Builder(mContext);
		if (flag.equals("0")) {
			Receiver.getInstance().displayToast(mContext.getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
		} else if (flag.equals("1")) {
			final String[] items = {
					mContext.getString(R.string.AccessCall_Normal),
					mContext.getString(R.string.AccessCall_IPcall) };
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			// Index 1 is preselected, but callType stays 0 until a tap. Pressing OK at once therefore
			// reaches the callType == 0 case, which is handled the same as option 2.
			mCallDlg.setSingleChoiceItems(items, 1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choices are matched by label text rather than by index, so callType
							// follows the option wording.
							if (items[which]
									.equalsIgnoreCase(mContext
											.getString(R.string.AccessCall_Normal))) {
								callType = 1;
							}
							if (items[which]
									.equalsIgnoreCase(mContext
											.getString(R.string.AccessCall_IPcall))) {
								callType = 2;
							}
							Log.i(TAG, "choice" + callType);
						}
					}).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG, "==> con : " + callType);

							// In this mode a normal call asks for confirmation first. That dialog
							// is shown without blocking, so callType is still 1 at the check below and
							// no engine call is made.
							if (callType == 1) {
								mWorningDlg
										.setTitle(R.string.Notify_Worning)
										.setMessage(R.string.AccessCall_worning)
										.setPositiveButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Set before every native ACTION_CALL started in
														// this method.
														AppSettings.m_bLocaloutgoing=true;
														// A raw '#' would start the URI fragment and be cut
														// from the dialed number, so it is encoded, e.g.
														// "*21#" becomes tel:*21%23.
														String strReplaceNumber = strNumber
																.replaceAll(
																		"#",
																		"%23");
														Intent call = new Intent(
																Intent.ACTION_CALL,
																Uri.parse("tel:"
																		+ strReplaceNumber));
														mContext.startActivity(call);
													}
												})
										.setNegativeButton(
												android.R.string.no,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Declining the warning only resets the choice; no
														// call is made.
														callType = 0;
														dialog.cancel();
													}
												}).show();
							}

							// Both the IP option and an untouched preselection go through the call
							// engine; in this mode a false StartCall result clears callSucceeded
							// without a toast.
							if (callType == 2 || callType == 0) {
								if (null != Receiver.getInstance().engine()) {
									if (!Receiver.getInstance().engine()
											.StartCall(0, strNumber, false)) {
										callSucceeded = false;
									}
								}
							}
							// Reset after every OK so the next dialog starts with no choice.
							callType = 0;
						}
					}).setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							callType = 0;
						}
					});
			// show() returns at once; the outcome arrives later through the handlers above.
			mCallDlg.show();
		}

		else if (flag.equals("2")) {
			final String[] items = {
					mContext.getString(R.string.AccessCall_Normal),
					mContext.getString(R.string.AccessCall_Mobilecall) };

			mCallDlg.setTitle(R.string.AccessCall_Choice);
			mCallDlg.setSingleChoiceItems(items, 1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (items[which]
									.equalsIgnoreCase(mContext
											.getString(R.string.AccessCall_Normal))) {
								callType = 1;
							}
							if (items[which]
									.equalsIgnoreCase(mContext
											.getString(R.string.AccessCall_Mobilecall))) {
								callType = 2;
							}
							Log.i(TAG, "choice" + callType);
						}
					}).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG, "==> con : " + callType);

							// In mode "2" the normal option dials natively at once, without the
							// warning used in mode "1".
							if (callType == 1) {
								AppSettings.m_bLocaloutgoing=true;
								String strReplaceNumber = strNumber.replaceAll("#",
										"%23");
								Intent call = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:" + strReplaceNumber));
								mContext.startActivity(call);
							}

							if (callType == 2 || callType == 0) {
								// The engine call is confirmed first only when use_mobile_alert is
								// false (default true); when it is true the call starts right
								// away, and in both paths a failed StartCall shows WrongNumber and
								// clears callSucceeded.
								if (!AppSettings.mSettings.getBoolean("use_mobile_alert", true)) {
									Log.i(TAG, "use_mobile_alert : false");
									mWorningDlg
											.setTitle(R.string.Notify_Worning)
											.setMessage(
													R.string.AccessCall_Mworning)
											.setPositiveButton(
													android.R.string.yes,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															if (null != Receiver
																	.getInstance()
																	.engine()) {
																if (!Receiver
																		.getInstance()
																		.engine()
																		.StartCall(
																				0,
																				strNumber,
																				false)) {
																	// error
																	Receiver.getInstance()
																			.displayToast(
																					getString(R.string.WrongNumber),
																					Toast.LENGTH_SHORT);
																	callSucceeded = false;
																}
															}
														}
													})
											.setNegativeButton(
													android.R.string.no,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															callType = 0;
															dialog.cancel();
														}
													}).show();
								} else {
									Log.i(TAG, "use_mobile_alert : true");
									if (null != Receiver.getInstance()
											.engine()) {
										if (!Receiver.getInstance().engine()
												.StartCall(0, strNumber, false)) {
											// error
											Receiver.getInstance()
													.displayToast(
															getString(R.string.WrongNumber),
															Toast.LENGTH_SHORT);
											callSucceeded = false;
										}
									}

								}
							}

							callType = 0;
						}
					}).setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							callType = 0;
						}
					});
			mCallDlg.show();

		} else if (flag.equals("3")) {
			// Mode "3" offers all three options; index 1 is again preselected while callType stays
			// 0.
			final String[] items = {
					mContext.getString(R.string.AccessCall_Normal),
					mContext.getString(R.string.AccessCall_IPcall),
					mContext.getString(R.string.AccessCall_Mobilecall) };
			mCallDlg.setTitle(R.string.AccessCall_Choice);
			mCallDlg.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (items[which]
									.equalsIgnoreCase(mContext
											.getString(R.string.AccessCall_Normal))) {
								callType = 1;
							}
							if (items[which]
									.equalsIgnoreCase(mContext
											.getString(R.string.AccessCall_IPcall))) {
								callType = 2;
							}
							if (items[which]
									.equalsIgnoreCase(mContext
											.getString(R.string.AccessCall_Mobilecall))) {
								callType = 3;
							}
							Log.i(TAG, "choice" + callType);
						}
					}).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG, "==> con : " + callType);

							if (callType == 1) {
								AppSettings.m_bLocaloutgoing=true;
								String strReplaceNumber = strNumber.replaceAll("#",
										"%23");
								Intent call = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:" + strReplaceNumber));
								mContext.startActivity(call);
							}
							if (callType == 2 || callType == 0) {
								if (null != Receiver.getInstance().engine()) {
									if (!Receiver.getInstance().engine()
											.StartCall(0, strNumber, false)) {
										callSucceeded = false;
									}
								}
							}
							// The third option uses the same engine call and arguments as the
							// second.
							if (callType == 3) {
								if (null != Receiver.getInstance().engine()) {
									if (!Receiver.getInstance().engine()
											.StartCall(0, strNumber, false)) {
										// error
										callSucceeded = false;
									}
								}
							
							}
							callType = 0;
						}
					}).setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							callType = 0;
						}
					});
			mCallDlg.show();

		} else if (flag.equals("4")) {
			// Mode "4" has only the native route, so the user is warned and the call is placed
			// only on Yes.
			mWorningDlg.setTitle(R.string.Notify_Worning)
					.setMessage(R.string.AccessCall_worning)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									{
										AppSettings.m_bLocaloutgoing=true;
										String strReplaceNumber = strNumber.replaceAll("#", "%23");
										Intent call = new Intent(Intent.ACTION_CALL,
												Uri.parse("tel:" + strReplaceNumber));
										mContext.startActivity(call);
									}
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									callType = 0;
									dialog.cancel();
								}
							}).show();
		} else if (flag.equals("5")) {
			// Mode "5" calls through the engine directly with no dialog. A false return from
			// StartCall only clears callSucceeded.
			if (null != Receiver.getInstance().engine()) {
				if (!Receiver.getInstance().engine()
						.StartCall(0, strNumber, false)) {
					callSucceeded = false;
				}
			}
		} else if (flag.equals("6")) {
			// Same rule as the mobile option in mode "2": a warning comes first only when
			// use_mobile_alert is false.
			if (!AppSettings.mSettings.getBoolean("use_mobile_alert", true)) {
				Log.i(TAG, "use_mobile_alert : false");
				mWorningDlg
						.setTitle(R.string.Notify_Worning)
						.setMessage(R.string.AccessCall_Mworning)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										if (null != Receiver.getInstance()
												.engine()) {
											if (!Receiver.getInstance()
													.engine()
													.StartCall(0, strNumber, false)) {
												// error
												Receiver.getInstance()
														.displayToast(
																getString(R.string.WrongNumber),
																Toast.LENGTH_SHORT);
												callSucceeded = false;
											}
										}

									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										callType = 0;
										dialog.cancel();
									}
								}).show();
			} else {
				Log.i(TAG, "use_mobile_alert : true");
				if (null != Receiver.getInstance().engine()) {
					if (!Receiver.getInstance().engine()
							.StartCall(0, strNumber, false)) {
						// error
						Receiver.getInstance().displayToast(
								getString(R.string.WrongNumber),
								Toast.LENGTH_SHORT);
						callSucceeded = false;
					}
				}
			}
		} else if (flag.equals("7")) {
			// Like mode "5", this makes a direct engine call with no toast on failure.
			if (null != Receiver.getInstance().engine()) {
				if (!Receiver.getInstance().engine()
						.StartCall(0, strNumber, false)) {
					// error
					callSucceeded = false;
				}
			}
		} else if (flag.equals("8")) {
			// Mode "8" shows the same not-in-service toast as mode "0".
			Receiver.getInstance().displayToast(
					mContext.getString(R.string.AccessCall_Notservice),
					Toast.LENGTH_SHORT);
		}
		// Codes other than "0" to "8" do nothing and return callSucceeded unchanged.
		return callSucceeded;
	}

}
