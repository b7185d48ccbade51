package com.mc.common.util;

import com.mc.obmodel.CustomerPackageInstance;
import com.mc.obmodel.CustomerUsage;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Muser;
import com.mc.obmodel.MuserUsage;
import com.mc.obmodel.PackageInstanceDevice;

/**
 * Finds the package, usage and billing records that a device lock names, among the objects the server
 * has given the signed-in user. Nothing is made up: where the cache holds no record, the answer is
 * "not found".
 */
public class CustomerPackageUtils {

	/** The answer of findCustomerPackageID when no package holds the device */
	public static final int NO_PACKAGE = -1;
	/** The answer of the other lookups when there is no record */
	public static final int NOT_FOUND = 0;

	/**
	 * @return the ID of the customer package instance whose package holds the device, or NO_PACKAGE
	 */
	public static int findCustomerPackageID(DataAccess dataAccess, int deviceID) {
		for (CustomerPackageInstance instance : dataAccess.getTrackingObjects(CustomerPackageInstance.class)) {
			if (instance.getPackageInstance() == null)
				continue;
			for (PackageInstanceDevice device : instance.getPackageInstance().getPackageInstanceDevices()) {
				if (device.getDeviceID() == deviceID)
					return instance.getID();
			}
		}
		return NO_PACKAGE;
	}

	/**
	 * @return the ID of the customer's usage record of the package instance, or NOT_FOUND
	 */
	public static int findCustomerUsageID(DataAccess dataAccess, int customerPackageInstanceID) {
		for (CustomerUsage usage : dataAccess.getTrackingObjects(CustomerUsage.class)) {
			if (isOfPackage(usage, customerPackageInstanceID))
				return usage.getID();
		}
		return NOT_FOUND;
	}

	/**
	 * @return the ID of the signed-in user's usage record of the package instance, or NOT_FOUND
	 */
	public static int findUserUsageID(DataAccess dataAccess, int customerPackageInstanceID) {
		Muser user = dataAccess.getMuser();
		if (user == null)
			return NOT_FOUND;
		for (MuserUsage usage : dataAccess.getTrackingObjects(MuserUsage.class)) {
			if (usage.getMuserID() == user.getID() && isOfPackage(usage.getCustomerUsage(), customerPackageInstanceID))
				return usage.getID();
		}
		return NOT_FOUND;
	}

	/**
	 * @return the ID of the billing code the signed-in user's device time is charged to, or NOT_FOUND
	 */
	public static int findBillingCodeID(DataAccess dataAccess) {
		Muser user = dataAccess.getMuser();
		return user == null ? NOT_FOUND : user.getCustomerBillingCodeID();
	}

	private static boolean isOfPackage(CustomerUsage usage, int customerPackageInstanceID) {
		return usage != null && usage.getCustomerPackageInstance() != null
				&& usage.getCustomerPackageInstance().getID() == customerPackageInstanceID;
	}
}
