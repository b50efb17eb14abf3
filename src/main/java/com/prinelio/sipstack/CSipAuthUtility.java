/*
 * Computes an RFC 2617 Digest response from the configured password and a challenge, then sets it
 * as the request's only Authorization or Proxy-Authorization. One static nonce counter is shared
 * by every request answered.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipAuthenticate;
import com.prinelio.sipparser.CSipAuthorization;
import com.prinelio.sipparser.CSipMessage;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Vector;

/** HTTP Digest (RFC 2617: MD5, qop=auth) answering a WWW-Authenticate or Proxy-Authenticate challenge. */
class CSipAuthUtility {
	/**
	 * Incremented before each qop=auth answer, so the first nc sent is 00000001.
	 */
	private static int m_iNonceCount = 0;

	/**
	 * Answers the challenge of clsResponse (401: WWW, 407: Proxy), or without a response the one
	 * stored in clsSetup.m_clsChallenge, with an Authorization or Proxy-Authorization of clsRequest.
	 */
	static boolean AddAuthorization(CSipStackSetup clsSetup, CSipMessage clsRequest, CSipMessage clsResponse) {
		CSipAuthenticate clsChallenge = clsSetup.m_clsChallenge;
		if (clsResponse != null) {
			Vector<CSipAuthenticate> clsList = clsResponse.m_iStatusCode == 407 ? clsResponse.m_clsProxyAuthenticateList : clsResponse.m_clsWwwAuthenticateList;
			// Only the first challenge in the list is answered.
			clsChallenge = clsList.isEmpty() ? null : clsList.get(0);
		}
		if (clsChallenge == null) return false;
		CSipAuthorization clsAuth = new CSipAuthorization();
		clsAuth.m_strScheme = "Digest";
		// The auth id is used when set and non-empty, otherwise the user id.
		clsAuth.m_strUserName = (clsSetup.m_strAuthUserId == null || clsSetup.m_strAuthUserId.length() == 0) ? clsSetup.m_strUserId : clsSetup.m_strAuthUserId;
		clsAuth.m_strRealm = clsChallenge.m_strRealm;
		clsAuth.m_strNonce = clsChallenge.m_strNonce;
		clsAuth.m_strOpaque = clsChallenge.m_strOpaque;
		clsAuth.m_strAlgorithm = clsChallenge.m_strAlgorithm;
		// The digest-uri is the Request-URI as printed, so it must match what is sent.
		clsAuth.m_strUri = clsRequest.m_clsReqUri.toString();
		String strHa1 = Md5(clsAuth.m_strUserName + ":" + clsAuth.m_strRealm + ":" + clsSetup.m_strUserPassWord);
		String strHa2 = Md5(clsRequest.m_strSipMethod + ":" + clsAuth.m_strUri);
		// Commas around the space-free list match "auth" as a whole entry: "auth-int, auth"
		// matches, "auth-int" alone does not.
		if (clsChallenge.m_strQop != null && ("," + clsChallenge.m_strQop.replace(" ", "") + ",").contains(",auth,")) {
			clsAuth.m_strQop = "auth";
			clsAuth.m_strNonceCount = String.format("%08x", ++m_iNonceCount);
			clsAuth.m_strCnonce = Long.toHexString(new SecureRandom().nextLong());
			clsAuth.m_strResponse = Md5(strHa1 + ":" + clsAuth.m_strNonce + ":" + clsAuth.m_strNonceCount + ":" + clsAuth.m_strCnonce + ":auth:" + strHa2);
		} else {
			// Without qop=auth the response is MD5(HA1:nonce:HA2), with no nc or cnonce.
			clsAuth.m_strResponse = Md5(strHa1 + ":" + clsAuth.m_strNonce + ":" + strHa2);
		}
		Vector<CSipAuthorization> clsList = new Vector<CSipAuthorization>();
		clsList.add(clsAuth);
		// The header is chosen by the challenge's m_bProxy flag, not by the status code, and
		// replaces any earlier list.
		if (clsChallenge.m_bProxy) clsRequest.m_clsProxyAuthorizationList = clsList;
		else clsRequest.m_clsAuthorizationList = clsList;
		return true;
	}

	static String Md5(String strText) {
		try {
			StringBuilder clsHex = new StringBuilder();
			// Each byte becomes two lowercase hex digits; & 0xff stops negative bytes from
			// sign-extending. Any failure returns null.
			for (byte b : MessageDigest.getInstance("MD5").digest(strText.getBytes("UTF-8"))) clsHex.append(String.format("%02x", b & 0xff));
			return clsHex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
