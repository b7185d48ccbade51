package com.mc.api.util;

import java.io.InputStream;

import org.apache.commons.io.input.CloseShieldInputStream;

/**
 * Lets a reader close its view of a stream (e.g. one entry of a zip stream) without closing the
 * stream below.
 */
public class NoCloseInputStream extends CloseShieldInputStream {

	@SuppressWarnings("deprecation")
	public NoCloseInputStream(InputStream in) {
		super(in);
	}
}
