/*
 * A plain pair with no parsing. CSipMessage writes these back after its typed headers, in the
 * order they were added.
 */
package com.prinelio.sipparser;

/** A header that has no field of its own in CSipMessage, kept as name and raw value. */
public class CSipHeader {
	public String m_strName;
	public String m_strValue;

	public CSipHeader(String strName, String strValue) {
		m_strName = strName;
		m_strValue = strValue;
	}
}
