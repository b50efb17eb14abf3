package com.gartezo.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFile 
{
	//////////////////////////////////////////////////////////////////////////////
	// Variables
	//////////////////////////////////////////////////////////////////////////////
	public final String TAG = "DownloadFile";
	Context mContext = null;
	
	/**
	 * Constructor
	 * @param oContext
	 */
	public DownloadFile(Context oContext)
	{
		mContext = oContext;
	}
	
	/**
	 * URL의 내용을 로컬 파일로 저장한다.
	 * @param strPath      다운로드할 URL
	 * @param strLocalPath 저장할 로컬 파일 경로
	 * @return 성공 여부
	 */
	public boolean Get(String strPath, String strLocalPath)
	{
		// The log line includes the full URL and the local path.
		Log.v(TAG, "Get(" + strPath + "," + strLocalPath + ")");
		
		boolean bRet = false;
		
		try 
		{
			URL clsUrl = new URL(strPath);
			HttpURLConnection clsConn = (HttpURLConnection)clsUrl.openConnection();
			// HttpURLConnection follows redirects only within the same protocol.
			clsConn.setInstanceFollowRedirects(true);
			// Ten-second connect and read limits apply. A timeout surfaces as an IOException and
			// yields false.
			clsConn.setConnectTimeout(10000);
			clsConn.setReadTimeout(10000);
			// The bytes are copied as they come, so binary and non-ASCII files are saved unchanged.
			BufferedInputStream clsInputStream = new BufferedInputStream(clsConn.getInputStream());
			// Success is marked once the stream opens. A later write or read failure resets it in
			// the catch blocks.
			bRet = true;
			if (clsInputStream != null)
			{
				FileOutputStream clsOutput = new FileOutputStream(strLocalPath);
				int ch;
				
				try
				{
					while (-1 != (ch = clsInputStream.read()))
					{
						clsOutput.write(ch);
					}
				}
				finally
				{
					// closed on a failed copy too
					clsOutput.close();
					clsInputStream.close();
					clsConn.disconnect();
				}
			}
			
		} 
		catch (MalformedURLException e) 
		{
			// Each checked failure below ends in false instead of propagating.
			bRet = false;
		} 	
		catch (FileNotFoundException e)
		{
			// File Not Found
			bRet = false;
		}
		catch (IOException e)
		{
			bRet = false;
		}
		
		return bRet;
	}
	
}
