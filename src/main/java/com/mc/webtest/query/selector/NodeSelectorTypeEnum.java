package com.mc.webtest.query.selector;

import com.mc.webtest.query.selector.attr.IdSelector;
import com.mc.webtest.query.selector.attr.NameSelector;
import com.mc.webtest.query.selector.css.CssSelector;
import com.mc.webtest.query.selector.form.FormSelector;
import com.mc.webtest.query.selector.tag.TagSelector;
import com.mc.webtest.query.selector.text.TextSelector;
import com.mc.webtest.query.selector.xpath.XPathSelector;

/**
 * The kinds of node selectors, with the names scripts and the wire use for them.
 */
public enum NodeSelectorTypeEnum {
	XPATH(XPathSelector.SELECTOR_TYPE),
	CSS(CssSelector.SELECTOR_TYPE),
	TAG(TagSelector.SELECTOR_TYPE),
	TEXT(TextSelector.SELECTOR_TYPE),
	ID(IdSelector.SELECTOR_TYPE),
	NAME(NameSelector.SELECTOR_TYPE),
	FORM(FormSelector.SELECTOR_TYPE);

	private final String name;

	private NodeSelectorTypeEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the type of that name, or null
	 */
	public static NodeSelectorTypeEnum getByName(String name) {
		for (NodeSelectorTypeEnum type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}
}
