package com.mc.api.device.callback;

import com.mc.api.device.Device;

import java.awt.image.RenderedImage;

/**
 * Receives MJPEG buffer frames from a device as images, each tagged with an imageId.
 */
public interface DeviceImageListener extends DeviceListenerBase
{
	/** Callback of the content of a mjpg buffer frame */
	public void eventImageData(Device device, RenderedImage image, int imageId, boolean complete);
}
