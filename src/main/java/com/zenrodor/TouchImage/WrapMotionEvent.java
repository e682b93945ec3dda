/*
 * Passes every query straight to the wrapped MotionEvent with no state of its own; the no-argument
 * getX and getY give the first pointer's position, and the indexed ones give the position of the
 * pointer at that index.
 */
package com.zenrodor.TouchImage;

import android.view.MotionEvent;

/**
 * Read-only view of a MotionEvent: the action, the pointer count and each pointer's position.
 */
public class WrapMotionEvent {

	protected final MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
