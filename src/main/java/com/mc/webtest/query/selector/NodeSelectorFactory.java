package com.mc.webtest.query.selector;

import com.mc.webtest.query.selector.attr.IdSelector;
import com.mc.webtest.query.selector.attr.NameSelector;
import com.mc.webtest.query.selector.css.CssSelector;
import com.mc.webtest.query.selector.form.FormSelector;
import com.mc.webtest.query.selector.tag.TagSelector;
import com.mc.webtest.query.selector.text.TextSelector;
import com.mc.webtest.query.selector.xpath.XPathSelector;

/**
 * Makes node selectors from their type and value.
 */
public class NodeSelectorFactory {

	/**
	 * @param selectorType the name of the selector type (a SELECTOR_TYPE)
	 * @param value what the selector looks for
	 */
	public static NodeSelector newInstance(String selectorType, String value) {
		NodeSelectorTypeEnum type = NodeSelectorTypeEnum.getByName(selectorType);
		if (type == null) {
			throw new IllegalArgumentException("Unknown element selector: " + selectorType);
		}
		return newInstance(type, value, null);
	}

	/**
	 * @param value what the selector looks for; for FORM, the type of the selector that finds the form
	 * @param secondValue for FORM, the value of the selector that finds the form; unused by the others
	 */
	public static NodeSelector newInstance(NodeSelectorTypeEnum type, String value, String secondValue) {
		switch (type) {
			case XPATH:
				return new XPathSelector(value);
			case CSS:
				return new CssSelector(value);
			case TAG:
				return new TagSelector(value);
			case TEXT:
				return new TextSelector(value);
			case ID:
				return new IdSelector(value);
			case NAME:
				return new NameSelector(value);
			case FORM:
				return new FormSelector(value, secondValue);
			default:
				throw new IllegalArgumentException("Unknown element selector: " + type);
		}
	}
}
