/*
 * These tests drive the call-log tab as a user would, on Robolectric, using the shared helpers of
 * ContactsScreenTest. Rows go straight into the app database, the tab is opened, and the listed
 * numbers are checked after each menu pick, row click and delete. The call-type selection is held
 * in the static GartezoApp.m_iCallLogSelectType, which the tab reads when it lists. Each change is
 * therefore followed by a pause and resume, or by a fresh tab.
 */
package com.gartezo.app;

import static com.gartezo.app.ContactsScreenTest.Confirm;
import static com.gartezo.app.ContactsScreenTest.ContextMenu;
import static com.gartezo.app.ContactsScreenTest.Menu;
import static com.gartezo.app.ContactsScreenTest.Shows;
import static com.gartezo.app.ContactsScreenTest.Start;
import static com.gartezo.app.ContactsScreenTest.Started;
import static com.gartezo.app.ContactsScreenTest.Tab;
import static com.gartezo.app.ContactsScreenTest.Toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The call-log tab and a call's detail screen (job 1 of issue 7), and the type filter the tab rests on. */
@RunWith(RobolectricTestRunner.class)
public class CallLogScreenTest {

	@Test
	public void callLogTabFiltersDeletesAndOpensACallWithItsCallSmsAndContactRows() throws Exception {
		// The phone book is registered first, so that the detail screen can link number 3001 to
		// its phone contact.
		ContactsScreenTest.PhoneBook book = ContactsScreenTest.PhoneBook.Register();
		book.Add("Other", Phone.CONTENT_ITEM_TYPE, "3009", Phone.TYPE_WORK);
		book.Add("홍길동", Phone.CONTENT_ITEM_TYPE, "3001", Phone.TYPE_MOBILE);
		GartezoApp app = Start(false);
		GartezoDbAdapter db = DatabaseManager.engine(null);
		// Calls are listed newest first. The call to 3001 lasted 125 s, which the detail screen
		// shows as 2 mins 5 secs.
		db.insertCalls("3001", "", new Date(1000), 125, 1, 0, null, 0, null, "k1");
		db.insertCalls("1002", "", new Date(2000), 0, 3, 1, null, 0, null, "k2");
		db.insertCalls("1003", "", new Date(3000), 61, 2, 0, null, 0, null, "k3");
		ActivityController<PageCalls> tab = Tab(app, "tab2", PageCalls.class);
		PageCalls calls = tab.get();
		ListView list = (ListView) calls.findViewById(R.id.callslist);
		Shows(list, "1003", "1002", "3001");

		Menu(calls, GartezoApp.MENU_TYPESELECT_ID);
		// Entry 3 of the type dialog keeps only type-1 calls, which here means 3001 alone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(3);
		tab.pause().resume();
		Shows(list, "3001");

		shadowOf(list).performItemClick(0);
		ActivityController<PageCallsView> detail = Robolectric.buildActivity(PageCallsView.class, Started(calls, app)).setup();
		PageCallsView view = detail.get();
		assertEquals(view.getString(R.string.incomingcall), ((TextView) view.findViewById(R.id.callType)).getText().toString());
		assertEquals("2 mins 5 secs", ((TextView) view.findViewById(R.id.callDuration)).getText().toString());
		ListView rows = (ListView) view.findViewById(R.id.callsviewlist);
		// The three rows are clicked in turn. They open a call-choice dialog, then the login_first
		// toast (Start leaves no SIP stack running), then the contact screen of the phone contact
		// that owns 3001.
		assertEquals(3, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		assertEquals(view.getString(R.string.AccessCall_Choice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(rows).performItemClick(1);
		assertEquals(view.getString(R.string.login_first), Toast());
		shadowOf(rows).performItemClick(2);
		PageContactsView contact = Robolectric.buildActivity(PageContactsView.class, shadowOf(view).getNextStartedActivity()).setup().get();
		assertEquals("홍길동", ((TextView) contact.findViewById(R.id.contactsName)).getText().toString());
		Shows((ListView) contact.findViewById(R.id.contactsviewlist), "3001");

		// Deleting from the detail screen finishes that screen. The tab, still filtered to type 1,
		// is then empty.
		Menu(view, PageCallsView.MENU_DELETE_ID);
		assertTrue(view.isFinishing());
		tab.pause().resume();
		Shows(list);

		Menu(calls, GartezoApp.MENU_TYPESELECT_ID);
		// Entry 0 lists every type again: 3001 stays deleted and the other two calls remain.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		tab.pause().resume();
		Shows(list, "1003", "1002");
		// Context entry 3 deletes the long-pressed row, which is the newest call.
		ContextMenu(list, 0, 3);
		Shows(list, "1002");
		// Delete-all asks for confirmation before it clears the list.
		Menu(calls, GartezoApp.MENU_CALLLOG_DELETEALL_ID);
		Confirm();
		tab.pause().resume();
		Shows(list);
	}

	@Test
	public void eachTypeSelectionListsItsCallsAndAnAnonymousCallerGetsNoMenu() throws Exception {
		GartezoApp app = Start(false);
		GartezoDbAdapter db = DatabaseManager.engine(null);
		// One row for each type number from 1 to 4, with two rows of type 3, plus an anonymous
		// caller of type 1.
		db.insertCalls("101", "", new Date(1000), 10, 1, 0, null, 0, null, "k1");
		db.insertCalls("102", "", new Date(2000), 10, 2, 0, null, 0, null, "k2");
		db.insertCalls("103", "", new Date(3000), 0, 3, 1, null, 0, null, "k3");
		db.insertCalls("104", "", new Date(4000), 0, 3, 0, null, 0, null, "k4");
		db.insertCalls("105", "", new Date(5000), 0, 4, 0, null, 0, null, "k5");
		db.insertCalls("anonymous", "", new Date(6000), 10, 1, 0, null, 0, null, "k6");
		String anonymous = app.getString(R.string.anonymous);
		// The expected rows for selections 0 to 3 are: all six, newest first; type 3; type 2; type
		// 1. Type 4 appears only under selection 0, and the anonymous caller is shown with the
		// app's anonymous string.
		String[][] shown = { { anonymous, "105", "104", "103", "102", "101" }, { "104", "103" }, { "102" }, { anonymous, "101" } };
		for (int i = 0; i < 4; i++) {
			GartezoApp.m_iCallLogSelectType = i;
			Shows((ListView) Tab(app, "tab2", PageCalls.class).get().findViewById(R.id.callslist), shown[i]);
		}
		assertEquals(0, db.getCountMissedCall(1, 1));

		// The static still holds 3 from the last pass of the loop, so a fresh tab lists only the
		// type-1 rows.
		PageCalls calls = Tab(app, "tab2", PageCalls.class).get();
		ListView list = (ListView) calls.findViewById(R.id.callslist);
		Shows(list, anonymous, "101");
		// The reset and idle ensure that any dialog seen afterwards came from this long-press.
		// There is none; the anonymous row only gives the message_Phone_Not_Info toast.
		ShadowDialog.reset();
		shadowOf(Looper.getMainLooper()).idle();
		list.showContextMenuForChild(list.getChildAt(0));
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(app.getString(R.string.message_Phone_Not_Info), Toast());
	}
}
