/*
 * Checks SDP offers built by CSdp.Create and CSdp.CreateWithSrtp, and how CSdp.Parse and its
 * getters read offers and answers. The local Parse helper asserts that parsing succeeds, so checks
 * that expect a failure call CSdp.Parse directly.
 */
package com.prinelio.sdpparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Offers and answers as CSipDialog and CSipDialogManager make and read them. */
public class CSdpTest {

	private static CSdp Parse(String strText) {
		CSdp clsSdp = new CSdp();
		assertTrue(clsSdp.Parse(strText));
		return clsSdp;
	}

	@Test
	public void offerCarriesTheCodecsRtpmapsAndTelephoneEventAndIsReadBack() {
		String strOffer = CSdp.Create("127.0.0.1", 4000, "sendrecv", new int[] { 0, 8, 18 }).toString();
		// The origin line uses the media port 4000 as its session id.
		assertTrue(strOffer.startsWith("v=0\r\no=- 4000 "));
		// Payload 101 for telephone events is added after the given codecs with events 0-15, and
		// the direction is written at media level.
		assertTrue(strOffer.contains("\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0 8 18 101\r\n"
				+ "a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:18 G729/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=sendrecv\r\n"));
		CSdp clsSdp = Parse(strOffer);
		assertEquals("127.0.0.1", clsSdp.GetIp());
		assertEquals(4000, clsSdp.GetPort("audio"));
		assertEquals("sendrecv", clsSdp.GetDirection("audio"));
		assertNull(clsSdp.GetSrtpKey("audio"));
		CSdpMedia clsMedia = clsSdp.m_clsMediaList.get(0);
		assertEquals("audio", clsMedia.m_strMedia);
		assertEquals(4, clsMedia.m_clsFmtList.size());
		assertEquals("18", clsMedia.m_clsFmtList.get(2));
		// Writing the parsed offer gives back the same text, so parsing keeps every line.
		assertEquals(strOffer, clsSdp.toString());
	}

	@Test
	public void everyDirectionIsReadFromTheMediaElseFromTheSession() {
		for (String strDirection : new String[] { "sendrecv", "sendonly", "recvonly", "inactive" }) {
			assertEquals(strDirection, Parse(CSdp.Create("10.0.0.5", 4002, strDirection, new int[] { 0 }).toString()).GetDirection("audio"));
		}
		// Audio has no direction of its own, so the session-level sendonly applies to it, while
		// video's own inactive wins. The audio port keeps only 30000, before the slash, and the
		// connection address drops its /127 suffix.
		String strAnswer = "v=0\r\no=x 1 1 IN IP4 192.0.2.9\r\ns=-\r\na=sendonly\r\nt=0 0\r\n"
				+ "m=video 0 RTP/AVP 96\r\na=inactive\r\nm=audio 30000/2 RTP/AVP 8\r\nc=IN IP4 192.0.2.10/127\r\n";
		CSdp clsSdp = Parse(strAnswer);
		assertEquals("sendonly", clsSdp.GetDirection("audio"));
		assertEquals("inactive", clsSdp.GetDirection("video"));
		assertEquals("192.0.2.10", clsSdp.GetIp());
		assertEquals(30000, clsSdp.GetPort("audio"));
		// A media type missing from the SDP has port 0.
		assertEquals(0, clsSdp.GetPort("image"));
		// With no direction attribute the direction is null, and a lone line feed still ends a
		// line.
		assertNull(Parse("v=0\r\nm=audio 5000 RTP/AVP 0\n").GetDirection("audio"));
		// A port that is not a number, or text that is not SDP, makes Parse return false.
		assertFalse(new CSdp().Parse("m=audio x RTP/AVP 0\r\n"));
		assertFalse(new CSdp().Parse("not sdp"));
	}

	@Test
	public void srtpOfferListsEachAlgorithmAndTheAnswerGivesTheFirstKey() {
		String strKey = "MDAwMDcxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1";
		// Each algorithm gets its own crypto line, tagged 1 and 2, with the same key, and the
		// profile becomes RTP/SAVP.
		CSdp clsOffer = CSdp.CreateWithSrtp("127.0.0.1", 4004, "sendrecv", new int[] { 18 },
				new String[] { "ARIA_CM_128_HMAC_SHA1_80", "AES_CM_128_HMAC_SHA1_80" }, strKey);
		String strOffer = clsOffer.toString();
		assertTrue(strOffer.contains("m=audio 4004 RTP/SAVP 18 101\r\n"));
		assertTrue(strOffer.contains("a=crypto:1 ARIA_CM_128_HMAC_SHA1_80 inline:" + strKey + "\r\na=crypto:2 AES_CM_128_HMAC_SHA1_80 inline:" + strKey + "\r\n"));
		CSdp clsSdp = Parse(strOffer);
		// With several crypto lines, the first line's algorithm and key are returned.
		assertEquals("ARIA_CM_128_HMAC_SHA1_80", clsSdp.GetSrtpAlgorithm("audio"));
		assertEquals(strKey, clsSdp.GetSrtpKey("audio"));
		// The answer takes a single algorithm; the lifetime and MKI parts after the bar are cut
		// from the key, leaving k3y.
		CSdp clsAnswer = Parse(CSdp.CreateWithSrtp("10.0.0.5", 4006, "sendrecv", new int[] { 0 }, "AES_CM_128_HMAC_SHA1_80", "k3y")
				.toString().replace("inline:k3y", "inline:k3y|2^20|1:4"));
		assertEquals("AES_CM_128_HMAC_SHA1_80", clsAnswer.GetSrtpAlgorithm("audio"));
		assertEquals("k3y", clsAnswer.GetSrtpKey("audio"));
	}
}
