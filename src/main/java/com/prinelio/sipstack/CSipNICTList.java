/*
 * Fixes the CSipTransactionList flags to true, false; nothing else.
 */
package com.prinelio.sipstack;

/** Client non-INVITE transactions (see CSipTransactionList). */
class CSipNICTList extends CSipTransactionList {
	CSipNICTList(CSipStack clsSipStack) {
		super(clsSipStack, true, false);
	}
}
