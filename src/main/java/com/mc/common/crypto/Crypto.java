package com.mc.common.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords that the client keeps in its settings (access.encPassword) and sends at
 * login, and decrypts them on the side that checks them.
 * 
 * A text is encrypted with AES-GCM under the product key and a fresh random nonce, and written as
 * base 64 of nonce and cipher text. Decrypting checks the authentication tag, so a changed or
 * garbled text is refused rather than decrypted to something else.
 * 
 * Run with a password as argument, it prints the value to put into access.encPassword.
 */
public class Crypto {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final String PRODUCT_KEY = "com.mc.client/access-password";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(PRODUCT_KEY.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * @return the encrypted form of the text, in base 64
	 * @throws CryptoException if the text is null or can't be encrypted
	 */
	public static String encryptString(String text) throws CryptoException {
		if (text == null)
			throw new CryptoException("Nothing to encrypt");
		try {
			byte[] nonce = new byte[NONCE_LENGTH];
			RANDOM.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, nonce));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length)
					.put(nonce).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Unable to encrypt: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the text that encryptString() encrypted
	 * @throws CryptoException if the text is null, not such an encrypted form, or was changed
	 */
	public static String decryptString(String encrypted) throws CryptoException {
		if (encrypted == null)
			throw new CryptoException("Nothing to decrypt");
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encrypted.trim());
		} catch (IllegalArgumentException e) {
			throw new CryptoException("Not an encrypted text", e);
		}
		if (data.length < NONCE_LENGTH + TAG_BITS / 8)
			throw new CryptoException("Not an encrypted text");
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
			return new String(cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Unable to decrypt: the text was changed or not encrypted here", e);
		}
	}

	public static void main(String[] args) throws CryptoException {
		if (args.length != 1) {
			System.err.println("Usage: java " + Crypto.class.getName() + " <password>");
			System.exit(1);
		}
		System.out.println(encryptString(args[0]));
	}
}
