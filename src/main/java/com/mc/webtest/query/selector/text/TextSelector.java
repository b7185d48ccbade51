package com.mc.webtest.query.selector.text;

import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

/**
 * Selects the elements whose own text is the given text.
 */
public class TextSelector extends NodeSelector {
	public static final String SELECTOR_TYPE = "text";

	public TextSelector(String value) {
		super(NodeSelectorTypeEnum.TEXT);
		put("value", value);
	}
}
