package com.ibm.keymanager.transport;

import com.ibm.keymanager.KeyManagerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A connection with a drive over a socket. Each message is one frame, all numbers big-endian:
 * version (1 byte), type (2 bytes), status (2 bytes), body length (4 bytes), then the body.
 */
public class Transport {

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public Transport(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = new DataOutputStream(socket.getOutputStream());
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	/**
	 * Reads the next frame; fails with a KeyManagerException when the peer has closed the
	 * connection or the frame is malformed.
	 */
	public TransportMessage receive() throws IOException, KeyManagerException {
		try {
			MessageHeader header = new MessageHeader(in.readByte(), in.readShort(), in.readShort());
			int length = in.readInt();
			if (length < 0) {
				throw new KeyManagerException("Bad frame length " + length);
			}
			byte[] body = new byte[length];
			in.readFully(body);
			return new TransportMessage(header, body);
		} catch (EOFException e) {
			throw new KeyManagerException("Connection closed", e);
		}
	}

	public void send(TransportMessage msg) throws IOException {
		MessageHeader header = msg.getHeader();
		out.writeByte(header.getVersion());
		out.writeShort(header.getType());
		out.writeShort(header.getStatus());
		out.writeInt(msg.getMessageBody().length);
		out.write(msg.getMessageBody());
		out.flush();
	}

	public void close() throws IOException {
		socket.close();
	}
}
