/*
 * Splits a Replaces value at its first ';' into a Call-ID and a parameter list, keeps only to-tag
 * and from-tag, and toString writes the three back in that fixed order.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/** Replaces header (RFC 3891): call-id;to-tag=...;from-tag=... */
public class CSipReplaces {
	public CSipCallId m_clsCallId = new CSipCallId();
	public String m_strToTag;
	public String m_strFromTag;

	boolean Parse(String strText) {
		int iEnd = strText.indexOf(';');
		if (iEnd < 0) iEnd = strText.length();
		Vector<CSipParameter> clsList = new Vector<CSipParameter>();
		// Parse fails when either the Call-ID or the parameter list fails; a tag that is missing
		// leaves its field null.
		if (m_clsCallId.Parse(strText.substring(0, iEnd), 0) < 0 || CSipUtility.ParameterListParse(clsList, strText, iEnd) < 0) return false;
		m_strToTag = CSipUtility.ParameterSearch(clsList, "to-tag");
		m_strFromTag = CSipUtility.ParameterSearch(clsList, "from-tag");
		return true;
	}

	@Override
	public String toString() {
		return m_clsCallId + ";to-tag=" + m_strToTag + ";from-tag=" + m_strFromTag;
	}
}
