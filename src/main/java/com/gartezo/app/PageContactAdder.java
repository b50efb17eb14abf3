/*
 * Form screen that edits a name, an email and four number fields and writes them to the app's
 * contact table through DatabaseManager. onCreate picks the mode from the intent extras. With
 * "rowid" it loads that row and keeps its hidden columns in fields; otherwise it prefills from
 * "name", "number" and "phonetype". The save button runs save(), which calls updateContacts or
 * insertContacts with the trimmed texts and NUMBER_TYPE, then finishes. PageContacts.m_bShowWriter
 * is set on entry and cleared on both exits, save and back, so it is true only while this screen
 * is open.
 */
package com.gartezo.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartezo.database.DatabaseManager;

/**
 * Creates or edits an app contact. Extras: none (new), "rowid" (edit that contact), "number"
 * (new with that number), "name" + "number" + "phonetype" (import from the phone's address book).
 */
public class PageContactAdder extends Activity {
	public static final String TAG = "PageContactAdder";

	/**
	 * number1..4 hold the work, mobile, home and other numbers: the order in which PageDialer maps
	 * the columns and the phone book types.
	 */
	private static final int[] NUMBER_TYPE = { Phone.TYPE_WORK, Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_OTHER };

	/**
	 * Row being edited; read only when mbEdit is true.
	 */
	private long mRowId = 0;
	/**
	 * True when started with a "rowid" extra; save() then updates that row instead of inserting a
	 * new one.
	 */
	private boolean mbEdit = false;
	private EditText mName;
	private EditText mEmail;
	/**
	 * Index i of mNumber pairs with NUMBER_TYPE[i] and with the table column "number" + (i + 1).
	 */
	private EditText[] mNumber = new EditText[4];

	// Columns this screen does not show; an edit writes back what it read.
	private String mAccountType = "";
	private String mContactId = "";
	private int mMainPhone = 0;
	private int mEmailType = Email.TYPE_WORK;
	private String mGroup = "";
	private String mNotes = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagecontactadder);
		// Like PageSMSWrite for PageSMSBox: while set, PageContacts reopens this screen on resume.
		PageContacts.m_bShowWriter = true;

		int[] iNumberId = { R.id.contactNumber1, R.id.contactNumber2, R.id.contactNumber3, R.id.contactNumber4 };
		int[] iLabelId = { R.id.contactNumberType1, R.id.contactNumberType2, R.id.contactNumberType3, R.id.contactNumberType4 };
		mName = (EditText) findViewById(R.id.contactName);
		mEmail = (EditText) findViewById(R.id.contactEmail);
		// Each caption shows the platform text for NUMBER_TYPE[i], so the captions follow the same
		// order that save() passes the numbers in.
		for (int i = 0; i < 4; i++) {
			mNumber[i] = (EditText) findViewById(iNumberId[i]);
			((TextView) findViewById(iLabelId[i])).setText(Phone.getTypeLabel(getResources(), NUMBER_TYPE[i], ""));
		}

		Intent intent = getIntent();
		mbEdit = intent.hasExtra("rowid");
		if (mbEdit) {
			setTitle(R.string.btnEdit);
			mRowId = intent.getLongExtra("rowid", 0);
			Cursor cursor = DatabaseManager.engine(this).fetchContacts(mRowId);
			// The fields are filled only when the cursor is on a row. Otherwise they stay empty
			// and the hidden columns keep their defaults, which a later save writes back.
			if (cursor != null && !cursor.isAfterLast()) {
				mName.setText(cursor.getString(cursor.getColumnIndex("account_name")));
				for (int i = 0; i < 4; i++) {
					mNumber[i].setText(cursor.getString(cursor.getColumnIndex("number" + (i + 1))));
				}
				mEmail.setText(cursor.getString(cursor.getColumnIndex("email")));
				mAccountType = cursor.getString(cursor.getColumnIndex("account_type"));
				mContactId = cursor.getString(cursor.getColumnIndex("contact_id"));
				mMainPhone = cursor.getInt(cursor.getColumnIndex("main_phone"));
				mEmailType = cursor.getInt(cursor.getColumnIndex("email_type"));
				mGroup = cursor.getString(cursor.getColumnIndex("groupname"));
				mNotes = cursor.getString(cursor.getColumnIndex("notes"));
			}
			if (cursor != null) {
				cursor.close();
			}
		} else {
			setTitle(R.string.addContactButtonLabel);
			mName.setText(intent.getStringExtra("name"));
			String strNumber = intent.getStringExtra("number");
			if (strNumber != null) {
				// A phone book number goes to the slot of its type, any other type to "other";
				// a number without a type to the first (work) slot.
				int iType = intent.getIntExtra("phonetype", Phone.TYPE_WORK);
				// Worked example: phonetype Phone.TYPE_HOME matches NUMBER_TYPE[2], so the number
				// goes to contactNumber3; a type found nowhere in the table leaves iSlot at 3.
				int iSlot = 3;
				for (int i = 0; i < 4; i++) {
					if (NUMBER_TYPE[i] == iType) iSlot = i;
				}
				mNumber[iSlot].setText(strNumber);
			}
		}

		((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
				// Clearing the flag before finish() keeps PageContacts from reopening this screen
				// when it resumes.
				PageContacts.m_bShowWriter = false;
				finish();
			}
		});
	}

	private void save() {
		String[] strNumber = new String[4];
		for (int i = 0; i < 4; i++) {
			// Empty fields become "" rather than null, so all four slots are always passed, and
			// strNumber[i] lines up with NUMBER_TYPE[i].
			strNumber[i] = mNumber[i].getText().toString().trim();
		}
		String strName = mName.getText().toString().trim();
		String strEmail = mEmail.getText().toString().trim();
		if (mbEdit) {
			DatabaseManager.engine(this).updateContacts(mRowId, strName, mAccountType, mContactId, strNumber, NUMBER_TYPE,
					mMainPhone, strEmail, mEmailType, mGroup, mNotes);
		} else {
			// A new contact gets the field defaults: empty account type, contact id, group and
			// notes, main phone 0 and a work email type.
			DatabaseManager.engine(this).insertContacts(strName, mAccountType, mContactId, strNumber, NUMBER_TYPE,
					mMainPhone, strEmail, mEmailType, mGroup, mNotes);
		}
	}

	@Override
	public void onBackPressed() {
		// Same as after saving: the flag must drop before the screen closes, or PageContacts would
		// show this screen again.
		PageContacts.m_bShowWriter = false;
		super.onBackPressed();
	}
}
