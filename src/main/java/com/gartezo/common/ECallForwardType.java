/*
 * Lists five call forwarding modes with integer codes 0 to 4; checkType returns true only for a
 * string exactly matching one constant's name, with case significant.
 */
package com.gartezo.common;

/**
 * 착신 전환 방식
 *
 */
public enum ECallForwardType {
	None(0),
	ClientSlideForward(1),
	forwardImmediate(2),
	forwardBusy(3),
	forwardNoAns(4);

	private final int iType;
	
	ECallForwardType(int iType) {
		this.iType = iType;
	}
	
	public int getType() { 
		return this.iType;
	}
	
	public static boolean checkType(String strType) {
		return (   strType.equals("None"  ) 
				|| strType.equals("ClientSlideForward") 
				|| strType.equals("forwardImmediate")
				|| strType.equals("forwardBusy")
				|| strType.equals("forwardNoAns")
				);
	}
}
