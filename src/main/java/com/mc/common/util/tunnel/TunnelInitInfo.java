package com.mc.common.util.tunnel;

/**
 * What a tunnel opened to a device carries
 */
public class TunnelInitInfo {

	/**
	 * The kinds of tunnel
	 */
	public enum Type {
		/** The Android debug bridge of the device */
		ADB
	}
}
