/*
 * End-to-end SMS tests that run the app against a SipPeer on loopback. Start points the app's
 * settings at the peer, launches it and waits until the peer has seen a REGISTER, which also gives
 * the peer the app's address to reply to. The tests then send a MESSAGE from the writer screen,
 * receive one into the inbox, walk through the view's reply, forward and delete actions, and drive
 * Receiver.SentSms directly to check how response codes move rows between boxes. Static state in
 * Receiver, PageSMSBox and ShadowLog is put back in tearDown.
 */
package com.gartezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartezo.callmanager.Receiver;
import com.gartezo.callmanager.RegisterService;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	SipPeer m_clsPeer;
	GartezoApp m_clsApp;
	/**
	 * Saved because one test swaps in its own log stream, and tearDown restores this one.
	 */
	PrintStream m_clsLog = ShadowLog.stream;

	@After
	public void tearDown() {
		ShadowLog.stream = m_clsLog;
		// A static flag, so it is cleared here to keep it from carrying over into the next test.
		PageSMSBox.m_bShowWriter = false;
		if (m_clsApp != null) {
			m_clsApp.stopRegisterService();
			Robolectric.buildService(RegisterService.class).create().destroy();
		}
		DatabaseManager.close();
		Receiver.destroyInstance();
		// Closing the socket also ends the answering thread's loop, which checks isClosed.
		if (m_clsPeer != null) m_clsPeer.Close();
	}

	/** Launches the app against a quiet peer; the service restarts the stack once, and the peer gets its REGISTER. */
	GartezoApp Start() throws Exception {
		m_clsPeer = new SipPeer();
		// Points the app's account "1001" at the peer's loopback port over UDP.
		Host.Setup("127.0.0.1", m_clsPeer.Port(), "1001", "secret", "UDP");
		m_clsApp = Host.Launch();
		// Runs 3.5 s of main-looper time so that the one restart of the stack by the service
		// happens before the test waits for the REGISTER.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertNotNull("no REGISTER (the stack's ports 5062 and 5064 taken by another process?)", m_clsPeer.Recv("REGISTER ", 5000));
		return m_clsApp;
	}

	@Test
	public void writeSendsToSeveralNumbersAndTheRowsMoveToSentEvenWhenThe200ComesAtOnce() throws Exception {
		GartezoApp app = Start();
		PageSMSBox box = Host.Tab(app, "tab4", PageSMSBox.class);
		box.findViewById(R.id.btnWriteMsg).performClick();
		PageSMSWrite write = Robolectric.buildActivity(PageSMSWrite.class, shadowOf(box).getNextStartedActivity()).setup().get();
		((EditText) write.findViewById(R.id.search_box)).setText("1002,1003");
		((EditText) write.findViewById(R.id.txtMessage)).setText("hello");

		// The peer answers the MESSAGE at once; the screen goes on to save its rows only after the app has had time to take that 200.
		AtomicReference<String> clsMessage = new AtomicReference<String>();
		// The answer comes from this thread because the test thread stays inside performClick
		// while the MESSAGE goes out. The thread reads the peer's socket itself instead of calling
		// Recv.
		Thread clsAnswer = new Thread(() -> {
			DatagramPacket clsPacket = new DatagramPacket(new byte[65536], 65536);
			// Each receive times out after 20 ms. The empty catch swallows that, and the loop
			// checks again until a MESSAGE is answered or the socket is closed.
			while (clsMessage.get() == null && !m_clsPeer.m_clsSocket.isClosed()) {
				try {
					m_clsPeer.m_clsSocket.receive(clsPacket);
					String strText = new String(clsPacket.getData(), 0, clsPacket.getLength(), "UTF-8");
					// Records the app's address so that Reply's Send goes back to it.
					m_clsPeer.m_clsApp = clsPacket.getSocketAddress();
					if (!strText.startsWith("MESSAGE ")) continue;
					// Answers at once with tag "m1", no extra headers and no body.
					m_clsPeer.Reply(strText, 200, "m1", "", null);
					clsMessage.set(strText);
				} catch (Exception e) {
				}
			}
		});
		clsAnswer.start();
		// The stream is replaced so the send path can be held at a known log line, as the comment
		// above describes.
		ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
			@Override
			public void println(String strLine) {
				// Lines other than this one are dropped without being written.
				if (!strLine.contains("SMS sendSMS if (strKey != null)")) return;
				try {
					// Waits up to 100 × 20 ms = 2 s for the MESSAGE to be answered, then 200 ms
					// more so the app can take the 200 before the rows are saved.
					for (int i = 0; i < 100 && clsMessage.get() == null; i++) Thread.sleep(20);
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		};
		write.findViewById(R.id.btnSendSMS).performClick();
		// Waits at most 5 s. If no MESSAGE arrived, clsMessage stays null and the header asserts
		// fail.
		clsAnswer.join(5000);
		assertTrue(write.isFinishing());

		// one MESSAGE for both numbers, and both rows in the Sent box once the stack has taken the 200
		String strMessage = clsMessage.get();
		// Both numbers travel in the body of that single MESSAGE, whose content type is checked
		// here.
		assertTrue(SipPeer.Header(strMessage, "Content-Type").startsWith("application/xnpim+xml"));
		assertTrue(strMessage.contains("phonenum=\"1002\"") && strMessage.contains("phonenum=\"1003\"") && strMessage.contains("context=\"hello\""));
		GartezoDbAdapter db = DatabaseManager.engine(null);
		// The result is not asserted here. The next line checks the counts whether the wait
		// succeeded or not.
		Host.Until(() -> db.getCountSMS(813, 0) == 2, 3000);
		// "2 0": both rows are in box 813 and none are left in 812.
		assertEquals("2 0", db.getCountSMS(813, 0) + " " + db.getCountSMS(812, 0));
	}

	@Test
	public void aMessageFromThePeerLandsInTheInboxAndTheViewShowsRepliesForwardsAndDeletesIt() throws Exception {
		GartezoApp app = Start();
		// A hand-built MESSAGE. Content-Length 8 matches the byte length of "hi there", and Send
		// works because Start's Recv has already recorded the app's address.
		m_clsPeer.Send("MESSAGE sip:1001@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + m_clsPeer.Port() + ";branch=z9hG4bKsms1\r\n"
			+ "From: \"Bob\" <sip:1002@127.0.0.1>;tag=b1\r\nTo: <sip:1001@127.0.0.1>\r\nCall-ID: sms1@127.0.0.1\r\nCSeq: 1 MESSAGE\r\n"
			+ "Content-Type: text/plain\r\nContent-Length: 8\r\n\r\nhi there");
		// The app acknowledges the MESSAGE with a 200.
		assertNotNull(m_clsPeer.Recv("SIP/2.0 200", 3000));

		// the notification counts the unread message and opens the SMS box
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.Until(() -> shadowOf(manager).getNotification(Receiver.getInstance().PHONEANAPP_NOTIFICATION_SMS) != null, 3000));
		Notification notification = shadowOf(manager).getNotification(Receiver.getInstance().PHONEANAPP_NOTIFICATION_SMS);
		// The ticker is the unread-SMS string followed by the count of unread messages, here 1.
		assertEquals(app.getString(R.string.notify_unreadnewsms) + " 1", notification.tickerText.toString());
		assertEquals(ShowTabhost3.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// the inbox lists it; the view shows it and marks it read
		PageSMSBox box = Host.Tab(app, "tab4", PageSMSBox.class);
		ListView list = (ListView) box.findViewById(R.id.smslist);
		assertTrue(Host.Until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
		shadowOf(list).performItemClick(0);
		PageSMSView view = Robolectric.buildActivity(PageSMSView.class, shadowOf(box).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("1002 hi there", ((TextView) view.findViewById(R.id.number)).getText() + " " + ((TextView) view.findViewById(R.id.smsMessage)).getText());
		GartezoDbAdapter db = DatabaseManager.engine(null);
		// "1 0": box 814 holds the message, and none of its rows has flag 1 any more.
		assertEquals("1 0", db.getCountSMS(814, 0) + " " + db.getCountSMS(814, 1));

		// reply writes to the sender, forward writes the text to a number still to choose
		view.findViewById(R.id.btnReply).performClick();
		PageSMSWrite reply = Robolectric.buildActivity(PageSMSWrite.class, shadowOf(view).getNextStartedActivity()).setup().get();
		assertEquals("1002", ((EditText) reply.findViewById(R.id.search_box)).getText().toString());
		view.onOptionsItemSelected(new RoboMenuItem(PageSMSView.MENU_FORWARD_ID));
		PageSMSWrite forward = Robolectric.buildActivity(PageSMSWrite.class, shadowOf(view).getNextStartedActivity()).setup().get();
		// The forward leaves the number field empty, so the joined text starts with the space.
		assertEquals(" hi there", ((EditText) forward.findViewById(R.id.search_box)).getText() + " " + ((EditText) forward.findViewById(R.id.txtMessage)).getText());

		// delete asks, removes the row and tells the box
		view.findViewById(R.id.btnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's button posted before the test checks that the view is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
		// The box reads this "delete" value when it receives the result.
		assertEquals("delete", shadowOf(view).getResultIntent().getStringExtra("data"));
		// Type 0 covers Inbox and Sent, so the received message is gone from both.
		assertEquals(0, db.getCountSMS(0, 0));

		// the reply sends and closes at once, without holding the screen
		((EditText) reply.findViewById(R.id.txtMessage)).setText("ok");
		long lStart = System.currentTimeMillis();
		reply.findViewById(R.id.btnSendSMS).performClick();
		assertTrue(reply.isFinishing());
		// The answering thread ended after the first MESSAGE, so no 200 arrives here. The quick
		// finish shows the screen does not wait for one.
		assertTrue(System.currentTimeMillis() - lStart < 1000);
	}

	@Test
	public void theWriterOpensBeforeTheStackExistsAndAsksForLoginOnSend() {
		// Leaves the app with no stack, while the Receiver still gets a context so the writer can
		// open.
		Receiver.mSipStack = null;
		Receiver.getInstance().mContext = RuntimeEnvironment.getApplication();
		PageSMSWrite write = Robolectric.buildActivity(PageSMSWrite.class).setup().get();
		// The writer still gets a server name to show, even with no stack.
		assertNotNull(write.m_strServerName);
		write.findViewById(R.id.btnSendSMS).performClick();
		assertEquals(write.getString(R.string.login_first), ContactsScreenTest.Toast());
	}

	@Test
	public void theSentStateFollowsTheKeyOfOneSendAndItsFinalResponse() {
		Receiver.getInstance().mContext = RuntimeEnvironment.getApplication();
		GartezoDbAdapter db = DatabaseManager.engine(null);
		Date date = new Date();
		db.insertSMSBox("1002", "", date, "to two", 812, 0, "key1");
		// Rows that share key1 stand for one send to two numbers.
		db.insertSMSBox("1003", "", date, "to two", 812, 0, "key1");
		db.insertSMSBox("1004", "", date, "to one", 812, 0, "key2");
		// the 200 of one send moves all of its rows, and only those, to the Sent box
		Receiver.getInstance().SentSms(0, 200, "key1");
		assertEquals("2 1", db.getCountSMS(813, 0) + " " + db.getCountSMS(812, 0));
		// a refusal leaves the row unsent
		Receiver.getInstance().SentSms(0, 404, "key2");
		// The 404 leaves the key2 row in box 812, so the counts stay "2 1".
		assertEquals("2 1", db.getCountSMS(813, 0) + " " + db.getCountSMS(812, 0));
		Cursor unsent = db.fetchAllSMSBox(812, 0);
		unsent.moveToFirst();
		assertEquals("1004", unsent.getString(unsent.getColumnIndex("number")));
		unsent.close();
		// a refusal that comes without its key is told as a failure too (the toast shows while the app is not closing)
		Receiver.m_bTobeClose = false;
		Receiver.getInstance().prepareHandle();
		Receiver.getInstance().SentSms(0, 404, null);
		// Runs the posted work so that the failure toast exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sms_failedtosend), toast.getText().toString());
	}
}
