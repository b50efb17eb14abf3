package com.gartezo.common;

/**
 * 상태 이벤트 인터페이스
 *
 */
public interface StateEvent
{

	/**
	 * 상태 이벤트를 전송한다.
	 *   @param  iEvent    Event name.
	 *   @param  strData    data.
	 */
	void setStateEvent( int iEvent, String strData );

}
