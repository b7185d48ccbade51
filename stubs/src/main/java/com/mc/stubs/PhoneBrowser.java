package com.mc.stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.mc.common.Log;

/**
 * Part of the stand-in: the browser of a simulated phone. It shows the HTML files of the data
 * folder's pages/ folder: a URL stands for the file its last path segment names (index.html when it
 * names none), whatever its host, so "http://shop.example/index.html" opens pages/index.html. Each
 * URL opened comes in a page (tab) of its own in front; following a link or submitting a form loads
 * the target in the same page. Used holding the phone's lock.
 */
public class PhoneBrowser {

	/** A page (tab) of the browser */
	public static final class Page {
		private String url;
		private Document document;
		/** How far the page is scrolled down, in pixels */
		public int scrollY;
		/** The element that has the focus, null for none */
		public Element focus;

		public String getUrl() {
			return url;
		}

		public Document getDocument() {
			return document;
		}
	}

	private final File folder;
	private final List<Page> pages = new ArrayList<Page>();

	/**
	 * @param folder
	 *            the folder of the pages
	 */
	public PhoneBrowser(File folder) {
		this.folder = folder;
	}

	/**
	 * Opens a URL in a new page in front
	 * 
	 * @return the page, null when there is no such file
	 */
	public Page open(String url) {
		Page page = new Page();
		if (!load(page, url))
			return null;
		pages.add(page);
		return page;
	}

	/**
	 * Loads a link's target (relative to the page's URL) in the page
	 * 
	 * @return false when there is no such file; the page is left as it was
	 */
	public boolean follow(Page page, String href) {
		// Unlike a browser, the href is appended as text, not resolved, so "../" or a leading "/"
		// stays in the URL.
		String url = href.contains("://") ? href : page.url.substring(0, page.url.lastIndexOf('/') + 1) + href;
		return load(page, url);
	}

	/**
	 * Closes every page
	 */
	public void close() {
		pages.clear();
	}

	/**
	 * @return the page in front, null when no page is open
	 */
	public Page getFront() {
		return pages.isEmpty() ? null : pages.get(pages.size() - 1);
	}

	/**
	 * @return the front-most page whose URL or title contains the text; for null, the page in front
	 */
	public Page find(String text) {
		if (text == null)
			return getFront();
		for (int i = pages.size() - 1; i >= 0; i--) {
			Page page = pages.get(i);
			if (page.url.contains(text) || page.document.title().contains(text))
				return page;
		}
		return null;
	}

	private boolean load(Page page, String url) {
		String path = url;
		for (char end : new char[] { '#', '?' }) {
			if (path.indexOf(end) >= 0)
				path = path.substring(0, path.indexOf(end));
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		File file = new File(folder, name.isEmpty() ? "index.html" : name);
		if (!file.isFile()) {
			Log.info(PhoneBrowser.class, "No page for " + url + " in " + folder);
			return false;
		}
		try {
			// No script of the page runs, unlike a phone's browser.
			page.document = Jsoup.parse(file, "UTF-8", url);
		} catch (IOException e) {
			Log.error("Cannot read " + file, e);
			return false;
		}
		page.url = url;
		page.scrollY = 0;
		page.focus = page.document.selectFirst("[autofocus]");
		return true;
	}
}
