package com.mc.common.util.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data of a CSV file: named columns (the first line of the file) and the records below them, held
 * column by column
 */
public class CSVFile {

	/** The values of each column, by header, in the order of the columns */
	protected final Map<String, ArrayList<String>> columns = new LinkedHashMap<String, ArrayList<String>>();

	/**
	 * @return the number of records (lines below the header line)
	 */
	public int getLinesInFile() {
		int lines = 0;
		for (ArrayList<String> values : columns.values())
			lines = Math.max(lines, values.size());
		return lines;
	}

	public String[] getHeaders() {
		return columns.keySet().toArray(new String[columns.size()]);
	}

	/**
	 * @return the values of the column, one for each record; empty if there is no such column
	 */
	public ArrayList<String> getCSVValues(String header) {
		ArrayList<String> values = columns.get(header);
		return values == null ? new ArrayList<String>() : values;
	}

	/**
	 * @return the value of the record (0-based) in the column (0-based), or "" if there is none
	 */
	public String getData(int record, int column) {
		String[] headers = getHeaders();
		if (column < 0 || column >= headers.length)
			return "";
		ArrayList<String> values = columns.get(headers[column]);
		return record >= 0 && record < values.size() ? values.get(record) : "";
	}
}
