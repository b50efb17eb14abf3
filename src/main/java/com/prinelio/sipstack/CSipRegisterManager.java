/*
 * Runs SIP registration for the stack. It builds one REGISTER request, caches it, and resends it,
 * and as a stack callback it handles every REGISTER response. A 401 or 407 copies the challenge
 * into the shared setup and resends once with credentials. A 200 refreshes the NAT address and
 * checks the server by comparing the To tag with a two-round MD5 over Call-ID, server model,
 * version and user. It then halves the expiry into the refresh timeout and reports login or logout
 * only when the state changes. ExecuteRegister must run first so responses have a cached request
 * to act on, and Logout reuses that request with a zero period.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class CSipRegisterManager implements ISipStackCallBack
{
    //------------------------------------------------------------
    // 등록 Callback Interface
    //------------------------------------------------------------
    private ISipRegisterCallBack    m_clsCallBack;

    //------------------------------------------------------------
    // SIP 메시지 로그 Interface
    //------------------------------------------------------------
    public ISipLog                  m_clsSipLog = null;

    //------------------------------------------------------------
    // 등록 상태 관리
    //------------------------------------------------------------
    private CSipMessage             m_clsMessage;
    /**
     * CSeq counter shared by first creation and every resend; it is incremented before each use,
     * so the first REGISTER carries 1 and a challenge resend carries 2.
     */
    private int                     m_iSeq = 0;
    /**
     * Cleared on every send by ExecuteRegister and set by 200, 408 and other final failures; 401
     * and 407 never set it, because a resend or an error report follows instead.
     */
    private boolean                 m_bRecvResponse = false;
    /**
     * Last reported registration state, kept so RegisterSuccess fires only when login or logout
     * actually changes, not on every periodic refresh.
     */
    private boolean                 m_bLogin = false;
    
    // 서버 모델명
    public String                   m_strServerName = null;

    //------------------------------------------------------------
    // SIP 스택과 Setting 
    //------------------------------------------------------------
    private CSipStack               m_clsSipStack;
    /**
     * Setup shared with the stack; this class writes To, server info, challenge, refresh timeout,
     * local address and ping period into it, so changes here affect other users of the stack.
     */
    private CSipStackSetup          m_clsSetup;

    //------------------------------------------------------------
    // 함수 이름 : CSipRegisterManager - 등록 Manager 생성자
    //------------------------------------------------------------
    CSipRegisterManager(CSipStack clsSipStack)
    {
        // With a null stack the manager is never added as a callback and m_clsSetup stays null.
        m_clsSipStack = clsSipStack;

        if (m_clsSipStack != null) {

            // Adds this manager as a stack callback, so received messages are offered to
            // RecvRequest and RecvResponse below.
            m_clsSipStack.AddCallBack(this);
            
            m_clsSetup = m_clsSipStack.m_clsSetup;
        }
    }

    //------------------------------------------------------------
    // 함수 이름 : SetCallBack - Callback Interface 를 설정
    //------------------------------------------------------------
    public void SetCallBack(ISipRegisterCallBack clsCallBack)
    {
        m_clsCallBack = clsCallBack;
    }

    //------------------------------------------------------------
    // 함수 이름 : Md5String - 입력 문자열의 MD5 값을 16진수 문자열로 반환 한다.
    //------------------------------------------------------------
    public String Md5String(String strInput) {
    	// Returns null when the MD5 algorithm is unavailable; otherwise always returns 32
    	// lowercase hex characters.
    	String DataOne = null;
    		MessageDigest clsMd5;
		
    	try {
    		clsMd5 = MessageDigest.getInstance("MD5");    		
    		
    	 }
    	catch (NoSuchAlgorithmException e) {
    	  return DataOne;
      }

    	
    	// getBytes() uses the platform default charset, so input with non-ASCII characters may
    	// hash differently on other platforms.
    	clsMd5.update(strInput.getBytes());    	
    	byte[] arrBuf = clsMd5.digest();
				
		
		int iLen = arrBuf.length;
						
		StringBuffer clsBuffer = new StringBuffer();
		 
		if(clsBuffer == null) {				
			return DataOne;
		}
				
		for (int i=0; i<iLen; i++){
	
			// Masking with 0xff turns the signed byte into 0..255 so %02x always gives two digits;
			// for example, byte -1 becomes "ff" and byte 10 becomes "0a".
			clsBuffer.append(String.format("%02x", arrBuf[i] & 0xff));
		}
				
		return clsBuffer.toString();
  }    
    //------------------------------------------------------------
    // 함수 이름 : RecvRequest
    // 요청 메시지는 처리하지 않으므로 항상 FALSE 를 반환 한다.
    //------------------------------------------------------------
    @Override
    public boolean RecvRequest(CSipMessage clsMessage)
    {
        // Requests are never claimed by the registration manager.
        return false;  // 등록 메시지는 인식하지 않는다.
    }
    
    //------------------------------------------------------------
    // 함수 이름 : RecvResponse
    // 등록에 적합한 Response 메시지가 있으면 TRUE 를 반환 한다. 
    //------------------------------------------------------------
    @Override
    public boolean RecvResponse(CSipMessage clsMessage)
    {
        // Responses to other methods are not claimed here, and none of this method's state is
        // touched.
        if (clsMessage.IsMethod("REGISTER") == false) {

            return false;
        }

        switch (clsMessage.m_iStatusCode) {
        
        // Provisional response: nothing changes, but true is returned, so the response counts as
        // claimed.
        case 100:
        {
            break;
        }

        case 200:
        {
            m_bRecvResponse = true;

            // 구성 정보에 따라서 Contact 를 다시 작성한다.
            ReWriteContact(clsMessage);
            
            // To 와 서버 정보를 복구 합니다.
            if (m_clsSetup.m_clsTo == null) {

                // To and server info are filled from the 200 only when no earlier 401 stored them,
                // for example when the server accepted without a challenge.
                m_clsSetup.m_clsTo = clsMessage.m_clsTo;
            }

            if (m_clsSetup.m_clsServerInfo == null) {

                m_clsSetup.m_clsServerInfo = clsMessage.m_clsServerInfo;
            }    
            
            // 서버 검증용 해쉬 값 계산
                String strCallId;                	                    
            	// Only the name part is tested for emptiness, but the full toString() form of the
            	// Call-ID goes into the hash.
            	if(clsMessage.m_clsCallId.m_strName == null || clsMessage.m_clsCallId.m_strName.length() == 0) {
            			strCallId = "Default@sipstack.example";
            	}
            	else {			            		
            		strCallId = clsMessage.m_clsCallId.toString();
            	}
    		m_clsCallBack.PrintLog("login", "prinelio strCallId("+strCallId+")");     			
                    
                String strUser;
                // The user comes from the stored To URI, which may have been copied from a 401
                // response rather than from this 200.
                if(m_clsSetup.m_clsTo.m_clsUri.m_strUser == null || m_clsSetup.m_clsTo.m_clsUri.m_strUser.length() == 0) {
                	strUser = "Default_User";
                }
                else {                    	            		
                	strUser = m_clsSetup.m_clsTo.m_clsUri.m_strUser;                	
                }
    		 m_clsCallBack.PrintLog("login", "prinelio strUser("+strUser+")");     		 

    		//Tag에서 해쉬 값 추출	 	
    		String strToTag = clsMessage.m_clsTo.SelectPramemter("Tag");
    		// An absent tag becomes a fixed placeholder, which then has to equal a 32-character
    		// hex digest and so always fails the comparison below.
    		if(strToTag == null || strToTag.length() == 0) {
    			strToTag = "Default_Tag";
    		}                    
    		 m_clsCallBack.PrintLog("login", "prinelio strToTag("+strToTag+")");
            
    		//모델명             
             String strServerModel = null;
             // m_strServerName is updated only when a non-empty model name is present; otherwise
             // it keeps its earlier value.
             if(m_clsSetup.m_clsServerInfo != null &&
                       m_clsSetup.m_clsServerInfo.m_strModelName != null && 
                       m_clsSetup.m_clsServerInfo.m_strModelName.length() != 0)             	 
             {    		                    
            	 strServerModel = m_clsSetup.m_clsServerInfo.m_strModelName;
            	 m_strServerName = 	m_clsSetup.m_clsServerInfo.m_strModelName;             	             	                	            	            	
             }
    		else
    		{
    			strServerModel = "Default_Model";
    		}     
    		m_clsCallBack.PrintLog("login", "prinelio strServerModel("+strServerModel.toLowerCase()+")");
    		
    		//소프트웨어 버전
    		String strServerVersion;                    
            if(m_clsSetup.m_clsServerInfo != null &&
	    				m_clsSetup.m_clsServerInfo.m_strVersion != null && 
                        m_clsSetup.m_clsServerInfo.m_strVersion.length() != 0)             	 
            {    				                    
            	int nLength = m_clsSetup.m_clsServerInfo.m_strVersion.length();
            	// substring(1, n) drops the first character of the version; for example, "V1.2"
            	// becomes "1.2".
            	strServerVersion = 	m_clsSetup.m_clsServerInfo.m_strVersion.substring(1, nLength);            	             	                	         	            	
            }            	            	
    		else
    		{
    			strServerVersion = "DFT";
    		}    		      
    		
    		String strHashData;    		
    		if(strServerModel.equals("iPECS-LIK"))
    		{
    			// iPECS-LIK 모델 (strCallId@도메인(버전))
    			strHashData = strCallId+"@pbx-server.example("+strServerVersion+")";
    		} 
    		else
    		{
    			// 기타 모델 (strCallId@모델명 소문자.com(버전))
    			strHashData = strCallId+"@"+strServerModel.toLowerCase()+".com("+strServerVersion+")";
    		}
    		m_clsCallBack.PrintLog("login", "prinelio strHashData ("+strHashData+")");
    		
    		// First round: MD5 of the composed string, as 32 hex characters.
    		String strHashDataOne = Md5String(strHashData);
    		m_clsCallBack.PrintLog("login", "prinelio strHashData 1 ("+strHashDataOne+")");
    				
    		// Second round hashes the first digest, a colon and the user, so the result is
    		// MD5("<hex1>:<user>").
    		String strHashDataTow = Md5String(strHashDataOne+":"+strUser);
    		m_clsCallBack.PrintLog("login", "prinelio strHashData 2 ("+strHashDataTow+")");
    		
    		//값 비교
    		m_clsCallBack.PrintLog("login", "prinelio strToTag  ("+strToTag+")");
    		// equals is case-sensitive, so the tag must carry the digest in lowercase hex to count
    		// as a match.
    		if(strToTag.equals(strHashDataTow))
    		{           		
    			m_clsCallBack.PrintLog("login", "prinelio strToTag");
    			
    			// 서버인가 여부를 판단 합니다.
            if (m_clsSetup.m_clsServerInfo != null) {

                // A server marked as disabled is reported as an error, and Logout then sends a
                // zero-expiry REGISTER to remove the binding.
                if (m_clsSetup.m_clsServerInfo.m_bEnabled == false) {

                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);

                    Logout();
                    return true;
                }
            }

            // 등록 주기의 절반값으로 재구성 한다.
            if (clsMessage.m_iExpires > -1) {

                // Refresh happens at half the granted time; for example, Expires 3600 gives a
                // timeout of 1800.
                m_clsSetup.m_iRegisterTimeout = (clsMessage.m_iExpires / 2);
            }
            else {

                // 연락처에 적용된 주기를 찾아서 사용 합니다.
                if (clsMessage.m_clsContactList != null) {

                    // Only the first contact is consulted; a non-numeric expires parameter makes
                    // parseInt throw NumberFormatException.
                    CSipFrom clsContact = clsMessage.m_clsContactList.get(0);

                    if (clsContact != null) {

                        String strExpires = clsContact.SelectPramemter("expires");

                        if (strExpires != null) {

                            m_clsSetup.m_iRegisterTimeout = (Integer.parseInt(strExpires) / 2);
                        }
                    }
                }
            }

            // 로그인 상태와 로그 아웃 상태를 분리해서 통보 한다.
            if (m_clsCallBack != null) {

                boolean bExecuteCallBack = false;

                // IsLoginMessage reads the cached request's expiry, so a 200 answering Logout
                // (period 0) is reported as a logout.
                if (IsLoginMessage() == true) {
                    // 로그인 메시지인 경우

                    if (m_bLogin == false) {

                        bExecuteCallBack = true;
                        m_bLogin = true;
                    }
                }
                else    {
                    // 로그 아웃 메시지인 경우

                    if (m_bLogin == true) {

                        bExecuteCallBack = true;
                        m_bLogin = false;    
                    }
                }

                if (bExecuteCallBack == true) {

                    // Success is reported only on a transition, for example the first 200 after
                    // login, or the first 200 after logging out.
                    m_clsCallBack.RegisterSuccess(IsLoginMessage(), clsMessage.m_iStatusCode);
                }
            }
    		}
    		else      			
    	  {
    		 	//값이 다른 경우 등록 오류를 통보
    		 	m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);

              // On a tag mismatch the cached request is dropped, so the next ExecuteRegister
              // builds a fresh message with a new Call-ID.
              m_bRecvResponse = true;
              m_clsMessage = null;
              m_bLogin = false;
              
              return true;
    	  }               
            break;
        }

        case 401:
        {
            // A challenge is ignored when no request is cached, for example after a failure has
            // reset m_clsMessage.
            if (m_clsMessage != null) {

                m_clsSetup.m_clsTo = clsMessage.m_clsTo;
                m_clsSetup.m_clsServerInfo = clsMessage.m_clsServerInfo;
                // Only the first WWW-Authenticate header is kept; ExecuteRegister adds
                // Authorization from it through CSipAuthUtility.
                m_clsSetup.m_clsChallenge = clsMessage.m_clsWwwAuthenticateList.get(0);

                if (m_clsSetup.m_clsServerInfo.m_bEnabled == false) {

                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
                    
                    return true;
                }
            
                // Only one authenticated retry is made: if the cached request already carried
                // credentials, a second challenge is treated as rejected credentials and reported
                // as an error.
                if (m_clsMessage.m_clsAuthorizationList == null && m_clsMessage.m_clsProxyAuthorizationList == null) {

                    ReWriteContact(clsMessage);

                    ExecuteRegister(clsMessage, true);
                }
                else {

                    m_bLogin = false;
                    
                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
                }
            }                

            break;
        }

        case 407:
        {
            if (m_clsMessage != null) {
                
                m_clsSetup.m_clsServerInfo = clsMessage.m_clsServerInfo;
                // Unlike 401, a 407 keeps the stored To and takes the first Proxy-Authenticate
                // header.
                m_clsSetup.m_clsChallenge = clsMessage.m_clsProxyAuthenticateList.get(0);

                if (m_clsSetup.m_clsServerInfo.m_bEnabled == false) {
                    
                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
                    
                    return true;
                }

                if (m_clsMessage.m_clsAuthorizationList == null && m_clsMessage.m_clsProxyAuthorizationList == null) {

                    ReWriteContact(clsMessage);

                    ExecuteRegister(clsMessage, true);
                }
                else {
                    
                    m_bLogin = false;
                    
                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
                }
            }   
        
            break;
        }

        case 408:
        {
            if (m_clsCallBack != null) {

                m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
            }

            m_bRecvResponse = true;
            // A timeout discards the cached request and login state, so the next ExecuteRegister
            // starts a fresh registration.
            m_clsMessage = null;
            m_bLogin = false;
            
            break;
        }

        default:
        {
            if (m_clsCallBack != null) {

                m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
            }

            // Any other status is a failure and resets state the same way as 408.
            m_bRecvResponse = true;
            m_clsMessage = null;
            m_bLogin = false;

            break;
        }
        }

        return true;
    }

    //------------------------------------------------------------
    // 함수 이름 : IsLogin  - 로그인 상태 확인
    //------------------------------------------------------------
    boolean IsLogin()
    {
        return m_bLogin;
    }

    //------------------------------------------------------------
    // 함수 이름 : SetLogout - 로그 아웃 상태로 설정 한다.
    //------------------------------------------------------------
    void SetLogout()
    {
        // Clears the flag without sending anything, so the next successful login 200 reports
        // success again.
        m_bLogin = false;
    }

    //------------------------------------------------------------
    // 함수 이름 : IsLoginMessage 
    // 등록 메시지가 로그인인지 로그 아웃 상태에 대한 여부를 반환 한다.
    //------------------------------------------------------------
    private boolean IsLoginMessage()
    {
        if (m_clsMessage != null) {

            // A positive expiry marks a login; zero, as set by Logout, or no cached request counts
            // as a logout.
            if (m_clsMessage.m_iExpires > 0) {

                return true;
            }
        }

        return false;
    }

    //------------------------------------------------------------
    // 함수 이름 : Logout 
    // 등록 메시지를 삭제하도록 한다.
    //------------------------------------------------------------
    boolean Logout()
    {
        // A zero period goes into the resent request's Expires, or into a newly built one when
        // nothing is cached.
        m_clsSetup.m_iRegisterPeriod = 0;

        // A null response means authorization can come only from a stored challenge.
        return ExecuteRegister(null, true);
    }

    //------------------------------------------------------------
    // 함수 이름 : IsRecvResponse 
    // 등록 메시지의 응답 메시지를 받았는지 여부를 반환 한다.
    //------------------------------------------------------------
    boolean IsRecvResponse()
    {
        return m_bRecvResponse;
    }

    //------------------------------------------------------------
    // 함수 이름 : ExecuteRegister 
    // 등록 메시지를 송출 한다.
    //------------------------------------------------------------
    boolean ExecuteRegister(CSipMessage clsResponse, boolean bSendStatusInfo)
    {
        // Reset before sending, so IsRecvResponse reports false until this exchange ends.
        m_bRecvResponse = false;

        if (m_clsMessage == null) {

            if (m_clsSetup != null) {

                // Built only when nothing is cached; the same object is then reused for all later
                // refreshes.
                m_clsMessage = CreateRegisterMessage();

                if (m_clsSetup.m_clsChallenge != null) {

                    // A challenge kept from an earlier exchange is answered right away instead of
                    // waiting for a new 401.
                    CSipAuthUtility.AddAuthorization(m_clsSetup, m_clsMessage, null);
                }

                if (m_clsMessage != null) {

                    m_clsSipStack.SendMessage(m_clsMessage);
                }
            }
        }
        else {

            // seq 번호를 증가 시킨다.
            ++m_iSeq;
            // Resends keep the cached Call-ID, From and To and only advance CSeq; for example, 1
            // becomes 2 on a challenge retry.
            m_clsMessage.m_clsCSeq = CSipCSeq.Create(m_iSeq, "REGISTER");
            if (m_clsMessage.m_clsCSeq == null) {

                return false;
            }

            // 기존 등록 관련 헤더를 삭제 한다.
            m_clsMessage.m_clsViaList.clear();
            // Old credentials are dropped so only those added below are sent.
            m_clsMessage.m_clsAuthorizationList = null;
            m_clsMessage.m_clsProxyAuthorizationList = null;

            // 등록 시간을 설정 한다.
            m_clsMessage.m_iExpires = m_clsSetup.m_iRegisterPeriod;
            
            if (bSendStatusInfo) {

                m_clsMessage.m_strStatusInfo = m_clsSetup.m_strStatusInfo;
            }
            else {

                m_clsMessage.m_strStatusInfo = null;
            }

            // The Via is rebuilt from the current local address, which ReWriteContact may have
            // replaced with the public one.
            CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
            if (clsVia == null) {

                return false;
            }
            m_clsMessage.m_clsViaList.add(clsVia);

            // 인가를 추가 한다.
            if (m_clsSetup.m_clsChallenge != null) {

                // A stored challenge takes priority; clsResponse is passed to CSipAuthUtility only
                // when no challenge is stored.
                CSipAuthUtility.AddAuthorization(m_clsSetup, m_clsMessage, null);
            }
            else if (clsResponse != null) {

                CSipAuthUtility.AddAuthorization(m_clsSetup, m_clsMessage, clsResponse);
            }

            m_clsSipStack.SendMessage(m_clsMessage);
        }

        return true;
    }

    //------------------------------------------------------------
    // 함수 이름 : ReWriteContact 
    // 응답 메시지의 Via 정보에 따라 Contact 의 주소 및 포트 정보를
    // 새로 작성 한다.
    //------------------------------------------------------------
    private void ReWriteContact(CSipMessage clsMessage)
    {
        //-------------------------------------------------------
        // NAT 단말 처리
        // 응답 결과를 통해서 주소가 변동 되었는지 여부를 판단 후
        // 다시 변경해야 하는 경우에 대한 처리를 수행 한다.
        //-------------------------------------------------------
        if (clsMessage.m_clsViaList != null) {

            // The top Via is this client's own, and its rport and received parameters carry the
            // source address the server saw.
            CSipVia clsVia = clsMessage.m_clsViaList.get(0);

            if (clsVia != null) {

                String strPort = clsVia.SelectPramemter("rport");
                String strIp = clsVia.SelectPramemter("received");

                if (strPort != null && strIp != null) {

                    // When the seen address equals the local one, no address translation is in
                    // play and m_iSipPingPeriod is set to 0.
                    if (m_clsSetup.m_iLocalSipPort == Integer.parseInt(strPort) && m_clsSetup.m_strLocalIp.equals(strIp) == true) {

                        m_clsSetup.m_iSipPingPeriod = 0;
                    }
                }
            }
        }

        // With rewriting on, the public address replaces the local IP and port, so later Via and
        // Contact headers use it.
        if (m_clsSetup.m_bReWriteContact == true) {

            if (clsMessage.m_clsViaList != null) {

                CSipVia clsVia = clsMessage.m_clsViaList.get(0);

                if (clsVia != null) {
            
                    String strPort = clsVia.SelectPramemter("rport");
                    String strIp = clsVia.SelectPramemter("received");

                    if (strPort != null && strIp != null) {


                        if (m_clsSetup.m_iLocalSipPort == Integer.parseInt(strPort) && m_clsSetup.m_strLocalIp.equals(strIp) == true) {

                            m_clsSetup.m_iSipPingPeriod = 0;
                        }

                        m_clsSetup.m_strLocalIp = strIp;
                        m_clsSetup.m_iLocalSipPort = Integer.parseInt(strPort);

                        // 새로 콘텍 위치를 구성 합니다.
                        CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);

                        if (clsContact != null) {
            
                            // Replaces the contact in the cached request m_clsMessage, not in the
                            // response, so the next resend advertises the new address.
                            m_clsMessage.m_clsContactList.clear();
                            m_clsMessage.m_clsContactList.add(clsContact);
                        }
                    }
                }
            }
        }
    }

    //------------------------------------------------------------
    // 함수 이름 : CreateRegisterMessage 
    // 등록 메시지를 생성 후 반환 한다.
    //------------------------------------------------------------
    private CSipMessage CreateRegisterMessage()
    {
        // 기본 메시지 생성    
        CSipMessage clsMessage = new CSipMessage();
        if (clsMessage == null) {

            return null;
        }

        // Builds a complete first REGISTER; any failed header factory makes the whole method
        // return null, and then ExecuteRegister sends nothing.
        clsMessage.m_strSipMethod = "REGISTER";
        clsMessage.m_strSipVersion = "SIP/2.0";

        // 호출자의 도메인과 같은 형식으로 사용 한다.
        clsMessage.m_clsReqUri = CSipUri.Create("sip", m_clsSetup.m_strSipDomain);
        if (clsMessage.m_clsReqUri == null) {

            return null;
        }

        // cseq 구성     
        ++m_iSeq;
        // Shares the counter with resends, so a rebuilt message continues the numbering instead of
        // restarting at 1.
        clsMessage.m_clsCSeq = CSipCSeq.Create(m_iSeq, "REGISTER");
        if (clsMessage.m_clsCSeq == null) {

            return null;
        }

        // Via 생성
        CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
        if (clsVia == null) {

            return null;
        }

        clsMessage.m_clsViaList = new Vector<CSipVia>();
        if (clsMessage.m_clsViaList == null) {

            return null;
        }
        clsMessage.m_clsViaList.add(clsVia);

        // 송신자 구성
        clsMessage.m_clsFrom = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, true);

        // 수신자 구성
        clsMessage.m_clsTo = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, false);

        // Call id 구성
        clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);

        // 등록 유지 시간 
        clsMessage.m_iExpires = m_clsSetup.m_iRegisterPeriod;

        // Contact 구성
        CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
        // The Contact uses the local address, which ReWriteContact may later replace in the cached
        // request.
        if (clsContact == null) {

            return null;
        }

        clsMessage.m_clsContactList = new Vector<CSipFrom>();
        if (clsMessage.m_clsContactList == null) {

            return null;
        }
        clsMessage.m_clsContactList.add(clsContact);

        return clsMessage;
    }
}
