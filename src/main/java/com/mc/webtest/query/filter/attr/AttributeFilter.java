package com.mc.webtest.query.filter.attr;

import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.filter.NodeFilterTypeEnum;

/**
 * Keeps the nodes whose attribute has a value, or, without a value, that have the attribute.
 */
public class AttributeFilter extends NodeFilter {

	/**
	 * @param value the value the attribute must have; null or empty: any value
	 */
	public AttributeFilter(String name, String value) {
		super(NodeFilterTypeEnum.ATTRIBUTE);
		put("name", name);
		put("value", (value == null || value.isEmpty()) ? null : value);
	}
}
