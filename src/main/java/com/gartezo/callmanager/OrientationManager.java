/*
 * Keeps one static listening flag shared by every caller; isListening reads it, stopListening
 * clears it, and no method here sets it.
 */
package com.gartezo.callmanager;

/**
 * Watches the device orientation for an OrientationListener. The call screen stops it when a call
 * ends; nothing in the app starts it, so it is not listening then.
 */
public class OrientationManager {
	private static boolean m_bListening = false;

	public static boolean isListening() {
		return m_bListening;
	}

	public static void stopListening() {
		m_bListening = false;
	}
}
