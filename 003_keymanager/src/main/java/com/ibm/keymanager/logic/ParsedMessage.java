package com.ibm.keymanager.logic;

/**
 * The fixed part of a drive's request: its error code, world-wide name and key identifier (DKI).
 */
class ParsedMessage {

	private final int errorCode;
	private final byte[] wwName;
	private final byte[] dki;

	ParsedMessage(int errorCode, byte[] wwName, byte[] dki) {
		this.errorCode = errorCode;
		this.wwName = wwName;
		this.dki = dki;
	}

	int getErrorCode() {
		return errorCode;
	}

	byte[] getWwName() {
		return wwName;
	}

	byte[] getDki() {
		return dki;
	}
}
