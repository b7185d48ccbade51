/*
 * Links one device, held only as a raw DeviceID int, to the PackageInstance that getRef resolves
 * from the PackageInstanceID field.
 */
package com.mc.obmodel;

/**
 * A device of a package.
 */
public class PackageInstanceDevice extends DataObject {

	public int getDeviceID() {
		return getInt("DeviceID");
	}

	public PackageInstance getPackageInstance() {
		return getRef(PackageInstance.class, "PackageInstanceID");
	}
}
