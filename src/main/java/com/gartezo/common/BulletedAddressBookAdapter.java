/*
 * Reuses the parent's item list and counting and replaces only getView, which inflates
 * addressbook_item and fills the name, the number and the type's label from an AddressBookItem.
 */
package com.gartezo.common;

import android.app.Activity;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartezo.app.R;

/**
 * List adapter for the phone's address book: one row per phone number, with its name and type.
 * It is a BulletedContactsListAdapter because PageAddressBook refreshes it as one.
 */
public class BulletedAddressBookAdapter extends BulletedContactsListAdapter {

	public BulletedAddressBookAdapter(Context context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.addressbook_item, parent, false);
		}
		// Items here must be AddressBookItems. The parent's ContactsListItem cast is never
		// reached, because this method replaces the parent's getView.
		AddressBookItem item = (AddressBookItem) mItems.get(position);
		((TextView) row.findViewById(R.id.name)).setText(item.getName());
		((TextView) row.findViewById(R.id.number)).setText(item.getNumber());
		((TextView) row.findViewById(R.id.type)).setText(Phone.getTypeLabel(mContext.getResources(),
				item.getType(), mContext.getString(R.string.undefinedTypeLabel)));
		return row;
	}
}
