/*
 * Checks that Crypto's string encryption round-trips, including the empty string and non-ASCII
 * text, that equal inputs encrypt differently each time, and that changed, plain or null input is
 * refused with CryptoException.
 */
package com.mc.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void decryptGivesBackWhatWasEncrypted() throws CryptoException {
		for (String password : new String[] { "", "secret", "pässwörd €$%" }) {
			String encrypted = Crypto.encryptString(password);
			assertNotEquals(password, encrypted);
			assertEquals(password, Crypto.decryptString(encrypted));
		}
		// a fresh nonce each time: the same password never looks the same twice
		assertNotEquals(Crypto.encryptString("secret"), Crypto.encryptString("secret"));
	}

	@Test
	public void changedOrForeignTextIsRefused() throws CryptoException {
		byte[] encrypted = Base64.getDecoder().decode(Crypto.encryptString("secret"));
		// Flipping the lowest bit of the last decoded byte must make decryption fail rather than
		// yield other text.
		encrypted[encrypted.length - 1] ^= 1;
		String tampered = Base64.getEncoder().encodeToString(encrypted);
		// Also refused: plain text, a Base64 string that encryptString didn't make, and null.
		for (String text : new String[] { tampered, "secret", "c2VjcmV0", null }) {
			try {
				Crypto.decryptString(text);
				fail("decrypted " + text);
			} catch (CryptoException expected) {
			}
		}
	}
}
