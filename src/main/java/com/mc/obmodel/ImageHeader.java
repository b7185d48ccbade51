package com.mc.obmodel;

import java.util.List;

/**
 * A stored reference image that scripts wait for; its data is an ImageData of its collection.
 */
public class ImageHeader extends DataObject {

	ImageHeader() {
	}

	public ImageHeader(DataAccess dataAccess, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
	}

	@Override
	boolean hasStringID() {
		return true;
	}

	public String getID() {
		return getString("ID");
	}

	public void setID(String value) {
		set("ID", value);
	}

	public String getImageFormat() {
		return getString("ImageFormat");
	}

	public int getVersion() {
		return getInt("Version");
	}

	public ImageData getImageData() {
		List<ImageData> found = getChildList(ImageData.class, "ImageHeaderID");
		return found.isEmpty() ? null : found.get(0);
	}
}
