package com.mc.webtest.action.wait;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionTypeEnum;

/**
 * Waits until the selected nodes are in a state (see WaitActionTypeEnum).
 */
public class WaitAction extends NodeAction {
	public static final String ACTION_TYPE = "wait";

	public WaitAction(WaitActionTypeEnum waitType) {
		super(NodeActionTypeEnum.WAIT);
		put("wait", waitType.getName());
	}

	/**
	 * @param waitType the name of a WaitActionTypeEnum
	 */
	public WaitAction(String waitType) {
		this(toType(waitType));
	}

	private static WaitActionTypeEnum toType(String name) {
		WaitActionTypeEnum type = WaitActionTypeEnum.getByName(name);
		if (type == null) {
			throw new IllegalArgumentException("Unknown web wait: " + name);
		}
		return type;
	}
}
