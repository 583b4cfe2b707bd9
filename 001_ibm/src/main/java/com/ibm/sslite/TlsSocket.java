package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The <code>TlsSocket</code> class is a socket whose traffic is carried
 * by a TLS engine over a plain socket. The plain socket is either this
 * socket itself or an existing socket that it takes over.
 */
public class TlsSocket extends Socket {

    public static final boolean FLAG_A = false;

    public static final boolean FLAG_B = true;

    public static final int MODE_ONE = 1;

    private Socket underlying;
    private SslEngine connection;
    private boolean client;
    private boolean noSplit;
    private boolean closed = false;
    Object session;
    int savedTimeout;
    int originalTimeout;

    private void initialize(Socket socket, boolean plain,
	    SslLiteBase parms, boolean client, int port, Object sess)
    	throws IOException, AlertException {
        if (parms == null) {
            throw new AlertException(1);
        }
        this.client = client;
        this.underlying = socket;
        this.session = sess;
        noSplit = parms.noSplit;
        originalTimeout = getSoTimeout ();
        // short timeout while the engine is set up
        setSoTimeout (500); 
        savedTimeout = originalTimeout;
        connection = client ? 
        		(SslEngine)new PlainEngine (
        		this, plain, parms, !noSplit) :
        		new SplitEngine (
        		this, plain, parms, port, !noSplit);
    }

    // Either restores the original timeout or closes the plain socket
    final void closeUnderlying (boolean continuing) throws IOException {
    	if (continuing) {
    		// restore the timeout in force before the engine was set up
    		setSoTimeout (originalTimeout);
    	} else {
    		if (this == underlying) {
    			super.close();
    		} else {
    			underlying.close();
    		}
    	}
    }

    // Output stream of the plain socket beneath the TLS layer
    final OutputStream getRawOutputStream () throws IOException {
    	return this == underlying ?
    		super.getOutputStream() :
    		underlying.getOutputStream();
    }

    // Input stream of the plain socket beneath the TLS layer
    final InputStream getRawInputStream () throws IOException {
    	return this == underlying ?
    		super.getInputStream() :
    		underlying.getInputStream();
    }

	/**
	 * Creates a <code>TlsSocket</code> and connects it to the specified
	 * destination. The socket is configured using the configuration
	 * parameters provided.
	 * @param host
	 *        the host name to connect to
	 * @param port
	 *        the port to connect to
	 * @param parms
	 *        the configuration parameters used to set up the TLS
	 *        engine
	 * @param client
	 *        whether this end acts as the client
	 * @param session
	 *        an object kept with the socket and returned by
	 *        <code>getSession()</code>
	 * @throws IOException
	 *         if an I/O error occurs when creating the socket
	 *         or no parameters are given
	 * @throws TlsException
	 *         when unable to set up the TLS connection
	 */
    public TlsSocket (String host, int port, SslLiteBase parms, boolean client, Object session) throws UnknownHostException, IOException, TlsException  {
        super (host, port);
        initialize (this, false, parms, client, port, session);
    }

	/**
	 * Creates a <code>TlsSocket</code> and connects it to the specified
	 * destination. The socket is configured using the configuration
	 * parameters provided.
	 * @param address
	 *        the IP address to connect to
	 * @param port
	 *        the port to connect to
	 * @param parms
	 *        the configuration parameters used to set up the TLS
	 *        engine
	 * @param client
	 *        whether this end acts as the client
	 * @param session
	 *        an object kept with the socket and returned by
	 *        <code>getSession()</code>
	 * @throws IOException
	 *         if an I/O error occurs when creating the socket
	 *         or no parameters are given
	 * @throws TlsException
	 *         when unable to set up the TLS connection
	 */
    public TlsSocket (InetAddress address, int port, SslLiteBase parms, boolean client, Object session) throws IOException, UnknownHostException, TlsException {
        super (address, port);
        initialize (this, false, parms, client, port, session);
    }

	/**
	 * Creates a <code>TlsSocket</code> bound to the given local address and
	 * port and connects it to the specified destination. The socket is
	 * configured using the configuration parameters provided.
	 * @param host
	 *        the host name to connect to
	 * @param port
	 *        the port to connect to
	 * @param localAddress the local address the socket is bound to
	 * @param localPort the local port the socket is bound to
	 * @param parms
	 *        the configuration parameters used to set up the TLS
	 *        engine
	 * @param client
	 *        whether this end acts as the client
	 * @param session
	 *        an object kept with the socket and returned by
	 *        <code>getSession()</code>
	 * @throws IOException
	 *         if an I/O error occurs when creating the socket
	 *         or no parameters are given
	 * @throws TlsException
	 *         when unable to set up the TLS connection
	 */
    public TlsSocket (String host, int port, InetAddress localAddress, int localPort, SslLiteBase parms, boolean client, Object session) throws IOException, UnknownHostException, TlsException {
        super (host, port, localAddress, localPort);
        initialize (this, false, parms, client, port, session);
    }

	/**
	 * Creates a <code>TlsSocket</code> bound to the given local address and
	 * port and connects it to the specified destination. The socket is
	 * configured using the configuration parameters provided.
	 * @param address
	 *        the IP address to connect to
	 * @param port
	 *        the port to connect to
	 * @param localAddress the local address the socket is bound to
	 * @param localPort the local port the socket is bound to
	 * @param parms
	 *        the configuration parameters used to set up the TLS
	 *        engine
	 * @param client
	 *        whether this end acts as the client
	 * @param session
	 *        an object kept with the socket and returned by
	 *        <code>getSession()</code>
	 * @throws IOException
	 *         if an I/O error occurs when creating the socket
	 *         or no parameters are given
	 * @throws TlsException
	 *         when unable to set up the TLS connection
	 */
    public TlsSocket (InetAddress address, int port, InetAddress localAddress, int localPort, SslLiteBase parms, boolean client, Object session) throws IOException, UnknownHostException, TlsException {
        super (address, port, localAddress, localPort);
    	initialize (this, false, parms, client, port, session);
    }

	/**
	 * Creates a <code>TlsSocket</code> that takes over an existing socket.
	 * @param socket
	 * the socket which the TlsSocket will communicate over
	 * @param plain
	 * flag passed on to the TLS engine
	 * @param parms
	 *        the configuration parameters used to set up the TLS
	 *        engine
	 * @param client
	 *        whether this end acts as the client
	 * @param sess
	 *        an object kept with the socket and returned by
	 *        <code>getSession()</code>
	 * @throws IOException
	 *         if no parameters are given or an I/O error occurs
	 * @throws TlsException
	 *         when unable to set up the TLS connection
	 */
    public TlsSocket(Socket socket, boolean plain, SslLiteBase parms, boolean client, Object sess) throws IOException, TlsException {
        initialize (socket, plain, parms, client, socket.getPort(), sess);
    }

    /**
     * Passes new configuration parameters to the TLS engine.
     * @param parms
     * new configuration parameters
     * @throws IOException
     * if no parameters are specified.
     */
    public void setParameters (SslLiteBase parms) throws IOException {
        if (parms == null) {
            throw new AlertException(1);
        }

        connection.parameters.setParameters(parms);
    }

	/**
	 * Closes this TLS socket. In engine state 4 the underlying socket
	 * is closed directly, otherwise the TLS engine is told to shut down.
	 */
    public void close () throws IOException {
    	closed = true;
        // nothing more to do if the engine was never created
        if (connection == null) {
            return;
        }
        if (connection.state == 4) {
        	if (this == underlying) {
        		super.close();
        	} else {
        		underlying.close();
        	}
        } else {
            connection.abort();
        }
    }

	/**
	 * Gets an <code>OutputStream</code> for writing bytes to a
	 * TLS socket.
	 * @return an <code>OutputStream</code> for writing bytes to the
	 *         TLS socket.
	 * @throws IOException
	 * if an I/O error occurs when creating the
	 * output stream.
	 */
    public OutputStream getOutputStream() throws IOException {
        return connection.openOutputStream();
    }

	/**
	 * Gets an <code>InputStream</code> for reading bytes from the TLS
	 * socket.
	 *
	 * @return an <code>InputStream</code> for reading bytes
	 *         from this TLS socket.
	 * @throws IOException
	 * if an I/O error occurs when creating the
	 * input stream.
	 */
    public InputStream getInputStream() throws IOException {
        return connection.openInputStream();
    }

	/**
	 * Indicates if this TLS socket represents a client.
	 * @return true if this is the client end of the connection. False if
	 * this is the server end.
	 */
    public boolean isClient() {
        return client;
    }

	/**
	 * Returns the address to which the underlying socket is connected
	 * @return the remote IP address to which this socket is connected,
	 *         or <code>null</code> if the socket is not connected.
	 */
    public InetAddress getInetAddress() {
    	return this == underlying ?
        super.getInetAddress() :
    	underlying.getInetAddress();
    }

	/**
	 * Returns the local address to which the underlying socket is bound.
	 * @return the local address to which the socket is bound.
	 */
    public InetAddress getLocalAddress() {
    	return this == underlying ?
		    super.getLocalAddress() :
		    underlying.getLocalAddress();
    }

	/**
	 * Returns the remote port to which the underlying socket is connected.
	 * @return the remote port to which the socket is connected, or 0 if
	 *         the socket is not connected yet.
	 */
    public int getPort() {
    	int result = this == underlying ?
		    super.getPort() :
		    underlying.getPort();
    	return result;
    }

	/**
	 * Returns the local port to which the underlying socket is bound.
	 * @return the local port to which the socket is bound or -1 if
	 *         the socket is not bound.
	 */
    public int getLocalPort() {
    	return this == underlying ?
		    super.getLocalPort() :
		    underlying.getLocalPort();
    }

	/**
	 * Sets the read timeout of the underlying socket, in milliseconds,
	 * and records it. A timeout of zero is interpreted as an infinite
	 * timeout.
	 * @param timeout
	 * the timeout in milliseconds.
	 * @throws SocketException
	 * if there is an error in the underlying protocol, such as a TCP error.
	 */
    public synchronized void setSoTimeout(int timeout)throws SocketException {
    	if (this == underlying) {
			super.setSoTimeout (timeout);
    	} else {
        	underlying.setSoTimeout (timeout);
    	}
		savedTimeout = timeout;
    }

	/**
	 * Retrieves setting for the underlying socket timeout option. 0 returns
	 * implies that the option is disabled (i.e. timeout of infinity).
	 * @return the timeout value in milliseconds
	 * @throws SocketException
	 * if there is an error in the underlying protocol, such as a TCP error.
	 */
    public synchronized int getSoTimeout() throws SocketException {
    	return this == underlying ?
		    super.getSoTimeout() :
		    underlying.getSoTimeout();
    }

	/**
	 * Sets SO_LINGER on the underlying socket.
	 * @param on
	 * whether or not to linger on
	 * @param timeout
	 * how long to linger for, if on is true
	 * @throws SocketException
	 * if there is an error in the underlying protocol, such as a TCP error.
	 */
	public void setSoLinger(boolean on, int timeout) throws SocketException {
    	if (this == underlying) {
			super.setSoLinger (on, timeout);
    	} else {
        	underlying.setSoLinger (on, timeout);
    	}
	}

	/**
	 * Returns setting for SO_LINGER. -1 returns implies that the
	 * option is disabled. The setting only affects socket close.
	 * @return the setting for SO_LINGER.
	 * @throws SocketException if there is an error in
	 *         the underlying protocol, such as a TCP error.
	 * @see Socket#setSoLinger
	 */
	public int getSoLinger() throws SocketException {
    	return this == underlying ?
		    super.getSoLinger() :
		    underlying.getSoLinger();
	}

	/**
	 * Enable/disable TCP_NODELAY (Nagle's algorithm) on the underlying
	 * socket.
	 *
	 * @param on set to true for TCP_NODELAY, false to allow Nagle to work.
	 * @exception SocketException if there is an error in the underlying
	 *	protocol, such as a TCP error.
	 */
	public void setTcpNoDelay(boolean on) throws SocketException {
    	if (this == underlying) {
			super.setTcpNoDelay (on);
    	} else {
        	underlying.setTcpNoDelay (on);
    	}
	}

	/**
	 * Returns setting for TCP_NODELAY.
	 * @return true if TCP_NODELAY is enabled.
	 * @throws SocketException if there is an error in the underlying
	 *	protocol, such as a TCP error.
	 */
	public boolean getTcpNoDelay() throws SocketException {
    	return this == underlying ?
		    super.getTcpNoDelay() :
		    underlying.getTcpNoDelay();
	}

	/**
	 * Converts this socket to a string built around the string
	 * of the underlying socket.
	 * @return a printable representation of this socket
	 */
	public String toString() {
		String s = decodeString ("");
		StringBuffer sb = new StringBuffer (s);
		sb.append(this == underlying ?
		super.toString() :
		underlying.toString());
		sb.append("");
		return sb.toString();
	}

	/** Returns the cipher information of the TLS engine.
	* @return the <code>CipherInfo</code> of the connection.
	*/
    public CipherInfo getSecurityInfo () {
    	return connection.getCipherInfo ();
    }

	/** Returns the name of the cipher suite in use, taken from the
	* cipher information. In engine state 4 a fixed string is returned.
	* @return the cipher suite name.
	*/
    public String getCipherSuiteName () {
    	return connection.state == 4 ?
    			decodeString ("") :
    			SslLiteBase.decodeString (connection.getCipherInfo().suiteName);
    }

	/** Returns a fixed string.
	* @return the fixed string.
	*/
    public String getFixedString () {
    	return decodeString ("");
    }

	/** Returns the outgoing certificate of the cipher information.
	* In engine state 4 it returns <code>null</code>.
	* @return the certificate or <code>null</code>.
	*/
    public CertEntry getAppOutputStream () {
    	return connection.state == 4 ? null : connection.getCipherInfo().outCert;
    }

	/** Returns the incoming certificate of the cipher information.
	* In engine state 4 it returns <code>null</code>.
	* @return the certificate or <code>null</code>.
	*/
    public CertEntry getAppInputStream () {
    	return connection.state == 4 ? null : connection.getCipherInfo().inCert;
    }

	/** Returns the session object passed in when this socket was created.
	* @return The session object, which may be <code>null</code>.
	*/
    public Object getSession () {
    	return session;
    }

	/** Sets options affecting the TLS connection. Only bit 1 may be set,
	* and not when the engine has its options fixed.
	* @exception AlertException if other bits are set, or bit 1 is set
	* while the options are fixed.
	* @param options A bitmap defining the new TLS options in force.
	*/
    public void setOptions (int options) {
    	if ((options & ~1) != 0 || connection.optionsFixed && (options & 1) != 0) {
    	throw new AlertException(1);
    }

    	connection.options = options;
    }

	/** Gets the current setting of the connection options.
	* @return A bitmap defining the TLS options currently in force.
	*/
    public int getOptions () {
    	return connection.options;
    }

	/**
	 * Gets value of the receive buffer size on the underlying TCP/IP socket
	 *
	 * @return the current buffer size for receiving data
	 * @exception SocketException if there is an error in the
	 *		underlying protocol, such as a TCP error.
	 */
	public int getReceiveBufferSize() throws SocketException {
		return this == underlying ? super.getReceiveBufferSize ():
			underlying.getReceiveBufferSize ();
	}

	/**
	 * Gets value of the send buffer size on the underlying TCP/IP socket
	 *
	 * @return the current buffer size for sending data
	 * @exception SocketException if there is an error in the
	 *		underlying protocol, such as a TCP error.
	 */
	public int getSendBufferSize() throws SocketException {
		return this == underlying ? super.getSendBufferSize ():
			underlying.getSendBufferSize ();
	}

	/**
	 * Sets the receive buffer size of the underlying TCP/IP socket.
	 *
	 * @param size the size to use in bytes.
	*/
	public void setReceiveBufferSize(int size) throws SocketException {
		if (this == underlying) {
			super.setReceiveBufferSize (size);
		} else {
			underlying.setReceiveBufferSize (size);
		}
	}

	/**
	 * Sets the send buffer size of the underlying TCP/IP socket.
	 *
	 * @param size the size to use in bytes.
	*/
	public void setSendBufferSize(int size) throws SocketException {
		if (this == underlying) {
			super.setSendBufferSize (size);
		} else {
			underlying.setSendBufferSize (size);
		}
	}

	private static String decodeString (String str) {
		char[] strC = str.toCharArray();
		int len = strC.length;
		int i = 0;
		do {
			int x;
			switch (i % 5) {
			case 0:
				x = 53; // 5
				break;
			case 1:
				x = 60; // <
				break;
			case 2:
				x = 98; // b
				break;
			case 3:
				x = 4;
				break;
			default:
				x = 47; // /
				break;
			}
			strC[i] = (char)(strC[i] ^ x);
			i++;
		} while (i < len);
		return new String (strC);
	}
}
