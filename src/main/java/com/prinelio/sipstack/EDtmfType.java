/*
 * The stack takes its choice from CSipStackSetup.m_eDtmfType, which defaults to E_INFO.
 */
package com.prinelio.sipstack;

/** How DTMF digits are sent: SIP INFO, in the audio, or as RFC 2833 events. */
public enum EDtmfType {
	E_INFO,
	E_IN_BAND,
	E_RFC_2833
}
