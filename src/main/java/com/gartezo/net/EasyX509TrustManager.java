/*
 * Builds the platform's default TrustManagerFactory from the given KeyStore and keeps its
 * X509TrustManager. It forwards client checks, server checks and the issuer list to that manager
 * unchanged, so a rejected chain throws the same CertificateException.
 */
package com.gartezo.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates that chain to those in the given KeyStore.
 */
public class EasyX509TrustManager implements X509TrustManager {

	private X509TrustManager m_clsTrustManager = null;

	public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		// If the factory returns several X509 managers, the last one is kept. If it returns none,
		// the constructor throws NoSuchAlgorithmException, so m_clsTrustManager is never null
		// after construction.
		for (TrustManager clsManager : factory.getTrustManagers())
		{
			if (clsManager instanceof X509TrustManager)
				m_clsTrustManager = (X509TrustManager)clsManager;
		}
		if (m_clsTrustManager == null)
			throw new NoSuchAlgorithmException("no X509TrustManager");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		m_clsTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		m_clsTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return m_clsTrustManager.getAcceptedIssuers();
	}
}
