package com.mc.webtest.operation;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.selector.NodeSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes operations.
 */
public class OperationFactory {
	/** How long an action on the whole page may stay pending, in ms. */
	public static final int DEFAULT_TIMEOUT = 10000;

	/**
	 * @return an operation of an action on the whole page (scroll, extents)
	 */
	public static Operation newInstance(NodeAction action) {
		return new Operation(null, Collections.<NodeFilter>emptyList(), action, DEFAULT_TIMEOUT);
	}

	public static Operation newInstance(NodeSelector selector, NodeAction action, int timeout) {
		return new Operation(selector, Collections.<NodeFilter>emptyList(), action, timeout);
	}

	/**
	 * @param filter the filter, or null for none
	 */
	public static Operation newInstance(NodeSelector selector, NodeFilter filter, NodeAction action, int timeout) {
		return newInstance(selector, Collections.singletonList(filter), action, timeout);
	}

	/**
	 * @param filters the filters in the order they apply; null entries are left out
	 */
	public static Operation newInstance(NodeSelector selector, List<NodeFilter> filters, NodeAction action, int timeout) {
		List<NodeFilter> present = new ArrayList<NodeFilter>();
		for (NodeFilter filter : filters) {
			if (filter != null) {
				present.add(filter);
			}
		}
		return new Operation(selector, present, action, timeout);
	}
}
