/*
 * Static helpers for a file check and for date text. Both date methods format in the device's
 * default time zone and locale, and they build a new SimpleDateFormat on each call.
 */
package com.gartezo.common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers shared by the screens.
 */
public class AppUtils
{
	/** True when the file or directory exists. */
	public static boolean checkIfFileExists( String path )
	{
		return new File( path ).exists();
	}

	/** Date and time for detail screens, e.g. "2013/09/10 14:05". */
	public static String DateToString( long millis )
	{
		return new SimpleDateFormat( "yyyy/MM/dd HH:mm" ).format( new Date( millis ) );
	}

	/** For list rows: the time for today, else the month and day, e.g. "14:05" or "09/10". */
	public static String DateToShortString( long millis )
	{
		// Today is found by comparing formatted calendar dates, not a 24-hour window. A time from
		// 23:59 yesterday shows its "MM/dd" even minutes later, and a date in another year shows
		// no year.
		String strDay = new SimpleDateFormat( "yyyy/MM/dd" ).format( new Date( millis ) );
		boolean bToday = strDay.equals( new SimpleDateFormat( "yyyy/MM/dd" ).format( new Date() ) );
		return new SimpleDateFormat( bToday ? "HH:mm" : "MM/dd" ).format( new Date( millis ) );
	}
}
