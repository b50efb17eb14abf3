/*
 * Runs one thread per socket. For UDP each datagram is one message; for a stream the bytes pile up
 * and each message is cut out as its headers up to the blank line plus Content-Length body bytes,
 * with the remainder kept for the next read. Dispatch decodes the bytes with the configured
 * charset, drops blank or unparseable text and tags the message with the protocol before handing
 * it on.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.ESipProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SIP messages and hands them to CSipStack.RecvMessage: datagrams from the UDP socket, or
 * a TCP/TLS stream framed by Content-Length. Blank keepalives are skipped. When a stream ends,
 * its socket is closed and, if it is the stack's own, set to null so that the next send
 * connects again.
 */
class CSipNetworkThread extends Thread {
	/**
	 * Matches Content-Length or its compact form "l" at the start of any header line, case
	 * ignored.
	 */
	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^(?:content-length|l)[ \\t]*:[ \\t]*(\\d+)");

	private CSipStack m_clsSipStack;
	private ESipProtocol m_eProtocol;
	private Socket m_clsSocket;
	private volatile boolean m_bStop = false;

	CSipNetworkThread(CSipStack clsSipStack) {
		this(clsSipStack, ESipProtocol.E_UDP, null);
	}

	CSipNetworkThread(CSipStack clsSipStack, ESipProtocol eProtocol) {
		// E_TCP reads the stack's own TCP socket; any other protocol reads its TLS socket.
		this(clsSipStack, eProtocol, eProtocol == ESipProtocol.E_TCP ? clsSipStack.m_clsTcpSocket : clsSipStack.m_clsTlsSocket);
	}

	CSipNetworkThread(CSipStack clsSipStack, ESipProtocol eProtocol, Socket clsSocket) {
		m_clsSipStack = clsSipStack;
		m_eProtocol = eProtocol;
		m_clsSocket = clsSocket;
	}

	void SetStop() {
		m_bStop = true;
	}

	private String CharSet() {
		return m_clsSipStack.m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSipStack.m_clsSetup.m_strCharSet;
	}

	private void Dispatch(byte[] arrBuf, int iOffset, int iLength) {
		try {
			String strText = new String(arrBuf, iOffset, iLength, CharSet());
			if (strText.trim().length() == 0) return;
			CSipMessage clsMessage = new CSipMessage();
			// Text that fails to parse is dropped silently; exceptions from parsing or the stack
			// are logged when a log is set.
			if (!clsMessage.Parse(strText)) return;
			clsMessage.m_eProtocol = m_eProtocol;
			m_clsSipStack.RecvMessage(clsMessage);
		} catch (Exception e) {
			if (m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog("RecvMessage " + e);
		}
	}

	public void run() {
		// 64 KiB is enough for any UDP datagram.
		byte[] arrBuf = new byte[65536];
		if (m_eProtocol == ESipProtocol.E_UDP) {
			DatagramSocket clsSocket = m_clsSipStack.m_clsUdpSocket;
			while (!m_bStop) {
				DatagramPacket clsPacket = new DatagramPacket(arrBuf, arrBuf.length);
				try {
					// The 100 ms timeout lets the loop check m_bStop.
					clsSocket.setSoTimeout(100);
					clsSocket.receive(clsPacket);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (IOException e) {
					break;
				}
				// Dispatch decodes the bytes into a String before the next receive reuses the
				// buffer.
				Dispatch(arrBuf, 0, clsPacket.getLength());
			}
			return;
		}
		ByteArrayOutputStream clsData = new ByteArrayOutputStream();
		try {
			m_clsSocket.setSoTimeout(100);
			InputStream clsStream = m_clsSocket.getInputStream();
			while (!m_bStop) {
				int iRead;
				try {
					iRead = clsStream.read(arrBuf);
				} catch (SocketTimeoutException e) {
					continue;
				}
				// End of stream ends the loop and closes the socket below.
				if (iRead < 0) break;
				clsData.write(arrBuf, 0, iRead);
				// All pending bytes are scanned again after each read.
				byte[] arrData = clsData.toByteArray();
				int iPos = 0;
				// CR and LF between messages, as in keepalives, are skipped first.
				while (true) {
					while (iPos < arrData.length && (arrData[iPos] == '\r' || arrData[iPos] == '\n')) iPos++;
					// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
					int iEnd = new String(arrData, iPos, arrData.length - iPos, "ISO-8859-1").indexOf("\r\n\r\n");
					if (iEnd < 0) break;
					Matcher clsMatcher = CONTENT_LENGTH.matcher(new String(arrData, iPos, iEnd, "ISO-8859-1"));
					// Length is the headers, the 4-byte blank line and the body, e.g. headers of
					// 300 bytes and Content-Length 120 give 424; with no Content-Length the body
					// is taken as empty.
					int iLength = iEnd + 4 + (clsMatcher.find() ? Integer.parseInt(clsMatcher.group(1)) : 0);
					// A partial message waits for more data.
					if (iPos + iLength > arrData.length) break;
					Dispatch(arrData, iPos, iLength);
					iPos += iLength;
				}
				// The unused tail is moved to the front of the buffer for the next read.
				clsData.reset();
				clsData.write(arrData, iPos, arrData.length - iPos);
			}
		} catch (IOException e) {
		}
		try {
			m_clsSocket.close();
		} catch (IOException e) {
		}
		// Only the stack's own connections are cleared, not accepted ones, so the next send on
		// them reconnects.
		if (m_clsSipStack.m_clsTcpSocket == m_clsSocket) m_clsSipStack.m_clsTcpSocket = null;
		if (m_clsSipStack.m_clsTlsSocket == m_clsSocket) m_clsSipStack.m_clsTlsSocket = null;
	}
}
