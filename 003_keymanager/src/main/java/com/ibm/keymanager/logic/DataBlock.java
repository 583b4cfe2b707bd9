package com.ibm.keymanager.logic;

import java.util.Arrays;

/**
 * A request's data block: the length of its data (2 bytes), then the data.
 */
class DataBlock {

	private final byte[] block;

	DataBlock(byte[] bytes, int offset) {
		int length = ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
		block = Arrays.copyOfRange(bytes, offset, offset + 2 + length);
	}

	byte[] getBytes() {
		return block;
	}
}
