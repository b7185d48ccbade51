package com.mc.api.device;

import com.mc.device.commands.service.OnDeviceScroll;

/**
 * This class enumerates the sizes a finger can be swiped on the screen.
 */
public enum SwipeSize {
	@Deprecated SMALL(OnDeviceScroll.ScrollSize.SMALL),
	@Deprecated LARGE(OnDeviceScroll.ScrollSize.LARGE),
	SMALL_PIX(OnDeviceScroll.ScrollSize.SMALL_PIX),
	MEDIUM_PIX(OnDeviceScroll.ScrollSize.MEDIUM_PIX),
	/**
	 * The names do not line up: BIG_PIX maps to LARGE_PIX and LARGE_PIX maps to X_LARGE_PIX. Keep
	 * these pairs when reordering.
	 */
	BIG_PIX(OnDeviceScroll.ScrollSize.LARGE_PIX),
	LARGE_PIX(OnDeviceScroll.ScrollSize.X_LARGE_PIX),
	;
	
	// Run-time constructors and members -------------------
	protected final OnDeviceScroll.ScrollSize size;
	private SwipeSize(OnDeviceScroll.ScrollSize size) {
		this.size = size;
	}
}
