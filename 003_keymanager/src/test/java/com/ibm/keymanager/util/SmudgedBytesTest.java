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
	}
}
