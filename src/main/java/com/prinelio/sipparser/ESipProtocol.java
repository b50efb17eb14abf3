/*
 * CSipNetworkThread tags each message it receives with one of these.
 */
package com.prinelio.sipparser;

/** Transport of a SIP message; E_NONE until the stack picks one. */
public enum ESipProtocol {
	E_NONE,
	E_UDP,
	E_TCP,
	E_TLS
}
