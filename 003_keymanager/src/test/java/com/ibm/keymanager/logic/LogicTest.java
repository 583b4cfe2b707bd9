/*
 * Exercises Logic's static conversions and one request over a socket. A PKCS12 keystore and a
 * properties file naming it are written to a temporary folder, a Logic is built on the server side
 * of a loopback pair, and a request is sent to it. The conversion tests cover hex strings,
 * fixed-size big-endian numbers, alias and DKI forms and alias validation, with null, odd-length,
 * oversized and non-printable input.
 */
package com.ibm.keymanager.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.KeyManagerServerTest;
import com.ibm.keymanager.Settings;
import com.ibm.keymanager.config.ConfigImpl;
import com.ibm.keymanager.transport.Transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogicTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void withTheCryptoModuleUpTheBlankCharsetClosesTheConnectionUnanswered() throws Exception {
		File keystore = folder.newFile("keys.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty keystore, so the file stored next is a valid PKCS12
		// store with no entries, protected by the password the configuration names.
		ks.load(null, null);
		FileOutputStream out = new FileOutputStream(keystore);
		ks.store(out, "secret".toCharArray());
		out.close();
		File conf = folder.newFile("server.properties");
		FileWriter w = new FileWriter(conf);
		// Backslashes become slashes because a properties file treats a backslash as an escape,
		// which would mangle a Windows path.
		w.write("keystore.file=" + keystore.getPath().replace('\\', '/') + "\nkeystore.type=PKCS12\nkeystore.password=secret\n");
		w.close();
		ConfigImpl config = new ConfigImpl();
		config.init(conf.getPath());
		try {
			// Port 0 lets the system pick a free port; the client connects before accept, so
			// accept returns the queued connection at once.
			ServerSocket server = new ServerSocket(0);
			Socket client = new Socket("127.0.0.1", server.getLocalPort());
			Logic logic = new Logic(new Transport(server.accept()), new Settings(config));
			server.close();
			assertTrue(logic.crypto != null);

			KeyManagerServerTest.send(client, KeyManagerServerTest.request());
			logic.run();
			// the world-wide name is read with a blank charset name: an IOException, so the
			// connection is closed without an answer
			client.setSoTimeout(10000);
			// A read of -1 means the server side closed the stream; the ten-second timeout keeps
			// the test from hanging if it never does.
			assertEquals(-1, client.getInputStream().read());
			client.close();
		} finally {
			config.delete("keystore.file");
			config.delete("keystore.type");
			config.delete("keystore.password");
		}
	}

	@Test
	public void conversionsWithTheBlankHexMapping() throws Exception {
		// every character maps to -1 in the blank mapping, so every byte is FF
		assertArrayEquals(new byte[] {-1, -1}, Logic.hexStringToByteArray("0a1b"));
		// Null gives an empty array, while an odd length is refused because each byte needs two
		// hex digits.
		assertArrayEquals(new byte[0], Logic.hexStringToByteArray(null));
		try {
			Logic.hexStringToByteArray("abc");
			fail("an odd-length hex string was accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("", Logic.byteArrayToHexString(new byte[0]));
		assertEquals(null, Logic.byteArrayToHexString(null));
		try {
			Logic.byteArrayToHexString(new byte[] {1});
			fail("a byte was mapped through the blank mapping");
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void numbersToFixedSizeByteArrays() throws Exception {
		// The value is written big-endian and left-padded with zeros: 0x123 in four bytes is 00 00
		// 01 23.
		assertArrayEquals(new byte[] {0, 0, 0x01, 0x23}, Logic.IntToByteArray(0x123, 4));
		assertArrayEquals(new byte[] {0, 0, 0x0a, (byte) 0xbc, (byte) 0xde}, Logic.LongToByteArray(0xabcdeL, 5));
		try {
			// 0x12345 needs three bytes, so two is too few; the error carries major 2 and minor
			// 99.
			Logic.IntToByteArray(0x12345, 2);
			fail("a value too large for its size was accepted");
		} catch (KeyManagerException e) {
			assertEquals(2, e.getMajor());
			assertEquals(99, e.getMinor());
		}
		try {
			Logic.LongToByteArray(0x123456L, 2);
			fail("a value too large for its size was accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void aliasesAndDkis() throws Exception {
		// the charset name is blank, so the platform's default charset is used instead
		assertArrayEquals("         ABC".getBytes(), Logic.formatShortDKI("ABC"));
		assertArrayEquals("ABCDEFGHIJKL".getBytes(), Logic.convertAliasToDki("ABCDEFGHIJKL"));
		try {
			Logic.formatShortDKI(null);
			fail("a null alias was accepted");
		} catch (KeyManagerException expected) {
		}

		// a long alias: three characters, then the hex sequence; with the blank charset name
		// the first three bytes stay zero
		assertEquals(BigInteger.valueOf(0x1f), Logic.getDKIhighWaterMark("ABC00000000000000001f"));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x1f},
				Logic.convertAliasToDki("ABC00000000000000001f"));
		try {
			Logic.getDKIhighWaterMark("ABCxyz");
			fail("a sequence that is not hex was accepted");
		} catch (KeyManagerException expected) {
		}

		assertEquals("ABC", Logic.convertDkiToAlias("         ABC".getBytes()));
		try {
			Logic.convertDkiToAlias(new byte[11]);
			fail("a DKI of 11 bytes was accepted");
		} catch (KeyManagerException expected) {
		}
		try {
			// not printable: the rest is mapped through the blank hex mapping
			Logic.convertDkiToAlias(new byte[] {'A', 'B', 'C', 0, 0, 0, 0, 0, 0, 0, 0, 1});
			fail("bytes were mapped through the blank mapping");
		} catch (StringIndexOutOfBoundsException expected) {
		}

		// the expected prefix of a generated alias is blank, so no 21-character alias passes
		assertFalse(Logic.validateDKiAlias("ABC00000000000000001f"));
		// Aliases of three and fourteen characters are accepted; only the 21-character form is
		// refused here.
		assertTrue(Logic.validateDKiAlias("ABC"));
		assertTrue(Logic.validateDKiAlias("ABCDEFGHIJKLMN"));
	}
}
