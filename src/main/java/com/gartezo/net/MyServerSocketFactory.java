/*
 * Implements ServerSocketFactory by handing every overload to the SSLServerSocketFactory of the
 * SSLContext given at construction. The factory is fetched again on each call, and the context
 * must already be initialized before any socket is created.
 */
package com.gartezo.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class MyServerSocketFactory extends ServerSocketFactory{
	
	
	SSLContext m_clsSslContext = null;
	
	/**
	 * Package-private, so only classes in this package can construct it.
	 */
	MyServerSocketFactory(SSLContext clsSslContext)
	{
		m_clsSslContext = clsSslContext;
	}
	
	@Override
	public ServerSocket createServerSocket() throws IOException {
		
		SSLServerSocketFactory factory = m_clsSslContext.getServerSocketFactory();

		
		return factory.createServerSocket();
	}


	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress iAddress)
			throws IOException {

		SSLServerSocketFactory factory = m_clsSslContext.getServerSocketFactory();

		return factory.createServerSocket(port, backlog, iAddress);
	}


	@Override
	public ServerSocket createServerSocket(int port, int backlog)
			throws IOException {
		
		

		SSLServerSocketFactory factory = m_clsSslContext.getServerSocketFactory();

		
		return factory.createServerSocket(port, backlog);
	}


	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		
		SSLServerSocketFactory factory = m_clsSslContext.getServerSocketFactory();

		
		return factory.createServerSocket(port);
	}

}
