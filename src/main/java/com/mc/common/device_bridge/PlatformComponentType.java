package com.mc.common.device_bridge;

/**
 * The parts of a device that can be driven through a platform of their own (see Platform).
 */
public enum PlatformComponentType {
	/** Installing, listing and starting applications */
	APPLICATION,
	/** Touching the screen */
	TOUCH
}
