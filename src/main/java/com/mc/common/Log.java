/*
 * Writes timestamped log lines through static methods: information, debug and trace lines go to
 * standard output, errors to standard error, each as time, level, an optional bracketed source and
 * the message. The debug and trace methods read their settings from Config on every call, so a
 * line's filtering is decided when it is logged.
 */
package com.mc.common;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The client's log: information and debug lines go to standard output, errors to standard error.
 * 
 * The setting log.debugLevel (0 to 3) chooses which debug lines are written; log.trace turns the
 * trace lines on.
 */
public class Log {

	private final Class<?> owner;

	private Log(Class<?> owner) {
		this.owner = owner;
	}

	public static Log getInstance(Class<?> owner) {
		return new Log(owner);
	}

	public boolean isTraceEnabled() {
		// Looks the setting up on each call; nothing is cached in the instance.
		return Config.get("log.trace", false);
	}

	/**
	 * @return the debug level set
	 */
	public static int checkDebugLevel() {
		return Config.get("log.debugLevel", 0);
	}

	private static void write(PrintStream out, String level, String source, String message) {
		// A new formatter per call, because SimpleDateFormat is not thread-safe and logging may
		// come from several threads at once.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		// For level INFO, source "Foo" and message "x" this prints "<time> INFO [Foo] x"; a null
		// source drops the brackets.
		out.println(time + " " + level + (source == null ? "" : " [" + source + "]") + " " + message);
	}

	private static String name(Class<?> source) {
		return source == null ? null : source.getSimpleName();
	}

	public static void info(String message) {
		write(System.out, "INFO", null, message);
	}

	public static void info(Class<?> source, String message) {
		write(System.out, "INFO", name(source), message);
	}

	public static void error(String message) {
		write(System.err, "ERROR", null, message);
	}

	public static void error(String source, String message) {
		write(System.err, "ERROR", source, message);
	}

	public static void error(Exception e) {
		// Passes a null message, so the line shows only the exception's toString().
		error(null, e);
	}

	public static void error(String message, Throwable e) {
		// A null message logs only the exception text; the stack trace, when there is an
		// exception, follows on standard error.
		write(System.err, "ERROR", null, message == null ? String.valueOf(e) : message + ": " + e);
		if (e != null)
			e.printStackTrace();
	}

	public static void error(Class<?> source, String message) {
		write(System.err, "ERROR", name(source), message);
	}

	public static void error(Class<?> source, String method, String message) {
		// A null class gives the source "null.method", since name() returns null.
		write(System.err, "ERROR", name(source) + "." + method, message);
	}

	public static void error(Class<?> source, String method, Exception e) {
		error(name(source) + "." + method, e);
	}

	private static void debug(int level, String source, String message) {
		// With log.debugLevel 2, DEBUG1 and DEBUG2 lines are written and DEBUG3 lines are not;
		// level 0 writes none.
		if (checkDebugLevel() >= level)
			write(System.out, "DEBUG" + level, source, message);
	}

	public static void debug1(String source, String message) {
		debug(1, source, message);
	}

	public static void debug1(Class<?> source, String method, String message) {
		debug(1, name(source) + "." + method, message);
	}

	public static void debug2(String source, String message) {
		debug(2, source, message);
	}

	public static void debug2(Class<?> source, String method, String message) {
		debug(2, name(source) + "." + method, message);
	}

	public static void debug3(String source, String message) {
		debug(3, source, message);
	}

	public static void debug3(Class<?> source, String method, String message) {
		debug(3, name(source) + "." + method, message);
	}

	public static void trace(Class<?> source, String method, String message) {
		// Independent of log.debugLevel; only log.trace decides.
		if (Config.get("log.trace", false))
			write(System.out, "TRACE", name(source) + "." + method, message);
	}
}
