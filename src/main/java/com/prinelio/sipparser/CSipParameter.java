/*
 * Holds one header or URI parameter. toString writes lr for a flag and tag=abc for a named value,
 * with the value exactly as stored.
 */
package com.prinelio.sipparser;

/** One ";name=value" parameter; the value is null for a flag such as ";lr". */
public class CSipParameter {
	public String m_strName;
	public String m_strValue;

	public CSipParameter(String strName, String strValue) {
		m_strName = strName;
		m_strValue = strValue;
	}

	@Override
	public String toString() {
		return m_strValue == null ? m_strName : m_strName + "=" + m_strValue;
	}
}
