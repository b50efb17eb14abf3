/*
 * ArrayAdapter over its own mItems list, which setListItems replaces without calling
 * notifyDataSetChanged. For every row it draws, getView inflates the layout given to the
 * constructor and asks DatabaseManager for a saved contact with the row's number, so the contact's
 * name wins over the item's own. The third text shows a phone type label for contact rows or a
 * call date for call rows, and for calls the icon comes from CallType.
 */
package com.gartezo.common;

import android.app.Activity;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartezo.app.R;
import com.gartezo.database.DatabaseManager;

import java.util.ArrayList;

/**
 * List adapter for the call log and the dialer. Call rows carry a call type (1 to 4, 14). Contact
 * rows of the dialer carry 5, 7, 9 or 11 (work, mobile, home, other) and no date.
 */
public class BulletedCallsListAdapter extends ArrayAdapter {

	private final String TAG = "BulletedCallsListAdapter";
	private Context mContext;
	private int mLayout;
	/**
	 * Elements must be CallsListItems, whatever setListItems is given, or the cast in getView
	 * fails.
	 */
	public ArrayList<CallsListItem> mItems;
	private CallType mCallTypeIcon = null;

	public BulletedCallsListAdapter(Context context, int iLayout) {
		super(context, iLayout);
		mContext = context;
		mLayout = iLayout;
		mItems = new ArrayList<CallsListItem>();
		mCallTypeIcon = new CallType(mContext);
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
		View row = convertView;
		if (row == null) {
			row = ((Activity) mContext).getLayoutInflater().inflate(mLayout, parent, false);
		}
		CallsListItem item = mItems.get(position);
		TextView tvName = (TextView) row.findViewById(R.id.name);
		TextView tvNumber = (TextView) row.findViewById(R.id.number);
		TextView tvDate = (TextView) row.findViewById(R.id.date);
		ImageView img = (ImageView) row.findViewById(R.id.img);
		String strNumber = item.getNumber();
		String strName = item.getDisplayName();
		int iType = item.getType();
		try {
			// If the lookup fails, through an exception or a null engine or name, the item's own
			// name is kept; an empty name then falls back to the number.
			if (DatabaseManager.engine(null) != null) {
				PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(strNumber);
				if (clsPhoneType != null && clsPhoneType.getName() != null) {
					strName = clsPhoneType.getName();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getView() e=" + e.toString());
		}
		if (strName == null || strName.length() == 0) {
			strName = strNumber;
		}
		tvName.setText(strName);
		tvNumber.setText(strNumber);
		// E.g. a number with a saved name shows both lines. Without a name the name line already
		// shows the number, so the second line is hidden.
		tvNumber.setVisibility(strName != null && !strName.equals(strNumber) ? View.VISIBLE : View.GONE);

		if (iType == 5 || iType == 7 || iType == 9 || iType == 11) {
			// number1..4 columns of a contact: work, mobile, home, other
			int iPhoneType = iType == 5 ? Phone.TYPE_WORK : iType == 7 ? Phone.TYPE_MOBILE
					: iType == 9 ? Phone.TYPE_HOME : Phone.TYPE_OTHER;
			tvDate.setText(Phone.getTypeLabel(mContext.getResources(), iPhoneType,
					mContext.getString(R.string.undefinedTypeLabel)));
			img.setImageResource(R.drawable.namecard);
		} else {
			// A date of 0 leaves the text empty instead of formatting the epoch.
			tvDate.setText(item.getDate() != 0 ? AppUtils.DateToShortString(item.getDate()) : "");
			img.setImageResource(mCallTypeIcon.GetResource(iType));
		}
		return row;
	}
}
