/*
 * Robolectric tests of the settings pages and of AppSettings. StartApp writes a small account into
 * the default shared preferences before it launches the main activity, and the preference pages
 * are then built, edited through their Preference objects, and closed through their
 * ActivityController. The checks cover summaries, the static AppSettings fields, the Receiver's
 * state, clamping of values, provisioning from a local HTTP server, and setup without a mobile
 * radio. The stack, the media factory and the do-not-disturb mode are static on Receiver, so they
 * are reset around each test.
 */
package com.gartezo.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gartezo.app.GartezoApp;
import com.gartezo.app.Host;
import com.gartezo.app.R;
import com.gartezo.callmanager.Receiver;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;
import com.prinelio.gips.CGipsFactory;
import com.prinelio.sipstack.CSipStackSetup;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * Runs both before and after, so no stack, media factory or do-not-disturb state crosses into
	 * another test.
	 */
	@Before
	@After
	public void tearDown() {
		DatabaseManager.close();
		Receiver.destroyInstance();
		Receiver.mSipStack = null;
		Receiver.m_clsGipsFactory = null;
		Receiver.bDND_Mode = false;
	}

	static GartezoApp StartApp(Intent intent) {
		Context context = RuntimeEnvironment.getApplication();
		// Written before launch so the app reads them at start. The "3" and "2" limits are what
		// the summaries show later.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("SipServerIp", "127.0.0.1").putString("UserId", "1001").putString("UserPassWord", "pass")
			.putString("Transport", "UDP").putString("ScreenMaxSMSBox", "3").putString("ScreenMaxCallLog", "2")
			.putString("ScreenMaxContacts", "2").commit();
		return Robolectric.buildActivity(GartezoApp.class, intent).setup().get();
	}

	static String Summary(PreferenceActivity page, String key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(page.findPreference(key).getSummary());
	}

	/** Clicks the preference's row in the screen's list, as a tap does. */
	static void Tap(PreferenceActivity page, String key) {
		ListAdapter adapter = page.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity and clicks through the screen's own item handler, with no parent
			// or view and the position as the id.
			if (adapter.getItem(i) == page.findPreference(key)) page.getPreferenceScreen().onItemClick(null, null, i, i);
		}
	}

	/**
	 * Waits up to 250 × 20 ms = 5 s and idles the looper each time so posted work can show the
	 * dialog. Returns null if no dialog ever appears.
	 */
	static AlertDialog WaitForDialog() throws InterruptedException {
		for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void advancedSettingsShowChangeAndReregisterOnLeaving() throws Exception {
		// Tab 9 makes the launch start the advanced settings page for a result, which the next
		// lines check.
		GartezoApp app = StartApp(new Intent().putExtra("InitialTab", 9));
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(PageAdvancedSettings.class.getName(), intent.getComponent().getClassName());
		app.onOptionsItemSelected(new RoboMenuItem(GartezoApp.MENU_SETTING_ID));
		assertEquals(PageAdvancedSettings.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());

		app.onOptionsItemSelected(new RoboMenuItem(GartezoApp.MENU_ABOUT_ID));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About(...)", shadowOf(about).getTitle().toString());
		assertEquals("Gartezo SIP softphone\nVersion 1.0\nBuilt 2013/09/10", shadowOf(about).getMessage().toString());

		ActivityController<PageAdvancedSettings> controller = Robolectric.buildActivity(PageAdvancedSettings.class, intent).setup();
		PageAdvancedSettings page = controller.get();
		assertEquals("Settings (1001)", page.getTitle().toString());
		// The password summary is masked. SipServerPort was not written by StartApp, so its
		// summary comes from AppSettings alone.
		assertEquals("127.0.0.1|****|5060|UDP|SIP INFO|Level 2|3|2",
			Summary(page, "SipServerIp") + "|" + Summary(page, "UserPassWord") + "|" + Summary(page, "SipServerPort") + "|" + Summary(page, "Transport")
			+ "|" + Summary(page, "DtmfType") + "|" + Summary(page, "EarpieceGain") + "|" + Summary(page, "ScreenMaxSMSBox") + "|" + Summary(page, "ScreenMaxContacts"));

		// a change reaches AppSettings and the summary; the server address asks for a new login on leaving
		Receiver.getInstance().prepareHandle();
		((EditTextPreference) page.findPreference("SipServerIp")).setText("127.0.0.2");
		assertEquals("127.0.0.2", Receiver.getInstance().mAppSetting.m_strSipServerIp);
		assertEquals("127.0.0.2", Summary(page, "SipServerIp"));
		// Only the account-related change sets this flag, and leaving the page acts on it.
		assertTrue(page.m_bNeedReregister);
		// do not disturb is subscribed at once
		((CheckBoxPreference) page.findPreference("DoNotDisturb")).setChecked(true);
		assertTrue(AppSettings.m_bDoNotDisturb);
		// While do-not-disturb is on, the call-forward type cannot be edited.
		assertFalse(page.findPreference("CallForwardType").isEnabled());
		// The subscription is posted, so Receiver.bDND_Mode is set only once the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Receiver.bDND_Mode);

		// Leaving the page with the re-register flag set shows the restart toast and saves the new
		// server address to the preferences.
		controller.pause().stop().destroy();
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText);
		assertEquals(page.getString(R.string.message_restart), toast.getText().toString());
		assertTrue(AppSettings.m_bReceiveNotify);
		assertEquals("127.0.0.2", AppSettings.mSettings.getString("SipServerIp", ""));
		// the restart drops the stack and its settings; the next start reads the new ones
		shadowOf(Looper.getMainLooper()).idle();
		// After the restart runs, the Receiver holds no settings object until the next start reads
		// the new ones.
		assertNull(Receiver.getInstance().mAppSetting);
	}

	@Test
	public void adminAndAudioSettingsShowAndChange() {
		StartApp(new Intent());
		ActivityController<PageAdminSettings> admin = Robolectric.buildActivity(PageAdminSettings.class).setup();
		assertEquals("Administrator settings", admin.get().getTitle().toString());
		assertEquals("0", Summary(admin.get(), "RestartSendTime"));
		((EditTextPreference) admin.get().findPreference("RestartSendTime")).setText("60");
		assertEquals(60, AppSettings.m_iRestartSendTime);
		assertEquals("60", Summary(admin.get(), "RestartSendTime"));
		admin.pause().stop().destroy();

		// the call screen opens it while the media engine runs
		Receiver.m_clsGipsFactory = new CGipsFactory();
		Receiver.m_clsGipsFactory.Create(RuntimeEnvironment.getApplication());
		ActivityController<PageAudioSettings> audio = Robolectric.buildActivity(PageAudioSettings.class).setup();
		PageAudioSettings page = audio.get();
		assertEquals("Audio settings", page.getTitle().toString());
		// VadMode stays disabled until VadEnable is checked.
		assertEquals("Level 4|0|false", Summary(page, "MicrophoneGain") + "|" + Summary(page, "EcAesAttn") + "|" + page.findPreference("VadMode").isEnabled());
		((CheckBoxPreference) page.findPreference("VadEnable")).setChecked(true);
		((ListPreference) page.findPreference("HeadsetGain")).setValue("255");
		assertTrue(AppSettings.m_bVadEnable);
		assertTrue(page.findPreference("VadMode").isEnabled());
		assertEquals(255, AppSettings.m_iHeadsetGain);
		// The value 255 shows as the top level in the summary.
		assertEquals("Level 5 (maximum)", Summary(page, "HeadsetGain"));
		audio.pause().stop().destroy();
		// After the page is closed, the stored preferences hold the new gain.
		assertEquals("255", AppSettings.mSettings.getString("HeadsetGain", ""));
	}

	@Test
	public void addTestDataAndLogViewFromTheirPreferences() throws Exception {
		StartApp(new Intent());
		// The log view lists this state line.
		Receiver.getInstance().mlistState.add("Registered");
		PageAdminSettings page = Robolectric.buildActivity(PageAdminSettings.class).setup().get();

		Tap(page, "AddTestData");
		AlertDialog log = WaitForDialog();
		assertEquals("Log view", shadowOf(log).getTitle().toString());
		GartezoDbAdapter db = DatabaseManager.engine(null);
		// Shared counts of 3 SMS rows, 2 calls and 2 contacts.
		assertEquals("3 2 2", db.getCountSMS(0, 0) + " " + db.getCountCalls() + " " + db.getCountContacts());

		Tap(page, "LogView");
		AlertDialog log2 = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping LogView opens a second dialog and doesn't reuse the first.
		assertTrue(log2 != log && log2.isShowing());
		assertEquals("Registered\n", shadowOf(log2).getMessage().toString());
	}

	@Test
	public void changesAskForANewLoginOnlyWhenTheAccountChanges() {
		AppSettings setting = new AppSettings(RuntimeEnvironment.getApplication());
		// Read right after construction, so the constructor is what fills this static field.
		SharedPreferences prefs = AppSettings.mSettings;
		prefs.edit().putString("SipServerIp", "").commit();
		// An empty server address doesn't call for a new login, so the method returns false.
		assertFalse(setting.sharedPreferenceChanged(prefs, "SipServerIp"));
		// Changing the transport counts as an account change. With SipServerPort "0", the custom
		// port 5070 is stored as well.
		prefs.edit().putString("SipServerPort", "0").putString("CustomerSipServerPort", "5070").putString("Transport", "TLS").commit();
		assertTrue(setting.sharedPreferenceChanged(prefs, "Transport"));
		setting.SetSetting();
		assertEquals("TLS 5070", prefs.getString("Transport", "") + " " + prefs.getString("CustomerSipServerPort", ""));
		prefs.edit().putString("ScreenMaxSMSBox", "5000").commit();
		// 5000 is over the limit, so the stored value is rewritten to 3000 and no new login is
		// asked for.
		assertFalse(setting.sharedPreferenceChanged(prefs, "ScreenMaxSMSBox"));
		assertEquals("3000", prefs.getString("ScreenMaxSMSBox", ""));
	}

	@Test
	public void numberSettingsTakeADecimalPointAndClampAnOverlongNumber() {
		StartApp(new Intent());
		ActivityController<PageAdminSettings> admin = Robolectric.buildActivity(PageAdminSettings.class).setup();
		((EditTextPreference) admin.get().findPreference("RestartSendTime")).setText("99999999999");
		// A number too long for an int is clamped to 3600 rather than rejected.
		assertEquals(3600, AppSettings.m_iRestartSendTime);
		assertEquals("3600", Summary(admin.get(), "RestartSendTime"));
		admin.pause().stop().destroy();

		Receiver.m_clsGipsFactory = new CGipsFactory();
		Receiver.m_clsGipsFactory.Create(RuntimeEnvironment.getApplication());
		ActivityController<PageAudioSettings> audio = Robolectric.buildActivity(PageAudioSettings.class).setup();
		EditFloatPreference volume = (EditFloatPreference) audio.get().findPreference("VolumeScaling");
		EditText edit = volume.getEditText();
		edit.setText("");
		// Typed one char at a time through the editable, the way key presses would reach the
		// field.
		for (char c : "2.5".toCharArray()) edit.getText().append(String.valueOf(c));
		// OK in the dialog stores what the field holds
		volume.setText(edit.getText().toString());
		assertEquals(2.5f, AppSettings.m_fVolumeScaling, 0);
		assertEquals("2.5", Summary(audio.get(), "VolumeScaling"));
		edit.setText("");
		edit.getText().append(".");
		// A lone "." is taken as 0.0 instead of failing.
		volume.setText(edit.getText().toString());
		assertEquals("0.0", Summary(audio.get(), "VolumeScaling"));
		audio.pause().stop().destroy();
	}

	@Test
	public void sipSetupOnADeviceWithoutAMobileRadio() {
		AppSettings setting = new AppSettings(RuntimeEnvironment.getApplication());
		AppSettings.mSettings.edit().putString("SipServerIp", "127.0.0.1").commit();
		setting.GetSetting();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Wi-Fi is disconnected and there is no mobile network info at all. GetSipSetup must still
		// copy the server address.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		CSipStackSetup setup = new CSipStackSetup();
		setting.GetSipSetup(setup);
		assertEquals("127.0.0.1", setup.m_strSipServerIp);
	}

	@Test
	public void provisioningAppliesTheFileAndRefusesANonNumericValue() throws Exception {
		// A one-element array lets the test swap the served body between the two Get calls.
		String[] arrBody = { "[sip]\nline1_proxy_port 5070\nsrtp_crypto ARIA_CM_128_HMAC_SHA1_80\n" };
		HttpServer server = Host.Serve("/PROVISIONING/", () -> arrBody[0].getBytes(StandardCharsets.UTF_8));
		try {
			CSipStackSetup setup = new CSipStackSetup();
			// Server address and port point PhoneProvisioning at the local HTTP server.
			setup.m_strSipServerIp = "127.0.0.1:" + server.getAddress().getPort();
			assertTrue(new PhoneProvisioning().Get(setup));
			// The file's proxy port becomes m_iSipServerPort. The SRTP mode reads "ARIA", and the
			// TLS mode reads "AES_RSA" even though the file sets none.
			assertEquals("5070 ARIA AES_RSA", setup.m_iSipServerPort + " " + setup.m_strSRTPMode + " " + setup.m_strTLSMode);
			arrBody[0] = "timer_register_expires 1h\n";
			// "1h" is not a number, so Get refuses the file and returns false.
			assertFalse(new PhoneProvisioning().Get(setup));
		} finally {
			server.stop(0);
		}
	}
}
