package com.ibm.keymanager.transport;

/**
 * The header of a transport frame: a version byte, a message type and a status.
 */
public class MessageHeader {

	private final byte version;
	private final short type;
	private final short status;

	public MessageHeader(byte version, short type, short status) {
		this.version = version;
		this.type = type;
		this.status = status;
	}

	public byte getVersion() {
		return version;
	}

	public short getType() {
		return type;
	}

	public short getStatus() {
		return status;
	}
}
