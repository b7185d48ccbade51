package com.mc.obmodel;

/**
 * A package: the devices and SIM cards it gives access to.
 */
public class PackageInstance extends DataObject {

	public String getName() {
		return getString("Name");
	}

	public int getSponsorID() {
		return getInt("SponsorID");
	}

	public PackageInstanceDevice[] getPackageInstanceDevices() {
		return getChildren(PackageInstanceDevice.class, "PackageInstanceID");
	}

	public SimCardPackageInstance[] getSimCardPackageInstances() {
		return getChildren(SimCardPackageInstance.class, "PackageInstanceID");
	}
}
