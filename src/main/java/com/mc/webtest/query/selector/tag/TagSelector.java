/*
 * A selector whose wire form is {"type":"tag","value":value}; SELECTOR_TYPE is also its name in
 * NodeSelectorTypeEnum.
 */
package com.mc.webtest.query.selector.tag;

import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

/**
 * Selects the elements of a tag name.
 */
public class TagSelector extends NodeSelector {
	public static final String SELECTOR_TYPE = "tag";

	public TagSelector(String value) {
		super(NodeSelectorTypeEnum.TAG);
		put("value", value);
	}
}
