package com.mc.common;

/**
 * A named capability of a device, with its value (e.g. "ID", the device's own serial)
 */
public class DeviceCapability {

	private final String name;
	private final String value;

	public DeviceCapability(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
