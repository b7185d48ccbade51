package com.mc.obmodel;

/**
 * The thumbnail image of a script element.
 */
public class ScriptElementThumbnails extends DataObject {

	public byte[] getImageData() {
		return getBytes("ImageData");
	}
}
