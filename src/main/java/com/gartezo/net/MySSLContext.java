/*
 * Builds a TLS SSLContext once from DER files in the app's files directory. Two CA certificates go
 * into a trust store. A client key and certificate, both named by the Wi-Fi MAC address, go into a
 * key store. The result is cached in m_clsSslContext, and m_bInit records success.
 */
package com.gartezo.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.gartezo.callmanager.Receiver;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class MySSLContext {
	
	
	public static final String TAG = "MySSLContext";
	
	
	/**
	 * Holds a usable context only after InitSslContext has returned true.
	 */
	SSLContext m_clsSslContext = null;
	
	boolean m_bInit = false;
	
	/**
	 * Returns true at once once a previous call has succeeded. On any caught failure it logs the
	 * exception and returns false, and m_bInit stays false, so a later call starts over from
	 * scratch.
	 */
	public boolean InitSslContext()
	{
		if( m_bInit )
			return true;
			
			try{
				
				
				
				
				KeyFactory keyFactory  = KeyFactory.getInstance("RSA");

				
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");


				WifiManager wifiMan = (WifiManager) Receiver.getInstance().mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();



				String macAddress = null;
				if(wifiInf != null) {

					if(wifiInf.getMacAddress() != null) {
						// The per-device file names use the MAC in this form, so
						// "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
						macAddress = wifiInf.getMacAddress().replace(":", "").toLowerCase();

					}
				}




				Log.v(TAG,"macAddress=" + macAddress);
				
				String strTLSDirPath = Receiver.getInstance().mContext.getFilesDir() + "/";
				
				KeyStore trustStore = KeyStore.getInstance("BKS");
				// Loading with a null stream creates an empty in-memory store, which is then
				// filled by hand.
				trustStore.load(null,null);
				
				
				InputStream clsInputChainCA = new BufferedInputStream(new FileInputStream(strTLSDirPath + "chainca.pem.der"));

				if( clsInputChainCA == null )
					throw new IOException("cannot find chainca.pem file");
				
				Certificate clsChainCa = certFactory.generateCertificate(clsInputChainCA);
				trustStore.setCertificateEntry("ca", clsChainCa);
				clsInputChainCA.close();

							

				
				InputStream clsInputRootCA = new BufferedInputStream(new FileInputStream(strTLSDirPath + "rootca.pem.der"));
				
				if( clsInputRootCA == null )
					throw new IOException("cannot find rootca.pem file");
				
				Certificate clsRootCa = certFactory.generateCertificate(clsInputRootCA);
				trustStore.setCertificateEntry("root",clsRootCa);
				clsInputRootCA.close();
					
				
				KeyStore keyStore = KeyStore.getInstance("BKS");
				
				
				keyStore.load(null,null);
			
				
				

				InputStream clsInputKey = new BufferedInputStream(new FileInputStream(strTLSDirPath + macAddress + ".key.der"));
				if( clsInputKey == null )
					throw new IOException("cannot find macaddr.key file");					
								
				// The whole key file is expected to be one PKCS#8 DER-encoded RSA private key.
				byte[] arrFileByte = new byte[clsInputKey.available()];				
				clsInputKey.read(arrFileByte,0,clsInputKey.available());		
				clsInputKey.close();
				
				PKCS8EncodedKeySpec clsKeySpec = new PKCS8EncodedKeySpec(arrFileByte);
				
				RSAPrivateKey clsPrivateKey = (RSAPrivateKey)keyFactory.generatePrivate(clsKeySpec);
							
				
				
				
				
				
				
				InputStream clsInputCert = new BufferedInputStream(new FileInputStream(strTLSDirPath + macAddress + ".pem.der"));
				if( clsInputCert == null )
					throw new IOException("cannot find macaddr.pem file");								
				
				Certificate clsCert = certFactory.generateCertificate(clsInputCert);
				clsInputCert.close();
				
				// The chain holds only the device certificate, and the password must match the one
				// given to keyManagerFactory.init below.
				keyStore.setKeyEntry("mykey", clsPrivateKey, "changeit".toCharArray(), new Certificate[]{clsCert});

				
				
				
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(keyStore, "changeit".toCharArray());

				Log.d("SSL", "Key " + keyStore.size());
				Log.d("SSL", "Trust " + trustStore.size());
				m_clsSslContext = SSLContext.getInstance("TLS");

				
				// A null SecureRandom lets the provider choose its own default source.
				m_clsSslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[] { new EasyX509TrustManager(trustStore) }, null);
						
				Log.d("SSL", "keyManagerFactory "+keyManagerFactory.getKeyManagers().length);
					
				
				// Set only after every step above has succeeded, so a partial failure never marks
				// the context as ready.
				m_bInit = true;
			}
			catch(KeyStoreException e)
			{
				Log.e("SSL", "KeyStoreException"+e);
			}
			catch(NoSuchAlgorithmException e)
			{
				Log.e("SSL", "NoSuchAlgorithmException"+e);
			}
			catch(KeyManagementException e)
			{
				Log.e("SSL", "KeyManagementException"+e);
			}
			catch(CertificateException e)
			{
				Log.e("SSL", "CertificateException"+e);
			}
			catch(UnrecoverableKeyException e)
			{
				Log.e("SSL", "UnrecoverableKeyException"+e);
			}
			catch(UnknownHostException e)
			{
				Log.e("SSL", "UnknownHostException"+e);
			}
			catch(IOException e)
			{
				Log.e("SSL", "IOException"+e);
			}
			catch(InvalidKeySpecException e)
			{
				Log.e("SSL", "InvalidKeySpecException"+e);
			}
			
			return m_bInit;
	}
		
}
