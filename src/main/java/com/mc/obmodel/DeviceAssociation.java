package com.mc.obmodel;

/**
 * A group of devices of the same carrier, maker and model.
 */
public class DeviceAssociation extends DataObject {

	public String getCarrierID() {
		return getString("CarrierID");
	}

	public String getManufacturer() {
		return getString("Manufacturer");
	}

	public String getModel() {
		return getString("Model");
	}

	public Device[] getDevices() {
		return getChildren(Device.class, "DeviceAssociationID");
	}
}
