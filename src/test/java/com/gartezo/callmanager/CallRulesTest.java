/*
 * Drives calls through a loopback SIP peer and checks how each call's end is reported: the status
 * text on the call screen, the call-log row and the missed-call notification. Each test brings the
 * app up with Calls.Up and has the peer send or answer SIP messages. It then waits on the screen
 * or on the Receiver state with Host.Until. tearDown always takes the app down, so the next test
 * starts afresh. Ended is the shared check that a screen shows a given end text and then finishes
 * itself.
 */
package com.gartezo.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.gartezo.app.Host;
import com.gartezo.app.R;
import com.gartezo.app.SipPeer;
import com.gartezo.database.DatabaseManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
	/**
	 * The app and peer of the current test; it stays null when Up throws, because Up then takes
	 * down what it started itself.
	 */
	Calls m_clsCalls;

	@After
	public void tearDown() {
		if (m_clsCalls != null) m_clsCalls.Down();
	}

	/** Waits until the screen shows strText as the end of its call, then lets it close. */
	static void Ended(PageCallControl screen, String strText) throws Exception {
		// callStatus1 is the status line of the first call slot.
		TextView state = (TextView) screen.findViewById(R.id.callStatus1);
		// The failure message puts the expected text beside the text actually shown.
		assertTrue(strText + " / " + state.getText(), Host.Until(() -> strText.equals(state.getText().toString()), 5000));
		// Advancing the main looper by six seconds lets the screen's delayed close run; the screen
		// must have finished by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue("screen closed", screen.isFinishing());
	}

	@Test
	public void outgoingCallShowsTheEndReasonOfItsSipCode() throws Exception {
		m_clsCalls = Calls.Up();
		SipPeer peer = m_clsCalls.m_clsPeer;
		String strEnd = m_clsCalls.m_clsApp.getString(R.string.callcontrol_callended);
		// Each SIP final code pairs with the reason string at the same index; a 0 means there is
		// no reason string, so the raw code is shown instead.
		int[] arrCode = { 486, 404, 603, 500, 415 };
		int[] arrReason = { R.string.callcontrol_busy, R.string.callcontrol_notfound, R.string.callcontrol_declined, R.string.callcontrol_internalservererror, 0 };
		for (int i = 0; i < arrCode.length; i++) {
			// Each pass places a new outgoing call from slot 0 to 2002; the previous call has
			// ended and its screen has closed.
			assertTrue(Receiver.getInstance().engine().StartCall(0, "2002", false));
			String strInvite = peer.Recv("INVITE ", 5000);
			PageCallControl screen = m_clsCalls.Screen();
			peer.Reply(strInvite, arrCode[i], "callee", "", null);
			// The stack acknowledges a non-2xx final response to its INVITE with ACK, so this ACK
			// confirms the code reached it.
			assertNotNull("ACK of " + arrCode[i], peer.Recv("ACK ", 5000));
			// For 486 the expected text is the call-ended string followed by the busy string in
			// parentheses; for 415, which has no string, it is the call-ended string followed by
			// "(415)".
			Ended(screen, strEnd + "(" + (arrReason[i] == 0 ? "415" : screen.getString(arrReason[i])) + ")");
		}

		// A hang-up before the answer cancels the INVITE; its 487 ends the call without a reason.
		Receiver.getInstance().engine().StartCall(0, "2002", false);
		String strInvite = peer.Recv("INVITE ", 5000);
		PageCallControl screen = m_clsCalls.Screen();
		// 180 puts the call into ringing, the state in which hanging up has to cancel the INVITE
		// rather than send BYE.
		peer.Reply(strInvite, 180, "callee", "", null);
		// Waits for slot 0's ringing flag so the click below acts on a ringing call.
		assertTrue(Host.Until(() -> Receiver.getInstance().engine().m_bRinging[0], 5000));
		screen.findViewById(R.id.btnCancelHangup).performClick();
		String strCancel = peer.Recv("CANCEL ", 5000);
		assertNotNull("CANCEL", strCancel);
		// The peer first answers the CANCEL with 200 and then ends the INVITE with 487, in the
		// order a callee would.
		peer.Reply(strCancel, 200, "callee", "", null);
		peer.Reply(strInvite, 487, "callee", "", null);
		Ended(screen, strEnd);
	}

	@Test
	public void unansweredCallIsLoggedAsMissedWithItsNotificationAndARejectedOneDeclined() throws Exception {
		m_clsCalls = Calls.Up();
		SipPeer peer = m_clsCalls.m_clsPeer;
		String strFrom = "<sip:2002@127.0.0.1>;tag=caller";
		// The peer calls 1001 from 2002 with an audio offer; the app answers 180 while the call
		// rings.
		m_clsCalls.Request("INVITE", "sip:1001@127.0.0.1", strFrom, "<sip:1001@127.0.0.1>", "missed@127.0.0.1", 1, Calls.Sdp());
		assertNotNull(peer.Recv("SIP/2.0 180", 5000));
		PageCallControl screen = m_clsCalls.Screen();
		// The CANCEL reuses the INVITE's Call-ID, From tag and CSeq number 1, so it matches the
		// ringing transaction; the app answers it with 487.
		m_clsCalls.Request("CANCEL", "sip:1001@127.0.0.1", strFrom, "<sip:1001@127.0.0.1>", "missed@127.0.0.1", 1, null);
		assertNotNull("487", peer.Recv("SIP/2.0 487", 5000));
		Ended(screen, screen.getString(R.string.callcontrol_callended));
		// The rows are fetched by the caller's number, and the first row is this call.
		Cursor cursor = DatabaseManager.engine(null).fetchAllCalls("2002");
		assertTrue(cursor.moveToFirst());
		// Type 3 is the value checked as missed, and new 1 marks the call as unseen.
		assertEquals("missed", 3, cursor.getInt(cursor.getColumnIndex("type")));
		assertEquals("new", 1, cursor.getInt(cursor.getColumnIndex("new")));
		cursor.close();
		NotificationManager manager = (NotificationManager) m_clsCalls.m_clsApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 2004 is the one whose ticker names the missed caller.
		Notification notification = shadowOf(manager).getNotification(2004);
		assertNotNull("missed-call notification", notification);
		assertEquals(screen.getString(R.string.notify_missedcall) + " 2002", notification.tickerText.toString());

		// Rejected on the call screen: 603 Decline, logged as missed but not new.
		m_clsCalls.Request("INVITE", "sip:1001@127.0.0.1", "<sip:2003@127.0.0.1>;tag=caller2", "<sip:1001@127.0.0.1>", "rejected@127.0.0.1", 1, Calls.Sdp());
		assertNotNull(peer.Recv("SIP/2.0 180", 5000));
		// Screen takes the next started call-screen intent, so the second call gets its own
		// screen.
		screen = m_clsCalls.Screen();
		screen.findViewById(R.id.btnCancelHangup).performClick();
		assertNotNull("603", peer.Recv("SIP/2.0 603", 5000));
		Ended(screen, screen.getString(R.string.callcontrol_callended) + "(" + screen.getString(R.string.callcontrol_declined) + ")");
		cursor = DatabaseManager.engine(null).fetchAllCalls("2003");
		assertTrue(cursor.moveToFirst());
		assertEquals("missed", 3, cursor.getInt(cursor.getColumnIndex("type")));
		// A call refused on the screen is still logged with type 3, but with new set to 0.
		assertEquals("not new", 0, cursor.getInt(cursor.getColumnIndex("new")));
		cursor.close();
	}

	@Test
	public void anUnansweredSecondCallIsNotifiedAsMissedWithItsOwnCaller() throws Exception {
		m_clsCalls = Calls.Up();
		SipPeer peer = m_clsCalls.m_clsPeer;
		Receiver.getInstance().engine().StartCall(0, "2002", false);
		String strInvite = peer.Recv("INVITE ", 5000);
		PageCallControl screen = m_clsCalls.Screen();
		// The 200 carries a Contact with the peer's port, so the ACK and later in-dialog requests
		// reach the peer.
		peer.Reply(strInvite, 200, "callee", "Contact: <sip:2002@127.0.0.1:" + peer.Port() + ">\r\n", Calls.Sdp());
		assertNotNull(peer.Recv("ACK ", 5000));
		// Slot 0 reaching state 3 is what these tests wait for once the peer has answered.
		assertTrue(Host.Until(() -> Receiver.getInstance().m_iCallState[0] == 3, 5000));

		// The stack reports a second call in slot 1 (its auto-answer type passes the open call screen), which ends unanswered.
		Receiver.getInstance().onState(1, 1, "", "2003", 0, 3);
		TextView caller = (TextView) screen.findViewById(R.id.callerInfoFirst2);
		assertTrue(Host.Until(() -> "2003".equals(caller.getText().toString()), 3000));
		// The end is reported with code 487. The notification must then name 2003, the second
		// caller, and not 2002 of the call that is still open.
		Receiver.getInstance().onState(0, 1, null, "", 487, 0);
		NotificationManager manager = (NotificationManager) m_clsCalls.m_clsApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for up to three seconds until a notification with id 2004 exists.
		assertTrue(Host.Until(() -> shadowOf(manager).getNotification(2004) != null, 3000));
		assertEquals(screen.getString(R.string.notify_missedcall) + " 2003", shadowOf(manager).getNotification(2004).tickerText.toString());
	}
}
