package com.mc.common.util.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV data (from a file or a reader) into columns, and lets it be changed.
 * 
 * Values are separated by commas; a value in double quotes may hold commas, line breaks and doubled
 * quotes. The first line names the columns; blank lines are skipped.
 */
public class CSVFileReader extends CSVFile {

	private final String fileName;
	private final Reader reader;

	public CSVFileReader(String fileName) {
		this.fileName = fileName;
		this.reader = null;
	}

	public CSVFileReader(Reader reader) {
		this.fileName = null;
		this.reader = reader;
	}

	/**
	 * Reads the data
	 */
	public void processCSVFile() throws IOException {
		// A file is read as UTF-8. read() closes the reader, including one the caller passed in.
		String text = reader != null ? read(reader) : read(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
		columns.clear();
		boolean first = true;
		int[] position = { 0 };
		while (position[0] < text.length()) {
			int start = position[0];
			List<String> line = readLine(text, position);
			// A blank line has one value and nothing but whitespace. A line holding only "" is
			// kept as a record with one empty value, since its text is not blank.
			if (line.size() == 1 && text.substring(start, position[0]).trim().length() == 0)
				continue;
			if (first) {
				for (String header : line)
					addHeader(header.trim());
				first = false;
				continue;
			}
			int record = getLinesInFile();
			for (int column = 0; column < line.size(); column++)
				addData(line.get(column), record, column);
			// Every column is padded to the new record. A short line thus leaves "" in the columns
			// it lacks, and all columns keep the same length.
			for (ArrayList<String> values : columns.values()) {
				while (values.size() <= record)
					values.add("");
			}
		}
	}

	private static String read(Reader in) throws IOException {
		try {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				text.append(buffer, 0, n);
			return text.toString();
		} finally {
			in.close();
		}
	}

	/**
	 * @return the values of the line that starts at position[0], which is moved past it
	 */
	private static List<String> readLine(String text, int[] position) {
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		int i = position[0];
		for (; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c != '"')
					value.append(c);
				else if (i + 1 < text.length() && text.charAt(i + 1) == '"')
					value.append(text.charAt(++i));
				else
					quoted = false;
			} else if (c == '"' && value.toString().trim().length() == 0) {
				value.setLength(0);
				quoted = true;
			} else if (c == ',') {
				values.add(value.toString());
				value.setLength(0);
			} else if (c == '\n') {
				i++;
				break;
			} else if (c != '\r') {
				value.append(c);
			}
		}
		// The last value is always added, so an empty line gives one empty value.
		values.add(value.toString());
		position[0] = i;
		return values;
	}

	/**
	 * Adds a column, unless there is one of that name
	 */
	public void addHeader(String header) {
		if (!columns.containsKey(header))
			columns.put(header, new ArrayList<String>());
	}

	/**
	 * Sets the value of the record (0-based) in the column (0-based); records are added up to it
	 */
	public void addData(String data, int record, int column) {
		String[] headers = getHeaders();
		while (column >= headers.length) {
			// Values beyond the headers get named columns: a fourth value with three headers goes
			// into "Column4".
			addHeader("Column" + (headers.length + 1));
			headers = getHeaders();
		}
		ArrayList<String> values = columns.get(headers[column]);
		while (values.size() <= record)
			values.add("");
		values.set(record, data);
	}

	/**
	 * Adds a value at the end of the column, adding the column if there is none of that name
	 */
	public void addValue(String header, String value) {
		addHeader(header);
		columns.get(header).add(value);
	}

	/**
	 * Adds the values at the end of the column, adding the column if there is none of that name
	 */
	public void addCSVValues(String header, ArrayList<String> values) {
		addHeader(header);
		columns.get(header).addAll(values);
	}
}
