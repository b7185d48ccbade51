package com.mc.api.common.io;

import com.mc.api.util.NameUtils;
import com.mc.common.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JARListingPlugin extends ListingService.ListingPlugin {
	public static JARListingPlugin instance = new JARListingPlugin();
	public static final String JAR = "jar";

	public JARListingPlugin() {
		super(JAR);
	}

	@Override
	public Collection<String> listChildren(URL url) {
		// A LinkedHashSet drops duplicate names and keeps the jar's entry order.
		Collection<String> children = new LinkedHashSet<>();

		if (url != null && JAR.equals(url.getProtocol())) {
			try {
				String fullPath = url.getPath();
				// need an offset of 5 because of "file:" occurrence
				String jarPath = fullPath.substring(5, fullPath.indexOf("!")); // remove "file:" and the part inside the JAR
				// skip the "!/" separator to get the path inside the JAR
				String relativePath = URLDecoder.decode(fullPath.substring(fullPath.indexOf("!") + 2), "UTF-8");

				try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"))) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String entryPath = entries.nextElement().getName();
						// only add files below the requested path; directory entries are skipped
						if (entryPath.startsWith(relativePath) && !entryPath.endsWith("/")) {

							// E.g. "conf/x/a.txt" under "conf/" becomes "x/a.txt".
							entryPath = entryPath.substring(relativePath.length());

							children.add(NameUtils.getNormalizedPath(entryPath));
						}
					}
				}
			} catch (IOException e) {
				// Entries collected before the failure are still returned.
				Log.error(e);
			}
		}

		return children;
	}

}
