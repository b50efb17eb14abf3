/*
 * Keeps a session description as text lines: session lines before the first m= in m_clsLineList,
 * and one CSdpMedia per m= line holding the lines after it. Parse fills these lists, the Create
 * methods build an audio offer, and toString writes them back with CRLF endings. The getters
 * search the stored lines on demand and find a media by type through SelectMedia, so only the
 * first media of each type is ever read.
 */
package com.prinelio.sdpparser;

import java.util.Vector;

/**
 * A session description (RFC 4566) as offered and answered by the dialogs (RFC 3264): the
 * session lines, then one CSdpMedia per m= line. SRTP keys travel in a=crypto (RFC 4568).
 */
public class CSdp {
	public Vector<String> m_clsLineList = new Vector<String>();
	public Vector<CSdpMedia> m_clsMediaList = new Vector<CSdpMedia>();

	/**
	 * Checked in this order, so when a section holds more than one direction attribute the
	 * earliest in this array wins.
	 */
	private static final String[] m_arrDirection = { "sendrecv", "sendonly", "recvonly", "inactive" };
	private static final int TELEPHONE_EVENT = 101;

	/**
	 * Appends without clearing the lists, so use a new object. Returns false on a line not of the
	 * form x=..., on an m= line that CSdpMedia rejects or whose port is not a number, and when the
	 * first session line is not v=.
	 */
	public boolean Parse(String strText) {
		CSdpMedia clsMedia = null;
		for (String strLine : strText.split("\r?\n")) {
			if (strLine.trim().length() == 0) continue;
			if (strLine.length() < 2 || strLine.charAt(1) != '=') return false;
			if (strLine.startsWith("m=")) {
				clsMedia = new CSdpMedia();
				try {
					if (!clsMedia.Parse(strLine.substring(2))) return false;
				} catch (NumberFormatException e) {
					return false;
				}
				m_clsMediaList.add(clsMedia);
			} else if (clsMedia == null) {
				m_clsLineList.add(strLine);
			} else {
				clsMedia.m_clsLineList.add(strLine);
			}
		}
		return m_clsLineList.size() > 0 && m_clsLineList.get(0).startsWith("v=");
	}

	/** Connection address of the session, else of the first media that has one. */
	public String GetIp() {
		String strIp = GetConnection(m_clsLineList);
		for (int i = 0; strIp == null && i < m_clsMediaList.size(); i++) strIp = GetConnection(m_clsMediaList.get(i).m_clsLineList);
		return strIp;
	}

	/** Port of the first m= line of that media, 0 when there is none. */
	public int GetPort(String strMedia) {
		CSdpMedia clsMedia = SelectMedia(strMedia);
		return clsMedia == null ? 0 : clsMedia.m_iPort;
	}

	/** sendrecv, sendonly, recvonly or inactive from the media, else from the session; null when neither says. */
	public String GetDirection(String strMedia) {
		CSdpMedia clsMedia = SelectMedia(strMedia);
		// The media's own attributes are searched first, and the session lines decide only when
		// the media has none. For example, a=sendonly at session level with no direction in the
		// audio section gives sendonly.
		for (String strDirection : m_arrDirection) {
			if (clsMedia != null && clsMedia.m_clsLineList.contains("a=" + strDirection)) return strDirection;
		}
		for (String strDirection : m_arrDirection) {
			if (m_clsLineList.contains("a=" + strDirection)) return strDirection;
		}
		return null;
	}

	/** Key of the first "a=crypto:tag suite inline:key|..." of that media. */
	public String GetSrtpKey(String strMedia) {
		String[] arrCrypto = GetCrypto(strMedia);
		if (arrCrypto == null || arrCrypto.length < 3 || !arrCrypto[2].startsWith("inline:")) return null;
		// For a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:KEY|2^20|1:32, the third token loses its
		// 7-character inline: prefix and everything from the first '|' on, giving KEY.
		return arrCrypto[2].substring(7).split("\\|")[0];
	}

	public String GetSrtpAlgorithm(String strMedia) {
		String[] arrCrypto = GetCrypto(strMedia);
		return arrCrypto == null || arrCrypto.length < 2 ? null : arrCrypto[1];
	}

	/**
	 * Builds one audio media under RTP/AVP. Codecs keep the given order and telephone-event is
	 * always appended last, so {0, 8} on port 4000 gives m=audio 4000 RTP/AVP 0 8 101.
	 */
	public static CSdp Create(String strIp, int iPort, String strDirection, int[] arrCodec) {
		CSdp clsSdp = new CSdp();
		clsSdp.m_clsLineList.add("v=0");
		// The session id stays the same for one RTP port and the version grows (RFC 3264 section 8).
		clsSdp.m_clsLineList.add("o=- " + iPort + " " + System.currentTimeMillis() + " IN IP4 " + strIp);
		clsSdp.m_clsLineList.add("s=-");
		clsSdp.m_clsLineList.add("c=IN IP4 " + strIp);
		clsSdp.m_clsLineList.add("t=0 0");
		CSdpMedia clsMedia = new CSdpMedia();
		clsMedia.m_strMedia = "audio";
		clsMedia.m_iPort = iPort;
		clsMedia.m_strProtocol = "RTP/AVP";
		for (int iCodec : arrCodec) {
			clsMedia.m_clsFmtList.add(String.valueOf(iCodec));
			String strName = GetCodecName(iCodec);
			// A payload type that GetCodecName does not know still goes into the format list but
			// gets no rtpmap line.
			if (strName != null) clsMedia.m_clsLineList.add("a=rtpmap:" + iCodec + " " + strName + "/8000");
		}
		clsMedia.m_clsFmtList.add(String.valueOf(TELEPHONE_EVENT));
		clsMedia.m_clsLineList.add("a=rtpmap:" + TELEPHONE_EVENT + " telephone-event/8000");
		clsMedia.m_clsLineList.add("a=fmtp:" + TELEPHONE_EVENT + " 0-15");
		clsMedia.m_clsLineList.add("a=" + strDirection);
		clsSdp.m_clsMediaList.add(clsMedia);
		return clsSdp;
	}

	/** An SRTP offer: one a=crypto line for each algorithm, in the order given, all with the same key. */
	public static CSdp CreateWithSrtp(String strIp, int iPort, String strDirection, int[] arrCodec, String[] arrAlgorithm, String strKey) {
		CSdp clsSdp = Create(strIp, iPort, strDirection, arrCodec);
		// Relies on Create putting its only media at index 0; that media is then switched to
		// RTP/SAVP.
		CSdpMedia clsMedia = clsSdp.m_clsMediaList.get(0);
		clsMedia.m_strProtocol = "RTP/SAVP";
		for (int i = 0; i < arrAlgorithm.length; i++) {
			// Tags are numbered from 1 in array order.
			clsMedia.m_clsLineList.add("a=crypto:" + (i + 1) + " " + arrAlgorithm[i] + " inline:" + strKey);
		}
		return clsSdp;
	}

	public static CSdp CreateWithSrtp(String strIp, int iPort, String strDirection, int[] arrCodec, String strAlgorithm, String strKey) {
		return CreateWithSrtp(strIp, iPort, strDirection, arrCodec, new String[] { strAlgorithm }, strKey);
	}

	@Override
	public String toString() {
		StringBuilder clsText = new StringBuilder();
		for (String strLine : m_clsLineList) clsText.append(strLine).append("\r\n");
		for (CSdpMedia clsMedia : m_clsMediaList) clsText.append(clsMedia);
		return clsText.toString();
	}

	private CSdpMedia SelectMedia(String strMedia) {
		for (CSdpMedia clsMedia : m_clsMediaList) {
			if (clsMedia.m_strMedia.equals(strMedia)) return clsMedia;
		}
		return null;
	}

	// "c=IN IP4 address[/ttl]"
	private static String GetConnection(Vector<String> clsLineList) {
		for (String strLine : clsLineList) {
			// Every line is tokenized, but only c= lines with exactly three tokens count. A /ttl
			// suffix is cut off, so c=IN IP4 host/127 gives host.
			String[] arrToken = strLine.substring(2).trim().split("\\s+");
			if (strLine.startsWith("c=") && arrToken.length == 3) return arrToken[2].split("/")[0];
		}
		return null;
	}

	// { "a=crypto:1", suite, key-params } of the first crypto line of that media
	private String[] GetCrypto(String strMedia) {
		CSdpMedia clsMedia = SelectMedia(strMedia);
		if (clsMedia == null) return null;
		for (String strLine : clsMedia.m_clsLineList) {
			// Splitting on whitespace yields the tag token, the suite and the key parameters,
			// which GetSrtpKey and GetSrtpAlgorithm pick by index.
			if (strLine.startsWith("a=crypto:")) return strLine.trim().split("\\s+");
		}
		return null;
	}

	// Static RTP payload types of RFC 3551 that the phone can offer.
	private static String GetCodecName(int iCodec) {
		switch (iCodec) {
		case 0: return "PCMU";
		case 3: return "GSM";
		case 4: return "G723";
		case 8: return "PCMA";
		case 9: return "G722";
		case 18: return "G729";
		default: return null;
		}
	}
}
