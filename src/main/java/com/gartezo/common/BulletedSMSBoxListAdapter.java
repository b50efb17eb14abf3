/*
 * Builds SMS box rows, each showing the sender as a contact name when one is found or else the raw
 * number, along with the message text, an optional short date and a type icon. getView reuses
 * convertView and fetches the entry's database row to copy its "new" flag into the item. It then
 * picks the icon through CallType from that flag and the item type. All lookups go through
 * DatabaseManager.engine(null); when that returns null, the row is returned without being filled
 * in.
 */
package com.gartezo.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartezo.app.R;
import com.gartezo.database.DatabaseManager;

import java.util.ArrayList;

public class BulletedSMSBoxListAdapter extends ArrayAdapter {

	private final String TAG = "BulletedSMSBoxListAdapter";
	private Context mContext;
	/**
	 * Replaceable through setListItems; getView also writes the new flag back into these items.
	 */
	public ArrayList<SMSBoxListItem> mItems;
	/**
	 * Maps type codes to the drawable resources used for the row icon.
	 */
	private CallType mCallTypeIcon = null;

	public BulletedSMSBoxListAdapter(Context context) {
		super(context, R.layout.smsbox_item);
		mContext = context;
		mItems = new ArrayList<SMSBoxListItem>();
		
		mCallTypeIcon = new CallType(mContext);
	}

	public void addItem(SMSBoxListItem item) {
		mItems.add(item);
	}

	public void setListItems(ArrayList list) {
		mItems = list;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return true;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		row = convertView;
		// Recycled rows keep their old text until it is overwritten below.
		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.smsbox_item, parent, false);
		}
		TextView tvNumber = (TextView) row.findViewById(R.id.phonenumber);

		if (DatabaseManager.engine(null) != null) {
			try {
				PhoneType clsPhoneType = null;
				clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(
						mItems.get(position).getNumber());
				// Falls back to the number when no contact matches.
				if (clsPhoneType != null) {
					tvNumber.setText(clsPhoneType.getName());
				} else {
					tvNumber.setText(mItems.get(position).getNumber());
				}

				TextView tvMessage = (TextView) row.findViewById(R.id.message);
				tvMessage.setText(mItems.get(position).getMessage());

				TextView smsdate = (TextView) row.findViewById(R.id.smsdate);
				// A date of 0 means there is none, and the date view is hidden. A recycled row
				// shows it again.
				if (mItems.get(position).getDate() != 0) {
					smsdate.setText(AppUtils.DateToShortString(mItems.get(position).getDate()));
					smsdate.setVisibility(View.VISIBLE);
				} else {
					smsdate.setVisibility(View.GONE);
				}
				ImageView img = (ImageView) row.findViewById(R.id.img);
				
				Cursor cursor = DatabaseManager.engine(null).fetchSMSBox(
							mItems.get(position).getRowId());
				
				// Reads the row the cursor is positioned on and copies its flag into the item, so
				// getNew reflects the database each time the row is drawn.
				if (cursor != null && !cursor.isAfterLast()) {
					int colNew = cursor.getColumnIndex("new");
					int iNew = cursor.getInt(colNew);
					
					mItems.get(position).setNew(iNew);
				}
				// Closed whether or not it had a row, so the cursor opened for this draw is
				// released.
				if (cursor != null) {
					cursor.close();
				}

				// Type 814 keeps its own icon only while the entry is flagged new
				if (mItems.get(position).getType() == CallType.SMS_INCOMING) {
					
					if (mItems.get(position).getNew() == 1){
							img.setImageResource(mCallTypeIcon.GetResource(mItems
								.get(position).getType()));
					}
					else {
						// Once read, an incoming entry shows the SMS_RECEIVE icon instead.
						img.setImageResource(mCallTypeIcon
								.GetResource(CallType.SMS_RECEIVE));
					}
				} else {
					img.setImageResource(mCallTypeIcon.GetResource(mItems
							.get(position).getType()));
				}
			} catch (Exception e) {
				// Any failure is only logged; the row is still returned with whatever fields were
				// set before the error.
				Log.e(TAG, "getView() e=" + e.toString());
			}
		}

		return row;

	}
}
