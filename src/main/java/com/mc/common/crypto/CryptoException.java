package com.mc.common.crypto;

/**
 * Thrown when a text can't be encrypted, or an encrypted text can't be decrypted
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
