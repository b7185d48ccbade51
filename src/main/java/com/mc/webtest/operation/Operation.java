package com.mc.webtest.operation;

import com.mc.webtest.action.NodeAction;
import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.selector.NodeSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One thing to do on the page a device's browser shows: a selector choosing nodes, filters narrowing
 * them and an action on them; then the status and results the web-test service gave. Operations are
 * equal when their ids are.
 */
public class Operation {
	private static final AtomicLong nextId = new AtomicLong(1);

	private final Long id = nextId.getAndIncrement();
	private final NodeSelector selector;
	private final List<NodeFilter> filters;
	private final NodeAction action;
	private final long timeout;
	private volatile OperationStatusEnum status = OperationStatusEnum.PENDING;
	private volatile OperationResults results;

	/**
	 * @param selector the nodes to work on; null for an action on the whole page
	 * @param filters the filters, applied in this order
	 * @param timeout how long the operation may stay pending, in ms
	 */
	Operation(NodeSelector selector, List<NodeFilter> filters, NodeAction action, long timeout) {
		this.selector = selector;
		this.filters = Collections.unmodifiableList(new ArrayList<NodeFilter>(filters));
		this.action = action;
		this.timeout = timeout;
	}

	public Long getId() {
		return id;
	}

	public long getTimeout() {
		return timeout;
	}

	public OperationStatusEnum getStatus() {
		return status;
	}

	public void setStatus(OperationStatusEnum status) {
		this.status = status;
	}

	public OperationResults getResults() {
		return results;
	}

	public void setResults(OperationResults results) {
		this.results = results;
	}

	/**
	 * @return the operation as the service reads it: id, selector (or null), filters and action
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", id);
		map.put("selector", selector == null ? null : selector.toMap());
		List<Map<String, Object>> filterMaps = new ArrayList<Map<String, Object>>();
		for (NodeFilter filter : filters) {
			filterMaps.add(filter.toMap());
		}
		map.put("filters", filterMaps);
		map.put("action", action.toMap());
		return map;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Operation && ((Operation) other).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "Operation " + id + " " + (selector == null ? "page" : selector) + " " + filters + " " + action
				+ ": " + status + (results == null ? "" : " " + results);
	}
}
