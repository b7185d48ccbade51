package com.mc.webtest.query.filter.text;

import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.filter.NodeFilterTypeEnum;

/**
 * Keeps the nodes whose text contains a text.
 */
public class TextFilter extends NodeFilter {

	public TextFilter(String text) {
		super(NodeFilterTypeEnum.TEXT);
		put("text", text);
	}
}
