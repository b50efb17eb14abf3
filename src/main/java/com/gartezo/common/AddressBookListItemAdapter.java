/*
 * Inherits everything from BulletedContactsListAdapter, including getView, so the items passed to
 * setListItems must be ContactsListItems.
 */
package com.gartezo.common;

import android.content.Context;

/**
 * List adapter for the second address book screen; its rows are ContactsListItems like those of
 * the contacts list.
 */
public class AddressBookListItemAdapter extends BulletedContactsListAdapter {

	public AddressBookListItemAdapter(Context context) {
		super(context);
	}
}
