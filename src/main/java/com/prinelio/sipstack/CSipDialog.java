/*
 * Holds the state of one SIP call leg (Call-ID, local and remote identities and tags, CSeq
 * counters, Via branch, media direction, RTP ports, codec and SRTP keys) and builds outgoing
 * requests from it. CreateInviteMessage sets the Call-ID, local tag and branch the first time it
 * runs; the CreateMessage overloads and the REFER and NOTIFY builders read those fields back, so
 * they rely on an earlier INVITE or on the fields being filled elsewhere. SetRemoteSdp copies the
 * peer's SDP into the remote fields, picks the codec, sets SRTP receive and send on the RTP handle
 * through the factory, and starts or stops sending and playout to mirror the peer's direction. The
 * SRTP send key it uses is the one generated while building the INVITE.
 */
package com.prinelio.sipstack;

import com.prinelio.sdpparser.CSdp;
import com.prinelio.sdpparser.CSdpMedia;
import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipStatusLine;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipUtility;
import com.prinelio.sipparser.CSipVia;

import java.security.SecureRandom;
import java.util.Vector;

class CSipDialog {

	/**
	 * Filled by CreateInviteMessage when still null; every later request parses this string back
	 * into its Call-ID header.
	 */
	String m_strCallId;
	String m_strLocalId;
	/**
	 * Generated once from the first INVITE's From header and reused afterwards, so every request
	 * in the dialog carries the same local tag.
	 */
	String m_strLocalTag;
	String m_strRemoteId;
	/**
	 * While null, CreateInviteMessage builds the To header through the boolean overload instead of
	 * passing a tag.
	 */
	String m_strRemoteTag;
	String m_strRemoteIp;
	/**
	 * Branch of the most recent INVITE's Via; requests built with bNewBranch false reuse it and so
	 * share that INVITE's branch.
	 */
	String m_strBranch;
	String m_strDisplayName;
	String m_strPAssertedId;
	CSipMessage m_clsInviteMessage;
	CSipMessage m_clsReferMessage;
	public CSipStack m_clsSipStack;

	/**
	 * Incremented before use, so the first INVITE carries CSeq 1.
	 */
	int m_iLocalSeq = 0;
	int m_iInfoSeq = 1;
	int m_iLocalRtpPort = 0;
	/**
	 * Direction offered in our SDP; SetRemoteSdp rewrites it to the mirror of the peer's
	 * direction, and the next INVITE offers that value.
	 */
	String m_strLocalDirection = "sendrecv";
	
	String m_strRemoteDirection;
	/**
	 * CSeq of the last message handled by SetRemoteSdp with an SDP body; the ACK branch of the
	 * first CreateMessage overload echoes it.
	 */
	int m_iRemoteSeq = 0;
	int m_iRemoteRtpPort = 0;
	/**
	 * Only 200 counts as connected in IsConnected.
	 */
	int m_iStatusCode = 0;
	int m_iNotifyCallId = -1;
	IRtp m_clsRtp = null;
	/**
	 * Base64 key we offer; regenerated by each INVITE built while SRTP is enabled.
	 */
	String  m_strSrtpSendKey = null;
	/**
	 * Key and crypto suite come from the peer's audio media; SetRemoteSdp overwrites both on every
	 * SDP it reads.
	 */
	String  m_strSrtpRecvKey = null;
	String	m_strSrtpRecvAlgorithm = null;
	/**
	 * Each of these flags turns true only when the factory accepts the corresponding key.
	 */
	boolean m_bSendSrtp = false;
	boolean m_bRecvSrtp = false;
	boolean m_bConference = false; // conference call
	
	/**
	 * RTP payload type chosen by SetRemoteSdp; -1 until an SDP body has been read.
	 */
	int m_iCodec = -1;
	
	boolean IsConnected(){
		
		return m_iStatusCode == 200;
	}
	
	/**
	 * Reads only the P-Asserted-Identity header: the body and clsSetup are not looked at, and the
	 * result is always true. If the header parses with a URI, a missing display name sets
	 * m_strPAssertedId to "" and leaves m_strRemoteId as it was; otherwise both are taken from the
	 * header.
	 */
	boolean SetRemoteSdp_OK(CSipMessage clsMessage, CSipStackSetup clsSetup){
		CSipHeader clsHeader;
		CSipFrom clsFrom;
		
		// P-Asserted-Identity
		clsHeader = clsMessage.SelectHeader("P-Asserted-Identity");

		if(clsHeader == null || clsHeader.m_strValue == null){
			;
		}else{
			clsFrom = new CSipFrom();
			
			if(clsFrom == null || clsFrom.Parse(clsHeader.m_strValue, 0) == -1 || clsFrom.m_clsUri == null){
				;
			}else{
				if(clsFrom.m_strDisplayName == null){
					m_strPAssertedId = "";
				}else{
				   m_strPAssertedId = clsFrom.m_strDisplayName;
				   m_strRemoteId = clsFrom.m_clsUri.m_strUser;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns false when there is no factory, the SDP body is missing, or it fails to parse;
	 * otherwise true, also when the message carries no SDP. SRTP and the remote address are set on
	 * the RTP handle before the direction step starts sending or playout.
	 */
	boolean SetRemoteSdp(CSipMessage clsMessage, IRtpFactory clsRtpFactory, CSipStackSetup clsSetup){
		CSdp clsSdp;
		int i, j, iCodec, k;
		CSdpMedia clsMedia;
		int iSelectedCodec = -1;
		CSipHeader clsHeader;
		CSipFrom clsFrom;		
		
		if(clsRtpFactory == null){
			return false;
		}
		
		// without an SDP body only the P-Asserted-Identity is taken over
		if(clsMessage.m_clsContentType != null && 
		   clsMessage.m_iContentLength > 0 && 
		   clsMessage.m_clsContentType.Equal("application", "sdp")){
		
			// parsing the content
			if(clsMessage.m_strBody == null){
				return false;
			}
			
			clsSdp = new CSdp();
			if(!clsSdp.Parse(clsMessage.m_strBody)){
				return false;
			}
			
			m_strRemoteIp    	   = clsSdp.GetIp();
			m_iRemoteRtpPort 	   = clsSdp.GetPort("audio");
			m_strRemoteDirection   = clsSdp.GetDirection("audio");
			m_strSrtpRecvKey 	   = clsSdp.GetSrtpKey("audio");
			m_strSrtpRecvAlgorithm = clsSdp.GetSrtpAlgorithm("audio");
			
			// The CSeq number is kept so that an ACK built later can carry it.
			m_iRemoteSeq = CSipUtility.GetSeqNum(clsMessage);
			
			// the codec is taken from the first active audio media
			iSelectedCodec = -1;
			// Example: if the first audio media with a nonzero port lists formats "8 0" and the
			// setup codecs are {0, 8}, j=0 gives 8, which matches at k=1, so 8 is chosen; the
			// peer's order wins. Without a codec list only payload 0 is accepted. The break on a
			// match only leaves the k loop, and the j loop then stops on its iSelectedCodec
			// condition. A non-numeric format makes Integer.parseInt throw NumberFormatException.
			for(i = 0; i < clsSdp.m_clsMediaList.size(); i++){

			  clsMedia = clsSdp.m_clsMediaList.get(i);
			  if(clsMedia.m_strMedia.equals("audio") && clsMedia.m_iPort != 0){
				  for(j = 0; j < clsMedia.m_clsFmtList.size() && iSelectedCodec == -1; j++){
					  iCodec = Integer.parseInt(clsMedia.m_clsFmtList.get(j));
					  if(clsSetup.m_arrAudioCodec != null){
						for(k = 0; k < clsSetup.m_arrAudioCodec.length; k++){
							if(iCodec == clsSetup.m_arrAudioCodec[k]){
								iSelectedCodec = iCodec;
								break;
							}
						}
					  }else{
						  if(iCodec == 0){
							  iSelectedCodec = iCodec;
							  break;
						  }
					  }
				  }
				  
				  if(iSelectedCodec == -1){
					  iSelectedCodec = 0; // PCMU
				  }
				  
				  // Only the first audio media with a nonzero port is examined, whether or not a
				  // codec matched.
				  break;
			  }
			}
			
			m_iCodec = iSelectedCodec;
			
			// Without an RTP handle only the fields above are updated and no media is touched.
			if(clsRtpFactory != null && m_clsRtp != null){
			
				// setting SRTP
			    clsRtpFactory.DisalbeSRTPReceive(m_clsRtp);
			    m_bRecvSrtp = false;
			    if(clsSetup.m_bUseSrtp && m_strSrtpRecvKey != null && m_strSrtpRecvAlgorithm != null)
			    {
			    	if(m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80"))
			    	{
			        	boolean bRes;
			    		bRes = clsRtpFactory.EnableSRTPReceive(m_clsRtp, m_strSrtpRecvKey);
			    		if(bRes){
			    			m_bRecvSrtp = true;
			    		}else{
			    			m_bRecvSrtp = false;
			    		}
			    	}
			    	else if(m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80"))
			    	{
			        	boolean bRes;
			    		bRes = clsRtpFactory.EnableARIAReceive(m_clsRtp, m_strSrtpRecvKey);
			    		if(bRes){
			    			m_bRecvSrtp = true;
			    		}else{
			    			m_bRecvSrtp = false;
			    		}
			    	}
			    	
			    }
		
			    clsRtpFactory.DisalbeSRTPSend(m_clsRtp);
			    m_bSendSrtp = false;
			    // The send side picks its suite from the algorithm the peer announced and encrypts
			    // with our own key from the INVITE.
			    if(clsSetup.m_bUseSrtp && m_strSrtpSendKey != null && m_strSrtpRecvAlgorithm != null)
			    {
			    	if(m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80"))
			    	{
			    		boolean bRes;
			    		bRes = clsRtpFactory.EnableSRTPSend(m_clsRtp, m_strSrtpSendKey);
			    		if(bRes){
			    			m_bSendSrtp = true;
			    		}else{
			    			m_bSendSrtp = false;
				    	}
			    	}
			    	else if(m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80"))
			    	{
			        	boolean bRes;
			    		bRes = clsRtpFactory.EnableARIASend(m_clsRtp, m_strSrtpSendKey);
			    		if(bRes){
			    			m_bSendSrtp = true;
			    		}else{
			    			m_bSendSrtp = false;
			    		}
			    	}		    	
			    }
				
				// The remote address and codec are handed over before the direction step below
				// calls StartSend.
				clsRtpFactory.SetRemoteIP(m_clsRtp, m_strRemoteIp, m_iRemoteRtpPort, m_iCodec);
			}
					
			// Each case mirrors the peer. Example: the peer says sendonly, so we become recvonly,
			// stop sending and start playout. A peer recvonly gives sendonly with playout stopped,
			// and inactive stops both. A value outside these four changes nothing.
			if(m_strRemoteDirection != null){
				if(m_strRemoteDirection.equals("sendrecv")){
					if(!m_strLocalDirection.equals("sendrecv")){
						m_strLocalDirection = "sendrecv";
					}
					if(clsRtpFactory != null && m_clsRtp != null){
					  clsRtpFactory.StartPlayout(m_clsRtp);
					  clsRtpFactory.StartSend(m_clsRtp, m_strRemoteIp, m_iRemoteRtpPort, m_iCodec);
					}
				}else if(m_strRemoteDirection.equals("sendonly")){
					if(!m_strLocalDirection.equals("recvonly")){
						m_strLocalDirection = "recvonly";
					}
					if(clsRtpFactory != null && m_clsRtp != null){
					   clsRtpFactory.StopSend(m_clsRtp);
					   clsRtpFactory.StartPlayout(m_clsRtp);
					}
				}else if(m_strRemoteDirection.equals("recvonly")){
					if(!m_strLocalDirection.equals("sendonly")){
						m_strLocalDirection = "sendonly";
					}
					if(clsRtpFactory != null && m_clsRtp != null){
					   clsRtpFactory.StartSend(m_clsRtp, m_strRemoteIp, m_iRemoteRtpPort, m_iCodec);
					   clsRtpFactory.StopPlayout(m_clsRtp);
					}
				}else if(m_strRemoteDirection.equals("inactive")){
					if(!m_strLocalDirection.equals("inactive")){
						m_strLocalDirection = "inactive";
					}
					if(clsRtpFactory != null && m_clsRtp != null){
					  clsRtpFactory.StopSend(m_clsRtp);
					  clsRtpFactory.StopPlayout(m_clsRtp);
					}
				}
			}else{
				// No direction attribute is handled like sendrecv: playout and sending both start,
				// but m_strLocalDirection is left unchanged.
				if(clsRtpFactory != null && m_clsRtp != null){
			      clsRtpFactory.StartPlayout(m_clsRtp);  
			      clsRtpFactory.StartSend(m_clsRtp, m_strRemoteIp, m_iRemoteRtpPort, m_iCodec);
				}			
			}
		}
		
		// P-Asserted-Identity
		clsHeader = clsMessage.SelectHeader("P-Asserted-Identity");

		// Same P-Asserted-Identity handling as SetRemoteSdp_OK, run whether or not an SDP body was
		// present.
		if(clsHeader == null || clsHeader.m_strValue == null){
			;
		}else{
			clsFrom = new CSipFrom();
			
			if(clsFrom == null || clsFrom.Parse(clsHeader.m_strValue, 0) == -1 || clsFrom.m_clsUri == null){
				;
			}else{
				if(clsFrom.m_strDisplayName == null){
					m_strPAssertedId = "";
				}else{
				   m_strPAssertedId = clsFrom.m_strDisplayName;
				   m_strRemoteId = clsFrom.m_clsUri.m_strUser;
				}
			}
		}		

		
		return true;
	}
	
	/**
	 * The flag stays in m_bConference, so INVITEs built later through the one-argument overload
	 * keep adding the conference header.
	 */
	CSipMessage CreateInviteMessage(CSipStackSetup clsSetup, boolean bConference)
	{
		m_bConference = bConference;
		
		return CreateInviteMessage(clsSetup);
	}
	
	/**
	 * Returns null as soon as any part cannot be created. Each call raises the CSeq and takes a
	 * new Via branch, which is stored in m_strBranch. The Call-ID and local tag are fixed by the
	 * first call and reused afterwards, so a repeated INVITE stays in the same dialog.
	 */
	CSipMessage CreateInviteMessage(CSipStackSetup clsSetup){
		
		CSipMessage clsMessage;
		CSipVia  	clsVia;
		CSipFrom	clsContact;
		CSdp        clsSdp;
		

		
		// create message
		clsMessage = new CSipMessage();		
		if(clsMessage == null){
			return null;
		}
		
		// request line
		clsMessage.m_strSipMethod = "INVITE";
		clsMessage.m_strSipVersion = "SIP/2.0";
		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strRemoteId, clsSetup.m_strSipDomain);
		clsMessage.m_strStatusInfo = clsSetup.m_strStatusInfo;
		if(clsMessage.m_clsReqUri == null)
			return null;
		
		// CSeq
		m_iLocalSeq++;
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, "INVITE");
		if(clsMessage.m_clsCSeq == null){
			return null;
		}
		
		// Via
		clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		if(clsVia == null){
			return null;
		}

		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if(clsMessage.m_clsViaList == null){
			return null;
		}
		clsMessage.m_clsViaList.add(clsVia);
		
		// branch
		m_strBranch = clsVia.SelectPramemter("branch");
		
		// allow
		clsMessage.m_strAllow = "UPDATE";
		

		// From
		if(m_strLocalTag == null){
			clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, m_strLocalId, clsSetup.m_strSipDomain, true);
			if(clsMessage.m_clsFrom == null){
				return null;
			}
			// The generated tag is read back from the From header so that later requests reuse it.
			m_strLocalTag = clsMessage.m_clsFrom.SelectPramemter("tag");
		}else{
			clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, m_strLocalId, clsSetup.m_strSipDomain, m_strLocalTag);
			if(clsMessage.m_clsFrom == null){
				return null;
			}
		}
		
		// To
		if(m_strRemoteTag == null){
			clsMessage.m_clsTo = CSipFrom.Create("sip", null, m_strRemoteId, clsSetup.m_strSipDomain, false);
			if(clsMessage.m_clsTo == null){
				return null;
			}
		}else{
			clsMessage.m_clsTo = CSipFrom.Create("sip", null, m_strRemoteId, clsSetup.m_strSipDomain, m_strRemoteTag);
			if(clsMessage.m_clsTo == null){
				return null;
			}			
		}

		// Call-ID
		if(m_strCallId == null){
			clsMessage.m_clsCallId = CSipCallId.Create(clsSetup.m_strLocalIp);
			if(clsMessage.m_clsCallId==null){
				return null;
			}
			// The new Call-ID is stored as a string; later calls and CreateMessage parse it back.
			m_strCallId = clsMessage.m_clsCallId.toString();
		}else{
			clsMessage.m_clsCallId = new CSipCallId();
			if(clsMessage.m_clsCallId==null){
				return null;
			}			
			clsMessage.m_clsCallId.Parse(m_strCallId, 0);
		}
		
		// Contact
		clsContact = CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		
		if(clsContact==null){
			return null;
		}
		
		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if(clsMessage.m_clsContactList == null)
			return null;
		
		clsMessage.m_clsContactList.add(clsContact);
		
		// Conference calls carry an extra service header.
		if(m_bConference == true){
			clsMessage.AddHeader("iPECS-ServiceInfo", "system_conf");
		}

		if(clsSetup.m_bUseSrtp)
		{
			// A fresh key is generated for each INVITE, replacing the one SetRemoteSdp would use
			// for sending.
			m_strSrtpSendKey = CreateSrtpKey();
			String[] arrAlgorithm = new String[2];
			// The preferred suite goes first: mode "ARIA" (any case) offers ARIA then AES, and any
			// other mode offers AES then ARIA.
			if(clsSetup.m_strSRTPMode.equalsIgnoreCase("ARIA"))
			{
				arrAlgorithm[0] = "ARIA_CM_128_HMAC_SHA1_80";
				arrAlgorithm[1] = "AES_CM_128_HMAC_SHA1_80";			
			}
			else
			{
				arrAlgorithm[0] = "AES_CM_128_HMAC_SHA1_80";
				arrAlgorithm[1] = "ARIA_CM_128_HMAC_SHA1_80";
			}
			clsSdp = CSdp.CreateWithSrtp(clsSetup.m_strLocalIp, m_iLocalRtpPort, 
					          m_strLocalDirection, clsSetup.m_arrAudioCodec, arrAlgorithm, m_strSrtpSendKey);

		}
		else
		{		
			clsSdp = CSdp.Create(clsSetup.m_strLocalIp, m_iLocalRtpPort, m_strLocalDirection, clsSetup.m_arrAudioCodec);
		}
		clsMessage.m_clsContentType = CSipContentType.Create("application", "sdp");
		clsMessage.m_strBody = clsSdp.toString();
		// Content length is the character count of the SDP text.
		clsMessage.m_iContentLength = clsMessage.m_strBody.length();
				
		return clsMessage;
	}

	/**
	 * Builds an in-dialog request with no body, taking identities, tags and Call-ID from the
	 * dialog fields. bIncreaseSeq raises m_iLocalSeq before use; bNewBranch false reuses the
	 * INVITE's branch.
	 */
	CSipMessage CreateMessage(CSipStackSetup clsSetup, String strMethod, boolean bIncreaseSeq, boolean bNewBranch){
		CSipMessage clsMessage;
		CSipVia  	clsVia;
		CSipFrom	clsContact;
		clsMessage = new CSipMessage();
		if(clsMessage == null)
			return null;
		
		// request line
		clsMessage.m_strSipMethod = strMethod;
		clsMessage.m_strSipVersion = "SIP/2.0";		
		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strRemoteId, clsSetup.m_strSipDomain);
		if(clsMessage.m_clsReqUri == null){
			return null;
		}
		
		// CSeq
		if(bIncreaseSeq)
			m_iLocalSeq++;
		
		// ACK takes the remote CSeq instead of ours. Example: if the last SDP message had CSeq 1,
		// the ACK carries "1 ACK" even when m_iLocalSeq is higher.
		if(strMethod.equals("ACK"))
			clsMessage.m_clsCSeq = CSipCSeq.Create(m_iRemoteSeq, strMethod);
		else
			clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, strMethod);
		if(clsMessage.m_clsCSeq == null){
			return null;
		}
		
		// Via
		if(bNewBranch){
		    clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		}else{
		    clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort, m_strBranch);
		}
		if(clsVia == null){
			return null;
		}
		
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if(clsMessage.m_clsViaList == null){
			return null;
		}
		clsMessage.m_clsViaList.add(clsVia);
		
		// From
		clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, m_strLocalId, clsSetup.m_strSipDomain, m_strLocalTag);
		if(clsMessage.m_clsFrom == null)
		   return null;
		
		// To
		clsMessage.m_clsTo = CSipFrom.Create("sip", null, m_strRemoteId, clsSetup.m_strSipDomain, m_strRemoteTag);
		if(clsMessage.m_clsTo == null)
		   return null;

		// Call-ID
		clsMessage.m_clsCallId = new CSipCallId();
		if(clsMessage.m_clsCallId==null){
			return null;
		}			
		clsMessage.m_clsCallId.Parse(m_strCallId, 0);
		
		// Contact
		clsContact = CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		
		if(clsContact==null){
			return null;
		}
		
		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if(clsMessage.m_clsContactList == null)
			return null;
		
		clsMessage.m_clsContactList.add(clsContact);
				
		return clsMessage;
	}
	
	/**
	 * Same as the overload above, except that ACK has no special case: the CSeq is always
	 * m_iLocalSeq.
	 */
	CSipMessage CreateMessage(CSipStackSetup clsSetup, CSipDialog clsDialog, String strMethod, boolean bIncreaseSeq, boolean bNewBranch){
		CSipMessage clsMessage;
		CSipVia  	clsVia;
		CSipFrom	clsContact;
		clsMessage = new CSipMessage();
		if(clsMessage == null)
			return null;
		
		// request line
		clsMessage.m_strSipMethod = strMethod;
		clsMessage.m_strSipVersion = "SIP/2.0";		
		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strRemoteId, clsSetup.m_strSipDomain);
		if(clsMessage.m_clsReqUri == null){
			return null;
		}
		
		// CSeq
		if(bIncreaseSeq)
			m_iLocalSeq++;
		
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, strMethod);
		if(clsMessage.m_clsCSeq == null){
			return null;
		}
		
		// Via
		if(bNewBranch){
		    clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		}else{
		    clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort, m_strBranch);
		}
		if(clsVia == null){
			return null;
		}
		
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if(clsMessage.m_clsViaList == null){
			return null;
		}
		clsMessage.m_clsViaList.add(clsVia);
		
		// From
		clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, m_strLocalId, clsSetup.m_strSipDomain, m_strLocalTag);
		if(clsMessage.m_clsFrom == null)
		   return null;
		
		// To
		clsMessage.m_clsTo = CSipFrom.Create("sip", null, m_strRemoteId, clsSetup.m_strSipDomain, m_strRemoteTag);
		if(clsMessage.m_clsTo == null)
		   return null;

		// Call-ID
		clsMessage.m_clsCallId = new CSipCallId();
		if(clsMessage.m_clsCallId==null){
			return null;
		}			
		clsMessage.m_clsCallId.Parse(m_strCallId, 0);
		
		// Contact
		clsContact = CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		
		if(clsContact==null){
			return null;
		}
		
		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if(clsMessage.m_clsContactList == null)
			return null;
		
		clsMessage.m_clsContactList.add(clsContact);
				
		return clsMessage;
	}
    
	/**
	 * REFER for a blind transfer, with a new CSeq and branch. Refer-To names strReferTo and
	 * Referred-By names our user id, both as sip URIs at the configured domain and server port.
	 */
	CSipMessage CreateReferMessage(CSipStackSetup clsSetup, String strReferTo){
		CSipMessage clsMessage;
		CSipFrom clsFrom;
		
		clsMessage = CreateMessage(clsSetup, "REFER", true, true);
		if(clsMessage == null)
			return null;
		// creating referto message
	
		clsFrom = CSipFrom.Create("sip", strReferTo, clsSetup.m_strSipDomain, clsSetup.m_iSipServerPort);
		if(clsFrom == null)
			return null;
		
		clsMessage.m_strReferTo = clsFrom.toString();

		clsFrom = CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strSipDomain, clsSetup.m_iSipServerPort);
		if(clsFrom == null)
			return null;	
		
		clsMessage.m_strReferredBy = clsFrom.toString();
		
		return clsMessage;
	}
    
	/**
	 * REFER for an attended transfer. Refer-To points at the other dialog's remote user and
	 * carries a Replaces header parameter that identifies that dialog by its Call-ID and tags.
	 */
	CSipMessage CreateReferMessage(CSipStackSetup clsSetup, CSipDialog clsDialog){
		CSipMessage clsMessage;
		CSipFrom clsFrom;
		
		clsMessage = CreateMessage(clsSetup, "REFER", true, true);
		if(clsMessage == null)
			return null;
		
		// creating referto message
		
		clsFrom = CSipFrom.Create("sip", clsDialog.m_strRemoteId, clsSetup.m_strSipDomain, clsSetup.m_iSipServerPort);
		if(clsFrom == null)
			return null;

		StringBuffer clsReplaces = new StringBuffer();
		if(clsReplaces == null) return null;

		// The Replaces value is percent-encoded because it sits inside a URI header parameter: %3B
		// is ';' and %3D is '='. The to-tag is the other dialog's remote tag (the transfer target's)
		// and the from-tag its local tag.
		clsReplaces.append(clsDialog.m_strCallId);
		clsReplaces.append("%3Bto-tag%3D");
		clsReplaces.append(clsDialog.m_strRemoteTag);
		clsReplaces.append("%3Bfrom-tag%3D");
		clsReplaces.append(clsDialog.m_strLocalTag);
		
		// The Replaces value sits as a header parameter on the Refer-To URI and is not a header of
		// the REFER itself.
		clsFrom.m_clsUri.AddHeaderParameter("Replaces", clsReplaces.toString());
		
		clsMessage.m_strReferTo = clsFrom.toString();

		clsFrom = CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strSipDomain, clsSetup.m_iSipServerPort);
		if(clsFrom == null)
			return null;	
		
		clsMessage.m_strReferredBy = clsFrom.toString();
		
		return clsMessage;
	}
	
	/*
	 * Notes Parameters 
	 *		When iStatusCode is 200 the Subscription-State header value is terminated
	 *		Otherwise the Subscription-State header value is active
	 */
	CSipMessage CreateNotifyMessage(CSipStackSetup clsSetup, int iStatusCode){
		CSipMessage clsMessage;
		CSipStatusLine clsStatusLine;
		String strBody;
		
		clsMessage = CreateMessage(clsSetup, "NOTIFY", true, true);
		if(clsMessage == null)
			return null;
		
		// body
		clsStatusLine = CSipStatusLine.Create(iStatusCode);
		if(clsStatusLine == null)
			return null;
		
		strBody = clsStatusLine.toString();
		if(strBody == null)
			return null;
				
		// event
		if(!clsMessage.AddHeader("Event", "refer")){
			return null;
		}
		
		// subscription state
		if(iStatusCode == 200){ // terminated
			if(!clsMessage.AddHeader("Subscription-State", "terminated")){
				return null;
			}
		}else{ // other case
			if(!clsMessage.AddHeader("Subscription-State", "active")){
				return null;
			}
		}	
				
		// content type
		clsMessage.m_clsContentType = CSipContentType.Create("message", "sipfrag");
		if(clsMessage.m_clsContentType == null)
			return null;
		
		// The sipfrag content type carries version=2.0.
		clsMessage.m_clsContentType.AddParameter("version", "2.0");
	
		clsMessage.m_iContentLength = strBody.length();
		clsMessage.m_strBody = strBody;
		
		return clsMessage;
	}
	
	/**
	 * True when SRTP is on in either direction.
	 */
	boolean IsSrtp(){
		return m_bSendSrtp || m_bRecvSrtp;
	}
	
	static String CreateSrtpKey(){
		SecureRandom clsRand;
		clsRand = new SecureRandom();
		
		// 30 random bytes: the 16-byte master key and the 14-byte master salt.
		byte[] arrKey = new byte[30];
		clsRand.nextBytes(arrKey);
	
		// NO_WRAP keeps the 30 bytes as one 40-character Base64 string with no line break, ready
		// to be placed in the SDP.
		return android.util.Base64.encodeToString(arrKey, android.util.Base64.NO_WRAP);
	}

}
