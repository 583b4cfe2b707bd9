/*
 * Runs the whole key server on a background thread, with a configuration that sets only an audit
 * file. The test sends one framed drive request over a socket, then checks the framed status reply
 * and the audit log. Because no keystore is configured, the crypto module cannot start, and the
 * server answers with a status that echoes parts of the request.
 */
package com.ibm.keymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyManagerServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A request: error code 0, world-wide name, DKI, request id, record header, data block. */
	public static byte[] request() throws Exception {
		// The request is a 1-byte error code, an 8-byte name, a 12-byte DKI, a 12-byte request id,
		// a 4-byte record header of type 1 and length 4, then a data block of length 3 holding
		// "abc", 42 bytes in all.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write("WWNAME01".getBytes("US-ASCII"));
		b.write("DKI000000001".getBytes("US-ASCII"));
		b.write(new byte[12]);
		b.write(new byte[] {0, 1, 0, 4});
		b.write(new byte[] {0, 3, 'a', 'b', 'c'});
		return b.toByteArray();
	}

	public static void send(Socket s, byte[] body) throws Exception {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeByte(1);
		out.writeShort(1);
		out.writeShort(0);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	@Test
	public void answersARequestWithAStatusWhenTheCryptoModuleCannotStart() throws Exception {
		File conf = folder.newFile("server.properties");
		File audit = new File(folder.getRoot(), "audit.log");
		FileWriter w = new FileWriter(conf);
		w.write("audit.file=" + audit.getPath().replace('\\', '/') + "\n");
		w.close();
		// Binding port 0 yields a free port number, which is released so that the server can bind
		// it.
		ServerSocket probe = new ServerSocket(0);
		final String port = String.valueOf(probe.getLocalPort());
		probe.close();
		final String[] args = {"-conf", conf.getPath(), "-port", port};
		Thread server = new Thread() {
			public void run() {
				try {
					KeyManagerServer.main(args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();

		Socket s = null;
		// Retries up to 100 times, 100 ms apart, while the server thread starts listening.
		for (int i = 0; s == null && i < 100; i++) {
			try {
				s = new Socket("127.0.0.1", Integer.parseInt(port));
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		// The read timeout makes the test fail instead of hanging if no reply arrives.
		s.setSoTimeout(10000);
		byte[] req = request();
		send(s, req);
		DataInputStream in = new DataInputStream(s.getInputStream());
		assertEquals(1, in.readByte());
		assertEquals(1, in.readShort());
		assertEquals(0, in.readShort());
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		s.close();

		// FE 70 05, mode EE, alert 0F, then the request's name, DKI, record header and data block
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(new byte[] {(byte) 0xFE, 0x70, 0x05, (byte) 0xEE, 0x0F});
		// Request bytes 1 to 20 are the name and DKI, and bytes 33 to 41 are the record header and
		// data block; the error code and the request id are not echoed.
		expected.write(req, 1, 20);
		expected.write(req, 33, 9);
		assertArrayEquals(expected.toByteArray(), body);
		// the connection was audited, and so was the failed request
		assertEquals(2, new String(java.nio.file.Files.readAllBytes(audit.toPath())).split("\n").length);
	}
}
