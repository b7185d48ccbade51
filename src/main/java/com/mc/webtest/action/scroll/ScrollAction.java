package com.mc.webtest.action.scroll;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Scrolls the page down by a screen; the results' value is the number of pixels it moved (0 at the bottom).
 */
public class ScrollAction extends NodeAction {
	public static final String ACTION_TYPE = "scroll";

	public ScrollAction() {
		super(NodeActionTypeEnum.SCROLL);
	}
}
