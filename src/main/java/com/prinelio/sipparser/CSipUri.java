/*
 * Parses a URI by peeling pieces off the text in turn: the scheme up to the first ':', then '?'
 * headers, the user before the last '@', ';' parameters, and for non-tel URIs a port after the
 * last ':' outside brackets. toString puts them back in that order and leaves out a port of 0.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/** SIP URI, scheme:user@host:port;uri-parameters?headers (a tel URI keeps its number in m_strUser). */
public class CSipUri {
	public String m_strProtocol;
	public String m_strUser;
	public String m_strHost;
	/**
	 * 0 means no port was given; toString then writes none.
	 */
	public int m_iPort = 0;
	public Vector<CSipParameter> m_clsUriParameterList = new Vector<CSipParameter>();
	public Vector<CSipParameter> m_clsHeaderParameterList = new Vector<CSipParameter>();

	public static CSipUri Create(String strProtocol, String strUser, String strHost) {
		CSipUri clsUri = new CSipUri();
		clsUri.m_strProtocol = strProtocol;
		clsUri.m_strUser = strUser;
		clsUri.m_strHost = strHost;
		return clsUri;
	}

	public static CSipUri Create(String strProtocol, String strHost) {
		return Create(strProtocol, null, strHost);
	}

	/**
	 * Null when the parameter is absent, "" when it is present without a value.
	 */
	public String SelectUriPramemter(String strName) {
		return CSipUtility.ParameterSearch(m_clsUriParameterList, strName);
	}

	public boolean AddUriParameter(String strName, String strValue) {
		return m_clsUriParameterList.add(new CSipParameter(strName, strValue));
	}

	/** A "?name=value" header of the URI; the value must already be %-escaped. */
	public boolean AddHeaderParameter(String strName, String strValue) {
		return m_clsHeaderParameterList.add(new CSipParameter(strName, strValue));
	}

	/** Parses a whole URI text; false when it has no scheme or a bad port. */
	boolean Parse(String strText) {
		int iPos = strText.indexOf(':');
		// No ':' or a ':' at position 0 means there is no scheme.
		if (iPos <= 0) return false;
		m_strProtocol = strText.substring(0, iPos);
		String strRest = strText.substring(iPos + 1);
		iPos = strRest.indexOf('?');
		if (iPos >= 0) {
			// Header values are kept as written, without %-decoding; a header without '=' gets a
			// null value.
			for (String strHeader : strRest.substring(iPos + 1).split("&")) {
				int iEqual = strHeader.indexOf('=');
				m_clsHeaderParameterList.add(iEqual < 0 ? new CSipParameter(strHeader, null)
						: new CSipParameter(strHeader.substring(0, iEqual), strHeader.substring(iEqual + 1)));
			}
			strRest = strRest.substring(0, iPos);
		}
		// lastIndexOf keeps an '@' inside the user part, e.g. "sip:a@b@host" gives user "a@b" and
		// host "host".
		iPos = strRest.lastIndexOf('@');
		if (iPos >= 0) {
			m_strUser = strRest.substring(0, iPos);
			strRest = strRest.substring(iPos + 1);
		}
		iPos = strRest.indexOf(';');
		if (iPos >= 0) {
			// Fails unless the parameters run to the end of what remains, e.g. "host;lr x" stops
			// before "x" and is rejected; a -1 from the list also fails.
			if (CSipUtility.ParameterListParse(m_clsUriParameterList, strRest, iPos) != strRest.length()) return false;
			strRest = strRest.substring(0, iPos);
		}
		// A tel URI without '@' keeps everything before ';' as its number and has no host or port.
		if (m_strUser == null && m_strProtocol.equalsIgnoreCase("tel")) {
			m_strUser = strRest;
			return strRest.length() > 0;
		}
		iPos = strRest.lastIndexOf(':');
		// The ']' check keeps the colons of a bracketed IPv6 host out of the port: "[::1]" has no
		// port, "[::1]:5060" has port 5060.
		if (iPos >= 0 && iPos > strRest.lastIndexOf(']')) {
			try {
				// An empty or non-numeric port, as in "host:", makes the whole parse fail.
				m_iPort = Integer.parseInt(strRest.substring(iPos + 1));
			} catch (NumberFormatException e) {
				return false;
			}
			strRest = strRest.substring(0, iPos);
		}
		m_strHost = strRest;
		return strRest.length() > 0;
	}

	@Override
	public String toString() {
		StringBuilder clsText = new StringBuilder(m_strProtocol).append(':');
		if (m_strUser != null) clsText.append(m_strUser);
		if (m_strHost != null) {
			if (m_strUser != null) clsText.append('@');
			clsText.append(m_strHost);
			if (m_iPort > 0) clsText.append(':').append(m_iPort);
		}
		clsText.append(CSipUtility.ParameterListString(m_clsUriParameterList));
		for (int i = 0; i < m_clsHeaderParameterList.size(); i++) {
			clsText.append(i == 0 ? '?' : '&').append(m_clsHeaderParameterList.get(i));
		}
		return clsText.toString();
	}
}
