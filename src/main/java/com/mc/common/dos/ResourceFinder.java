package com.mc.common.dos;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.ResourceBundle;
import com.mc.obmodel.ResourceInstance;

/**
 * Finds the resource instance that serves a device type
 */
public class ResourceFinder {

	/**
	 * @param resourceBundle the resource
	 * @param deviceTypeID the device type (0 if unknown)
	 * @param dataAccess the cache in which the instances are loaded
	 * @return the instance of the bundle for that device type; failing that, its instance for all
	 *         device types (device type 0); null if it has neither
	 */
	public static ResourceInstance findResourceInstanceHavingDevice(ResourceBundle resourceBundle, int deviceTypeID,
			DataAccess dataAccess) {
		if (resourceBundle == null || dataAccess == null)
			return null;
		ResourceInstance common = null;
		for (ResourceInstance instance : dataAccess.getTrackingObjects(ResourceInstance.class)) {
			if (!ResourceUtil.sameBundle(instance.getResourceBundle(), resourceBundle))
				continue;
			if (instance.getDeviceTypeID() == deviceTypeID)
				return instance;
			if (instance.getDeviceTypeID() == 0)
				common = instance;
		}
		return common;
	}
}
