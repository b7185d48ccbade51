package com.mc.webtest.query.selector.form;

import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorFactory;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

/**
 * Selects forms: the forms that another selector finds, or that hold a node it finds.
 */
public class FormSelector extends NodeSelector {
	public static final String SELECTOR_TYPE = "form";

	/**
	 * @param selectorType the type of the selector that finds the form (a SELECTOR_TYPE)
	 * @param value the value of that selector
	 */
	public FormSelector(String selectorType, String value) {
		super(NodeSelectorTypeEnum.FORM);
		put("selector", NodeSelectorFactory.newInstance(selectorType, value).toMap());
	}
}
