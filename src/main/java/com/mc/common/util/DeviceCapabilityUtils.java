package com.mc.common.util;

import com.mc.common.DeviceCapability;
import com.mc.obmodel.Device;

/**
 * Reads the capabilities of a device. The server describes them in the device's capabilities field:
 * entries separated by ';', each a capability's name, or name=value (e.g. "HC;ID=0123456789ABCDEF").
 */
public class DeviceCapabilityUtils {

	/**
	 * @return the capability of that name, or null if the device doesn't have it
	 */
	public static DeviceCapability retrieveCapability(String name, Device device) {
		if (name == null || device == null || device.getCapabilities() == null)
			return null;
		for (String entry : device.getCapabilities().split(";")) {
			int equals = entry.indexOf('=');
			String entryName = (equals < 0 ? entry : entry.substring(0, equals)).trim();
			if (entryName.equalsIgnoreCase(name))
				return new DeviceCapability(entryName, equals < 0 ? "" : entry.substring(equals + 1).trim());
		}
		return null;
	}

	public static boolean supportsCapability(String name, Device device) {
		return retrieveCapability(name, device) != null;
	}
}
