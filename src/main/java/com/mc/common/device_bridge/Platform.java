package com.mc.common.device_bridge;

import com.mc.common.DeviceCapability;
import com.mc.common.util.DeviceCapabilityUtils;
import com.mc.obmodel.Device;

/**
 * What drives a part of a device: the hardware of the ensemble itself or software of a device
 * platform.
 */
public enum Platform {
	HARDWARE(0), IPHONE(1), ANDROID(2), BLACKBERRY_CLI(3), BREWMP(4), WIN7_CLI(5), WIN8_CLI(6), IOS_CLI(7), ENSEMBLE_BRIDGE(8);

	private final int code;

	private Platform(int code) {
		this.code = code;
	}

	/**
	 * @return the number that stands for the platform in messages
	 */
	public int getCode() {
		return code;
	}

	/**
	 * The platform of a part of the device, as the device's capabilities name it: the capability
	 * named after the component type, whose value is the platform's name or code (e.g.
	 * "APPLICATION=ANDROID;TOUCH=HARDWARE").
	 * 
	 * @return the platform, null if the device has no such part
	 */
	public static Platform getDevicePlatform(Device device, PlatformComponentType componentType) {
		DeviceCapability capability = DeviceCapabilityUtils.retrieveCapability(componentType.name(), device);
		if (capability == null || capability.getValue() == null)
			return null;
		String value = capability.getValue().trim();
		for (Platform platform : values()) {
			if (platform.name().equalsIgnoreCase(value) || Integer.toString(platform.code).equals(value))
				return platform;
		}
		return null;
	}
}
