/*
 * Each constant is one of the four choices the Javadoc lists, in the same order.
 */
package com.prinelio.sipstack;

/** Which line an outgoing call takes: the mobile line only, always ask, or this communicator (when available, or only). */
public enum EPreferredType {
	E_GeneralCall_Only,
	E_Always_Ask,
	E_iPECS_Communicator_Available,
	E_iPECS_Communicator_Only
}
