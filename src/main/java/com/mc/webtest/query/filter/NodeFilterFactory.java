package com.mc.webtest.query.filter;

import com.mc.webtest.query.filter.attr.AttributeFilter;
import com.mc.webtest.query.filter.index.IndexFilter;
import com.mc.webtest.query.filter.text.TextFilter;

/**
 * Makes node filters from their type and parameters.
 */
public class NodeFilterFactory {

	/**
	 * @param param the attribute name (keeps the nodes that have it), the index, or the text
	 */
	public static NodeFilter newInstance(NodeFilterTypeEnum type, String param) {
		switch (type) {
			case ATTRIBUTE:
				return new AttributeFilter(param, null);
			case INDEX:
				return new IndexFilter(Integer.parseInt(param.trim()));
			case TEXT:
				return new TextFilter(param);
			default:
				throw new IllegalArgumentException("Unknown node filter: " + type);
		}
	}

	/**
	 * Makes an attribute filter: keeps the nodes whose attribute field has the value.
	 */
	public static NodeFilter newInstance(NodeFilterTypeEnum type, String field, String value) {
		if (type != NodeFilterTypeEnum.ATTRIBUTE) {
			throw new IllegalArgumentException("A " + type + " filter takes one parameter");
		}
		return new AttributeFilter(field, value);
	}
}
