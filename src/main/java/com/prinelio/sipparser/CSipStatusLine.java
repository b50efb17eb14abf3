/*
 * Builds status lines by parsing the first line of a text or from a bare code, whose reason phrase
 * comes from a fixed table; toString joins version, code and phrase with single spaces.
 */
package com.prinelio.sipparser;

/** Status line "SIP/2.0 200 OK", also the body of a message/sipfrag NOTIFY. */
public class CSipStatusLine {
	public String m_strSipVersion;
	public int m_iStatusCode;
	public String m_strReasonPhrase;

	/** Parses the first line of strText; null when it is not a status line. */
	public static CSipStatusLine Create(String strText) {
		// Only the first line counts, and a limit of 3 keeps a phrase with spaces whole, e.g.
		// "SIP/2.0 404 Not Found" gives {"SIP/2.0", "404", "Not Found"}.
		String[] arrToken = strText.trim().split("\r?\n", 2)[0].split(" ", 3);
		// The code must be three digits starting 1 to 6, so parseInt below cannot throw; a line
		// with no reason phrase is still accepted.
		if (arrToken.length < 2 || !arrToken[0].startsWith("SIP/") || !arrToken[1].matches("[1-6][0-9][0-9]")) return null;
		CSipStatusLine clsStatusLine = new CSipStatusLine();
		clsStatusLine.m_strSipVersion = arrToken[0];
		clsStatusLine.m_iStatusCode = Integer.parseInt(arrToken[1]);
		// A missing phrase becomes "", so toString then ends with a trailing space.
		clsStatusLine.m_strReasonPhrase = arrToken.length > 2 ? arrToken[2].trim() : "";
		return clsStatusLine;
	}

	/**
	 * The code is not range-checked; any int is stored as given.
	 */
	public static CSipStatusLine Create(int iStatusCode) {
		CSipStatusLine clsStatusLine = new CSipStatusLine();
		// The version is always SIP/2.0 for a status line built from a code.
		clsStatusLine.m_strSipVersion = "SIP/2.0";
		clsStatusLine.m_iStatusCode = iStatusCode;
		clsStatusLine.m_strReasonPhrase = GetReasonPhrase(iStatusCode);
		return clsStatusLine;
	}

	@Override
	public String toString() {
		return m_strSipVersion + " " + m_iStatusCode + " " + m_strReasonPhrase;
	}

	// RFC 3261 section 21 and RFC 3515 (202).
	static String GetReasonPhrase(int iStatusCode) {
		switch (iStatusCode) {
		case 100: return "Trying";
		case 180: return "Ringing";
		case 181: return "Call Is Being Forwarded";
		case 182: return "Queued";
		case 183: return "Session Progress";
		case 200: return "OK";
		case 202: return "Accepted";
		case 300: return "Multiple Choices";
		case 301: return "Moved Permanently";
		case 302: return "Moved Temporarily";
		case 305: return "Use Proxy";
		case 380: return "Alternative Service";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 402: return "Payment Required";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 406: return "Not Acceptable";
		case 407: return "Proxy Authentication Required";
		case 408: return "Request Timeout";
		case 410: return "Gone";
		case 413: return "Request Entity Too Large";
		case 414: return "Request-URI Too Large";
		case 415: return "Unsupported Media Type";
		case 416: return "Unsupported URI Scheme";
		case 420: return "Bad Extension";
		case 421: return "Extension Required";
		case 423: return "Interval Too Brief";
		case 480: return "Temporarily Unavailable";
		case 481: return "Call/Transaction Does Not Exist";
		case 482: return "Loop Detected";
		case 483: return "Too Many Hops";
		case 484: return "Address Incomplete";
		case 485: return "Ambiguous";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 488: return "Not Acceptable Here";
		case 491: return "Request Pending";
		case 493: return "Undecipherable";
		case 500: return "Server Internal Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Server Time-out";
		case 505: return "Version Not Supported";
		case 513: return "Message Too Large";
		case 600: return "Busy Everywhere";
		case 603: return "Decline";
		case 604: return "Does Not Exist Anywhere";
		case 606: return "Not Acceptable";
		// Any code not listed, including valid ones such as 199 or 204, gets "Unknown".
		default: return "Unknown";
		}
	}
}
