package com.mc.common.util;

/**
 * A user interface component that can be switched to show its data without letting it be changed
 */
public interface ComponentSupportsReadOnly {

	boolean isReadOnly();

	void setReadOnly(boolean readOnly);
}
