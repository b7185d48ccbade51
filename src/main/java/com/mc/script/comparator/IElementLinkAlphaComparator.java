/*
 * Sorts IElementLink objects by their script element names, ignoring case; equals holds for any
 * instance, and a non-IElementLink argument throws ClassCastException.
 */
package com.mc.script.comparator;

import com.mc.script.IElementLink;

import java.util.Comparator;

public class IElementLinkAlphaComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		IElementLink element1 = (IElementLink) o1;
		IElementLink element2 = (IElementLink) o2;

		return element1.getScriptElement().getName().compareToIgnoreCase(
				element2.getScriptElement().getName());
	}

	public boolean equals(Object o1) {
		return o1 instanceof IElementLinkAlphaComparator;
	}
}
