package com.mc.common.device_bridge;

import com.mc.obmodel.Device;
import com.mc.obmodel.DeviceType;

import java.awt.Dimension;

/**
 * Sizes of a device's screen images.
 */
public class DeviceImageUtils {

	/**
	 * @return the size of the screen image of the device (open)
	 */
	public static Dimension getLcdImageSize(Device device) {
		DeviceType type = device.getDeviceType();
		return type == null ? new Dimension() : new Dimension(type.getImageWidth(), type.getImageHeight());
	}

	/**
	 * @return the size of the screen image of the device closed: its outer display, when it has one
	 */
	public static Dimension getLcdImageSizeClosed(Device device) {
		DeviceType type = device.getDeviceType();
		if (type != null && type.getScreenWidthSimul() > 0 && type.getScreenHeightSimul() > 0)
			return new Dimension(type.getScreenWidthSimul(), type.getScreenHeightSimul());
		return getLcdImageSize(device);
	}
}
