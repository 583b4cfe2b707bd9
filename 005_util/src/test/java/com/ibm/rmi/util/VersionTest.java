/*
 * Checks Version's output: main prints the version line, checkVersions stays silent on the running
 * JDK and refuses a 1.3 one, and logVersions writes trace lines only while trace logging is on.
 * Standard output and error are both captured, and the java.version property and the trace switch
 * are reset after each test.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.ras.ORBRas;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class VersionTest {

    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final String javaVersion = System.getProperty("java.version");
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(captured, true));
        System.setErr(new PrintStream(captured, true));
    }

    @After
    public void restore() {
        System.setOut(out);
        System.setErr(err);
        // java.version is put back because checkVersionsRejectsAn13Jdk overwrites it, which would
        // affect later tests in the same JVM.
        System.setProperty("java.version", javaVersion);
        ORBRas.isTrcLogging = false;
    }

    @Test
    public void mainPrintsTheVersion() {
        Version.main(new String[0]);
        assertEquals(Version.MAIN + System.lineSeparator(), captured.toString());
        assertTrue(Version.MAIN.endsWith(" version 14:2"));
    }

    @Test
    public void checkVersionsPassesOnThisJdk() {
        Version.checkVersions();
        assertEquals("", captured.toString());
    }

    @Test
    public void checkVersionsRejectsAn13Jdk() {
        System.setProperty("java.version", "1.3.1_20");
        // Trace logging is switched on so the exception's trace line appears in the captured
        // output.
        ORBRas.isTrcLogging = true;
        try {
            Version.checkVersions();
            fail("a 1.3 JDK was accepted");
        } catch (INITIALIZE e) {
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
            // The refusal is a CORBA INITIALIZE marked COMPLETED_NO, carrying the fixed minor code
            // checked here.
            assertEquals(0x4942F505, e.minor);
        }
        String[] lines = captured.toString().split(System.lineSeparator());
        // The message is printed first, then the trace line with type 4104, the class, the method
        // and the exception.
        assertEquals("Cannot use a 1.4.x ORB with a 1.3.x JDK", lines[0]);
        assertEquals("4104 com.ibm.rmi.util.Version checkVersions:163 "
                + "java.lang.Exception: Cannot use a 1.4.x ORB with a 1.3.x JDK", lines[1]);
    }

    @Test
    public void logVersionsTracesOnlyWhenTraceLoggingIsOn() {
        Version.logVersions();
        assertEquals("", captured.toString());

        ORBRas.isTrcLogging = true;
        Version.logVersions();
        String[] lines = captured.toString().split(System.lineSeparator());
        assertEquals(2, lines.length);
        assertEquals("8208 com.ibm.rmi.util.Version logVersions:124 " + Version.FULL, lines[0]);
        assertTrue(lines[1].startsWith("8208 com.ibm.rmi.util.Version logVersions:128 "));
    }
}
