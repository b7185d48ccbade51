package com.mc.webtest.action.check;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Checks the first selected node (a check box or radio button).
 */
public class SetCheckOnAction extends NodeAction {
	public static final String ACTION_TYPE = "checkOn";

	public SetCheckOnAction() {
		super(NodeActionTypeEnum.SET_CHECK_ON);
	}
}
