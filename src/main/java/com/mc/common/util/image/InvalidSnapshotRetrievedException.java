package com.mc.common.util.image;

/**
 * Thrown when a snapshot taken of a device's screen holds no valid image
 */
public class InvalidSnapshotRetrievedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidSnapshotRetrievedException(String message) {
		super(message);
	}
}
