package com.ibm.keymanager.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The option patterns and the usage text are hidden strings, left blank. */
public class EKMDataParserTest {

    private static final String NL = System.lineSeparator();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
    public void aFileThatDoesNotExistIsReportedBeforeTheUsage() {
        // only a blank argument matches the blank file option, and only a blank value its value pattern
        EKMDataParser.main(new String[] {"", ""});
        assertEquals(NL + NL + NL + NL, captured.toString());
    }

    @Test
    public void aFileNameIsRejectedAsAValue() throws Exception {
        File xml = folder.newFile("data.xml");
        FileWriter w = new FileWriter(xml);
        w.write("<records><record><name>n1</name><status>active</status></record></records>");
        w.close();

        EKMDataParser.main(new String[] {"", xml.getPath()});
        assertEquals(xml.getPath() + NL + NL + NL + NL, captured.toString());

        // the record tag is blank, so no element of the file is a record
        assertTrue(EKMDataParser.parseRecords(xml.getPath(), "name", "n1").isEmpty());
    }
}
