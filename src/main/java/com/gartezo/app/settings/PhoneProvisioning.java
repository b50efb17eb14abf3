/*
 * Downloads a phone configuration file over HTTP from the SIP server and copies the values it
 * recognises into a CSipStackSetup. Get builds the URL from the setup's server IP and reads the
 * file line by line. It skips comments and short lines, records bracketed section names, and
 * passes every other line, split on spaces, to SetSetup. SetSetup matches the first word against
 * known keys and parses the remaining words into the matching setup fields. Values are written
 * into the caller's object as they are read.
 */
package com.gartezo.app.settings;

import com.prinelio.sipparser.ESipProtocol;
import com.prinelio.sipstack.CSipStackSetup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PhoneProvisioning {
    
	public String m_strPhoneCfgFileName = "sysconf_8815_sip.cfg";                               // 전화기 형상파일
	
	
    //****************************************************************************************
    //		FUNCTION	: SetSetup
    //		ACTION 		: Provisioning 설정을 실제 SetUp정보에 반영
    //		INPUT		: CSipStackSetup clsSetup [I/] - SetUp정보 객체
    //					  String strCategory      [I/] - 그룹명
    //					  String[] arrData        [I/] - 설정값
    //		OUTPUT		: None
    //		RETURN		: None
    //****************************************************************************************     
	private void SetSetup(CSipStackSetup clsSetup, String strCategory, String[] arrData)
	{

		// A key with no value (fewer than two words) changes nothing.
		if( arrData.length == 0 || arrData.length < 2) return;
		
		
		if( arrData[0].equals("timer_register_expires") )
		{
			clsSetup.m_iRegisterTimeout = Integer.parseInt(arrData[1]);
		}
		else if( arrData[0].equals("line1_proxy_port") )
		{
			clsSetup.m_iSipServerPort = Integer.parseInt(arrData[1]);
		}
		else if( arrData[0].equals("transport_mode") )
		{
			if( arrData[1].equalsIgnoreCase("udp") ) 
				clsSetup.m_eProtocol = ESipProtocol.E_UDP;
			else if( arrData[1].equalsIgnoreCase("tcp") )
				clsSetup.m_eProtocol = ESipProtocol.E_TCP;
			else if( arrData[1].equalsIgnoreCase("tls") )
				clsSetup.m_eProtocol = ESipProtocol.E_TLS;
		}
		else if( arrData[0].equals("local_udp_port") )
		{
			clsSetup.m_iLocalUdpPort = Integer.parseInt(arrData[1]);
		}
		else if( arrData[0].equals("local_tcp_port") 
				|| arrData[0].equals("local_tls_port"))
		{
			
		}
		else if( arrData[0].equals("rtp_port") )
		{
			clsSetup.m_iRtpStartPort = Integer.parseInt(arrData[1]);
			// The end port is always four above the start: "rtp_port 10000" gives 10000 to 10004.
			clsSetup.m_iRtpEndPort = Integer.parseInt(arrData[1]) + 4;
		}
		else if( arrData[0].equals("tls_crypto") )
		{
			
		} 
		else if( arrData[0].equals("srtp_crypto") )
		{
			// Only this exact suite name selects "ARIA"; any other value, including an unknown
			// one, selects "AES".
			if( arrData[1].equalsIgnoreCase("ARIA_CM_128_HMAC_SHA1_80") )
				clsSetup.m_strSRTPMode = "ARIA";
			else
				clsSetup.m_strSRTPMode = "AES";
		}
		else if( arrData[0].equals("srtp_use") )
		{
			if( arrData[1].equalsIgnoreCase("enable") ) 
				clsSetup.m_bUseSrtp = true;
			else
				clsSetup.m_bUseSrtp = false;
		}
		else if( arrData[0].equals("preferred_codec") )
		{
			// Two passes: the first sizes the array by counting known codec names, the second
			// fills it in the order given. "preferred_codec g729 pcmu opus" counts 2 and yields
			// [18, 0], and "opus" is skipped. The numbers match the static RTP payload types for
			// these codecs. With no known name, m_arrAudioCodec keeps its previous value.
			int iCodecCount = 0;
			int iIndex = 0;
			
			for( int i = 1 ; i < arrData.length ; i++ ) // 0번 Index는 설정 이름이므로 Skip
			{
				if( arrData[i].equals("pcma") || arrData[i].equals("pcmu") ||
						arrData[i].equals("g729"))
					iCodecCount++;
			}
			
			
			if ( iCodecCount > 0 )
			{
				clsSetup.m_arrAudioCodec = new int[iCodecCount];
				for( int i = 1 ; i < arrData.length ; i++ ) // 0번 Index는 설정 이름이므로 Skip
				{
					
					if( arrData[i].equals("pcmu") ) 
					{
						clsSetup.m_arrAudioCodec[iIndex] = 0;
						iIndex++;
						
					}
					else if( arrData[i].equals("pcma")) 
					{
						clsSetup.m_arrAudioCodec[iIndex] = 8;
						iIndex++;
					}
					else if( arrData[i].equals("g729"))
					{
						clsSetup.m_arrAudioCodec[iIndex] = 18;
						iIndex++;
					}
				}			
			}
		}
		
	}
	
	
	
    //****************************************************************************************
    //		FUNCTION	: Get
    //		ACTION 		: Provisioning List 조회
    //		INPUT		: CSipStackSetup clsSetup [I/] - SetUp정보 객체
    //		OUTPUT		: CSipStackSetup clsSetup [I/] - Provisioning 정보를 반영한 SetUp정보 객체
    //		RETURN		: 성공 여부
    //****************************************************************************************    
	public boolean Get(CSipStackSetup clsSetup)
	{
		boolean bResult = false;
		
		if( clsSetup == null ) return bResult;
		
		
		String strUrl = "http://" + clsSetup.m_strSipServerIp + "/PROVISIONING/" 
				+ m_strPhoneCfgFileName;	                                                 // URL 생성
		
		HttpURLConnection clsConn = null;
		try
		{

			
    	    URL clsUrl = new URL(strUrl); 
    	    clsConn = (HttpURLConnection) clsUrl.openConnection(); 
    	    
        	clsConn.setInstanceFollowRedirects(true);
        	// Both connecting and each read wait at most ten seconds before an IOException ends
        	// the download.
        	clsConn.setConnectTimeout(10000);
        	clsConn.setReadTimeout(10000);
        	
    	    
        	
    		String strCategory = "";
    		String strData = "";
    		String[] arrData = null;
        	
    	    BufferedReader clsInputStream = new BufferedReader(
    	            new InputStreamReader(clsConn.getInputStream()));
    	    
    	    while((strData = clsInputStream.readLine()) != null)
    	    {
    	    	// Lines of zero or one character and lines starting with ';' are ignored.
    	    	if( strData.length() > 1 && strData.charAt(0) != ';') // 주석(;) 및 빈줄 제외
    	    	{
    	    		if( strData.charAt(0) == '[' )
    	    		{
    	    			// Drops the first and last characters, so "[sip]" gives "sip"; a trailing
    	    			// space would be kept as part of the name.
    	    			strCategory = strData.substring(1, strData.length()-1);
    	    		}
    	    		else
    	    		{
    	    			// Splitting on single spaces means two spaces in a row leave an empty
    	    			// word, which fails Integer.parseInt for numeric keys.
    	    			arrData = strData.split(" ");
    	    			
    	    			SetSetup(clsSetup, strCategory, arrData);
    	    		}
    	    	}
    	    }
    	    clsInputStream.close();
    	    
    	    // Reached only if the whole file was read; any exception skips it and false is
    	    // returned.
    	    bResult = true;
    	}
    	catch(MalformedURLException excp)
    	{
    		// TODO 전화기 형상파일 존재하지 않을경우 예외처리

    	}
    	catch(IOException excp)
    	{
    		// TODO 전화기 형상파일 존재하지 않을경우 예외처리

    	}		
    	catch(NumberFormatException excp)
    	{
    	}
    	finally
    	{
    		if( clsConn != null ) clsConn.disconnect();
    	}
		
		
		return bResult;
	}

}
