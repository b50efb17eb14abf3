/*
 * Fixes both CSipTransactionList flags to false; nothing else is added.
 */
package com.prinelio.sipstack;

/** Server non-INVITE transactions (see CSipTransactionList). */
class CSipNISTList extends CSipTransactionList {
	CSipNISTList(CSipStack clsSipStack) {
		super(clsSipStack, false, false);
	}
}
