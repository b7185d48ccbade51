/*
 * Read-only view that links a resource bundle to a device type. The image link is a String ID,
 * matching ImageHeader, whose hasStringID returns true; getImageHeaderID returns it raw and
 * getImageHeader resolves it.
 */
package com.mc.obmodel;

/**
 * The implementation of a resource bundle for a device type.
 */
public class ResourceInstance extends DataObject {

	public String getXmlData() {
		return getString("XmlData");
	}

	public boolean getIsImplemented() {
		return getBoolean("IsImplemented");
	}

	public int getDeviceTypeID() {
		return getInt("DeviceTypeID");
	}

	public String getImageHeaderID() {
		return getString("ImageHeaderID");
	}

	public ImageHeader getImageHeader() {
		return getRef(ImageHeader.class, "ImageHeaderID");
	}

	public ResourceBundle getResourceBundle() {
		return getRef(ResourceBundle.class, "ResourceBundleID");
	}
}
