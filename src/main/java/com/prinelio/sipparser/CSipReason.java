/*
 * Reads a Reason value: first the protocol token, then its parameters through
 * CSipUtility.ParameterListParse, whose result Parse returns. SelectPramemter finds a parameter
 * such as cause by name.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/** Reason header (RFC 3326): protocol ;cause=code ;text="..." */
public class CSipReason {
	public String m_strProtocol;
	public Vector<CSipParameter> m_clsParameterList = new Vector<CSipParameter>();

	/** Returns the position after the value, -1 on a syntax error. */
	public int Parse(String strText, int iPos) {
		iPos = CSipUtility.SkipSpace(strText, iPos);
		int iEnd = iPos;
		while (iEnd < strText.length() && ";, \t".indexOf(strText.charAt(iEnd)) < 0) iEnd++;
		m_strProtocol = strText.substring(iPos, iEnd);
		return CSipUtility.ParameterListParse(m_clsParameterList, strText, iEnd);
	}

	public String SelectPramemter(String strName) {
		return CSipUtility.ParameterSearch(m_clsParameterList, strName);
	}
}
