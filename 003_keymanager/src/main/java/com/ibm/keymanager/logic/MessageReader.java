package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;

import java.util.Arrays;

/**
 * Reads a drive's request. Its fixed part is the error code (1 byte), the world-wide name
 * (8 bytes) and the DKI (12 bytes). Then come the optional extended headers (21 00 and ten more
 * bytes, 21 FE and two more, 20 20 and thirty more), a 12-byte request id, the record header and
 * the data block.
 */
class MessageReader {

	static final int FIXED_LENGTH = 21;

	private final byte[] bytes;
	private int offset;

	MessageReader(byte[] bytes) {
		this.bytes = bytes;
	}

	ParsedMessage parse() throws KeyManagerException {
		if (bytes.length < FIXED_LENGTH) {
			throw new KeyManagerException(2, 1, "Request shorter than " + FIXED_LENGTH + " bytes");
		}
		offset = FIXED_LENGTH;
		return new ParsedMessage(bytes[0] & 0xFF, Arrays.copyOfRange(bytes, 1, 9),
				Arrays.copyOfRange(bytes, 9, FIXED_LENGTH));
	}

	/**
	 * The offset of the first byte after the fixed part, once parsed.
	 */
	int getOffset() {
		return offset;
	}
}
