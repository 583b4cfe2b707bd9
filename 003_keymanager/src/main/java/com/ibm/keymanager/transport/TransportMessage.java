package com.ibm.keymanager.transport;

/**
 * A message as it crosses the transport: its header and its body.
 */
public class TransportMessage {

	private final MessageHeader header;
	private final byte[] body;

	public TransportMessage(MessageHeader header, byte[] body) {
		this.header = header;
		this.body = body;
	}

	public MessageHeader getHeader() {
		return header;
	}

	public byte[] getMessageBody() {
		return body;
	}
}
