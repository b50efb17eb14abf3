/*
 * CSipDialogManager calls these methods to report each call's progress, and it tags every event
 * with the call slot so the two calls can be told apart. Only PageStateNotify and
 * GetConferenceMode return a value to the caller.
 */
package com.prinelio.sipstack;

/** Call events of CSipDialogManager; iCallId is the call slot (0 or 1). */
public interface ISipDialogCallBack {
	void Ring(int iCallId, int iStatusCode);
	void EstablishedCall(int iCallId, String strDisplayName, String strRemoteId, int iStatusCode, boolean bPickup);
	void StopCall(int iCallId, int iStatusCode);
	void RecvCall(int iCallId, String strDisplayName, String strCaller, int iCallType);
	void ReinviteCall(int iCallId, String strDisplayName, String strCaller, int iCallType);
	void TransferCall(int iCallId, int iStatusCode);
	void RecvTransferCall(int iCallId, String strReferTo);
	void CanceledCall(int iCallId, String strReason);
	void MediaActive(int iCallId);
	void MediaLocalHold(int iCallId);
	void MediaRemoteHold(int iCallId);
	void MediaNone(int iCallId);
	void NotAcceptableHere(int iCallId);
	void Pending(int iCallId);
	boolean PageStateNotify(boolean bState);
	boolean GetConferenceMode();
}
