package com.ibm.keymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

public class KeyManagerExceptionTest {

	@Test
	public void codesAndMessages() {
		KeyManagerException e = new KeyManagerException(KeyManagerException.LOGIC_COMPONENT_ERR, 7, "minor");
		assertEquals(2, e.getMajor());
		assertEquals(7, e.getMinor());
		assertEquals("minor", e.getMessage());
		// the major code's message key is blank and has no translation
		assertEquals("", e.getMajorString());
		e.setMinor(8, "other");
		assertEquals(8, e.getMinor());

		assertEquals(KeyManagerException.TEST_MESSAGE, new KeyManagerException(0, 1, "m").getMajor());
		assertEquals(KeyManagerException.TEST_MESSAGE, new KeyManagerException(201, 1, "m").getMajor());
		// a valid major code past the message keys has a blank major string
		assertEquals(200, new KeyManagerException(200).getMajor());
		assertEquals("", new KeyManagerException(200).getMajorString());
		// an English message with no translation is kept as given
		assertEquals("Key not found", new KeyManagerException("Key not found", true).getMessage());
		assertNull(new KeyManagerException(new byte[0], "ignored").getMessage());
	}

	@Test
	public void cause() {
		IOException io = new IOException("disk");
		KeyManagerException e = new KeyManagerException("failed", io);
		assertSame(io, e.getCause());
		// the separator before the cause is blank
		assertEquals(KeyManagerException.class.getName() + ": failed" + io, e.toString());
		assertSame(io, new KeyManagerException(io).getCause());
		assertNull(new KeyManagerException("alone", null).getCause());
		assertEquals(KeyManagerException.class.getName() + ": alone", new KeyManagerException("alone", null).toString());
	}
}
