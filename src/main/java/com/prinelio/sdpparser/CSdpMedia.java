/*
 * Holds one media section: the fields read from its m= line, plus the attribute lines after it.
 * CSdp.Parse appends those lines and CSdp reads them, and toString writes the section back with
 * CRLF endings.
 */
package com.prinelio.sdpparser;

import java.util.Vector;

/** One m= section: "m=audio 4000 RTP/AVP 0 8 101" and the lines after it. */
public class CSdpMedia {
	public String m_strMedia;
	public int m_iPort;
	public String m_strProtocol;
	public Vector<String> m_clsFmtList = new Vector<String>();
	public Vector<String> m_clsLineList = new Vector<String>();

	boolean Parse(String strValue) {
		String[] arrToken = strValue.trim().split("\\s+");
		if (arrToken.length < 3) return false;
		m_strMedia = arrToken[0];
		// A port count such as 4000/2 keeps only 4000, and toString writes no count back. A
		// non-numeric port throws NumberFormatException, which CSdp.Parse turns into false.
		m_iPort = Integer.parseInt(arrToken[1].split("/")[0]);
		m_strProtocol = arrToken[2];
		for (int i = 3; i < arrToken.length; i++) m_clsFmtList.add(arrToken[i]);
		return true;
	}

	@Override
	public String toString() {
		StringBuilder clsText = new StringBuilder("m=").append(m_strMedia).append(' ').append(m_iPort).append(' ').append(m_strProtocol);
		for (String strFmt : m_clsFmtList) clsText.append(' ').append(strFmt);
		clsText.append("\r\n");
		for (String strLine : m_clsLineList) clsText.append(strLine).append("\r\n");
		return clsText.toString();
	}
}
