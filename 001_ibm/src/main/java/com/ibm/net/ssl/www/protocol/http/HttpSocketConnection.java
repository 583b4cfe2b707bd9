/*
 * Holds a plain socket with a buffered, autoflushing PrintStream for output and a buffered input
 * stream. connect closes any socket already open before creating a new one through the overridable
 * createSocket, and close releases the socket and both streams. The static initializer reads the
 * character encoding from a system property via SystemPropertyAction, checks it with
 * checkEncoding, and replaces it with a fixed name when it is missing, fails the check, or throws.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.Arrays;

public class HttpSocketConnection
{

    /**
     * Closing first means calling connect again replaces the old socket instead of leaking it. An
     * unsupported encoding is turned into InternalError because the encoding was already checked
     * at class load.
     */
    public void connect(String host, int port)
        throws IOException, UnknownHostException
    {
        if(socket != null)
            close();
        socket = createSocket(host, port);
        try {
	    if (System.getProperty(decodeString("")).compareTo(decodeString("")) >= 0) {
		output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), true, encoding);
	    } else {
		output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), true);
	    }
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(encoding + decodeString(""));
        }
        input = new BufferedInputStream(socket.getInputStream());
    }

    protected Socket createSocket(String host, int port)
        throws IOException, UnknownHostException
    {
        return new Socket(host, port);
    }

    protected InetAddress getLocalAddress()
        throws IOException
    {
        if(socket == null)
            throw new IOException(decodeString(""));
        else
            return socket.getLocalAddress();
    }

    /**
     * Fields are nulled after closing so isConnected reports false and a second close returns
     * early.
     */
    public void close()
        throws IOException
    {
        if(!isConnected())
        {
            return;
        } else
        {
            socket.close();
            socket = null;
            input = null;
            output = null;
            return;
        }
    }

    public boolean isConnected()
    {
        return socket != null;
    }

    public HttpSocketConnection(String host, int port)
        throws IOException
    {
        super();
        socket = null;
        connect(host, port);
    }

    public HttpSocketConnection()
    {
        super();
        socket = null;
    }

    protected static int proxyPort=-1;

    protected static int proxyTimeout=-1;

    protected Socket socket;

    public PrintStream output;

    public InputStream input;

    protected static String encoding;


    /**
     * An encoding that fails the check, or whose check throws, is replaced by a fixed name, so
     * connect always gets a non-null encoding.
     */
    static 
    {
        proxyPort = -1;
        proxyTimeout = -1;
        String s = (String)AccessController.doPrivileged(new SystemPropertyAction());
        encoding = s != null ? s : decodeString("");
        try {
	    if (!checkEncoding(encoding)) {
		encoding = decodeString("");
	    }
        } catch (Exception exception) {
		encoding = decodeString("");
        }
    }

    // Checks that the encoding turns a sample string into the expected bytes
    private static boolean checkEncoding(String name) throws Exception
    {
	// The encoder for the named encoding must produce exactly the expected byte array for the
	// sample string.
	String sample = decodeString("");
	byte expected[] = {};
	return Arrays.equals(CharToByteConverter.forName(name).encode(sample.toCharArray()),expected);
    }

    /**
     * XORs each character with one of five fixed keys chosen by index modulo 5, and runs at least
     * once when the input has length one or less.
     */
    private static String decodeString(String s) {
        char chars[] = s.toCharArray();
        int length = chars.length;
        boolean single = (length <= 1);
        for(int index = 0;single || index < length;index++)
        {
            single = false;
            int key;
            switch(index % 5)
            {
            case 0:
                key = 21;
                break;

            case 1:
                key = 59;
                break;

            case 2:
                key = 44;
                break;

            case 3:
                key = 24;
                break;

            default:
                key = 33;
                break;
            }
            chars[index] ^= key;
        }

        return new String(chars);
    }

}
