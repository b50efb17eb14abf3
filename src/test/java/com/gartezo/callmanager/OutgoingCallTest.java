/*
 * Drives an outgoing call end to end against a local SIP peer, and checks how the SIP stack
 * classes a dialled number for the access code. The call test brings the app up through Calls.Up
 * and dials from the dialer tab. It then handles each request the app sends through the SipPeer:
 * it checks the INVITE, replies 180 and 200, expects the ACK, hangs up from the call screen and
 * answers the BYE. Last, it looks for the finished call in the database. Each step waits for the
 * message before it, so the replies must follow the app's order, and tearDown brings the harness
 * down whenever a test started it.
 */
package com.gartezo.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gartezo.app.Host;
import com.gartezo.app.PageDialer;
import com.gartezo.app.R;
import com.gartezo.app.SipPeer;
import com.gartezo.app.settings.AppSettings;
import com.gartezo.database.DatabaseManager;
import com.gartezo.net.SipStack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
	/**
	 * Harness from Calls.Up, set only by the call test; the access-code test leaves it null, so
	 * tearDown skips it there.
	 */
	Calls m_clsCalls;

	@After
	public void tearDown() {
		if (m_clsCalls != null) m_clsCalls.Down();
	}

	@Test
	public void dialledNumberRingsIsAnsweredAndHangUpSendsBye() throws Exception {
		// Calls.Up must run first, because everything below uses its m_clsApp and m_clsPeer.
		m_clsCalls = Calls.Up();
		SipPeer peer = m_clsCalls.m_clsPeer;
		PageDialer dialer = Host.Tab(m_clsCalls.m_clsApp, "tab1", PageDialer.class);
		((EditText) dialer.findViewById(R.id.dial_edittext)).setText("2002");
		// With "Offer phone network calls" on, NetworkCheck gives code 1 on Wi-Fi: the chooser offers both, the Internet call preselected.
		AppSettings.getSetsettings().edit().putBoolean(AppSettings.STRUse3GKey, true).commit();
		dialer.findViewById(R.id.dialsipcall_button).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(chooser);
		// The positive button takes the preselected Internet call; without this click no INVITE
		// goes out and the assertNotNull below fails after 5000 ms.
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		String strInvite = peer.Recv("INVITE ", 5000);
		assertNotNull("INVITE sent", strInvite);
		// The request URI must be the dialled number at the local server, and the body must carry
		// an audio media line.
		assertTrue(strInvite, strInvite.startsWith("INVITE sip:2002@127.0.0.1") && strInvite.contains("m=audio "));
		PageCallControl screen = m_clsCalls.Screen();
		TextView state = (TextView) screen.findViewById(R.id.callStatus1);
		// Until a response arrives, the call screen shows the dialing text and the dialled number
		// as caller info.
		assertEquals(screen.getString(R.string.callcontrol_dialing), state.getText().toString());
		assertEquals("2002", ((TextView) screen.findViewById(R.id.callerInfoFirst1)).getText().toString());

		// The 180 has no body and no extra headers; the check passes once any played tone has type
		// 35.
		peer.Reply(strInvite, 180, "callee", "", null);
		assertTrue("ringback on 180", Host.Until(() -> ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == 35), 5000));
		// The 200 gives a Contact at the peer's own port and an SDP body, so the app's ACK and
		// later BYE reach the peer.
		peer.Reply(strInvite, 200, "callee", "Contact: <sip:2002@127.0.0.1:" + peer.Port() + ">\r\n", Calls.Sdp());
		assertNotNull("ACK", peer.Recv("ACK ", 5000));
		String strConnected = screen.getString(R.string.callcontrol_callestablished);
		assertTrue(Host.Until(() -> strConnected.equals(state.getText().toString()), 5000));

		// Hanging up the established call must send a BYE; answering it 200 ends the dialog before
		// the call log is read.
		screen.findViewById(R.id.btnCancelHangup).performClick();
		String strBye = peer.Recv("BYE ", 5000);
		assertNotNull("BYE sent", strBye);
		peer.Reply(strBye, 200, "", "", null);
		// The log is read for the dialled number and passes when the first row has type 2; the
		// cursor is closed on every try.
		assertTrue("call-log row", Host.Until(() -> {
			Cursor cursor = DatabaseManager.engine(null).fetchAllCalls("2002");
			boolean bFound = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("type")) == 2;
			cursor.close();
			return bFound;
		}, 5000));
	}

	/** An external number gets the access code unless it starts with a prefix code, here the three digits 010. */
	@Test
	public void externalNumberGetsTheAccessCodeUnlessItStartsWithAPrefixCode() {
		// The preferences are committed before AppSettings is built, so it picks up the values set
		// here.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString(AppSettings.STRsetAccess_Code0Key, "9").putString(AppSettings.STRsetPrefix_Code0Key, "010").commit();
		new AppSettings(RuntimeEnvironment.getApplication());
		SipStack stack = new SipStack();
		// 0101234567 begins with the prefix code 010 and is classed 1; 1234567 does not and is
		// classed 2.
		assertEquals("prefixed", 1, stack.isNumeric("0101234567"));
		assertEquals("needs the access code", 2, stack.isNumeric("1234567"));
	}
}
