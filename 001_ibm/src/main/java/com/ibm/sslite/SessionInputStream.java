/*
 * Exposes the application data of an SslConnection as an InputStream. Every read form ends in
 * read(byte[],int,int), which passes the request to the connection's read, and available forwards
 * in the same way. close clears the shared connection reference before releasing it. A second
 * close therefore returns at once, and any later read or available call throws IOException.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;

// Input stream that reads application data through a TLS connection

final class SessionInputStream extends InputStream {

    /**
     * Set to null by close. Each method copies it into a local first, so the null check and the
     * call use the same reference.
     */
    private SslConnection connection;
    /**
     * One-byte scratch buffer for read(). That method is synchronized because concurrent callers
     * would share this buffer.
     */
    private byte[] singleByte;

    SessionInputStream(SslConnection conn) throws IOException {
        connection = conn;
        singleByte = new byte[1];
    }

    public void close() throws IOException {
        SslConnection save;
        if ((save = connection) == null) {
        	return;
        }
        connection = null;
        save.release();
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public synchronized int read() throws IOException {
        if (read(singleByte, 0, 1) == -1) {
            return -1;
        }
        // Masks to 0..255, so a byte of 0xFF returns 255 rather than -1, which is reserved for end
        // of stream.
        return (int)singleByte[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        SslConnection save;
        if ((save = connection) == null) {
            throw new IOException (decodeString (""));
        }
        return save.read(b, off, len);
    }

    public int available() throws IOException {
        SslConnection save;
        if ((save = connection) == null) {
            throw new IOException (decodeString (""));
        }return save.available();
    }

    public synchronized long skip(long n) throws IOException {
        long i;
        // Skips by reading single bytes and stops early at end of stream. For example, n=5 with 3
        // bytes left returns 3.
        for (i = 0; i < n && read() >= 0; i++) {
        }
        return i;
    }

    protected void finalize() {
    }

    /**
     * XORs each char with a key chosen by its position modulo 5, so the key pattern repeats every
     * five characters.
     */
    private static String decodeString (String str) {
		char[] strC = str.toCharArray();
		int len = strC.length;
		int i = 0;
		do {
			int x;
			switch (i % 5) {
			case 0:
				x = 104; // h
				break;
			case 1:
				x = 116; // t
				break;
			case 2:
				x = 122; // z
				break;
			case 3:
				x = 75; // K
				break;
			default:
				x = 11;
				break;
			}
			strC[i] = (char)(strC[i] ^ x);
			i++;
		} while (i < len);
		return new String (strC);
	}

}
