/*
 * Reads one credential value into fields through CSipUtility.AuthParse and ParameterSearch. It
 * writes them back with AuthString in a fixed parameter order that does not depend on the order
 * received.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/** One Authorization or Proxy-Authorization credential (RFC 3261 section 22, RFC 2617). */
public class CSipAuthorization {
	/**
	 * Defaults to Digest, so a credential built in code needs no scheme; Parse overwrites it with
	 * the value AuthParse returns.
	 */
	public String m_strScheme = "Digest";
	public String m_strUserName;
	public String m_strRealm;
	public String m_strNonce;
	public String m_strUri;
	public String m_strResponse;
	public String m_strAlgorithm;
	public String m_strCnonce;
	public String m_strOpaque;
	public String m_strQop;
	public String m_strNonceCount;

	/**
	 * Every field is overwritten on each call.
	 */
	void Parse(String strText) {
		Vector<CSipParameter> clsList = new Vector<CSipParameter>();
		m_strScheme = CSipUtility.AuthParse(clsList, strText);
		m_strUserName = CSipUtility.ParameterSearch(clsList, "username");
		m_strRealm = CSipUtility.ParameterSearch(clsList, "realm");
		m_strNonce = CSipUtility.ParameterSearch(clsList, "nonce");
		m_strUri = CSipUtility.ParameterSearch(clsList, "uri");
		m_strResponse = CSipUtility.ParameterSearch(clsList, "response");
		m_strAlgorithm = CSipUtility.ParameterSearch(clsList, "algorithm");
		m_strCnonce = CSipUtility.ParameterSearch(clsList, "cnonce");
		m_strOpaque = CSipUtility.ParameterSearch(clsList, "opaque");
		m_strQop = CSipUtility.ParameterSearch(clsList, "qop");
		// The wire name nc maps to m_strNonceCount here, and back again in toString.
		m_strNonceCount = CSipUtility.ParameterSearch(clsList, "nc");
	}

	// qop, nc and algorithm are tokens; the other values are quoted strings.
	@Override
	public String toString() {
		return CSipUtility.AuthString(m_strScheme, new String[][] { { "username", m_strUserName, "\"" }, { "realm", m_strRealm, "\"" },
				{ "nonce", m_strNonce, "\"" }, { "uri", m_strUri, "\"" }, { "response", m_strResponse, "\"" }, { "algorithm", m_strAlgorithm, "" },
				{ "cnonce", m_strCnonce, "\"" }, { "opaque", m_strOpaque, "\"" }, { "qop", m_strQop, "" }, { "nc", m_strNonceCount, "" } });
	}
}
