/*
 * Checks the subscriptions the app makes after login, and what it does with the NOTIFYs it gets
 * back, all against a local SipPeer acting as the server. Subscribe waits for the app's next
 * SUBSCRIBE, checks its Event and answers 200. Notify sends a NOTIFY inside that subscription's
 * dialog, or outside any dialog, and expects the app's 200. The single test follows voicemail from
 * the login callback to the notification, its shortcut and the call it places. It then sends
 * do-not-disturb and forwarding NOTIFYs that set preferences, and checks the SUBSCRIBE sent when
 * those settings change. Every step depends on the messages before it having been answered.
 */
package com.gartezo.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.gartezo.app.Host;
import com.gartezo.app.R;
import com.gartezo.app.ShowTabhost0;
import com.gartezo.app.SipPeer;
import com.gartezo.app.settings.AppSettings;
import com.gartezo.app.settings.PageAdvancedSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	/**
	 * Harness from Calls.Up, created only after the preferences it should read are committed;
	 * tearDown brings it down.
	 */
	Calls m_clsCalls;

	@After
	public void tearDown() {
		if (m_clsCalls != null) m_clsCalls.Down();
	}

	/** A NOTIFY of the peer, in the dialog of strSubscribe, or out of dialog when it is null; the app answers 200. */
	void Notify(String strSubscribe, int iSeq, String strEvent, String strType, String strBody) throws Exception {
		// An out-of-dialog NOTIFY uses this as both From and To; in a dialog, the To is the
		// SUBSCRIBE's From, so the app can match the NOTIFY to its own subscription.
		String strUser = "<sip:1001@127.0.0.1>";
		// Sent to the app's local SIP port. The branch joins iSeq and nanoTime, so no two NOTIFYs
		// share a transaction, and without a SUBSCRIBE the Call-ID is built from iSeq.
		// Content-Length uses the char count, which matches the bytes only because these bodies
		// are ASCII.
		m_clsCalls.m_clsPeer.Send("NOTIFY sip:1001@127.0.0.1:" + Receiver.mSipStack.m_clsSetup.m_iLocalSipPort + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 127.0.0.1:" + m_clsCalls.m_clsPeer.Port() + ";branch=z9hG4bKn" + iSeq + System.nanoTime() + "\r\n"
			+ "From: " + strUser + ";tag=pbx\r\nTo: " + (strSubscribe == null ? strUser : SipPeer.Header(strSubscribe, "From")) + "\r\n"
			+ "Call-ID: " + (strSubscribe == null ? "feature" + iSeq + "@127.0.0.1" : SipPeer.Header(strSubscribe, "Call-ID")) + "\r\n"
			+ "CSeq: " + iSeq + " NOTIFY\r\nEvent: " + strEvent + "\r\nSubscription-State: active;expires=3600\r\nContent-Type: " + strType + "\r\n"
			+ "Content-Length: " + strBody.length() + "\r\n\r\n" + strBody);
		// The app must answer 200 within 3000 ms; a NOTIFY it rejects or ignores fails here.
		assertNotNull(m_clsCalls.m_clsPeer.Recv("SIP/2.0 200", 3000));
	}

	/** The next SUBSCRIBE of the event, answered 200. */
	String Subscribe(String strEvent) throws Exception {
		// Takes whatever SUBSCRIBE comes next, so calls must follow the order in which the app
		// sends them.
		String strSubscribe = m_clsCalls.m_clsPeer.Recv("SUBSCRIBE ", 5000);
		assertNotNull(strSubscribe);
		assertEquals(strEvent, SipPeer.Header(strSubscribe, "Event"));
		// The 200 carries tag pbx and Expires 3600; the raw request is returned so Notify can
		// build its dialog headers from it.
		m_clsCalls.m_clsPeer.Reply(strSubscribe, 200, "pbx", "Expires: 3600\r\n", null);
		return strSubscribe;
	}

	@Test
	public void notifiesAfterLoginShowTheVoicemailAndSetDndAndForwardingWhoseChangeInTheSettingsSubscribes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Written before Calls.Up, so the app starts with voicemail number 1500, which the INVITE
		// below is checked against.
		SharedPreferences prefs = context.getSharedPreferences("com.gartezo.app_preferences", Context.MODE_PRIVATE);
		prefs.edit().putString(AppSettings.STRVoiceMessageKey, "1500").putBoolean(AppSettings.STRUse3GKey, true).commit();
		m_clsCalls = Calls.Up();
		// the register manager's login callback: the app subscribes to its voicemail
		Receiver.getInstance().engine().RegisterSuccess(true, 200);
		String strSubscribe = Subscribe("message-summary");

		// the voicemail NOTIFY shows its notification, whose shortcut offers to call the voicemail number
		Notify(strSubscribe, 1, "message-summary", "application/simple-message-summary", "Messages-Waiting: yes\r\nVoice-Message: 2/8 (0/2)\r\n");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int iVoicemail = Receiver.getInstance().PHONEANAPP_NOTIFICATION_VOICE_MESSAGE;
		// The notification is awaited for up to 3000 ms rather than read once.
		assertTrue(Host.Until(() -> shadowOf(manager).getNotification(iVoicemail) != null, 3000));
		Notification notification = shadowOf(manager).getNotification(iVoicemail);
		assertEquals(context.getString(R.string.notify_uncheckednewvoicemessage) + " 2", notification.tickerText.toString());
		Intent shortcut = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ShowTabhost0.class.getName(), shortcut.getComponent().getClassName());
		// The shortcut opens ShowTabhost0; the activity it starts next is handed to the running
		// app's onNewIntent, which shows the voicemail offer.
		ShowTabhost0 trampoline = Robolectric.buildActivity(ShowTabhost0.class, shortcut).setup().get();
		m_clsCalls.m_clsApp.onNewIntent(shadowOf(trampoline).getNextStartedActivity());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.message_checkvoicemessage), shadowOf(offer).getMessage().toString());
		// Accepting the offer shows a further dialog once the main looper runs, and its positive
		// button places the call to the voicemail number.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String strInvite = m_clsCalls.m_clsPeer.Recv("INVITE ", 5000);
		assertNotNull(strInvite);
		assertTrue(strInvite.startsWith("INVITE sip:1500@127.0.0.1"));

		// do-not-disturb and forwarding NOTIFYs set the settings
		Notify(null, 2, "as-feature-event", "text/plain", "ForwardingOn: true\r\nForwardingType: forwardBusy\r\nForwardTo: 1002\r\n");
		Notify(null, 3, "as-feature-event", "text/plain", "DoNotDisturbOn: true\r\n");
		// A single string compares all three preferences: DoNotDisturb true, forward type
		// forwardBusy and forward number 1002.
		assertEquals("true forwardBusy 1002", prefs.getBoolean("DoNotDisturb", false) + " " + prefs.getString("CallForwardType", "") + " " + prefs.getString("CallForwardNumber", ""));

		// changing them in the settings sends the SUBSCRIBE that asks for the new state
		PageAdvancedSettings settings = Robolectric.buildActivity(PageAdvancedSettings.class).setup().get();
		((CheckBoxPreference) settings.findPreference("DoNotDisturb")).setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DoNotDisturbOn: false\r\n", Subscribe("as-feature-event").split("\r\n\r\n", 2)[1]);
		((EditTextPreference) settings.findPreference("CallForwardNumber")).setText("1003");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ForwardingOn: true\r\nForwardingType: forwardBusy\r\nForwardTo: 1003\r\n", Subscribe("as-feature-event").split("\r\n\r\n", 2)[1]);
	}
}
