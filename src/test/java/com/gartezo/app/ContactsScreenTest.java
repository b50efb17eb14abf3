/*
 * This class holds the contacts tests and the helpers that CallLogScreenTest shares. Start resets
 * the statics the app keeps between runs, then launches the app. Tab and Started build the screens
 * the app would start, and Menu, ContextMenu and Confirm press through its menus and dialogs.
 * Shows runs the looper until a list settles, then compares its rows as Rows reads them. PhoneBook
 * serves the contacts authority from an in-memory SQLite database, and it lets a test hold one
 * query to imitate a slow load.
 */
package com.gartezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.AddressBookItem;
import com.gartezo.common.ContactsListItem;
import com.gartezo.common.ContactsViewListItem;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The contacts tab, its detail and adder screens, and the phone's address book (jobs 3 and 4 of issue 7). */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

	@Test
	public void contactsTabListsSearchesShowsAddsEditsAndDeletes() throws Exception {
		// The interlock is off, so only the app's own contacts appear.
		GartezoApp app = Start(false);
		GartezoDbAdapter db = DatabaseManager.engine(null);
		// The first contact has a name, a number in slot 0 and an e-mail. The second has no name
		// and only a number in slot 1.
		db.insertContacts("김철수", "", "", new String[] { "2001", "", "", "" }, new int[] { 3, 2, 1, 7 }, 0, "kim@example.com", 2, "", "");
		db.insertContacts("", "", "", new String[] { "", "2002", "", "" }, new int[] { 3, 2, 1, 7 }, 0, "", 2, "", "");
		ActivityController<PageContacts> tab = Tab(app, "tab3", PageContacts.class);
		PageContacts contacts = tab.get();
		ListView list = (ListView) contacts.findViewById(R.id.contactList);
		// A nameless contact is shown by its number and sorts before the Hangul name.
		Shows(list, "2002", "김철수");
		assertEquals("2 contacts", ((TextView) contacts.findViewById(R.id.tvListHeader)).getText().toString());
		((EditText) contacts.findViewById(R.id.name_edittext)).setText("ㄱㅊ");
		// The initial-consonant query set above keeps the named contact and drops the nameless
		// one.
		Shows(list, "김철수");

		shadowOf(list).performItemClick(0);
		ActivityController<PageContactsView> detail = Robolectric.buildActivity(PageContactsView.class, Started(contacts, app)).setup();
		PageContactsView view = detail.get();
		assertEquals("김철수", ((TextView) view.findViewById(R.id.contactsName)).getText().toString());
		ListView rows = (ListView) view.findViewById(R.id.contactsviewlist);
		// The detail lists the number and then the e-mail; the empty number slots add no rows.
		Shows(rows, "2001", "kim@example.com");
		// On a number row, the phone part asks how to call and the SMS part answers with
		// login_first. On the e-mail row, the phone part starts an ACTION_SEND that carries the
		// address.
		rows.getChildAt(0).findViewById(R.id.phoneLayout).performClick();
		assertEquals(view.getString(R.string.AccessCall_Choice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		rows.getChildAt(0).findViewById(R.id.smsLayout).performClick();
		assertEquals(view.getString(R.string.login_first), Toast());
		rows.getChildAt(1).findViewById(R.id.phoneLayout).performClick();
		Intent mail = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("kim@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Edit opens the adder filled in from the contact. The number typed into the second slot
		// is listed after the first one once the detail screen resumes.
		Menu(view, PageContactsView.MENU_EDIT_ID);
		PageContactAdder adder = Robolectric.buildActivity(PageContactAdder.class, shadowOf(view).getNextStartedActivity()).setup().get();
		assertEquals("2001", ((EditText) adder.findViewById(R.id.contactNumber1)).getText().toString());
		((EditText) adder.findViewById(R.id.contactNumber2)).setText("2009");
		adder.findViewById(R.id.btnSave).performClick();
		detail.pause().resume();
		Shows(rows, "2001", "2009", "kim@example.com");

		((EditText) contacts.findViewById(R.id.name_edittext)).setText("");
		// With the filter cleared, a contact added from the menu lands between the other two in
		// name order.
		Menu(contacts, GartezoApp.MENU_ADDCONTACTS);
		adder = Robolectric.buildActivity(PageContactAdder.class, Started(contacts, app)).setup().get();
		((EditText) adder.findViewById(R.id.contactName)).setText("Ann");
		((EditText) adder.findViewById(R.id.contactNumber2)).setText("2003");
		adder.findViewById(R.id.btnSave).performClick();
		tab.pause().resume();
		Shows(list, "2002", "Ann", "김철수");

		// A long-press on the new contact, then entry 1, deletes it once confirmed.
		ContextMenu(list, 1, 1);
		Confirm();
		Shows(list, "2002", "김철수");
		// Delete-all also asks for confirmation, and afterwards the header counts zero.
		Menu(contacts, GartezoApp.MENU_CONTACTS_DELETEALL_ID);
		Confirm();
		tab.pause().resume();
		Shows(list);
		assertEquals("0 contacts", ((TextView) contacts.findViewById(R.id.tvListHeader)).getText().toString());
	}

	@Test
	public void addressBookListsPhoneContactsAndImportsOneAndTheInterlockShowsThemInTheLists() throws Exception {
		PhoneBook book = PhoneBook.Register();
		// One contact has two phone rows and two e-mail rows, the other a single phone row, so
		// both get has_phone_number set.
		book.Add("홍길동", Phone.CONTENT_ITEM_TYPE, "010-3001", Phone.TYPE_MOBILE, Phone.CONTENT_ITEM_TYPE, "3002", Phone.TYPE_HOME,
				Email.CONTENT_ITEM_TYPE, "hong@example.com", Email.TYPE_WORK, Email.CONTENT_ITEM_TYPE, "hong@home.example", Email.TYPE_HOME);
		book.Add("Zed", Phone.CONTENT_ITEM_TYPE, "3003", Phone.TYPE_WORK);
		// The interlock is on, so the phone's contacts appear in the tab.
		GartezoApp app = Start(true);
		ActivityController<PageContacts> tab = Tab(app, "tab3", PageContacts.class);
		PageContacts contacts = tab.get();
		ListView list = (ListView) contacts.findViewById(R.id.contactList);
		Shows(list, "홍길동", "Zed");

		Menu(contacts, GartezoApp.MENU_ADDRESSBOOK_ID);
		PageAddressBook phoneBook = Robolectric.buildActivity(PageAddressBook.class, Started(contacts, app)).setup().get();
		ListView phones = (ListView) phoneBook.findViewById(R.id.addressbookList);
		// The address book lists one row for each phone number, as name and number, with Latin
		// names before Hangul ones.
		Shows(phones, "Zed 3003", "홍길동 010-3001", "홍길동 3002");
		// Entry 1 on the first Hangul row opens the adder filled with that number.
		ContextMenu(phones, 1, 1);
		PageContactAdder adder = Robolectric.buildActivity(PageContactAdder.class, shadowOf(phoneBook).getNextStartedActivity()).setup().get();
		adder.findViewById(R.id.btnSave).performClick();
		// The saved number loses its dash, is found by 0103001, and sits in the second number
		// slot.
		Cursor c = DatabaseManager.engine(null).fetchContacts("0103001");
		assertEquals("홍길동", c.getString(c.getColumnIndex("account_name")));
		assertEquals("0103001", c.getString(c.getColumnIndex("number2")));
		c.close();

		tab.pause().resume();
		// Both the saved copy and the phone contact are listed.
		Shows(list, "홍길동", "홍길동", "Zed");
		shadowOf(list).performItemClick(1);
		PageContactsView view = Robolectric.buildActivity(PageContactsView.class, Started(contacts, app)).setup().get();
		ListView rows = (ListView) view.findViewById(R.id.contactsviewlist);
		// Row 1 opens the phone contact. Its numbers keep the dash as the phone book stores them,
		// and only one of its two e-mail rows is listed.
		Shows(rows, "010-3001", "3002", "hong@example.com");
		rows.getChildAt(2).findViewById(R.id.phoneLayout).performClick();
		assertEquals(Intent.ACTION_SEND, shadowOf(view).getNextStartedActivity().getAction());

		// The dialer's search also reaches phone contacts: the query Ze matches the contact Zed
		// and lists its number.
		PageDialer dialer = Tab(app, "tab1", PageDialer.class).get();
		((EditText) dialer.findViewById(R.id.dial_edittext)).setText("Ze");
		Shows((ListView) dialer.findViewById(R.id.callslist), "3003");
	}

	@Test
	public void phoneContactsGetTheirOwnNumberWhateverTheIdLengthAndReleaseTheirCursorsAndTheirRowsOfferNoEdit() throws Exception {
		PhoneBook book = PhoneBook.Register();
		// N1 to N9 have no phone row, so has_phone_number stays 0 and they are not listed. They
		// also push the next contact ids to 10 and 11.
		for (int i = 1; i < 10; i++) book.Add("N" + i);
		book.Add("Ten", Phone.CONTENT_ITEM_TYPE, "3010", Phone.TYPE_WORK);
		// A phone contact with no name is listed by its number.
		book.Add(null, Phone.CONTENT_ITEM_TYPE, "3011", Phone.TYPE_MOBILE);
		GartezoApp app = Start(true);
		DatabaseManager.engine(null).insertContacts("Ann", "", "", new String[] { "2001", "", "", "" }, new int[] { 3, 2, 1, 7 }, 0, "", 2, "", "");
		PageContacts contacts = Tab(app, "tab3", PageContacts.class).get();
		ListView list = (ListView) contacts.findViewById(R.id.contactList);
		Shows(list, "Ann", "Ten", "3011");
		// Every cursor the provider handed out has been closed, and the screen manages none.
		for (Cursor c : book.m_arrCursors) assertTrue(c.isClosed());
		assertEquals(0, shadowOf(contacts).getManagedCursors().size());

		ShadowDialog.reset();
		// A phone contact's row offers no context menu.
		list.showContextMenuForChild(list.getChildAt(1));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aNewContactsScreenLoadsWhileTheLoadOfThePreviousOneStillRuns() throws Exception {
		PhoneBook book = PhoneBook.Register();
		book.Add("Zed", Phone.CONTENT_ITEM_TYPE, "3003", Phone.TYPE_WORK);
		GartezoApp app = Start(true);
		// The next query, which is the first tab's load, blocks on this latch.
		CountDownLatch hold = book.Hold();
		Tab(app, "tab3", PageContacts.class);
		// Running the looper lets that load start and reach the held query.
		shadowOf(Looper.getMainLooper()).idle();
		// This fails if no query was held within ten seconds.
		book.Held();
		// The second tab's query finds the latch already taken, so it runs at once. Its rows must
		// show while the first load still waits.
		PageContacts contacts = Tab(app, "tab3", PageContacts.class).get();
		Shows((ListView) contacts.findViewById(R.id.contactList), "Zed");
		// Releasing the latch keeps the first load's thread from waiting the full 20 s.
		hold.countDown();
	}

	@Test
	public void secondAddressBookListsAndFiltersPhoneNumbersAndOpensTheirContact() throws Exception {
		PhoneBook book = PhoneBook.Register();
		book.Add("홍길동", Phone.CONTENT_ITEM_TYPE, "010-3001", Phone.TYPE_MOBILE, Phone.CONTENT_ITEM_TYPE, "3002", Phone.TYPE_HOME);
		book.Add("Zed", Phone.CONTENT_ITEM_TYPE, "3003", Phone.TYPE_WORK);
		// The interlock is off, yet this screen still reads the phone book. A contact stored only
		// in the app database is not listed.
		Start(false);
		DatabaseManager.engine(null).insertContacts("Ann", "", "", new String[] { "2001", "", "", "" }, new int[] { 3, 2, 1, 7 }, 0, "", 2, "", "");
		PageAddressBook2 page = Robolectric.buildActivity(PageAddressBook2.class).setup().get();
		ListView list = (ListView) page.findViewById(R.id.contactList);
		// There is one row for each phone number, shown by name only, with Latin names first.
		Shows(list, "Zed", "홍길동", "홍길동");
		((EditText) page.findViewById(R.id.name_edittext)).setText("ㅎ");
		// The initial-consonant filter keeps both rows of the Hangul contact.
		Shows(list, "홍길동", "홍길동");
		assertEquals(0, shadowOf(page).getManagedCursors().size());

		// Row 1 opens the contact that the number belongs to.
		shadowOf(list).performItemClick(1);
		PageContactsView view = Robolectric.buildActivity(PageContactsView.class, shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals("홍길동", ((TextView) view.findViewById(R.id.contactsName)).getText().toString());
		ShadowDialog.reset();
		// These rows offer no context menu either.
		list.showContextMenuForChild(list.getChildAt(0));
		assertNull(ShadowDialog.getLatestDialog());
	}

	// ---- what the tests share: the host's start, its address book, and reading the screens ----

	/**
	 * Launches the app as the launcher does, with the settings the register service loads at its start, on a Wi-Fi
	 * network with IP calls offered.
	 */
	static GartezoApp Start(boolean bInterlock) {
		// Dropping the receiver singleton and its SIP stack and closing the database means each
		// test starts without the previous test's state.
		Receiver.destroyInstance();
		Receiver.mSipStack = null;
		DatabaseManager.close();
		// These are statics the screens read, set back to their starting values.
		GartezoApp.m_iCallLogSelectType = 0;
		GartezoApp.mProgressDialog = null;
		PageContacts.m_bShowWriter = false;
		GartezoApp app = Robolectric.buildActivity(GartezoApp.class).setup().get();
		// The settings are written after the activity is up but before getAppSetting, which reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppSettings.STRUsePhoneContactInterlockKey, bInterlock)
				.putBoolean(AppSettings.STRUse3GKey, true).commit();
		// A connected Wi-Fi network, so the app sees itself as online.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Receiver.getInstance().getAppSetting(app);
		return app;
	}

	/** A tab's screen, started with the tab's intent and with GartezoApp as its parent, as the tab host does. */
	static <T extends Activity> ActivityController<T> Tab(GartezoApp app, String strTag, Class<T> cls) {
		// The tab's own intent builds the screen. Setting mParent by reflection makes getParent
		// return the app, so starts and calls that go through the parent reach it.
		ActivityController<T> page = Robolectric.buildActivity(cls, shadowOf(shadowOf(app.mTabHost).getSpecByTag(strTag)).getContentAsIntent()).setup();
		ReflectionHelpers.setField(page.get(), "mParent", app);
		return page;
	}

	/** Opens the screen's options menu and picks an entry of it. */
	static void Menu(Activity page, int id) {
		RoboMenu menu = new RoboMenu(page);
		// The menu must be created first, or findItem can't find the id.
		page.onCreateOptionsMenu(menu);
		page.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	static Intent Started(Activity page, Activity parent) {
		// A start made through the parent is recorded on the parent, so the parent is checked when
		// the screen itself recorded none.
		Intent i = shadowOf(page).getNextStartedActivity();
		return i != null ? i : shadowOf(parent).getNextStartedActivity();
	}

	/** Runs the main looper (and its clock) until the list shows these rows, or fails after ten seconds. */
	static void Shows(ListView list, String... arrRows) throws Exception {
		// Each pass moves the looper clock on by 100 ms and sleeps 10 ms of real time, which gives
		// loads on other threads time to finish. A null adapter counts as not yet loaded.
		for (int i = 0; i < 100 && (list.getAdapter() == null || !Arrays.asList(arrRows).equals(Rows(list))); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// After 100 passes, this assert reports the mismatch.
		assertEquals(Arrays.asList(arrRows), Rows(list));
	}

	/**
	 * Each item type is read the way its row shows it. Any other item is taken as a call row, so
	 * an unknown type fails with a cast error.
	 */
	static List<String> Rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof ContactsListItem) rows.add(((ContactsListItem) o).getDisplayString());
			else if (o instanceof AddressBookItem) rows.add(((AddressBookItem) o).getName() + " " + ((AddressBookItem) o).getNumber());
			else if (o instanceof ContactsViewListItem) rows.add(((ContactsViewListItem) o).getNumber());
			else rows.add(((com.gartezo.common.CallsListItem) o).getNumber());
		}
		return rows;
	}

	/** Long-presses a row and picks the given entry of its context menu. */
	static void ContextMenu(ListView list, int iRow, int iEntry) {
		// Idling first lets the list lay out its children, so getChildAt finds the row.
		shadowOf(Looper.getMainLooper()).idle();
		list.showContextMenuForChild(list.getChildAt(iRow));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(iEntry);
	}

	static void Confirm() {
		// The first idle makes the dialog show; the second runs whatever the positive button
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the app's latest toast. */
	static String Toast() {
		// This reads the custom toastText view, so a toast without that view, or no toast at all,
		// fails here.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
	}

	/** The phone's address book as the host's contacts provider serves it: contacts, and their phone and e-mail rows. */
	public static class PhoneBook extends ContentProvider {
		SQLiteDatabase m_db;
		/** Every cursor the phone book handed out. */
		final List<Cursor> m_arrCursors = Collections.synchronizedList(new ArrayList<Cursor>());
		/** Set by Hold: the next query waits on it, as a load that is still running does. */
		volatile CountDownLatch m_clsHold;

		static PhoneBook Register() {
			// It is registered under the contacts authority, so the app's queries for the phone's
			// contacts arrive here.
			return Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		}

		public boolean onCreate() {
			// Passing null gives a database with no file, so each registered provider starts
			// empty.
			m_db = SQLiteDatabase.create(null);
			// Only the columns the app queries: contacts with a phone flag, and data rows holding
			// the value in data1 and the type in data2.
			m_db.execSQL("create table contacts(_id integer primary key, display_name text, has_phone_number integer default 0)");
			m_db.execSQL("create table data(_id integer primary key, contact_id integer, display_name text, mimetype text, data1 text, data2 integer)");
			return true;
		}

		/** A contact with data rows, each given as mimetype, value, type. */
		void Add(String strName, Object... arrRows) {
			ContentValues v = new ContentValues();
			v.put("display_name", strName);
			long id = m_db.insert("contacts", null, v);
			// arrRows is read in triples. A length that is not a multiple of three, or an element
			// of the wrong type, throws.
			for (int i = 0; i < arrRows.length; i += 3) {
				v = new ContentValues();
				v.put("contact_id", id);
				v.put("display_name", strName);
				v.put("mimetype", (String) arrRows[i]);
				v.put("data1", (String) arrRows[i + 1]);
				v.put("data2", (Integer) arrRows[i + 2]);
				m_db.insert("data", null, v);
			}
			// The flag is recomputed for all contacts on every Add. Any contact with a phone row
			// gets 1, while e-mail-only and empty contacts keep 0.
			m_db.execSQL("update contacts set has_phone_number = 1 where _id in (select contact_id from data where mimetype = ?)",
					new Object[] { Phone.CONTENT_ITEM_TYPE });
		}

		/** The next query waits until the returned latch is counted down. */
		CountDownLatch Hold() {
			// Hold must be called before the query it is meant for starts, and only one query
			// waits per Hold.
			return m_clsHold = new CountDownLatch(1);
		}

		/** Waits until a query is held. */
		void Held() throws Exception {
			// It polls up to 1000 times at 10 ms each; query clears the field when it takes the
			// latch.
			for (int i = 0; i < 1000 && m_clsHold != null; i++) Thread.sleep(10);
			assertNull(m_clsHold);
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			CountDownLatch hold = m_clsHold;
			// The field is cleared before waiting, so Held sees the query as held and later
			// queries run at once.
			m_clsHold = null;
			// The wait lasts at most 20 s, so a held query always returns in the end.
			if (hold != null) try { hold.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			String path = uri.getPath();
			// Paths under /contacts read that table. Any other path reads the data rows of a
			// single mimetype: e-mails when the path ends in emails, phone rows otherwise.
			String table = path.startsWith("/contacts") ? "contacts"
					: "(select * from data where mimetype = '" + (path.endsWith("emails") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE) + "')";
			// The provider's LOCALIZED collation sorts like the default one for these rows.
			Cursor c = m_db.query(table, projection, selection, args, null, null, sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", ""));
			// Each cursor is kept so the tests can check that all of them were closed.
			m_arrCursors.add(c);
			return c;
		}

		/**
		 * The app only reads from this provider, so the other operations return nothing.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
