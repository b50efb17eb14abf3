/*
 * Holds the CSeq sequence number and method. Parse reads "1 INVITE" as 1 and INVITE, and toString
 * writes the same form back.
 */
package com.prinelio.sipparser;

/** CSeq header: sequence number and method. */
public class CSipCSeq {
	public int m_iSeq;
	public String m_strMethod;

	public static CSipCSeq Create(int iSeq, String strMethod) {
		CSipCSeq clsCSeq = new CSipCSeq();
		clsCSeq.m_iSeq = iSeq;
		clsCSeq.m_strMethod = strMethod;
		return clsCSeq;
	}

	boolean Parse(String strText) {
		String[] arrToken = strText.trim().split("\\s+");
		// Needs exactly two tokens. A non-numeric number throws NumberFormatException, which
		// CSipMessage.Parse turns into false.
		if (arrToken.length != 2) return false;
		m_iSeq = Integer.parseInt(arrToken[0]);
		m_strMethod = arrToken[1];
		return true;
	}

	@Override
	public String toString() {
		return m_iSeq + " " + m_strMethod;
	}
}
