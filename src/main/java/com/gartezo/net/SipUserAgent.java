package com.gartezo.net;

import com.gartezo.callmanager.Receiver;

/**
 * Keeps the current call state as one of the UA_STATE_ values and reports each change to the
 * Receiver singleton. Setting the state and sending the notification happen together under the
 * object's lock.
 */
public class SipUserAgent {
	public static final int UA_STATE_IDLE = 0;
	public static final int UA_STATE_INCOMING_CALL = 1;
	public static final int UA_STATE_OUTGOING_CALL = 2;	
	public static final int UA_STATE_INCALL = 3;
	public static final int UA_STATE_HOLD = 4;
	public static final int UA_STATE_REINVITE_CALL = 5;
	public static final int UA_STATE_CONNECTING = 9;	

	int call_state = UA_STATE_IDLE;
	
	protected synchronized void changeStatus(int state,int callID,String strDisplay,String strDirect) {
		call_state = state;


		Receiver r = Receiver.getInstance();
		// The two trailing arguments are always passed as 0 from here.
		r.onState(state,callID, strDisplay, strDirect,0,0);
	}

	protected void changeStatus(int state) {
		// Used when there is no call ID or display text to report.
		changeStatus(state,0,null,null);
	}

	protected boolean statusIs(int state) {
		return call_state == state;
	}
}
