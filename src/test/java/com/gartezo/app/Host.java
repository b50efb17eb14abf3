/*
 * Holds static helpers that act for the Android system in the tests and in GartezoStart. Setup
 * fakes a connected Wi-Fi network and writes the account preferences. Launch builds GartezoApp and
 * starts the service it asked for, and Tab builds one tab's screen. Serve runs a local HTTP
 * server, and Until pumps the main looper. Setup runs before Launch, so the app starts with the
 * account already written. The one static service controller links Launch to Stop, which must
 * follow each Launch.
 */
package com.gartezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.RegisterService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Android host's part, as Robolectric leaves it to the caller: the device's network, the launcher, the services, the looper. */
public class Host {
	/** The device is on Wi-Fi with the address 127.0.0.1; the account is written as the settings screen writes it. */
	public static void Setup(String strServer, int iPort, String strUser, String strPassword, String strTransport) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The Wi-Fi info gets the loopback address and a fixed MAC.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		// The same Wi-Fi info is registered as the Wi-Fi network and also as the active network.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The domain is the server too, and the auth id equals the user id. commit writes
		// synchronously, before any launch reads the values.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString(AppSettings.STRSipServerIpKey, strServer)
			.putString(AppSettings.STRSipServerPortKey, String.valueOf(iPort))
			.putString(AppSettings.STRSipDomainKey, strServer)
			.putString(AppSettings.STRUserIdKey, strUser)
			.putString(AppSettings.STRAuthIdKey, strUser)
			.putString(AppSettings.STRUserPassWordKey, strPassword)
			.putString(AppSettings.STRTransportKey, strTransport)
			.commit();
	}

	/**
	 * Set by Launch and cleared by Stop; it is static so a test's tearDown can reach it.
	 */
	static ServiceController<RegisterService> m_clsService;

	/** Launches GartezoApp as the launcher does and starts the service it asks for. */
	public static GartezoApp Launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, GartezoApp.class);
		GartezoApp app = Robolectric.buildActivity(GartezoApp.class, launcher).setup().get();
		// The service comes from the activity's started-service queue. If there is none, no
		// service is built and Stop does nothing.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) m_clsService = Robolectric.buildService(RegisterService.class, service).create().startCommand(0, 1);
		return app;
	}

	/** Stops the service as the system would, which stops the SIP stack and frees its ports for the next test. */
	public static void Stop() {
		if (m_clsService != null) m_clsService.destroy();
		m_clsService = null;
	}

	/** Robolectric records the tabs without starting them: starts the screen of the tab (tab1..tab4) as the tab host would. */
	public static <T extends Activity> T Tab(GartezoApp app, String strTag, Class<T> cls) {
		// The tab spec's content intent is used to build the activity, and setup takes it through
		// to resumed.
		Intent intent = shadowOf(shadowOf(app.mTabHost).getSpecByTag(strTag)).getContentAsIntent();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** A web server on 127.0.0.1 and a free port that answers each request under strPath with the body as it stands then. */
	public static HttpServer Serve(String strPath, Supplier<byte[]> body) throws IOException {
		// Port 0 takes a free port, and a backlog of 0 leaves the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(strPath, exchange -> {
			// The body is read on every request, so the Supplier can change the answer between
			// requests.
			byte[] arrData = body.get();
			// The content length is set to the exact byte count before the body is written.
			exchange.sendResponseHeaders(200, arrData.length);
			exchange.getResponseBody().write(arrData);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean Until(BooleanSupplier condition, long lMillis) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + lMillis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < lEnd) {
			// Each round advances the looper's clock 50 ms, then sleeps 20 ms of real time so that
			// other threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		// A final idle runs whatever was posted after the last check, and the condition is tested
		// once more, so a state reached at the deadline still counts.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
