/*
 * Reads one address of a header value into a display name, a CSipUri and the header parameters
 * after the URI, and always writes it back in the bracketed form. Parse returns where it stopped,
 * so CSipMessage can read comma-separated lists of addresses. The Create overloads build an
 * address from a protocol, user and host, with or without a tag.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/** name-addr of From, To, Contact, Route, Refer-To and P-Asserted-Identity: "display" <uri>;params */
public class CSipFrom {
	public String m_strDisplayName;
	public CSipUri m_clsUri;
	public Vector<CSipParameter> m_clsParameterList = new Vector<CSipParameter>();

	public static CSipFrom Create(String strProtocol, String strDisplayName, String strUser, String strHost, boolean bNewTag) {
		// A true bNewTag adds a tag from CSipUtility.CreateRandom; false adds none.
		return Create(strProtocol, strDisplayName, strUser, strHost, bNewTag ? CSipUtility.CreateRandom() : null);
	}

	public static CSipFrom Create(String strProtocol, String strDisplayName, String strUser, String strHost, String strTag) {
		CSipFrom clsFrom = new CSipFrom();
		clsFrom.m_strDisplayName = strDisplayName;
		clsFrom.m_clsUri = CSipUri.Create(strProtocol, strUser, strHost);
		if (strTag != null) clsFrom.AddParameter("tag", strTag);
		return clsFrom;
	}

	/**
	 * Sets the URI port on an address that has no display name and no tag.
	 */
	public static CSipFrom Create(String strProtocol, String strUser, String strHost, int iPort) {
		CSipFrom clsFrom = Create(strProtocol, null, strUser, strHost, null);
		clsFrom.m_clsUri.m_iPort = iPort;
		return clsFrom;
	}

	public static CSipFrom Create(String strProtocol, String strUser, String strHost, boolean bNewTag) {
		return Create(strProtocol, null, strUser, strHost, bNewTag);
	}

	public String SelectPramemter(String strName) {
		return CSipUtility.ParameterSearch(m_clsParameterList, strName);
	}

	public boolean AddParameter(String strName, String strValue) {
		return m_clsParameterList.add(new CSipParameter(strName, strValue));
	}

	/**
	 * Parses one value from iStartPos on. Returns the position after it (at a ',' that starts
	 * the next value of a list, or the end), -1 when it is not a valid address.
	 */
	public int Parse(String strText, int iStartPos) {
		int iLen = strText.length();
		int iPos = CSipUtility.SkipSpace(strText, iStartPos);
		String strUri;
		if (iPos < iLen && strText.charAt(iPos) == '"') {
			int iEnd = CSipUtility.QuoteEnd(strText, iPos);
			if (iEnd < 0) return -1;
			m_strDisplayName = CSipUtility.Unquote(strText.substring(iPos, iEnd));
			iPos = CSipUtility.SkipSpace(strText, iEnd);
			// A quoted display name must be followed by a bracketed URI.
			if (iPos >= iLen || strText.charAt(iPos) != '<') return -1;
		} else {
			int iEnd = iPos;
			while (iEnd < iLen && "<;,".indexOf(strText.charAt(iEnd)) < 0) iEnd++;
			if (iEnd < iLen && strText.charAt(iEnd) == '<') {
				String strName = strText.substring(iPos, iEnd).trim();
				if (strName.length() > 0) m_strDisplayName = strName;
				iPos = iEnd;
			}
		}
		if (iPos < iLen && strText.charAt(iPos) == '<') {
			int iEnd = strText.indexOf('>', iPos);
			if (iEnd < 0) return -1;
			strUri = strText.substring(iPos + 1, iEnd);
			iPos = iEnd + 1;
		} else {
			int iEnd = iPos;
			while (iEnd < iLen && ";, \t".indexOf(strText.charAt(iEnd)) < 0) iEnd++;
			strUri = strText.substring(iPos, iEnd);
			iPos = iEnd;
		}
		m_clsUri = new CSipUri();
		if (!m_clsUri.Parse(strUri)) {
			// Left null when the URI text is rejected.
			m_clsUri = null;
			return -1;
		}
		return CSipUtility.ParameterListParse(m_clsParameterList, strText, iPos);
	}

	@Override
	public String toString() {
		StringBuilder clsText = new StringBuilder();
		if (m_strDisplayName != null) clsText.append(CSipUtility.Quote(m_strDisplayName)).append(' ');
		clsText.append('<').append(m_clsUri).append('>');
		return clsText.append(CSipUtility.ParameterListString(m_clsParameterList)).toString();
	}
}
