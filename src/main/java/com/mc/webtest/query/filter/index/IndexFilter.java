package com.mc.webtest.query.filter.index;

import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.filter.NodeFilterTypeEnum;

/**
 * Keeps the one node at an index (from 0, in page order); none when there is no such node.
 */
public class IndexFilter extends NodeFilter {

	public IndexFilter(int index) {
		super(NodeFilterTypeEnum.INDEX);
		put("index", index);
	}
}
