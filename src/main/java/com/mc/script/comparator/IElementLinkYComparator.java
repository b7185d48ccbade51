/*
 * Orders IElementLink objects by Y, then by X when Y is equal: (x 5, y 10) precedes (x 2, y 20),
 * and at y 10, x 2 precedes x 5.
 */
package com.mc.script.comparator;

import com.mc.script.IElementLink;

import java.util.Comparator;

public class IElementLinkYComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		IElementLink element1 = (IElementLink) o1;
		IElementLink element2 = (IElementLink) o2;

		if (element1.getYPos() == element2.getYPos()) {
			return element1.getXPos() - element2.getXPos();
		} else {
			return element1.getYPos() - element2.getYPos();
		}
	}

	public boolean equals(Object o1) {
		return o1 instanceof IElementLinkYComparator;
	}
}
