/*
 * Covers incoming calls from the peer. The first test follows one call through INVITE, ringing, an
 * answer with SDP, ACK and the caller's BYE, checking the screen texts and the call-log row. The
 * second test sets the forwarding preferences before Up and an off-hook cellular call after it. It
 * then checks that the app forwards the first call with 302 and the stack rejects the next one
 * with 486.
 */
package com.gartezo.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import com.gartezo.app.Host;
import com.gartezo.app.R;
import com.gartezo.app.SipPeer;
import com.gartezo.database.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	Calls m_clsCalls;

	@After
	public void tearDown() {
		if (m_clsCalls != null) m_clsCalls.Down();
	}

	@Test
	public void peersCallRingsIsAnsweredWithSdpAndEndsOnItsBye() throws Exception {
		m_clsCalls = Calls.Up();
		SipPeer peer = m_clsCalls.m_clsPeer;
		// The From header carries a display name, yet the screen must show only the number 2002.
		String strFrom = "\"Bob\" <sip:2002@127.0.0.1>;tag=caller";
		m_clsCalls.Request("INVITE", "sip:1001@127.0.0.1", strFrom, "<sip:1001@127.0.0.1>", "in-1@127.0.0.1", 1, Calls.Sdp());
		assertNotNull("180", peer.Recv("SIP/2.0 180", 5000));

		PageCallControl screen = m_clsCalls.Screen();
		TextView state = (TextView) screen.findViewById(R.id.callStatus1);
		Button answer = (Button) screen.findViewById(R.id.btnCallAccept);
		assertEquals(screen.getString(R.string.callcontrol_incomingcall), state.getText().toString());
		assertEquals("2002", ((TextView) screen.findViewById(R.id.callerInfoFirst1)).getText().toString());
		assertEquals(screen.getString(R.string.call_answer), answer.getText().toString());
		// Polls until Receiver holds a ringtone, which Up made playable.
		assertTrue("rings", Host.Until(() -> Receiver.getInstance().m_Ringtone != null, 3000));

		answer.performClick();
		String strOk = peer.Recv("SIP/2.0 200", 5000);
		assertNotNull("200 OK", strOk);
		// The 200 must carry the app's SDP answer.
		assertTrue(strOk, strOk.contains("m=audio "));
		// The To header of the 200 carries the app's tag, so the ACK and BYE reuse it to stay
		// inside the dialog.
		String strTo = SipPeer.Header(strOk, "To");
		m_clsCalls.Request("ACK", "sip:1001@127.0.0.1", strFrom, strTo, "in-1@127.0.0.1", 1, null);
		String strConnected = screen.getString(R.string.callcontrol_callestablished);
		assertTrue(Host.Until(() -> strConnected.equals(state.getText().toString()), 5000));

		// The BYE uses CSeq 2, following the INVITE's 1.
		m_clsCalls.Request("BYE", "sip:1001@127.0.0.1", strFrom, strTo, "in-1@127.0.0.1", 2, null);
		String strEnded = screen.getString(R.string.callcontrol_callended);
		assertTrue(Host.Until(() -> strEnded.equals(state.getText().toString()), 5000));
		Cursor cursor = DatabaseManager.engine(null).fetchAllCalls("2002");
		assertTrue("call-log row", cursor.moveToFirst());
		// Type 1 is the value checked as an answered incoming call.
		assertEquals("answered incoming", 1, cursor.getInt(cursor.getColumnIndex("type")));
		cursor.close();
	}

	@Test
	public void duringACellularCallACallForwardedByThePhoneLeavesTheNextCallRejected() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("com.gartezo.app_preferences", Context.MODE_PRIVATE);
		// commit writes synchronously, so the app sees forwarding to 2009 when it launches.
		prefs.edit().putString("CallForwardType", "ClientSlideForward").putString("CallForwardNumber", "2009").commit();
		m_clsCalls = Calls.Up();
		SipPeer peer = m_clsCalls.m_clsPeer;
		// The app's side of the logged-in state, behind the server check like the register manager's.
		Receiver.m_bLogin = true;
		// Puts the phone into the off-hook state of an ongoing cellular call.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

		// The phone forwards a call itself (to 2009), which takes the engine once more.
		m_clsCalls.Request("INVITE", "sip:1001@127.0.0.1", "<sip:2002@127.0.0.1>;tag=c1", "<sip:1001@127.0.0.1>", "fwd@127.0.0.1", 1, Calls.Sdp());
		// With ClientSlideForward set, the app redirects this call with 302.
		assertNotNull("302", peer.Recv("SIP/2.0 302", 5000));

		// The cellular call is still off hook: the next call is rejected (auto-reject is on, the stack answers 486), not rung over it.
		prefs.edit().putString("CallForwardType", "None").commit();
		m_clsCalls.Request("INVITE", "sip:1001@127.0.0.1", "<sip:2003@127.0.0.1>;tag=c2", "<sip:1001@127.0.0.1>", "next@127.0.0.1", 1, Calls.Sdp());
		assertNotNull("486", peer.Recv("SIP/2.0 486", 5000));
	}
}
