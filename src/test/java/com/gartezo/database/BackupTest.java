/*
 * Checks the XML backup and restore of the database and the settings, both through the
 * BackupDatabase screen and through the exporter classes directly. setUp clears earlier state,
 * mounts external storage, stores login preferences, starts GartezoApp and seeds one message, one
 * call and one contact. tearDown closes the database manager and drops the Receiver instance.
 * Click presses a button and waits for the toast that reports the result, Dump turns a table into
 * text for comparison, and Clear empties the seeded tables so an import can be seen to restore
 * them.
 */
package com.gartezo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gartezo.app.GartezoApp;
import com.gartezo.app.R;
import com.gartezo.app.settings.AppSettings;
import com.gartezo.app.settings.PageAdvancedSettings;
import com.gartezo.callmanager.RegisterService;
import com.gartezo.callmanager.Receiver;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * App activity built in setUp; the services it starts are inspected after a settings import.
	 */
	GartezoApp m_clsApp;
	/**
	 * Adapter from DatabaseManager, seeded in setUp and cleared between export and import.
	 */
	GartezoDbAdapter m_clsDb;

	@Before
	public void setUp() {
		// Calling tearDown first closes any database and Receiver left by an earlier test, so each
		// test starts fresh.
		tearDown();
		// Backups are written to external storage, which must read as mounted for export and
		// import to run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("SipServerIp", "127.0.0.1").putString("UserId", "1001").putString("EcAesMode", "1").putString("EcAesAttn", "28").commit();
		m_clsApp = Robolectric.buildActivity(GartezoApp.class).setup().get();
		m_clsDb = DatabaseManager.engine(null);
		// The body holds XML special characters, so the exact round trip below shows they are
		// escaped on export and restored on import.
		m_clsDb.insertSMSBox("1001", "Ann", new Date(1000), "a <b> & c", 814, 1, "");
		m_clsDb.insertCalls("1002", "Bob", new Date(2000), 30, 1, 0, "", 0, "", "call-1");
		// Only the first number is set; the nulls let the round trip show that missing numbers
		// come back as SQL null.
		m_clsDb.insertContacts("Carl", "", "", new String[] { "1003", null, null, null }, new int[] { 2, 0, 0, 0 }, 0, "c@example.org", 1, "friends", "");
	}

	@After
	public void tearDown() {
		DatabaseManager.close();
		Receiver.destroyInstance();
	}

	static String Click(Activity screen, int id) throws InterruptedException {
		// The toast count is taken before the click, so the loop waits for a new toast instead of
		// reading an old one.
		int iShown = ShadowToast.shownToastCount();
		screen.findViewById(id).performClick();
		// At most 250 rounds of 20 ms, about 5 seconds, idling the main looper each time so work
		// posted to it runs; with no new toast, the latest earlier toast is read.
		for (int i = 0; i < 250 && ShadowToast.shownToastCount() == iShown; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
	}

	static String Dump(SQLiteDatabase db, String table) {
		StringBuilder sb = new StringBuilder();
		Cursor c = db.rawQuery("select * from " + table, null);
		while (c.moveToNext()) {
			// Starts at column 1, leaving the first column out of the comparison; each row ends
			// with a newline.
			for (int i = 1; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(',');
			sb.append('\n');
		}
		c.close();
		return sb.toString();
	}

	static void Clear(SQLiteDatabase db) {
		// Deletes every row of the three seeded tables but keeps the tables.
		for (String table : new String[] { "smsbox", "calls", "contacts" }) db.delete(table, null, null);
	}

	@Test
	public void exportAndImportFromThePreference() throws Exception {
		PageAdvancedSettings settings = Robolectric.buildActivity(PageAdvancedSettings.class).setup().get();
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		// The preference is clicked by its position in the root adapter, as a tap on the list
		// would be, because that click launches BackupDatabase.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == settings.findPreference("BackupDatabase")) settings.getPreferenceScreen().onItemClick(null, null, i, i);
		}
		// The click starts BackupDatabase for a result, and that same intent builds the screen
		// tested below.
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(BackupDatabase.class.getName(), intent.getComponent().getClassName());
		Activity backup = Robolectric.buildActivity(BackupDatabase.class, intent).setup().get();

		assertEquals("Export finished.", Click(backup, R.id.exportdbxmltosdbutton));
		Clear(m_clsDb.GetDatabase());
		// After Clear, the import must restore exactly one row per table, and the contact must
		// keep its group name.
		assertEquals("Import finished.", Click(backup, R.id.importdbxmlfromsdbutton));
		assertEquals("1 1 1", m_clsDb.getCountSMS(814, 1) + " " + m_clsDb.getCountCalls() + " " + m_clsDb.getCountContacts());
		Cursor contact = m_clsDb.fetchAllContacts();
		contact.moveToFirst();
		assertEquals("friends", contact.getString(contact.getColumnIndex("groupname")));
		contact.close();

		assertEquals("Export finished.", Click(backup, R.id.exportsettingxmlfromsdbutton));
		// These changed values must be overwritten by the import. Clearing the started services
		// first makes the next started service the one the import starts.
		AppSettings.mSettings.edit().putString("SipServerIp", "127.0.0.9").putString("EcAesAttn", "5").commit();
		shadowOf(m_clsApp).clearStartedServices();
		assertEquals("Import finished.", Click(backup, R.id.importsettingxmlfromsdbutton));
		assertEquals("127.0.0.1 28", AppSettings.mSettings.getString("SipServerIp", "") + " " + AppSettings.mSettings.getString("EcAesAttn", ""));
		assertEquals(RegisterService.class.getName(), shadowOf(m_clsApp).getNextStartedService().getComponent().getClassName());

		// a backup folder that cannot be made is reported
		File dir = new File(Environment.getExternalStorageDirectory(), "iPECS_Communicator");
		// Deleting the folder and putting a plain file at its path leaves no place to write, so
		// the next export reports failure.
		for (File file : dir.listFiles()) file.delete();
		dir.delete();
		dir.createNewFile();
		assertEquals("Export failed.", Click(backup, R.id.exportdbxmltosdbutton));
	}

	@Test
	public void xmlRoundTripKeepsEveryRowAndSetting() throws Exception {
		SQLiteDatabase db = m_clsDb.GetDatabase();
		// The dump before export is the reference that the reimported tables must match exactly.
		String strBefore = Dump(db, "smsbox") + Dump(db, "calls") + Dump(db, "contacts");
		DataXmlExporter data = new DataXmlExporter(db);
		// an index is no table to export
		db.execSQL("create index calls_number on calls(number)");
		// A null result means the export succeeded.
		assertNull(data.exportData("iPECS_Communicator", "User_Data.xml"));
		Clear(db);
		assertNull(data.importData("iPECS_Communicator", "User_Data.xml"));
		assertEquals(strBefore, Dump(db, "smsbox") + Dump(db, "calls") + Dump(db, "contacts"));
		// the contact's missing second number comes back missing, not as the text null
		assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from contacts where number2 is null", null));
		// only the program's own database element is read
		assertNull(data.exportData("Other", "Other.xml"));
		Clear(db);
		// Other.xml was written under a different first argument, so importing it under the usual
		// one restores no rows.
		assertNull(data.importData("iPECS_Communicator", "Other.xml"));
		assertEquals("", Dump(db, "smsbox") + Dump(db, "calls") + Dump(db, "contacts"));

		AppSettings clsSetting = Receiver.getInstance().getAppSetting(m_clsApp);
		SharedPreferences prefs = AppSettings.mSettings;
		// A TreeMap sorts the preferences by key, so the string comparison does not depend on map
		// order.
		String strSettings = new TreeMap<String, Object>(prefs.getAll()).toString();
		assertNull(new SettingXmlExporter().exportData("iPECS_Communicator", "System_Config.xml"));
		// Every one of these changed values, including the boolean use_wlan, must be set back by
		// the import.
		prefs.edit().putString("EcAesMode", "3").putString("EcAesAttn", "7").putString("UserId", "9").putBoolean("use_wlan", false).putString("dn_voice_message", "9").commit();
		assertNull(new SettingXmlExporter().importData("iPECS_Communicator", "System_Config.xml"));
		// The imported values reach the preferences through restore with SettingXmlExporter.map;
		// the comparison below depends on this call.
		clsSetting.restore(SettingXmlExporter.map);
		assertEquals(strSettings, new TreeMap<String, Object>(prefs.getAll()).toString());
	}
}
