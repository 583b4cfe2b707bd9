/*
 * Checks CommandOptions, which parses arguments against option specs given as a list of names or a
 * string of letters, where a trailing colon marks an option that takes a value. It covers value
 * lookup and conversion to numbers, flags, repeated options, the index where parsing ended, and
 * the errors for unknown, repeated, valueless or null options.
 */
package com.ibm.keymanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.keymanager.KeyManagerException;

import java.util.Arrays;

import org.junit.Test;

public class CommandOptionsTest {

	@Test
	public void namedOptionsWithValuesAndFlags() throws Exception {
		CommandOptions o = new CommandOptions(
				new String[] {"-conf", "f.properties", "-v", "rest", "-port", "3801"},
				new String[] {"conf:", "port:", "v"});
		assertEquals("f.properties", o.getValue("-conf"));
		assertEquals(3801, o.getValueAsInt("-port"));
		assertTrue(o.isSet("-v"));
		// a flag's value, and the dash added to a name without one, are blank
		assertEquals("", o.getValue("-v"));
		assertNull(o.getValue("conf"));
		assertFalse(o.isSet('v'));
		// 5 is the index of the last argument, 3801; rest, which follows a flag, does not stop
		// -port after it from being parsed.
		assertEquals(5, o.getLastIndex());
		assertNull(o.getValue("-missing"));
	}

	@Test
	public void letterOptionsAndMultiples() throws Exception {
		// The third argument true lets an option repeat; getMultiValue then keeps every value in
		// order, while getValue answers the first.
		CommandOptions o = new CommandOptions(new String[] {"-c", "a", "-x", "-c", "b"}, "c:x", true);
		assertEquals(Arrays.asList("a", "b"), o.getMultiValue("-c"));
		assertEquals("a", o.getValue("-c"));
		assertEquals(Arrays.asList(""), o.getMultiValue("-x"));
		assertEquals(2.5f, new CommandOptions(new String[] {"-n", "2.5"}, "n:").getValueAsFloat("-n"), 0f);
	}

	@Test
	public void errors() throws Exception {
		String[][] bad = {
				{"-c", "a", "-c", "b"}, // repeated without multiples
				{"-q"},                 // unknown
				{"-c"},                 // value missing
				{"-"},                  // nothing after the dash
				{"-x", "-x"}};          // repeated flag
		for (String[] args : bad) {
			try {
				new CommandOptions(args, "c:x");
				fail("accepted " + Arrays.asList(args));
			} catch (KeyManagerException e) {
				// Each error's message is one of the arguments that caused it.
				assertTrue(Arrays.asList(args).contains(e.getMessage()));
			}
		}
		try {
			new CommandOptions(new String[] {"-port"}, new String[] {"port:"});
			fail("a missing value was accepted");
		} catch (KeyManagerException expected) {
		}
		try {
			// A null list of option specs is refused even when there are no arguments.
			new CommandOptions(new String[0], (String[]) null);
			fail("no options were accepted");
		} catch (KeyManagerException expected) {
		}
		CommandOptions o = new CommandOptions(new String[] {"-n", "x"}, "n:");
		try {
			o.getValueAsInt("-n");
			fail("a value that is no number was read as one");
		} catch (NumberFormatException expected) {
		}
		try {
			o.getValueAsLong("-m");
			fail("a missing value was read");
		} catch (KeyManagerException expected) {
		}
		try {
			o.getValue((String) null);
			fail("a null flag was looked up");
		} catch (KeyManagerException expected) {
		}
	}
}
