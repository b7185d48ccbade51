package com.mc.api.device.callback;

import com.mc.common.device_bridge.BridgeErrorMessage;
import com.mc.netobjects.ApplicationDescriptor;

/**
 * Receives delivery outcomes for a device: per-application upload success or failure, and removal
 * of all applications.
 */
public interface DeviceApplicationDeliveryListener
{
	/** Called when all applications were removed */
	public void allApplicationsRemoved();

	/** called when an application was successfully uploaded to a device */
	public void applicationUploaded(ApplicationDescriptor application);

	/** called when an application failed to upload to a device */
	public void applicationUploadFailed(ApplicationDescriptor application, BridgeErrorMessage reason);
}
