package com.mc.webtest.action.check;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Unchecks the first selected node (a check box or radio button).
 */
public class SetCheckOffAction extends NodeAction {
	public static final String ACTION_TYPE = "checkOff";

	public SetCheckOffAction() {
		super(NodeActionTypeEnum.SET_CHECK_OFF);
	}
}
