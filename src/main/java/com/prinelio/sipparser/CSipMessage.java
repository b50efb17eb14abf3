/*
 * Holds a SIP request or response in typed fields plus a list of other headers. Parse strips
 * leading line breaks, splits the head from the body, reads the start line and joins folded lines.
 * It then hands each header to ParseHeader, which fills the matching field or keeps the header in
 * m_clsHeaderList. toString writes headers in a fixed order, not the order received, and always
 * computes Content-Length from the body. CreateResponse derives a response from a parsed request
 * and shares several of the request's objects rather than copying them.
 */
package com.prinelio.sipparser;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A SIP request or response (RFC 3261). Parse reads the wire text into the fields, toString
 * writes them back; headers without a field of their own stay in m_clsHeaderList, in order.
 */
public class CSipMessage {
	public String m_strSipMethod;
	public String m_strSipVersion;
	public CSipUri m_clsReqUri;
	public int m_iStatusCode;
	public String m_strReasonPhrase;
	public CSipCSeq m_clsCSeq;
	/**
	 * This list and the other address and authentication lists stay null until the first header of
	 * that kind is read or set; toString skips a null list.
	 */
	public Vector<CSipVia> m_clsViaList;
	public CSipFrom m_clsFrom;
	public CSipFrom m_clsTo;
	/**
	 * Present by default. An instance without a name reads as no Call-ID, and toString then writes
	 * no Call-ID line.
	 */
	public CSipCallId m_clsCallId = new CSipCallId();
	public Vector<CSipFrom> m_clsContactList;
	public Vector<CSipFrom> m_clsRouteList;
	public CSipContentType m_clsContentType;
	public String m_strBody;
	/**
	 * Set from the received header while parsing, or from the body when there is none; toString
	 * ignores it and recomputes the length.
	 */
	public int m_iContentLength;
	/**
	 * -1 here and in m_iMaxForwards means absent and keeps the header out of toString output; 0 is
	 * a real value.
	 */
	public int m_iExpires = -1;
	public int m_iMaxForwards = -1;
	public String m_strUserAgent;
	public String m_strAllow;
	public String m_strReferTo;
	public String m_strReferredBy;
	public String m_strStatusInfo;
	public ESipProtocol m_eProtocol = ESipProtocol.E_NONE;
	public CSipReplaces m_clsReplaces;
	public CSipServerInfo m_clsServerInfo = new CSipServerInfo();
	public Vector<CSipAuthenticate> m_clsWwwAuthenticateList;
	public Vector<CSipAuthenticate> m_clsProxyAuthenticateList;
	public Vector<CSipAuthorization> m_clsAuthorizationList;
	public Vector<CSipAuthorization> m_clsProxyAuthorizationList;
	public Vector<CSipHeader> m_clsHeaderList = new Vector<CSipHeader>();

	// RFC 3261 section 7.3.3 and the extensions that define one.
	private static final String[][] m_arrCompactName = { { "i", "Call-ID" }, { "m", "Contact" }, { "f", "From" }, { "t", "To" },
			{ "v", "Via" }, { "c", "Content-Type" }, { "l", "Content-Length" }, { "e", "Content-Encoding" }, { "k", "Supported" },
			{ "s", "Subject" }, { "r", "Refer-To" }, { "b", "Referred-By" }, { "o", "Event" }, { "u", "Allow-Events" } };

	/** Reads one whole message; the body is the text after the blank line. False when it is not SIP. */
	public boolean Parse(String strText) {
		// Leading CR and LF characters are dropped, so line breaks sent between messages do not
		// land in the start line.
		strText = strText.replaceFirst("^[\r\n]+", "");
		int iBody = strText.indexOf("\r\n\r\n");
		int iSkip = 4;
		if (iBody < 0) {
			// Bare LF is also accepted: the blank line is then two LF characters, and the body
			// starts 2 characters after it instead of 4.
			iBody = strText.indexOf("\n\n");
			iSkip = 2;
		}
		String[] arrLine = (iBody < 0 ? strText : strText.substring(0, iBody)).split("\r?\n");
		if (iBody >= 0 && iBody + iSkip < strText.length()) m_strBody = strText.substring(iBody + iSkip);
		// Split into at most three pieces so a reason phrase keeps its spaces: SIP/2.0 486 Busy
		// Here gives SIP/2.0, 486 and Busy Here.
		String[] arrStart = arrLine[0].split(" ", 3);
		m_iContentLength = -1;
		try {
			// A start line that begins with SIP/ and has a second token is a response. Anything
			// else must have three parts, a Request-URI that parses, and a version starting with
			// SIP/.
			if (arrStart[0].startsWith("SIP/") && arrStart.length > 1) {
				m_strSipVersion = arrStart[0];
				m_iStatusCode = Integer.parseInt(arrStart[1]);
				m_strReasonPhrase = arrStart.length > 2 ? arrStart[2] : "";
			} else {
				if (arrStart.length < 3) return false;
				m_strSipMethod = arrStart[0];
				m_clsReqUri = new CSipUri();
				m_strSipVersion = arrStart[2];
				if (!m_clsReqUri.Parse(arrStart[1]) || !m_strSipVersion.startsWith("SIP/")) return false;
			}
			Vector<String> clsLineList = new Vector<String>();
			for (int i = 1; i < arrLine.length; i++) {
				String strLine = arrLine[i];
				// A line starting with a space or tab continues the previous header and is joined
				// to it with one space. Such a line before any header makes the message invalid.
				if (strLine.startsWith(" ") || strLine.startsWith("\t")) {
					if (clsLineList.isEmpty()) return false;
					clsLineList.set(clsLineList.size() - 1, clsLineList.lastElement() + " " + strLine.trim());
				} else {
					clsLineList.add(strLine);
				}
			}
			for (String strLine : clsLineList) {
				int iColon = strLine.indexOf(':');
				// A line without ':', a line starting with ':', or a header that its field parser
				// rejects fails the whole message.
				if (iColon <= 0 || !ParseHeader(strLine.substring(0, iColon).trim(), strLine.substring(iColon + 1).trim())) return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		// An explicit Content-Length of 0 drops any body received; a missing one is taken from the
		// body's byte length.
		if (m_iContentLength == 0) m_strBody = null;
		if (m_iContentLength < 0) m_iContentLength = GetBodyLength();
		return true;
	}

	private boolean ParseHeader(String strName, String strValue) {
		// Compact names become long names before dispatch, so an unhandled k header is stored as
		// Supported.
		for (String[] arrName : m_arrCompactName) {
			if (arrName[0].equalsIgnoreCase(strName)) strName = arrName[1];
		}
		// A case that returns stores the value only in its field. A case that breaks, or a name
		// not listed, falls through to AddHeader and lands in m_clsHeaderList.
		switch (strName.toLowerCase()) {
		case "via":
			if (m_clsViaList == null) m_clsViaList = new Vector<CSipVia>();
			// iPos takes the position CSipVia.Parse returns, and a negative one fails the header.
			// The loop increment then moves one character on before the next value.
			for (int iPos = 0; iPos < strValue.length(); iPos++) {
				CSipVia clsVia = new CSipVia();
				iPos = clsVia.Parse(strValue, iPos);
				if (iPos < 0) return false;
				m_clsViaList.add(clsVia);
			}
			return true;
		case "from":
			m_clsFrom = new CSipFrom();
			return m_clsFrom.Parse(strValue, 0) >= 0;
		case "to":
			m_clsTo = new CSipFrom();
			return m_clsTo.Parse(strValue, 0) >= 0;
		case "call-id":
			return m_clsCallId.Parse(strValue, 0) >= 0;
		case "cseq":
			m_clsCSeq = new CSipCSeq();
			return m_clsCSeq.Parse(strValue);
		case "contact":
			// Contact: * has no address, so it is kept only as a plain header.
			if (strValue.equals("*")) break;
			m_clsContactList = ParseAddressList(m_clsContactList, strValue);
			return m_clsContactList != null;
		case "route":
			m_clsRouteList = ParseAddressList(m_clsRouteList, strValue);
			return m_clsRouteList != null;
		case "content-type":
			m_clsContentType = new CSipContentType();
			return m_clsContentType.Parse(strValue);
		case "content-length":
			m_iContentLength = Integer.parseInt(strValue);
			return true;
		case "expires":
			m_iExpires = Integer.parseInt(strValue);
			return true;
		case "max-forwards":
			m_iMaxForwards = Integer.parseInt(strValue);
			return true;
		case "user-agent":
			m_strUserAgent = strValue;
			return true;
		case "allow":
			// Repeated Allow headers are joined into one comma-separated value.
			m_strAllow = m_strAllow == null ? strValue : m_strAllow + ", " + strValue;
			return true;
		case "refer-to":
			m_strReferTo = strValue;
			return true;
		case "referred-by":
			m_strReferredBy = strValue;
			return true;
		case "status-info":
			m_strStatusInfo = strValue;
			return true;
		case "replaces":
			m_clsReplaces = new CSipReplaces();
			return m_clsReplaces.Parse(strValue);
		case "www-authenticate":
		case "proxy-authenticate":
			CSipAuthenticate clsChallenge = new CSipAuthenticate();
			clsChallenge.Parse(strValue, strName.equalsIgnoreCase("proxy-authenticate"));
			if (clsChallenge.m_bProxy) {
				if (m_clsProxyAuthenticateList == null) m_clsProxyAuthenticateList = new Vector<CSipAuthenticate>();
				m_clsProxyAuthenticateList.add(clsChallenge);
			} else {
				if (m_clsWwwAuthenticateList == null) m_clsWwwAuthenticateList = new Vector<CSipAuthenticate>();
				m_clsWwwAuthenticateList.add(clsChallenge);
			}
			return true;
		case "authorization":
			CSipAuthorization clsCredential = new CSipAuthorization();
			clsCredential.Parse(strValue);
			if (m_clsAuthorizationList == null) m_clsAuthorizationList = new Vector<CSipAuthorization>();
			return m_clsAuthorizationList.add(clsCredential);
		case "proxy-authorization":
			clsCredential = new CSipAuthorization();
			clsCredential.Parse(strValue);
			if (m_clsProxyAuthorizationList == null) m_clsProxyAuthorizationList = new Vector<CSipAuthorization>();
			return m_clsProxyAuthorizationList.add(clsCredential);
		case "server":
			// Parsed into m_clsServerInfo and also kept as a plain header.
			m_clsServerInfo.Parse(strValue);
			break;
		}
		return AddHeader(strName, strValue);
	}

	// A comma-separated list of addresses appended to clsList; null on a syntax error.
	private static Vector<CSipFrom> ParseAddressList(Vector<CSipFrom> clsList, String strValue) {
		if (clsList == null) clsList = new Vector<CSipFrom>();
		// CSipFrom.Parse returns the index of the ',' before the next address, or the end, and the
		// increment steps over that comma. For example, <sip:a@h>, <sip:b@h> yields two entries.
		for (int iPos = 0; iPos < strValue.length(); iPos++) {
			CSipFrom clsAddress = new CSipFrom();
			iPos = clsAddress.Parse(strValue, iPos);
			// On failure the caller's field is set to null and the message is rejected.
			if (iPos < 0) return null;
			clsList.add(clsAddress);
		}
		return clsList;
	}

	public boolean IsRequest() {
		return m_strSipMethod != null;
	}

	/** The method of a request, the CSeq method of a response. */
	public String GetMethod() {
		if (IsRequest()) return m_strSipMethod;
		return m_clsCSeq == null ? null : m_clsCSeq.m_strMethod;
	}

	public boolean IsMethod(String strMethod) {
		// Compared case-sensitively. A response without a CSeq gives false, and a null argument
		// throws.
		return strMethod.equals(GetMethod());
	}

	/**
	 * A response to this request. A To without a tag gets strToTag, or a new tag when that is
	 * null (except for 100). A 101-299 response copies the Record-Route headers, and to an
	 * INVITE gets the Request-URI as its Contact.
	 */
	public CSipMessage CreateResponse(int iStatusCode, String strToTag) {
		CSipMessage clsResponse = new CSipMessage();
		clsResponse.m_strSipVersion = "SIP/2.0";
		clsResponse.m_iStatusCode = iStatusCode;
		clsResponse.m_strReasonPhrase = CSipStatusLine.GetReasonPhrase(iStatusCode);
		// The Via list is a new Vector, so adding or removing Via entries on the response leaves
		// the request's list alone, though the entries are the same objects.
		if (m_clsViaList != null) clsResponse.m_clsViaList = new Vector<CSipVia>(m_clsViaList);
		// From, Call-ID, CSeq and the To URI are the request's own objects, so changing them
		// through the response also changes the request.
		clsResponse.m_clsFrom = m_clsFrom;
		if (m_clsTo != null) {
			CSipFrom clsTo = new CSipFrom();
			clsTo.m_strDisplayName = m_clsTo.m_strDisplayName;
			clsTo.m_clsUri = m_clsTo.m_clsUri;
			clsTo.m_clsParameterList.addAll(m_clsTo.m_clsParameterList);
			// A 100 with a null tag leaves To untagged, a 180 with a null tag gets a random tag,
			// and a To that already has a tag is never retagged.
			if (clsTo.SelectPramemter("tag") == null && (strToTag != null || iStatusCode > 100)) {
				clsTo.AddParameter("tag", strToTag != null ? strToTag : CSipUtility.CreateRandom());
			}
			clsResponse.m_clsTo = clsTo;
		}
		clsResponse.m_clsCallId = m_clsCallId;
		clsResponse.m_clsCSeq = m_clsCSeq;
		clsResponse.m_eProtocol = m_eProtocol;
		if (iStatusCode > 100 && iStatusCode < 300) {
			for (CSipHeader clsHeader : m_clsHeaderList) {
				// Record-Route has no field of its own, so it is copied from the plain headers, in
				// order.
				if (clsHeader.m_strName.equalsIgnoreCase("Record-Route")) clsResponse.m_clsHeaderList.add(clsHeader);
			}
			if (IsMethod("INVITE") && m_clsReqUri != null) {
				CSipFrom clsContact = new CSipFrom();
				clsContact.m_clsUri = new CSipUri();
				// Parsing the Request-URI text again gives the Contact its own CSipUri instead of
				// sharing the request's.
				clsContact.m_clsUri.Parse(m_clsReqUri.toString());
				clsResponse.m_clsContactList = new Vector<CSipFrom>();
				clsResponse.m_clsContactList.add(clsContact);
			}
		}
		return clsResponse;
	}

	/** The first header of that name (case ignored) among those without a field of their own. */
	public CSipHeader SelectHeader(String strName) {
		for (CSipHeader clsHeader : m_clsHeaderList) {
			if (clsHeader.m_strName.equalsIgnoreCase(strName)) return clsHeader;
		}
		return null;
	}

	/**
	 * Appends even when a header of that name already exists; toString writes all of them.
	 */
	public boolean AddHeader(String strName, String strValue) {
		return m_clsHeaderList.add(new CSipHeader(strName, strValue));
	}

	/** Body length in bytes of the Content-Type charset (UTF-8 when none is given). */
	private int GetBodyLength() {
		if (m_strBody == null) return 0;
		String strCharSet = m_clsContentType == null ? null : m_clsContentType.SelectPramemter("charset");
		try {
			// The charset may be quoted, so it is unquoted first. A body of é counts 2 bytes in
			// UTF-8 but 1 in ISO-8859-1.
			return m_strBody.getBytes(strCharSet == null ? "UTF-8" : CSipUtility.Unquote(strCharSet)).length;
		} catch (UnsupportedEncodingException e) {
			return m_strBody.length();
		}
	}

	private static void Append(StringBuilder clsText, String strName, Object clsValue) {
		if (clsValue != null) clsText.append(strName).append(": ").append(clsValue).append("\r\n");
	}

	private static void AppendList(StringBuilder clsText, String strName, Vector<?> clsList) {
		if (clsList != null) {
			for (Object clsValue : clsList) Append(clsText, strName, clsValue);
		}
	}

	/** The wire text; Content-Length is computed from the body. */
	@Override
	public String toString() {
		StringBuilder clsText = new StringBuilder();
		if (IsRequest()) {
			clsText.append(m_strSipMethod).append(' ').append(m_clsReqUri).append(' ').append(m_strSipVersion).append("\r\n");
		} else {
			clsText.append(m_strSipVersion).append(' ').append(m_iStatusCode).append(' ')
					.append(m_strReasonPhrase == null ? CSipStatusLine.GetReasonPhrase(m_iStatusCode) : m_strReasonPhrase).append("\r\n");
		}
		// Headers come out in this fixed order, whatever order they were parsed in. Plain headers
		// follow the typed ones and keep their own order.
		AppendList(clsText, "Via", m_clsViaList);
		if (m_iMaxForwards >= 0) Append(clsText, "Max-Forwards", m_iMaxForwards);
		AppendList(clsText, "Route", m_clsRouteList);
		Append(clsText, "From", m_clsFrom);
		Append(clsText, "To", m_clsTo);
		Append(clsText, "Call-ID", m_clsCallId == null || m_clsCallId.m_strName == null ? null : m_clsCallId);
		Append(clsText, "CSeq", m_clsCSeq);
		AppendList(clsText, "Contact", m_clsContactList);
		if (m_iExpires >= 0) Append(clsText, "Expires", m_iExpires);
		Append(clsText, "Allow", m_strAllow);
		Append(clsText, "User-Agent", m_strUserAgent);
		Append(clsText, "Refer-To", m_strReferTo);
		Append(clsText, "Referred-By", m_strReferredBy);
		Append(clsText, "Replaces", m_clsReplaces);
		Append(clsText, "Status-Info", m_strStatusInfo);
		AppendList(clsText, "Authorization", m_clsAuthorizationList);
		AppendList(clsText, "Proxy-Authorization", m_clsProxyAuthorizationList);
		AppendList(clsText, "WWW-Authenticate", m_clsWwwAuthenticateList);
		AppendList(clsText, "Proxy-Authenticate", m_clsProxyAuthenticateList);
		for (CSipHeader clsHeader : m_clsHeaderList) Append(clsText, clsHeader.m_strName, clsHeader.m_strValue);
		Append(clsText, "Content-Type", m_clsContentType);
		// Written even for an empty body, as 0.
		Append(clsText, "Content-Length", GetBodyLength());
		// The blank line ending the head is written even when there is no body.
		clsText.append("\r\n");
		if (m_strBody != null) clsText.append(m_strBody);
		return clsText.toString();
	}
}
