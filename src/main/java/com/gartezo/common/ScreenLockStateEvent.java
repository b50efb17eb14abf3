package com.gartezo.common;

/**
 * Receives a screen lock state event as an int code with optional string data.
 */
public interface ScreenLockStateEvent
{
	/**
	 * 상태 이벤트를 전송한다.
	 *   @param  iEvent    Event name.
	 *   @param  strData   data.
	 */
	void setStateEvent( int iEvent, String strData );
}
