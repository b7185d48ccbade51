package com.mc.webtest.query.selector.xpath;

import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

/**
 * Selects the nodes an XPath expression finds in the page.
 */
public class XPathSelector extends NodeSelector {
	public static final String SELECTOR_TYPE = "xpath";

	public XPathSelector(String value) {
		super(NodeSelectorTypeEnum.XPATH);
		put("value", value);
	}
}
