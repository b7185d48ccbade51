/*
 * Wraps an ArrayList so each call holds the instance lock; a size() check and a later elementAt()
 * are still separate steps.
 */
package com.mc.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A synchronized list of objects
 */
public class Objectvector {

	private final List<Object> elements = new ArrayList<Object>();

	public synchronized void addElement(Object element) {
		elements.add(element);
	}

	public synchronized Object elementAt(int index) {
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException.
		return elements.get(index);
	}

	public synchronized int size() {
		return elements.size();
	}
}
