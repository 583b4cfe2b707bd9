/*
 * Sends application data out through an SslConnection. Every write form ends in
 * write(byte[],int,int). That method copies bytes straight to the connection's raw output when
 * passThrough is set, and otherwise hands them to writeRecord as record type 23. flush goes
 * straight to the raw output. close nulls the connection before releasing it, so a repeated close
 * does nothing and later writes or flushes throw IOException.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.OutputStream;

final class SessionOutputStream extends OutputStream {

    private SslConnection connection;
    /**
     * Scratch buffer for write(int). That method is synchronized because concurrent callers would
     * otherwise share it.
     */
    private byte[] singleByte;

    SessionOutputStream(SslConnection conn) throws IOException {
    	singleByte = new byte[1];
        connection = conn;
    }

    public void close() throws IOException {
        SslConnection save;
        if ((save = connection) == null) {
        	return;
        }
        connection = null;
        save.release();
    }

    public void flush() throws IOException {
        SslConnection save;
        if ((save = connection) == null) {
        	throw new IOException (decodeString (""));
        }
        save.rawOutput.flush();
    }

    public synchronized void write(int b) throws IOException {
        // Keeps only the low eight bits of b, as the OutputStream.write(int) contract expects.
        singleByte[0] = (byte)b;
        write(singleByte, 0, 1);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
    	SslConnection save = connection;
        if (save == null) {
        	throw new IOException (decodeString (""));
        }
        // In pass-through mode the bytes skip record framing entirely.
        if (save.passThrough) {
                save.rawOutput.write(b, off, len);
            return;
        }
        save.writeRecord(23, b, off, len, 1);
    }

    protected void finalize() {
    }

    /**
     * XORs each char with a key picked by its position modulo 5.
     */
    private static String decodeString (String str) {
		char[] strC = str.toCharArray();
		int len = strC.length;
		int i = 0;
		do {
			int x;
			switch (i % 5) {
			case 0:
				x = 99; // c
				break;
			case 1:
				x = 9;
				break;
			case 2:
				x = 79; // O
				break;
			case 3:
				x = 120; // x
				break;
			default:
				x = 4;
				break;
			}
			strC[i] = (char)(strC[i] ^ x);
			i++;
		} while (i < len);
		return new String (strC);
	}
}
