/*
 * Holds the scanners shared by the parsers: ParameterParse reads one name[=value],
 * ParameterListParse chains it over a ';' list and AuthParse over the comma list of a Digest
 * header, with SkipSpace and QuoteEnd doing the scanning and Quote/Unquote the escaping. The Get
 * methods read values from a parsed message and give null, or -1 for the CSeq, when the header is
 * missing. CreateRandom gives the random hex used for Via branches.
 */
package com.prinelio.sipparser;

import java.security.SecureRandom;
import java.util.Vector;

/** Parameter parsing and the values the stack reads from messages. */
public class CSipUtility {
	/**
	 * One generator is shared by every CreateRandom call.
	 */
	private static final SecureRandom m_clsRandom = new SecureRandom();

	/** Value of the parameter named strName (case ignored): "" for a flag, null when absent. */
	public static String ParameterSearch(Vector<CSipParameter> clsList, String strName) {
		if (clsList == null) return null;
		for (CSipParameter clsParameter : clsList) {
			// The first match wins when a name appears more than once.
			if (clsParameter.m_strName.equalsIgnoreCase(strName)) {
				return clsParameter.m_strValue == null ? "" : clsParameter.m_strValue;
			}
		}
		return null;
	}

	/**
	 * Parses one "name[=value]" at iStartPos into clsList. A quoted value keeps its quotes; a
	 * name in angle brackets (the URI of Call-Info) is taken whole. Returns the number of chars
	 * read, 0 at a ',' or the end, -1 for an open quote or bracket.
	 */
	public static int ParameterParse(Vector<CSipParameter> clsList, String strText, int iStartPos) {
		int iLen = strText.length();
		int iPos = iStartPos;
		if (iPos >= iLen) return 0;
		// For "<...>" the scan jumps to the '>' and then goes on to a delimiter, so the name keeps
		// its brackets.
		if (strText.charAt(iPos) == '<') {
			iPos = strText.indexOf('>', iPos);
			if (iPos < 0) return -1;
		}
		while (iPos < iLen && "=;, \t".indexOf(strText.charAt(iPos)) < 0) iPos++;
		String strName = strText.substring(iStartPos, iPos);
		// An empty name, e.g. at ';' or ',', reads nothing and returns 0.
		if (strName.length() == 0) return 0;
		String strValue = null;
		// Spaces are allowed around '=', e.g. "realm = x" gives name "realm" and value "x".
		int iEqual = SkipSpace(strText, iPos);
		if (iEqual < iLen && strText.charAt(iEqual) == '=') {
			iPos = SkipSpace(strText, iEqual + 1);
			int iValue = iPos;
			// A quoted value runs to its closing quote, skipping backslash escapes; otherwise it
			// ends at ';', ',', space or tab.
			if (iPos < iLen && strText.charAt(iPos) == '"') {
				iPos = QuoteEnd(strText, iPos);
				if (iPos < 0) return -1;
			} else {
				while (iPos < iLen && ";, \t".indexOf(strText.charAt(iPos)) < 0) iPos++;
			}
			strValue = strText.substring(iValue, iPos);
		}
		clsList.add(new CSipParameter(strName, strValue));
		// The count includes spaces before the value but none after it, e.g. "a = 1;b" from 0
		// returns 5.
		return iPos - iStartPos;
	}

	public static String GetToId(CSipMessage clsMessage) {
		return clsMessage.m_clsTo == null ? null : clsMessage.m_clsTo.m_clsUri.m_strUser;
	}

	public static String GetFromId(CSipMessage clsMessage) {
		return clsMessage.m_clsFrom == null ? null : clsMessage.m_clsFrom.m_clsUri.m_strUser;
	}

	public static String GetFromTag(CSipMessage clsMessage) {
		return clsMessage.m_clsFrom == null ? null : clsMessage.m_clsFrom.SelectPramemter("tag");
	}

	/** CSeq number, -1 without a CSeq. */
	public static int GetSeqNum(CSipMessage clsMessage) {
		return clsMessage.m_clsCSeq == null ? -1 : clsMessage.m_clsCSeq.m_iSeq;
	}

	/** User part of the Refer-To URI, null when there is none. */
	public static String GetReferToId(CSipMessage clsMessage) {
		// Refer-To is read as a name-addr through CSipFrom; a result of -1 gives null.
		if (clsMessage.m_strReferTo == null) return null;
		CSipFrom clsReferTo = new CSipFrom();
		if (clsReferTo.Parse(clsMessage.m_strReferTo, 0) == -1) return null;
		return clsReferTo.m_clsUri.m_strUser;
	}

	// ";name=value" parameters from iPos on; returns the position of the first char that is not part of them.
	static int ParameterListParse(Vector<CSipParameter> clsList, String strText, int iPos) {
		while (true) {
			iPos = SkipSpace(strText, iPos);
			if (iPos >= strText.length() || strText.charAt(iPos) != ';') return iPos;
			// ParameterParse starts after the ';' and its spaces, and iPos moves by that same
			// offset plus the count; a count of 0, as in ";;", still moves past the ';'.
			int iCount = ParameterParse(clsList, strText, SkipSpace(strText, iPos + 1));
			// An open quote or bracket fails the whole list with -1.
			if (iCount < 0) return -1;
			iPos = SkipSpace(strText, iPos + 1) + iCount;
		}
	}

	static String ParameterListString(Vector<CSipParameter> clsList) {
		StringBuilder clsText = new StringBuilder();
		for (CSipParameter clsParameter : clsList) clsText.append(';').append(clsParameter);
		return clsText.toString();
	}

	// "Digest name=value, name="value"": fills clsList with unquoted values and returns the scheme.
	static String AuthParse(Vector<CSipParameter> clsList, String strText) {
		strText = strText.trim();
		int iPos = 0;
		while (iPos < strText.length() && !Character.isWhitespace(strText.charAt(iPos))) iPos++;
		// The scheme is the first run of non-whitespace characters, e.g. "Digest".
		String strScheme = strText.substring(0, iPos);
		// Each pass skips spaces and any commas before the next parameter.
		while (true) {
			iPos = SkipSpace(strText, iPos);
			while (iPos < strText.length() && strText.charAt(iPos) == ',') iPos = SkipSpace(strText, iPos + 1);
			int iCount = ParameterParse(clsList, strText, iPos);
			// Stops at the end, at a character no parameter can start with, or at an open quote,
			// keeping what was read so far.
			if (iCount <= 0) break;
			iPos += iCount;
		}
		// Values are unquoted only after all are read, so commas inside quotes never split a
		// parameter.
		for (CSipParameter clsParameter : clsList) {
			if (clsParameter.m_strValue != null) clsParameter.m_strValue = Unquote(clsParameter.m_strValue);
		}
		return strScheme;
	}

	// Entries { name, value, quote }: null values are left out.
	static String AuthString(String strScheme, String[][] arrField) {
		StringBuilder clsText = new StringBuilder(strScheme);
		String strSeparator = " ";
		for (String[] arrEntry : arrField) {
			if (arrEntry[1] == null) continue;
			clsText.append(strSeparator).append(arrEntry[0]).append('=');
			// Any non-empty third element quotes the value, e.g. {"realm", "a b", "q"} gives
			// realm="a b".
			clsText.append(arrEntry[2].length() > 0 ? Quote(arrEntry[1]) : arrEntry[1]);
			// The first field follows the scheme after a space, every later one after ", ".
			strSeparator = ", ";
		}
		return clsText.toString();
	}

	/**
	 * Only space and tab are skipped; CR and LF stop the scan.
	 */
	static int SkipSpace(String strText, int iPos) {
		while (iPos < strText.length() && (strText.charAt(iPos) == ' ' || strText.charAt(iPos) == '\t')) iPos++;
		return iPos;
	}

	// iPos is at an opening quote; returns the position after the closing one, -1 when it is missing.
	static int QuoteEnd(String strText, int iPos) {
		for (iPos++; iPos < strText.length(); iPos++) {
			char cChar = strText.charAt(iPos);
			// A backslash skips the next character, so \" does not close the string.
			if (cChar == '\\') iPos++;
			else if (cChar == '"') return iPos + 1;
		}
		return -1;
	}

	static String Quote(String strText) {
		// Backslashes are escaped first so the ones added for quotes are not doubled.
		return "\"" + strText.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String Unquote(String strText) {
		// Text not starting with a quote is returned as is; otherwise the first and last
		// characters are dropped and each backslash pair becomes its second character.
		if (strText.length() < 2 || strText.charAt(0) != '"') return strText;
		return strText.substring(1, strText.length() - 1).replaceAll("\\\\(.)", "$1");
	}

	static String CreateRandom() {
		// The mask clears the top bit, so the hex has at most 16 digits with the first no higher
		// than 7.
		return Long.toHexString(m_clsRandom.nextLong() & Long.MAX_VALUE);
	}
}
