/*
 * Accepts connections with a 100 ms timeout so SetStop is seen within about that time, starting
 * one CSipNetworkThread per connection and keeping it in a list. When the loop ends, on request or
 * on a socket error, every reader it started is told to stop.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.ESipProtocol;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/** Accepts TCP or TLS connections on the stack's listening socket; a CSipNetworkThread reads each one. */
class CSipNetworkServerThread extends Thread {
	private CSipStack m_clsSipStack;
	private ESipProtocol m_eProtocol;
	private Vector<CSipNetworkThread> m_clsThreadList = new Vector<CSipNetworkThread>();
	private volatile boolean m_bStop = false;

	CSipNetworkServerThread(CSipStack clsSipStack, ESipProtocol eProtocol) {
		m_clsSipStack = clsSipStack;
		m_eProtocol = eProtocol;
	}

	void SetStop() {
		m_bStop = true;
	}

	public void run() {
		// TLS uses the stack's TLS server socket; any other protocol uses the TCP one.
		ServerSocket clsServer = m_eProtocol == ESipProtocol.E_TLS ? m_clsSipStack.m_clsTlsServerSocket : m_clsSipStack.m_clsTcpServerSocket;
		while (!m_bStop) {
			try {
				clsServer.setSoTimeout(100);
				CSipNetworkThread clsThread = new CSipNetworkThread(m_clsSipStack, m_eProtocol, clsServer.accept());
				m_clsThreadList.add(clsThread);
				clsThread.start();
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				// Any other I/O error, such as a closed server socket, ends the loop.
				break;
			}
		}
		// Readers are only signalled; each exits at its own next read timeout.
		for (CSipNetworkThread clsThread : m_clsThreadList) clsThread.SetStop();
	}
}
