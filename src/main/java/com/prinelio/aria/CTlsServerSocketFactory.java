/*
 * ServerSocketFactory whose three create methods take a listening socket from CTlsFactory's
 * current context and enable its cipher suites before returning it. Without a prior
 * CTlsFactory.Init, each call throws IOException.
 */
package com.prinelio.aria;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

/** TLS listening sockets from the context CTlsFactory.Init made, with its cipher suites. */
public class CTlsServerSocketFactory extends ServerSocketFactory {

	/**
	 * The cast holds because every socket comes from an SSLServerSocketFactory. The suites are
	 * read on each call, so sockets made after a new Init use the new list.
	 */
	private static ServerSocket Setup(ServerSocket clsSocket) {
		((SSLServerSocket)clsSocket).setEnabledCipherSuites(CTlsFactory.m_arrCipherSuites);
		return clsSocket;
	}

	private static javax.net.ssl.SSLServerSocketFactory Factory() throws IOException {
		if (CTlsFactory.m_clsContext == null) throw new IOException("CTlsFactory is not initialised");
		return CTlsFactory.m_clsContext.getServerSocketFactory();
	}

	@Override
	public ServerSocket createServerSocket(int iPort) throws IOException {
		return Setup(Factory().createServerSocket(iPort));
	}

	@Override
	public ServerSocket createServerSocket(int iPort, int iBacklog) throws IOException {
		return Setup(Factory().createServerSocket(iPort, iBacklog));
	}

	@Override
	public ServerSocket createServerSocket(int iPort, int iBacklog, InetAddress clsAddress) throws IOException {
		return Setup(Factory().createServerSocket(iPort, iBacklog, clsAddress));
	}
}
