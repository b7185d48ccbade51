package com.mc.common.ensemble;

/**
 * A frame of a device's video fetched from its ensemble server.
 */
public class FrameData {

	private final ImageWrapper image;

	public FrameData(ImageWrapper image) {
		this.image = image;
	}

	public ImageWrapper getImage() {
		return image;
	}
}
