package com.mc.image;

import com.mc.common.cache.ImageCache;
import com.mc.netobjects.ImageHeaderObject;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.ImageData;
import com.mc.obmodel.ImageHeader;

/**
 * Keeps the memory that image headers take small
 */
public class ImageHeaderUtils {

	/**
	 * Lets go of the image data of a header (the script code needs only its ID, version and format):
	 * if the data is loaded, it is kept in the local image cache and dropped from the object cache.
	 * 
	 * @return the header
	 */
	public static ImageHeader unloadImageHeaderData(ImageHeader imageHeader, DataAccess dataAccess) {
		ImageData imageData = imageHeader.getImageData();
		if (imageData == null)
			return imageHeader;
		byte[] bytes = imageData.getImageBytes();
		if (bytes != null) {
			ImageHeaderObject header = new ImageHeaderObject();
			header.setID(imageHeader.getID());
			header.setImageFormat(imageHeader.getImageFormat());
			ImageCache.saveImage(header, bytes, true);
		}
		dataAccess.unTrackObject(imageData);
		return imageHeader;
	}
}
