package com.gartezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start, not a test: Robolectric stands for the Android host, and this class does the host's part.
 * It writes the account into the app's preferences as the settings screen would, launches GartezoApp as the launcher
 * does, starts the service the app asks for and the dialer tab's screen (Robolectric records tabs without starting
 * them), runs the main looper, then prints the app's log, what the dialer shows and the notifications, and saves a
 * PNG of the dialer. Run: mvn -q test -Dtest=GartezoStart -Dpbx=127.0.0.1:5060 -Duser=1001 -Dpassword=pass1001
 * -Dtransport=UDP -Dseconds=10 (the PNG goes to target/gartezo-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GartezoStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		String[] pbx = System.getProperty("pbx", "127.0.0.1:5060").split(":");
		Host.Setup(pbx[0], Integer.parseInt(pbx[1]), System.getProperty("user", "1001"), System.getProperty("password", ""),
				System.getProperty("transport", "UDP"));
		GartezoApp app = Host.Launch();
		Activity dialer = Host.Tab(app, "tab1", PageDialer.class);
		Host.Until(() -> false, 1000L * Integer.parseInt(System.getProperty("seconds", "10")));

		System.out.println("=== The dialer shows:");
		PrintTexts(dialer.getWindow().getDecorView());
		System.out.println("=== Notifications:");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println(notification.tickerText + " | " + shadowOf(notification).getContentTitle() + " | " + shadowOf(notification).getContentText());
		}

		View view = dialer.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/gartezo-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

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
