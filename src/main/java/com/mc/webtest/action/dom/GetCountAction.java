package com.mc.webtest.action.dom;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Counts the selected nodes; the count is in the results' node count.
 */
public class GetCountAction extends NodeAction {
	public static final String ACTION_TYPE = "getCount";

	public GetCountAction() {
		super(NodeActionTypeEnum.GET_COUNT);
	}
}
