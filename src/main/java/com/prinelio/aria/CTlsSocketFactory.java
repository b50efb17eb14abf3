/*
 * SocketFactory counterpart for outgoing connections. Each createSocket form gets a socket from
 * CTlsFactory's current context, limits it to m_arrCipherSuites and returns it, throwing
 * IOException while Init has not run.
 */
package com.prinelio.aria;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/** TLS client sockets from the context CTlsFactory.Init made, with its cipher suites. */
public class CTlsSocketFactory extends SocketFactory {

	/**
	 * The suites are set before any handshake, which starts at the first read, write or
	 * startHandshake, so the limit applies to every connection.
	 */
	private static Socket Setup(Socket clsSocket) {
		((SSLSocket)clsSocket).setEnabledCipherSuites(CTlsFactory.m_arrCipherSuites);
		return clsSocket;
	}

	private static javax.net.ssl.SSLSocketFactory Factory() throws IOException {
		if (CTlsFactory.m_clsContext == null) throw new IOException("CTlsFactory is not initialised");
		return CTlsFactory.m_clsContext.getSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException {
		return Setup(Factory().createSocket());
	}

	@Override
	public Socket createSocket(String strHost, int iPort) throws IOException {
		return Setup(Factory().createSocket(strHost, iPort));
	}

	@Override
	public Socket createSocket(String strHost, int iPort, InetAddress clsLocalHost, int iLocalPort) throws IOException {
		return Setup(Factory().createSocket(strHost, iPort, clsLocalHost, iLocalPort));
	}

	@Override
	public Socket createSocket(InetAddress clsHost, int iPort) throws IOException {
		return Setup(Factory().createSocket(clsHost, iPort));
	}

	@Override
	public Socket createSocket(InetAddress clsHost, int iPort, InetAddress clsLocalHost, int iLocalPort) throws IOException {
		return Setup(Factory().createSocket(clsHost, iPort, clsLocalHost, iLocalPort));
	}
}
