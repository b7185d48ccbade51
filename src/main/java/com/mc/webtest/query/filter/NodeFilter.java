package com.mc.webtest.query.filter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Narrows the nodes a selector found. An operation applies its filters in order, each to the nodes
 * the one before left. On the wire a filter is a JSON object with its "type" and parameters.
 */
public abstract class NodeFilter {
	private final NodeFilterTypeEnum type;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	protected NodeFilter(NodeFilterTypeEnum type) {
		this.type = type;
	}

	protected void put(String name, Object value) {
		params.put(name, value);
	}

	/**
	 * @return the filter as the service reads it: "type" and the parameters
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
