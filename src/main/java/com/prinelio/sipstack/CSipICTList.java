/*
 * Fixes both CSipTransactionList flags to true, adding no other behaviour.
 */
package com.prinelio.sipstack;

/** Client INVITE transactions (see CSipTransactionList). */
class CSipICTList extends CSipTransactionList {
	CSipICTList(CSipStack clsSipStack) {
		super(clsSipStack, true, true);
	}
}
