/*
 * For each call the stack gets a channel from Open, then passes that same IRtp to every other
 * method. It starts and stops playout and sending, points the channel at the remote address and
 * codec, switches encryption for each direction and sends DTMF. Close releases the channel at the
 * end.
 */
package com.prinelio.sipstack;

/** The media engine as the SIP stack drives it: one IRtp channel per call. */
public interface IRtpFactory {
	/** Opens a channel on local port iPort[0]; null when that port can't be had. The port used is left in iPort[0]. */
	IRtp Open(int[] iPort);
	void Close(IRtp clsRtp);
	void StartPlayout(IRtp clsRtp);
	void StopPlayout(IRtp clsRtp);
	void StartSend(IRtp clsRtp, String strIp, int iPort, int iCodec);
	void StopSend(IRtp clsRtp);
	void SetRemoteIP(IRtp clsRtp, String strIp, int iPort, int iCodec);
	boolean EnableSRTPSend(IRtp clsRtp, String strKey);
	boolean EnableSRTPReceive(IRtp clsRtp, String strKey);
	boolean EnableARIASend(IRtp clsRtp, String strKey);
	boolean EnableARIAReceive(IRtp clsRtp, String strKey);
	void DisalbeSRTPSend(IRtp clsRtp);
	void DisalbeSRTPReceive(IRtp clsRtp);
	boolean SendDtmf(IRtp clsRtp, String strDtmf, boolean bRfc2833);
	boolean SetVADStatus(IRtp clsRtp, boolean bEnable, int iMode, boolean bDisableDTX);
	boolean SetConferenceStatus(IRtp clsRtp, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel);
}
