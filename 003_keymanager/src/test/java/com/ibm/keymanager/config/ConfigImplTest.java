package com.ibm.keymanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.util.SmudgedBytes;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file(String name, String text) throws Exception {
		File f = folder.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void readsChangesMergesAndReloadsItsFile() throws Exception {
		ConfigImpl config = new ConfigImpl();
		config.init(file("a.properties", "a=1\nb= two \nempty=\n").getPath());
		assertEquals("1", config.get("a"));
		assertEquals("two", config.get("b"));
		assertEquals("", config.get("empty"));
		assertNull(config.get("missing"));
		assertNull(config.get((String) null));

		config.add("c", "3");
		config.replace("c", "4");
		assertEquals("4", config.get("c"));
		config.delete("c");
		assertNull(config.get("c"));
		assertTrue(Collections.list(config.list()).contains("a"));
		Hashtable all = config.get();
		assertEquals("1", all.get("a"));

		// a merged or loaded file adds to the values in memory; its blank values don't replace
		config.merge(file("m.properties", "a=10\nb=\nd=5\n"));
		assertEquals("10", config.get("a"));
		assertEquals("two", config.get("b"));
		assertEquals("5", config.get("d"));
		config.load(file("l.properties", "e=6\n"));
		assertEquals("6", config.get("e"));

		// reload reads the configuration file again, and only it
		config.reload();
		assertEquals("1", config.get("a"));
		assertNull(config.get("d"));
		assertNull(config.get("e"));

		try {
			config.add(null, "x");
			fail("a null key was added");
		} catch (KeyManagerException expected) {
		}
		try {
			config.init(new File(folder.getRoot(), "none.properties").getPath());
			fail("a missing file was loaded");
		} catch (KeyManagerException e) {
			assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
		}
	}

	@Test
	public void aSmudgedPasswordCannotBeReadBackThroughTheBlankHexMapping() throws Exception {
		ConfigImpl config = new ConfigImpl();
		config.init(file("p.properties", "a=1\n").getPath());
		// the password keys are blank, so the blank key reads the smudged value; its hex is
		// decoded through the blank mapping to FF bytes, a length of 255 past the value's end
		SmudgedBytes smudged = new SmudgedBytes("secret".getBytes());
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < smudged.contents.length; i++) {
			hex.append(String.format("%02x", smudged.contents[i] & 0xFF));
		}
		config.add("", hex.toString());
		try {
			config.get("");
			fail("the smudged value was read back");
		} catch (ArrayIndexOutOfBoundsException expected) {
		} finally {
			config.delete("");
		}
		assertNull(config.get(""));
	}

	@Test
	public void syncWithTheBlankTempSuffixDeletesTheFile() throws Exception {
		ConfigImpl config = new ConfigImpl();
		File f = file("s.properties", "a=1\n");
		config.init(f.getPath());
		// the temporary file is the file itself: it is written, deleted, then not renamed back
		try {
			config.sync();
			fail("the lost file was reported as saved");
		} catch (KeyManagerException expected) {
		}
		assertFalse(f.exists());
	}
}
