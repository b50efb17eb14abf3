/*
 * Tracks at most two SIP calls, each held in a numbered slot (0 or 1) whose Call-ID string keys a
 * dialog object in a map, and drives them from two sides. The application calls StartCall,
 * AcceptCall, StopCall and the other slot-indexed methods, which build requests or responses, send
 * them through the stack and return small integer codes. The stack feeds received traffic into
 * RecvRequest and RecvResponse, which update the same slots and dialogs and report progress
 * through the dialog callback. DeleteCall is the single place that closes a call's RTP session and
 * frees its slot, and CreateRtp hands out local ports from a rotating range.
 */
package com.prinelio.sipstack;

import com.prinelio.sdpparser.CSdp;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipParameter;
import com.prinelio.sipparser.CSipReason;
import com.prinelio.sipparser.CSipStatusLine;
import com.prinelio.sipparser.CSipUtility;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * The constructor registers this object as the stack's callback, so RecvRequest and RecvResponse
 * run for every received message. Only StartCall and RecvRequest take mCallLock, and CreateRtp is
 * synchronized on the instance; the other methods read and change the slots without a lock.
 */
public class CSipDialogManager implements ISipStackCallBack
{
	static public final int ERROR_CALL_1 = 1;		//	Not Login
	static public final int ERROR_CALL_2 = 2;		//	Not Connected
	static public final int ERROR_CALL_3 = 3;		//	Internal error
	static public final int ERROR_CALL_4 = 4;		//	Out of memory
	static public final int ERROR_CALL_5 = 5;		//	Create Rtp Error
	static public final int ERROR_CALL_6 = 6;		// Too many local calls

	/**
	 * Returned by StartCall when CreateInviteMessage yields null.
	 */
	static public final int ERROR_CALL_7 = 6;

	/**
	 * Both ERROR_VALIDCALLID codes come from CheckValidCallId and are passed straight back by the
	 * slot-indexed public methods: 11 for an index outside 0..1, 12 for an index whose slot holds
	 * no call.
	 */
	static public final int ERROR_VALIDCALLID_1 = 11;		//	iCallId is out of range.
	static public final int ERROR_VALIDCALLID_2 = 12;		//	iCallId is invalid.

	/**
	 * Maps a call's Call-ID header text to its dialog. An entry exists only while a slot in
	 * m_arrCall holds the same key, because both are set together and both are cleared together,
	 * in DeleteCall or in StartCall's takeover.
	 */
	private HashMap<String, CSipDialog> m_clsMap = new HashMap<String,CSipDialog>();
	/**
	 * Slot table. Index i is the call number that the application and the callbacks use, and the
	 * value is that call's Call-ID, null when free. The fixed length 2 matches the hard-coded
	 * bounds in StartCall, GetCallId, CheckValidCallId and StopCallAll, so all of them must change
	 * together.
	 */
	private String[] m_arrCall = new String[2];
	/**
	 * Wall-clock milliseconds when each slot was filled, 0 when free; StartCall uses it to decide
	 * whether a still-occupied slot may be taken over.
	 */
	private long[] m_lCall = new long [2];

	/**
	 * Shared by StartCall and RecvRequest so that an outgoing call and an incoming INVITE cannot
	 * pick the same free slot at the same moment.
	 */
	private Object mCallLock = new Object();

	/**
	 * Application listener set through SetCallBack. Most paths test it for null before notifying,
	 * so events are dropped until it is set.
	 */
	private ISipDialogCallBack m_clsCallBack;

	/**
	 * Local RTP port range and the next port CreateRtp tries first. The defaults 4000..4100 hold
	 * until SetRtpPortRange accepts the values from the setup. After each successful allocation
	 * CreateRtp keeps m_iPort within [m_iStartPort, m_iEndPort) by wrapping it.
	 */
	private int m_iStartPort = 4000;
   	private int m_iEndPort = 4100;
   	private int m_iPort = m_iStartPort;

   	private CSipStack m_clsSipStack;
   	/**
   	 * Same setup object as the stack's, copied in the constructor. It supplies the user id,
   	 * domain, server address, local IP, SRTP mode, DTMF type and charset used by every message
   	 * built here.
   	 */
   	public CSipStackSetup m_clsSetup;

	/**
	 * Needs a non-null stack. With null, no callback is registered and m_clsSetup stays null, so
	 * any later method that reads the setup or the stack throws NullPointerException.
	 */
	CSipDialogManager( CSipStack clsSipStack )
	{
	    m_clsSipStack = clsSipStack;
		if ( m_clsSipStack != null )
		{
			m_clsSipStack.AddCallBack(this);
			m_clsSetup = m_clsSipStack.m_clsSetup;
			SetRtpPortRange( m_clsSetup.m_iRtpStartPort, m_clsSetup.m_iRtpEndPort );
		}
	}

	/**
	 * Strips punctuation by running String.replaceAll once per pattern, so the entries are regular
	 * expressions and the backslashes escape metacharacters. Characters not listed, such as
	 * letters, digits, '-', '+', '#' and '*', pass through. For example "a.b@c" becomes "abc". The
	 * leading empty pattern matches only empty positions and changes nothing. A null argument
	 * throws NullPointerException at the length call.
	 */
	public static String getSTRFliter(String str){
		String imsi ="";
		int length = str.length();
		// Removes punctuation characters from the string.
		String[] filter_word={"","\\.","\\?","\\/","\\~","\\!","\\@","\\$","\\%","\\^","\\&","\\(","\\)","\\_","\\=","\\|","\\\\","\\}","\\]","\\{","\\[","\\\"","\\'","\\:","\\;","\\<","\\,","\\>","\\.","\\?","\\/"};
		for(int i=0; i<filter_word.length; i++) {
			imsi=str.replaceAll(filter_word[i], "");
			str = imsi;
		}
		return str;
	}

	  /**
	   * Places an outgoing call in slot iCallId and sends its INVITE. A result of 0 means the
	   * INVITE was handed to the stack. Otherwise it returns 1 when not registered, 2 for an index
	   * of 2 or more, 6 when the slot is busy or no INVITE could be built, and 5 when no RTP port
	   * opened. iNotifyCallId names another slot whose dialog sends a NOTIFY for each INVITE
	   * response of this call, or -1 for none.
	   */
	  public int StartCall(int iCallId, String strCallee, int iNotifyCallId, boolean bConference)
	  {
	    synchronized (this.mCallLock)
	    {
	      int iResult ;
	      if (this.m_clsSipStack.m_clsSipLog != null) {
	        this.m_clsSipStack.m_clsSipLog.DebugLog("StartCall iCallId  (" + iCallId + ")");
	      }
	      if (this.m_clsSipStack.m_clsSipLog != null) {
	        this.m_clsSipStack.m_clsSipLog.DebugLog("StartCall iNotifyCallId  (" + iNotifyCallId + ")");
	      }
	      if (!this.m_clsSipStack.m_clsRegisterManager.IsLogin())
	      {
	        iResult = ERROR_CALL_1;
	      }
	      else if (iCallId >= 2)
	      {
	        iResult = 2;
	      }
	      else
	      {
	    	  // The dialed string loses its punctuation before it becomes the dialog's remote id,
	    	  // so "100.200" dials "100200".
	    	  String strFliter = getSTRFliter(strCallee);

	    	  if ((this.m_arrCall[iCallId] != null) && (this.m_arrCall[iCallId].length() > 0))
		      {
		        // A call still in the slot is only replaced once it is older than 3 seconds
		        if ((this.m_lCall[iCallId] == 0L) || (new Date().getTime() - this.m_lCall[iCallId] <= 3000L))
		        {
		          // For a slot filled at time 10,000 ms, a StartCall at 12,500 sees 2,500 ≤ 3,000
		          // and returns 6. One at 13,001 closes the old call's RTP and drops its dialog
		          // without sending any SIP message to the old peer.
		          iResult = ERROR_CALL_6;
		          return iResult;
		        }
		        if (this.m_clsSipStack.m_clsSipLog != null) {
		          this.m_clsSipStack.m_clsSipLog.DebugLog("StartCall remove iCallId  (" + iCallId + ")");
		        }
		        if (this.m_clsSipStack.m_clsRtpFactory != null)
		        {
		          if (this.m_clsSipStack.m_clsSipLog != null) {
		            this.m_clsSipStack.m_clsSipLog.DebugLog("StartCall if (m_clsSipStack.m_clsRtpFactory != null)  (" + iNotifyCallId + ")");
		          }
		          // Closing the old session releases its port before CreateRtp below may pick a
		          // port for the new call.
		          CSipDialog clsOldDialog = this.m_clsMap.get(this.m_arrCall[iCallId]);
		          this.m_clsSipStack.m_clsRtpFactory.Close(clsOldDialog.m_clsRtp);
		        }
		        this.m_clsMap.remove(this.m_arrCall[iCallId]);
		        this.m_arrCall[iCallId] = null;
		      }
		        CSipDialog clsDialog = new CSipDialog();
		        if (clsDialog == null)
		        {
		          iResult = ERROR_CALL_4;
		        }
		        else
		        {
		          clsDialog.m_strLocalId = this.m_clsSetup.m_strUserId;
		          clsDialog.m_strRemoteId = strFliter;
		          clsDialog.m_iNotifyCallId = iNotifyCallId;
		          // With an RTP factory, a local port is opened now so that the dialog carries a
		          // real port before the INVITE is built. Without a factory the fixed port 4000 is
		          // used, whatever the configured range, and no media session exists.
		          if (this.m_clsSipStack.m_clsRtpFactory != null)
		          {
		            if (!CreateRtp(clsDialog))
		            {
		              iResult = ERROR_CALL_5;
		              return iResult;
		            }

		          }
		          else
		          {
		            clsDialog.m_iLocalRtpPort = 4000;
		          }
		          // Only this call passes bConference to the INVITE builder. HoldCall and
		          // ResumeCall use the overload without it, after setting m_bConference on the
		          // dialog.
		          CSipMessage clsMessage = clsDialog.CreateInviteMessage(this.m_clsSetup, bConference);
		          if (clsMessage == null)
		          {
		            iResult = ERROR_CALL_7;
		          }
		          else
		          {
		            String strKey = GetKey(clsMessage);
		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("StartCall CreateInviteMessage  (" + strKey + ")");
		            }
		            // The dialog is registered before SendMessage so that a quick 100 or 180,
		            // handled in RecvResponse, can already find the call by this Call-ID.
		            this.m_clsMap.put(strKey, clsDialog);
		            this.m_arrCall[iCallId] = strKey;
		            this.m_lCall[iCallId] = new Date().getTime();

		            this.m_clsSipStack.SendMessage(clsMessage);
		            // SRTP sending is switched on only after the INVITE goes out, and only if the
		            // dialog ended up with a send key. The setup's m_strSRTPMode picks the cipher
		            // and is compared without case, so "aria" also selects ARIA; any other mode
		            // uses EnableSRTPSend.
		            if ((clsDialog.m_strSrtpSendKey != null) && (this.m_clsSipStack.m_clsRtpFactory != null))
		            {
		              if (this.m_clsSetup.m_strSRTPMode.equalsIgnoreCase("ARIA")) {
		                this.m_clsSipStack.m_clsRtpFactory.EnableARIASend(clsDialog.m_clsRtp, clsDialog.m_strSrtpSendKey);
		              } else {
		                this.m_clsSipStack.m_clsRtpFactory.EnableSRTPSend(clsDialog.m_clsRtp, clsDialog.m_strSrtpSendKey);
		              }
		            }
		            iResult = 0;
		          }
		        }
		      }

				return iResult;
	    }

	  }


	/**
	 * Ends the call in a slot according to the dialog's status code. An established call (200)
	 * gets a BYE, an outgoing call still in 1xx gets a CANCEL, and an incoming call still ringing
	 * gets 603 and is deleted at once. After a BYE or CANCEL the slot stays filled until
	 * RecvResponse clears it on the BYE's response or the INVITE's final response. Returns 0, 1
	 * when the slot's key has no dialog, 2 when a status-0 call was dropped, or 11/12.
	 */
	public int StopCall( int iCallId )
	{
	      int iResult = CheckValidCallId( iCallId );
	      // An empty slot still produces StopCall(iCallId, 603) on the callback and a DeleteCall
	      // that only resets the already-empty slot; the 12 is returned unchanged.
	      if (iResult == ERROR_VALIDCALLID_2)
	      {
	        if (this.m_clsCallBack != null) {
	          this.m_clsCallBack.StopCall(iCallId, 603);
	        }
	        DeleteCall(iCallId);
	      }
	      if (iResult == 0 )
	      {
		        CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
		        if (clsDialog == null)
		        {
		          iResult = 1;
		        }
		        else
		        {
		          if ( clsDialog.m_iStatusCode == 200 )
		          {
		            CSipMessage clsBye = clsDialog.CreateMessage( this.m_clsSetup, "BYE", true, true );
		            this.m_clsSipStack.SendMessage( clsBye );
		          }
		          else if (clsDialog.m_iStatusCode < 100 || clsDialog.m_iStatusCode >= 200 )
		          {
		            // Other final statuses, such as a 488 or 491 recorded by RecvResponse, fall
		            // through here with nothing sent and a result of 0. Only status 0, a call that
		            // has seen no response, is deleted and reported as 2.
		            if (clsDialog.m_iStatusCode == 0)
		            {
		              DeleteCall(iCallId);
		              iResult = 2;
		              return iResult;
		            }

		          }
		          else if (clsDialog.m_clsInviteMessage == null)
		          {
		            // A null stored INVITE means this side sent the INVITE, so the pending
		            // transaction is cancelled. With a stored INVITE the call is incoming and is
		            // refused with 603.
		            CSipMessage clsCancel = clsDialog.CreateMessage( this.m_clsSetup, "CANCEL", false, false );
		            this.m_clsSipStack.SendMessage( clsCancel );
		          }
		          else
		          {
		            CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 603, clsDialog.m_strLocalTag );
		            this.m_clsSipStack.SendMessage( clsResponse );
		            if (this.m_clsCallBack != null) {
		              this.m_clsCallBack.PageStateNotify( true );
		            }
		            if (this.m_clsCallBack != null) {
		              this.m_clsCallBack.StopCall(iCallId, 603);
		            }
		            DeleteCall(iCallId);
		          }
		          iResult = 0;
		        }
		  }
		  return iResult;
	}


	/**
	 * Returns the Call-ID string of slot iCallId, or null when the slot is free. The index is not
	 * range-checked, so a value outside 0..1 throws ArrayIndexOutOfBoundsException.
	 */
	public String GetCallId(int iCallId)
	{
		return this.m_arrCall[iCallId];
	}

	/**
	 * Answers a ringing incoming call. It opens the RTP session, builds a 200 OK carrying an SDP
	 * answer from CreateSdp, starts playout and sending, and then notifies EstablishedCall and the
	 * media direction. Returns 0, 1 for no dialog, 5 when no RTP port opened (a 500 goes to the
	 * caller first), 6 when the slot holds a call without a stored INVITE, or 11/12.
	 */
	public int AcceptCall(int iCallId)
	{
	     int iResult = CheckValidCallId( iCallId );
	      if (iResult == 0 )
	      {
		        CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
		        if (clsDialog == null)
		        {
		          if (this.m_clsSipStack.m_clsSipLog != null) {
		            this.m_clsSipStack.m_clsSipLog.DebugLog("AcceptCall Error 1");
		          }
		          iResult = 1;
		        }
		        else
		        {
		          if (this.m_clsSipStack.m_clsRtpFactory != null)
		          {
		            if (!CreateRtp(clsDialog))
		            {
		              if ((clsDialog != null) && (clsDialog.m_clsInviteMessage != null))
		              {
		                CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse(500, clsDialog.m_strLocalTag);
		                this.m_clsSipStack.SendMessage(clsResponse);
		              }
		              iResult = ERROR_CALL_5;
		              return iResult;
		            }

		          }
		          else
		          {
		            clsDialog.m_iLocalRtpPort = 4000;
		          }
		          if (this.m_clsSipStack.m_clsSipLog != null) {
		            this.m_clsSipStack.m_clsSipLog.DebugLog("AcceptCall 200 _OK");
		          }
		          // The status becomes 200 before the 200 OK is sent. From then on StopCall sends
		          // a BYE for this slot, and DenyCall and ForwardCall return 2.
		          clsDialog.m_iStatusCode = 200;
		          if (clsDialog.m_clsInviteMessage == null)
		          {
		            if (m_clsSipStack.m_clsSipLog != null) {
		              m_clsSipStack.m_clsSipLog.DebugLog("AcceptCall m_clsInviteMessage == null");
		            }
		            iResult = 6;
		          }
		          else
		          {
		                  CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 200, clsDialog.m_strLocalTag );
		                  // CreateSdp runs before playout and sending start because it may enable
		                  // SRTP on the session and generate the send key that goes into the SDP.
		                  CSdp clsSdp = CreateSdp( clsDialog );
		                  if (this.m_clsSipStack.m_clsRtpFactory != null)
		                  {
		                    if (this.m_clsSipStack.m_clsSipLog != null) {
		                      this.m_clsSipStack.m_clsSipLog.DebugLog("SDP StartSend");
		                    }
		                    this.m_clsSipStack.m_clsRtpFactory.StartPlayout( clsDialog.m_clsRtp );

		                    // When the remote SDP gave no address, media is sent to the configured
		                    // SIP server address instead, using the port and codec taken from the
		                    // dialog.
		                    if ( clsDialog.m_strRemoteIp == null )
		                    {
		                      if (this.m_clsSipStack.m_clsSipLog != null) {
		                        this.m_clsSipStack.m_clsSipLog.DebugLog("SDP StartSend m_strSipServerIp = " + this.m_clsSetup.m_strSipServerIp);
		                      }
		                      if (this.m_clsSipStack.m_clsSipLog != null) {
		                        this.m_clsSipStack.m_clsSipLog.DebugLog("SDP StartSend m_iRemoteRtpPort = " + clsDialog.m_iRemoteRtpPort);
		                      }
		                      if (this.m_clsSipStack.m_clsSipLog != null) {
		                        this.m_clsSipStack.m_clsSipLog.DebugLog("SDP StartSend m_iCodec = " + clsDialog.m_iCodec);
		                      }
		                      this.m_clsSipStack.m_clsRtpFactory.StartSend( clsDialog.m_clsRtp, this.m_clsSetup.m_strSipServerIp, clsDialog.m_iRemoteRtpPort, clsDialog.m_iCodec );
		                    }
		                    else
		                    {
		                      if (this.m_clsSipStack.m_clsSipLog != null) {
		                        this.m_clsSipStack.m_clsSipLog.DebugLog("SDP StartSend m_strRemoteIp = " + clsDialog.m_strRemoteIp);
		                      }
		                      if (this.m_clsSipStack.m_clsSipLog != null) {
		                        this.m_clsSipStack.m_clsSipLog.DebugLog("SDP StartSend m_strRemoteIp = " + clsDialog.m_iRemoteRtpPort);
		                      }
		                      if (this.m_clsSipStack.m_clsSipLog != null) {
		                        this.m_clsSipStack.m_clsSipLog.DebugLog("SDP StartSend m_strRemoteIp = " + clsDialog.m_iCodec);
		                      }
		                      this.m_clsSipStack.m_clsRtpFactory.StartSend( clsDialog.m_clsRtp, clsDialog.m_strRemoteIp, clsDialog.m_iRemoteRtpPort, clsDialog.m_iCodec );
		                    }
		                  }
		                  // Content-Length is taken from the body's String length, which is its
		                  // character count.
		                  clsResponse.m_clsContentType = CSipContentType.Create( "application", "sdp" );
		                  clsResponse.m_strBody = clsSdp.toString();
		                  clsResponse.m_iContentLength = clsResponse.m_strBody.length();
		                  this.m_clsSipStack.SendMessage( clsResponse );
		                  if (this.m_clsSipStack.m_clsSipLog != null) {
		                    this.m_clsSipStack.m_clsSipLog.DebugLog("AcceptCall send");
		                  }
		                  if (this.m_clsCallBack != null) {
		                    // The identity passed here comes from GetPAssertedId: it is
		                    // URL-decoded, and it is null when the dialog has none or decoding
		                    // fails.
		                    this.m_clsCallBack.EstablishedCall( iCallId, GetPAssertedId( iCallId ), clsDialog.m_strRemoteId, 200, false );
		                  }
		                  SendMediaEvent( iCallId, clsDialog );
		            iResult = 0;
		          }
		        }
		  }
		  return iResult;
	}
	/**
	 * Rejects a ringing incoming call with a final response and frees its slot. A request for 488
	 * or 491 is sent as 486 and reported to the callback as 487. Any other code is sent and
	 * reported as given, so DenyCall(0, 480) sends 480 and calls StopCall(0, 480). Returns 0, 1
	 * for no dialog, 2 when already answered, 3 for a call without a stored INVITE, 4 when no
	 * response could be built, or 11/12.
	 */
	public int DenyCall( int iCallId, int iStatusCode )
	{	int iResult = CheckValidCallId( iCallId );
	      if (iResult == 0 )
	      {
		        CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
		        if (clsDialog == null)
		        {
		          iResult = 1;
		        }
		        else if ( clsDialog.m_iStatusCode == 200 )
		        {
		            iResult = 2;
		          }
		          else
		          {
		            if ( clsDialog.m_clsInviteMessage == null )
		            {
		              iResult = 3;
		            }
		            else
		            {
		              CSipMessage clsResponse;
		              if ( ( iStatusCode == 488 ) || ( iStatusCode == 491 ) )
		              {
		                clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 486, clsDialog.m_strLocalTag );
		              }
		              else
		              {
		                clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( iStatusCode, clsDialog.m_strLocalTag );
		              }
		              if (clsResponse == null)
		              {
		                iResult = 4;
		              }
		              else
		              {
		                this.m_clsSipStack.SendMessage( clsResponse );
		                if ( ( iStatusCode == 488 ) || ( iStatusCode == 491 ) )
		                {
		                  if (this.m_clsCallBack != null) {
		                    this.m_clsCallBack.StopCall(iCallId, 487);
		                  }
		                }
		                else if (this.m_clsCallBack != null) {
		                  this.m_clsCallBack.StopCall(iCallId, iStatusCode);
		                }
		                DeleteCall( iCallId );
		                iResult = 0;
		              }
		            }
		          }
		   }
			  return iResult;



	}

	/**
	 * Redirects a ringing incoming call with a 302 whose single Contact has scheme sip, user
	 * strCallee, the configured SIP domain and the server port. It then reports 302 to the
	 * callback and frees the slot. Returns 1 for no dialog, 2 when already answered, 3 for a call
	 * without a stored INVITE, 4 when no response was built, 5 when no Contact was built, or
	 * 11/12.
	 */
	public int ForwardCall( int iCallId, String strCallee )
	{     int iResult = CheckValidCallId( iCallId );
	      if (iResult == 0)
	      {
	        CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
	        if (clsDialog == null)
	        {
	          iResult = 1;
	        }
	        else if ( clsDialog.m_iStatusCode == 200 )
	        {
	            iResult = 2;
	          }
	          else
	          {
	            if ( clsDialog.m_clsInviteMessage == null )
	            {
	              iResult = 3;
	            }
	            else
	            {
	              CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 302, clsDialog.m_strLocalTag );
	              if (clsResponse == null)
	              {
	                iResult = 4;
	              }
	              else
	              {
	                CSipFrom clsContact = CSipFrom.Create( "sip", strCallee, this.m_clsSetup.m_strSipDomain, this.m_clsSetup.m_iSipServerPort );
	                if (clsContact == null)
	                {
	                  iResult = 5;
	                }
	                else
	                {
	                  clsResponse.m_clsContactList = new Vector<CSipFrom>();
	                  if ( clsResponse.m_clsContactList == null )
	                  {
	                    iResult = 6;
	                  }
	                  else
	                  {
	                    clsResponse.m_clsContactList.add( clsContact );
	                    this.m_clsSipStack.SendMessage( clsResponse );
	                    if (this.m_clsCallBack != null) {
	                      this.m_clsCallBack.StopCall(iCallId, 302);
	                    }
	                    DeleteCall( iCallId );
	                    iResult = 0;
	                  }
	                }
	              }
	            }
	          }
	       }
		  return iResult;

	}

	/**
	 * Puts an established call on hold by setting the local direction to sendonly and sending a
	 * re-INVITE. MediaLocalHold comes later, from SendMediaEvent, when RecvResponse handles the
	 * re-INVITE's 200. SetCallBack must have been called first, since GetConferenceMode is called
	 * on the callback directly. Returns 1 for no dialog and 2 when not connected.
	 */
	public int HoldCall( int iCallId )
	{     int iResult = CheckValidCallId( iCallId );
	      if (iResult == 0)
	      {
	        CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
	        if (clsDialog == null)
	        {
	          iResult = 1;
	        }
	        else if ( clsDialog.IsConnected() == false )
	        {
	          iResult = 2;
	        }
	        else
	        {
	          clsDialog.m_bConference = this.m_clsCallBack.GetConferenceMode();
	          if (this.m_clsSipStack.m_clsSipLog != null) {
	            this.m_clsSipStack.m_clsSipLog.DebugLog("HoldCall GetConferenceMode =" + clsDialog.m_bConference);
	          }
	          clsDialog.m_strLocalDirection = "sendonly";
	          CSipMessage clsInvite = clsDialog.CreateInviteMessage(this.m_clsSetup);
	          this.m_clsSipStack.SendMessage( clsInvite );
	          iResult = 0;
	        }
	      }
	      return iResult;
	}

	  /**
	   * Reverses HoldCall by setting the direction back to sendrecv and sending a re-INVITE. It
	   * returns 3 without sending when the direction already is sendrecv. Any other direction,
	   * including recvonly or inactive, is overwritten.
	   */
	  public int ResumeCall(int iCallId)
	  {
	    int iResult = CheckValidCallId(iCallId);
	    if (iResult == 0)
	    {
	      CSipDialog clsDialog = this.m_clsMap.get(this.m_arrCall[iCallId]);
	      if (clsDialog == null)
	      {
	        iResult = 1;
	      }
	      else if (clsDialog.IsConnected() == false)
	      {
	        iResult = 2;
	      }
	      else if (clsDialog.m_strLocalDirection.equals("sendrecv"))
	      {
	        iResult = 3;
	      }
	      else
	      {
	        clsDialog.m_strLocalDirection = "sendrecv";
	        CSipMessage clsInvite = clsDialog.CreateInviteMessage(this.m_clsSetup);
	        this.m_clsSipStack.SendMessage(clsInvite);
	        iResult = 0;
	      }
	    }
	    return iResult;
	  }


	/**
	 * Sends digits by the method set in the setup's m_eDtmfType. With an RTP session, in-band and
	 * RFC 2833 go through the RTP factory, where the boolean selects RFC 2833; they return 0 on
	 * success and 3 or 4 on failure. Any other type, or a call without a session, falls back to
	 * SIP INFO.
	 */
	public int SendDtmf( int iCallId, String strDtmf )
	{
	   int iResult = CheckValidCallId( iCallId );
	      if (iResult == 0)
	      {
	        CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
	        if (clsDialog == null)
	        {
	          iResult = 1;
	        }
	        else
	        {
	          if (this.m_clsSipStack.m_clsSipLog != null) {
	            this.m_clsSipStack.m_clsSipLog.DebugLog("DtmfType=" + this.m_clsSetup.m_eDtmfType.toString() + ", strDtmf=" + strDtmf);
	          }
	          if ( ( this.m_clsSipStack.m_clsRtpFactory != null ) && ( clsDialog.m_clsRtp != null ) )
	          {
	            if (this.m_clsSetup.m_eDtmfType == EDtmfType.E_IN_BAND)
	            {
	              if (this.m_clsSipStack.m_clsRtpFactory.SendDtmf( clsDialog.m_clsRtp, strDtmf, false )) {
	                return 0;
	              }
	              return 3;
	            }
	            if (this.m_clsSetup.m_eDtmfType == EDtmfType.E_RFC_2833)
	            {
	              if (this.m_clsSipStack.m_clsRtpFactory.SendDtmf( clsDialog.m_clsRtp, strDtmf, true))
	              {
	                return 0;
	              }
	              return 4;
	            }
	          }

	            // Otherwise the digits are sent one by one as SIP INFO messages
	            if (this.m_clsSipStack.m_clsSipLog != null) {
	              this.m_clsSipStack.m_clsSipLog.DebugLog("INFO SendDTMF Length = " + strDtmf.length());
	            }
	            // Sends one INFO per character: "12#" sends three INFO requests with bodies
	            // Signal=1, Signal=2 and Signal=#, each with Duration=160. An empty string sends
	            // nothing and returns 0. If a message cannot be built, 5 is returned after the
	            // earlier digits have already gone out.
	            for (int i = 0; i < strDtmf.length(); i++)
	            {
	              CSipMessage clsMessage = clsDialog.CreateMessage( this.m_clsSetup, clsDialog, "INFO", true, true );
	              if (clsMessage == null)
	              {
	                iResult = 5;
	               return iResult;
	              }

	              clsMessage.m_clsContentType = CSipContentType.Create( "application", "dtmf-relay" );
	              clsMessage.m_strBody =  "Signal=" + strDtmf.charAt(i) + "\r\nDuration=160" ;
	              clsMessage.m_iContentLength = clsMessage.m_strBody.length();
	              this.m_clsSipStack.SendMessage( clsMessage );
	            }
	            return 0;
	        }
	            }
		  return iResult;


	}

	/**
	 * Forwards voice-activity settings to the call's RTP session. The checks run in order: no
	 * dialog gives 1, not connected 2, no factory or session 4, factory refusal 3, and success 0.
	 */
	public int SetVADStatus( int iCallId, boolean bEnable, int iMode, boolean bDisableDTX )
	{
	     int iResult = CheckValidCallId( iCallId );
	      if (iResult == 0)
	      {
	        CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
	        if (clsDialog == null)
	        {
	          iResult = 1;
	        }
	        else if (clsDialog.IsConnected() == false)
	        {
	          iResult = 2;
	        }
	        else if ( ( this.m_clsSipStack.m_clsRtpFactory == null ) || ( clsDialog.m_clsRtp == null ) )
	        {
	          iResult = 4;
	        }
	        else if (!this.m_clsSipStack.m_clsRtpFactory.SetVADStatus( clsDialog.m_clsRtp, bEnable, iMode, bDisableDTX ))
	        {
	          iResult = 3;
	        }
	        else
	        {
	          iResult = 0;
	        }
	              }
		  return iResult;

	}

	  /**
	   * Uses the same checks and codes as SetVADStatus, applied to the RTP session's conference
	   * settings.
	   */
	  public int SetConferenceStatus(int iCallId, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel)
	  {
	    int iResult = CheckValidCallId(iCallId);
	    if (iResult == 0)
	    {
	      CSipDialog clsDialog = this.m_clsMap.get(this.m_arrCall[iCallId]);
	      if (clsDialog == null)
	      {
	        iResult = 1;
	      }
	      else if (clsDialog.IsConnected() == false)
	      {
	        iResult = 2;
	      }
	      else if ((this.m_clsSipStack.m_clsRtpFactory == null) || (clsDialog.m_clsRtp == null))
	      {
	        iResult = 4;
	      }
	      else if (!this.m_clsSipStack.m_clsRtpFactory.SetConferenceStatus(clsDialog.m_clsRtp, bEnable, bIncludeCSRCs, bIncludeVoiceLevel))
	      {
	        iResult = 3;
	      }
	      else
	      {
	        iResult = 0;
	      }
	    }
	    return iResult;
	  }




	/**
	 * Blind transfer: sends a REFER built from strReferTo on the connected call. A result of 0
	 * only means SendMessage succeeded. The outcome arrives later, as a non-202 REFER response or
	 * a sipfrag NOTIFY, and both reach the callback's TransferCall. Returns 3 when SendMessage
	 * fails.
	 */
	public int TransferCall( int iCallId, String strReferTo )
	{
	     int iResult = CheckValidCallId( iCallId );
	      if (iResult == 0)
	      {
	        CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
	        if (clsDialog == null)
	        {
	          iResult = 1;
	        }
	        else if (clsDialog.IsConnected() == false)
	        {
	          iResult = 2;
	        }
	        else
	        {
	          CSipMessage clsRefer = clsDialog.CreateReferMessage( this.m_clsSetup, strReferTo );
	          if (this.m_clsSipStack.SendMessage( clsRefer ) == true)
	          {
	            iResult = 0;
	          }
	          else
	          {
	            iResult = 3;
	          }
	        }
	                }
		  return iResult;

	}

	  /**
	   * Attended transfer: sends, on call iCallId, a REFER built from the dialog in slot
	   * iTransferCallId. Both indexes go through CheckValidCallId, so an 11 or 12 can refer to
	   * either one. After that it returns 1 for no dialog, 2 when the first call is not connected,
	   * 3 for no dialog in the second slot, and 4 when sending fails. Only the first call has to
	   * be connected.
	   */
	  public int TransferCall(int iCallId, int iTransferCallId)
	  {
	    if (this.m_clsSipStack.m_clsSipLog != null) {
	      this.m_clsSipStack.m_clsSipLog.DebugLog("TransferCall iCallId (" + iCallId + ")  iTransferCallId (" + iTransferCallId + ")");
	    }
	    int iResult = CheckValidCallId(iCallId);
	    if (iResult != 0)
	    {
	      if (this.m_clsSipStack.m_clsSipLog != null) {
	        this.m_clsSipStack.m_clsSipLog.DebugLog("TransferCall if (iResult != 0)  iCallId = " + iCallId);
	      }
	    }
	    else
	    {
	      iResult = CheckValidCallId(iTransferCallId);
	      if (iResult != 0)
	      {
	        if (this.m_clsSipStack.m_clsSipLog != null) {
	          this.m_clsSipStack.m_clsSipLog.DebugLog("TransferCall if (iResult != 0)  iTransferCallId = " + iTransferCallId);
	        }
	      }
	      else
	      {
	        CSipDialog clsDialog = this.m_clsMap.get(this.m_arrCall[iCallId]);
	        if (clsDialog == null)
	        {
	          if (this.m_clsSipStack.m_clsSipLog != null) {
	            this.m_clsSipStack.m_clsSipLog.DebugLog("TransferCall if (clsDialog == null)");
	          }
	          iResult = 1;
	        }
	        else if (clsDialog.IsConnected() == false)
	        {
	          if (this.m_clsSipStack.m_clsSipLog != null) {
	            this.m_clsSipStack.m_clsSipLog.DebugLog("TransferCall if (clsDialog.IsConnected( ) == false)");
	          }
	          iResult = 2;
	        }
	        else
	        {
	          CSipDialog clsTransferDialog = this.m_clsMap.get(this.m_arrCall[iTransferCallId] );
	          if (clsTransferDialog == null)
	          {
	            if (this.m_clsSipStack.m_clsSipLog != null) {
	              this.m_clsSipStack.m_clsSipLog.DebugLog("TransferCall if (clsTransferDialog == null)");
	            }
	            iResult = 3;
	          }
	          else
	          {
	            CSipMessage clsRefer = clsDialog.CreateReferMessage(this.m_clsSetup, clsTransferDialog );
	            if (this.m_clsSipStack.SendMessage(clsRefer) == true)
	            {
	              if (this.m_clsSipStack.m_clsSipLog != null) {
	                this.m_clsSipStack.m_clsSipLog.DebugLog("TransferCall if (m_clsSipStack.SendMessage( clsRefer ) == true)");
	              }
	              iResult = 0;
	            }
	            else
	            {
	              if (this.m_clsSipStack.m_clsSipLog != null) {
	                this.m_clsSipStack.m_clsSipLog.DebugLog("TransferCall if (m_clsSipStack.SendMessage( clsRefer ) == false)");
	              }

	              iResult = 4;
	            }
	          }
	        }
	      }
	    }
	    return iResult;
	  }

	  /**
	   * Accepts the REFER that RecvRequest stored on the dialog by replying 202, then clears it so
	   * that a repeated call returns 3. Returns 1 for no dialog, 2 when not connected, 4 when no
	   * response was built, or 11/12.
	   */
	  public int AnswerTransferCall(int iCallId, int iStatusCode)
	  {
	    if (this.m_clsSipStack.m_clsSipLog != null) {
	      this.m_clsSipStack.m_clsSipLog.DebugLog("AnswerTransferCall iCallId (" + iCallId + ")  iStatusCode (" + iStatusCode + ")");
	    }
	    int iResult = CheckValidCallId(iCallId);
	    if (iResult == 0)
	    {
	      CSipDialog clsDialog = this.m_clsMap.get(this.m_arrCall[iCallId]);
	      if (clsDialog == null)
	      {
	        iResult = 1;
	      }
	      else if (!clsDialog.IsConnected())
	      {
	        iResult = 2;
	      }
	      else
	      {
	        if (clsDialog.m_clsReferMessage == null)
	        {
	          iResult = 3;
	        }
	        else
	        {
	          CSipMessage clsResponse = clsDialog.m_clsReferMessage.CreateResponse(202, clsDialog.m_strLocalTag);
	          if (clsResponse == null)
	          {
	            iResult = 4;
	          }
	          else
	          {
	            this.m_clsSipStack.SendMessage(clsResponse);
	            clsDialog.m_clsReferMessage = null;
	            iResult = 0;
	          }
	        }
	      }
	    }
	    return iResult;
	  }

	  /**
	   * Runs StopCall on both slots. An empty slot still triggers StopCall(i, 603) on the callback
	   * through StopCall's invalid-slot branch.
	   */
	  public void StopCallAll()
	  {
	    for (int i = 0; i < 2; i++) {
	      StopCall(i);
	    }
	  }

	/**
	 * URL-decodes the dialog's P-Asserted identity with the setup charset, or UTF-8 when none is
	 * set, so "%20" and "+" both become spaces. Returns null for an invalid slot, a missing dialog
	 * or identity, or a decoding error, which is only printed.
	 */
	public String GetPAssertedId( int iCallId )
	{
	    String strResult = null;
	    if ( CheckValidCallId( iCallId ) == 0 )
	    {
	      CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
	      if (clsDialog != null)
	      {
	        if (clsDialog.m_strPAssertedId != null) {
	          try
	          {
	            strResult = URLDecoder.decode(clsDialog.m_strPAssertedId, this.m_clsSetup.m_strCharSet == null ? "UTF-8" :this.m_clsSetup.m_strCharSet);
	          }
	          catch (Exception e)
	          {
	            e.printStackTrace();
	          }
	        }
	      }
	    }
	    return strResult;

	}

	public void SetCallBack( ISipDialogCallBack clsCallBackClass )
	{
		 this.m_clsCallBack = clsCallBackClass;

	}

	/**
	 * Gives the application the call's RTP session, or null when there is no factory or no dialog.
	 * The index is used without a range check.
	 */
	public IRtp GetIRtp( int iCallId )
	{

	    IRtp rtp = null;
	    if (this.m_clsSipStack.m_clsRtpFactory != null)
	    {
	      CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
	      if (clsDialog != null) {
	        rtp = clsDialog.m_clsRtp;
	      }
	    }
	    return rtp;

	}


	/**
	 * The Call-ID header text is the key everywhere. Requests and responses of one SIP dialog
	 * carry the same Call-ID, which is how incoming messages are matched to slots.
	 */
	String GetKey( CSipMessage clsMessage )
	{
		return clsMessage.m_clsCallId.toString();
	}

	/**
	 * Entry point for requests from the stack, run under mCallLock. It matches the Call-ID to a
	 * slot and handles INVITE (a new call or a re-INVITE), CANCEL, BYE, ACK with SDP, NOTIFY,
	 * REFER and UPDATE, answering each as needed. The return value tells the stack whether the
	 * request was handled here. Other methods, and a NOTIFY or REFER for an unknown Call-ID,
	 * return false.
	 */
	public boolean RecvRequest( CSipMessage clsMessage )
	{
	    synchronized (this.mCallLock)
	    {
		    boolean bResult = false;
		    if (clsMessage.IsMethod("INVITE"))
		    {
		      String strKey = GetKey(clsMessage);
		      if (strKey.length() == 0)
		      {
		        CSipMessage clsResponse = clsMessage.CreateResponse(400, null);
		        this.m_clsSipStack.SendMessage(clsResponse);
		        bResult = true;
		      }
		      else
		      {
		    	// iScreenedType becomes 1 when the replaced dialog has no RTP session, and it is
		    	// added to the call type reported in RecvCall.
		    	int iReplacesID = -1;
		    	int iScreenedType = 0;
		    	// An INVITE with Replaces first ends the call it names. Processing487 sends 487 or
		    	// BYE to that call, reports it with code 700 unless a Reason header maps it
		    	// otherwise, and frees its slot, which the new INVITE can then take.
		    	if (clsMessage.m_clsReplaces != null)
		    	  {
		            String strkey = clsMessage.m_clsReplaces.m_clsCallId.toString();
		            iReplacesID = GetCallId(strkey);

		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest Replaces CallId = " + iReplacesID);
		            }
		            if (iReplacesID != -1)
		            {
		              CSipDialog clsDialog2 = this.m_clsMap.get(this.m_arrCall[iReplacesID]);
		              if (clsDialog2 != null)
		              {
		                if (clsDialog2.m_clsRtp == null) {
		                  iScreenedType = 1;
		                }
		                Processing487(clsDialog2, iReplacesID, clsMessage, 700);
		              }
		            }
		    	  }

		        int iCallId = GetCallId( strKey );     // 같은번호 재 Re_INVITE
		        // A result of -1 means this Call-ID is not yet in a slot, so the INVITE starts a
		        // new call. Otherwise it is a re-INVITE on an existing call, handled in the else
		        // branch.
		        if ( iCallId == -1 )
		        {
		          // Picks the lowest free slot. When both slots are in use, the INVITE gets 486
		          // Busy Here below.
		          for ( int i = 0; i < 2; i++ )
		          {
		            if ( this.m_arrCall[ i ] == null )
		            {
		              iCallId = i;
		              break;
		            }
		          }
		          // The local To tag is a random decimal in 0..999,999,999 from SecureRandom. It
		          // is used in every response to this INVITE and kept in the dialog.
		          Random clsRandom = new SecureRandom();
		          String strToTag = String.valueOf(clsRandom.nextInt(1000000000));
		          if ( iCallId == -1 )
		          {
		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest SendMessage = CSipStatusCode._486_BUSY_HERE");
		            }
		            CSipMessage clsResponse = clsMessage.CreateResponse( 486, strToTag );
		            this.m_clsSipStack.SendMessage( clsResponse );
		            return true;
		          }
		          // Without a From user there is no caller to report, so the INVITE is refused
		          // with 400.
		          if ((clsMessage.m_clsFrom == null) || (clsMessage.m_clsFrom.m_clsUri == null) || (clsMessage.m_clsFrom.m_clsUri.m_strUser == null))
		          {
		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest SendMessage = CSipStatusCode._400_BAD_REQUEST");
		            }
		            CSipMessage clsResponse = clsMessage.CreateResponse(400, strToTag);
		            this.m_clsSipStack.SendMessage( clsResponse );
		            return true;
		          }
		          // Display names arrive URL-encoded. When decoding fails, the raw text is kept
		          // rather than dropped.
		          String strDisplayName = null;
	          if (clsMessage.m_clsFrom.m_strDisplayName != null) {
	            try
	            {
	              strDisplayName = URLDecoder.decode(clsMessage.m_clsFrom.m_strDisplayName,this.m_clsSetup.m_strCharSet == null ? "UTF-8" :this.m_clsSetup.m_strCharSet);
	            }
	            catch (Exception e)
	            {
	              strDisplayName = clsMessage.m_clsFrom.m_strDisplayName;
	              e.printStackTrace();
	            }
	          }
		          String strCaller = clsMessage.m_clsFrom.m_clsUri.m_strUser;

		          CSipDialog clsDialog = new CSipDialog();
		          if (clsDialog == null)
		          {
		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest SendMessage = CSipStatusCode._500_INTERNAL_SERVER_ERROR");
		            }
		            CSipMessage clsResponse = clsMessage.CreateResponse(500, strToTag);
		            this.m_clsSipStack.SendMessage( clsResponse );
		            return true;
		          }

		          // The stored INVITE marks the call as incoming. StopCall, DenyCall, ForwardCall
		          // and AcceptCall test m_clsInviteMessage to tell incoming from outgoing calls,
		          // and they build their responses from it.
		          clsDialog.m_clsInviteMessage = clsMessage;
		          clsDialog.m_strLocalId = CSipUtility.GetToId( clsMessage );
		          clsDialog.m_strLocalTag = strToTag;
		          clsDialog.m_strCallId = clsMessage.m_clsCallId.toString();
		          if (m_clsSipStack.m_clsSipLog != null) {
		            m_clsSipStack.m_clsSipLog.DebugLog("SDP RecvRequest SetRemoteSdp");
		          }
		          // Every rejection before the 180 returns before the dialog is put into the map
		          // or a slot, so nothing has to be undone.
		          if (!clsDialog.SetRemoteSdp(clsMessage, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup))
		          {
		            if (m_clsSipStack.m_clsSipLog != null) {
		              m_clsSipStack.m_clsSipLog.DebugLog("SDP RecvRequest SendMessage = CSipStatusCode._406_NOT_ACCEPTABLE");
		            }
		            CSipMessage clsResponse = clsMessage.CreateResponse(406, strToTag);
		            m_clsSipStack.SendMessage(clsResponse);
		            return true;
		          }
		          if (m_clsSipStack.m_clsSipLog != null) {
		            m_clsSipStack.m_clsSipLog.DebugLog("SDP RecvRequest m_strSrtpRecvKey");
		          }
		          // A remote SRTP key is accepted only with algorithm AES_CM_128_HMAC_SHA1_80 or
		          // ARIA_CM_128_HMAC_SHA1_80. A key with a missing or different algorithm gets
		          // 488, while an offer with no key passes.
		          if ((clsDialog.m_strSrtpRecvKey != null) && ((clsDialog.m_strSrtpRecvAlgorithm == null) || (((!clsDialog.m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80")) && (!clsDialog.m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80"))))))
		          {
		            if (m_clsSipStack.m_clsSipLog != null) {
		              m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest SendMessage = CSipStatusCode._488_NOT_ACCEPTABLE_HERE");
		            }
		            CSipMessage clsResponse = clsMessage.CreateResponse(488, strToTag);
		            m_clsSipStack.SendMessage(clsResponse);
		            return true;
		          }
		          clsDialog.m_strRemoteId = CSipUtility.GetFromId( clsMessage );
		          clsDialog.m_strRemoteTag = CSipUtility.GetFromTag( clsMessage );
		          clsDialog.m_iRemoteSeq = CSipUtility.GetSeqNum( clsMessage );
		          // Status 180 marks the call as ringing. AcceptCall later sets 200, and StopCall
		          // uses the value to choose between 603 and BYE.
		          clsDialog.m_iStatusCode = 180;
		          if (m_clsSipStack.m_clsSipLog != null) {
		            m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest SendMessage = CSipStatusCode._180_RINGING");
		          }
		          CSipMessage clsResponse = clsMessage.CreateResponse( 180, strToTag );
		          this.m_clsSipStack.SendMessage( clsResponse );
		          // The slot, map entry and timestamp are filled only after the 180 is sent. This
		          // is the point where an incoming call becomes visible to the slot-indexed
		          // methods.
		          this.m_clsMap.put( strKey, clsDialog );
		          this.m_arrCall[ iCallId ] = strKey;
		          this.m_lCall[ iCallId ] = new Date().getTime();
		          boolean bBroadcast = false;
		          boolean bWakeup = false;
		          boolean bAutoAnswer = false;
		          String strAnswerAfter;
		          CSipHeader clsHeader = clsMessage.SelectHeader( "Call-Info" );
		          if ( clsHeader != null )
		          {
		            // Scans the Call-Info value for parameters. Spaces, tabs and semicolons are
		            // skipped, and ParameterParse adds one parameter and returns how many
		            // characters it used. A result of 0 or less ends the scan.
		            Vector<CSipParameter> clsList = new Vector<CSipParameter>();
		            if ( clsList == null )
		            {
		              return true;
		            }
		            int iStartPos = 0;
		            int iLen = clsHeader.m_strValue.length();
		            while ( iStartPos < iLen )
		            {
		              char cChar = clsHeader.m_strValue.charAt( iStartPos );
		              if ( ( cChar == ' ' ) || ( cChar == '\t' ) || ( cChar == ';' ) )
		              {
		                iStartPos++;
		              }
		              else
		              {
		                int iPos = CSipUtility.ParameterParse( clsList, clsHeader.m_strValue, iStartPos );
		                if (iPos <= 0) {
		                  break;
		                }
		                iStartPos += iPos;
		              }
		            }
		            if (m_clsSipStack.m_clsSipLog != null) {
		              m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest (iAnswerAfter) ");
		            }

		            // answer-after=0 marks a broadcast and answer-after=1 an auto-answer call.
		            // Other numbers leave both flags false.
		            strAnswerAfter = CSipUtility.ParameterSearch( clsList, "answer-after" );
		            if (strAnswerAfter != null)
		            {
		              if (m_clsSipStack.m_clsSipLog != null) {
		                this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest (iAnswerAfter != ) ");
		              }
		              int iAnswerAfter = Integer.parseInt( strAnswerAfter );
		              if (m_clsSipStack.m_clsSipLog != null) {
		                this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest (iAnswerAfter = " + iAnswerAfter);
		              }
		              if ( iAnswerAfter == 0 )
		              {
		                bBroadcast = true;
		              }
		              else if ( iAnswerAfter == 1 )
		              {
		                bAutoAnswer = true;
		              }
		            }
		            strAnswerAfter = CSipUtility.ParameterSearch( clsList, "call-type" );
		            if ( ( strAnswerAfter != null ) && ( strAnswerAfter.equalsIgnoreCase( "wakeup" ) ) )
		            {
		              if (this.m_clsSipStack.m_clsSipLog != null) {
		                this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest wakeup = true ");
		              }
		              bWakeup = true;
		            }
		          }
		          // A parsable P-Asserted-Identity overrides the From display name and caller user
		          // reported to the application. The dialog's remote id still comes from From.
		          clsHeader = clsMessage.SelectHeader( "P-Asserted-Identity" );
		          if ( ( clsHeader != null ) && ( clsHeader.m_strValue != null ) )
		          {
		            CSipFrom clsFrom = new CSipFrom();
		            if ( ( clsFrom != null ) && ( clsFrom.Parse( clsHeader.m_strValue, 0 ) != -1 ) && ( clsFrom.m_clsUri != null ) )
		            {
		              try
		              {
		                if (clsFrom.m_strDisplayName != null) {
		                  strDisplayName = URLDecoder.decode(clsFrom.m_strDisplayName, this.m_clsSetup.m_strCharSet == null ? "UTF-8" : this.m_clsSetup.m_strCharSet);
		                }
		              }
		              catch (Exception e)
		              {
		                strDisplayName = clsFrom.m_strDisplayName;
		                e.printStackTrace();
		              }
		              strCaller = clsFrom.m_clsUri.m_strUser;
		            }
		          }
		          // Call type precedence is broadcast 1, wakeup 2, auto-answer 3, Replaces 3,
		          // otherwise 0, and iScreenedType is added. For example, an INVITE that replaces
		          // a call without an RTP session and has no Call-Info reports 3 + 1 = 4.
		          int iCallType = 0;
		          if ( bBroadcast )
		          {
		            iCallType = 1;
		          }
		          else if ( bWakeup )
		          {
		            iCallType = 2;
		          }
		          else if ( bAutoAnswer )
		          {
		            iCallType = 3;
		          }
		          else if (iReplacesID != -1) {
		            iCallType = 3;
		          }
		          if ( this.m_clsCallBack != null )
		          {
		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest RecCall (CallId = " + iCallId + ", strDisplayName = " + strDisplayName + ", strCaller = " + strCaller + ", CallType = " + iCallType + ", ScreenedType = " + iScreenedType  + ")");
		            }
		            this.m_clsCallBack.RecvCall( iCallId, strDisplayName, strCaller, iCallType + iScreenedType );
		          }
		        }
		        else
		        {
		          // For a re-INVITE, a ReinviteCall notification is sent only when a
		          // P-Asserted-Identity parses. The SDP is then renegotiated on the existing
		          // dialog.
		          String strDisplayName = null;
		          String strCaller = null;
		          if (this.m_clsSipStack.m_clsSipLog != null) {
		            this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest Re-InviteE");
		          }
		          CSipHeader clsHeader = clsMessage.SelectHeader("P-Asserted-Identity");
		          if ((clsHeader != null) && (clsHeader.m_strValue != null))
		          {
		            CSipFrom clsFrom = new CSipFrom();
		            if ( ( clsFrom != null) && (clsFrom.Parse( clsHeader.m_strValue, 0 ) != -1)  && ( clsFrom.m_clsUri != null ) )
		            {
		              try
		              {
		                if (clsFrom.m_strDisplayName != null)
		                  strDisplayName = URLDecoder.decode(clsFrom.m_strDisplayName, this.m_clsSetup.m_strCharSet == null ? "UTF-8" : this.m_clsSetup.m_strCharSet);
		              }
		              catch (Exception e)
		              {
		                strDisplayName = clsFrom.m_strDisplayName;
		                e.printStackTrace();
		              }
		              strCaller = clsFrom.m_clsUri.m_strUser;
		            }
		          }

		          if ((strCaller != null) && (this.m_clsCallBack != null)) {
		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest ReinviteCall (CallId = " + iCallId + ", strDisplayName = " + strDisplayName + ", strCaller = " + strCaller + ")");
		            }
		            this.m_clsCallBack.ReinviteCall( iCallId, strDisplayName, strCaller, 0 );
		          }

		          CSipDialog clsDialog = this.m_clsMap.get( strKey );
		          // The 200 is built first and swapped for a 406 if the new SDP is refused. The
		          // call stays in its slot in that case.
		          CSipMessage clsResponse = clsMessage.CreateResponse( 200, clsDialog.m_strLocalTag );
		          if (this.m_clsSipStack.m_clsSipLog != null)
		            this.m_clsSipStack.m_clsSipLog.DebugLog("SDP RecvRequest SendMessage CSipStatusCode._406_NOT_ACCEPTABLE");
		          if (this.m_clsSipStack.m_clsSipLog != null)
		            this.m_clsSipStack.m_clsSipLog.DebugLog("SDP RecvRequest SetRemoteSdp CSipStatusCode._406_NOT_ACCEPTABLE");
		          if (!clsDialog.SetRemoteSdp(clsMessage, this.m_clsSipStack.m_clsRtpFactory, this.m_clsSipStack.m_clsSetup))
		          {
		            clsResponse = clsMessage.CreateResponse(406, clsDialog.m_strLocalTag);
		            this.m_clsSipStack.SendMessage(clsResponse);
		            return true;
		          }
		          // The answer is rebuilt by CreateSdp, which always offers sendrecv and, with
		          // SRTP in use, generates a new send key. SendMediaEvent then reports the
		          // dialog's current local direction.
		          CSdp clsSdp = CreateSdp(clsDialog);
		          clsResponse.m_clsContentType = CSipContentType.Create( "application", "sdp" );
		          clsResponse.m_strBody = clsSdp.toString();
		          clsResponse.m_iContentLength = clsResponse.m_strBody.length();
		          if (this.m_clsSipStack.m_clsSipLog != null) {
		            this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest SendMessage application SDP");
		          }
		          this.m_clsSipStack.SendMessage(clsResponse);
		          SendMediaEvent(iCallId, clsDialog);
		        }


		        bResult = true;
		      }
		    }
		    else if (clsMessage.IsMethod("CANCEL"))
		    {
		      // A CANCEL for a call without a stored INVITE, meaning one this side started, gets
		      // 500. Otherwise the CANCEL is answered with 200, and Processing487 closes the
		      // INVITE transaction and the call.
		      String strKey = GetKey(clsMessage);
		      if (strKey.length() == 0)
		      {
		        CSipMessage clsResponse = clsMessage.CreateResponse(400, null);
		        this.m_clsSipStack.SendMessage(clsResponse);
		        bResult = true;
		      }
		      else
		      {
		        int iCallId = GetCallId( strKey );
		        if (iCallId == -1)
		        {
		          CSipMessage clsResponse = clsMessage.CreateResponse(481, null);
		          this.m_clsSipStack.SendMessage( clsResponse );
		          bResult = true;
		        }
		        else
		        {
		          CSipDialog clsDialog = this.m_clsMap.get( strKey );
		          if ( ( clsDialog == null ) || ( clsDialog.m_clsInviteMessage == null ) )
		          {
		            CSipMessage clsResponse = clsMessage.CreateResponse( 500, null );
		            this.m_clsSipStack.SendMessage( clsResponse );
		            bResult = true;
		          }
		          else
		          {
		            CSipMessage clsResponse = clsMessage.CreateResponse(200, clsDialog.m_strLocalTag);
		            this.m_clsSipStack.SendMessage(clsResponse);

		            // Code 200 is reported to the callback unless the CANCEL's Reason header
		            // carries cause 200 or 400, which Processing487 turns into 700 or 701.
		            Processing487(clsDialog, iCallId, clsMessage, 200);
		            bResult = true;
		          }
		        }
		      }
		    }
		    else if (clsMessage.IsMethod("BYE"))
		    {
		      // A BYE from the peer is answered with 200, reported as StopCall(iCallId, 200), and
		      // its slot is freed. An unknown Call-ID gets 481.
		      String strKey = GetKey(clsMessage);
		      if (m_clsSipStack.m_clsSipLog != null) {
		        this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest BYE strKey (" + strKey + ")");
		      }
		      if (strKey.length() == 0)
		      {
		        CSipMessage clsResponse = clsMessage.CreateResponse(400, null);
		        this.m_clsSipStack.SendMessage( clsResponse );
		        bResult = true;
		      }
		      else
		      {
		        int iCallId = GetCallId( strKey );
		        if (iCallId == -1)
		        {
		          CSipMessage clsResponse = clsMessage.CreateResponse(481, null);
		          this.m_clsSipStack.SendMessage(clsResponse);
		          if (this.m_clsSipStack.m_clsSipLog != null) {
		            this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest BYE _481_CALL_TRANSACTION_DOES_NOT_EXIST  (" + strKey + ")");
		          }
		          bResult = true;
		        }
		        else
		        {
		          CSipDialog clsDialog = this.m_clsMap.get(strKey);
		          if (clsDialog == null)
		          {
		            CSipMessage clsResponse = clsMessage.CreateResponse(500, null);
		            this.m_clsSipStack.SendMessage(clsResponse);
		            bResult = true;
		          }
		          else
		          {
		            CSipMessage clsResponse = clsMessage.CreateResponse(200, clsDialog.m_strLocalTag);
		            this.m_clsSipStack.SendMessage(clsResponse);
		            if (this.m_clsCallBack != null) {
		              this.m_clsCallBack.StopCall( iCallId, 200);
		            }
		            DeleteCall(iCallId);
		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest BYE iCallId (" + iCallId + ")");
		            }
		            bResult = true;
		          }
		        }
		      }
		    }
		    else if (clsMessage.IsMethod("ACK"))
		    {
		      // Only an ACK carrying SDP needs work: it completes an offer/answer in which the
		      // INVITE had no SDP. Every ACK counts as handled, matched or not.
		      if ( ( clsMessage.m_clsContentType != null ) && ( clsMessage.m_clsContentType.Equal( "application", "sdp" ) == true ) )
		      {
		        String strKey = GetKey(clsMessage);
		        if (strKey.length() > 0)
		        {
		          int iCallId = GetCallId( strKey );
		          if (iCallId != -1)
		          {
		            CSipDialog clsDialog = this.m_clsMap.get( strKey );
		            if (clsDialog != null)
		            {
		              clsDialog.SetRemoteSdp( clsMessage, this.m_clsSipStack.m_clsRtpFactory, this.m_clsSipStack.m_clsSetup );
		              SendMediaEvent( iCallId, clsDialog );
		            }
		          }
		        }
		      }
		      bResult = true;
		    }
		    else if (clsMessage.IsMethod("NOTIFY"))
		    {
		      // A transfer-progress NOTIFY must carry a message/sipfrag body; anything else gets
		      // 488. The body's status line, such as "SIP/2.0 180 Ringing", is passed on as
		      // TransferCall(iCallId, 180).
		      String strKey = GetKey(clsMessage);
		      if (strKey.length() > 0)
		      {
		        int iCallId = GetCallId( strKey );
		        if (iCallId != -1)
		        {
		          CSipDialog clsDialog = this.m_clsMap.get( strKey );
		          if (clsDialog != null)
		          {
		            if ((clsMessage.m_clsContentType == null) || (clsMessage.m_clsContentType.Equal( "message", "sipfrag" ) == false) || (clsMessage.m_strBody == null))
		            {
		              CSipMessage clsResponse = clsMessage.CreateResponse( 488, clsDialog.m_strLocalTag );
		              this.m_clsSipStack.SendMessage( clsResponse );
		            }
		             else
		             {
		                CSipMessage clsResponse = clsMessage.CreateResponse( 200, clsDialog.m_strLocalTag );
		                this.m_clsSipStack.SendMessage( clsResponse );

		                CSipStatusLine clsStatusLine = CSipStatusLine.Create( clsMessage.m_strBody );
		                if ((clsStatusLine != null) && (this.m_clsCallBack != null)) {
		                  this.m_clsCallBack.TransferCall(iCallId, clsStatusLine.m_iStatusCode);
		                }
		              }
		            bResult = true;
		          }
		        }
		      }
		    }
		    else if ( clsMessage.IsMethod( "REFER" ) )
		    {
		      if (this.m_clsSipStack.m_clsSipLog != null) {
		        this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest REFER Message");
		      }
		      String strKey = GetKey(clsMessage);
		      if (this.m_clsSipStack.m_clsSipLog != null) {
		        this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest REFER GetKey = " + strKey);
		      }
		      // A REFER with an empty Call-ID is left unhandled (false) rather than answered.
		      if (strKey.length() <= 0) {
		    	  return bResult;
		      }

		        int iCallId = GetCallId( strKey );
		        if (this.m_clsSipStack.m_clsSipLog != null) {
		          this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest REFER GetCallId = " + iCallId);
		        }
		        CSipDialog clsDialog;
		        if (iCallId != -1)
		        {
		          clsDialog = this.m_clsMap.get( strKey );
		          if (clsDialog != null)
		          {
		            String strReferToId = CSipUtility.GetReferToId( clsMessage );
		            if (this.m_clsSipStack.m_clsSipLog != null) {
		              this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest REFER strReferToId = " + strReferToId);
		            }
		            if ( ( strReferToId == null ) || ( strReferToId.length() == 0 ) )
		            {
		              CSipMessage clsResponse = clsMessage.CreateResponse( 400, clsDialog.m_strLocalTag );
		              this.m_clsSipStack.SendMessage( clsResponse );
		              bResult = true;
		              return bResult;
		            }

		              // The REFER is kept on the dialog until the application answers it with
		              // AnswerTransferCall, which builds the 202 from it.
		              clsDialog.m_clsReferMessage = clsMessage;
		              if (this.m_clsSipStack.m_clsSipLog != null) {
		                this.m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest REFER RecvTransferCall(" + iCallId + ")");
		              }
		              if ( this.m_clsCallBack != null )
		              {
		                this.m_clsCallBack.RecvTransferCall( iCallId, strReferToId );
		                bResult = true;
		              }
		              bResult = true;
		            }
		          bResult = true;
		          }
		        }
		      else if ( clsMessage.IsMethod( "UPDATE" ) )
		      {
		        // UPDATE is answered with a bare 200, and any body it carries is not applied to
		        // the dialog.
		        String strKey = GetKey(clsMessage);
		        if (strKey.length() == 0)
		        {
		          CSipMessage clsResponse = clsMessage.CreateResponse( 400, null );
		          this.m_clsSipStack.SendMessage( clsResponse );
		          bResult = true;
		        }
		        else
		        {
		          int iCallId = GetCallId( strKey );
		          if (iCallId == -1)
		          {
		            CSipMessage clsResponse = clsMessage.CreateResponse( 481, null);
		            this.m_clsSipStack.SendMessage( clsResponse );
		            bResult = true;
		          }
		          else
		          {
		            CSipDialog clsDialog = this.m_clsMap.get( strKey );
		            if (clsDialog == null)
		            {
		              CSipMessage clsResponse = clsMessage.CreateResponse( 500, null);
		              this.m_clsSipStack.SendMessage( clsResponse );
		              bResult = true;
		            }
		            else
		            {
		              CSipMessage clsResponse = clsMessage.CreateResponse(200, clsDialog.m_strLocalTag);
		              this.m_clsSipStack.SendMessage( clsResponse );
		              bResult = true;
		            }
		          }
		        }
		      }
		      return bResult;
	    }

	}
	  /**
	   * Ends a call on behalf of a CANCEL or a Replaces INVITE. A call without an RTP session has
	   * its stored INVITE answered with 487, which needs m_clsInviteMessage to be set; a call with
	   * a session gets a BYE. The Reason header picks the code for the callback: no cause gives
	   * 200, cause=200 gives 700, cause=400 gives 701, and any other cause or no Reason header
	   * gives iStatusCode. The slot is always freed at the end.
	   */
	  public void Processing487(final CSipDialog clsDialog, int iCallId, CSipMessage clsMessage, int iStatusCode)
	  {
	    if (clsDialog.m_clsRtp == null)
	    {
	      CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse(487, clsDialog.m_strLocalTag);
	      this.m_clsSipStack.SendMessage(clsResponse);
	    }
	    else
	    {
	      CSipMessage clsBye = clsDialog.CreateMessage(this.m_clsSetup, "BYE", true, true);
	      this.m_clsSipStack.SendMessage(clsBye);
	    }
	    String strReason = "";
	    CSipHeader clsHeader = clsMessage.SelectHeader("Reason");
	    if (clsHeader != null) {
	      strReason = clsHeader.m_strValue;
	    }
	    if ((this.m_clsCallBack != null) && (strReason.length() > 0))
	    {
	      CSipReason clsSipReason = new CSipReason();
	      clsSipReason.Parse(strReason, 0);
	      if (clsSipReason.SelectPramemter("cause") == null) {
	        this.m_clsCallBack.StopCall(iCallId, 200);
	      } else if (clsSipReason.SelectPramemter("cause").equalsIgnoreCase("200")) {
	        this.m_clsCallBack.StopCall(iCallId, 700);
	      } else if (clsSipReason.SelectPramemter("cause").equalsIgnoreCase("400")) {
	        this.m_clsCallBack.StopCall(iCallId, 701);
	      } else {
	        this.m_clsCallBack.StopCall(iCallId, iStatusCode);
	      }
	    }
	    else if (this.m_clsCallBack != null) {
	      this.m_clsCallBack.StopCall(iCallId, iStatusCode);
	    }
	    DeleteCall(iCallId);
	  }

	  /**
	   * Entry point for responses from the stack. Each response is matched to a slot by Call-ID
	   * and dispatched on the method it answers: INVITE, CANCEL, BYE, REFER or SUBSCRIBE. Unlike
	   * RecvRequest it runs without mCallLock. The return value tells the stack whether the
	   * response was used, and responses for unknown Call-IDs return false.
	   */
	  public boolean RecvResponse(CSipMessage clsMessage)
	  {
	    boolean bResult = false;
	    if (clsMessage.IsMethod("INVITE"))
	    {
	      String strKey = GetKey(clsMessage);
	      int iCallId = GetCallId(strKey);
	      if (iCallId == -1) {
	        return bResult;
	      }
	      CSipDialog clsDialog = this.m_clsMap.get(strKey);
	      if (clsDialog == null) {
	        return bResult;
	      }
	      clsDialog.m_iRemoteSeq = CSipUtility.GetSeqNum(clsMessage);
	      if ((clsDialog.m_strRemoteTag == null) || (clsDialog.m_strRemoteTag.length() == 0)) {
	        clsDialog.m_strRemoteTag = clsMessage.m_clsTo.SelectPramemter("tag");
	      }
	      // The status is recorded only while the call is not yet established. Responses to a hold
	      // or resume re-INVITE therefore leave 200 in place, and bModifyStatusCode stays false,
	      // which keeps EstablishedCall from firing a second time.
	      boolean bModifyStatusCode = false;
	      if (clsDialog.m_iStatusCode != 200)
	      {
	        bModifyStatusCode = true;
	        clsDialog.m_iStatusCode = clsMessage.m_iStatusCode;
	      }
	      switch (clsMessage.m_iStatusCode)
	      {
	      case 100:
	        if (this.m_clsSipStack.m_clsSipLog != null) {
	          this.m_clsSipStack.m_clsSipLog.DebugLog("RecvResponse _100_TRYING");
	        }
	        break;
	      case 180:
	      case 183:
	        if (this.m_clsSipStack.m_clsSipLog != null) {
	          this.m_clsSipStack.m_clsSipLog.DebugLog("RecvResponse _180_RINGING OR _183_SESSION_PROGRESS");
	        }
	        if (this.m_clsCallBack != null) {
	          this.m_clsCallBack.Ring(iCallId, clsMessage.m_iStatusCode);
	        }
	        // A 180 or 183 may carry SDP, which is applied to the dialog right away.
	        clsDialog.SetRemoteSdp(clsMessage, this.m_clsSipStack.m_clsRtpFactory, this.m_clsSipStack.m_clsSetup);
	        bResult = true;
	        break;
	      case 200:
	        if (this.m_clsSipStack.m_clsSipLog != null) {
	          this.m_clsSipStack.m_clsSipLog.DebugLog("SDP prinelio RecvResponse _200_OK");
	        }
	        clsDialog.SetRemoteSdp(clsMessage, this.m_clsSipStack.m_clsRtpFactory, this.m_clsSipStack.m_clsSetup);
	        // The ACK follows SetRemoteSdp. Every final INVITE response handled in this switch is
	        // ACKed through SendAck.
	        SendAck(clsDialog);
	        if ((bModifyStatusCode) && (this.m_clsCallBack != null))
	        {
	          if (this.m_clsSipStack.m_clsSipLog != null) {
	            this.m_clsSipStack.m_clsSipLog.DebugLog("prinelio RecvResponse _200_OK --> EstablishedCall CallId = " + iCallId);
	          }
	          boolean bPickup = false;

	          // A service-info header whose value is exactly pickup_log sets the pickup flag
	          // passed to EstablishedCall.
	          CSipHeader clsHeader = clsMessage.SelectHeader("iPECS-ServiceInfo");
	          if ((clsHeader != null) && (clsHeader.m_strValue != null))
	          {
	            if (this.m_clsSipStack.m_clsSipLog != null) {
	              this.m_clsSipStack.m_clsSipLog.DebugLog("iPECS-ServiceInfo = " + clsHeader.m_strValue);
	            }
	            if (clsHeader.m_strValue.equals("pickup_log")) {
	              bPickup = true;
	            }
	          }
	          bResult = true;
	          this.m_clsCallBack.EstablishedCall(iCallId, GetPAssertedId(iCallId), clsDialog.m_strRemoteId, clsMessage.m_iStatusCode, bPickup);
	        }
	        SendMediaEvent(iCallId, clsDialog);
	        break;
	      case 401:
	      case 407:
	        if (this.m_clsSipStack.m_clsSipLog != null) {
	          this.m_clsSipStack.m_clsSipLog.DebugLog("RecvResponse _401_UNAUTHORIZED OR _407_PROXY_AUTHENTICATION_REQUIRED ");
	        }
	        // After a 401 or 407 challenge, the failed transaction is ACKed and the remote tag is
	        // cleared, so the next response's To tag is taken again at the top of this method. The
	        // INVITE is then resent with credentials computed from the challenge.
	        SendAck(clsDialog);
	        clsDialog.m_strRemoteTag = null;
	        CSipMessage clsInvite = clsDialog.CreateInviteMessage(this.m_clsSetup);
	        CSipAuthUtility.AddAuthorization(this.m_clsSetup, clsInvite, clsMessage);
	        this.m_clsSipStack.SendMessage(clsInvite);
	        break;
	      case 488:
	        if (this.m_clsSipStack.m_clsSipLog != null) {
	          this.m_clsSipStack.m_clsSipLog.DebugLog("RecvResponse _488_NOT_ACCEPTABLE_HERE");
	        }
	        // A 488 or 491 is ACKed and reported, MediaActive first, but the call keeps its slot.
	        // The recorded status is 488 or 491 unless the call was already established.
	        SendAck(clsDialog);
	        if (this.m_clsCallBack != null)
	        {
	          this.m_clsCallBack.MediaActive(iCallId);
	          this.m_clsCallBack.NotAcceptableHere(iCallId);
	        }
	        break;
	      case 491:
	        if (this.m_clsSipStack.m_clsSipLog != null) {
	          this.m_clsSipStack.m_clsSipLog.DebugLog("prinelio RecvResponse _491_REQUEST_PENDING");
	        }
	        SendAck(clsDialog);
	        if (this.m_clsCallBack != null)
	        {
	          this.m_clsCallBack.MediaActive(iCallId);
	          this.m_clsCallBack.Pending(iCallId);
	        }
	        break;

	      default:
	        // Other final failures (codes above 200) end the call: ACK, StopCall with the response
	        // code, then DeleteCall. Unlisted provisional codes such as 181 only update the
	        // recorded status.
	        if ( clsMessage.m_iStatusCode > 200 )
	        {
	          if (this.m_clsSipStack.m_clsSipLog != null) {
	            this.m_clsSipStack.m_clsSipLog.DebugLog("prinelio RecvResponse : if ( clsMessage.m_iStatusCode > 200 ) ");
	          }
	          SendAck(clsDialog);
	          if (this.m_clsCallBack != null) {
	            this.m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode);
	          }
	          DeleteCall( iCallId );
	          bResult = true;
	        }
	      }

	      if (this.m_clsSipStack.m_clsSipLog != null) {
	        this.m_clsSipStack.m_clsSipLog.DebugLog("AutoCall 1 m_iNotifyCallId " + clsDialog.m_iNotifyCallId);
	      }
	      // This tail relays the call's progress to the slot named by m_iNotifyCallId. After
	      // StartCall(1, ..., 0, ...), a 180 on slot 1 makes slot 0's dialog send a NOTIFY
	      // carrying 180. It is skipped when no slot was named (-1) or for a 200 on a call without
	      // an RTP session, and an empty target slot sends nothing. The local dialog variable is
	      // still usable after DeleteCall above.
	      if (clsDialog.m_iNotifyCallId == -1) {
	        return true;
	      }
	      if ((clsDialog.m_clsRtp == null) && (clsMessage.m_iStatusCode == 200)) {
	        return true;
	      }
	      CSipDialog clsNotifyDialog = this.m_clsMap.get(this.m_arrCall[clsDialog.m_iNotifyCallId]);
	      if (clsNotifyDialog != null)
	      {
	        CSipMessage clsNotify = clsNotifyDialog.CreateNotifyMessage(this.m_clsSetup, clsMessage.m_iStatusCode);
	        this.m_clsSipStack.SendMessage(clsNotify);
	      }
	      bResult = true;
	    }

		    else if ( clsMessage.IsMethod( "CANCEL" ) )
		    {
		      // Responses to a CANCEL this side sent are handled here.
		      String strKey = GetKey(clsMessage);
		      int iCallId = GetCallId( strKey );
		      if (iCallId == -1)
		      {
		        return bResult;
		      }
		      CSipDialog clsDialog = this.m_clsMap.get( strKey );
		      if (clsDialog == null)
		      {
		        return bResult;
		      }
		      // A challenged CANCEL is resent with credentials, and a 408 ends the call. Other
		      // codes, including 200, change nothing here; the INVITE's 487 later ends the call
		      // through the INVITE default branch.
		      switch ( clsMessage.m_iStatusCode )
		      {

		      case 401:
		      case 407:
		        clsDialog.m_strRemoteTag = null;
		        CSipMessage clsCancel = clsDialog.CreateMessage( this.m_clsSetup, "CANCEL", true, false );
		        CSipAuthUtility.AddAuthorization( this.m_clsSetup, clsCancel, clsMessage );
		        this.m_clsSipStack.SendMessage( clsCancel );
		        break;
		      case 408:
		        if (this.m_clsCallBack != null) {
		          this.m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode );
		        }
		        DeleteCall( iCallId );
		        break;
		      default:
		        break;
		      }
		    }
		    else
		    {
		      // Any response to a BYE this side sent, success or not, reports StopCall(iCallId,
		      // 200) and frees the slot. When Processing487 already freed the slot, the lookup
		      // fails and false is returned.
		      if ( clsMessage.IsMethod( "BYE" ) )
		      {
		        String strKey = GetKey(clsMessage);
		        int iCallId = GetCallId( strKey );
		        if (iCallId == -1)
		        {
		          return bResult;
		        }
		        if (this.m_clsCallBack != null) {
		          this.m_clsCallBack.StopCall( iCallId, 200 );
		        }
		        if (this.m_clsSipStack.m_clsSipLog != null) {
		          this.m_clsSipStack.m_clsSipLog.DebugLog("RecvTransferCall RecvResponse BYE");
		        }
		        DeleteCall( iCallId );
		        bResult = true;
		      }
		      else if ( clsMessage.IsMethod( "REFER" ) )
		      {
		        String strKey = GetKey(clsMessage);
		        int iCallId = GetCallId( strKey );
		        if (iCallId == -1)
		        {
		          return bResult;
		        }
		        CSipDialog clsDialog = this.m_clsMap.get( strKey );
		        if (clsDialog == null)
		        {
		          return bResult;
		        }
		        // A 202 only means the REFER was accepted, and progress comes later by NOTIFY, so
		        // only other codes are passed to TransferCall.
		        if ((clsMessage.m_iStatusCode != 202) && (this.m_clsCallBack != null)) {
		          this.m_clsCallBack.TransferCall(iCallId, clsMessage.m_iStatusCode);
		        }
		        bResult = true;
		      } else if ( clsMessage.IsMethod( "SUBSCRIBE" ) )
		      {
		        // A response to a SUBSCRIBE starts a thread that waits m_iRegisterNotifyTimeout
		        // milliseconds. Then, when m_bRegisterNotify is set, it sends a 408 built from
		        // that response. An interrupted sleep goes straight to the check. The response
		        // counts as unhandled.
		        final CSipMessage clsNewMessage = clsMessage;
		        new Thread()
		        {
		          public void run()
		          {
		            System.out.println("born SUBSCRIBE _202_ACCEPTED Thread");
		            try {
		              Thread.sleep(CSipDialogManager.this.m_clsSetup.m_iRegisterNotifyTimeout);
		            } catch (InterruptedException e) {}
		            if (CSipDialogManager.this.m_clsSetup.m_bRegisterNotify)
		            {
		              System.out.println("born m_bRegisterNotify != true");
		              CSipMessage clsResponse = clsNewMessage.CreateResponse(408, null);
		              CSipDialogManager.this.m_clsSipStack.SendMessage(clsResponse);
		            }
		          }
		        }
		        .start();
		      }
		  }
		  return bResult;
	}

	/**
	 * Reverse lookup from Call-ID to slot index by scanning both slots; returns -1 when no slot
	 * holds the key.
	 */
	private int GetCallId( String strKey )
	{
		int i;
		for ( i = 0; i < 2; i++ )
		{
			if ( ( this.m_arrCall[ i ] != null ) && ( this.m_arrCall[ i ].equals( strKey ) ) )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns 0 only for an index of 0 or 1 whose slot holds a Call-ID, 11 for any other index,
	 * and 12 for an empty slot. After a 0, the slot-indexed methods can index m_arrCall without
	 * going out of bounds.
	 */
	private int CheckValidCallId( int iCallId )
	{
		int iResult = ERROR_VALIDCALLID_2;
		if ( this.m_clsSipStack.m_clsSipLog != null && this.m_clsSipStack != null)
		{
			this.m_clsSipStack.m_clsSipLog.DebugLog("MaxCall CheckValidCallId  iCallId = "
					+ iCallId);
		}

		if ( iCallId >= 2 || iCallId < 0)
		{
			iResult = ERROR_VALIDCALLID_1;
		}
		else
		{
			if (m_arrCall[iCallId] == null)
			{
				if( this.m_clsSipStack.m_clsSipLog != null && this.m_clsSipStack != null)
				{
					this.m_clsSipStack.m_clsSipLog.DebugLog("RecvTransferCall this="
							+ this + ", CheckValidCallId() m_arrCall["
							+ iCallId + "]=" + m_arrCall[iCallId]);

				}
				iResult = ERROR_VALIDCALLID_2;
			}
			else
			{
				iResult = 0;
			}
		}

		return iResult;
	}

	/**
	 * The one place a call's resources are released. The RTP session is closed when a factory
	 * exists, then the map entry, slot and timestamp are cleared. Callers here notify the callback
	 * before calling this, while the slot still resolves. On an empty slot the map removal finds
	 * no key.
	 */
	private void DeleteCall( int iCallId )
	{
	    if (this.m_clsSipStack.m_clsRtpFactory != null)
	    {
	      CSipDialog clsDialog = this.m_clsMap.get( this.m_arrCall[ iCallId ] );
	      if ( ( clsDialog != null ) && ( clsDialog.m_clsRtp != null ) ) {
	        this.m_clsSipStack.m_clsRtpFactory.Close( clsDialog.m_clsRtp );
	      }
	    }
	    this.m_clsMap.remove( this.m_arrCall[ iCallId ] );
	    this.m_arrCall[ iCallId ] = null;
	    this.m_lCall[ iCallId ] = 0L;
	    if (this.m_clsSipStack.m_clsSipLog != null)
	      this.m_clsSipStack.m_clsSipLog.DebugLog("RecvTransferCall DeleteCall() m_arrCall[" + iCallId + "]=" + this.m_arrCall[iCallId]);
	}

	/**
	 * Builds an ACK from the dialog's state and sends it. Returns false when no message could be
	 * built.
	 */
	private boolean SendAck( CSipDialog clsDialog )
	{
		boolean bResult = false;
		CSipMessage clsAck = clsDialog.CreateMessage( this.m_clsSetup, "ACK", false, false );
		if (clsAck != null)
		{
			this.m_clsSipStack.SendMessage( clsAck );
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Turns the dialog's local direction into one callback: sendrecv gives MediaActive, sendonly
	 * MediaLocalHold, recvonly MediaRemoteHold, and inactive MediaNone. Any other value sends
	 * nothing. It is called after answering, after re-INVITE answers, for SDP in an ACK, and for
	 * INVITE 200 responses.
	 */
	private void SendMediaEvent( int iCallId, CSipDialog clsDialog )
	{
		if (this.m_clsSipStack.m_clsSipLog != null)
			this.m_clsSipStack.m_clsSipLog.DebugLog("prinelio SendMediaEvent() iCallId[" + iCallId +"]");
		if ( clsDialog.m_strLocalDirection.equals( "sendrecv" ) == true )
		{
			if ( this.m_clsCallBack != null ){
				this.m_clsCallBack.MediaActive( iCallId );
				if (this.m_clsSipStack.m_clsSipLog != null)
					this.m_clsSipStack.m_clsSipLog.DebugLog("prinelio SendMediaEvent() sendrecv ");
			}
		}
		else if ( clsDialog.m_strLocalDirection.equals( "sendonly" ) == true )
		{
			if ( this.m_clsCallBack != null ){
				this.m_clsCallBack.MediaLocalHold( iCallId );
				if (this.m_clsSipStack.m_clsSipLog != null)
					this.m_clsSipStack.m_clsSipLog.DebugLog("prinelio SendMediaEvent() sendonly MediaLocalHold");
			}
		}
		else if ( clsDialog.m_strLocalDirection.equals( "recvonly" ) == true )
		{
			if ( this.m_clsCallBack != null ){
				this.m_clsCallBack.MediaRemoteHold( iCallId );
				if (this.m_clsSipStack.m_clsSipLog != null)
					this.m_clsSipStack.m_clsSipLog.DebugLog("prinelio SendMediaEvent() recvonly MediaRemoteHold");
			}
		}
		else if ( clsDialog.m_strLocalDirection.equals( "inactive" ) == true )
		{
			if ( this.m_clsCallBack != null ){
				this.m_clsCallBack.MediaNone( iCallId );
				if (this.m_clsSipStack.m_clsSipLog != null)
					this.m_clsSipStack.m_clsSipLog.DebugLog("prinelio SendMediaEvent() inactive MediaNone");
			}
		}
	}


	/**
	 * Opens an RTP session on the first port the factory accepts, trying m_iPort, m_iPort+2 and so
	 * on below m_iEndPort, and records the value left in iPort[0] after Open. The next search
	 * starts two above that port and wraps to m_iStartPort at the end: with 4000..4100, a session
	 * on 4098 gives 4100, which wraps to 4000. A search runs only upward from m_iPort, so it
	 * returns false without trying lower ports. It is synchronized on the manager, not on
	 * mCallLock.
	 */
	private synchronized boolean CreateRtp( CSipDialog clsDialog )
	{
	      boolean bResult = false;
	      if ( this.m_clsSipStack.m_clsSipLog != null )
	      {
	        this.m_clsSipStack.m_clsSipLog.DebugLog("CreateRtp() m_iPort=" + this.m_iPort);
	      }
	      int[] iPort = new int[1];
	      iPort[0] = this.m_iPort;
	      // The loop variable is the dialog's own port field. On failure the dialog is left with a
	      // port at or past m_iEndPort and no session.
	      for (clsDialog.m_iLocalRtpPort = this.m_iPort; clsDialog.m_iLocalRtpPort < this.m_iEndPort; clsDialog.m_iLocalRtpPort += 2)
	      {
	        iPort[0] = clsDialog.m_iLocalRtpPort;
	        clsDialog.m_clsRtp = this.m_clsSipStack.m_clsRtpFactory.Open( iPort );
	        if ( clsDialog.m_clsRtp != null ) {
	          break;
	        }

	      }
	        if ( clsDialog.m_clsRtp == null )
	        {
	          if (this.m_clsSipStack.m_clsSipLog != null) {
	            this.m_clsSipStack.m_clsSipLog.DebugLog("CreateRtp() m_iPort=" + this.m_iPort);
	          }
	        }
	        else
	        {
	          if ( ( this.m_clsSipStack != null ) && ( this.m_clsSipStack.m_clsSipLog != null ) ) {
	            this.m_clsSipStack.m_clsSipLog.DebugLog("m_clsSipStack.m_clsRtpFactory.Open(iPort=" + iPort[0] + ")");
	          }
	          clsDialog.m_iLocalRtpPort = iPort[0];
	          this.m_iPort = (clsDialog.m_iLocalRtpPort + 2);
	          if (this.m_iPort >= this.m_iEndPort) {
	            this.m_iPort = this.m_iStartPort;
	          }
	          bResult = true;
	        }
	      return bResult;

	}



	/**
	 * Accepts a range only when both ends lie in 1..65535 and start ≤ end; otherwise the previous
	 * range stays. A range whose start equals its end is accepted, but CreateRtp then tries no
	 * port, because it requires port < end.
	 */
	private boolean SetRtpPortRange( int iStartPort, int iEndPort )
	{
		boolean bResult = false;
		if (( iStartPort > 0 ) && ( iStartPort <= 65535 ) && ( iEndPort > 0) && ( iEndPort <= 65535 ) && ( iStartPort <= iEndPort ) )
		{
			this.m_iStartPort = iStartPort;
			this.m_iEndPort = iEndPort;
			this.m_iPort = iStartPort;
			bResult = true;
		}
		return bResult;

	}

	/**
	 * Builds the local SDP answer from the setup's local IP, the dialog's RTP port, direction
	 * sendrecv and the dialog's single codec. When the setup uses SRTP and the peer offered both a
	 * key and an algorithm, a new send key is generated. For the AES or ARIA suite, that key goes
	 * into the SDP and is enabled on the RTP session together with the peer's key. Every other
	 * case yields SDP without crypto.
	 */
	private CSdp CreateSdp( CSipDialog clsDialog )
	{	int[] arrAudioCodec = new int[1];
	    arrAudioCodec[0]=clsDialog.m_iCodec;

	    CSdp clsSdp;
	      // The send key is regenerated on every call, so each answer to a re-INVITE or ACK-borne
	      // offer carries a fresh key.
	      if ((this.m_clsSetup.m_bUseSrtp) && (clsDialog.m_strSrtpRecvKey != null) && (clsDialog.m_strSrtpRecvAlgorithm != null))
	      {
	        clsDialog.m_strSrtpSendKey = CSipDialog.CreateSrtpKey();
	        if (clsDialog.m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80"))
	        {
	        	clsSdp = CSdp.CreateWithSrtp(this.m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec, "AES_CM_128_HMAC_SHA1_80", clsDialog.m_strSrtpSendKey);
	          if (this.m_clsSipStack.m_clsRtpFactory != null)
	          {
	            this.m_clsSipStack.m_clsRtpFactory.EnableSRTPReceive(clsDialog.m_clsRtp, clsDialog.m_strSrtpRecvKey);
	            this.m_clsSipStack.m_clsRtpFactory.EnableSRTPSend(clsDialog.m_clsRtp, clsDialog.m_strSrtpSendKey);
	            clsDialog.m_bRecvSrtp = true;
	            clsDialog.m_bSendSrtp = true;
	          }
	        }
	        else if (clsDialog.m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80"))
	        {
	        	clsSdp = CSdp.CreateWithSrtp(this.m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec, "ARIA_CM_128_HMAC_SHA1_80", clsDialog.m_strSrtpSendKey);
	          if (this.m_clsSipStack.m_clsRtpFactory != null)
	          {
	            this.m_clsSipStack.m_clsRtpFactory.EnableARIAReceive(clsDialog.m_clsRtp, clsDialog.m_strSrtpRecvKey);
	            this.m_clsSipStack.m_clsRtpFactory.EnableARIASend(clsDialog.m_clsRtp, clsDialog.m_strSrtpSendKey);
	            clsDialog.m_bRecvSrtp = true;
	            clsDialog.m_bSendSrtp = true;
	          }
	        }
	        else
	        {
	        	// An unlisted algorithm still replaces m_strSrtpSendKey, but the SDP carries no
	        	// crypto and SRTP stays off on the session.
	        	clsSdp = CSdp.Create(this.m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec);
	        }
	      }
	      else
	      {
	    	  clsSdp = CSdp.Create(this.m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec);
	      }
	      return clsSdp;

	}
}
