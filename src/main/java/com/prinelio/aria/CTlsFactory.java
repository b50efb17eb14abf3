/*
 * Builds one SSLContext from PEM text and publishes it, with the chosen cipher suites, in static
 * fields that the two socket factories read. Init stores the key and the full chain in an
 * in-memory key store and every certificate after the first in a trust store, then filters the
 * requested suites. ReadKey and the DER helpers below it wrap RSA and EC keys as PKCS#8. Init must
 * finish before any socket is made; a second call replaces both fields.
 */
package com.prinelio.aria;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS context for the SIP stack over JSSE: the local certificate and key, trust in the CA chain that
 * comes with it, and the cipher suites asked for in OpenSSL notation. Suites JSSE lacks (ARIA) are left out.
 */
public class CTlsFactory {

	/**
	 * Set at the end of Init, after m_arrCipherSuites; it stays null until then, and the socket
	 * factories reject a null context.
	 */
	static SSLContext m_clsContext = null;
	static String[] m_arrCipherSuites = null;

	/**
	 * Each pair maps an OpenSSL name to its JSSE name; a requested name missing from this table is
	 * dropped.
	 */
	private static final String[][] m_arrCipherNames = {
		{ "ECDHE-ECDSA-AES128-SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA" },
		{ "ECDH-ECDSA-AES128-SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA" },
		{ "DHE-RSA-AES128-SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" },
		{ "DHE-DSS-AES128-SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA" },
		{ "AES128-SHA", "TLS_RSA_WITH_AES_128_CBC_SHA" },
	};

	// AlgorithmIdentifier bodies of rsaEncryption (with NULL parameters) and id-ecPublicKey.
	private static final byte[] m_arrRsaAlgorithm = { 0x06, 0x09, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00 };
	private static final byte[] m_arrEcAlgorithm = { 0x06, 0x07, 0x2A, (byte)0x86, 0x48, (byte)0xCE, 0x3D, 0x02, 0x01 };

	/**
	 * @param strCerts PEM certificates: the local one first, then the CA chain that is trusted
	 * @param strKey PEM private key of the local certificate: PKCS#8, RSA (PKCS#1) or EC (SEC1)
	 * @param strCiphers OpenSSL cipher names separated by ':', in order of preference
	 */
	public static void Init(String strCerts, String strKey, String strCiphers) throws Exception {
		CertificateFactory clsCertFactory = CertificateFactory.getInstance("X.509");
		Certificate[] arrCerts = clsCertFactory.generateCertificates(new ByteArrayInputStream(strCerts.getBytes("US-ASCII"))).toArray(new Certificate[0]);
		// The same password stores the key entry and opens it in the key manager, so both uses
		// must agree.
		char[] arrPassword = "tls".toCharArray();

		KeyStore clsKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		clsKeyStore.load(null, null);
		clsKeyStore.setKeyEntry("local", ReadKey(strKey), arrPassword, arrCerts);
		KeyStore clsTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		clsTrustStore.load(null, null);
		// Worked example: three certificates make ca1 and ca2 trusted but not the local one; a
		// single certificate is trusted itself, as ca0.
		for (int i = (arrCerts.length > 1) ? 1 : 0; i < arrCerts.length; ++i) {
			clsTrustStore.setCertificateEntry("ca" + i, arrCerts[i]);
		}

		KeyManagerFactory clsKeyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		clsKeyManager.init(clsKeyStore, arrPassword);
		TrustManagerFactory clsTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		clsTrustManager.init(clsTrustStore);
		SSLContext clsContext = SSLContext.getInstance("TLS");
		clsContext.init(clsKeyManager.getKeyManagers(), clsTrustManager.getTrustManagers(), null);

		List<String> clsSupported = Arrays.asList(clsContext.getSocketFactory().getSupportedCipherSuites());
		ArrayList<String> clsSuites = new ArrayList<String>();
		// Request order is kept: "DHE-RSA-AES128-SHA:AES128-SHA" yields both JSSE names in that
		// order when the platform supports them. Unknown or unsupported names are dropped, and if
		// none remain the array is empty.
		for (String strName : strCiphers.split(":")) {
			for (String[] arrName : m_arrCipherNames) {
				if (arrName[0].equals(strName.trim()) && clsSupported.contains(arrName[1])) clsSuites.add(arrName[1]);
			}
		}
		m_arrCipherSuites = clsSuites.toArray(new String[0]);
		m_clsContext = clsContext;
	}

	private static PrivateKey ReadKey(String strKey) throws Exception {
		// Group 1 is "RSA ", "EC " or empty and selects the parsing path; group 2 is the Base64
		// body up to the next dash.
		Matcher clsMatcher = Pattern.compile("-----BEGIN (RSA |EC |)PRIVATE KEY-----([^-]*)-----END").matcher(strKey);
		if (!clsMatcher.find()) throw new IllegalArgumentException("no PEM private key");
		byte[] arrDer = Base64.decode(clsMatcher.group(2), Base64.DEFAULT);
		String strType = clsMatcher.group(1).trim();
		if (strType.equals("RSA")) {
			// A PKCS#1 RSA key becomes PKCS#8 by wrapping it whole with the RSA algorithm
			// identifier.
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Pkcs8(m_arrRsaAlgorithm, arrDer)));
		}
		if (strType.equals("EC")) {
			// SEC1 ECPrivateKey: SEQUENCE { version, privateKey, [0] curve OID, [1] publicKey }
			int iPos = Header(arrDer, 0)[0];
			while (iPos < arrDer.length && arrDer[iPos] != (byte)0xA0) {
				int[] arrHeader = Header(arrDer, iPos);
				iPos = arrHeader[0] + arrHeader[1];
			}
			int[] arrHeader = Header(arrDer, iPos);
			// The curve OID inside [0] becomes the parameters of the EC algorithm identifier, and
			// the whole SEC1 structure becomes the PKCS#8 key octets.
			byte[] arrAlgorithm = Concat(m_arrEcAlgorithm, Arrays.copyOfRange(arrDer, arrHeader[0], arrHeader[0] + arrHeader[1]));
			return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Pkcs8(arrAlgorithm, arrDer)));
		}
		Exception clsError = null;
		// An unlabelled key is read as PKCS#8 with RSA, then EC, then DSA. The first that parses
		// wins, and if all fail the DSA error is thrown.
		for (String strAlgorithm : new String[] { "RSA", "EC", "DSA" }) {
			try {
				return KeyFactory.getInstance(strAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(arrDer));
			} catch (Exception e) {
				clsError = e;
			}
		}
		throw clsError;
	}

	/** PrivateKeyInfo ::= SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING key } */
	private static byte[] Pkcs8(byte[] arrAlgorithm, byte[] arrKey) {
		return Der(0x30, Concat(new byte[] { 0x02, 0x01, 0x00 }, Der(0x30, arrAlgorithm), Der(0x04, arrKey)));
	}

	/** Returns { start of the contents, length of the contents } of the DER element at iPos. */
	private static int[] Header(byte[] arrDer, int iPos) {
		int iLength = arrDer[iPos + 1] & 0xFF;
		int iStart = iPos + 2;
		// Long form: 0x82 0x01 0x0A means 2 length bytes and a length of 266, with the contents
		// starting 4 bytes after iPos.
		if (iLength >= 0x80) {
			int iBytes = iLength & 0x7F;
			iLength = 0;
			for (int i = 0; i < iBytes; ++i) iLength = (iLength << 8) | (arrDer[iStart++] & 0xFF);
		}
		return new int[] { iStart, iLength };
	}

	private static byte[] Der(int iTag, byte[] arrContents) {
		ByteArrayOutputStream clsOut = new ByteArrayOutputStream();
		clsOut.write(iTag);
		int iLength = arrContents.length;
		if (iLength < 0x80) {
			clsOut.write(iLength);
		} else {
			// E.g. 200 is written as 0x81 0xC8 and 300 as 0x82 0x01 0x2C. write(int) keeps only
			// the low 8 bits, so each shifted value emits one byte.
			int iBytes = (iLength > 0xFFFF) ? 3 : (iLength > 0xFF) ? 2 : 1;
			clsOut.write(0x80 | iBytes);
			for (int i = iBytes - 1; i >= 0; --i) clsOut.write(iLength >> (8 * i));
		}
		clsOut.write(arrContents, 0, iLength);
		return clsOut.toByteArray();
	}

	private static byte[] Concat(byte[]... arrParts) {
		ByteArrayOutputStream clsOut = new ByteArrayOutputStream();
		for (byte[] arrPart : arrParts) clsOut.write(arrPart, 0, arrPart.length);
		return clsOut.toByteArray();
	}
}
