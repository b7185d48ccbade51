/*
 * Returns a thread's stack trace with the library's own leading frames cut off, and offers a sleep
 * that tolerates negative times. Class names starting with com.mc.api count as internal unless
 * they end in Interpreter.
 */
package com.mc.api.util;

import com.mc.common.Log;

public class ThreadUtils {
	private static final boolean debugStackTrace = false;

	public static StackTraceElement[] getCurrentStackTrace() {
		return getCurrentStackTrace(Thread.currentThread());
	}

	public static StackTraceElement[] getCurrentStackTrace(Thread thread) {
		return filterStackTrace(thread.getStackTrace());
	}

	public static StackTraceElement[] filterStackTrace(
			StackTraceElement[] stack) {

		if (stack == null) {
			return null;
		}

		int newLength = stack.length - 1;

		for (int i = 0; i < stack.length - 1; i++) {
			StackTraceElement e = stack[i];
			StackTraceElement next = stack[i + 1];

			// cut at the last internal frame that was called from external code,
			// so that this level and the external caller that led to it stay visible.
			if (e != null
					&& isInternalClassName(e.getClassName())
					&& !isInternalClassName(next.getClassName())) {

				// Cuts at the first internal frame whose caller is external: frames 0 through i
				// are dropped and the copy starts at that caller. If no such pair exists, only
				// frame 0 is dropped.
				newLength = (stack.length - (i + 1));
				break;
			}
		}

		StackTraceElement[] newStack = new StackTraceElement[newLength];
		System.arraycopy(stack, (stack.length - newLength), newStack, 0, newLength);

		return newStack;
	}

	public static boolean isInternalClassName(String className) {
		return className.startsWith("com.mc.api") && !className.endsWith("Interpreter");
	}
	
	public static void sleep(long sleepTimeMills){
		try {
			// Negative times are clamped to 0, and an interruption is logged and ends the sleep
			// early.
			Thread.sleep(Math.max(0L, sleepTimeMills));
		} catch(InterruptedException e) {
			Log.error(e);
		}
	}
}
