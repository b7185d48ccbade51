package com.mc.common.cache;

import com.mc.common.Config;

import java.io.File;

/**
 * The folder in which the client keeps local copies of server data (images, audio, captures) and
 * temporary files: the folder "cache" in the install folder, or the one the setting folder.cache names.
 */
public class CacheManager {

	/**
	 * @return the cache folder, made if it doesn't exist yet
	 */
	public static File getCacheDirectory() {
		File folder = new File(Config.getFullPath(Config.getVersionedFolder("cache", "cache")));
		folder.mkdirs();
		return folder;
	}

	/**
	 * @return the subfolder of the cache folder, made if it doesn't exist yet
	 */
	static File getCacheDirectory(String name) {
		File folder = new File(getCacheDirectory(), name);
		folder.mkdirs();
		return folder;
	}

	/**
	 * @return a name made of the parts that can stand in a file name on any system
	 */
	static String fileName(String id, String extension) {
		// Every character other than a letter, digit, "_", "." or "-" becomes "_": ("a/b c",
		// "PNG") gives "a_b_c.png". A null or empty extension adds no dot.
		String name = id.replaceAll("[^A-Za-z0-9_.-]", "_");
		return extension == null || extension.isEmpty() ? name : name + "." + extension.toLowerCase().replaceAll("[^A-Za-z0-9_.-]", "_");
	}
}
