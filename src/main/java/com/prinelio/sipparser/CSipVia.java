/*
 * Builds and parses one Via value: Parse reads "SIP/2.0/transport" by counting slashes, reads the
 * sent-by as a sip URI for host and port, then reads the ';' parameters. toString always writes
 * the version as SIP/2.0.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/** One Via value: SIP/2.0/transport host:port;params */
public class CSipVia {
	public String m_strTransport;
	public String m_strHost;
	public int m_iPort = 0;
	public Vector<CSipParameter> m_clsParameterList = new Vector<CSipParameter>();

	/** A new Via with a fresh RFC 3261 branch; rport asks the server for the source port (RFC 3581). */
	public static CSipVia Create(String strTransport, String strHost, int iPort) {
		// The "z9hG4bK" prefix marks the branch as an RFC 3261 one.
		return Create(strTransport, strHost, iPort, "z9hG4bK" + CSipUtility.CreateRandom());
	}

	public static CSipVia Create(String strTransport, String strHost, int iPort, String strBranch) {
		CSipVia clsVia = new CSipVia();
		clsVia.m_strTransport = strTransport;
		clsVia.m_strHost = strHost;
		clsVia.m_iPort = iPort;
		clsVia.m_clsParameterList.add(new CSipParameter("branch", strBranch));
		// rport has no value, so it prints as ";rport".
		clsVia.m_clsParameterList.add(new CSipParameter("rport", null));
		return clsVia;
	}

	public String SelectPramemter(String strName) {
		return CSipUtility.ParameterSearch(m_clsParameterList, strName);
	}

	/** Returns the position after the value (at a ',' or the end), -1 on a syntax error. */
	int Parse(String strText, int iPos) {
		int iLen = strText.length();
		StringBuilder clsProtocol = new StringBuilder();
		int iSlash = 0;
		iPos = CSipUtility.SkipSpace(strText, iPos);
		// Whitespace is dropped while collecting; after two slashes it ends the protocol unless it
		// follows a '/', so "SIP / 2.0 / UDP host" reads as "SIP/2.0/UDP".
		while (iPos < iLen) {
			char cChar = strText.charAt(iPos);
			if (cChar == ' ' || cChar == '\t') {
				if (iSlash == 2 && clsProtocol.charAt(clsProtocol.length() - 1) != '/') break;
			} else {
				if (cChar == '/') iSlash++;
				clsProtocol.append(cChar);
			}
			iPos++;
		}
		// Any other slash count, including a third slash, fails.
		if (iSlash != 2) return -1;
		m_strTransport = clsProtocol.substring(clsProtocol.lastIndexOf("/") + 1);
		iPos = CSipUtility.SkipSpace(strText, iPos);
		int iEnd = iPos;
		while (iEnd < iLen && ";, \t".indexOf(strText.charAt(iEnd)) < 0) iEnd++;
		CSipUri clsUri = new CSipUri();
		// Prefixing "sip:" reuses CSipUri for host and port, bracketed IPv6 included; an empty
		// transport or sent-by fails.
		if (m_strTransport.length() == 0 || !clsUri.Parse("sip:" + strText.substring(iPos, iEnd))) return -1;
		m_strHost = clsUri.m_strHost;
		m_iPort = clsUri.m_iPort;
		// The result is where the parameters stop, at ',' or the end, or -1.
		return CSipUtility.ParameterListParse(m_clsParameterList, strText, iEnd);
	}

	@Override
	public String toString() {
		return "SIP/2.0/" + m_strTransport + " " + m_strHost + (m_iPort > 0 ? ":" + m_iPort : "")
				+ CSipUtility.ParameterListString(m_clsParameterList);
	}
}
