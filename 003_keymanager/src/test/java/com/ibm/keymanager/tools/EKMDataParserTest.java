package com.ibm.keymanager.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The option patterns and the usage text are hidden strings, left blank. */
public class EKMDataParserTest {

	private static final String NL = System.lineSeparator();

	private final PrintStream out = System.out;
	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	@Before
	public void capture() {
		System.setOut(new PrintStream(captured, true));
	}

	@After
	public void restore() {
		System.setOut(out);
	}

	@Test
	public void noArgumentsPrintsTheBlankUsage() {
		EKMDataParser.main(new String[0]);
		assertEquals(NL + NL + NL, captured.toString());
	}

	@Test
	public void argumentsAreMatchedAgainstBlankPatterns() {
		// the blank file option with the blank file name, which doesn't exist
		EKMDataParser.main(new String[] {"", ""});
		assertEquals(NL + NL + NL + NL, captured.toString());
		captured.reset();
		// a file name is no blank value, so it is rejected
		EKMDataParser.main(new String[] {"", "data.xml"});
		assertEquals("data.xml" + NL + NL + NL + NL, captured.toString());
	}
}
