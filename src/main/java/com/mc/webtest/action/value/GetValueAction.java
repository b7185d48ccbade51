package com.mc.webtest.action.value;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Reads the value of the first selected node (a form field's value, else its text).
 */
public class GetValueAction extends NodeAction {
	public static final String ACTION_TYPE = "getValue";

	public GetValueAction() {
		super(NodeActionTypeEnum.GET_VALUE);
	}
}
