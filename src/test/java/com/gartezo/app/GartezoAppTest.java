/*
 * Runs Robolectric tests of the app's start and networking. They cover the network check under
 * forced connectivity states, SIP engine starts over UDP and TLS, registration against a local
 * SipPeer, a provisioning fetch from a Host.Serve server, the call chooser dialog, and the
 * service's start while the app closes. Host.Setup writes the account and the Wi-Fi state before
 * any engine or app start. tearDown stops the launched service, closes the peer and destroys the
 * Receiver instance, so that ports and static state don't reach the next test.
 */
package com.gartezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.callmanager.RegisterService;
import com.gartezo.net.MySSLContext;
import com.gartezo.net.PhoneProvisioning;
import com.gartezo.net.SipStack;
import com.prinelio.aria.CTlsSocketFactory;
import com.prinelio.sipstack.CSipStackSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GartezoAppTest {
	/**
	 * Set only by the registration test; tearDown closes it when it is set.
	 */
	SipPeer m_clsPeer;

	@After
	public void tearDown() {
		Host.Stop();
		if (m_clsPeer != null) m_clsPeer.Close();
		Receiver.destroyInstance();
	}

	/** The code the call choosers act on: "4"/"8" for no usable network, "2"/"6" for mobile alone. */
	@Test
	public void networkCheckWithoutAMobileRadioAndWithMobileAlone() {
		Context context = RuntimeEnvironment.getApplication();
		new AppSettings(context);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is disconnected and mobile is connected; both are marked available.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		StringBuilder codes = new StringBuilder();
		// The four settings pairs run in the order (3G on, mobile on), (on, off), (off, on), (off,
		// off), and produce "2", "4", "6", "8". use_mobile off gives the no-network pair, and
		// use_3g picks the first or second code of each pair.
		for (boolean bUse3G : new boolean[] { true, false }) {
			for (boolean bUseMobile : new boolean[] { true, false }) {
				AppSettings.mSettings.edit().putBoolean("use_3g", bUse3G).putBoolean("use_mobile", bUseMobile).commit();
				codes.append(new NetworkCheck().isNetworkChecked(context));
			}
		}
		assertEquals("2468", codes.toString());

		// a Wi-Fi-only tablet with its Wi-Fi off
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		codes.setLength(0);
		for (boolean bUse3G : new boolean[] { true, false }) {
			AppSettings.mSettings.edit().putBoolean("use_3g", bUse3G).putBoolean("use_mobile", true).commit();
			codes.append(new NetworkCheck().isNetworkChecked(context));
		}
		assertEquals("48", codes.toString());
	}

	/** The engine starts on a Wi-Fi-only tablet whose Wi-Fi is not connected. */
	@Test
	public void engineStartsWithoutAMobileRadio() throws Exception {
		Host.Setup("127.0.0.1", 5060, "1001", "secret", "UDP");
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi that Setup connected is overwritten as disconnected, and mobile is removed, so
		// the engine starts with no connected network.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Receiver.getInstance().mContext = context;
		SipStack stack = new SipStack();
		// An empty string from StartEngine means the start succeeded; a failure returns a message,
		// as the TLS test's stack-error case shows.
		assertEquals("", stack.StartEngine(null, new AppSettings(context), context));
		stack.StopEngine();
	}

	@Test
	public void startRegistersAndTheServerCheckRefusesTheLogin() throws Exception {
		m_clsPeer = new SipPeer();
		Host.Setup("127.0.0.1", m_clsPeer.Port(), "1001", "secret", "UDP");
		GartezoApp app = Host.Launch();
		for (String strTag : new String[] { "tab1", "tab2", "tab3", "tab4" }) assertNotNull(shadowOf(app.mTabHost).getSpecByTag(strTag));
		// bRegistered is a static flag on RegisterService; Launch built the service from the
		// intent the app started.
		assertTrue("the app asked for RegisterService", RegisterService.bRegistered);
		PageDialer dialer = Host.Tab(app, "tab1", PageDialer.class);

		// The service restarts the stack once after it restores the settings: each REGISTER gets the peer's 200 OK.
		String strError = app.getString(R.string.notify_loginerror);
		EditText digits = (EditText) dialer.findViewById(R.id.dial_edittext);
		// Each round answers any REGISTER with 200 OK; more than one arrives, because the service
		// restarts the stack. It also checks that From carries the account. The wait ends when the
		// dial field's hint becomes the login-error text, or after 15 s.
		assertTrue(Host.Until(() -> {
			try {
				String strRegister = m_clsPeer.Recv("REGISTER ", 200);
				if (strRegister != null) {
					assertTrue(SipPeer.Header(strRegister, "From").contains("sip:1001@127.0.0.1"));
					// The status is 200, but the hash argument carries a value the app's server
					// check refuses. The reply echoes the request's Contact with expires=120.
					m_clsPeer.Reply(strRegister, 200, "not-the-server-hash", "Contact: " + SipPeer.Header(strRegister, "Contact") + ";expires=120\r\nServer: Peer/1.0\r\n", null);
				}
			} catch (Exception e) {
				// Wrapping checked exceptions lets the lambda fit BooleanSupplier.
				throw new RuntimeException(e);
			}
			return strError.contentEquals(digits.getHint() == null ? "" : digits.getHint());
		}, 15000));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification carries the same login-error text as its ticker.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(strError, notification.tickerText.toString());
	}

	/** A TLS start reads the certificates and key from the app's own storage; a start that failed and is tried again keeps its TLS factories. */
	@Test
	public void tlsStartReadsItsFilesFromPrivateStorageAndItsRetryKeepsTheTlsFactories() throws Exception {
		Host.Setup("127.0.0.1", 5061, "1001", "secret", "TLS");
		Context context = RuntimeEnvironment.getApplication();
		// Each file holds only a dash; the TLS start needs them to exist in getFilesDir.
		for (String strName : new String[] { "020000000001.pem", "020000000001.key", "chainca.pem", "rootca.pem" })
			Files.write(new File(context.getFilesDir(), strName).toPath(), "-".getBytes());
		Receiver.getInstance().mContext = context;
		AppSettings settings = new AppSettings(context);
		SipStack stack = new SipStack();
		// Holding UDP ports 5062 and 5064 makes the first start fail with message_Stack_Error. The
		// sockets close when the block ends, so the retry succeeds.
		try (DatagramSocket a = new DatagramSocket(5062); DatagramSocket b = new DatagramSocket(5064)) {
			assertEquals(context.getString(R.string.message_Stack_Error), stack.StartEngine(null, settings, context));
		}
		assertEquals("", stack.StartEngine(null, settings, context));
		// The retry keeps a CTlsSocketFactory, so the failed start did not lose its TLS factory.
		assertTrue(stack.m_clsSipStack.m_clsSslSocketFactory instanceof CTlsSocketFactory);
		stack.StopEngine();
	}

	/** MySSLContext reads the key and certificates (DER) from the app's own storage too. */
	@Test
	public void sslContextReadsTheKeyAndCertificatesFromPrivateStorage() throws Exception {
		Host.Setup("127.0.0.1", 5061, "1001", "secret", "TLS");
		Context context = RuntimeEnvironment.getApplication();
		Receiver.getInstance().mContext = context;
		File store = new File(context.getFilesDir(), "device.p12");
		// The running JDK's keytool creates a PKCS12 store with an RSA key pair for CN=1001; the
		// test needs exit code 0.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
				"-storepass", "changeit", "-alias", "device", "-keyalg", "RSA", "-dname", "CN=1001").inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "changeit".toCharArray());
		// The same certificate is written in DER form under all three certificate names, and the
		// private key's encoding under the key's name, so InitSslContext finds every file.
		for (String strName : new String[] { "chainca.pem.der", "rootca.pem.der", "020000000001.pem.der" })
			Files.write(new File(context.getFilesDir(), strName).toPath(), keys.getCertificate("device").getEncoded());
		Files.write(new File(context.getFilesDir(), "020000000001.key.der").toPath(), keys.getKey("device", "changeit".toCharArray()).getEncoded());
		assertTrue(new MySSLContext().InitSslContext());
	}

	/** A provisioning file whose number can't be read (two spaces before it) makes Get return false. */
	@Test
	public void provisioningWithAnUnreadableNumberReturnsFalse() throws Exception {
		// The body has two spaces between the key and 120, which is the unreadable number. The
		// server answers every request under /PROVISIONING/.
		HttpServer server = Host.Serve("/PROVISIONING/", () -> "[sip]\ntimer_register_expires  120\n".getBytes());
		try {
			CSipStackSetup setup = new CSipStackSetup();
			// Serve binds port 0, so the actual port is read back from the server's address.
			setup.m_strSipServerIp = "127.0.0.1:" + server.getAddress().getPort();
			assertFalse(new PhoneProvisioning().Get(setup));
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void theCallChooserLeftWithBackForgetsItsPick() {
		GartezoApp app = ContactsScreenTest.Start(false);
		// on Wi-Fi the chooser offers a normal and an IP call: pick the normal call, then leave with Back
		app.dialogSelectOption("1234");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.AccessCall_Choice), shadowOf(chooser).getTitle().toString());
		// The looper is idled so the dialog's posted work has run before the item is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(chooser.getListView()).performItemClick(0);
		// Leaving with Back after a pick must discard that pick.
		chooser.onBackPressed();

		// OK on the next chooser takes its preselected IP call, with no phone-network warning
		app.dialogSelectOption("1234");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the chooser, so OK opened no other dialog, such as the
		// phone-network warning.
		assertEquals(app.getString(R.string.AccessCall_Choice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aServiceStartedWhileTheAppClosesRegistersNothingAndIsDestroyedCleanly() {
		// The Exit menu flags the close; a start of the service then returns before it registers anything.
		Receiver.m_bTobeClose = true;
		try {
			Robolectric.buildService(RegisterService.class).create().destroy();
		} finally {
			Receiver.m_bTobeClose = false;
		}
		assertFalse(RegisterService.bRegistered);
	}
}
