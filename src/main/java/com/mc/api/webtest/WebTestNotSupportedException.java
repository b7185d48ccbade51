/*
 * Checked exception with a fixed message, thrown by OperationFacadeFactory.create when the device
 * lacks the capability.
 */
package com.mc.api.webtest;

public class WebTestNotSupportedException extends Exception {

	public WebTestNotSupportedException() {
		super("Device does not support this operation.");
	}
}
