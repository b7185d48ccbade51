/*
 * Read-only view of a data-table record. Each getter reads one named field from the DataObject
 * store, and the public constructor passes the access object and the new-object flag to the
 * superclass.
 */
package com.mc.obmodel;

/**
 * The data set of a script element.
 */
public class DataTable extends DataObject {

	DataTable() {
	}

	public DataTable(DataAccess dataAccess, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
	}

	public int getID() {
		return getInt("ID");
	}

	public String getCsvData() {
		return getString("CsvData");
	}

	public int getRecordCriteria() {
		return getInt("RecordCriteria");
	}

	public int getSelectedRecord() {
		return getInt("SelectedRecord");
	}

	public int getContinueOnFailure() {
		return getInt("ContinueOnFailure");
	}
}
