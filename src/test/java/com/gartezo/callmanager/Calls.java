/*
 * Test fixture shared by the call tests. Up starts a loopback SipPeer, points the host at it as
 * user 1001, makes the device able to ring, launches the app and completes the login; Down undoes
 * all of this. In between, Screen builds the call-screen activity from the intent the app started,
 * while Request and Sdp let the peer send its own requests with an audio offer. One instance holds
 * one app and one peer, and it keeps the last screen built so that Down can destroy it.
 */
package com.gartezo.callmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.gartezo.app.GartezoApp;
import com.gartezo.app.Host;
import com.gartezo.app.SipPeer;
import com.prinelio.sipstack.CSipRegisterManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** For the call tests: the app launched against a loopback SIP peer and put behind the login gate, and the call screen it opens. */
public class Calls {
	public final SipPeer m_clsPeer;
	public final GartezoApp m_clsApp;
	/**
	 * The last call screen built by Screen; Down destroys it, and tests pause and resume it
	 * through this controller.
	 */
	ActivityController<PageCallControl> m_clsScreen;

	Calls(SipPeer clsPeer, GartezoApp clsApp) {
		m_clsPeer = clsPeer;
		m_clsApp = clsApp;
	}

	/** Launches the app as user 1001; once the service has restarted the stack, the peer answers its REGISTER (the server check refuses it) and the test puts the register manager into the logged-in state. */
	public static Calls Up() throws Exception {
		SipPeer clsPeer = new SipPeer();
		// Points the app at the peer's loopback port over UDP as user 1001, before the launch
		// reads those settings.
		Host.Setup("127.0.0.1", clsPeer.Port(), "1001", "secret", "UDP");
		// The device rings: a ring volume (Robolectric starts at 0) and a default ringtone the media player can open.
		Context clsContext = RuntimeEnvironment.getApplication();
		((AudioManager) clsContext.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Registers a 3000 ms media entry for the default ringtone URI so the shadow media player
		// can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clsContext, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Calls clsCalls = new Calls(clsPeer, Host.Launch());
		// A failed login still leaves a running app and peer; Down releases them before the error
		// is rethrown, because the caller's tearDown never receives this instance.
		try {
			clsCalls.Login();
		} catch (Throwable e) {
			clsCalls.Down();
			throw e;
		}
		return clsCalls;
	}

	void Login() throws Exception {
		SipPeer clsPeer = m_clsPeer;
		// Runs 3.5 seconds of main-looper time so the service can restart the stack before the
		// engine is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		if (Receiver.getInstance().engine() == null) throw new AssertionError("the SIP stack did not start (its ports 5062 and 5064 taken by another process?)");
		CSipRegisterManager clsManager = Receiver.getInstance().engine().m_clsSipStack.GetRegisterManager();
		// m_bRecvResponse is private to the register manager, so it is read by reflection.
		Field clsRecv = CSipRegisterManager.class.getDeclaredField("m_bRecvResponse");
		clsRecv.setAccessible(true);
		// Each poll waits 200 ms for a REGISTER and answers it with 200, echoing its Contact.
		// Polling continues until the manager flags a received response or 15 s pass, so resent
		// REGISTERs are answered as well.
		if (!Host.Until(() -> {
			try {
				String strRegister = clsPeer.Recv("REGISTER ", 200);
				if (strRegister != null) clsPeer.Reply(strRegister, 200, "peer", "Contact: " + SipPeer.Header(strRegister, "Contact") + "\r\n", null);
				return clsRecv.getBoolean(clsManager);
			} catch (Exception e) {
				// Host.Until's condition cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		}, 15000)) throw new AssertionError("no REGISTER from the restarted stack");
		Thread.sleep(100); // the stack thread clears m_bLogin just after it marks the response
		Field clsLogin = CSipRegisterManager.class.getDeclaredField("m_bLogin");
		clsLogin.setAccessible(true);
		// The flag is set only after the pause, when the stack's own clearing has already run, so
		// this value stays.
		clsLogin.setBoolean(clsManager, true);
	}

	/** The call screen Receiver started (waits for its intent), built with that intent. */
	public PageCallControl Screen() throws Exception {
		Intent[] arrIntent = new Intent[1];
		// Polls the started-activity queue for up to 5 s, dropping intents for other activities,
		// until one for PageCallControl appears.
		Host.Until(() -> {
			Intent clsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (clsIntent != null && clsIntent.getComponent() != null && clsIntent.getComponent().getClassName().equals(PageCallControl.class.getName())) arrIntent[0] = clsIntent;
			return arrIntent[0] != null;
		}, 5000);
		if (arrIntent[0] == null) throw new AssertionError("no call screen started");
		// setup runs the screen through create, start and resume with the app's own intent, so its
		// extras are read as they are in the app.
		m_clsScreen = Robolectric.buildActivity(PageCallControl.class, arrIntent[0]).setup();
		return m_clsScreen.get();
	}

	/** The peer's audio offer or answer. */
	public static String Sdp() {
		return "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
	}

	/** Sends a request of the peer: strFrom and strTo are full header values, strUri the request URI. */
	public void Request(String strMethod, String strUri, String strFrom, String strTo, String strCallId, int iSeq, String strBody) throws Exception {
		// The branch is built from the method, the sequence number and nanoTime, so each send is a
		// new transaction to the stack. The Contact always names 2002 at the peer's port.
		m_clsPeer.Send(strMethod + " " + strUri + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 127.0.0.1:" + m_clsPeer.Port() + ";branch=z9hG4bK" + strMethod + iSeq + System.nanoTime() + ";rport\r\n"
			+ "Max-Forwards: 70\r\nFrom: " + strFrom + "\r\nTo: " + strTo + "\r\nCall-ID: " + strCallId + "\r\nCSeq: " + iSeq + " " + strMethod + "\r\n"
			+ "Contact: <sip:2002@127.0.0.1:" + m_clsPeer.Port() + ">\r\n" + SipPeer.Body(strBody));
	}

	/** Closes the app as its Exit menu does, the call screen, and the service as the host then does; the next test starts afresh. */
	public void Down() {
		// The service goes first, then the screen and the host, and the peer's socket last.
		m_clsApp.stopRegisterService();
		if (m_clsScreen != null) m_clsScreen.destroy();
		Host.Stop();
		m_clsPeer.Close();
	}
}
