/*
 * Checks how a KeyPacket is parsed from a byte array and a start index. A bad start or a negative
 * index gives KeyManagerException, and a well-formed start gets as far as a NumberFormatException.
 */
package com.ibm.keymanager.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.keymanager.KeyManagerException;

import org.junit.Test;

public class KeyPacketTest {

	@Test
	public void parsingRejectsABadStartAndThenStopsAtTheBlankLengthLiteral() throws Exception {
		byte[] packet = new byte[32];
		packet[0] = 2;
		packet[3] = 32;
		// A three-byte array, and a four-byte one whose second byte is 1 where the accepted packet
		// has 0; both give the logic component's major code with minor 1.
		for (byte[] bad : new byte[][] {new byte[3], new byte[] {2, 1, 0, 32}}) {
			try {
				new KeyPacket(bad, 0);
				fail("a packet without its start was accepted");
			} catch (KeyManagerException e) {
				assertEquals(KeyManagerException.LOGIC_COMPONENT_ERR, e.getMajor());
				assertEquals(1, e.getMinor());
			}
		}
		try {
			new KeyPacket(packet, -1);
			fail("a negative index was accepted");
		} catch (KeyManagerException expected) {
		}
		// the length is added to a blank literal, which is no number: no packet can be parsed
		try {
			new KeyPacket(packet, 0);
			fail("the blank length literal was parsed");
		} catch (NumberFormatException expected) {
		}
	}
}
