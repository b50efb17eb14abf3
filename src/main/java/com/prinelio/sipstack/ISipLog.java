/*
 * SendLog and RecvLog get message text by direction, and DebugLog gets the rest.
 */
package com.prinelio.sipstack;

/** Receives the SIP messages sent and received, and debug lines. */
public interface ISipLog {
	void SendLog(String strText);
	void RecvLog(String strText);
	void DebugLog(String strText);
}
