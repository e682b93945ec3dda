/*
 * Callback TouchImage uses when a finger lifts during multitouch gestures.
 */
package com.zenrodor.TouchImage;

public interface TouchImageListener {
	public void didStopTouching();

}
