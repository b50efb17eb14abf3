/*
 * Covers the choice of line for an outgoing call, cellular or SIP, and the proximity screen lock.
 * Dial simulates the phone's dial as an ordered NEW_OUTGOING_CALL broadcast: its final result data
 * is the number when the app lets the dial through and null when it holds it back. Started takes
 * the activities the app launched from Robolectric's queue so the test can build them. The second
 * test calls legeDialer directly and checks the cellular call intent it starts.
 */
package com.gartezo.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.gartezo.app.Host;
import com.gartezo.app.SipPeer;
import com.gartezo.app.settings.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class OutboundAndLockTest {
	Calls m_clsCalls;

	@After
	public void tearDown() {
		if (m_clsCalls != null) m_clsCalls.Down();
	}

	@Test
	public void phoneDialChoosesTheLineAndTheProximitySensorLocksTheCallScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With E_Always_Ask, a cellular dial is held back and a selection screen asks which line
		// to use.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppSettings.STRPreferredTypeKey, "E_Always_Ask").commit();
		// The proximity sensor is added before the app starts, so the app can find it.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(proximity);
		m_clsCalls = Calls.Up();
		SipPeer peer = m_clsCalls.m_clsPeer;
		// The app's side of the logged-in state, behind the server check like the register manager's.
		Receiver.m_bLogin = true;

		// Always ask, cellular chosen: the app places the cellular call, and the phone's dial for it passes through.
		assertNull(Dial("2002"));
		Activity choice = Robolectric.buildActivity(OutboundSelectionUI.class, Started(OutboundSelectionUI.class)).setup().get();
		// Item 1 is the cellular line: the app starts ACTION_CALL for tel:2002 and closes the
		// choice screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent cellular = Started(null);
		assertEquals(Intent.ACTION_CALL, cellular.getAction());
		assertEquals("tel:2002", cellular.getDataString());
		assertTrue(choice.isFinishing());
		// The dial that the app's own call triggers passes through with its number unchanged.
		assertEquals("2002", Dial("2002"));
		// The idle broadcast ends the cellular call, so the next dial is handled afresh.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

		// Always ask, SIP chosen: the dial is held back and the INVITE goes to the peer.
		assertNull(Dial("2003"));
		Robolectric.buildActivity(OutboundSelectionUI.class, Started(OutboundSelectionUI.class)).setup();
		// Item 0 is SIP: the INVITE goes to 2003 at the peer, which answers it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String strInvite = peer.Recv("INVITE sip:2003@", 3000);
		assertNotNull(strInvite);
		m_clsCalls.Screen();
		peer.Reply(strInvite, 200, "peer", "Contact: <sip:2003@127.0.0.1:" + peer.Port() + ">\r\n", Calls.Sdp());
		assertNotNull(peer.Recv("ACK ", 3000));
		assertTrue(Host.Until(() -> Receiver.getInstance().m_iCallState[0] == 3, 3000));

		// Near locks the screen, far clears it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		Activity lock = Robolectric.buildActivity(PageScreenLock.class, Started(PageScreenLock.class)).setup().get();
		assertFalse(lock.isFinishing());
		Thread.sleep(150);
		// A distance of 5 counts as far, and the lock screen must then finish within 2 s.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
		assertTrue(Host.Until(lock::isFinishing, 2000));

		// Mobile line only: the phone's dial is left alone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppSettings.STRPreferredTypeKey, "E_GeneralCall_Only").commit();
		// getAppSetting rereads the preferences, so the new line setting takes effect.
		Receiver.getInstance().getAppSetting(app);
		// With E_GeneralCall_Only, the phone's dial keeps its number.
		assertEquals("2008", Dial("2008"));
	}

	@Test
	public void theDialerMethodPlacesTheCellularCall() throws Exception {
		Receiver.getInstance().mContext = RuntimeEnvironment.getApplication();
		Receiver.getInstance().legeDialer("*123#");
		Intent cellular = Started(null);
		assertEquals(Intent.ACTION_CALL, cellular.getAction());
		// The # is percent-encoded as %23 in the tel URI, while the * is left as it is.
		assertEquals("tel:*123%23", cellular.getDataString());
		// Resets the static outgoing flag and the Receiver instance, because this test never set
		// up Calls and tearDown therefore does nothing.
		Receiver.bOutgoing = false;
		Receiver.destroyInstance();
	}

	/** The phone's dialer places a cellular call: the ordered broadcast's final result data, the number it dials or null. */
	String Dial(String strNumber) throws Exception {
		// "unset" shows that the final receiver has not run yet; a plain null could not, because
		// null is a valid result.
		String[] arrResult = { "unset" };
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, strNumber);
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				arrResult[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, strNumber, null);
		assertTrue(Host.Until(() -> !"unset".equals(arrResult[0]), 2000));
		return arrResult[0];
	}

	/** The next activity started (of the class, if given), waiting for it. */
	static Intent Started(Class<?> cls) throws Exception {
		Intent[] arrFound = new Intent[1];
		Host.Until(() -> {
			// Drains the started-activity queue until a match is found. With cls null, the first
			// intent of any kind is taken; otherwise intents of other classes, or without a
			// component, are skipped.
			for (Intent intent; arrFound[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (cls == null || cls.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) arrFound[0] = intent;
			return arrFound[0] != null;
		}, 3000);
		// Fails when nothing matched within 3 s.
		assertNotNull(arrFound[0]);
		return arrFound[0];
	}
}
