/*
 * Tests the dialer tab's call list under Robolectric. Each test seeds contacts and calls into the
 * database from DatabaseManager.engine, opens the dialer tab with ContactsScreenTest's Start and
 * Tab helpers, and then drives the keypad or the text field. Shows then checks the rows in order.
 * The tab is opened only after the seeding, and its first list already shows the seeded calls. The
 * third test holds a phone-book load open through PhoneBook.Hold, so that a reload, a resume and a
 * new dialer can each be checked against a load that has not finished.
 */
package com.gartezo.app;

import static com.gartezo.app.ContactsScreenTest.Shows;
import static com.gartezo.app.ContactsScreenTest.Start;
import static com.gartezo.app.ContactsScreenTest.Tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import com.gartezo.app.settings.PageAdminSettings;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dialer's list (job 2 of issue 7), and the search it rests on. */
@RunWith(RobolectricTestRunner.class)
public class DialerListTest {

	@Test
	public void typingFiltersATapFillsTheNumberAnEmptyFieldRedialsAndTheAdminCodeOpensSettings() throws Exception {
		GartezoApp app = Start(false);
		GartezoDbAdapter db = DatabaseManager.engine(null);
		db.insertContacts("김철수", "", "", new String[] { "2001", "", "", "" }, new int[] { 3, 2, 1, 7 }, 0, "", 2, "", "");
		db.insertCalls("2001", "", new Date(1000), 10, 1, 0, null, 0, null, "k1");
		// This call is dated 2000 ms against the other's 1000 ms, and the list shows it first, so
		// rows run newest first.
		db.insertCalls("1003", "Bob", new Date(2000), 10, 2, 0, null, 0, null, "k2");
		PageDialer dialer = Tab(app, "tab1", PageDialer.class).get();
		ListView list = (ListView) dialer.findViewById(R.id.callslist);
		EditText field = (EditText) dialer.findViewById(R.id.dial_edittext);
		Shows(list, "1003", "2001");

		// Typing 2 then 0 gives "20", and only 2001 contains it, so the list narrows to that one
		// row.
		Press(dialer, R.id.dial2_button, R.id.dial0_button);
		assertEquals("20", field.getText().toString());
		Shows(list, "2001");
		// Tapping the one remaining row replaces the typed digits with that row's full number.
		shadowOf(list).performItemClick(0);
		assertEquals("2001", field.getText().toString());

		// A long press on delete empties the field at once, which brings back the full, unfiltered
		// list.
		dialer.findViewById(R.id.dialdel_button).performLongClick();
		Shows(list, "1003", "2001");
		// With the field empty, the call button does not dial; it fills in 1003, the number of the
		// newest call.
		Press(dialer, R.id.dialsipcall_button);
		assertEquals("1003", field.getText().toString());

		dialer.findViewById(R.id.dialdel_button).performLongClick();
		// The key sequence *, #, 7, 4, 7 followed by call starts PageAdminSettings, read back from
		// the activities the dialer started.
		Press(dialer, R.id.dialstar_button, R.id.dialpound_button, R.id.dial7_button, R.id.dial4_button, R.id.dial7_button, R.id.dialsipcall_button);
		assertEquals(PageAdminSettings.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchMatchesNumbersNamesAndInitialConsonantsThenAppContactsButNoPhoneBookWithoutTheInterlock() throws Exception {
		// This phone-book entry is registered before Start(false), and the "Ze" case below expects
		// no rows, so with false the phone book is not searched.
		ContactsScreenTest.PhoneBook.Register().Add("Zed", Phone.CONTENT_ITEM_TYPE, "3003", Phone.TYPE_WORK);
		GartezoApp app = Start(false);
		GartezoDbAdapter db = DatabaseManager.engine(null);
		db.insertContacts("김철수", "", "", new String[] { "2001", "", "", "" }, new int[] { 3, 2, 1, 7 }, 0, "", 2, "", "");
		// This contact has numbers only in its second and fourth slots, and search still reaches
		// both: "ㅇㅅ" lists 5005 and "600" lists 6006.
		db.insertContacts("이순신", "", "", new String[] { "", "5005", "", "6006" }, new int[] { 3, 2, 1, 7 }, 0, "", 2, "", "");
		db.insertCalls("2001", "", new Date(1000), 10, 1, 0, null, 0, null, "k1");
		db.insertCalls("3005", "박영희", new Date(2000), 10, 1, 0, null, 0, null, "k2");
		// Two calls from 4001 at the same time give a single row, because the list holds one row
		// per number.
		db.insertCalls("4001", "", new Date(3000), 10, 1, 0, null, 0, null, "k3");
		db.insertCalls("4001", "", new Date(3000), 10, 1, 0, null, 0, null, "k4");
		PageDialer dialer = Tab(app, "tab1", PageDialer.class).get();
		ListView list = (ListView) dialer.findViewById(R.id.callslist);
		EditText field = (EditText) dialer.findViewById(R.id.dial_edittext);
		Shows(list, "4001", "3005", "2001");

		// Each case is the typed text followed by the rows expected, in order. "ㄱㅊ" and "ㅂㅇ" match
		// by initial consonants, one of a contact's name and one of a call's stored name. "00"
		// matches inside all three numbers.
		String[][] cases = { { "ㄱㅊ", "2001" }, { "김철", "2001" }, { "ㅂㅇ", "3005" }, { "00", "4001", "3005", "2001" }, { "ㅇㅅ", "5005" },
				{ "600", "6006" }, { "Ze" } };
		for (String[] c : cases) {
			field.setText(c[0]);
			// copyOfRange drops the typed text and keeps only the expected rows; for { "Ze" } that
			// is an empty array.
			Shows(list, java.util.Arrays.copyOfRange(c, 1, c.length));
		}
	}

	@Test
	public void aReloadAskedForDuringALoadRunsAfterItAndNeitherAResumeNorANewDialerWaitsOnTheLoad() throws Exception {
		ContactsScreenTest.PhoneBook book = ContactsScreenTest.PhoneBook.Register();
		book.Add("Zed", Phone.CONTENT_ITEM_TYPE, "3003", Phone.TYPE_WORK);
		book.Add("Amy", Phone.CONTENT_ITEM_TYPE, "4004", Phone.TYPE_WORK);
		// Start(true) turns on the phone-book search, so the loads below query the registered
		// PhoneBook.
		GartezoApp app = Start(true);
		DatabaseManager.engine(null).insertCalls("2001", "", new Date(1000), 10, 1, 0, null, 0, null, "k1");
		ActivityController<PageDialer> tab = Tab(app, "tab1", PageDialer.class);
		ListView list = (ListView) tab.get().findViewById(R.id.callslist);
		EditText field = (EditText) tab.get().findViewById(R.id.dial_edittext);
		Shows(list, "2001");

		// The latch returned here keeps the phone-book query unfinished until countDown is called.
		CountDownLatch hold = book.Hold();
		field.setText("4");
		// Advancing the looper 2.1 s lets the load triggered by typing "4" begin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		book.Held();
		// The pause and resume happen while the load is held. The resume must not wait on the
		// load, and afterwards the list still has no adapter.
		tab.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getAdapter());
		// A dialer opened meanwhile builds its own list straight away and shows 2001, without
		// waiting on the held load.
		Shows((ListView) Tab(app, "tab1", PageDialer.class).get().findViewById(R.id.callslist), "2001");

		// "3" is asked for while the "4" load is held. Once the latch is released, this reload
		// runs afterwards, and the list ends with 3003 rather than the "4" result.
		field.setText("3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		hold.countDown();
		Shows(list, "3003");
		// No cursor from any of the loads is left managed by the activity.
		assertEquals(0, shadowOf(tab.get()).getManagedCursors().size());
	}

	/**
	 * Clicks each button in the order given, as taps on the keypad.
	 */
	static void Press(PageDialer dialer, int... arrIds) {
		for (int id : arrIds) dialer.findViewById(id).performClick();
	}
}
