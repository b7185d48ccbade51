/*
 * Parameterless action whose map is just {"type": "click"}.
 */
package com.mc.webtest.action.click;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Clicks the first selected node.
 */
public class ClickAction extends NodeAction {
	public static final String ACTION_TYPE = "click";

	public ClickAction() {
		super(NodeActionTypeEnum.CLICK);
	}
}
