/*
 * Holds a media type, subtype and parameters, so application/sdp;charset=UTF-8 gives application,
 * sdp and one charset parameter. CSipMessage reads the charset from it to count body bytes.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/** Content-Type: type/subtype;params */
public class CSipContentType {
	public String m_strType;
	public String m_strSubType;
	public Vector<CSipParameter> m_clsParameterList = new Vector<CSipParameter>();

	public static CSipContentType Create(String strType, String strSubType) {
		CSipContentType clsContentType = new CSipContentType();
		clsContentType.m_strType = strType;
		clsContentType.m_strSubType = strSubType;
		return clsContentType;
	}

	public boolean Equal(String strType, String strSubType) {
		// Case is ignored, and the arguments are compared against the stored fields, so a null
		// field just gives false.
		return strType.equalsIgnoreCase(m_strType) && strSubType.equalsIgnoreCase(m_strSubType);
	}

	public boolean AddParameter(String strName, String strValue) {
		return m_clsParameterList.add(new CSipParameter(strName, strValue));
	}

	public String SelectPramemter(String strName) {
		return CSipUtility.ParameterSearch(m_clsParameterList, strName);
	}

	boolean Parse(String strText) {
		int iSlash = strText.indexOf('/');
		int iEnd = strText.indexOf(';');
		if (iEnd < 0) iEnd = strText.length();
		// The slash must exist, must not be first, and must come before the first ';'.
		if (iSlash <= 0 || iSlash > iEnd) return false;
		m_strType = strText.substring(0, iSlash).trim();
		m_strSubType = strText.substring(iSlash + 1, iEnd).trim();
		// Succeeds only when the parameter list read from the ';' runs to the end of the text.
		return CSipUtility.ParameterListParse(m_clsParameterList, strText, iEnd) == strText.length();
	}

	@Override
	public String toString() {
		return m_strType + "/" + m_strSubType + CSipUtility.ParameterListString(m_clsParameterList);
	}
}
