/*
 * Checks MD5's hex output at the full 32-digit and 16-digit lengths and the exception for any
 * other length. Also checks that SLCrypt.uncrypt restores what encrypt produced, including with an
 * empty key and with non-ASCII text.
 */
package com.galdetia.slrad.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CryptTest {

	@Test
	public void md5GivesThirtyTwoOrSixteenHexDigits() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.encode("abc"));
		// The 16-digit form is the middle of the 32-digit one, characters 8 to 23.
		assertEquals("3cd24fb0d6963f7d", MD5.encode("abc", MD5.MD5_16));
		try {
			MD5.encode("abc", 20);
			// Reached only when no exception was thrown, and then the test fails.
			assertEquals("an exception", "none");
		} catch (IllegalArgumentException e) {
			assertEquals("unsupport length", e.getMessage());
		}
	}

	@Test
	public void slCryptGivesTheTextBack() {
		String text = "Secret text 123";
		String encrypted = SLCrypt.encrypt(text, "key");
		assertNotEquals(text, encrypted);
		// Two characters plus two for each character of the text: 15 characters give 32.
		assertEquals(2 + 2 * text.length(), encrypted.length());
		assertEquals(text, SLCrypt.uncrypt(encrypted, "key"));
		assertEquals(text, SLCrypt.uncrypt(SLCrypt.encrypt(text, ""), ""));
		assertEquals("中文 text", SLCrypt.uncrypt(SLCrypt.encrypt("中文 text", "key"), "key"));
	}
}
