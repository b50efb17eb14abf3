/*
 * Builds SIP messages field by field, as the stack's managers do, writes them with toString,
 * parses the text back and checks headers, parameters and round trips. SendAndReceive adds what
 * the stack sets just before sending and then reparses, standing in for the network; Parse asserts
 * that parsing succeeds. The tests cover REGISTER, a 401 challenge and its credentials, an INVITE
 * with SDP and its responses, and an OK from other software with compact and unknown headers. They
 * also cover lookups in any letter case, body length in bytes, and the values used in transfers.
 * Nothing is sent on a network.
 */
package com.prinelio.sipparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinelio.sdpparser.CSdp;

import java.util.Vector;

import org.junit.Test;

/** SIP messages built, written and read the way com.prinelio.sipstack does, and the parsing rules it relies on. */
public class CSipMessageTest {

	// What CSipStack.doSendMessage does before it writes a request, then the text as the peer reads it.
	private static CSipMessage SendAndReceive(CSipMessage clsRequest) {
		// Only requests get a User-Agent and a Max-Forwards; 70 replaces only a negative value,
		// which marks it unset, and any value of zero or more is kept.
		if (clsRequest.IsRequest()) {
			clsRequest.m_strUserAgent = "test-agent";
			if (clsRequest.m_iMaxForwards < 0) clsRequest.m_iMaxForwards = 70;
		}
		// The copy is rebuilt from the message's own text, so a field that toString drops or Parse
		// misreads shows up in the received message.
		return Parse(clsRequest.toString());
	}

	private static CSipMessage Parse(String strText) {
		CSipMessage clsMessage = new CSipMessage();
		// Text that does not parse fails the test here.
		assertTrue(clsMessage.Parse(strText));
		return clsMessage;
	}

	@Test
	public void registerAsTheRegisterManagerBuildsItIsWrittenAsRfc3261Text() {
		// CSipRegisterManager.CreateRegisterMessage
		CSipMessage clsMessage = new CSipMessage();
		clsMessage.m_strSipMethod = "REGISTER";
		clsMessage.m_strSipVersion = "SIP/2.0";
		clsMessage.m_clsReqUri = CSipUri.Create("sip", "example.test");
		clsMessage.m_clsCSeq = CSipCSeq.Create(1, "REGISTER");
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		clsMessage.m_clsViaList.add(CSipVia.Create("UDP", "127.0.0.1", 5062));
		// The last argument of CSipFrom.Create decides the tag: From gets one and To none, as the
		// received copy confirms.
		clsMessage.m_clsFrom = CSipFrom.Create("sip", "Kim", "1001", "example.test", true);
		clsMessage.m_clsTo = CSipFrom.Create("sip", "Kim", "1001", "example.test", false);
		clsMessage.m_clsCallId = CSipCallId.Create("127.0.0.1");
		clsMessage.m_iExpires = 3600;
		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		clsMessage.m_clsContactList.add(CSipFrom.Create("sip", "1001", "127.0.0.1", 5062));
		clsMessage.m_strStatusInfo = "idle";

		CSipMessage clsReceived = SendAndReceive(clsMessage);
		String strText = clsMessage.toString();
		// Each Via gets a branch starting with z9hG4bK when it is created.
		assertTrue(strText.startsWith("REGISTER sip:example.test SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5062;branch=z9hG4bK"));
		assertTrue(strText.contains("\r\nContact: <sip:1001@127.0.0.1:5062>\r\n"));
		assertTrue(strText.endsWith("\r\nContent-Length: 0\r\n\r\n"));

		assertTrue(clsReceived.IsRequest() && clsReceived.IsMethod("REGISTER"));
		assertEquals("sip:example.test", clsReceived.m_clsReqUri.toString());
		CSipVia clsVia = clsReceived.m_clsViaList.get(0);
		assertEquals("UDP", clsVia.m_strTransport);
		assertEquals(5062, clsVia.m_iPort);
		// The branch and the From tag survive the round trip unchanged, and responses are matched
		// to this request by them.
		assertEquals(clsMessage.m_clsViaList.get(0).SelectPramemter("branch"), clsVia.SelectPramemter("branch"));
		assertTrue(clsVia.SelectPramemter("branch").startsWith("z9hG4bK"));
		// rport is present with an empty value, which asks the server to report the source port.
		assertEquals("", clsVia.SelectPramemter("rport"));
		assertEquals(70, clsReceived.m_iMaxForwards);
		assertEquals("Kim", clsReceived.m_clsFrom.m_strDisplayName);
		assertEquals(clsMessage.m_clsFrom.SelectPramemter("tag"), CSipUtility.GetFromTag(clsReceived));
		assertNotNull(CSipUtility.GetFromTag(clsReceived));
		// An initial REGISTER's To has no tag, so SelectPramemter returns null.
		assertNull(clsReceived.m_clsTo.SelectPramemter("tag"));
		assertEquals("1001", CSipUtility.GetToId(clsReceived));
		assertEquals(clsMessage.m_clsCallId.toString(), clsReceived.m_clsCallId.toString());
		// The Call-ID name, the part before the @, is kept as well as the whole value.
		assertEquals(clsMessage.m_clsCallId.m_strName, clsReceived.m_clsCallId.m_strName);
		assertEquals(1, CSipUtility.GetSeqNum(clsReceived));
		assertEquals(3600, clsReceived.m_iExpires);
		assertEquals(5062, clsReceived.m_clsContactList.get(0).m_clsUri.m_iPort);
		assertEquals("test-agent", clsReceived.m_strUserAgent);
		assertEquals("idle", clsReceived.m_strStatusInfo);
		assertEquals(0, clsReceived.m_iContentLength);
		// No credentials are sent before a challenge, so both authorization lists stay null rather
		// than empty.
		assertNull(clsReceived.m_clsAuthorizationList);
		assertNull(clsReceived.m_clsProxyAuthorizationList);
	}

	@Test
	public void unauthorizedResponseGivesTheChallengeAndTheServerAndTheCredentialIsWrittenBack() {
		// The quoted nonce holds a comma and an escaped quote, so the parser must respect quoting
		// when it splits the header at commas.
		String strText = "SIP/2.0 401 Unauthorized\r\n"
				+ "Via: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bK1a2b;rport=40000;received=192.0.2.7\r\n"
				+ "From: \"Kim\" <sip:1001@example.test>;tag=aa11\r\n"
				+ "To: \"Kim\" <sip:1001@example.test>;tag=bb22\r\n"
				+ "Call-ID: 6f2e@10.0.0.5\r\n"
				+ "CSeq: 1 REGISTER\r\n"
				+ "WWW-Authenticate: Digest realm=\"example.test\", nonce=\"ab,c\\\"d\", qop=\"auth\", algorithm=MD5\r\n"
				+ "Server: PBX-100/V2.5 (lab)\r\n"
				+ "Content-Length: 0\r\n\r\n";
		CSipMessage clsMessage = Parse(strText);
		assertFalse(clsMessage.IsRequest());
		assertEquals(401, clsMessage.m_iStatusCode);
		// A response still reports its request's method, which is taken from the CSeq line.
		assertTrue(clsMessage.IsMethod("REGISTER"));
		assertEquals("REGISTER", clsMessage.GetMethod());
		CSipVia clsVia = clsMessage.m_clsViaList.get(0);
		assertEquals("40000", clsVia.SelectPramemter("rport"));
		assertEquals("192.0.2.7", clsVia.SelectPramemter("received"));
		assertEquals("6f2e", clsMessage.m_clsCallId.m_strName);
		CSipAuthenticate clsChallenge = clsMessage.m_clsWwwAuthenticateList.get(0);
		assertEquals("Digest", clsChallenge.m_strScheme);
		assertEquals("example.test", clsChallenge.m_strRealm);
		// The nonce comes back unquoted and unescaped, with its comma kept.
		assertEquals("ab,c\"d", clsChallenge.m_strNonce);
		assertEquals("auth", clsChallenge.m_strQop);
		assertEquals("MD5", clsChallenge.m_strAlgorithm);
		assertFalse(clsChallenge.m_bProxy);
		assertNull(clsMessage.m_clsProxyAuthenticateList);
		// Server is split at the slash into model and version; with (lab) it stays enabled, unlike
		// the (Disabled) case below.
		assertEquals("PBX-100", clsMessage.m_clsServerInfo.m_strModelName);
		assertEquals("V2.5", clsMessage.m_clsServerInfo.m_strVersion);
		assertTrue(clsMessage.m_clsServerInfo.m_bEnabled);

		// When written back, the nonce is escaped again, so a second parse gives the same value,
		// and Server keeps its raw text.
		CSipMessage clsAgain = Parse(clsMessage.toString());
		assertEquals("ab,c\"d", clsAgain.m_clsWwwAuthenticateList.get(0).m_strNonce);
		assertEquals("PBX-100/V2.5 (lab)", clsAgain.SelectHeader("Server").m_strValue);

		// A proxy challenge is told apart, and a credential as CSipAuthUtility fills it goes out in the request.
		assertTrue(Parse(strText.replace("WWW-Authenticate", "Proxy-Authenticate")).m_clsProxyAuthenticateList.get(0).m_bProxy);
		// This credential carries qop and a nonce count, so cnonce, qop and nc are written: qop
		// and nc unquoted, the rest quoted.
		CSipAuthorization clsCredential = new CSipAuthorization();
		clsCredential.m_strUserName = "1001";
		clsCredential.m_strRealm = "example.test";
		clsCredential.m_strNonce = "ab,c\"d";
		clsCredential.m_strUri = "sip:example.test";
		clsCredential.m_strResponse = "0123456789abcdef0123456789abcdef";
		clsCredential.m_strQop = "auth";
		clsCredential.m_strNonceCount = "00000001";
		clsCredential.m_strCnonce = "c0ffee";
		// A minimal request is enough, because only the Proxy-Authorization line that toString
		// adds is checked.
		CSipMessage clsRequest = Parse("REGISTER sip:example.test SIP/2.0\r\nCSeq: 2 REGISTER\r\n\r\n");
		clsRequest.m_clsProxyAuthorizationList = new Vector<CSipAuthorization>();
		clsRequest.m_clsProxyAuthorizationList.add(clsCredential);
		String strRequest = clsRequest.toString();
		assertTrue(strRequest.contains("\r\nProxy-Authorization: Digest username=\"1001\", realm=\"example.test\", nonce=\"ab,c\\\"d\", "
				+ "uri=\"sip:example.test\", response=\"0123456789abcdef0123456789abcdef\", cnonce=\"c0ffee\", qop=auth, nc=00000001\r\n"));
		clsAgain = Parse(strRequest);
		assertEquals("c0ffee", clsAgain.m_clsProxyAuthorizationList.get(0).m_strCnonce);
		assertEquals("00000001", clsAgain.m_clsProxyAuthorizationList.get(0).m_strNonceCount);
	}

	@Test
	public void inviteWithSdpAsTheDialogBuildsItReachesTheCalleeAndItsResponsesMatch() {
		// CSipDialog.CreateInviteMessage
		CSipMessage clsInvite = new CSipMessage();
		clsInvite.m_strSipMethod = "INVITE";
		clsInvite.m_strSipVersion = "SIP/2.0";
		// The three-argument Create gives a URI with a user part, unlike the server-only URI of
		// the REGISTER.
		clsInvite.m_clsReqUri = CSipUri.Create("sip", "1002", "example.test");
		clsInvite.m_clsCSeq = CSipCSeq.Create(1, "INVITE");
		clsInvite.m_clsViaList = new Vector<CSipVia>();
		clsInvite.m_clsViaList.add(CSipVia.Create("UDP", "127.0.0.1", 5062));
		clsInvite.m_strAllow = "UPDATE";
		// The percent-encoded display name must come back exactly as given, not decoded.
		clsInvite.m_clsFrom = CSipFrom.Create("sip", "%EA%B9%80 Kim", "1001", "example.test", true);
		clsInvite.m_clsTo = CSipFrom.Create("sip", null, "1002", "example.test", false);
		clsInvite.m_clsCallId = CSipCallId.Create("127.0.0.1");
		clsInvite.m_clsContactList = new Vector<CSipFrom>();
		clsInvite.m_clsContactList.add(CSipFrom.Create("sip", "1001", "127.0.0.1", 5062));
		// CSipMessage has no field for Call-Info, so it travels as a generic header and is read
		// back with SelectHeader.
		clsInvite.AddHeader("Call-Info", "<sip:example.test>;answer-after=0");
		clsInvite.m_clsContentType = CSipContentType.Create("application", "sdp");
		clsInvite.m_strBody = CSdp.Create("127.0.0.1", 4000, "sendrecv", new int[] { 0, 8, 18 }).toString();
		// The length is taken in chars; the SDP is ASCII, so that equals its byte count.
		clsInvite.m_iContentLength = clsInvite.m_strBody.length();

		CSipMessage clsReceived = SendAndReceive(clsInvite);
		assertTrue(clsReceived.IsMethod("INVITE"));
		assertEquals("%EA%B9%80 Kim", clsReceived.m_clsFrom.m_strDisplayName);
		assertEquals("1001", clsReceived.m_clsFrom.m_clsUri.m_strUser);
		assertEquals("1002", CSipUtility.GetToId(clsReceived));
		assertEquals(clsInvite.m_clsCallId.toString(), clsReceived.m_clsCallId.toString());
		assertEquals("UPDATE", clsReceived.m_strAllow);
		// answer-after is found among the parameters after the bracketed URI, and its value is 0.
		assertEquals("0", CSipUtility.ParameterSearch(ParseCallInfo(clsReceived.SelectHeader("Call-Info").m_strValue), "answer-after"));
		assertTrue(clsReceived.m_clsContentType.Equal("application", "sdp"));
		assertEquals(clsInvite.m_strBody, clsReceived.m_strBody);
		assertEquals(clsInvite.m_strBody.length(), clsReceived.m_iContentLength);
		CSdp clsSdp = new CSdp();
		assertTrue(clsSdp.Parse(clsReceived.m_strBody));
		assertEquals("127.0.0.1", clsSdp.GetIp());
		assertEquals(4000, clsSdp.GetPort("audio"));

		// CSipDialogManager.RecvRequest answers 180 then 200 with its own To-tag.
		CSipMessage clsRinging = clsReceived.CreateResponse(180, "777");
		CSipMessage clsOk = clsReceived.CreateResponse(200, "777");
		assertNull(clsReceived.m_clsTo.SelectPramemter("tag"));
		CSipMessage clsAtCaller = SendAndReceive(clsOk);
		assertTrue(clsAtCaller.IsMethod("INVITE"));
		assertEquals(200, clsAtCaller.m_iStatusCode);
		assertEquals("777", clsAtCaller.m_clsTo.SelectPramemter("tag"));
		assertEquals("777", clsRinging.m_clsTo.SelectPramemter("tag"));
		assertEquals(clsInvite.m_clsFrom.SelectPramemter("tag"), CSipUtility.GetFromTag(clsAtCaller));
		assertEquals(clsInvite.m_clsViaList.get(0).SelectPramemter("branch"), clsAtCaller.m_clsViaList.get(0).SelectPramemter("branch"));
		assertEquals(clsInvite.m_clsCallId.toString(), clsAtCaller.m_clsCallId.toString());
		assertEquals(1, CSipUtility.GetSeqNum(clsAtCaller));
		// The response's Contact equals the INVITE's request URI.
		assertEquals("sip:1002@example.test", clsAtCaller.m_clsContactList.get(0).m_clsUri.toString());
		// Responses outside a dialog still carry a To-tag (RFC 3261 8.2.6.2), a 100 need not.
		assertNotNull(clsReceived.CreateResponse(501, null).m_clsTo.SelectPramemter("tag"));
		assertNull(clsReceived.CreateResponse(100, null).m_clsTo.SelectPramemter("tag"));
	}

	/**
	 * Walks the value, skipping spaces, tabs and semicolons between items, and lets ParameterParse
	 * add one item at a time, returning how far it read. A return of 0 or less stops the loop, so
	 * a bad item ends the parse instead of looping forever.
	 */
	private static Vector<CSipParameter> ParseCallInfo(String strValue) {
		// the loop of CSipDialogManager.RecvRequest over Call-Info
		Vector<CSipParameter> clsList = new Vector<CSipParameter>();
		int iStartPos = 0;
		while (iStartPos < strValue.length()) {
			char cChar = strValue.charAt(iStartPos);
			if (cChar == ' ' || cChar == '\t' || cChar == ';') {
				iStartPos++;
			} else {
				int iPos = CSipUtility.ParameterParse(clsList, strValue, iStartPos);
				if (iPos <= 0) break;
				iStartPos += iPos;
			}
		}
		return clsList;
	}

	@Test
	public void okFromAnotherImplementationIsReadAndWrittenBackWithEveryHeaderInOrder() {
		String strBody = "v=0\r\no=peer 1 2 IN IP4 192.0.2.9\r\ns=call\r\nc=IN IP4 192.0.2.9\r\nt=0 0\r\n"
				+ "m=audio 30000 RTP/AVP 8 101\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=recvonly\r\n";
		// The compact forms v, f, t, i, m, c and l stand for Via, From, To, Call-ID, Contact,
		// Content-Type and Content-Length; the Via line holds two values, and X-Note is folded
		// onto a second line.
		String strText = "SIP/2.0 200 OK\r\n"
				+ "v: SIP/2.0/UDP 127.0.0.1:5062;branch=z9hG4bKx1;rport=5062;received=127.0.0.1, SIP/2.0/TCP proxy.example.test\r\n"
				+ "Record-Route: <sip:192.0.2.1;lr>\r\n"
				+ "f: <sip:1001@example.test>;tag=a1\r\n"
				+ "t: \"Lee\" <sip:1002@example.test>;tag=b2\r\n"
				+ "i: c3@127.0.0.1\r\n"
				+ "CSeq: 7 INVITE\r\n"
				+ "m: <sip:1002@192.0.2.9:5080;transport=udp>;expires=60\r\n"
				+ "P-Asserted-Identity: \"Lee Y\" <sip:2002@example.test>\r\n"
				+ "X-Note: first\r\n"
				+ " continued\r\n"
				+ "Supported: replaces\r\n"
				+ "c: application/sdp\r\n"
				+ "l: " + strBody.length() + "\r\n\r\n" + strBody;
		CSipMessage clsMessage = Parse(strText);
		assertEquals(200, clsMessage.m_iStatusCode);
		assertTrue(clsMessage.IsMethod("INVITE"));
		// Both comma-separated Via values become list entries, and the second one is TCP.
		assertEquals(2, clsMessage.m_clsViaList.size());
		assertEquals("TCP", clsMessage.m_clsViaList.get(1).m_strTransport);
		assertEquals("b2", clsMessage.m_clsTo.SelectPramemter("tag"));
		assertEquals("c3@127.0.0.1", clsMessage.m_clsCallId.toString());
		assertEquals(7, CSipUtility.GetSeqNum(clsMessage));
		CSipFrom clsContact = clsMessage.m_clsContactList.get(0);
		assertEquals("60", clsContact.SelectPramemter("expires"));
		// Parameters inside the angle brackets belong to the URI and those after them to the
		// header, so transport and expires land in different lists.
		assertEquals("udp", clsContact.m_clsUri.SelectUriPramemter("transport"));
		assertEquals(5080, clsContact.m_clsUri.m_iPort);
		// The folded continuation joins the value with one space.
		assertEquals("first continued", clsMessage.SelectHeader("X-Note").m_strValue);
		CSipFrom clsIdentity = new CSipFrom();
		// P-Asserted-Identity is kept as a raw header, and CSipFrom.Parse reads its name-addr
		// form; a return of -1 would mean failure.
		assertTrue(clsIdentity.Parse(clsMessage.SelectHeader("P-Asserted-Identity").m_strValue, 0) != -1);
		assertEquals("Lee Y", clsIdentity.m_strDisplayName);
		assertEquals("2002", clsIdentity.m_clsUri.m_strUser);
		// Without a Server header, the server info has no model but still counts as enabled.
		assertNull(clsMessage.m_clsServerInfo.m_strModelName);
		assertTrue(clsMessage.m_clsServerInfo.m_bEnabled);
		assertEquals(strBody.length(), clsMessage.m_iContentLength);
		CSdp clsSdp = new CSdp();
		assertTrue(clsSdp.Parse(clsMessage.m_strBody));
		assertEquals("192.0.2.9", clsSdp.GetIp());
		assertEquals(30000, clsSdp.GetPort("audio"));
		assertEquals("recvonly", clsSdp.GetDirection("audio"));

		CSipMessage clsAgain = Parse(clsMessage.toString());
		// Writing the parsed message twice gives the same text. Only the unknown headers are in
		// m_clsHeaderList, in their arrival order; Via, From, To and the other parsed headers are
		// not.
		assertEquals(clsMessage.toString(), clsAgain.toString());
		String[] arrName = { "Record-Route", "P-Asserted-Identity", "X-Note", "Supported" };
		assertEquals(arrName.length, clsAgain.m_clsHeaderList.size());
		for (int i = 0; i < arrName.length; i++) assertEquals(arrName[i], clsAgain.m_clsHeaderList.get(i).m_strName);
		assertEquals(strBody, clsAgain.m_strBody);
	}

	@Test
	public void parametersHeadersAndSchemesAreFoundWhateverTheirCase() {
		CSipFrom clsTo = new CSipFrom();
		// An upper-case TAG is stored and found under any case of the name.
		assertTrue(clsTo.Parse("<sip:1001@example.test>;TAG=9f", 0) != -1);
		assertEquals("9f", clsTo.SelectPramemter("Tag"));
		assertEquals("9f", clsTo.SelectPramemter("tag"));
		// Header names in any case, and a lower-case udp in the Via, are accepted.
		CSipMessage clsMessage = Parse("NOTIFY sip:1001@127.0.0.1 SIP/2.0\r\nVIA: SIP/2.0/udp 127.0.0.1;Branch=z9hG4bKq\r\n"
				+ "call-id: k1\r\nCSEQ: 3 NOTIFY\r\nREASON: SIP ;Cause=200 ;text=\"Call completed elsewhere\"\r\nevent: refer\r\n\r\n");
		assertEquals("z9hG4bKq", clsMessage.m_clsViaList.get(0).SelectPramemter("branch"));
		assertEquals("k1", clsMessage.m_clsCallId.toString());
		assertEquals("refer", clsMessage.SelectHeader("Event").m_strValue);
		CSipReason clsReason = new CSipReason();
		// Reason parameters keep their quotes and are found whatever the case of the name.
		clsReason.Parse(clsMessage.SelectHeader("Reason").m_strValue, 0);
		assertEquals("200", clsReason.SelectPramemter("cause"));
		assertEquals("\"Call completed elsewhere\"", clsReason.SelectPramemter("TEXT"));
		CSipUri clsUri = CSipUri.Create("sip", "1002", "example.test");
		clsUri.AddUriParameter("transport", "tcp");
		assertEquals("tcp", clsUri.SelectUriPramemter("Transport"));
		assertEquals("tcp", CSipUtility.ParameterSearch(clsUri.m_clsUriParameterList, "TRANSPORT"));
		// A null list gives null instead of throwing.
		assertNull(CSipUtility.ParameterSearch(null, "transport"));
	}

	@Test
	public void contentLengthCountsTheBytesOfAKoreanBody() {
		// CSipSms.CreateMessage sets Content-Length from String.length().
		CSipMessage clsMessage = new CSipMessage();
		clsMessage.m_strSipMethod = "MESSAGE";
		clsMessage.m_strSipVersion = "SIP/2.0";
		clsMessage.m_clsReqUri = CSipUri.Create("sip", "1002", "example.test");
		clsMessage.m_clsCSeq = CSipCSeq.Create(1, "MESSAGE");
		clsMessage.m_clsContentType = CSipContentType.Create("text", "plain");
		// The body is 9 chars: five Hangul syllables, a space and SMS. Written out, Content-Length
		// becomes the UTF-8 byte count 5 × 3 + 4 = 19, not the 9 set below.
		clsMessage.m_strBody = "안녕하세요 SMS";
		clsMessage.m_iContentLength = clsMessage.m_strBody.length();
		assertTrue(clsMessage.toString().contains("\r\nContent-Length: 19\r\n"));
		CSipMessage clsReceived = SendAndReceive(clsMessage);
		assertEquals("안녕하세요 SMS", clsReceived.m_strBody);
		// After parsing, the length is the byte count 19, and the body decodes back to the same
		// text.
		assertEquals(19, clsReceived.m_iContentLength);
		// With an EUC-KR charset the count takes two bytes per syllable: 5 × 2 + 4 = 14.
		clsMessage.m_clsContentType.AddParameter("charset", "EUC-KR");
		assertTrue(clsMessage.toString().contains("\r\nContent-Length: 14\r\n"));
	}

	@Test
	public void transferAndNotifyValuesReadBackAsTheDialogsCompareThem() {
		// CSipDialog.CreateReferMessage with a Replaces for an attended transfer
		CSipFrom clsReferTo = CSipFrom.Create("sip", "1003", "example.test", 5060);
		// The Replaces value is percent-encoded, so its semicolons and equals signs stay inside
		// the URI's header parameter.
		clsReferTo.m_clsUri.AddHeaderParameter("Replaces", "c9@10.0.0.5%3Bto-tag%3D11%3Bfrom-tag%3D22");
		CSipMessage clsRefer = new CSipMessage();
		clsRefer.m_strReferTo = clsReferTo.toString();
		assertEquals("<sip:1003@example.test:5060?Replaces=c9@10.0.0.5%3Bto-tag%3D11%3Bfrom-tag%3D22>", clsRefer.m_strReferTo);
		// GetReferToId gives the user part of the Refer-To URI.
		assertEquals("1003", CSipUtility.GetReferToId(clsRefer));
		// The INVITE that follows carries it as a header, whose Call-ID is the other dialog's key.
		CSipMessage clsInvite = Parse("INVITE sip:1003@127.0.0.1 SIP/2.0\r\nCall-ID: n1@x\r\nCSeq: 1 INVITE\r\nReplaces: c9@10.0.0.5;to-tag=11;from-tag=22\r\n\r\n");
		assertEquals("c9@10.0.0.5", clsInvite.m_clsReplaces.m_clsCallId.toString());
		// Replaces is parsed into its Call-ID and its tags; the to-tag here is 11.
		assertEquals("11", clsInvite.m_clsReplaces.m_strToTag);
		// A NOTIFY of the transfer carries a sipfrag status line.
		assertEquals(180, CSipStatusLine.Create("SIP/2.0 180 Ringing\r\n").m_iStatusCode);
		assertEquals("SIP/2.0 200 OK", CSipStatusLine.Create(200).toString());
		// Text that is not a status line gives null.
		assertNull(CSipStatusLine.Create("garbage"));
		// A message without a Call-ID has the empty key the dialog manager answers with 400.
		assertEquals("", Parse("BYE sip:1001@127.0.0.1 SIP/2.0\r\nCSeq: 2 BYE\r\n\r\n").m_clsCallId.toString());
		// A request line without a version, or a status code that is not a number, makes Parse
		// fail.
		assertFalse(new CSipMessage().Parse("HELLO\r\n\r\n"));
		assertFalse(new CSipMessage().Parse("SIP/2.0 2x0 OK\r\n\r\n"));
		// A server that says it is disabled
		CSipServerInfo clsServerInfo = Parse("SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\nServer: PBX-100/V2.5 (Disabled)\r\n\r\n").m_clsServerInfo;
		// (Disabled) in the Server text clears m_bEnabled, and toString joins model and version
		// with a space, dropping the parenthesis.
		assertFalse(clsServerInfo.m_bEnabled);
		assertEquals("PBX-100 V2.5", clsServerInfo.toString());
	}
}
