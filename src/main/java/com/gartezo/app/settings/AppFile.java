/*
 * SIP account settings are held as public string fields and saved to a private app file, one
 * name=value line per setting. Set writes ten fixed keys in a fixed order. Get reads the file line
 * by line, splits each line on "=" and matches the key against known names. IsSet and the IsUse
 * helpers interpret the strings, and GetSipSetup turns them into a CSipStackSetup, parsing the
 * port and choosing the protocol and default port. Callers set the fields directly, and only
 * GetSipSetup parses them.
 */
package com.gartezo.app.settings;

import android.content.Context;

import com.prinelio.sipparser.ESipProtocol;
import com.prinelio.sipstack.CSipStackSetup;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppFile
{
	/**
	 * Keys and values are joined with "=" and ended with "\n" without escaping, so a value that
	 * contains "=" or a line break does not survive a read back.
	 */
	static final String m_strNewLine			= "\n";
	static final String m_strEqual			= "=";
	
	/**
	 * These names are both written by Set and matched by Get; Get also matches further literal
	 * names that Set never writes.
	 */
	static final String m_strSipServerIpKey	= "SipServerIp";
	static final String m_strSipServerPortKey	= "SipServerPort";
	static final String m_strSipDomainKey	= "SipDomain";
	static final String m_strUserIdKey		= "UserId";
	static final String m_strAuthIdKey		= "AuthId";
	static final String m_strUserPassWordKey	= "UserPassWord";
	static final String m_strTransportKey	= "Transport";
	static final String m_strUseGipsKey		= "Gips";
	static final String m_strUseSrtpKey		= "Srtp";
	static final String m_strUseAriaKey		= "Aria";

	public  String m_strSipServerIp			= "";
	/**
	 * This is the only field with a non-empty default. GetSipSetup uses its per-transport default
	 * ports only when this string has been set to "".
	 */
	public  String m_strSipServerPort		= "5060";
	public  String m_strSipDomain			= "";
	public  String m_strUserId				= "";
	public  String m_strAuthId				= "";
	public  String m_strUserPassWord			= "";
	public  String m_strTransport			= "";
	public  String m_strUseGips			= "";
	public  String m_strUseSrtp			= "";
	public  String m_strUseAria			= "";

	/**
	 * The context supplies openFileInput and openFileOutput, so strFileName names a file in the
	 * app's private storage, not a path.
	 */
	private Context m_clsContext				= null;
	
	public AppFile(Context clsContext)
	{
		m_clsContext = clsContext;
	}
	
	/**
	 * Returns true when the file was opened and read to its end. It returns false when the file is
	 * missing or any exception occurs while reading.
	 */
	public boolean Get(String strFileName)
	{
		boolean bReturn = false;
		
		try 
		{
			FileInputStream 	clsFileInput = m_clsContext.openFileInput(strFileName);	
			BufferedReader	clsInput 	= new BufferedReader(new InputStreamReader(clsFileInput));
			String			strLine	= null;
			String[]			arrData	= null;
			
			// Known keys are recognised but their values are not applied
			while( (strLine=clsInput.readLine()) != null ) 
			{
				// A line counts only if it splits into exactly two parts. "Port=5060" qualifies.
				// "Pass=a=b" gives three parts and "UserId=" gives one, because split drops
				// trailing empty strings, so both are skipped. Set writes empty fields in that
				// second form.
				arrData = (strLine).split(m_strEqual);
				if ( arrData.length == 2 )
				{
					if ( arrData[0].equals(m_strSipServerIpKey) == true )
					{
					}
					else if ( arrData[0].equals(m_strSipServerPortKey) == true )
					{
					}
					else if ( arrData[0].equals(m_strSipDomainKey) == true )
					{						
					}
					else if ( arrData[0].equals("DisplayName") == true )
					{						
						
					}
					else if ( arrData[0].equals(m_strUserIdKey) == true )
					{				
					}					
					else if ( arrData[0].equals(m_strUserIdKey) == true )
					{				
					}					
					else if ( arrData[0].equals(m_strAuthIdKey) == true )
					{				
					}					
					else if ( arrData[0].equals(m_strUserPassWordKey) == true )
					{
					}
					else if ( arrData[0].equals(m_strTransportKey) == true )
					{						
					}					
					else if ( arrData[0].equals(m_strUseGipsKey) == true )
					{						
					}					
					else if ( arrData[0].equals("SRTP") == true )
					{						
					}					
					else if ( arrData[0].equals("TLS") == true )
					{						
						
					}
					else if ( arrData[0].equals("RewriteContact") == true )
					{						
						
					}
					else if ( arrData[0].equals("LaunchOnStartup") == true )
					{						
						
					}
					else if ( arrData[0].equals("use_wlan") == true )
					{						
						
					}
					else if ( arrData[0].equals("PreferredType") == true )
					{						
					}
					else if ( arrData[0].equals("use_3g") == true )
					{						
					}
					else if ( arrData[0].equals("use_mobile_alert") == true )
					{						
					}
					else if ( arrData[0].equals("auto_on_broadcasting") == true )
					{						
					}
					else if ( arrData[0].equals("SpeakerPhone_OnOff") == true )
					{						
					}
					else if ( arrData[0].equals("auto_reject_CDMAcall") == true )
					{						
					}
					else if ( arrData[0].equals("auto_reject_SIPcall") == true )
					{						
					}
					else if ( arrData[0].equals("CallForwardType") == true )
					{						
					}
					else if ( arrData[0].equals("CallForwardNumber") == true )
					{						
					}
					else if ( arrData[0].equals("DoNotDisturb") == true )
					{						
					}
					else if ( arrData[0].equals("notify_missedcall") == true )
					{						
					}
					else if ( arrData[0].equals("notify_smsrecv") == true )
					{						
					}
					else if ( arrData[0].equals("notifysound_smsrecv") == true )
					{						
					}
					else if ( arrData[0].equals("notify_sipringvibrate") == true )
					{						
					}
					else if ( arrData[0].equals("sipringtone") == true )
					{						
					}
					else if ( arrData[0].equals("ScreenMaxCallLog") == true )
					{						
					}
					else if ( arrData[0].equals("ScreenMaxContacts") == true )
					{						
					}
					else if ( arrData[0].equals("ScreenMaxSMSBox") == true )
					{						
					}
					else if ( arrData[0].equals("EarpieceGain") == true )
					{						
					}
					else if ( arrData[0].equals("MicrophoneGain") == true )
					{						
					}
					else if ( arrData[0].equals("HeadsetGain") == true )
					{						
					}
					else if ( arrData[0].equals("HeadsetMic") == true )
					{						
					}
					else if ( arrData[0].equals("VadEnable") == true )
					{						
					}
					else if ( arrData[0].equals("VadMode") == true )
					{						
					}
					else if ( arrData[0].equals("VadDisableDtx") == true )
					{						
					}
					else if ( arrData[0].equals("NsEnable") == true )
					{						
					}
					else if ( arrData[0].equals("NsMode") == true )
					{						
					}
					else if ( arrData[0].equals("AgcEnable") == true )
					{						
					}
					else if ( arrData[0].equals("AgcMode") == true )
					{						
					}
					else if ( arrData[0].equals("EcEnable") == true )
					{						
					}
					else if ( arrData[0].equals("EcMode") == true )
					{						
					}
					else if ( arrData[0].equals("EcAesMode") == true )
					{						
					}
					else if ( arrData[0].equals("EcAesAttn") == true )
					{						
					}
					else if ( arrData[0].equals("DtmfType") == true )
					{						
					}
					else if ( arrData[0].equals("CodecSeq") == true )
					{						
					}
				}
			}
				
			clsInput.close();
			bReturn = true;							
		}
		catch (FileNotFoundException e)
		{
			bReturn = false;				
		}
		catch (Exception e)
		{
			bReturn = false;		
		}
		return bReturn;
	}
	
	/**
	 * Each string is encoded with getBytes(), the platform default charset, and written as name,
	 * "=", value, newline.
	 */
	private void Write(FileOutputStream clsOutput, String strName, String strValue) throws IOException
	{
		clsOutput.write(strName.getBytes());
		clsOutput.write(m_strEqual.getBytes());
		clsOutput.write(strValue.getBytes());
		clsOutput.write(m_strNewLine.getBytes());		
	}

	/**
	 * MODE_PRIVATE replaces any existing content of the file. Returns false if the file cannot be
	 * opened or a write fails; otherwise it returns true after closing.
	 */
	public boolean Set(String strFileName)
	{
		boolean bReturn 			= false;
		FileOutputStream clsOutput 	= null;
		
		try 
		{	
			clsOutput = m_clsContext.openFileOutput(strFileName, Context.MODE_PRIVATE);
			
   			Write(clsOutput, m_strSipServerIpKey, 	m_strSipServerIp);
			Write(clsOutput, m_strSipServerPortKey,	m_strSipServerPort);
			Write(clsOutput, m_strSipDomainKey, 	m_strSipDomain);
			Write(clsOutput, m_strUserIdKey,			m_strUserId);  
			Write(clsOutput, m_strAuthIdKey,			m_strAuthId);
			Write(clsOutput, m_strUserPassWordKey,	m_strUserPassWord);    				
			Write(clsOutput, m_strTransportKey,		m_strTransport);  				
			Write(clsOutput, m_strUseGipsKey,		m_strUseGips);  				
			Write(clsOutput, m_strUseSrtpKey,		m_strUseSrtp);  				
			Write(clsOutput, m_strUseAriaKey,		m_strUseAria);  

			clsOutput.close();
			bReturn = true;			
		}		
		catch (FileNotFoundException e)
		{
			bReturn = false;				
		}	
		catch (IOException e)
		{
			bReturn = false;
		}
		return bReturn;
	}
	
	/**
	 * Both the server IP and the user ID must be non-empty; the other fields are not checked.
	 */
	public boolean IsSet()
	{
		if ( m_strSipServerIp.length() == 0 )	return false;
		if ( m_strUserId.length() == 0 )		return false;
		return true;
	}
	
	/**
	 * Only the exact, case-sensitive strings "true" and "use" count as enabled, so "TRUE" or "1"
	 * return false. IsUseSrtp and IsUseAria follow the same rule.
	 */
	public boolean IsUseGips()
	{
		if ( m_strUseGips.equals("true") )	return true;
		if ( m_strUseGips.equals("use") )	return true;
		return false;
	}
	
	public boolean IsUseSrtp()
	{
		if ( m_strUseSrtp.equals("true") )	return true;
		if ( m_strUseSrtp.equals("use") )	return true;
		return false;	
	}
	
	public boolean IsUseAria()
	{
		if ( m_strUseAria.equals("true") )	return true;
		if ( m_strUseAria.equals("use") )	return true;
		return false;	
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric port such as "50a", and
	 * nothing here catches it. Domain and auth ID are copied only when non-empty, so otherwise the
	 * CSipStackSetup defaults stay.
	 */
	public CSipStackSetup GetSipSetup()
	{
		CSipStackSetup clsSetup = new CSipStackSetup();
		
		if ( clsSetup == null ) return null;
		
		clsSetup.m_strSipServerIp			= m_strSipServerIp;
		if ( m_strSipServerPort.length() > 0 )
		{
			clsSetup.m_iSipServerPort		= Integer.parseInt(m_strSipServerPort);
		}
		if ( m_strSipDomain.length() > 0 )
		{
			clsSetup.m_strSipDomain			= m_strSipDomain;
		}
		clsSetup.m_strUserId				= m_strUserId;    				
		clsSetup.m_strUserPassWord			= m_strUserPassWord;  
		if ( m_strAuthId.length() > 0 )
		{
			clsSetup.m_strAuthUserId		= m_strAuthId;
		}
		// Only "UDP", "TCP" and "TLS" set a protocol; any other value, including lower case,
		// leaves it unset here. With transport "TLS" and port "", the result is E_TLS on 5061.
		// With port "5070", the parsed 5070 is kept.
		if ( m_strTransport.length() > 0 )
		{
			if ( m_strTransport.equals("UDP") ) 
			{
				clsSetup.m_eProtocol		= ESipProtocol.E_UDP;
				if ( m_strSipServerPort.length() == 0 ) clsSetup.m_iSipServerPort = 5060;
			}
			else if ( m_strTransport.equals("TCP") )
			{
				clsSetup.m_eProtocol		= ESipProtocol.E_TCP;
				if ( m_strSipServerPort.length() == 0 ) clsSetup.m_iSipServerPort = 5060;
			}
			else if ( m_strTransport.equals("TLS") )
			{
				clsSetup.m_eProtocol		= ESipProtocol.E_TLS;				
				if ( m_strSipServerPort.length() == 0 ) clsSetup.m_iSipServerPort = 5061;
			}
		}				
		
		// This follows the same "true" or "use" rule as IsUseSrtp; otherwise m_bUseSrtp is left as
		// CSipStackSetup sets it.
		if ( m_strUseSrtp.equals("true") )	clsSetup.m_bUseSrtp = true;
		if ( m_strUseSrtp.equals("use") )	clsSetup.m_bUseSrtp = true;	
		
		// The user agent and character set are fixed values, not taken from any field.
		clsSetup.m_strUserAgent				= "LG-Nortel IP8815 v1.1.11scm_c";
		clsSetup.m_strCharSet				= "UTF-8";
		
		return clsSetup;
	}
}
