package com.mc.webtest.action.form;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills in the first selected form: sets each named field to its value.
 */
public class FormValuesAction extends NodeAction {
	public static final String ACTION_TYPE = "formValues";

	/**
	 * @param values the value of each field, by field name
	 */
	public FormValuesAction(Map<String, Object> values) {
		super(NodeActionTypeEnum.FORM_VALUES);
		put("values", new LinkedHashMap<String, Object>(values));
	}
}
