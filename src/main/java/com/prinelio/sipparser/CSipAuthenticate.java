/*
 * Reads one challenge value into fields through CSipUtility.AuthParse and ParameterSearch, and
 * writes it back with AuthString, which quotes every value except algorithm.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/** One WWW-Authenticate or Proxy-Authenticate challenge (RFC 3261 section 22, RFC 2617). */
public class CSipAuthenticate {
	public String m_strScheme;
	public String m_strRealm;
	public String m_strNonce;
	public String m_strOpaque;
	public String m_strQop;
	public String m_strAlgorithm;
	/**
	 * Set from the header name by CSipMessage; it decides which of the two challenge lists the
	 * object joins.
	 */
	public boolean m_bProxy;

	/**
	 * Every field is overwritten, so a reused object keeps nothing from its previous value.
	 */
	void Parse(String strText, boolean bProxy) {
		Vector<CSipParameter> clsList = new Vector<CSipParameter>();
		m_strScheme = CSipUtility.AuthParse(clsList, strText);
		m_strRealm = CSipUtility.ParameterSearch(clsList, "realm");
		m_strNonce = CSipUtility.ParameterSearch(clsList, "nonce");
		m_strOpaque = CSipUtility.ParameterSearch(clsList, "opaque");
		m_strQop = CSipUtility.ParameterSearch(clsList, "qop");
		m_strAlgorithm = CSipUtility.ParameterSearch(clsList, "algorithm");
		m_bProxy = bProxy;
	}

	@Override
	public String toString() {
		return CSipUtility.AuthString(m_strScheme, new String[][] { { "realm", m_strRealm, "\"" }, { "nonce", m_strNonce, "\"" },
				{ "opaque", m_strOpaque, "\"" }, { "algorithm", m_strAlgorithm, "" }, { "qop", m_strQop, "\"" } });
	}
}
