package com.prinelio.sipstack;

/** Base64 for the SDP crypto key. */
class CBase64 {
	static String EncodeString(String strText) {
		return android.util.Base64.encodeToString(strText.getBytes(), android.util.Base64.NO_WRAP);
	}
}
