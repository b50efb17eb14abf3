/*
 * Runs a SIP endpoint over UDP, TCP or TLS to one configured server. Start builds four transaction
 * lists and three managers, binds the UDP socket, and starts the receive, stack, optional
 * TLS-listener and queue-sender threads. Outgoing messages pass through doSendMessage, either
 * directly or from the queue. It stamps requests, files each message in the transaction list that
 * matches its direction and kind, and writes it with SendPacket over the transport GetSipProtocol
 * picks. TCP and TLS connections open on the first send that needs them. Incoming messages enter
 * RecvMessage, are filtered by the same lists, then offered to the callbacks in order; Stop
 * unwinds all of this, and Start must run before any other call.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUtility;
import com.prinelio.sipparser.CSipVia;
import com.prinelio.sipparser.ESipProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CSipStack {
	/**
	 * SendPacket error codes: 1 to 4 mean a socket or factory came back null, 5 and 6 mean no TLS
	 * socket or stream, 7 is left in place when the server name cannot be resolved, 8 means an
	 * IOException and 9 means any other exception.
	 */
	public static final int ERROR_RESULT_1 = 0x01;
	public static final int ERROR_RESULT_2 = 0x02;
	public static final int ERROR_RESULT_3 = 0x03;
	public static final int ERROR_RESULT_4 = 0x04;
	public static final int ERROR_RESULT_5 = 0x05;
	public static final int ERROR_RESULT_6 = 0x06;
	public static final int ERROR_RESULT_7 = 0x07;
	public static final int ERROR_RESULT_8 = 0x08;
	public static final int ERROR_RESULT_9 = 0x09;
	
	/**
	 * Outgoing INVITE/ACK requests go to m_clsICT and other requests to m_clsNICT; outgoing INVITE
	 * responses go to m_clsIST and other responses to m_clsNIST. Incoming messages use the mirror
	 * mapping in RecvMessage.
	 */
	private CSipICTList m_clsICT;
	private CSipNICTList m_clsNICT;
	private CSipISTList m_clsIST;
	private CSipNISTList m_clsNIST;
	/**
	 * The UDP thread is created in Start; the TCP and TLS threads are created in SendPacket when
	 * their connection is first opened.
	 */
	private CSipNetworkThread m_clsUdpThread = null;
	private CSipNetworkThread m_clsTcpThread = null;
	private CSipNetworkThread m_clsTlsThread = null;
	private CSipStackThread m_clsStackThread = null;
	private CSipNetworkServerThread m_clsTcpServerThread = null;
	private CSipNetworkServerThread m_clsTlsServerThread = null;

	/**
	 * Package-private so other classes in this package can reach the managers, setup and sockets
	 * directly.
	 */
	CSipRegisterManager m_clsRegisterManager;
	CSipDialogManager m_clsDialogManager;
	CSipServiceManager m_clsServiceManager;
	CSipStackSetup m_clsSetup;
	DatagramSocket m_clsUdpSocket = null;
	Socket m_clsTcpSocket = null;
	ServerSocket m_clsTcpServerSocket = null;
	SSLSocket m_clsTlsSocket = null;
	SSLServerSocket m_clsTlsServerSocket = null;
	/**
	 * When the two SSL factories are null, SendPacket and Start fall back to the JDK default SSL
	 * factories.
	 */
	public IRtpFactory m_clsRtpFactory = null;
	public SocketFactory m_clsSslSocketFactory = null;
	public ServerSocketFactory m_clsSslServerSocketFactory = null;
	/**
	 * Optional log sink; every use in this class checks it for null first.
	 */
	public ISipLog m_clsSipLog = null;
	/**
	 * Callbacks are asked in insertion order; the list is created in Start and set to null in
	 * Stop.
	 */
	Vector<ISipStackCallBack> m_clsCallBackList;
	
	/**
	 * Preferred UDP port. If binding fails, Start moves it up by 2 and keeps the new value for
	 * later Starts: 5062 busy gives 5064. A second failure reaches Start's SocketException
	 * handler.
	 */
	private int m_iUdpPort = 5062;
	
	public CSipStack(){
	}
	
	/**
	 * Makes two passes over all interfaces. The first returns a site-local, non-loopback,
	 * non-link-local IPv4 address. Failing that, the second returns any non-loopback IPv4 address,
	 * link-local or public included. Returns null when neither pass finds one or when listing
	 * interfaces throws SocketException.
	 */
	public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() &&
                            inetAddress.isSiteLocalAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
            
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    en.hasMoreElements(); ) {
                   NetworkInterface intf = en.nextElement();
                   for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                       InetAddress inetAddress = enumIpAddr.nextElement();
                       if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                           return inetAddress.getHostAddress().toString();
                       }
                   }
            }
        } catch (SocketException ex) {
        }
        return null;
    }
	
	/**
	 * Returns null on success, or an error text. Every component is created only when its field is
	 * null, so a Start after Stop rebuilds what Stop cleared and reuses what it kept.
	 */
	public String Start(CSipStackSetup clsSetup, IRtpFactory clsRtpFactory){
		if(clsSetup == null || !clsSetup.Check()){
			return "clsSetup is not avalible";
		}
		m_clsRtpFactory = clsRtpFactory;
		String strMsg = null;
		String strResult = null;
		if(m_clsICT == null){
			m_clsICT = new CSipICTList(this);
		}
		if(m_clsNICT == null){
			m_clsNICT = new CSipNICTList(this);
		}
		if(m_clsIST == null){
			m_clsIST = new CSipISTList(this);
		}
		if(m_clsNIST == null){
			m_clsNIST = new CSipNISTList(this);
		}
		if(m_clsCallBackList == null){
			m_clsCallBackList = new Vector<ISipStackCallBack>();
		}
		m_clsSetup = clsSetup;
		// The register period starts at the configured register timeout.
		m_clsSetup.m_iRegisterPeriod = m_clsSetup.m_iRegisterTimeout;
		if(m_clsRegisterManager == null){
			m_clsRegisterManager = new CSipRegisterManager(this);
		}
		if(m_clsDialogManager == null){
			
			m_clsDialogManager = new CSipDialogManager(this);
		} 
		if(m_clsServiceManager == null){
			m_clsServiceManager = new CSipServiceManager(this);
		}
		try {
					
			// Binding happens only once; a repeated Start keeps the socket already open.
			if (m_clsUdpSocket == null) {
                try {
                    m_clsUdpSocket = new DatagramSocket(m_iUdpPort);
                    m_clsSetup.m_iLocalSipPort = m_iUdpPort;
                } catch (Exception e) {
                    m_iUdpPort+=2;
                    m_clsUdpSocket = new DatagramSocket(m_iUdpPort);
                    m_clsSetup.m_iLocalSipPort = m_iUdpPort;
                }
            }
			// A blank local IP is filled in from getLocalIpAddress, and may stay null if no
			// address is found.
			if (m_clsSetup.m_strLocalIp == null || m_clsSetup.m_strLocalIp.length() == 0) {
				m_clsSetup.m_strLocalIp = this.getLocalIpAddress();
			}
			// strMsg records how far Start got and is appended to the error text; a failure while
			// creating the TLS server socket, for example, yields "... strmsg:4".
			strMsg = "1";
			// A configured m_iLocalUdpPort replaces the port written just above; otherwise the
			// port actually bound is used.
			if(m_clsSetup.m_iLocalUdpPort <=  0) {
				m_clsSetup.m_iLocalSipPort = m_clsUdpSocket.getLocalPort();
			}
			else {
				m_clsSetup.m_iLocalSipPort = m_clsSetup.m_iLocalUdpPort;
			}
			strMsg = "2";
			if (m_clsUdpThread == null) {
				m_clsUdpThread = new CSipNetworkThread(this);
			}
			if (m_clsStackThread == null) {
				m_clsStackThread = new CSipStackThread(this);
			}
			strMsg = "3";
			m_clsUdpThread.setPriority(Thread.MAX_PRIORITY);
			// Thread.start on a thread that has finished throws, so threads are started only when
			// not alive; Stop sets them to null so the next Start builds fresh ones.
			if (!m_clsUdpThread.isAlive()) {
				m_clsUdpThread.start();
			}

			if (!m_clsStackThread.isAlive()) {
				m_clsStackThread.start();
			}
			strMsg = "4";
			// A TLS listener is opened only when the protocol is TLS and a TLS port is set. The
			// socket is cast to SSLServerSocket, so a supplied factory must create SSL server
			// sockets.
			if (m_clsSetup.m_eProtocol == ESipProtocol.E_TLS) {
				if (m_clsSetup.m_iLocalTlsPort > 0) {

					if (m_clsSslServerSocketFactory == null) {
						ServerSocketFactory factory = SSLServerSocketFactory.getDefault();
						m_clsTlsServerSocket = (SSLServerSocket)factory.createServerSocket(m_clsSetup.m_iLocalTlsPort);
					} else {
						m_clsTlsServerSocket = (SSLServerSocket)m_clsSslServerSocketFactory.createServerSocket(m_clsSetup.m_iLocalTlsPort);
					}
					if (m_clsTlsServerThread == null) {
						m_clsTlsServerThread = new CSipNetworkServerThread(this,ESipProtocol.E_TLS);
					}
					// IllegalThreadStateException from a second start is swallowed so Start can
					// still finish.
					if (!m_clsTlsServerThread.isAlive()) {
						try{
							m_clsTlsServerThread.start();
						}catch(IllegalThreadStateException e){}
						
					}
				}
			}
			
			
			// The sender thread takes the list head, sends it and only then removes it; it pauses
			// 10 ms between messages and polls every 200 ms when the list is empty. Exceptions are
			// swallowed so the loop keeps running. A Start while it runs keeps that one thread.
			mMessageList.clear();
			// A new sender is built only when none is alive. The stop flag is cleared first so a
			// loop started after Stop does not exit at once.
			if(threadSend == null || !threadSend.isAlive()){
				m_bStopThreadSend = false;
				threadSend = new Thread(){
					public void run(){
						while(!m_bStopThreadSend){
							try {
								if(mMessageList.size() > 0){
									CSipMessage msg = mMessageList.get(0);
									doSendMessage(msg);
									mMessageList.remove(0);
									sleep(10);
								}else{
									sleep(200);
								}
							} catch (Exception e) {
							}
						}
					}
				};
				threadSend.start();
			}
			
		} catch (UnknownHostException e) {
			strResult = e.toString() + " strmsg:" + strMsg;
		} catch (SocketException e) {
			strResult = e.toString() + " strmsg:" + strMsg;
		} catch (IOException e) {
			strResult = e.toString() + " strmsg:" + strMsg;
		}
		return strResult;
	}

	/**
	 * Static, so this one thread reference is shared by every CSipStack object, while the queue
	 * and the stop flag belong to each object.
	 */
	private static Thread threadSend = null;
	private Vector<CSipMessage> mMessageList = new Vector<CSipMessage>();
	/**
	 * Volatile so the sender loop sees the write Stop makes from another thread.
	 */
	private volatile boolean m_bStopThreadSend = false;
	
	/**
	 * Ends all calls, stops the sender, logs out and waits up to 100 x 20 ms = 2 s for the reply.
	 * It then signals every thread and waits up to about 2 s more, closes the sockets and drops
	 * the references. Start must have run, since the dialog manager is used without a null check.
	 */
	public boolean Stop(){
		m_clsDialogManager.StopCallAll();
		mMessageList.clear();
		// join returns once the loop sees the flag, after at most one 200 ms sleep or the send in
		// progress.
		if(threadSend != null && threadSend.isAlive()){
			try {
				m_bStopThreadSend = true;
				threadSend.join();
				threadSend = null;
			} catch (Exception e) {
			}
		}
		int iCount = 0;
		if(m_clsRegisterManager != null){
			if(m_clsRegisterManager.IsLogin()){
				if(m_clsRegisterManager.Logout()){
					iCount = 0;
					// Polls every 20 ms until the register manager has a response or 100 polls
					// pass.
					while(m_clsRegisterManager != null 
							&& !m_clsRegisterManager.IsRecvResponse()
							&& iCount < 100 ){						
						try {
							Thread.sleep(20);
							iCount++;
						} catch (InterruptedException e) {
						}						
					}						
				}				
			}
		}
		iCount = 0;
		// SetStop is repeated on each pass. The loop ends once every non-null thread is dead or
		// after 100 passes, and teardown goes on either way.
		do {
			try {
                if (null != m_clsUdpThread) {
                    m_clsUdpThread.SetStop();
                }
				if (null != m_clsTcpThread) {
                    m_clsTcpThread.SetStop();
                }
                if (null != m_clsTlsThread) {
                    m_clsTlsThread.SetStop();
                }
				if (null != m_clsStackThread) {
                    m_clsStackThread.SetStop();
                }
				if (null != m_clsTcpServerThread) {
                    m_clsTcpServerThread.SetStop();
                }
				if (null != m_clsTlsServerThread) {
                    m_clsTlsServerThread.SetStop();
                }
				Thread.sleep(20);
				iCount++;
			} catch (InterruptedException e) {
			}
		} while (iCount < 100 
				&& (m_clsUdpThread != null && m_clsUdpThread.isAlive()
						|| m_clsTcpThread != null && m_clsTcpThread.isAlive()
						|| m_clsTlsThread != null && m_clsTlsThread.isAlive()
						|| m_clsStackThread != null	&& m_clsStackThread.isAlive() 
						|| m_clsTcpServerThread != null	&& m_clsTcpServerThread.isAlive() 
						|| m_clsTlsServerThread != null && m_clsTlsServerThread.isAlive()));
		m_clsUdpThread = null;
		m_clsTcpThread = null;
		m_clsTlsThread = null;
		m_clsStackThread = null;
		m_clsTcpServerThread = null;
		m_clsTlsServerThread = null;
		// Sockets are closed after the threads are signalled; closing a socket makes a thread
		// blocked on it get a SocketException.
		if (null != m_clsUdpSocket) {
			m_clsUdpSocket.close();
			m_clsUdpSocket = null;
		}
		if (null != m_clsTcpSocket) {
			try {
				m_clsTcpSocket.close();
				m_clsTcpSocket = null;				
			} catch (IOException e) {
			}
		}		
		if (null != m_clsTcpServerSocket) {
			try {
				m_clsTcpServerSocket.close();
				m_clsTcpServerSocket = null;				
			} catch (IOException e) {
			}
		}		
		if (null != m_clsTlsSocket) {
			try {
				m_clsTlsSocket.close();
				m_clsTlsSocket = null;				
			} catch (IOException e) {
			}
		}
		
		if (null != m_clsTlsServerSocket) {
			try {
				m_clsTlsServerSocket.close();
				m_clsTlsServerSocket = null;				
			} catch (IOException e) {
			}
		}		
		// The service manager and the setup are not cleared, so the next Start keeps the same
		// service manager.
		m_clsRegisterManager = null;
		m_clsDialogManager = null;
		m_clsCallBackList = null;

		m_clsICT = null;
		m_clsNICT = null;
		m_clsIST = null;
		m_clsNIST = null;
		m_clsRtpFactory = null;
		
		return true;
	}

	/**
	 * Calls SetLogout on the register manager before Stop; Start must have run, since the manager
	 * is used without a null check.
	 */
	public boolean NoLogoutAndStop(){
		m_clsRegisterManager.SetLogout();
		return Stop();
	}
	
	
	/**
	 * The UDP socket is set in Start and cleared in Stop, so it stands for the running state.
	 */
	public boolean IsRun(){
		return m_clsUdpSocket != null;
	}
	
	/**
	 * Start must have run, because the list is created there. Null is ignored and the same
	 * callback may be added twice.
	 */
	public void AddCallBack(ISipStackCallBack clsCallBackClass){
		if(clsCallBackClass != null){
			m_clsCallBackList.add(clsCallBackClass);
		}
	}
	
	public CSipDialogManager GetDialogManager(){
		return m_clsDialogManager;
	}

	public CSipRegisterManager GetRegisterManager(){
		return m_clsRegisterManager;
	}
	
	public CSipServiceManager GetServiceManager(){
		return m_clsServiceManager;
	}
	
	/**
	 * Passes the time value to each transaction list; the null checks allow calls after Stop has
	 * cleared the lists.
	 */
	void Execute(long iTime){
		if(m_clsICT != null) m_clsICT.Execute(iTime);
		if(m_clsNICT != null) m_clsNICT.Execute(iTime);
		if(m_clsIST != null) m_clsIST.Execute(iTime);
		if(m_clsNIST != null) m_clsNIST.Execute(iTime);
	}
	
	/**
	 * A message reaches the callbacks only when its transaction list accepts it. For a response,
	 * IsMethod("INVITE") selects the INVITE client list. Always returns true.
	 */
	boolean RecvMessage(CSipMessage clsMessage){
		if (clsMessage.IsRequest()) {
			if (clsMessage.IsMethod("INVITE") || clsMessage.IsMethod("ACK")) {
				if (m_clsIST.Insert(clsMessage)) {
					this.RecvRequest(clsMessage);
				}
			} else {
				if (m_clsNIST.Insert(clsMessage)) {
					this.RecvRequest(clsMessage);
				}
			}
		} else {
			if (clsMessage.IsMethod("INVITE")) {
				if (m_clsICT.Insert(clsMessage)) {
					this.RecvResponse(clsMessage);
				}
			} else {
				if(m_clsSipLog!=null) m_clsSipLog.DebugLog("LEGE RecvMessage = "+clsMessage);
				if (m_clsNICT.Insert(clsMessage)) {
					this.RecvResponse(clsMessage);
				}
			}
		}
		return true;
	}
	
	/**
	 * The first callback that returns true claims the request and the rest are not asked.
	 */
	void RecvRequest(CSipMessage clsMessage){
		int iSize = m_clsCallBackList.size();
		boolean bSendResponse = false;
		if(m_clsSipLog != null){
			m_clsSipLog.RecvLog(clsMessage.toString());
		}
		for(int i=0; i<iSize; i++){
			if(m_clsCallBackList.get(i).RecvRequest(clsMessage)){
				bSendResponse = true;
				break;
			}
		}
		
		// With no callbacks, or none claiming it, a request such as OPTIONS is answered 501
		// through the normal send path.
		if(!bSendResponse){
			CSipMessage clsResponse = clsMessage.CreateResponse(501, null);
			this.SendMessage(clsResponse);
		}
	}
	
	/**
	 * Unlike requests, an unclaimed response gets no fallback reply.
	 */
	void RecvResponse(CSipMessage clsMessage){	
		if(m_clsSipLog != null){
			m_clsSipLog.RecvLog(clsMessage.toString());
		}
		int iSize = m_clsCallBackList.size();	
		for(int i=0; i<iSize; i++){
			if(m_clsCallBackList.get(i).RecvResponse(clsMessage)){
				break;
			}
		}
	}
	
	/**
	 * Queued for the sender thread, which sends in FIFO order. Anything queued before Start is
	 * lost, because Start clears the queue; always returns true.
	 */
	public boolean AddSendMessage(CSipMessage clsMessage){
		mMessageList.add(clsMessage);
		return true;
	}
	
	/**
	 * Sends on the caller's thread, unlike AddSendMessage.
	 */
	public boolean SendMessage(CSipMessage clsMessage){
		if(m_clsSipLog != null) m_clsSipLog.DebugLog(" --> SendMessage");
		boolean bReturn = doSendMessage(clsMessage);
		if(m_clsSipLog != null) m_clsSipLog.DebugLog(" <-- SendMessage Return = "+ bReturn);
		return bReturn;
	}
	
	/**
	 * Returns true once the matching list accepts the message, even if the network write then
	 * fails. Returns false for null, for a list cleared by Stop, or when Insert refuses.
	 */
	public boolean doSendMessage(CSipMessage clsMessage){	
		boolean bResult = false;
		System.out.println("born doSendMessage");
		if(clsMessage != null){
			System.out.println("born doSendMessage = "+clsMessage.GetMethod());
			if(clsMessage.IsRequest()){
				// Every outgoing request gets the stack's User-Agent, replacing any set by the
				// caller.
				clsMessage.m_strUserAgent = CSipStackDefine.m_strUserAgent;
				// A negative value means unset and becomes 70; zero is kept.
				if(clsMessage.m_iMaxForwards < 0){
					clsMessage.m_iMaxForwards = 70;
				}
				if(clsMessage.IsMethod("INVITE") || clsMessage.IsMethod("ACK")){					
					if(m_clsICT != null && m_clsICT.Insert(clsMessage)){
						int iResult = 0;
						if(m_clsSipLog != null) m_clsSipLog.DebugLog(" --> SendPacket 1");
						iResult = this.SendPacket(clsMessage);
						if(m_clsSipLog != null) m_clsSipLog.DebugLog(" <-- SendPacket 1 iResult = "+ iResult);						
						if(iResult != 0 && m_clsICT != null){
							if(m_clsSipLog != null) m_clsSipLog.DebugLog("--> SetReSend 1");
							// A failed first write of a request hands it to the transaction list's
							// resend path rather than failing the call.
							m_clsICT.SetReSend(clsMessage);
							if(m_clsSipLog != null) m_clsSipLog.DebugLog("--> SetReSend 1");
						}
						bResult = true;
					}
				}else{
					if(m_clsNICT != null && m_clsNICT.Insert(clsMessage)){
						int iResult = 0;
						if(m_clsSipLog != null) m_clsSipLog.DebugLog(" --> SendPacket 2");
						iResult = this.SendPacket(clsMessage);						
						if(m_clsSipLog != null) m_clsSipLog.DebugLog(" <-- SendPacket 2 iResult = "+ iResult);
						if(iResult != 0 && m_clsNICT != null){
							if(m_clsSipLog != null) m_clsSipLog.DebugLog(" --> SetReSend 2");
							if(m_clsSipLog!=null) m_clsSipLog.DebugLog("clsMessage method="+clsMessage.GetMethod()+", result="+iResult);
							m_clsNICT.SetReSend(clsMessage);
							if(m_clsSipLog != null) m_clsSipLog.DebugLog(" <-- SetReSend 2");
						}
						bResult = true;
					}
				}
			}else{
				// For responses a failed write is only logged; there is no resend step.
				if(clsMessage.IsMethod("INVITE")){
					if(m_clsIST != null && m_clsIST.Insert(clsMessage)){
						int iResult = 0;
						if(m_clsSipLog != null) m_clsSipLog.DebugLog(" --> SendPacket 3");
						iResult = this.SendPacket(clsMessage);
						if(m_clsSipLog != null) m_clsSipLog.DebugLog(" <-- SendPacket 3 iResult = "+ iResult);
						if(iResult != 0 && m_clsSipLog != null){
							m_clsSipLog.DebugLog("clsMessage method="+clsMessage.GetMethod()+", result="+iResult);
						}
						bResult = true;
					}
				}else{
					if(m_clsNIST != null && m_clsNIST.Insert(clsMessage)){
						int iResult = 0;
						if(m_clsSipLog != null) m_clsSipLog.DebugLog(" --> SendPacket 4");
						iResult = this.SendPacket(clsMessage);
						if(m_clsSipLog != null) m_clsSipLog.DebugLog(" <-- SendPacket 4 iResult = "+ iResult);
						if(iResult != 0 && m_clsSipLog != null){
							m_clsSipLog.DebugLog("clsMessage method="+clsMessage.GetMethod()+", result="+iResult);
						}
						bResult = true;
					}					
				}
			}
		}
		
		return bResult;
	}
	
	// Returns 0 on success, otherwise one of the ERROR_RESULT_* codes.
	int SendPacket(CSipMessage clsMessage){
		// UDP always goes to the configured server IP and port, whatever the message's own target.
		ESipProtocol eProtocol = this.GetSipProtocol(clsMessage);
		// Every case that completes sets 0 below; the UnknownHostException handler leaves this
		// value, so 7 then means the name could not be resolved.
		int iReturn = ERROR_RESULT_7;
		try {
			switch(eProtocol){
			case E_UDP :
				InetAddress clsAddress = InetAddress.getByName(m_clsSetup.m_strSipServerIp);
				String strMessage = clsMessage.toString();
				if(m_clsSipLog != null) m_clsSipLog.SendLog(strMessage);
				// The configured charset is used, or UTF-8 when none is set; an unknown charset
				// name throws an IOException, code 8.
				byte[] arrBuf = strMessage.getBytes(m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
				
				DatagramPacket clsPacket = new DatagramPacket(arrBuf, arrBuf.length, clsAddress, m_clsSetup.m_iSipServerPort);
				m_clsUdpSocket.send(clsPacket);
				break;
			case E_TCP :
				// The TCP connection opens on the first TCP send, with the setup's connect
				// timeout, and starts its own receive thread; later sends reuse it.
				if(m_clsTcpSocket == null){		

					m_clsTcpSocket = new Socket();
					if(m_clsTcpSocket == null){
						return ERROR_RESULT_1;
					}
					m_clsTcpSocket.connect(
							new InetSocketAddress(m_clsSetup.m_strSipServerIp, m_clsSetup.m_iSipServerPort), 
							m_clsSetup.m_iConnectionTimeout);				
					m_clsTcpThread = new CSipNetworkThread(this, ESipProtocol.E_TCP);
					m_clsTcpThread.start();
				}
				// The top Via is rewritten before serializing so it names the transport and port
				// of this connection.
				if (clsMessage.m_clsViaList != null) {
					CSipVia clsVia = clsMessage.m_clsViaList.get(0);
					if (clsVia != null) {
						clsVia.m_strTransport = "TCP";
						if(m_clsSetup.m_iLocalTcpPort > 0){
							clsVia.m_iPort = m_clsSetup.m_iLocalTcpPort;
						}else{
							clsVia.m_iPort = m_clsTcpSocket.getLocalPort();
						}						
					}
				}
				
				// A transport parameter is added to the first Route only when it has none.
				if (clsMessage.m_clsRouteList != null) {
					CSipFrom clsRoute = clsMessage.m_clsRouteList.get(0);
					if (clsRoute != null && clsRoute.m_clsUri != null) {
						if (clsRoute.m_clsUri.SelectUriPramemter("transport") == null) {
							clsRoute.m_clsUri.AddUriParameter("transport", "tcp");
						}
					}
				}
				// The Contact port is rewritten only together with the added transport parameter;
				// a Contact that already has one keeps its port.
				if (clsMessage.m_clsContactList != null) {
					CSipFrom clsContact = clsMessage.m_clsContactList.get(0);
					if (clsContact != null && clsContact.m_clsUri != null) {
						if (clsContact.m_clsUri.SelectUriPramemter("transport") == null) {
							clsContact.m_clsUri.AddUriParameter("transport", "tcp");
							if(m_clsSetup.m_iLocalTcpPort > 0){
								clsContact.m_clsUri.m_iPort  = m_clsSetup.m_iLocalTcpPort;
							}else{
								clsContact.m_clsUri.m_iPort = m_clsTcpSocket.getLocalPort();
							}	
						}
					}
				}
				
				
				// Serialized after the header rewrites, so the text sent includes them.
				OutputStream clsStream = m_clsTcpSocket.getOutputStream();
				
				strMessage = clsMessage.toString();
				if(m_clsSipLog != null) m_clsSipLog.SendLog(strMessage);
				arrBuf = strMessage.getBytes(m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
				clsStream.write(arrBuf);
				break;
			case E_TLS :
				if (null != m_clsTlsSocket) {
					
				} else {
					// The created socket is cast to SSLSocket; a factory that returns another type
					// causes a ClassCastException, code 9.
					if(m_clsSslSocketFactory == null){					
						SocketFactory sslSocketFactory = SSLSocketFactory.getDefault();
						if(sslSocketFactory == null){
							return ERROR_RESULT_2;
						}
						m_clsTlsSocket = (SSLSocket)sslSocketFactory.createSocket();
						if(null == m_clsTlsSocket){
							return ERROR_RESULT_3;
						}
					}else{
						m_clsTlsSocket = (SSLSocket)m_clsSslSocketFactory.createSocket();
						if(null == m_clsTlsSocket){
							return ERROR_RESULT_4;
						}
					}
					// The server's certificate must name the host or address it is reached at.
					SSLParameters clsParameters = m_clsTlsSocket.getSSLParameters();
					clsParameters.setEndpointIdentificationAlgorithm("HTTPS");
					m_clsTlsSocket.setSSLParameters(clsParameters);
					// connect only opens the TCP link; the TLS handshake and the endpoint check
					// run on the first write below.
					m_clsTlsSocket.connect(new InetSocketAddress(m_clsSetup.m_strSipServerIp, m_clsSetup.m_iSipServerPort), m_clsSetup.m_iConnectionTimeout);
					m_clsTlsThread = new CSipNetworkThread(this, ESipProtocol.E_TLS);
					m_clsTlsThread.start();
				}
				if (clsMessage.m_clsViaList != null) {
					CSipVia clsVia = clsMessage.m_clsViaList.get(0);
					if (clsVia != null) {
						clsVia.m_strTransport = "TLS";
						if(m_clsSetup.m_iLocalTlsPort > 0){
							clsVia.m_iPort = m_clsSetup.m_iLocalTlsPort;
						}else{
							clsVia.m_iPort = m_clsTlsSocket.getLocalPort();
						}
					}
				}
				
				if (clsMessage.m_clsRouteList != null) {
					CSipFrom clsRoute = clsMessage.m_clsRouteList.get(0);
					if (clsRoute != null && clsRoute.m_clsUri != null) {
						if (clsRoute.m_clsUri.SelectUriPramemter("transport") == null) {
							clsRoute.m_clsUri.AddUriParameter("transport", "tls");
						}
					}
				}
				
				if (clsMessage.m_clsContactList != null) {
					CSipFrom clsContact = clsMessage.m_clsContactList.get(0);			
					if (clsContact != null && clsContact.m_clsUri != null) {
						if (clsContact.m_clsUri.SelectUriPramemter("transport") == null) {
							clsContact.m_clsUri.AddUriParameter("transport", "tls");
							if(m_clsSetup.m_iLocalTlsPort > 0){
								clsContact.m_clsUri.m_iPort  = m_clsSetup.m_iLocalTlsPort;
							}else{
								clsContact.m_clsUri.m_iPort = m_clsTlsSocket.getLocalPort();
							}
							// A Contact rewritten for TLS also gets the sips scheme.
							clsContact.m_clsUri.m_strProtocol = "sips";
						}
					}
				}
				
				// The request URI switches to sips only when it already has a scheme set.
				if (clsMessage.m_clsReqUri != null && clsMessage.m_clsReqUri.m_strProtocol != null) {
					clsMessage.m_clsReqUri.m_strProtocol = "sips";
				}
				
				if(null == m_clsTlsSocket ){
					return ERROR_RESULT_5;
				}
				
				OutputStream clsStreamT = m_clsTlsSocket.getOutputStream();
				
				if(null == clsStreamT ){
					return ERROR_RESULT_6;
				}
				strMessage = clsMessage.toString();
				if(m_clsSipLog != null) m_clsSipLog.SendLog(strMessage);
				arrBuf = strMessage.getBytes(m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
				clsStreamT.write(arrBuf);
				break;
			}
			iReturn = 0;
		} catch (UnknownHostException e) {

		} catch (IOException e) {
			// On a write or connect failure the TCP or TLS thread is stopped and the socket closed
			// and cleared, so the next send reconnects; UDP keeps its socket.
			switch(eProtocol){
			case E_UDP :
				
				break;
			case E_TCP :
				if(null != m_clsTcpSocket){
					try {
						if(m_clsTcpThread != null){
							m_clsTcpThread.SetStop();
						}
						m_clsTcpSocket.close();
						m_clsTcpSocket = null;
					}
					catch (Exception ee) {

					}
				}
				break;
			case E_TLS :
				if(null != m_clsTlsSocket){
					try {
						if(m_clsTlsThread != null){
							m_clsTlsThread.SetStop();
						}
						m_clsTlsSocket.close();
						m_clsTlsSocket = null;
					} catch (Exception ee) {
					}
				}				
				break;
			}
			iReturn = ERROR_RESULT_8;
		} catch(Exception e){
			// Runtime failures land here, such as a failed SSL socket cast.
			iReturn = ERROR_RESULT_9;
		}
		return iReturn;
	}
	
	/**
	 * Writes raw text with the platform default charset, not the configured one. It never opens a
	 * connection, ignores UDP errors, and on a TCP or TLS write error stops the thread but keeps
	 * the socket. Always returns true.
	 */
	boolean SendText(String strText, ESipProtocol eSipProtocolType){
		byte[] arrBuf = strText.getBytes();
		if(eSipProtocolType == ESipProtocol.E_UDP){
			System.out.println("UDP Null Packet 2");
			try {
				InetAddress clsAddress = InetAddress.getByName(m_clsSetup.m_strSipServerIp);	
				DatagramPacket clsPacket = new DatagramPacket(arrBuf, arrBuf.length, clsAddress, m_clsSetup.m_iSipServerPort);
				m_clsUdpSocket.send(clsPacket);					
			} catch (Exception e) {
			}

		}else if(eSipProtocolType == ESipProtocol.E_TCP){
			System.out.println("TCP Null Packet 1");
			if(null != m_clsTcpSocket){
				try {	
					OutputStream clsStream = m_clsTcpSocket.getOutputStream();
					clsStream.write(arrBuf);
				} catch (Exception e) {
					if(m_clsTcpThread != null){
						m_clsTcpThread.SetStop();
					}
				}
			}			
		}else{
			System.out.println("TLS Null Packet 1");
			if(null != m_clsTlsSocket){
				try {
					OutputStream clsStream = m_clsTlsSocket.getOutputStream();	
					clsStream.write(arrBuf);
				} catch (Exception e) {
					if(m_clsTlsThread != null){
						m_clsTlsThread.SetStop();
					}
				}
			}					
		}
		return true;
	}

	/**
	 * A transport already stored in the message wins; otherwise the choice is stored there, so
	 * later calls give the same answer. For requests it comes from the request URI, then from the
	 * setup; for responses from the top Via, then UDP.
	 */
	ESipProtocol GetSipProtocol(CSipMessage clsMessage){
		if(clsMessage.m_eProtocol != ESipProtocol.E_NONE){
			return clsMessage.m_eProtocol;
		}else if(clsMessage.IsRequest()){
			if(clsMessage.m_clsReqUri != null){
				if(clsMessage.m_clsReqUri.m_strProtocol != null){
					if(clsMessage.m_clsReqUri.m_strProtocol.equals("sips")){
						clsMessage.m_eProtocol = ESipProtocol.E_TLS;
						return ESipProtocol.E_TLS;
					}
				}
				// Matched case-insensitively. transport=TCP gives E_TCP, but transport=udp falls
				// through to the setup protocol, so it gives E_TLS when the setup says TLS.
				String strTransport = CSipUtility.ParameterSearch(clsMessage.m_clsReqUri.m_clsUriParameterList, "transport");
				if(strTransport != null){
					if(strTransport.equalsIgnoreCase("tcp")){
						clsMessage.m_eProtocol = ESipProtocol.E_TCP;
						return ESipProtocol.E_TCP;
					}else if(strTransport.equalsIgnoreCase("tls")){
						clsMessage.m_eProtocol = ESipProtocol.E_TLS;
						return ESipProtocol.E_TLS;
					}
				}
			}
			clsMessage.m_eProtocol = m_clsSetup.m_eProtocol;
			return m_clsSetup.m_eProtocol;
		}else{
			// A Via transport other than udp, tcp or tls, such as SCTP, falls through to UDP.
			if(clsMessage.m_clsViaList != null && clsMessage.m_clsViaList .size() > 0){
				CSipVia clsVia = clsMessage.m_clsViaList.get(0);
				if(clsVia != null && clsVia.m_strTransport != null){
					if(clsVia.m_strTransport.equalsIgnoreCase("udp")){
						clsMessage.m_eProtocol = ESipProtocol.E_UDP;
						return ESipProtocol.E_UDP;
					}else if(clsVia.m_strTransport.equalsIgnoreCase("tcp")){
						clsMessage.m_eProtocol = ESipProtocol.E_TCP;
						return ESipProtocol.E_TCP;
					}else if(clsVia.m_strTransport.equalsIgnoreCase("tls")){
						clsMessage.m_eProtocol = ESipProtocol.E_TLS;
						return ESipProtocol.E_TLS;
					}
				}
			}
			clsMessage.m_eProtocol = ESipProtocol.E_UDP;
			return ESipProtocol.E_UDP;
		}
	}	
}
