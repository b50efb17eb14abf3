/*
 * Keeps each outstanding MESSAGE and SUBSCRIBE under its Call-ID so that RecvResponse can match
 * the responses, and holds the three subscriptions in fixed slots, 0 voicemail, 1 do-not-disturb
 * and 2 forwarding, reusing each slot's request object for every refresh. SendSms, Subscribe,
 * Execute and RecvResponse are synchronized on the manager because the stack thread and outside
 * callers share these maps and arrays; RecvRequest touches none of them. The constructor registers
 * the manager as a callback of the stack.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS over SIP MESSAGE, and the subscriptions for voicemail, do-not-disturb and call forwarding.
 *
 * SendSms sends a MESSAGE (CSipSms) and returns its Call-ID as the key; the final response
 * comes back in SentSms with that key. An incoming MESSAGE (text/plain, or application/xnpim+xml
 * whose sendMessage element carries the text in "context") is answered 200 and given to RecvSms.
 *
 * SUBSCRIBEs go to the user's own address, Expires m_iCallForwardSubscribePeriod, and are
 * refreshed in their dialog at half that period; a 401/407 is answered once with a digest.
 * NOTIFYs with these Event packages, in or out of the dialog, are answered 200:
 * - "message-summary" (RFC 3842), Accept application/simple-message-summary, no body. A NOTIFY
 *   body "Messages-Waiting: yes" / "Voice-Message: 2/8 (0/2)" gives
 *   RecvNotify("Voice-Message", "yes", "2/8", "0/2") (the last one null without parentheses).
 * - "as-feature-event", Content-Type and Accept text/plain, one "Name: value" field per line.
 *   The SUBSCRIBE body is the state the phone asks for, and the NOTIFY body the state the
 *   server holds, in the same fields:
 *     DoNotDisturbOn: true|false       -> RecvNotify("DoNotDisturbEvent", "true"|"false", null, null)
 *     ForwardingOn: true|false
 *     ForwardingType: forwardImmediate|forwardBusy|forwardNoAns   (left out when none)
 *     ForwardTo: <number>                                          (left out when none)
 *                                      -> RecvNotify("ForwardingEvent", on, type, number)
 *   The do-not-disturb SUBSCRIBE carries only DoNotDisturbOn, the forwarding one only the
 *   Forwarding fields; a NOTIFY may carry both (reported DND first).
 */
public class CSipServiceManager implements ISipStackCallBack {
	/**
	 * Indexed by slot; slots 1 and 2 share one Event package, so NOTIFYs for them are handled
	 * alike.
	 */
	private static final String[] m_arrEvent = { "message-summary", "as-feature-event", "as-feature-event" };
	private static final String[] m_arrAccept = { "application/simple-message-summary", "text/plain", "text/plain" };

	private CSipStack m_clsSipStack;
	private ISipServiceCallBack m_clsCallBack;
	// Call-ID -> request waiting for its final response (MESSAGE) or subscription (SUBSCRIBE)
	private HashMap<String, CSipMessage> m_clsRequestMap = new HashMap<String, CSipMessage>();
	/**
	 * The SMS of each pending MESSAGE, under the same Call-ID, so SentSms can report the caller's
	 * id.
	 */
	private HashMap<String, CSipSms> m_clsSmsMap = new HashMap<String, CSipSms>();
	/**
	 * The live SUBSCRIBE of each slot; null before the first send and after a failure response.
	 */
	private CSipMessage[] m_arrSubscribe = new CSipMessage[3];
	/**
	 * Time of each slot's last send in ms, compared by Execute.
	 */
	private long[] m_arrSubscribeTime = new long[3];

	CSipServiceManager(CSipStack clsSipStack) {
		m_clsSipStack = clsSipStack;
		m_clsSipStack.AddCallBack(this);
	}

	public void SetCallBack(ISipServiceCallBack clsCallBack) {
		m_clsCallBack = clsCallBack;
	}

	public synchronized String SendSms(int iSmsId, String strFrom, String[] arrTo, String strMessage) {
		CSipSms clsSms = new CSipSms();
		clsSms.m_iId = iSmsId;
		clsSms.m_strCaller = strFrom;
		clsSms.m_strSms = strMessage;
		// One recipient is stored as m_strCallee, several as m_arrCallee.
		if (arrTo.length == 1) clsSms.m_strCallee = arrTo[0];
		else clsSms.m_arrCallee = arrTo;
		CSipMessage clsMessage = clsSms.CreateMessage(m_clsSipStack.m_clsSetup);
		// A null from CreateMessage means nothing is stored or sent.
		if (clsMessage == null) return null;
		String strKey = clsMessage.m_clsCallId.toString();
		// Stored before sending so that RecvResponse can match the final response.
		m_clsRequestMap.put(strKey, clsMessage);
		m_clsSmsMap.put(strKey, clsSms);
		m_clsSipStack.SendMessage(clsMessage);
		return strKey;
	}

	public void ExecuteSubscirbe() {
		Subscribe(0, null);
	}

	public void ExecuteDoNotDisturbSubscirbe() {
		// The boolean prints as "true" or "false".
		Subscribe(1, "DoNotDisturbOn: " + m_clsSipStack.m_clsSetup.m_bDoNotDisturb + "\r\n");
	}

	public void ExecuteCallForwardSubscirbe() {
		CSipStackSetup clsSetup = m_clsSipStack.m_clsSetup;
		String strBody = "ForwardingOn: " + clsSetup.m_bCallForwarding + "\r\n";
		// Type and target are left out when null or empty.
		if (clsSetup.m_strCallForwardingType != null && clsSetup.m_strCallForwardingType.length() > 0) strBody += "ForwardingType: " + clsSetup.m_strCallForwardingType + "\r\n";
		if (clsSetup.m_strCallForwardingUserId != null && clsSetup.m_strCallForwardingUserId.length() > 0) strBody += "ForwardTo: " + clsSetup.m_strCallForwardingUserId + "\r\n";
		Subscribe(2, strBody);
	}

	// A new subscription of the type, or its dialog's next SUBSCRIBE with the new body.
	private synchronized void Subscribe(int iType, String strBody) {
		CSipStackSetup clsSetup = m_clsSipStack.m_clsSetup;
		CSipMessage clsMessage = m_arrSubscribe[iType];
		// The first call for a slot builds a new dialog: request, From and To all name the user's
		// own address, with a new Call-ID and this host as Contact.
		if (clsMessage == null) {
			clsMessage = new CSipMessage();
			clsMessage.m_strSipMethod = "SUBSCRIBE";
			clsMessage.m_strSipVersion = "SIP/2.0";
			clsMessage.m_clsReqUri = CSipUri.Create("sip", clsSetup.m_strUserId, clsSetup.m_strSipDomain);
			// CSeq starts at 0 because Resend increments it before every send, so the first
			// SUBSCRIBE goes out with CSeq 1.
			clsMessage.m_clsCSeq = CSipCSeq.Create(0, "SUBSCRIBE");
			clsMessage.m_clsViaList = new Vector<CSipVia>();
			clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, clsSetup.m_strUserId, clsSetup.m_strSipDomain, true);
			clsMessage.m_clsTo = CSipFrom.Create("sip", clsSetup.m_strDisplayName, clsSetup.m_strUserId, clsSetup.m_strSipDomain, false);
			clsMessage.m_clsCallId = CSipCallId.Create(clsSetup.m_strLocalIp);
			clsMessage.m_clsContactList = new Vector<CSipFrom>();
			clsMessage.m_clsContactList.add(CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort));
			clsMessage.AddHeader("Event", m_arrEvent[iType]);
			clsMessage.AddHeader("Accept", m_arrAccept[iType]);
			m_arrSubscribe[iType] = clsMessage;
			// Stored once per slot; refreshes reuse the same Call-ID key.
			m_clsRequestMap.put(clsMessage.m_clsCallId.toString(), clsMessage);
		}
		// Expires and body are set on every call, so a later call replaces the body that refreshes
		// carry.
		clsMessage.m_iExpires = clsSetup.m_iCallForwardSubscribePeriod;
		clsMessage.m_clsContentType = strBody == null ? null : CSipContentType.Create("text", "plain");
		clsMessage.m_strBody = strBody;
		clsMessage.m_iContentLength = strBody == null ? 0 : strBody.length();
		// Resets the slot's timer so Execute waits another half period.
		m_arrSubscribeTime[iType] = System.currentTimeMillis();
		Resend(clsMessage, null);
	}

	// Sends the request again as the next one of its dialog, with a digest for clsResponse's challenge.
	private void Resend(CSipMessage clsRequest, CSipMessage clsResponse) {
		CSipStackSetup clsSetup = m_clsSipStack.m_clsSetup;
		// A new CSeq one higher, e.g. the refresh after CSeq 3 goes out as 4.
		clsRequest.m_clsCSeq = CSipCSeq.Create(clsRequest.m_clsCSeq.m_iSeq + 1, clsRequest.m_clsCSeq.m_strMethod);
		// A new Via with a fresh branch makes each send a new UDP transaction.
		clsRequest.m_clsViaList.clear();
		clsRequest.m_clsViaList.add(CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort));
		// Old credentials are cleared so only a challenge answer carries a digest, and the next
		// 401/407 can be answered again.
		clsRequest.m_clsAuthorizationList = null;
		clsRequest.m_clsProxyAuthorizationList = null;
		if (clsResponse != null) CSipAuthUtility.AddAuthorization(clsSetup, clsRequest, clsResponse);
		m_clsSipStack.SendMessage(clsRequest);
	}

	/** Refreshes the subscriptions at half their period while logged in; called by CSipStackThread. */
	synchronized void Execute(long iTime) {
		CSipRegisterManager clsRegister = m_clsSipStack.m_clsRegisterManager;
		// Nothing is refreshed while there is no register manager or it is not logged in.
		if (clsRegister == null || !clsRegister.IsLogin()) return;
		for (int i = 0; i < m_arrSubscribe.length; i++) {
			// The period is in seconds, so times 500 gives half of it in ms; e.g. 3600 s refreshes
			// every 1,800,000 ms.
			if (m_arrSubscribe[i] != null && iTime >= m_arrSubscribeTime[i] + m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod * 500L) {
				m_arrSubscribeTime[i] = iTime;
				Resend(m_arrSubscribe[i], null);
			}
		}
	}

	@Override
	public synchronized boolean RecvResponse(CSipMessage clsMessage) {
		String strKey = clsMessage.m_clsCallId.toString();
		CSipMessage clsRequest = m_clsRequestMap.get(strKey);
		// Returning false means the response is not handled here: its Call-ID is not tracked or
		// IsMethod does not match the request's method.
		if (clsRequest == null || !clsMessage.IsMethod(clsRequest.m_strSipMethod)) return false;
		int iStatusCode = clsMessage.m_iStatusCode;
		// Provisional responses are taken without any action.
		if (iStatusCode < 200) return true;
		// A challenge is answered only while the request has no credentials, so a second 401/407
		// after a digest is treated as a failure.
		if ((iStatusCode == 401 || iStatusCode == 407) && clsRequest.m_clsAuthorizationList == null && clsRequest.m_clsProxyAuthorizationList == null) {
			Resend(clsRequest, clsMessage);
			return true;
		}
		if (clsRequest.IsMethod("MESSAGE")) {
			m_clsRequestMap.remove(strKey);
			CSipSms clsSms = m_clsSmsMap.remove(strKey);
			// Any final response of a MESSAGE, success or not, ends it and is reported with its
			// code.
			if (m_clsCallBack != null) m_clsCallBack.SentSms(clsSms.m_iId, iStatusCode, strKey);
		} else if (iStatusCode < 300) {
			// On 2xx the response's To, with the server's tag, is kept so refreshes stay in the
			// dialog.
			clsRequest.m_clsTo = clsMessage.m_clsTo;
		} else {
			// A failed SUBSCRIBE is forgotten and its slot cleared, so Execute stops refreshing it
			// and the next Subscribe for that slot starts a new dialog.
			m_clsRequestMap.remove(strKey);
			for (int i = 0; i < m_arrSubscribe.length; i++) {
				if (m_arrSubscribe[i] == clsRequest) m_arrSubscribe[i] = null;
			}
		}
		return true;
	}

	@Override
	public boolean RecvRequest(CSipMessage clsMessage) {
		if (clsMessage.IsMethod("MESSAGE")) {
			// The 200 goes out before the body is read, so a MESSAGE with no usable text is still
			// acknowledged.
			m_clsSipStack.SendMessage(clsMessage.CreateResponse(200, null));
			String strCaller = clsMessage.m_clsFrom.m_clsUri.m_strUser;
			String strName = clsMessage.m_clsFrom.m_strDisplayName;
			try {
				// The display name is %-decoded with the configured charset, which also turns '+'
				// into a space; on a decoding error it stays as received.
				if (strName != null) strName = URLDecoder.decode(strName, m_clsSipStack.m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSipStack.m_clsSetup.m_strCharSet);
			} catch (Exception e) {
			}
			String strText = clsMessage.m_strBody;
			// For xnpim+xml, sender number, name and text come from XML attributes, falling back
			// to the From values and to "" for the text.
			if (clsMessage.m_clsContentType != null && clsMessage.m_clsContentType.Equal("application", "xnpim+xml")) {
				strCaller = Attribute(strText, "senderphonenum", strCaller);
				strName = Attribute(strText, "displayname", strName);
				strText = Attribute(strText, "context", "");
			}
			if (m_clsCallBack != null) m_clsCallBack.RecvSms(strCaller, strName, strText);
			return true;
		}
		CSipHeader clsEvent = clsMessage.SelectHeader("Event");
		if (!clsMessage.IsMethod("NOTIFY") || clsEvent == null) return false;
		// Event parameters after ';', such as an id, are ignored.
		String strEvent = clsEvent.m_strValue.split(";")[0].trim();
		// Other NOTIFYs return false and get no response here.
		if (!strEvent.equalsIgnoreCase(m_arrEvent[0]) && !strEvent.equalsIgnoreCase(m_arrEvent[1])) return false;
		m_clsSipStack.SendMessage(clsMessage.CreateResponse(200, null));
		HashMap<String, String> clsField = new HashMap<String, String>();
		// Each "Name: value" line becomes an entry under its lower-cased name; a later duplicate
		// overwrites an earlier one, and lines without ':' or starting with it are skipped.
		for (String strLine : (clsMessage.m_strBody == null ? "" : clsMessage.m_strBody).split("\r?\n")) {
			int iPos = strLine.indexOf(':');
			if (iPos > 0) clsField.put(strLine.substring(0, iPos).trim().toLowerCase(), strLine.substring(iPos + 1).trim());
		}
		// Without a callback the NOTIFY is still answered but nothing is reported.
		if (m_clsCallBack == null) return true;
		if (strEvent.equalsIgnoreCase(m_arrEvent[0])) {
			String strVoice = clsField.get("voice-message");
			String strUrgent = null;
			if (strVoice != null && strVoice.indexOf('(') >= 0) {
				// e.g. "2/8 (0/2)" gives urgent "0/2" and voice "2/8".
				strUrgent = strVoice.substring(strVoice.indexOf('(') + 1).replace(")", "").trim();
				strVoice = strVoice.substring(0, strVoice.indexOf('(')).trim();
			}
			// Fields missing from the body are passed as null.
			m_clsCallBack.RecvNotify("Voice-Message", clsField.get("messages-waiting"), strVoice, strUrgent);
			return true;
		}
		// Each event is reported only when its "on" field is present, so a body with both gives
		// two calls.
		if (clsField.containsKey("donotdisturbon")) m_clsCallBack.RecvNotify("DoNotDisturbEvent", clsField.get("donotdisturbon"), null, null);
		if (clsField.containsKey("forwardingon")) m_clsCallBack.RecvNotify("ForwardingEvent", clsField.get("forwardingon"), clsField.get("forwardingtype"), clsField.get("forwardto"));
		return true;
	}

	// The unescaped value of an XML attribute, or strDefault.
	private static String Attribute(String strXml, String strName, String strDefault) {
		// The name is used as a regex with a word boundary before it, so "displayname" does not
		// match inside a longer name; only the first double-quoted occurrence is used.
		Matcher clsMatcher = Pattern.compile("\\b" + strName + "=\"([^\"]*)\"").matcher(strXml);
		if (!clsMatcher.find()) return strDefault;
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return clsMatcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
