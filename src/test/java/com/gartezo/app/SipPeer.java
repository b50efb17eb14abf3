/*
 * A SIP peer for the tests: it binds a UDP socket on loopback at a free port, and the tests give
 * that port to the app as its server. Recv keeps reading while the main looper runs, skips
 * datagrams that don't match, and remembers who sent the last one. Send and Reply go back to that
 * remembered address, so they work only after at least one datagram has come in. Header and Body
 * build and read the text fields of messages, and Reply uses them.
 */
package com.gartezo.app;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A SIP peer on a loopback UDP socket that stands for the PBX in the tests; it runs the main looper while it waits. */
public class SipPeer {
	/**
	 * Public because a test can read this socket itself from its own thread instead of calling
	 * Recv.
	 */
	public final DatagramSocket m_clsSocket;
	/**
	 * The sender of the most recent datagram, set on every receive including skipped ones. Send
	 * uses it as its target, so it stays null until something has arrived.
	 */
	SocketAddress m_clsApp;

	public SipPeer() throws Exception {
		// Port 0 lets the system pick a free port, and Port() reports it so the app can be pointed
		// at it.
		m_clsSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// A 20 ms timeout keeps each receive short. Recv treats the timeout as "nothing yet" and
		// lets Host.Until run the looper again.
		m_clsSocket.setSoTimeout(20);
	}

	public int Port() {
		return m_clsSocket.getLocalPort();
	}

	/** The next message from the app that starts with strStart (others are passed over), or null after the time. */
	public String Recv(String strStart, long lMillis) throws Exception {
		// A one-element array because the lambda can only capture effectively final locals but has
		// to hand back the match.
		String[] arrFound = new String[1];
		Host.Until(() -> {
			try {
				DatagramPacket clsPacket = new DatagramPacket(new byte[65536], 65536);
				m_clsSocket.receive(clsPacket);
				String strText = new String(clsPacket.getData(), 0, clsPacket.getLength(), "UTF-8");
				m_clsApp = clsPacket.getSocketAddress();
				if (strText.startsWith(strStart)) arrFound[0] = strText;
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so any I/O error other than the
				// timeout is rethrown unchecked and ends the wait.
				throw new RuntimeException(e);
			}
			// Returning true on the first match stops the polling, so any later datagrams stay
			// unread in the socket.
			return arrFound[0] != null;
		}, lMillis);
		return arrFound[0];
	}

	public void Send(String strText) throws Exception {
		byte[] arrData = strText.getBytes("UTF-8");
		m_clsSocket.send(new DatagramPacket(arrData, arrData.length, m_clsApp));
	}

	/** A response to strRequest: its Via, From, To (with strToTag added when it has none), Call-ID and CSeq. */
	public void Reply(String strRequest, int iCode, String strToTag, String strHeaders, String strBody) throws Exception {
		StringBuilder clsText = new StringBuilder("SIP/2.0 " + iCode + " Peer\r\n");
		for (String strName : new String[] { "Via", "From", "To", "Call-ID", "CSeq" }) {
			String strValue = Header(strRequest, strName);
			if (strName.equals("To") && !strValue.contains("tag=")) strValue += ";tag=" + strToTag;
			clsText.append(strName).append(": ").append(strValue).append("\r\n");
		}
		// strHeaders must end each header with CRLF, because Body supplies the blank line that
		// closes the header block.
		Send(clsText + strHeaders + Body(strBody));
	}

	public static String Body(String strBody) throws Exception {
		// Content-Length counts UTF-8 bytes, not chars. "hi there" gives 8, and a null or empty
		// body gives 0 with no Content-Type line.
		int iLength = strBody == null ? 0 : strBody.getBytes("UTF-8").length;
		return (iLength > 0 ? "Content-Type: application/sdp\r\n" : "") + "Content-Length: " + iLength + "\r\n\r\n" + (strBody == null ? "" : strBody);
	}

	public static String Header(String strMessage, String strName) {
		// Case-insensitive and multiline, so it takes the first line that starts with the name and
		// drops a trailing CR. For example, "CSeq: 1 MESSAGE\r\n" yields "1 MESSAGE", and a header
		// that is absent yields null.
		Matcher clsMatcher = Pattern.compile("(?im)^" + Pattern.quote(strName) + "\\s*:\\s*(.*?)\\r?$").matcher(strMessage);
		return clsMatcher.find() ? clsMatcher.group(1) : null;
	}

	public void Close() {
		m_clsSocket.close();
	}
}
