/*
 * Parameterless action whose map is just {"type": "formSubmit"}; the service submits the first
 * chosen form.
 */
package com.mc.webtest.action.form;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Submits the first selected form.
 */
public class FormSubmitAction extends NodeAction {
	public static final String ACTION_TYPE = "formSubmit";

	public FormSubmitAction() {
		super(NodeActionTypeEnum.FORM_SUBMIT);
	}
}
