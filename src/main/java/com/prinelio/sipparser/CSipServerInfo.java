/*
 * Parse reads the first token of a Server value as "Model/Version" and sets m_bEnabled false when
 * "(disabled)" appears anywhere in it, case ignored; toString joins the model and version with a
 * space.
 */
package com.prinelio.sipparser;

/**
 * The server named by the Server header, "Model/Version": a comment "(disabled)" in that header
 * marks a server that does not admit this client.
 */
public class CSipServerInfo {
	public String m_strModelName;
	public String m_strVersion;
	public boolean m_bEnabled = true;

	void Parse(String strText) {
		// The token ends at the first whitespace or '('; without a '/' the whole token is the
		// model and the version stays null.
		String strProduct = strText.trim().split("[\\s(]", 2)[0];
		int iSlash = strProduct.indexOf('/');
		m_strModelName = iSlash < 0 ? strProduct : strProduct.substring(0, iSlash);
		m_strVersion = iSlash < 0 ? null : strProduct.substring(iSlash + 1);
		m_bEnabled = !strText.toLowerCase().contains("(disabled)");
	}

	@Override
	public String toString() {
		return m_strVersion == null ? String.valueOf(m_strModelName) : m_strModelName + " " + m_strVersion;
	}
}
