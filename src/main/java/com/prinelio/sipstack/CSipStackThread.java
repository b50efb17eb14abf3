/*
 * One loop does all the periodic work in turn and sleeps TICK ms between passes, so no timer here
 * is finer than that. Each deadline is a timestamp held in a local variable and compared with the
 * time read at the top of the pass.
 */
package com.prinelio.sipstack;

/**
 * Drives the stack: transaction timers (Execute), the first REGISTER and its refreshes every
 * m_iRegisterTimeout seconds, keepalives every m_iSipPingPeriod seconds while logged in, and
 * the refresh of the subscriptions.
 */
class CSipStackThread extends Thread {
	static final int TICK = 20;
	// The first REGISTER waits a little, so that Start's caller can set the callbacks first.
	static final int FIRST_REGISTER_DELAY = 300;

	private CSipStack m_clsSipStack;
	private volatile boolean m_bStop = false;

	CSipStackThread(CSipStack clsSipStack) {
		m_clsSipStack = clsSipStack;
	}

	void SetStop() {
		m_bStop = true;
	}

	public void run() {
		CSipStackSetup clsSetup = m_clsSipStack.m_clsSetup;
		// The timestamp is set back so that the first REGISTER falls due FIRST_REGISTER_DELAY ms
		// after start. With a 3600 s timeout, lRegister is now+300-3600000, and the check fires at
		// now+300.
		long lRegister = System.currentTimeMillis() + FIRST_REGISTER_DELAY - clsSetup.m_iRegisterTimeout * 1000L;
		long lPing = System.currentTimeMillis();
		while (!m_bStop) {
			long lNow = System.currentTimeMillis();
			// Any exception, including an interrupted sleep, ends only the current pass. Only
			// SetStop ends the loop.
			try {
				m_clsSipStack.Execute(lNow);
				CSipRegisterManager clsRegister = m_clsSipStack.m_clsRegisterManager;
				// The timeout is read again on every pass, so a value changed by a response takes
				// effect from the last REGISTER.
				if (clsRegister != null && lNow >= lRegister + clsSetup.m_iRegisterTimeout * 1000L) {
					lRegister = lNow;
					clsRegister.ExecuteRegister(null, true);
				}
				if (clsSetup.m_iSipPingPeriod > 0 && lNow >= lPing + clsSetup.m_iSipPingPeriod * 1000L) {
					lPing = lNow;
					// The ping clock moves forward even when not logged in, so a skipped keepalive
					// waits a full period before the next try.
					if (clsRegister != null && clsRegister.IsLogin()) m_clsSipStack.SendText("\r\n\r\n", clsSetup.m_eProtocol);
				}
				if (m_clsSipStack.m_clsServiceManager != null) m_clsSipStack.m_clsServiceManager.Execute(lNow);
				sleep(TICK);
			} catch (Exception e) {
			}
		}
	}
}
