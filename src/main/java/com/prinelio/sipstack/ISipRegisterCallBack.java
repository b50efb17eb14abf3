/*
 * Success and error carry the same login flag and the status code. PrintLog takes a title and a
 * text.
 */
package com.prinelio.sipstack;

/** Registration events of CSipRegisterManager. */
public interface ISipRegisterCallBack {
	void RegisterSuccess(boolean bLogin, int iStatusCode);
	void RegisterError(boolean bLogin, int iStatusCode);
	void PrintLog(String strTitle, String strText);
}
