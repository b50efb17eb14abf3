/*
 * Robolectric tests of the SMS box screen and of the box queries under it. Rows are inserted
 * straight into the database, then the tests check the spinner's per-box counts, the list size,
 * opening, deleting and delete-all through the main screen's menu. The later tests call
 * getCountSMS, fetchAllSMSBox and deleteAllSMSBox directly and check the list adapter's row reuse.
 * The database and the Receiver are shared singletons, and they are reset around each test.
 */
package com.gartezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.BulletedSMSBoxListAdapter;
import com.gartezo.common.SMSBoxListItem;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsBoxScreenTest {
	/**
	 * Runs both before and after, so each test starts without a database or Receiver left by an
	 * earlier one.
	 */
	@Before
	@After
	public void tearDown() {
		DatabaseManager.close();
		Receiver.destroyInstance();
	}

	/**
	 * Joins every spinner label with ';' so one assert can check all the entries and their counts.
	 */
	static String Spin(Spinner spin) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < spin.getAdapter().getCount(); i++) sb.append(spin.getAdapter().getItem(i)).append(';');
		return sb.toString();
	}

	@Test
	public void boxesOpenDeleteAndDeleteAll() throws Exception {
		// The main activity is built first because its tab host supplies the intent that opens the
		// box as "tab4".
		GartezoApp app = Robolectric.buildActivity(GartezoApp.class).setup().get();
		GartezoDbAdapter db = DatabaseManager.engine(null);
		db.insertSMSBox("1001", "", new Date(1000), "hello", 814, 1, "");
		db.insertSMSBox("1002", "", new Date(2000), "seen", 814, 0, "");
		db.insertSMSBox("1003", "", new Date(3000), "out", 813, 0, "k1");
		db.insertSMSBox("1004", "", new Date(4000), "draft", 812, 0, "k2");
		// The selected box type is static. Setting it to 0 makes the box open on the first spinner
		// entry, whatever an earlier test left.
		GartezoApp.m_iSMSBoxSelectType = 0;

		Intent tab = shadowOf(shadowOf(app.mTabHost).getSpecByTag("tab4")).getContentAsIntent();
		ActivityController<PageSMSBox> controller = Robolectric.buildActivity(PageSMSBox.class, tab).setup();
		PageSMSBox box = controller.get();
		ListView list = (ListView) box.findViewById(R.id.smslist);
		Spinner spin = (Spinner) box.findViewById(R.id.smstype);
		// Host.Until polls because the list is filled later. The two rows are the two rows of box
		// 814.
		assertTrue(Host.Until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 4000));
		// "Inbox(1/2)" counts the single row inserted with flag 1 out of the two rows of box 814.
		// Sent and Unsent each hold one row, and the last entry combines Inbox and Sent.
		assertEquals("Inbox(1/2);Sent(1);Unsent(1);Inbox(1/2) & Sent(1);", Spin(spin));

		// Choosing entry 2 shows the single Unsent row and stores 2 in the static selection type.
		// Choosing 0 again brings back the two inbox rows.
		spin.setSelection(2);
		assertTrue(Host.Until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && GartezoApp.m_iSMSBoxSelectType == 2, 4000));
		spin.setSelection(0);
		assertTrue(Host.Until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && GartezoApp.m_iSMSBoxSelectType == 0, 4000));

		// open the unread message: it shows and becomes read
		shadowOf(list).performItemClick(0);
		// The view is started for a result, which is how the box later learns that the message was
		// deleted.
		ShadowActivity.IntentForResult open = shadowOf(box).getNextStartedActivityForResult();
		assertEquals(PageSMSView.class.getName(), open.intent.getComponent().getClassName());
		Activity view = Robolectric.buildActivity(PageSMSView.class, open.intent).setup().get();
		assertEquals("hello", ((TextView) view.findViewById(R.id.smsMessage)).getText().toString());
		// The opened message no longer counts as flag 1, so the unread count of box 814 drops to
		// 0.
		assertEquals(0, db.getCountSMS(814, 1));

		// delete it from the view; the box is told and recounts
		view.findViewById(R.id.btnDelete).performClick();
		ContactsScreenTest.Confirm();
		assertTrue(view.isFinishing());
		// Robolectric does not deliver activity results on its own, so the view's result code and
		// intent are handed to the box by hand.
		shadowOf(box).receiveResult(open.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		assertTrue(Host.Until(() -> Spin(spin).startsWith("Inbox(0/1);") && list.getAdapter() != null && list.getAdapter().getCount() == 1, 4000));

		// delete all of the shown box through the menu the box adds, handled by the main screen
		RoboMenu menu = new RoboMenu(box);
		// The menu is built by the box on a RoboMenu, and the test uses the item the box added.
		box.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(GartezoApp.MENU_SMSBOX_DELETEALL_ID);
		assertEquals("Delete all(Inbox)", item.getTitle().toString());
		app.onOptionsItemSelected(item);
		ContactsScreenTest.Confirm();
		// Pause and resume make the box read its counts and rows again after the delete-all.
		controller.pause().resume();
		// Delete-all emptied only the Inbox that was shown. Sent and Unsent still hold one row
		// each.
		assertTrue(Host.Until(() -> Spin(spin).equals("Inbox(0/0);Sent(1);Unsent(1);Inbox(0/0) & Sent(1);") && list.getAdapter() != null && list.getAdapter().getCount() == 0, 4000));
	}

	@Test
	public void boxCountsAndDeleteAllFollowTheLastListedBox() {
		GartezoDbAdapter db = DatabaseManager.engine(RuntimeEnvironment.getApplication());
		db.insertSMSBox("1", "", new Date(1), "a", 814, 1, "");
		db.insertSMSBox("2", "", new Date(2), "b", 814, 0, "");
		db.insertSMSBox("3", "", new Date(3), "c", 813, 0, "");
		db.insertSMSBox("4", "", new Date(4), "d", 812, 0, "");
		db.insertSMSBox("5", "", new Date(5), "e", 812, 0, "");
		// With flag 0 the count covers every row of the box: 814 has 2 of them, one flagged 1.
		// Type 0 counts 814 plus 813, giving 3, while the two 812 rows are left out.
		assertEquals("1 2 1 2 3", db.getCountSMS(814, 1) + " " + db.getCountSMS(814, 0) + " " + db.getCountSMS(813, 0) + " " + db.getCountSMS(812, 0) + " " + db.getCountSMS(0, 0));
		Cursor all = db.fetchAllSMSBox(0, 0);
		all.moveToFirst();
		// Type 0 lists the same 3 rows as it counts, and the first row is the one with number "1".
		assertEquals("3 1", all.getCount() + " " + all.getString(all.getColumnIndex("number")));
		all.close();
		// Listing box 813 makes it the box that deleteAllSMSBox clears next. That is why only the
		// Sent count drops to 0 in the following assert.
		db.fetchAllSMSBox(813, 0).close();
		db.deleteAllSMSBox();
		assertEquals("2 0 2", db.getCountSMS(814, 0) + " " + db.getCountSMS(813, 0) + " " + db.getCountSMS(812, 0));
		// Listing type 0 makes the next delete-all clear Inbox and Sent together, leaving only the
		// two Unsent rows.
		db.fetchAllSMSBox(0, 0).close();
		db.deleteAllSMSBox();
		assertEquals("0 0 2", db.getCountSMS(814, 0) + " " + db.getCountSMS(813, 0) + " " + db.getCountSMS(812, 0));
	}

	@Test
	public void aFullBoxKeepsASendingMessageAndARecycledRowShowsItsDate() {
		GartezoDbAdapter db = DatabaseManager.engine(RuntimeEnvironment.getApplication());
		// The limit is static, so it is saved here and restored in finally to keep other tests
		// unaffected.
		int iMax = AppSettings.m_iScreenMaxSMSBox;
		try {
			// With a limit of 2, the third insert still leaves one row in each box, including the
			// unsent row that has key k2.
			AppSettings.m_iScreenMaxSMSBox = 2;
			db.insertSMSBox("1", "", new Date(1), "a", 814, 0, "");
			db.insertSMSBox("2", "", new Date(2), "b", 813, 0, "k1");
			db.insertSMSBox("3", "", new Date(3), "c", 812, 0, "k2");
			assertEquals("1 1 1", db.getCountSMS(814, 0) + " " + db.getCountSMS(813, 0) + " " + db.getCountSMS(812, 0));
		} finally {
			AppSettings.m_iScreenMaxSMSBox = iMax;
		}

		Activity screen = Robolectric.buildActivity(GartezoApp.class).setup().get();
		BulletedSMSBoxListAdapter adapter = new BulletedSMSBoxListAdapter(screen);
		adapter.addItem(new SMSBoxListItem(1, "1", 0, "no date", 814, 0));
		adapter.addItem(new SMSBoxListItem(2, "2", 2000, "dated", 814, 0));
		FrameLayout parent = new FrameLayout(screen);
		// A row for an item dated 0 hides its date. Passing that same row back in for an item
		// dated 2000 must make the date visible again.
		View row = adapter.getView(0, null, parent);
		assertEquals(View.GONE, row.findViewById(R.id.smsdate).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(1, row, parent).findViewById(R.id.smsdate).getVisibility());
	}
}
