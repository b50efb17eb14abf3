/*
 * ArrayAdapter over its own list of CallsViewItems, with each row inflated from callsview_item.
 * The item's type is set as the icon resource, getNumber fills the first line and getNumber2 the
 * second. setListItems replaces the list without notifying the view.
 */
package com.gartezo.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartezo.app.R;

import java.util.ArrayList;

/**
 * List adapter for the action rows of a call's detail screen (call, SMS, contact). The item's
 * type is the row's drawable id.
 */
public class BulletedCallsViewAdapter extends ArrayAdapter {

	private Context mContext;
	/**
	 * Must hold CallsViewItems, since getView reads it through the typed list while setListItems
	 * accepts a raw one.
	 */
	private ArrayList<CallsViewItem> mItems;

	public BulletedCallsViewAdapter(Context context) {
		super(context, R.layout.callsview_item);
		mContext = context;
		mItems = new ArrayList<CallsViewItem>();
	}

	public void setListItems(ArrayList list) { mItems = list; }
	public int getCount() { return mItems.size(); }
	public Object getItem(int position) { return mItems.get(position); }
	public boolean areAllItemsSelectable() { return false; }
	public boolean isSelectable(int position) { return true; }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.callsview_item, parent, false);
		}
		CallsViewItem item = mItems.get(position);
		((ImageView) row.findViewById(R.id.img)).setImageResource(item.getType());
		((TextView) row.findViewById(R.id.name)).setText(item.getNumber());
		String strNumber = item.getNumber2();
		TextView tvNumber = (TextView) row.findViewById(R.id.number);
		tvNumber.setText(strNumber);
		// The second line is hidden when getNumber2 is null or empty, so a row with one text takes
		// a single line.
		tvNumber.setVisibility(strNumber != null && strNumber.length() > 0 ? View.VISIBLE : View.GONE);
		return row;
	}
}
