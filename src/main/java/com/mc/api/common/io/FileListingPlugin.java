package com.mc.api.common.io;

import com.mc.api.util.NameUtils;
import com.mc.common.Log;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class FileListingPlugin extends ListingService.ListingPlugin {
	public static FileListingPlugin instance = new FileListingPlugin();
	public static final String FILE = "file";

	private FileListingPlugin() {
		super(FILE);
	}

	@Override
	public Collection<String> listChildren(URL url) {
		List<String> children = new LinkedList<>();

		if (url != null && FILE.equals(url.getProtocol())) {
			try {
				// toURI fails for unescaped characters such as spaces. The error is logged and an
				// empty list is returned.
				File parent = new File(url.toURI());
				// Starting from "" makes every path begin with a separator, e.g. "/sub/a.txt",
				// before normalization.
				listChildrenRecurse(parent, "", children);
			} catch (URISyntaxException e) {
				Log.error(e);
			}
		}

		return children;
	}

	/**
	 * Helper method to recurse through directories and return path names to a collection. If the parameter relativePath
	 * is passed in as {@code ""}, then it will list the children from the root of the parent directory.
	 */
	private Collection<String> listChildrenRecurse(File parent, String relativePath, Collection<String> children) {
		File[] files = parent.listFiles();
		// listFiles gives null for a non-directory or on an I/O error, so such a parent adds
		// nothing.
		if (files == null) {
			return children;
		}
		for (File child : files) {
			// Only files are listed, so empty directories contribute nothing.
			if (child.isDirectory()) {
				listChildrenRecurse(child, relativePath + File.separator + child.getName(), children);
			}
			else {
				String childPath = relativePath + File.separator + child.getName();
				children.add(NameUtils.getNormalizedPath(childPath));
			}
		}

		return children;
	}

}
