package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ibm.sslite.CipherInfo;
import com.ibm.sslite.TlsException;
import com.ibm.sslite.TlsSocket;

////////////////////////////////////////////////////////////////////////////
//  SSL socket that wraps a plain socket and forwards its calls to the    //
//  SSL engine once that engine has been created.                         //
////////////////////////////////////////////////////////////////////////////
final class SslSocketWrapper extends SSLSocket {

    ////////////////////////////////////////////////////////////////////////////
    //  Handshake failure messages, indexed by alert number minus one.        //
    ////////////////////////////////////////////////////////////////////////////
    static final String[] alertMessages = {
            null, null, null, null,
            null, null, null, null, null,
            decodeString(""),
            null, null, null,
            null, null, null, null, null, null,
            decodeString(""),
            decodeString(""),
            decodeString(""),
            null, null, null,
            null, null, null, null,
            decodeString(""),
            null, null, null,
            null, null, null, null,
            null, null,
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            null, null, null, null,
            null, null, null, null,
            decodeString(""),
            null, null, null, null,
            null, null, null, null, null,
            decodeString(""),
            decodeString(""),
            null, null, null,
            null, null, null,
            null, null,
            decodeString(""),
            null, null, null, null,
            null, null, null, null,
            null,
            decodeString("")
            };
    static final byte MODE_NONE = 0;
    static final byte MODE_CLIENT = 1;
    static final byte MODE_SERVER = 2;
    ////////////////////////////////////////////////////////////////////////////
    //  Handshake mode, one of the MODE_ constants.                           //
    ////////////////////////////////////////////////////////////////////////////
    private byte mode;
    ////////////////////////////////////////////////////////////////////////////
    //  The SSL engine.  It is created lazily, so that calls to the           //
    //  SSLSocket.setX methods made before the handshake still take effect.   //
    ////////////////////////////////////////////////////////////////////////////
    TlsSocket engine;
    ////////////////////////////////////////////////////////////////////////////
    //  The underlying socket used for communication with the peer.           //
    ////////////////////////////////////////////////////////////////////////////
    Socket socket;
    ////////////////////////////////////////////////////////////////////////////
    //  The SSL configuration shared with the engine.                         //
    ////////////////////////////////////////////////////////////////////////////
    private JsseSslEngine config;
    ////////////////////////////////////////////////////////////////////////////
    //  The session of the last completed handshake.  It is null until a      //
    //  handshake has completed.                                              //
    ////////////////////////////////////////////////////////////////////////////
    SslSessionState session;
    ////////////////////////////////////////////////////////////////////////////
    //  The input stream handed out to the application, created on first use.//
    ////////////////////////////////////////////////////////////////////////////
    private InputStream inputStream;
    ////////////////////////////////////////////////////////////////////////////
    //  The output stream handed out to the application, created on first use.//
    ////////////////////////////////////////////////////////////////////////////
    private OutputStream outputStream;
    ////////////////////////////////////////////////////////////////////////////
    //  The handshake listeners registered with that socket. It may be null   //
    //  if there is no registered listener.                                   //
    ////////////////////////////////////////////////////////////////////////////
    private Vector handshakeListeners;
    ////////////////////////////////////////////////////////////////////////////
    //  True if the SSL engine must run in client mode, false for server      //
    //  mode.  It can be changed by setUseClientMode until the engine exists. //
    ////////////////////////////////////////////////////////////////////////////
    boolean useClientMode = true;
    ////////////////////////////////////////////////////////////////////////////
    //  Boolean value set to true to enable the creation of a new session;    //
    //  otherwise set to false.                                               //
    ////////////////////////////////////////////////////////////////////////////
    boolean enableSessionCreation = true;
    ////////////////////////////////////////////////////////////////////////////
    //  True if this object owns the underlying socket, false otherwise.      //
    ////////////////////////////////////////////////////////////////////////////
    boolean ownsSocket = true;

    ////////////////////////////////////////////////////////////////////////////
    //  Wraps an existing socket with the given client mode and session       //
    //  creation settings.                                                    //
    ////////////////////////////////////////////////////////////////////////////
    SslSocketWrapper(Socket xSocket, JsseSslEngine sslCfg, boolean xUseClientMode, boolean xEnableSessionCreation) throws IOException {
        socket = xSocket;
        config = sslCfg;
        engine = null;
        inputStream = null;
        outputStream = null;
        handshakeListeners = null;
        useClientMode = xUseClientMode;
        enableSessionCreation = xEnableSessionCreation;
    }

    boolean finishHandshake(CipherInfo suite) {
        if (session == null || session.cipherSuite != suite)
            session = (useClientMode ? config.clientContext : config.serverContext).getSession(suite, config);
        ////////////////////////////////////////////////////////////////////////
        //  Notify that the handshake is completed.                           //
        ////////////////////////////////////////////////////////////////////////
        {
            int count = (handshakeListeners != null) ? handshakeListeners.size() : 0;
            if (count > 0) {
                HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
                for (int i = 0; true; ++i) {
                    ((HandshakeCompletedListener) handshakeListeners.elementAt(i)).handshakeCompleted(event);
                    if ((i + 1) >= count) {
                        break;
                    }
                }
            }
        }
        return true;
    }

    SslSocketWrapper(String host, int port, JsseSslEngine sslCfg) throws IOException, UnknownHostException {
        socket = new Socket(host, port);
        config = sslCfg;
        engine = null;
        inputStream = null;
        outputStream = null;
        handshakeListeners = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Layers over an already created socket.  Depending on a system         //
    //  property, a socket that is not connected is rejected.                 //
    ////////////////////////////////////////////////////////////////////////////
    SslSocketWrapper(Socket xSocket, String host, int port, JsseSslEngine sslCfg, boolean ownsSk) throws IOException {
        if ((System.getProperty(decodeString(
                "")).compareTo(decodeString(
                "")) >= 0)
                && !xSocket.isConnected())
            throw new SocketException(decodeString(
                    ""));
        socket = xSocket;
        config = sslCfg;
        engine = null;
        inputStream = null;
        outputStream = null;
        handshakeListeners = null;
        ownsSocket = ownsSk;
    }

    SslSocketWrapper(String xHost, int xPort, InetAddress xLocalAddress, int xLocalPort, JsseSslEngine sslCfg) throws IOException, UnknownHostException {
        socket = new Socket(xHost, xPort, xLocalAddress, xLocalPort);
        config = sslCfg;
        engine = null;
        inputStream = null;
        outputStream = null;
        handshakeListeners = null;
    }

    SslSocketWrapper(InetAddress host, int port, JsseSslEngine sslCfg) throws IOException, UnknownHostException {
        socket = new Socket(host, port);
        config = sslCfg;
        engine = null;
        inputStream = null;
        outputStream = null;
        handshakeListeners = null;
    }

    SslSocketWrapper(InetAddress xAddress, int xPort, InetAddress xLocalAddress, int xLocalPort, JsseSslEngine sslCfg) throws IOException, UnknownHostException {
        socket = new Socket(xAddress, xPort, xLocalAddress, xLocalPort);
        config = sslCfg;
        engine = null;
        inputStream = null;
        outputStream = null;
        handshakeListeners = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Starts with an unconnected socket; the SSL engine is created later.   //
    ////////////////////////////////////////////////////////////////////////////
    SslSocketWrapper(JsseSslEngine sslCfg) {
        socket = new Socket();
        config = sslCfg;
        engine = null;
        inputStream = null;
        outputStream = null;
        handshakeListeners = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Creates the SSL engine if it does not exist yet.  Engine failures     //
    //  are reported as SSL handshake or protocol exceptions.                 //
    ////////////////////////////////////////////////////////////////////////////
    synchronized void initEngine() throws IOException {
        if (engine == null)
            try {
                engine = new TlsSocket(socket, !ownsSocket, config, !useClientMode, this);
            } catch (TlsException reason) {
                if (reason.reason == 1
                        || reason.reason == 2)
                    throw new SSLHandshakeException(reason.alert >= 1
                            && reason.alert <= alertMessages.length ? alertMessages[reason.alert - 1] : decodeString(
                            "")
                    );
                else if (reason.reason == 4)
                    throw new SSLProtocolException(decodeString(
                            "")
                    );
                else
                    throw new SSLProtocolException(decodeString(
                            "")
                    );
            }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Closes the SSL engine if there is one; otherwise closes the original  //
    //  socket when this object owns it.                                      //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized void close() throws IOException {
        if (engine != null)
            engine.close();
        else if (ownsSocket)
            socket.close();
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Cipher suite settings are kept by the SSL configuration.              //
    ////////////////////////////////////////////////////////////////////////////
    public String[] getSupportedCipherSuites() {
        return config.getSupportedSuites();
    }

    public String[] getEnabledCipherSuites() {
        return config.getEnabledSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        if (suites == null)
            throw new IllegalArgumentException(decodeString(
                    "")
            );
        config.setEnabledSuites(suites);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Protocol settings are kept by the SSL configuration; the supported    //
    //  protocols are all the names it accepts, the enabled ones those set.   //
    ////////////////////////////////////////////////////////////////////////////
    public String[] getSupportedProtocols() {
        return config.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return config.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) throws IllegalArgumentException {
        if (protocols == null)
            throw new IllegalArgumentException(decodeString(
                    "")
            );
        config.setEnabledProtocols(protocols);
    }

    public void setWantClientAuth(boolean want) {
        config.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return config.getWantClientAuth();
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Makes sure the engine exists and returns the current session.  The    //
    //  session can be null if the SSL engine could not be initialized.       //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized SSLSession getSession() {
        try {
            initEngine();
        } catch (IOException ignored) {
        }
        return session;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Listeners are notified in the order in which they were registered.    //
    //  The vector is only created when the first listener is added.          //
    ////////////////////////////////////////////////////////////////////////////
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null)
            throw new IllegalArgumentException(decodeString(
                    "")
            );
        ////////////////////////////////////////////////////////////////////////
        //  If required; create a vector holding one element that grows by   //
        //  two.                                                              //
        ////////////////////////////////////////////////////////////////////////
        if (handshakeListeners == null)
            handshakeListeners = new Vector(1, 2);
        handshakeListeners.addElement(listener);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  The listener must have been registered before.  The vector is         //
    //  dropped once the last listener has been removed.                      //
    ////////////////////////////////////////////////////////////////////////////
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (handshakeListeners == null)
            throw new IllegalArgumentException(decodeString(
                    "")
            );
        if (!handshakeListeners.removeElement(listener))
            throw new IllegalArgumentException(decodeString(
                    "")
            );
        if (handshakeListeners.isEmpty())
            handshakeListeners = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  The first call creates the SSL engine; later calls ask the engine to  //
    //  perform a new handshake.                                              //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized void startHandshake() throws IOException {
        if (engine == null) {
            initEngine();
        } else {
            engine.handshake(config);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Throw an exception immediately if the SSL engine was already created. //
    //  Save input data internally.                                           //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized void setUseClientMode(boolean mode) {
        if (engine == null)
            useClientMode = mode;
        else
            throw new IllegalArgumentException(decodeString(
                    "")
            );
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Return the useClientMode flag as set by the application.              //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Pass the value on to the SSL configuration.                           //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized void setNeedClientAuth(boolean b) {
        config.setNeedClientAuth(b);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Read the value from the SSL configuration.                            //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized boolean getNeedClientAuth() {
        return config.getNeedClientAuth();
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Return the enableSessionCreation flag as set by the application.      //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Creates the input stream on first use.  A file based stream is tried  //
    //  when the original socket provides a FileInputStream, with the generic //
    //  stream as fallback.                                                   //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            if (socket.getInputStream() instanceof FileInputStream)
                try {
                    return inputStream = new FileInputStreamWrapper(this);
                } catch (Throwable e) {
                }
            inputStream = new SocketInputStream(this);
        }
        return inputStream;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Creates the output stream on first use.  A file based stream is tried //
    //  when the original socket provides a FileOutputStream, with the        //
    //  generic stream as fallback.                                           //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            if (socket.getOutputStream() instanceof FileOutputStream)
                try {
                    return outputStream = new FileOutputStreamWrapper(this);
                } catch (Throwable e) {
                }
            outputStream = new SocketOutputStream(this);
        }
        return outputStream;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  The socket methods below are forwarded to the SSL engine when it      //
    //  exists, and to the original socket otherwise.                         //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        if (engine != null)
            engine.setSoTimeout(timeout);
        else
            socket.setSoTimeout(timeout);
    }

    public synchronized int getSoTimeout() throws SocketException {
        return (engine != null) ? engine.getSoTimeout() : socket.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return ((engine != null) ? engine.getTcpNoDelay() : socket.getTcpNoDelay());
    }

    public void setTcpNoDelay(boolean val) throws SocketException {
        if (engine != null)
            engine.setTcpNoDelay(val);
        else
            socket.setTcpNoDelay(val);
    }

    public void setSoLinger(boolean on, int timeout) throws SocketException {
        if (engine != null)
            engine.setSoLinger(on, timeout);
        else
            socket.setSoLinger(on, timeout);
    }

    public int getSoLinger() throws SocketException {
        return ((engine != null) ? engine.getSoLinger() : socket.getSoLinger());
    }

    public InetAddress getInetAddress() {
        return (engine != null) ? engine.getInetAddress() : socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return (engine != null) ? engine.getLocalAddress() : socket.getLocalAddress();
    }

    public int getPort() {
        return (engine != null) ? engine.getPort() : socket.getPort();
    }

    public int getLocalPort() {
        return (engine != null) ? engine.getLocalPort() : socket.getLocalPort();
    }

    public boolean getKeepAlive() throws SocketException {
        return ((engine != null) ? engine.getKeepAlive() : socket.getKeepAlive());
    }

    public int getReceiveBufferSize() throws SocketException {
        return ((engine != null) ? engine.getReceiveBufferSize() : socket.getReceiveBufferSize());
    }

    public int getSendBufferSize() throws SocketException {
        return ((engine != null) ? engine.getSendBufferSize() : socket.getSendBufferSize());
    }

    public void setKeepAlive(boolean on) throws SocketException {
        if (engine != null)
            engine.setKeepAlive(on);
        else
            socket.setKeepAlive(on);
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        if (engine != null)
            engine.setReceiveBufferSize(size);
        else
            socket.setReceiveBufferSize(size);
    }

    public void setSendBufferSize(int size) throws SocketException {
        if (engine != null)
            engine.setSendBufferSize(size);
        else
            socket.setSendBufferSize(size);
    }

    public void shutdownInput() throws IOException {
        throw new UnsupportedOperationException(decodeString(
                ""));
    }

    public void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException(decodeString(
                ""));
    }

    public void bind(SocketAddress bindpoint) throws IOException {
        if (engine != null)
            engine.bind(bindpoint);
        else
            socket.bind(bindpoint);
    }

    public void connect(SocketAddress endpoint) throws IOException {
        connect(endpoint, 0);
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        if (!(endpoint instanceof InetSocketAddress))
            throw new SocketException(decodeString(
                    ""));

        if (engine != null)
            engine.connect(endpoint, timeout);
        else
            socket.connect(endpoint, timeout);
    }

    public SocketChannel getChannel() {
        return (engine != null) ? engine.getChannel() : socket.getChannel();
    }

    public SocketAddress getLocalSocketAddress() {
        return (engine != null) ? engine.getLocalSocketAddress() : socket.getLocalSocketAddress();
    }

    public boolean getOOBInline() throws SocketException {
        throw new SocketException(decodeString(
                ""));
    }

    public void setOOBInline(boolean oobinline) throws SocketException {
        throw new SocketException(decodeString(
                ""));
    }

    public void sendUrgentData(int data) throws SocketException {
        throw new SocketException(decodeString(
                ""));
    }

    public SocketAddress getRemoteSocketAddress() {
        return (engine != null) ? engine.getRemoteSocketAddress() : socket.getRemoteSocketAddress();
    }

    public boolean getReuseAddress() throws SocketException {
        return (engine != null) ? engine.getReuseAddress() : socket.getReuseAddress();
    }

    public void setReuseAddress(boolean reuse) throws SocketException {
        if (engine != null)
            engine.setReuseAddress(reuse);
        else
            socket.setReuseAddress(reuse);
    }

    public int getTrafficClass() throws SocketException {
        return (engine != null) ? engine.getTrafficClass() : socket.getTrafficClass();
    }

    public void setTrafficClass(int value) throws SocketException {
        if (engine != null)
            engine.setTrafficClass(value);
        else
            socket.setTrafficClass(value);
    }

    public boolean isBound() {
        return (engine != null) ? engine.isBound() : socket.isBound();
    }

    public boolean isClosed() {
        return (engine != null) ? engine.isClosed() : socket.isClosed();
    }

    public boolean isConnected() {
        return (engine != null) ? engine.isConnected() : socket.isConnected();
    }

    public boolean isInputShutdown() {
        return (engine != null) ? engine.isInputShutdown() : socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return (engine != null) ? engine.isOutputShutdown() : socket.isOutputShutdown();
    }

    public String toString() {
        return (engine != null ? engine.toString() : socket.toString());
    }

    // XOR-decodes an obfuscated string literal with a five-character key.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int length = chars.length;
        int pos = 0;
        do {
            chars[pos] ^= "\\m0Pb".charAt(pos % 5);
            pos++;
        } while (pos < length);
        return new String(chars);
    }

}
