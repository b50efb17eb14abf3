/*
 * Each list owns its CTransaction records and guards them with its own monitor. Insert and
 * SetReSend change records under that lock. Execute scans them under the lock, but hands the 408s
 * it builds to the stack only after releasing it. Timing depends on the stack's T1, its protocol
 * lookup and SendPacket, whose non-zero return counts as a failed send. Two timestamps drive each
 * record: m_lNextSend for the next retransmission and m_lTimeout for its removal, and 0 in either
 * one turns it off.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUtility;
import com.prinelio.sipparser.ESipProtocol;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The four transaction lists of RFC 3261 section 17 (client/server, INVITE/non-INVITE). A
 * transaction is matched by the top Via branch and the CSeq method; an ACK by Call-ID and CSeq
 * number. Insert returns false for what must not go on: a retransmitted request (its last
 * response is sent again), a repeated response (a client's ACK is sent again), a response that
 * matches no client transaction, an ACK for a non-2xx final. A response that matches no server
 * transaction is sent statelessly. Over UDP, Execute retransmits client
 * requests (Timers A/E) and INVITE final responses until the ACK (Timer G); a client
 * transaction without a final response after 64*T1 (Timers B/F) hands a 408 to the stack.
 */
class CSipTransactionList {
	/**
	 * In ms. It caps the doubled interval everywhere except INVITE client transactions, and it is
	 * the interval a non-INVITE client moves to on a provisional response.
	 */
	static final int T2 = 4000;
	/**
	 * In ms, how long a finished transaction is kept to absorb retransmissions: after a server
	 * INVITE gets its ACK, or after a non-INVITE client gets its final response.
	 */
	static final int T4 = 5000;

	class CTransaction {
		String m_strKey;
		String m_strCallId;
		int m_iSeq;
		CSipMessage m_clsRequest;
		CSipMessage m_clsResponse;
		CSipMessage m_clsAck;
		CSipMessage m_clsResend;
		int m_iStatusCode = 0;
		int m_iInterval;
		long m_lNextSend = 0;
		/**
		 * 0 means Execute never removes the record. A server transaction keeps 0 until it sends a
		 * final response, and an INVITE client returns to 0 after a provisional response.
		 */
		long m_lTimeout = 0;
	}

	private CSipStack m_clsSipStack;
	private boolean m_bClient;
	private boolean m_bInvite;
	private ArrayList<CTransaction> m_clsList = new ArrayList<CTransaction>();

	CSipTransactionList(CSipStack clsSipStack, boolean bClient, boolean bInvite) {
		m_clsSipStack = clsSipStack;
		m_bClient = bClient;
		m_bInvite = bInvite;
	}

	private int T1() {
		return m_clsSipStack.m_clsSetup.m_iTimerT1;
	}

	private static String GetKey(CSipMessage clsMessage) {
		return clsMessage.m_clsViaList.get(0).SelectPramemter("branch") + " " + clsMessage.m_clsCSeq.m_strMethod;
	}

	private CTransaction Select(String strKey) {
		for (CTransaction clsTransaction : m_clsList) {
			if (clsTransaction.m_strKey.equals(strKey)) return clsTransaction;
		}
		return null;
	}

	/**
	 * An ACK to a 2xx carries a new branch, so the key can't find its INVITE; ACKs are matched by
	 * Call-ID and CSeq number instead.
	 */
	private CTransaction SelectInvite(CSipMessage clsAck) {
		String strCallId = clsAck.m_clsCallId.toString();
		int iSeq = CSipUtility.GetSeqNum(clsAck);
		for (CTransaction clsTransaction : m_clsList) {
			if (clsTransaction.m_iSeq == iSeq && clsTransaction.m_strCallId.equals(strCallId)) return clsTransaction;
		}
		return null;
	}

	// Over TCP/TLS a message is sent again only after its send failed.
	private void StartResend(CTransaction clsTransaction, CSipMessage clsMessage, long lNow, boolean bFailed) {
		clsTransaction.m_clsResend = clsMessage;
		clsTransaction.m_iInterval = T1();
		// With T1 at 500 over UDP, the first retransmission falls due 500 ms after the send. Over
		// TCP or TLS the value is 0, so nothing is resent unless the send failed.
		clsTransaction.m_lNextSend = (bFailed || m_clsSipStack.GetSipProtocol(clsMessage) == ESipProtocol.E_UDP) ? lNow + T1() : 0;
	}

	synchronized boolean Insert(CSipMessage clsMessage) {
		long lNow = System.currentTimeMillis();
		if (clsMessage.IsRequest() && clsMessage.IsMethod("ACK")) {
			CTransaction clsTransaction = SelectInvite(clsMessage);
			if (m_bClient) {
				// The client list only records its ACK so that the ACK can be resent on a repeated
				// final response; the ACK itself always goes on.
				if (clsTransaction != null) clsTransaction.m_clsAck = clsMessage;
				return true;
			}
			// An ACK with no record, or one that arrives before any final response, is let through
			// unchanged.
			if (clsTransaction == null || clsTransaction.m_iStatusCode < 200) return true;
			clsTransaction.m_lNextSend = 0;
			clsTransaction.m_lTimeout = lNow + T4;
			// The ACK stops the retransmission of the final response, and the record then stays T4
			// longer. The ACK goes on only after a 2xx: one after 486 is absorbed here, and one
			// after 200 is passed on.
			return clsTransaction.m_iStatusCode < 300;
		}
		String strKey = GetKey(clsMessage);
		CTransaction clsTransaction = Select(strKey);
		if (clsMessage.IsRequest()) {
			if (clsTransaction != null) {
				if (!m_bClient) {
					// A retransmitted request gets the last response sent again, provisional or
					// final. If there is no response yet, the request is just dropped.
					if (clsTransaction.m_clsResponse != null) m_clsSipStack.SendPacket(clsTransaction.m_clsResponse);
					return false;
				}
				// A client request with a key already in the list replaces the old record, timers
				// included.
				m_clsList.remove(clsTransaction);
			}
			clsTransaction = new CTransaction();
			clsTransaction.m_strKey = strKey;
			clsTransaction.m_strCallId = clsMessage.m_clsCallId.toString();
			clsTransaction.m_iSeq = CSipUtility.GetSeqNum(clsMessage);
			clsTransaction.m_clsRequest = clsMessage;
			if (m_bClient) {
				// With T1 at 500, an unanswered client transaction times out after 32000 ms.
				clsTransaction.m_lTimeout = lNow + 64L * T1();
				StartResend(clsTransaction, clsMessage, lNow, false);
			}
			m_clsList.add(clsTransaction);
			return true;
		}
		// A client drops a stray response, while a server lets it go on to be sent statelessly.
		if (clsTransaction == null) return !m_bClient;
		int iStatusCode = clsMessage.m_iStatusCode;
		if (m_bClient) {
			// A repeated status, or any response after a final one, counts as a retransmission:
			// the recorded ACK (if there is one) goes out again and the response stops here. A new
			// provisional response, such as 180 after 100, still passes.
			if (iStatusCode == clsTransaction.m_iStatusCode || clsTransaction.m_iStatusCode >= 200) {
				if (clsTransaction.m_clsAck != null) m_clsSipStack.SendPacket(clsTransaction.m_clsAck);
				return false;
			}
			clsTransaction.m_iStatusCode = iStatusCode;
			if (iStatusCode >= 200) {
				clsTransaction.m_lNextSend = 0;
				// An INVITE client stays 64*T1 so it can resend its ACK for repeated finals; a
				// non-INVITE client stays T4.
				clsTransaction.m_lTimeout = lNow + (m_bInvite ? 64L * T1() : T4);
			} else if (m_bInvite) {
				// A provisional response stops both INVITE retransmission and the timeout, so the
				// record then waits for a final response with no limit.
				clsTransaction.m_lNextSend = 0;
				clsTransaction.m_lTimeout = 0;
			} else {
				// The next send time stays as it was. From then on the doubling is held at T2, so
				// the request is resent every T2.
				clsTransaction.m_iInterval = T2;
			}
			return true;
		}
		clsTransaction.m_iStatusCode = iStatusCode;
		clsTransaction.m_clsResponse = clsMessage;
		if (iStatusCode >= 200) {
			clsTransaction.m_lTimeout = lNow + 64L * T1();
			// Only INVITE final responses are retransmitted until the ACK arrives. Every final
			// response removes the record 64*T1 later, unless an ACK cuts that to T4.
			if (m_bInvite) StartResend(clsTransaction, clsMessage, lNow, false);
		}
		return true;
	}

	/** The first send of clsMessage failed: try again on a later Execute. */
	synchronized void SetReSend(CSipMessage clsMessage) {
		// ACKs are skipped, so a failed ACK is never retried here.
		CTransaction clsTransaction = clsMessage.IsMethod("ACK") ? null : Select(GetKey(clsMessage));
		if (clsTransaction != null) StartResend(clsTransaction, clsMessage, System.currentTimeMillis(), true);
	}

	void Execute(long iTime) {
		ArrayList<CSipMessage> clsTimeoutList = new ArrayList<CSipMessage>();
		synchronized (this) {
			for (Iterator<CTransaction> it = m_clsList.iterator(); it.hasNext();) {
				CTransaction clsTransaction = it.next();
				// When a timeout and a retransmission are both due in the same pass, the timeout
				// wins.
				if (clsTransaction.m_lTimeout > 0 && iTime >= clsTransaction.m_lTimeout) {
					it.remove();
					// Only a client that still has no final response reports the timeout, as a 408
					// built from its original request.
					if (m_bClient && clsTransaction.m_iStatusCode < 200) clsTimeoutList.add(clsTransaction.m_clsRequest.CreateResponse(408, null));
				} else if (clsTransaction.m_lNextSend > 0 && iTime >= clsTransaction.m_lNextSend) {
					boolean bFailed = m_clsSipStack.SendPacket(clsTransaction.m_clsResend) != 0;
					// INVITE client intervals double with no cap: with T1 at 500, the resends go
					// out at 500, 1500, 3500, 7500, 15500 and 31500 ms, and the 32000 ms timeout
					// ends them. The other lists hold the intervals at 1000, 2000, 4000, 4000.
					clsTransaction.m_iInterval = (m_bInvite && m_bClient) ? clsTransaction.m_iInterval * 2 : Math.min(clsTransaction.m_iInterval * 2, T2);
					// Over TCP or TLS, retransmission continues only while the send keeps failing.
					clsTransaction.m_lNextSend = (bFailed || m_clsSipStack.GetSipProtocol(clsTransaction.m_clsResend) == ESipProtocol.E_UDP) ? iTime + clsTransaction.m_iInterval : 0;
				}
			}
		}
		// The 408s are handed over only after the lock is released, so the stack handles them
		// without this list's lock held.
		for (CSipMessage clsResponse : clsTimeoutList) m_clsSipStack.RecvResponse(clsResponse);
	}
}
