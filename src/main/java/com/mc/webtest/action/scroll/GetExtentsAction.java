package com.mc.webtest.action.scroll;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Reads the page's size and scroll position; the results' value is them as JSON text.
 */
public class GetExtentsAction extends NodeAction {
	public static final String ACTION_TYPE = "getExtents";

	public GetExtentsAction() {
		super(NodeActionTypeEnum.GET_EXTENTS);
	}
}
