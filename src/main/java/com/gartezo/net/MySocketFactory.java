/*
 * Implements SocketFactory by forwarding each createSocket overload to the SSLSocketFactory of the
 * SSLContext passed in. The factory is fetched again on every call, and the arguments are passed
 * through unchanged. The context must be initialized before the first call.
 */
package com.gartezo.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MySocketFactory extends SocketFactory {
	
	SSLContext m_clsSslContext = null;
	
	/**
	 * Stores the context without checking it, so a null argument only fails later, inside a
	 * createSocket call.
	 */
	MySocketFactory(SSLContext clsSslContext)
	{
		m_clsSslContext= clsSslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		

		SSLSocketFactory factory = m_clsSslContext.getSocketFactory();

		
		return factory.createSocket();

	}


	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {


		SSLSocketFactory factory = m_clsSslContext.getSocketFactory();

		return factory.createSocket(address, port, localAddress, localPort);

	}


	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {


		SSLSocketFactory factory = m_clsSslContext.getSocketFactory();

		return factory.createSocket(host, port);

	}


	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		

		SSLSocketFactory factory = m_clsSslContext.getSocketFactory();

		
		return factory.createSocket(host, port, localHost, localPort);

	}


	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		

		SSLSocketFactory factory = m_clsSslContext.getSocketFactory();

		
		return factory.createSocket(host, port);

	}

}
