/*
 * Requests and responses reach a manager through separate methods.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

/** A manager that CSipStack asks about each incoming message; true claims it. */
public interface ISipStackCallBack {
	boolean RecvRequest(CSipMessage clsMessage);
	boolean RecvResponse(CSipMessage clsMessage);
}
