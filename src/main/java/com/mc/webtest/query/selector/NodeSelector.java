package com.mc.webtest.query.selector;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chooses the nodes of the browser's page that an operation works on. On the wire a selector is a
 * JSON object with its "type" and the parameters of that type.
 */
public abstract class NodeSelector {
	private final NodeSelectorTypeEnum type;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	protected NodeSelector(NodeSelectorTypeEnum type) {
		this.type = type;
	}

	protected void put(String name, Object value) {
		params.put(name, value);
	}

	/**
	 * @return the selector as the service reads it: "type" and the parameters
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", type.getName());
		map.putAll(params);
		return map;
	}

	@Override
	public String toString() {
		return toMap().toString();
	}
}
