package com.mc.common.cache;

import com.mc.common.FileUtil;
import com.mc.common.Log;
import com.mc.netobjects.ImageHeaderObject;

import java.io.File;

/**
 * Local copies of reference images, kept in the folder "images" of the cache folder under the image
 * header's ID and format
 */
public class ImageCache {

	private static final String FOLDER = "images";

	/**
	 * Keeps the image data of the header
	 * 
	 * @param header the image header (ID and format are used)
	 * @param imageData the image data, uncompressed
	 * @param overwrite whether a copy already kept is replaced
	 */
	public static void saveImage(ImageHeaderObject header, byte[] imageData, boolean overwrite) {
		if (header == null || header.getID() == null || imageData == null)
			return;
		File file = new File(CacheManager.getCacheDirectory(FOLDER), CacheManager.fileName(header.getID(), header.getImageFormat()));
		if (file.exists() && !overwrite)
			return;
		if (!FileUtil.writeFileBytes(file.getPath(), imageData))
			Log.error("ImageCache", "Unable to keep image " + header.getID() + " in " + file);
	}
}
