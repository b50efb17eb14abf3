/*
 * Lists the phone's contact numbers, sorted by display name, and narrows them as the user types a
 * name, matched through HangulUtils. Every rebuild goes through reloadList, which clears
 * mContactsList, refills it from the contacts provider and sets a fresh adapter over it. Positions
 * from clicks and context menus index that same list. A tap opens PageContactsView for the row,
 * while the context menu's Edit and Delete act on the app's own database through PageContactAdder
 * and DatabaseManager. The row picked in the context menu is kept in mRowId so the delete dialog's
 * OK handler can read it later.
 */
package com.gartezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.gartezo.common.AddressBookListItemAdapter;
import com.gartezo.common.ContactsListItem;
import com.gartezo.common.HangulUtils;
import com.gartezo.database.DatabaseManager;

import java.util.ArrayList;

public final class PageAddressBook2 extends Activity {

    public static String PBCONTACT;

	public static final String TAG = "PageAddressBook";
	public static final int MENU_EDIT_ID = 32;
	public static final int MENU_DELETE_ID = 33;
	public static final int ACTIVITY_EDIT = 1;

	private EditText mEditTextName;
	private ListView mListView;
	private CheckBox mShowInvisibleControl;
	/**
	 * Rebuilt on each reloadList; its indices must stay in step with the adapter's rows, since the
	 * click and menu handlers look items up by position.
	 */
	private ArrayList<ContactsListItem> mContactsList = new ArrayList<ContactsListItem>();
	private boolean mShowInvisible;
	/**
	 * Row id of the last context-menu choice; kept in a field because the delete confirmation runs
	 * after applyMenuChoice has returned.
	 */
	private long mRowId = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.v(TAG, "Activity State: onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pagecontacts);

        mEditTextName = (EditText) findViewById(R.id.name_edittext);
		mListView = (ListView) findViewById(R.id.contactList);
		mShowInvisibleControl = (CheckBox) findViewById(R.id.showInvisible);

		// Set before the checkbox listener is attached, so this setChecked does not fire a reload;
		// the first load happens in onResume, which follows onCreate.
		mShowInvisible = false;
		mShowInvisibleControl.setChecked(mShowInvisible);

		mEditTextName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Re-queries the whole provider on every change to the text, so the filter applies as
			// the user types.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				reloadList();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The position matches the adapter row because the adapter was built from
				// mContactsList.
				ContactsListItem list = mContactsList.get(position);
		    	Intent newIntent = new Intent(PageAddressBook2.this, PageContactsView.class);
		    	newIntent.putExtra("rowid", list.getRowId());
		    	newIntent.putExtra("strRowid", list.getstrRowId());
		    	newIntent.putExtra("mbAddressBookType", list.getAddressType());
		    	startActivity(newIntent);
			}
		});

		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				ContactsListItem list = mContactsList.get(info.position);
				String strName = list.getName();
				menu.setHeaderTitle(strName);
				// Edit and Delete work on rows of the app's own database, so a phone contact row,
				// whose row id is the phone's, gets neither.
				if (list.getAddressType() == 0) {
					menu.add(0, MENU_EDIT_ID, 0, R.string.btnEdit);
					menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete);
				}
			}
		});

		mShowInvisibleControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.d(TAG, "mShowInvisibleControl changed: " + isChecked);
					mShowInvisible = isChecked;
					reloadList();
				}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.v(TAG, "onCreateOptionsMenu()");
		menu.add(0, GartezoApp.MENU_CONTACTS_DELETEALL_ID, 0, R.string.btnDeleteAll).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// applyMenuChoice returns false on every branch, so the item is always passed on to the
		// superclass as well.
		return applyMenuChoice(aItem) || super.onContextItemSelected(aItem);
	}

	private boolean applyMenuChoice(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		ContactsListItem list = mContactsList.get(menuInfo.position);
		// Saved before the switch so both the edit intent and the later delete handler use the
		// chosen row.
		mRowId = list.getRowId();

		switch (aItem.getItemId()) {
			case MENU_EDIT_ID: {
				Intent newIntent = new Intent(PageAddressBook2.this, PageContactAdder.class);
				newIntent.putExtra("rowid", mRowId);
				startActivity(newIntent);
				return false;
			}
			case MENU_DELETE_ID: {
				AlertDialog.Builder builder = new AlertDialog.Builder(PageAddressBook2.this);
				builder.setMessage(R.string.message_confirmdeletecontact).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reads mRowId when OK is clicked, so it deletes whichever row the most
						// recent context-menu choice recorded.
						DatabaseManager.engine(null).deleteContacts(mRowId);
						reloadList();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setTitle(android.R.string.dialog_alert_title);
				AlertDialog alert = builder.create();
				alert.show();
				reloadList();
				return false;
			}
			default:
				return false;
		}
	}

	private void reloadList() {
		mContactsList.clear();
		String strName = mEditTextName.getText().toString();
		// The phone data URI gives one row per phone number, so a contact with several numbers
		// appears once for each.
		Uri uContactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		String strSortColumn = ContactsContract.Contacts.DISPLAY_NAME;
		final Cursor C = getContentResolver().query(
			        uContactsUri, null, null, null,
		        strSortColumn + " ASC");
		// If the query returns null, the list has been cleared but no new adapter is set.
		if (C != null) {
			startManagingCursor(C);

			// Retrieve column indexes.
			int rowidColumn = C.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
			int nameColumn = C.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int idColumn = C.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int numberColumn = C.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			// Loop through data records.
			if (C.moveToFirst()) {
				do {
					long lRowId = C.getLong(rowidColumn);
					String strDisplayName = C.getString(nameColumn);
					boolean bAppend = true;

					// With an empty filter every row is kept; otherwise a row is kept only when
					// the typed text occurs within the string HangulUtils builds from the display
					// name and the query.
					if (strName.length() != 0) {
						String strNameSound = HangulUtils.getHangulInitialSound(strDisplayName, strName);
						bAppend = strNameSound.indexOf(strName) >= 0;
					}
					// The final argument is 1: the row comes from the phone's contacts.
					if (bAppend) {
						// Only the first slot of the number array is filled, with this row's
						// single number.
						mContactsList.add(new ContactsListItem(lRowId, C.getString(idColumn), strDisplayName, new String[] {C.getString(numberColumn), null, null, null}, new int[4], null, 0, 1));
					}
				} while (C.moveToNext());
			}
			// stopManagingCursor comes before close so the activity no longer tracks a cursor that
			// is already closed.
			if (C != null) {
				stopManagingCursor(C);
				C.close();
			}

			AddressBookListItemAdapter itla = new AddressBookListItemAdapter(this);
			itla.setListItems(mContactsList);
			mListView.setAdapter(itla);
		}
	}

	protected void launchContactAdder() {
    	// Starts the adder with no rowid extra, unlike the Edit branch, which passes the chosen
    	// row.
    	Intent newIntent = new Intent(PageAddressBook2.this, PageContactAdder.class);
    	startActivity(newIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here picks up contact changes made while other activities were in front.
		reloadList();
	}
}
