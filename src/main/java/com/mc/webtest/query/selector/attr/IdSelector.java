/*
 * A selector whose wire form is {"type":"id","value":value}; SELECTOR_TYPE is also its name in
 * NodeSelectorTypeEnum.
 */
package com.mc.webtest.query.selector.attr;

import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

/**
 * Selects the element of an id.
 */
public class IdSelector extends NodeSelector {
	public static final String SELECTOR_TYPE = "id";

	public IdSelector(String value) {
		super(NodeSelectorTypeEnum.ID);
		put("value", value);
	}
}
