/*
 * Runs one session of the app against the PBX named by system properties. Host sets up the network
 * and the account, launches the app and its service, and opens the dialer tab. A timed loop then
 * keeps running the main looper and builds each screen the application asks to start, tracking the
 * newest one as the top screen. When the time is up, the texts of the dialer and the top screen,
 * the notifications and a rendering of the top screen are written out.
 */
package com.gartezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartezo.app.settings.AppSettings;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start, not a test: Robolectric stands for the Android host, and this class does the host's part.
 * It gives the device Wi-Fi on 127.0.0.1, writes the account into the app's preferences as the settings screen
 * would, launches GartezoApp as the launcher does, starts the service the app asks for, the dialer tab's screen
 * (Robolectric records tabs without starting them) and each screen the app starts later (the call screen), runs the
 * main looper, then prints what the dialer and the screen on top show and the notifications (the app's log is printed
 * as it runs), and saves a PNG of the screen on top to target/gartezo-screen.png. Run:
 * mvn -q test -Dtest=GartezoStart -Dpbx=127.0.0.1:5060 -Duser=1001 -Dpassword=pass1001 -Dtransport=UDP -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GartezoStart {
	@Test
	public void start() throws Exception {
		// Sends the app's Log output to stdout as it happens.
		ShadowLog.stream = System.out;
		// pbx must be host:port; a value with no colon makes pbx[1] throw. The password defaults
		// to empty.
		String[] pbx = System.getProperty("pbx", "127.0.0.1:5060").split(":");
		Host.Setup(pbx[0], Integer.parseInt(pbx[1]), System.getProperty("user", "1001"), System.getProperty("password", ""),
				System.getProperty("transport", "UDP"));
		// The admin screen's "Show SIP log", so that the messages on the wire are in the log.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(AppSettings.STRShowSIPLog, true).commit();
		GartezoApp app = Host.Launch();
		Activity dialer = Host.Tab(app, "tab1", PageDialer.class);
		Activity top = dialer;
		// The run length is in seconds; the default 10 gives an end 10,000 ms ahead.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "10"));
		while (System.currentTimeMillis() < end) {
			// The condition never holds, so each call just runs the looper for 200 ms.
			Host.Until(() -> false, 200);
			// The host starts the screens the app asks for (the call screen on an incoming INVITE).
			for (Intent next; (next = shadowOf(app.getApplication()).getNextStartedActivity()) != null; ) {
				Class<?> cls = Class.forName(next.getComponent().getClassName());
				// A start of GartezoApp itself is skipped, because it was already built by Launch.
				if (cls == GartezoApp.class) continue;
				System.out.println("=== The app starts " + cls.getSimpleName());
				// setup takes the screen through create, start and resume with the app's intent;
				// the last screen built becomes top.
				top = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
			}
		}

		System.out.println("=== The dialer shows:");
		PrintTexts(dialer.getWindow().getDecorView());
		if (top != dialer) {
			System.out.println("=== " + top.getClass().getSimpleName() + " shows:");
			PrintTexts(top.getWindow().getDecorView());
		}
		System.out.println("=== Notifications:");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println(notification.tickerText + " | " + shadowOf(notification).getContentTitle() + " | " + shadowOf(notification).getContentText());
		}

		View view = top.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 480×800, the bitmap's size, before it
		// draws into it.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/gartezo-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks the view tree depth first and skips any view that is not VISIBLE, along with its
	 * children. A TextView with no text prints its hint instead, and one with neither prints
	 * nothing.
	 */
	static void PrintTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) System.out.println(view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) PrintTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
