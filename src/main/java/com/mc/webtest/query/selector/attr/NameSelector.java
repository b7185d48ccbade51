package com.mc.webtest.query.selector.attr;

import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

/**
 * Selects the elements of a name (their name attribute).
 */
public class NameSelector extends NodeSelector {
	public static final String SELECTOR_TYPE = "name";

	public NameSelector(String value) {
		super(NodeSelectorTypeEnum.NAME);
		put("value", value);
	}
}
