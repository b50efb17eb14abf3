package com.prinelio.sipstack;

/** Stack-wide constants. */
public class CSipStackDefine {
	/** User-Agent of every request; CSipStackSetup.Check puts the configured one here. */
	public static String m_strUserAgent = "prinelio sipstack";
}
