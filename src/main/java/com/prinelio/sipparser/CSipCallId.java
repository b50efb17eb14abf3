/*
 * Splits a Call-ID value at its first '@' when parsing and joins the parts again when writing.
 * Create makes a new one from two CreateRandom values and the given host.
 */
package com.prinelio.sipparser;

/** Call-ID header: m_strName is the part before '@', m_strHost the part after it (or null). */
public class CSipCallId {
	public String m_strName;
	public String m_strHost;

	public static CSipCallId Create(String strHost) {
		CSipCallId clsCallId = new CSipCallId();
		clsCallId.m_strName = CSipUtility.CreateRandom() + CSipUtility.CreateRandom();
		clsCallId.m_strHost = strHost;
		return clsCallId;
	}

	/** Takes the text from iStartPos on; returns its length, or -1 when it is empty. */
	public int Parse(String strText, int iStartPos) {
		String strValue = strText.substring(iStartPos).trim();
		if (strValue.length() == 0) return -1;
		int iPos = strValue.indexOf('@');
		// For abc@host the name is abc and the host is host; with no '@', the whole value is the
		// name.
		m_strName = iPos < 0 ? strValue : strValue.substring(0, iPos);
		m_strHost = iPos < 0 ? null : strValue.substring(iPos + 1);
		return strText.length() - iStartPos;
	}

	/** The dialog key: "" when no Call-ID was set. */
	@Override
	public String toString() {
		if (m_strName == null) return "";
		return m_strHost == null ? m_strName : m_strName + "@" + m_strHost;
	}
}
