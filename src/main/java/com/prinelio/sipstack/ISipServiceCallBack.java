/*
 * The stack calls these methods when an SMS arrives, when a sent SMS gets its answer, and when a
 * subscribed event is notified. Only RecvNotify hands a boolean back to its caller.
 */
package com.prinelio.sipstack;

/** SMS and subscription events of CSipServiceManager. */
public interface ISipServiceCallBack {
	void RecvSms(String strCaller, String strDisplayName, String strMessage);
	/** strKey is the key SendSms returned. */
	void SentSms(int iSmsId, int iStatusCode, String strKey);
	/** "Voice-Message", "DoNotDisturbEvent" or "ForwardingEvent"; the arguments are described in CSipServiceManager. */
	boolean RecvNotify(String strType, String strArg0, String strArg1, String strArg2);
}
