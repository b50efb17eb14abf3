/*
 * Downloads a provisioning file over HTTP from the SIP server and writes its settings into a
 * CSipStackSetup. Get reads the file line by line and skips comments and section headers. It
 * splits each remaining line on spaces and passes the words to SetSetup, which matches the first
 * word as a key and ignores unknown keys.
 */
package com.gartezo.net;

import com.prinelio.sipparser.ESipProtocol;
import com.prinelio.sipstack.CSipStackSetup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PhoneProvisioning 
{
	public String m_strPhoneCfgFileName = "sysconf_8815_sip.cfg";
	
	/**
	 * arrData[0] is the key and the words after it are its values. Any line with fewer than two
	 * words is ignored.
	 */
	private void SetSetup(CSipStackSetup clsSetup,String strCategory,String arrData[])
	{
		if( arrData.length == 0 ) return;
		if( arrData.length < 2 ) return;
		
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
		else if( arrData[0].equals("local_tcp_port") )
		{
			
		}
		else if( arrData[0].equals("local_tls_port") )
		{
			
		}
		else if( arrData[0].equals("rtp_port") )
		{
			clsSetup.m_iRtpStartPort = Integer.parseInt(arrData[1]);
			// Reserves a block of five ports starting at the given one, so "rtp_port 10000" sets
			// the range 10000 to 10004.
			clsSetup.m_iRtpEndPort = Integer.parseInt(arrData[1])+4;
		}
		else if( arrData[0].equals("tls_crypto") )
		{
			if( arrData[1].equalsIgnoreCase("ARIA_CM_128_HMAC_SHA1_80") )
				clsSetup.m_strTLSMode	= "ARIA";
			else
				clsSetup.m_strTLSMode	= "AES";
		}
		else if( arrData[0].equals("srtp_crypto") )
		{
			if( arrData[1].equalsIgnoreCase("ARIA_CM_128_HMAC_SHA1_80") )
				clsSetup.m_strSRTPMode = "ARIA";
			else
				clsSetup.m_strSRTPMode	= "AES";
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
			// The first pass counts the recognized codec names so the array can be sized exactly.
			// The second pass fills it in the same order. For "preferred_codec pcma foo g729" the
			// result is {8, 18}. If no name is recognized, the existing array is left as it was.
			int iCnt = 0;
			
			for(int i=1;i<arrData.length;i++)
			{
				if( arrData[i].equals("pcma") ||
					arrData[i].equals("pcmu") ||
					arrData[i].equals("g729")	)
					iCnt++;
			}
			if( iCnt > 0 )
			{
				clsSetup.m_arrAudioCodec = new int[iCnt];
				
				iCnt = 0;
				
				for(int i=1;i<arrData.length;i++)
				{
					if( arrData[i].equals("pcmu") )
					{
						// Uses the static RTP payload type numbers: 0 for PCMU, 8 for PCMA and 18
						// for G.729.
						clsSetup.m_arrAudioCodec[iCnt] = 0;
						iCnt++;						
					}
					else if( arrData[i].equals("pcma") )
					{						
						clsSetup.m_arrAudioCodec[iCnt] = 8;
						iCnt++;
					}
					else if( arrData[i].equals("g729") )
					{						
						clsSetup.m_arrAudioCodec[iCnt] = 18;
						iCnt++;
					}					
				}
			}
			
		}
	}
	
	/**
	 * Returns true only if the whole file was read. A bad number aborts parsing and returns false,
	 * but any fields already set by earlier lines stay changed.
	 */
	public boolean Get(CSipStackSetup clsSetup)
	{
		if( clsSetup == null ) return false;
		
		
		String strUrl;
		HttpURLConnection clsConn = null;
		
		strUrl = "http://" + clsSetup.m_strSipServerIp + "/PROVISIONING/" + m_strPhoneCfgFileName;
								
		try
		{
			URL clsUrl;
			
			BufferedReader clsInputStream;
			
			
			
			clsUrl = new URL(strUrl);

			clsConn = (HttpURLConnection)clsUrl.openConnection();
			
			clsConn.setInstanceFollowRedirects(true); 
		    
			// The 10-second connect and read limits keep an unreachable server from blocking this
			// call indefinitely.
			clsConn.setConnectTimeout(10000);
		    
			clsConn.setReadTimeout(10000);   
						
			clsInputStream = new BufferedReader(new InputStreamReader(clsConn.getInputStream()));
			
			String strLine;
			String strCategory="";
			
			while( (strLine = clsInputStream.readLine()) != null )
			{
				if( strLine.length() <= 1 )
					continue;
				
				if( strLine.charAt(0) == ';' )
					continue;
				
				if( strLine.charAt(0) == '[' )
				{
					// "[sip]" becomes "sip". The first and last characters are dropped without
					// checking that the last one is "]".
					strCategory = strLine.substring(1,strLine.length()-1);
					continue;
				}
					
				// Splitting on a single space means repeated spaces produce empty words. Those
				// words never match a key or a codec name.
				String arrData[] = strLine.split(" ");
				SetSetup(clsSetup,strCategory,arrData);
			}
			
			clsInputStream.close();
			return true;
		} 
		catch (MalformedURLException e) 
		{
		} 
		catch (IOException e) 
		{
		}
		catch (NumberFormatException e) 
		{
		}
		finally
		{
			// Runs on both success and failure, so the connection is always released.
			if( clsConn != null )
				clsConn.disconnect();
		}
		
		return false;
	}
}
