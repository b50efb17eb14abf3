/*
 * Fixes the CSipTransactionList flags to false, true; nothing else.
 */
package com.prinelio.sipstack;

/** Server INVITE transactions (see CSipTransactionList). */
class CSipISTList extends CSipTransactionList {
	CSipISTList(CSipStack clsSipStack) {
		super(clsSipStack, false, true);
	}
}
