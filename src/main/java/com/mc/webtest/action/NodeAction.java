package com.mc.webtest.action;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an operation does with the nodes it selected (or, without a selector, with the page). On the
 * wire an action is a JSON object with its "type" and parameters.
 */
public abstract class NodeAction {
	private final NodeActionTypeEnum nodeActionType;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	protected NodeAction(NodeActionTypeEnum nodeActionType) {
		this.nodeActionType = nodeActionType;
	}

	protected void put(String name, Object value) {
		params.put(name, value);
	}

	public NodeActionTypeEnum getNodeActionType() {
		return nodeActionType;
	}

	/**
	 * @return the action as the service reads it: "type" and the parameters
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", nodeActionType.getName());
		map.putAll(params);
		return map;
	}

	@Override
	public String toString() {
		return toMap().toString();
	}
}
