package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;

import java.io.ByteArrayOutputStream;

/**
 * The status response to a request: the response type bytes, the mode and the alert, then the
 * request's world-wide name, DKI, record header and data block, echoed.
 */
class StatusResponse {

	private final byte[] bytes;

	StatusResponse(ParsedMessage parsed, RecordHeader header, DataBlock db, byte type, byte subtype,
			byte version, byte mode, byte alert, CryptoHandler crypto) throws KeyManagerException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(type);
		out.write(subtype);
		out.write(version);
		out.write(mode);
		out.write(alert);
		out.write(parsed.getWwName(), 0, parsed.getWwName().length);
		out.write(parsed.getDki(), 0, parsed.getDki().length);
		out.write(header.getBytes(), 0, header.getLength());
		out.write(db.getBytes(), 0, db.getBytes().length);
		bytes = out.toByteArray();
	}

	byte[] toBytes() {
		return bytes;
	}
}
