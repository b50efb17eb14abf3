/*
 * Declares answer, end, silence-ringer and mute operations for a telephony call.
 */
package com.gartezo.callmanager;

interface ITelephony {
	
	void answerRingingCall();
	
	boolean endCall();
	
	void silenceRinger();
	
	void setMute(boolean bState);
}
