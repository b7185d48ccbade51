/*
 * A selector whose wire form is {"type":"css","value":value}; SELECTOR_TYPE is also its name in
 * NodeSelectorTypeEnum.
 */
package com.mc.webtest.query.selector.css;

import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

/**
 * Selects the elements a CSS selector matches.
 */
public class CssSelector extends NodeSelector {
	public static final String SELECTOR_TYPE = "css";

	public CssSelector(String value) {
		super(NodeSelectorTypeEnum.CSS);
		put("value", value);
	}
}
