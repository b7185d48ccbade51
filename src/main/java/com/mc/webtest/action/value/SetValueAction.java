package com.mc.webtest.action.value;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Sets the value of the first selected node (a form field).
 */
public class SetValueAction extends NodeAction {
	public static final String ACTION_TYPE = "setValue";

	public SetValueAction(String value) {
		super(NodeActionTypeEnum.SET_VALUE);
		put("value", value);
	}
}
