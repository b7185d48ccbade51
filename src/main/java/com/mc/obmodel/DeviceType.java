/*
 * Read-only view of a device-type record: maker and model as Strings, image and simulated-screen
 * sizes as ints, and a touch flag. Each is read by field name from the inherited DataObject store.
 */
package com.mc.obmodel;

/**
 * The type of a device: maker, model and screen.
 */
public class DeviceType extends DataObject {

	public String getCarrierID() {
		return getString("CarrierID");
	}

	public String getManufacturer() {
		return getString("Manufacturer");
	}

	public String getModel() {
		return getString("Model");
	}

	public int getImageWidth() {
		return getInt("ImageWidth");
	}

	public int getImageHeight() {
		return getInt("ImageHeight");
	}

	public int getScreenWidthSimul() {
		return getInt("ScreenWidthSimul");
	}

	public int getScreenHeightSimul() {
		return getInt("ScreenHeightSimul");
	}

	public boolean getIsTouchClick() {
		return getBoolean("IsTouchClick");
	}
}
