package com.mc.api.device;

import com.mc.device.commands.service.OnDeviceScroll;

/**
 * This class enumerates the directions a Swipe action:
 * 
 *   ------------> X
 *   |
 *   |
 *   |
 *   ` NOT(Y) 
 */
public enum SwipeDirection {
	UP(OnDeviceScroll.ScrollDirection.UP),
	DOWN(OnDeviceScroll.ScrollDirection.DOWN),
	LEFT(OnDeviceScroll.ScrollDirection.LEFT),
	RIGHT(OnDeviceScroll.ScrollDirection.RIGHT),
	
	/**
	 * NONE is passed through unchanged; OnDeviceScroll decides what a swipe with no direction
	 * does.
	 */
	NONE(OnDeviceScroll.ScrollDirection.NONE),
	;
	
	// Run-time constructors and members -------------------
	protected final OnDeviceScroll.ScrollDirection direction;
	private SwipeDirection(OnDeviceScroll.ScrollDirection dir) {
		this.direction = dir;
	}
}
