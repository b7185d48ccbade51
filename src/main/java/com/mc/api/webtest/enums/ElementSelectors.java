/*
 * Pairs each element selector type identifier with a display label and a position number. Lookups
 * by identifier or by label scan values() and return null when nothing matches, and the label
 * array lists the selectors in declaration order.
 */
package com.mc.api.webtest.enums;

import com.mc.webtest.query.selector.attr.IdSelector;
import com.mc.webtest.query.selector.attr.NameSelector;
import com.mc.webtest.query.selector.css.CssSelector;
import com.mc.webtest.query.selector.tag.TagSelector;
import com.mc.webtest.query.selector.text.TextSelector;
import com.mc.webtest.query.selector.xpath.XPathSelector;

import java.util.ArrayList;

public enum ElementSelectors {
	NAME(NameSelector.SELECTOR_TYPE, "Name", 0),
	ID(IdSelector.SELECTOR_TYPE, "ID", 1),
	TEXT(TextSelector.SELECTOR_TYPE, "Text", 2),
	TAG(TagSelector.SELECTOR_TYPE, "Tag", 3),
	XPATH(XPathSelector.SELECTOR_TYPE, "XPath", 4),
	CSS(CssSelector.SELECTOR_TYPE, "CSS Selector", 5);

	private final String name;
	private final String friendlyName;
	/**
	 * Equals the constant's position in declaration order (NAME 0 to CSS 5), which is also its
	 * position in getAllSelectors().
	 */
	private final int index;

	private ElementSelectors(String name,
							 String friendlyName,
							 int index) {
		this.name = name;
		this.friendlyName = friendlyName;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Case-sensitive; an unknown or null name returns null.
	 */
	public static ElementSelectors getByName(String name) {
		for (ElementSelectors findType : ElementSelectors.values()) {
			if (findType.name.equals(name)) {
				return findType;
			}
		}
		return null;	
	}

	public static ElementSelectors getByFriendlyName(String name) {
		for (ElementSelectors findType : ElementSelectors.values()) {
			if (findType.friendlyName.equals(name)) {
				return findType;
			}
		}
		return null;	
	}
	
	/**
	 * Reordering the constants changes these positions, so the index values must be kept in step
	 * with them.
	 */
	public static String[] getAllSelectors() {
		ArrayList<String> allSelectorStrings = new ArrayList<String>();

		for (ElementSelectors findType : values()) {	
			allSelectorStrings.add(findType.getFriendlyName());
		}

		String[] selectors = new String[allSelectorStrings.size()];
		return allSelectorStrings.toArray(selectors);
	}

	@Override
	public String toString(){
		return friendlyName;
	}
}
