/*
 * Builds a drive table from a configuration read from an empty properties file. It checks that
 * creating an entry fails, that nothing is then found under the same DKI, and that the entry
 * constructor refuses a null configuration or a null audit.
 */
package com.ibm.keymanager.drivetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.Settings;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.ConfigImpl;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriveTableEntryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theBlankEntryClassNameCannotBeLoaded() throws Exception {
		File f = folder.newFile("d.properties");
		ConfigImpl config = new ConfigImpl();
		config.init(f.getPath());
		DriveTable table = new Settings(config).getDriveTable();
		try {
			table.createDriveEntry("WWNAME01".getBytes(), "DKI000000001".getBytes(), null);
			fail("an entry was built");
		} catch (KeyManagerException e) {
			// The expected text is what toString gives for a ClassNotFoundException whose message
			// is empty: the class name, a colon and a space.
			assertEquals(ClassNotFoundException.class.getName() + ": ", e.getMessage());
		}
		assertEquals(null, table.fetchDriveEntry("DKI000000001".getBytes(), null));
		for (Object[] args : new Object[][] {{null, Audit.getInstance()}, {config, null}}) {
			try {
				new DriveTableEntry((ConfigImpl) args[0], (Audit) args[1]);
				fail("an entry was built without its configuration or audit");
			} catch (KeyManagerException e) {
				assertEquals("", e.getMessage());
			}
		}
	}
}
