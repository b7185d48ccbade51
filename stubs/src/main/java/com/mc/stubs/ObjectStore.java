package com.mc.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.mc.netobjects.ObjectData;
import com.mc.netobjects.Transaction;
import com.mc.netobjects.TransactionResult;
import com.mc.obmodel.DataObject;

/**
 * The access role's objects of the object model (com.mc.obmodel), as the client's cache holds them:
 * by class name and ID, each a map of field values (see com.mc.obmodel.DataAccess for the field
 * naming). Filled from the data folder at start and by the clients' transactions.
 */
class ObjectStore {

	private static final String ID = "ID";

	private final Map<String, Map<String, Map<String, Object>>> objects = new LinkedHashMap<>();
	private int lastID = 100000;

	/**
	 * @return a new numeric ID, above the IDs the data folder gives
	 */
	synchronized int newID() {
		return ++lastID;
	}

	/**
	 * Stores an object, replacing the one of the same class and ID
	 */
	synchronized void put(String className, Object id, Object... fieldsAndValues) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put(ID, id);
		for (int i = 0; i + 1 < fieldsAndValues.length; i += 2)
			fields.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
		objects.computeIfAbsent(className, c -> new LinkedHashMap<>()).put(String.valueOf(id), fields);
	}

	/**
	 * @return a copy of the object's fields, null if there is no such object
	 */
	synchronized Map<String, Object> get(String className, Object id) {
		Map<String, Object> fields = table(className).get(String.valueOf(id));
		return fields == null ? null : new LinkedHashMap<>(fields);
	}

	/**
	 * @return copies of the objects of the class whose field holds the value (all of them for a null
	 *         field)
	 */
	synchronized List<Map<String, Object>> find(String className, String field, Object value) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> fields : table(className).values()) {
			if (field == null || same(fields.get(field), value))
				found.add(new LinkedHashMap<>(fields));
		}
		return found;
	}

	/**
	 * @return the object as a message, null if there is none
	 */
	synchronized ObjectData toData(String className, Object id) {
		Map<String, Object> fields = table(className).get(String.valueOf(id));
		return fields == null ? null : data(className, fields);
	}

	/**
	 * @return the object followed by the objects it owns (those whose field named after its class with
	 *         "ID", or "Parent" and that, holds its ID), and theirs; empty if there is no such object
	 */
	synchronized List<ObjectData> collection(String className, String id) {
		List<ObjectData> result = new ArrayList<>();
		Map<String, Object> root = table(className).get(id);
		if (root != null) {
			Set<String> seen = new TreeSet<>();
			seen.add(className + ":" + id);
			result.add(data(className, root));
			addOwned(className, id, seen, result);
		}
		return result;
	}

	private void addOwned(String ownerClass, String ownerID, Set<String> seen, List<ObjectData> result) {
		String field = ownerClass + ID;
		for (Map.Entry<String, Map<String, Map<String, Object>>> table : objects.entrySet()) {
			for (Map<String, Object> fields : table.getValue().values()) {
				String key = table.getKey() + ":" + fields.get(ID);
				if ((same(fields.get(field), ownerID) || same(fields.get("Parent" + field), ownerID)) && seen.add(key)) {
					result.add(data(table.getKey(), fields));
					addOwned(table.getKey(), String.valueOf(fields.get(ID)), seen, result);
				}
			}
		}
	}

	/**
	 * Applies a transaction: creates, changes and deletes the objects, in order. A new object whose
	 * ID is a negative number gets a new ID, and fields ending in "ID" that hold such a temporary ID
	 * get the new one.
	 * 
	 * @param tempIDs
	 *            the temporary IDs of the sending session and the IDs given for them, kept across
	 *            its transactions
	 * @return the answer: the stored objects in the order of the transaction, or the reason nothing
	 *         was applied
	 */
	synchronized TransactionResult apply(Transaction transaction, Map<Long, Integer> tempIDs) {
		TransactionResult result = new TransactionResult();
		result.setXactID(transaction.getXactID());
		List<ObjectData> copies = new ArrayList<>();
		for (ObjectData data : transaction.getObjectData()) {
			if (!isModelClass(data.getClassName()) || data.getID() == null) {
				result.setError("Unknown object " + data.getClassName() + " " + data.getID());
				return result;
			}
			Long temp = tempID(data.getID());
			if (temp != null && !tempIDs.containsKey(temp))
				tempIDs.put(temp, newID());
		}
		for (ObjectData data : transaction.getObjectData()) {
			Long temp = tempID(data.getID());
			Object id = temp != null ? tempIDs.get(temp) : numberOrText(data.getID());
			Map<String, Map<String, Object>> table = objects.computeIfAbsent(data.getClassName(), c -> new LinkedHashMap<>());
			Map<String, Object> fields;
			if (data.getDeleted()) {
				fields = table.remove(String.valueOf(id));
				if (fields == null)
					fields = new LinkedHashMap<>();
			} else {
				fields = table.computeIfAbsent(String.valueOf(id), k -> new LinkedHashMap<>());
				for (Map.Entry<String, Object> field : data.getFields().entrySet()) {
					Object value = field.getValue();
					Long valueTemp = field.getKey().endsWith(ID) && value != null ? tempID(value.toString()) : null;
					fields.put(field.getKey(), valueTemp != null && tempIDs.containsKey(valueTemp) ? tempIDs.get(valueTemp) : value);
				}
			}
			fields.put(ID, id);
			ObjectData copy = data(data.getClassName(), fields);
			copy.setDeleted(data.getDeleted());
			copies.add(copy);
		}
		result.setObjectData(copies.toArray(new ObjectData[0]));
		result.setSuccess(true);
		return result;
	}

	private Map<String, Map<String, Object>> table(String className) {
		Map<String, Map<String, Object>> table = objects.get(className);
		return table == null ? new LinkedHashMap<>() : table;
	}

	private static ObjectData data(String className, Map<String, Object> fields) {
		ObjectData data = new ObjectData();
		data.setClassName(className);
		data.setID(String.valueOf(fields.get(ID)));
		data.setFields(new LinkedHashMap<>(fields));
		return data;
	}

	private static boolean same(Object value, Object other) {
		return value != null && other != null && String.valueOf(value).equals(String.valueOf(other));
	}

	private static boolean isModelClass(String name) {
		if (name == null || name.indexOf('.') >= 0)
			return false;
		try {
			return DataObject.class.isAssignableFrom(Class.forName(DataObject.class.getPackage().getName() + "." + name));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** @return the value of a temporary (negative) ID, null for any other */
	private static Long tempID(String id) {
		try {
			long value = Long.parseLong(id);
			return value < 0 ? value : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Object numberOrText(String id) {
		try {
			return Integer.valueOf(id);
		} catch (NumberFormatException e) {
			return id;
		}
	}
}
