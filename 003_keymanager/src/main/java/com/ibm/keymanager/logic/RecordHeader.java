package com.ibm.keymanager.logic;

import java.util.Arrays;

/**
 * A request's record header: its type (2 bytes) and its own length (2 bytes), counting these four.
 */
class RecordHeader {

	private final byte[] header;

	RecordHeader(byte[] bytes, int offset) {
		int length = ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
		header = Arrays.copyOfRange(bytes, offset, offset + Math.max(length, 4));
	}

	int getLength() {
		return header.length;
	}

	byte[] getBytes() {
		return header;
	}
}
