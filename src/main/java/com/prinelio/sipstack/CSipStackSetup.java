/*
 * A plain settings holder with public fields that are read and written directly and that start
 * with the defaults shown. Check is its only logic: it turns down a setup that has no server or no
 * user id, and fills the empty derived fields before the stack uses them. Units differ from field
 * to field: T1 and the connection timeout are in milliseconds, while the register, ping and
 * subscription periods are in seconds.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipAuthenticate;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipServerInfo;
import com.prinelio.sipparser.ESipProtocol;

/** Settings of the SIP stack; the app fills it, the stack reads it and keeps its login state in it. */
public class CSipStackSetup {
	public String m_strSipServerIp;
	public int m_iSipServerPort = 5060;
	public String m_strSipDomain;
	public String m_strDisplayName;
	public String m_strUserId;
	public String m_strAuthUserId;
	public String m_strUserPassWord;
	public String m_strLocalIp;
	public int m_iLocalSipPort;
	public int m_iLocalUdpPort = 0;
	public int m_iLocalTcpPort = 0;
	public int m_iLocalTlsPort = 0;
	public ESipProtocol m_eProtocol = ESipProtocol.E_UDP;
	public String m_strCharSet = "UTF-8";
	public String m_strSMSCharSet = "UTF-8";
	public String m_strUserAgent;
	public String m_strStatusInfo = "idle";

	/** ms, for Socket.connect */
	public int m_iConnectionTimeout = 5000;
	/** ms, RFC 3261 T1: retransmission starts at T1, transactions time out after 64*T1 */
	public int m_iTimerT1 = 500;
	/** s between REGISTERs; the 200 OK sets it to half the granted expiry */
	public int m_iRegisterTimeout = 3600;
	/** s, the Expires of the REGISTER */
	public int m_iRegisterPeriod = 3600;
	public boolean m_bRegisterNotify = false;
	public int m_iRegisterNotifyTimeout = 0;
	/** s between keepalives, 0 = none */
	public int m_iSipPingPeriod = 0;
	public boolean m_bReWriteContact = false;

	public CSipFrom m_clsTo;
	public CSipServerInfo m_clsServerInfo;
	public CSipAuthenticate m_clsChallenge;

	public int m_iRtpStartPort = 4000;
	public int m_iRtpEndPort = 4100;
	public int[] m_arrAudioCodec = { 0, 8, 18 };
	public boolean m_bUseSrtp = false;
	public String m_strSRTPMode = "AES";
	public String m_strTLSMode = "AES_RSA";
	public EDtmfType m_eDtmfType = EDtmfType.E_INFO;

	public String m_strSmsId;
	public String m_strSmsDomain;

	public boolean m_bCallForwarding = false;
	/** s, Expires of the subscriptions */
	public int m_iCallForwardSubscribePeriod = 3600;
	/** an ECallForwardType name, or "" */
	public String m_strCallForwardingType = "";
	public String m_strCallForwardingUserId = "";
	public boolean m_bDoNotDisturb = false;

	/** False without a server or user id; fills the domain, the SMS id and domain, and the User-Agent of the stack. */
	public boolean Check() {
		// Null and empty count the same here. On false, no field is filled or changed.
		if (m_strSipServerIp == null || m_strSipServerIp.length() == 0 || m_strUserId == null || m_strUserId.length() == 0) return false;
		// The order of these fills matters. The SMS domain copies the domain only after the domain
		// may have taken the server IP, so a setup with server IP S and both domains empty ends
		// with S in both.
		if (m_strSipDomain == null || m_strSipDomain.length() == 0) m_strSipDomain = m_strSipServerIp;
		if (m_strSmsId == null || m_strSmsId.length() == 0) m_strSmsId = m_strUserId;
		if (m_strSmsDomain == null || m_strSmsDomain.length() == 0) m_strSmsDomain = m_strSipDomain;
		// The target is static, so one Check sets the User-Agent for every stack in the process. A
		// null here keeps whatever value was set before.
		if (m_strUserAgent != null) CSipStackDefine.m_strUserAgent = m_strUserAgent;
		return true;
	}
}
