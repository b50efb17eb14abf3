/*
 * Exercises the call screen's controls: mute, speaker, the DTMF keypad, hold and resume,
 * recording, the options menu, blind and attended transfer, conference, and deflection of a
 * ringing call. setUp brings the app up before every test and tearDown takes it down. Established
 * places a call from slot 0 and completes it, and Answered lets the peer accept the app's next
 * request of a given kind. Transfer picks a transfer-menu item, which first holds the call, and
 * then dials on the keypad. Each test reads the resulting SIP requests at the peer and the state
 * kept in Receiver.
 */
package com.gartezo.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.widget.TextView;

import com.gartezo.app.Host;
import com.gartezo.app.R;
import com.gartezo.app.SipPeer;
import com.gartezo.app.settings.PageAudioSettings;
import com.gartezo.common.WavFile;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {
	Calls m_clsCalls;
	SipPeer m_clsPeer;

	@Before
	public void setUp() throws Exception {
		m_clsCalls = Calls.Up();
		m_clsPeer = m_clsCalls.m_clsPeer;
	}

	@After
	public void tearDown() {
		if (m_clsCalls != null) m_clsCalls.Down();
	}

	/** Places a call from slot 0 to strNumber (as the screens do), which the peer answers; returns its call screen. */
	PageCallControl Established(String strNumber) throws Exception {
		// The same sequence as a user's dial from slot 0: the app's INVITE, then its call screen,
		// the peer's 200 with SDP and Contact, and the app's ACK.
		Receiver.getInstance().engine().StartCall(0, strNumber, false);
		String strInvite = m_clsPeer.Recv("INVITE ", 5000);
		PageCallControl screen = m_clsCalls.Screen();
		m_clsPeer.Reply(strInvite, 200, "callee", "Contact: <sip:" + strNumber + "@127.0.0.1:" + m_clsPeer.Port() + ">\r\n", Calls.Sdp());
		assertNotNull(m_clsPeer.Recv("ACK ", 5000));
		// Returns only once slot 0 reaches state 3, so the controls act on an answered call.
		assertTrue(Host.Until(() -> Receiver.getInstance().m_iCallState[0] == 3, 5000));
		return screen;
	}

	/** The peer answers the next request of the app that starts so (an INVITE with strSdp), and returns it. */
	String Answered(String strStart, String strSdp) throws Exception {
		String strRequest = m_clsPeer.Recv(strStart, 5000);
		assertNotNull(strStart, strRequest);
		// A REFER is accepted with 202 and anything else with 200. A Contact is added only when
		// SDP is given, which happens for the INVITEs that set up or change media.
		m_clsPeer.Reply(strRequest, strStart.startsWith("REFER") ? 202 : 200, "callee", strSdp == null ? "" : "Contact: <sip:2002@127.0.0.1:" + m_clsPeer.Port() + ">\r\n", strSdp);
		return strRequest;
	}

	/** Item iItem of the transfer button's menu (transfer, blind transfer, conference) holds the call; then strNumber is dialled on the keypad. */
	void Transfer(PageCallControl screen, int iItem, String strNumber) throws Exception {
		screen.findViewById(R.id.btnCallTransfer).performLongClick();
		// The long click opens a dialog whose items 0, 1 and 2 are transfer, blind transfer and
		// conference.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(iItem);
		// Any choice first holds the current call, and the peer answers that hold re-INVITE with
		// recvonly.
		Answered("INVITE ", Calls.Sdp() + "a=recvonly\r\n");
		Keypad(screen, strNumber);
	}

	static void Keypad(PageCallControl screen, String strNumber) {
		// Each character selects the view "dial<c>_button": for "2004" the clicks go to dial2,
		// dial0, dial0 and dial4. The accept button then sends the dialled number.
		for (char c : strNumber.toCharArray()) screen.findViewById(screen.getResources().getIdentifier("dial" + c + "_button", "id", screen.getPackageName())).performClick();
		screen.findViewById(R.id.btnCallAccept).performClick();
	}

	@Test
	public void muteSpeakerDtmfHoldRecordSettingsAndBlindTransferOnOneCall() throws Exception {
		PageCallControl screen = Established("2002");

		// Mute and speaker are toggles whose state Receiver keeps; speaker also switches the audio
		// manager's speakerphone on.
		screen.findViewById(R.id.btnMic).performClick();
		assertTrue(Receiver.getInstance().m_bMuteMode);
		screen.findViewById(R.id.btnCallSpeaker).performClick();
		assertTrue(Receiver.getInstance().m_bSpeakerMode);
		assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		// The keypad sends each digit as INFO (the default DTMF setting).
		screen.findViewById(R.id.btnCallDialer).performClick();
		screen.findViewById(R.id.dial5_button).performClick();
		// The INFO request body carries the pressed digit as Signal=5.
		assertTrue(Answered("INFO ", null).contains("Signal=5"));
		screen.findViewById(R.id.btnCallDialer).performClick();

		// Hold goes out as a re-INVITE with sendonly, resume with sendrecv; the media events come back to the screen.
		TextView state = (TextView) screen.findViewById(R.id.callStatus1);
		String strHolding = screen.getString(R.string.callcontrol_callholding);
		screen.findViewById(R.id.holdCall1).performClick();
		// The app's hold offer must be sendonly, and the peer's recvonly answer is what turns the
		// status text to holding.
		assertTrue(Answered("INVITE ", Calls.Sdp() + "a=recvonly\r\n").contains("a=sendonly"));
		assertTrue(Host.Until(() -> strHolding.equals(state.getText().toString()), 5000));
		screen.findViewById(R.id.holdCall1).performClick();
		// Resume offers sendrecv again, and the status text must then move away from holding.
		assertTrue(Answered("INVITE ", Calls.Sdp() + "a=sendrecv\r\n").contains("a=sendrecv"));
		assertTrue(Host.Until(() -> !strHolding.equals(state.getText().toString()), 5000));

		// Record: the stand-in engine's two files are merged into the dated recording beside them.
		long lStart = System.currentTimeMillis();
		screen.findViewById(R.id.btnCallRecording).performClick();
		// The speaker recording's file name is private to Receiver, so its folder is found by
		// reflection.
		Field speaker = Receiver.class.getDeclaredField("m_strSpeakerFileName");
		speaker.setAccessible(true);
		File folder = new File((String) speaker.get(Receiver.getInstance())).getParentFile();
		// Keeps recording briefly so the merged file has some audio frames.
		Thread.sleep(200);
		screen.findViewById(R.id.btnCallRecording).performClick();
		// Recordings are named with 17 digits plus .wav. Only files modified since the start,
		// minus one second of slack, are counted, so older recordings in the folder are ignored.
		File[] arrRecorded = folder.listFiles((dir, name) -> name.matches("\\d{17}\\.wav") && new File(dir, name).lastModified() >= lStart - 1000);
		assertEquals(1, arrRecorded.length);
		// The merged file must hold at least 160 frames; it is deleted afterwards so later runs do
		// not count it.
		assertTrue(WavFile.openWavFile(arrRecorded[0]).getNumFrames() >= 160);
		arrRecorded[0].delete();

		// The options menu opens the audio settings.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// Item 92 of the menu the screen built is selected directly, which starts the audio
		// settings activity.
		screen.onOptionsItemSelected(menu.findItem(92));
		// Building the activity from the started intent checks that the intent exists and that the
		// screen opens with it.
		Robolectric.buildActivity(PageAudioSettings.class, OutboundAndLockTest.Started(PageAudioSettings.class)).setup();

		// Blind transfer: the number dialled goes out in a REFER.
		Transfer(screen, 1, "2004");
		// Item 1, blind transfer, sends a REFER whose Refer-To names the dialled 2004; the peer
		// accepts it with 202.
		assertTrue(SipPeer.Header(Answered("REFER ", null), "Refer-To").contains("sip:2004@"));
	}

	@Test
	public void theCallScreenStopsItsTickThreadOnPauseAndStartsOneOnResume() throws Exception {
		// Threads that exist before the call form the baseline, so only new threads of classes
		// nested in PageCallControl are counted afterwards.
		Set<Thread> setBefore = Thread.getAllStackTraces().keySet();
		Established("2002");
		// Twice the screen goes to the background for a moment and comes back.
		for (int i = 0; i < 2; i++) {
			m_clsCalls.m_clsScreen.pause();
			Thread.sleep(300);
			m_clsCalls.m_clsScreen.resume();
		}
		// Gives stopped threads time to exit before they are counted.
		Thread.sleep(1500);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> !setBefore.contains(t) && t.getClass().getName().startsWith(PageCallControl.class.getName() + "$")).count());
	}

	@Test
	public void conferenceCallsTheSecondPartyWithTheConferenceMark() throws Exception {
		// Item 2, conference: after the hold, the INVITE to 2006 must carry system_conf, and the
		// app must acknowledge the peer's 200.
		Transfer(Established("2002"), 2, "2006");
		assertTrue(Answered("INVITE sip:2006@", Calls.Sdp()).contains("system_conf"));
		assertNotNull(m_clsPeer.Recv("ACK ", 5000));
	}

	@Test
	public void ringingCallIsDeflectedAndHangingUpASecondCallTransfersTheFirst() throws Exception {
		// The peer calls in, and while the call rings the keypad is opened and 2007 dialled, which
		// deflects it.
		m_clsCalls.Request("INVITE", "sip:1001@127.0.0.1", "<sip:2002@127.0.0.1>;tag=caller", "<sip:1001@127.0.0.1>", "call-1@peer", 1, Calls.Sdp());
		PageCallControl ringing = m_clsCalls.Screen();
		ringing.findViewById(R.id.btnCallDialer).performClick();
		Keypad(ringing, "2007");
		// Deflection is a 302 whose Contact names the dialled number.
		String str302 = m_clsPeer.Recv("SIP/2.0 302", 5000);
		assertNotNull(str302);
		assertTrue(SipPeer.Header(str302, "Contact").contains("sip:2007@"));
		// Waits up to 10 s for Receiver's call-state event to clear, so the next call starts from
		// idle.
		assertTrue(Host.Until(() -> Receiver.mCallStateEvent == null, 10000));

		// Attended transfer: a second call from the transfer menu, then hang-up refers the held call to it.
		PageCallControl screen = Established("2002");
		// Item 0, attended transfer: slot 0 is held and 2005 is dialled as a second call, which
		// the peer answers in slot 1.
		Transfer(screen, 0, "2005");
		String strSecond = Answered("INVITE sip:2005@", Calls.Sdp());
		assertTrue(Host.Until(() -> Receiver.getInstance().m_iCallState[1] == 3, 5000));
		// Hanging up now sends a REFER for the held call instead of a BYE.
		screen.findViewById(R.id.btnCancelHangup).performClick();
		String strRefer = m_clsPeer.Recv("REFER ", 5000);
		// Extracts the app's own From tag from the second INVITE.
		String strAppTag = SipPeer.Header(strSecond, "From").replaceAll(".*;tag=([^;>]*).*", "$1");
		// Refer-To must carry a URL-escaped Replaces for the second call: its Call-ID, the to-tag
		// callee set by the peer's reply, and the app's from-tag.
		assertTrue(SipPeer.Header(strRefer, "Refer-To"), SipPeer.Header(strRefer, "Refer-To").contains("Replaces=" + SipPeer.Header(strSecond, "Call-ID") + "%3Bto-tag%3Dcallee%3Bfrom-tag%3D" + strAppTag));
	}
}
