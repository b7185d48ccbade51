package com.mc.common.device_bridge;

/**
 * The position of a device's flip or slide, or of the device turned on its side.
 */
public enum Orientation {
	OPEN(0), CLOSED_VERTICAL(1), CLOSED_LEFT(2), CLOSED_RIGHT(3);

	private final int netID;

	private Orientation(int netID) {
		this.netID = netID;
	}

	/**
	 * @return the number that stands for the orientation in HardwareControl.OrientationState
	 */
	public int getNetID() {
		return netID;
	}
}
