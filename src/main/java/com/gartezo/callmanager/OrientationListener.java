/*
 * Callback for device orientation: raw pitch, roll and yaw angles, plus events for which edge of
 * the device faces up.
 */
package com.gartezo.callmanager;

public interface OrientationListener { 
	public abstract void onOrientationChanged(float pitch, float roll, float yaw);
	public abstract void onTopUp();
	public abstract void onTopDown();
	public abstract void onLeftUp();
	public abstract void onRightUp();
	public abstract void onBottomUp();
}
