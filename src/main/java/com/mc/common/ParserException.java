package com.mc.common;

/**
 * Thrown when a file or XML data can't be parsed; carries the name of the file being parsed
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	private static volatile String currentFileName;

	private final String fileName;

	public ParserException(String message) {
		super(message);
		fileName = currentFileName;
	}

	public ParserException(String message, Throwable cause) {
		super(message, cause);
		fileName = currentFileName;
	}

	public ParserException(Throwable cause) {
		super(cause);
		fileName = currentFileName;
	}

	/**
	 * Names the file that the following exceptions are about
	 */
	public static void setFileName(String fileName) {
		currentFileName = fileName;
	}

	public static void clear() {
		currentFileName = null;
	}

	/**
	 * @return the message with the file it is about
	 */
	public String getDisplayMessage() {
		return fileName == null ? getMessage() : fileName + ": " + getMessage();
	}
}
