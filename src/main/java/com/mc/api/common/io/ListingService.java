package com.mc.api.common.io;

import com.mc.common.Log;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Service for abstracted file listing that provides a standard way to list the files below a URL. The main use of this
 * class is to abstract files nested in jars, which cannot be listed with standard java IO calls. Listing is delegated
 * to each {@link ListingPlugin} registered for the URL's protocol; new plugins are registered in the constructor.
 */
public class ListingService {
	public static final ListingService instance = new ListingService();

	/**
	 * Interface to implement reading different file structures in the provided listing service
	 */
	public static abstract class ListingPlugin {
		private final String protocol;

		public ListingPlugin(String protocol) {
			this.protocol = protocol;
		}

		public String getProtocol() {
			return protocol;
		}

		public abstract Collection<String> listChildren(URL url);
	}

	/**
	 * Iteration can run concurrently with addPlugin without ConcurrentModificationException.
	 */
	private final Collection<ListingPlugin> plugins = new ConcurrentLinkedQueue<>();

	private ListingService() {
		// add any plugins here
		addPlugin(FileListingPlugin.instance);
		addPlugin(JARListingPlugin.instance);
	}

	private void addPlugin(ListingPlugin plugin) {
		plugins.add(plugin);
	}

	public Collection<String> listChildren(URL url) {
		Collection<String> children = new LinkedList<>();

		if (url != null) {
			boolean foundPlugin = false;

			for (ListingPlugin plugin : plugins) {
				String protocol = plugin.getProtocol();

				// Every matching plugin contributes, so two plugins for one protocol concatenate
				// their results.
				if (protocol != null && protocol.equals(url.getProtocol())) {
					foundPlugin = true;
					children.addAll(plugin.listChildren(url));
				}
			}

			if (!foundPlugin) {
				// An unknown protocol yields an empty collection. A null URL also does, but
				// without logging.
				Log.error("Listing plugin [" + url.getProtocol() + "] not found for URL " + url);
			}
		}

		return children;
	}
}
