package com.mc.common.util.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.mc.common.DataNode;

/**
 * Reads and writes DataNode trees by path: the names of the child nodes from a node down, joined by
 * PATH_SEPARATOR; the last name of a value path is the value's key.
 */
public class DataNodeUtils {

	public static final String PATH_SEPARATOR = ".";

	public static String buildPath(String... names) {
		StringBuilder path = new StringBuilder();
		for (String name : names) {
			if (path.length() > 0)
				path.append(PATH_SEPARATOR);
			path.append(name);
		}
		return path.toString();
	}

	private static String[] split(String path) {
		return path.split("\\" + PATH_SEPARATOR);
	}

	/**
	 * @return the nodes found at the path under the node
	 */
	public static Collection<DataNode> getChildren(DataNode node, String path) {
		List<DataNode> nodes = new ArrayList<DataNode>();
		nodes.add(node);
		for (String name : split(path)) {
			List<DataNode> next = new ArrayList<DataNode>();
			for (DataNode parent : nodes)
				next.addAll(Arrays.asList(parent.findChildren(name)));
			nodes = next;
		}
		return nodes;
	}

	/**
	 * @return the values at the path, one for each node that holds it
	 */
	public static Collection<String> getValues(DataNode node, String path) {
		String[] names = split(path);
		String key = names[names.length - 1];
		Collection<DataNode> holders = names.length == 1 ? Arrays.asList(node)
				: getChildren(node, buildPath(Arrays.copyOf(names, names.length - 1)));
		List<String> values = new ArrayList<String>();
		for (DataNode holder : holders) {
			String value = holder.get(key);
			if (value != null)
				values.add(value);
		}
		return values;
	}

	/**
	 * @return the first value at the path, or null
	 */
	public static String getValue(DataNode node, String path) {
		Collection<String> values = getValues(node, path);
		return values.isEmpty() ? null : values.iterator().next();
	}

	/**
	 * Sets the value at the path, adding the nodes on the way that are missing
	 */
	public static void putValue(DataNode node, String path, String value) {
		String[] names = split(path);
		DataNode holder = node;
		for (int i = 0; i < names.length - 1; i++) {
			DataNode[] found = holder.findChildren(names[i]);
			if (found.length > 0) {
				holder = found[0];
			} else {
				DataNode child = new DataNode(names[i]);
				holder.addChild(child);
				holder = child;
			}
		}
		holder.put(names[names.length - 1], value);
	}

	/**
	 * Removes the first node found at the path
	 * @return the node removed, or null
	 */
	public static DataNode removeChild(DataNode node, String path) {
		String[] names = split(path);
		Collection<DataNode> parents = names.length == 1 ? Arrays.asList(node)
				: getChildren(node, buildPath(Arrays.copyOf(names, names.length - 1)));
		for (DataNode parent : parents) {
			DataNode[] found = parent.findChildren(names[names.length - 1]);
			if (found.length > 0) {
				parent.removeChild(found[0]);
				return found[0];
			}
		}
		return null;
	}
}
