/*
 * Checks that SmudgedBytes hides a password's bytes and gives them back: the stored form starts
 * with a nonzero byte, holds the length in its second byte and doesn't contain the clear text.
 */
package com.ibm.keymanager.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmudgedBytesTest {

	@Test
	public void roundTrip() {
		byte[] clear = "passw0rd".getBytes();
		SmudgedBytes s = new SmudgedBytes(clear, "provider");
		assertTrue(s.contents[0] != 0);
		assertEquals(clear.length, s.contents[1]);
		assertFalse(new String(s.contents).contains("passw0rd"));
		assertArrayEquals(clear, s.getClearText());
		assertEquals("passw0rd", SmudgedBytes.getClearTextPWstring(new SmudgedBytes(clear).contents));
		// the length byte is read unsigned: up to 255 bytes come back whole
		byte[] longer = new byte[200];
		java.util.Arrays.fill(longer, (byte) 'x');
		// 200 is past the signed byte range, so a signed read of the length would give a negative
		// number.
		assertArrayEquals(longer, new SmudgedBytes(longer).getClearText());
		assertEquals(new String(longer), SmudgedBytes.getClearTextPWstring(new SmudgedBytes(longer).contents));
	}
}
