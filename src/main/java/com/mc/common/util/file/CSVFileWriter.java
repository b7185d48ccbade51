/*
 * Writes the columns of a CSVFileReader as CSV with CRLF line ends: the header line, then one line
 * per record, each value taken through getData so a shorter column gives "" for records it lacks.
 * A value is quoted only when needed, with inner quotes doubled. Output goes to the caller's
 * writer, which is flushed but left open, or to a UTF-8 file opened and closed here.
 */
package com.mc.common.util.file;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the data of a CSVFileReader as CSV, to a file or a writer, in the form the reader reads
 */
public class CSVFileWriter {

	private final CSVFileReader data;
	private final Writer writer;
	private String fileName;

	public CSVFileWriter(CSVFileReader data, String fileName) {
		this.data = data;
		this.writer = null;
		this.fileName = fileName;
	}

	public CSVFileWriter(CSVFileReader data, Writer writer) {
		this.data = data;
		this.writer = writer;
	}

	/**
	 * @return the name of the file written, or as set since
	 */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void writeCSVFile() throws IOException {
		Writer out = writer != null ? writer : new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8);
		try {
			String[] headers = data.getHeaders();
			writeLine(out, headers);
			int records = data.getLinesInFile();
			for (int record = 0; record < records; record++) {
				String[] values = new String[headers.length];
				for (int column = 0; column < headers.length; column++)
					values[column] = data.getData(record, column);
				writeLine(out, values);
			}
			out.flush();
		} finally {
			if (writer == null)
				out.close();
		}
	}

	private static void writeLine(Writer out, String[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				out.write(',');
			String value = values[i] == null ? "" : values[i];
			// A lone empty value is written as "" so the line is not blank, since the reader skips
			// blank lines.
			out.write(values.length == 1 && value.length() == 0 ? "\"\"" : quote(value));
		}
		out.write("\r\n");
	}

	private static String quote(String value) {
		// Edge white space forces quotes because the reader trims headers and takes a quote after
		// leading blanks as opening a quoted value.
		boolean needsQuotes = value.length() == 0 ? false
				: value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
						|| Character.isWhitespace(value.charAt(0)) || Character.isWhitespace(value.charAt(value.length() - 1));
		return needsQuotes ? '"' + value.replace("\"", "\"\"") + '"' : value;
	}
}
