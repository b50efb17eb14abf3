/*
 * Gives PageScreenLock a releaseUnlock call whose body is empty, so a call changes no state.
 */
package com.gartezo.callmanager;

/**
 * The unlock PageScreenLock holds while it is shown. Its getUnlock takes none, so releasing has
 * nothing to give back.
 */
public class ScreenLockManager {
	public void releaseUnlock() {
	}
}
