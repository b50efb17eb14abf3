/*
 * Lists three connection modes with integer codes 0 to 2; checkType tests, with case significant,
 * whether a string is exactly one constant's name.
 */
package com.gartezo.common;

/**
 * 통화 연결 방식
 *
 */
public enum ECallConnectType {
	Wlan(0),
	Mobile(1),
	Wlan_Mobile(2);

	private final int iType;
	
	ECallConnectType(int iType) {
		this.iType = iType;
	}
	
	public int getType() { 
		return this.iType;
	}
	
	public static boolean checkType(String strType) {
		return (   strType.equals("Wlan"  ) 
				|| strType.equals("Mobile") 
				|| strType.equals("Wlan_Mobile")
				);
	}
}
