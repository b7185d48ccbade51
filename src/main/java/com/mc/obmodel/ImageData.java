package com.mc.obmodel;

/**
 * The bytes of an image header.
 */
public class ImageData extends DataObject {

	public byte[] getImageBytes() {
		return getBytes("ImageBytes");
	}
}
