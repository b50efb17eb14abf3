/*
 * Base list adapter that keeps a raw item list and the Context for its subclasses. setListItems
 * swaps the list, and getCount, getItem and getItemId read it, with the position used as the id.
 * Its getView draws contacts_item rows from ContactsListItems, and any address type other than 0
 * gets the contacts icon.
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
 * List adapter for the contacts list. App contacts (address type 0) show the name card icon and
 * phone contacts (address type 1) the contacts icon, as on the detail screen.
 */
public class BulletedContactsListAdapter extends ArrayAdapter {

	/**
	 * Must be an Activity: getView here and in the subclasses casts it to reach the layout
	 * inflater.
	 */
	protected Context mContext;
	/**
	 * Raw so that subclasses can hold other item types; each getView casts to its own type.
	 */
	protected ArrayList mItems;

	public BulletedContactsListAdapter(Context context) {
		super(context, R.layout.contacts_item);
		mContext = context;
		mItems = new ArrayList();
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
			row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.contacts_item, parent, false);
		}
		ContactsListItem item = (ContactsListItem) mItems.get(position);
		((ImageView) row.findViewById(R.id.img)).setImageResource(
				item.getAddressType() == 0 ? R.drawable.namecard : R.drawable.contacts);
		((TextView) row.findViewById(R.id.name)).setText(item.getDisplayString());
		return row;
	}
}
