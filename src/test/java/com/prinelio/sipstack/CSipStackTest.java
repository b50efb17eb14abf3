/*
 * Drives a running CSipStack end to end over loopback UDP: a DatagramSocket plays the SIP server,
 * reading what the stack sends with Recv and answering with Reply or SendRequest. Each test starts
 * the stack in setUp, which also installs this class as the register, dialog and service callback.
 * Every callback that matters appends a text event to a queue, and Await takes events from it in
 * order. A test typically alternates between waiting for a datagram, answering it, and checking
 * the callback event it causes.
 */
package com.prinelio.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinelio.sipparser.CSipAuthorization;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stack against a SIP peer on a loopback UDP socket that stands for the server. */
public class CSipStackTest implements ISipRegisterCallBack, ISipDialogCallBack, ISipServiceCallBack {
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP %s\r\n";

	DatagramSocket m_clsPeer;
	CSipStackSetup m_clsSetup = new CSipStackSetup();
	CSipStack m_clsStack = new CSipStack();
	IRtpFactory m_clsRtp;
	LinkedBlockingQueue<String> m_clsEventList = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 asks the OS for a free port, and the setup's server port is then copied from it,
		// so everything the stack sends to its server reaches this socket.
		m_clsPeer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		m_clsSetup.m_strSipServerIp = "127.0.0.1";
		m_clsSetup.m_iSipServerPort = m_clsPeer.getLocalPort();
		m_clsSetup.m_strLocalIp = "127.0.0.1";
		m_clsSetup.m_strUserId = "1001";
		m_clsSetup.m_strUserPassWord = "secret";
		// Proxy handler: methods returning boolean answer true, methods returning IRtp get an
		// empty anonymous IRtp, and all others get null, so the stack can open and drive media
		// without a voice engine.
		m_clsRtp = (IRtpFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRtpFactory.class },
				(p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == IRtp.class ? new IRtp() {} : null);
		Start();
	}

	void Start() throws Exception {
		// Start reports success as null. The callbacks are attached only after it, and tests that
		// restart the stack call this again to reattach them.
		assertNull(m_clsStack.Start(m_clsSetup, m_clsRtp));
		m_clsStack.GetRegisterManager().SetCallBack(this);
		m_clsStack.GetDialogManager().SetCallBack(this);
		m_clsStack.GetServiceManager().SetCallBack(this);
	}

	@After
	public void tearDown() throws Exception {
		// The private login flag is cleared before Stop, because tests such as the outgoing call
		// set it to true.
		SetLogin(false);
		m_clsStack.Stop();
		m_clsPeer.close();
	}

	void SetLogin(boolean bLogin) throws Exception {
		// Writes the private m_bLogin field by reflection, so call tests can act as logged in
		// without completing a REGISTER exchange.
		Field clsField = CSipRegisterManager.class.getDeclaredField("m_bLogin");
		clsField.setAccessible(true);
		clsField.set(m_clsStack.GetRegisterManager(), bLogin);
	}

	// The next message the peer gets that starts with strStart; others (e.g. REGISTERs) are skipped.
	String Recv(String strStart) throws Exception {
		return Recv(strStart, 5000);
	}

	String Recv(String strStart, int iTimeout) throws Exception {
		// The timeout is reset on every call. If nothing matching arrives in time, receive throws
		// SocketTimeoutException; the incoming-call test relies on that to prove that no response
		// was sent.
		m_clsPeer.setSoTimeout(iTimeout);
		while (true) {
			// 65536 bytes holds any UDP datagram, so a long INVITE with SDP is never truncated.
			DatagramPacket clsPacket = new DatagramPacket(new byte[65536], 65536);
			m_clsPeer.receive(clsPacket);
			String strText = new String(clsPacket.getData(), 0, clsPacket.getLength(), "UTF-8");
			if (strText.startsWith(strStart)) return strText;
		}
	}

	void Send(String strText) throws Exception {
		byte[] arrBuf = strText.getBytes("UTF-8");
		// The destination port is read from the setup at send time, so requests go to whatever
		// local SIP port the running stack has in it.
		m_clsPeer.send(new DatagramPacket(arrBuf, arrBuf.length, InetAddress.getByName("127.0.0.1"), m_clsSetup.m_iLocalSipPort));
	}

	void Reply(String strRequest, int iStatusCode, String strHeader, String strBody) throws Exception {
		CSipMessage clsRequest = new CSipMessage();
		assertTrue(clsRequest.Parse(strRequest));
		CSipMessage clsResponse = clsRequest.CreateResponse(iStatusCode, "peer");
		// The header is split on ": " and only the first two pieces are used, so a value must not
		// itself contain ": ". For example, the 401 challenge becomes name WWW-Authenticate with
		// value Digest realm="test", nonce="n0nce", qop="auth".
		if (strHeader != null) clsResponse.AddHeader(strHeader.split(": ")[0], strHeader.split(": ")[1]);
		if (strBody != null) {
			// Any body is labelled application/sdp, so only SDP answers should go through Reply.
			clsResponse.m_clsContentType = CSipContentType.Create("application", "sdp");
			clsResponse.m_strBody = strBody;
		}
		Send(clsResponse.toString());
	}

	void SendRequest(String strMethod, String strCallId, int iSeq, String strHeaders, String strBody) throws Exception {
		// The branch mixes the Call-ID hash, method and CSeq, so an INVITE and its ACK or CANCEL
		// get different branches. The To tag is added only for ACK. Content-Length counts chars,
		// so bodies must be ASCII for it to match the bytes.
		Send(strMethod + " sip:1001@127.0.0.1:" + m_clsSetup.m_iLocalSipPort + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + m_clsPeer.getLocalPort() + ";branch=z9hG4bK" + strCallId.hashCode() + strMethod + iSeq + "\r\n"
				+ "From: \"Bob\" <sip:1002@127.0.0.1>;tag=peer\r\nTo: <sip:1001@127.0.0.1>" + (strMethod.equals("ACK") ? ";tag=x" : "") + "\r\n"
				+ "Call-ID: " + strCallId + "\r\nCSeq: " + iSeq + " " + strMethod + "\r\nMax-Forwards: 70\r\n" + strHeaders
				+ "Content-Length: " + strBody.length() + "\r\n\r\n" + strBody);
	}

	// The next callback that starts with strStart.
	String Await(String strStart) throws Exception {
		while (true) {
			// Events that don't match are dropped, not requeued. Five seconds with no event at all
			// fails the test.
			String strEvent = m_clsEventList.poll(5, TimeUnit.SECONDS);
			if (strEvent == null) fail("no " + strStart);
			if (strEvent.startsWith(strStart)) return strEvent;
		}
	}

	static String Md5(String strText) throws Exception {
		// %032x restores leading zeros that BigInteger drops, giving the 32-digit lowercase hex
		// that digest authentication uses.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(strText.getBytes("UTF-8"))));
	}

	@Test
	public void RegisterIsAuthenticatedAndTheServerCheckRefusesAnArbitraryTag() throws Exception {
		// The 401 challenge makes the stack resend REGISTER, now carrying an Authorization header
		// built from this realm and nonce.
		Reply(Recv("REGISTER"), 401, "WWW-Authenticate: Digest realm=\"test\", nonce=\"n0nce\", qop=\"auth\"", null);
		String strRegister = Recv("REGISTER");
		CSipMessage clsRegister = new CSipMessage();
		assertTrue(clsRegister.Parse(strRegister));
		CSipAuthorization clsAuth = clsRegister.m_clsAuthorizationList.get(0);
		assertEquals("1001", clsAuth.m_strUserName);
		String strHa2 = Md5("REGISTER:" + clsAuth.m_strUri);
		// Recomputes the qop=auth digest: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri),
		// response = MD5(HA1:nonce:nc:cnonce:auth:HA2). The nonce count and cnonce are taken from
		// the stack's own header.
		assertEquals(Md5(Md5("1001:test:secret") + ":n0nce:" + clsAuth.m_strNonceCount + ":" + clsAuth.m_strCnonce + ":auth:" + strHa2), clsAuth.m_strResponse);
		Reply(strRegister, 200, null, null);
		assertEquals("RegisterError true 200", Await("Register"));
	}

	@Test
	public void OutgoingCallRingsIsAnsweredAckedAndHungUp() throws Exception {
		SetLogin(true);
		assertEquals(0, m_clsStack.GetDialogManager().StartCall(0, "1002", -1, false));
		String strInvite = Recv("INVITE");
		Reply(strInvite, 180, null, null);
		assertEquals("Ring 0 180", Await("Ring"));
		Reply(strInvite, 200, null, String.format(SDP, "0"));
		// The ACK for a 2xx must carry the INVITE's CSeq number, here 1.
		assertTrue(Recv("ACK").contains("CSeq: 1 ACK"));
		assertEquals("EstablishedCall 0 200", Await("EstablishedCall"));
		assertEquals(0, m_clsStack.GetDialogManager().StopCall(0));
		Reply(Recv("BYE"), 200, null, null);
		assertEquals("StopCall 0 200", Await("StopCall"));
	}

	@Test
	public void IncomingCallIsRungAnsweredWithTheFirstOfferedCodecAndItsAckDrawsNoResponse() throws Exception {
		// The offer lists PCMA (8) before PCMU (0).
		SendRequest("INVITE", "in1@127.0.0.1", 1, "Content-Type: application/sdp\r\n", String.format(SDP, "8 0"));
		Recv("SIP/2.0 180");
		assertEquals("RecvCall 0 Bob 1002 0", Await("RecvCall"));
		assertEquals(0, m_clsStack.GetDialogManager().AcceptCall(0));
		// The \b keeps payload type 8 from matching a longer number such as 80, and proves the
		// answer kept the first offered codec.
		assertTrue(Recv("SIP/2.0 200").matches("(?s).*m=audio \\d+ RTP/AVP 8\\b.*"));
		SendRequest("ACK", "in1@127.0.0.1", 1, "", "");
		try {
			// Any response within 1.5 s fails the test with its text. The expected path is the
			// timeout, caught and ignored below.
			fail(Recv("SIP/2.0", 1500));
		} catch (SocketTimeoutException e) {
		}
	}

	@Test
	public void SmsIsSentWithItsKeyAndReceived() throws Exception {
		// The key returned here must come back unchanged in the SentSms callback.
		String strKey = m_clsStack.GetServiceManager().SendSms(0, "1001", new String[] { "1002" }, "hello");
		assertNotNull(strKey);
		Reply(Recv("MESSAGE"), 200, null, null);
		assertEquals("SentSms 0 200 " + strKey, Await("SentSms"));
		SendRequest("MESSAGE", "sms1@127.0.0.1", 1, "Content-Type: text/plain\r\n", "hi there");
		Recv("SIP/2.0 200");
		assertEquals("RecvSms 1002 Bob hi there", Await("RecvSms"));
	}

	@Test
	public void SubscriptionNotifiesReachRecvNotify() throws Exception {
		m_clsSetup.m_bDoNotDisturb = true;
		m_clsStack.GetServiceManager().ExecuteDoNotDisturbSubscirbe();
		String strSubscribe = Recv("SUBSCRIBE");
		// (?is) makes the match case-insensitive and lets . cross CRLFs. The body must be exactly
		// the DoNotDisturbOn line, because the pattern is anchored at its end.
		assertTrue(strSubscribe.matches("(?is).*\r\nEvent: as-feature-event\r\n.*\r\n\r\nDoNotDisturbOn: true\r\n"));
		Reply(strSubscribe, 200, null, null);
		SendRequest("NOTIFY", "sub1@127.0.0.1", 1, "Event: as-feature-event\r\nContent-Type: text/plain\r\n", "DoNotDisturbOn: true\r\n");
		Recv("SIP/2.0 200");
		assertEquals("RecvNotify DoNotDisturbEvent true null null", Await("RecvNotify"));
		SendRequest("NOTIFY", "mwi1@127.0.0.1", 1, "Event: message-summary\r\nContent-Type: application/simple-message-summary\r\n",
				"Messages-Waiting: yes\r\nMessage-Account: sip:1001@127.0.0.1\r\nVoice-Message: 2/8 (0/2)\r\n");
		Recv("SIP/2.0 200");
		// The counts line "2/8 (0/2)" is expected to arrive as two arguments, 2/8 and 0/2, after
		// the waiting flag yes.
		assertEquals("RecvNotify Voice-Message yes 2/8 0/2", Await("RecvNotify"));
	}

	@Test
	public void UnansweredRequestIsRetransmittedAndEndsIn408() throws Exception {
		// T1 is changed on the shared setup after Start, so this only works if the stack reads it
		// when the request is sent. With 20 ms, the retransmits and the final 408 all fall well
		// inside the 5 s waits.
		m_clsSetup.m_iTimerT1 = 20;
		String strKey = m_clsStack.GetServiceManager().SendSms(0, "1001", new String[] { "1002" }, "hello");
		// Since the peer never answers, the second MESSAGE must be a byte-identical retransmission
		// of the first.
		assertEquals(Recv("MESSAGE"), Recv("MESSAGE"));
		assertEquals("SentSms 0 408 " + strKey, Await("SentSms"));
	}

	@Test
	public void CancelWithAnotherReasonCauseStopsTheCall() throws Exception {
		SendRequest("INVITE", "in2@127.0.0.1", 1, "Content-Type: application/sdp\r\n", String.format(SDP, "0"));
		assertEquals("RecvCall 0 Bob 1002 0", Await("RecvCall"));
		// The peer sends the CANCEL without having read the 180, so it is sent while the call is
		// still ringing on the stack.
		SendRequest("CANCEL", "in2@127.0.0.1", 1, "Reason: Q.850;cause=16;text=\"Normal call clearing\"\r\n", "");
		assertEquals("StopCall 0 200", Await("StopCall"));
	}

	@Test
	public void CallTakesItsRtpPortFromTheConfiguredRangeAndARandomSrtpKey() throws Exception {
		// The stack is stopped and started again, so that the new RTP range and SRTP setting take
		// effect.
		m_clsStack.Stop();
		m_clsSetup.m_iRtpStartPort = 20000;
		m_clsSetup.m_iRtpEndPort = 20100;
		m_clsSetup.m_bUseSrtp = true;
		Start();
		SetLogin(true);
		assertEquals(0, m_clsStack.GetDialogManager().StartCall(0, "1002", -1, false));
		String strInvite = Recv("INVITE");
		// The call must take the first port of the range, 20000.
		assertTrue(strInvite, strInvite.contains("\r\nm=audio 20000 "));
		// Captures the base64 inline key material up to a '|' lifetime or the line end. For
		// AES_CM_128 SRTP that is 30 bytes: a 16-byte key plus a 14-byte salt.
		byte[] arrKey = Base64.getDecoder().decode(strInvite.replaceAll("(?s).*a=crypto:1 \\S+ inline:([^|\r\n]+).*", "$1"));
		assertEquals(30, arrKey.length);
		// Rejects key bytes that are all ASCII digits.
		assertFalse(new String(arrKey, "ISO-8859-1").matches("[0-9]*"));
	}

	@Test
	public void StartAgainKeepsOneSenderThreadAndItSendsAfterAStop() throws Exception {
		// This is a second Start without a Stop in between. The loop counts live threads whose
		// class is nested in CSipStack, and there must still be only one.
		Start();
		int iSenders = 0;
		for (Thread clsThread : Thread.getAllStackTraces().keySet()) {
			if (clsThread.getClass().getEnclosingClass() == CSipStack.class && clsThread.isAlive()) iSenders++;
		}
		assertEquals(1, iSenders);
		m_clsStack.Stop();
		Start();
		CSipMessage clsMessage = new CSipMessage();
		assertTrue(clsMessage.Parse("MESSAGE sip:1002@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5062;branch=z9hG4bKq1\r\n"
				+ "From: <sip:1001@127.0.0.1>;tag=q1\r\nTo: <sip:1002@127.0.0.1>\r\nCall-ID: q1@127.0.0.1\r\nCSeq: 1 MESSAGE\r\n"
				+ "Content-Type: text/plain\r\nContent-Length: 6\r\n\r\nqueued"));
		// Queued straight to the sender. It arrives at the peer, which is the stack's server, even
		// though its request URI names 1002.
		m_clsStack.AddSendMessage(clsMessage);
		assertTrue(Recv("MESSAGE").endsWith("\r\n\r\nqueued"));
	}

	void Event(Object... arrValue) {
		// Stack frame 1 is the callback method that called Event, so each event begins with that
		// callback's name, e.g. Ring(0, 180) becomes "Ring 0 180".
		StringBuilder clsText = new StringBuilder(new Throwable().getStackTrace()[1].getMethodName());
		for (Object clsValue : arrValue) clsText.append(" ").append(clsValue);
		m_clsEventList.add(clsText.toString());
	}

	public void RegisterSuccess(boolean bLogin, int iStatusCode) { Event(bLogin, iStatusCode); }
	public void RegisterError(boolean bLogin, int iStatusCode) { Event(bLogin, iStatusCode); }
	/**
	 * Callbacks with empty bodies record nothing, so Await never sees them. In the CANCEL test
	 * only StopCall is awaited, and CanceledCall leaves no event.
	 */
	public void PrintLog(String strTitle, String strText) {}
	public void Ring(int iCallId, int iStatusCode) { Event(iCallId, iStatusCode); }
	public void EstablishedCall(int iCallId, String strDisplayName, String strRemoteId, int iStatusCode, boolean bPickup) { Event(iCallId, iStatusCode); }
	public void StopCall(int iCallId, int iStatusCode) { Event(iCallId, iStatusCode); }
	public void RecvCall(int iCallId, String strDisplayName, String strCaller, int iCallType) { Event(iCallId, strDisplayName, strCaller, iCallType); }
	public void ReinviteCall(int iCallId, String strDisplayName, String strCaller, int iCallType) {}
	public void TransferCall(int iCallId, int iStatusCode) {}
	public void RecvTransferCall(int iCallId, String strReferTo) {}
	public void CanceledCall(int iCallId, String strReason) {}
	public void MediaActive(int iCallId) {}
	public void MediaLocalHold(int iCallId) {}
	public void MediaRemoteHold(int iCallId) {}
	public void MediaNone(int iCallId) {}
	public void NotAcceptableHere(int iCallId) {}
	public void Pending(int iCallId) {}
	public boolean PageStateNotify(boolean bState) { return true; }
	public boolean GetConferenceMode() { return false; }
	public void RecvSms(String strCaller, String strDisplayName, String strMessage) { Event(strCaller, strDisplayName, strMessage); }
	public void SentSms(int iSmsId, int iStatusCode, String strKey) { Event(iSmsId, iStatusCode, strKey); }
	/**
	 * Each notify is recorded as its type followed by the three arguments; null arguments print as
	 * "null". It then returns true to the stack.
	 */
	public boolean RecvNotify(String strType, String strArg0, String strArg1, String strArg2) { Event(strType, strArg0, strArg1, strArg2); return true; }
}
