/*
 * Manages a reusable HTTP connection that goes straight to the host or through a proxy, and keeps
 * it open for later requests when the server allows it. getConnection takes an idle connection
 * from the shared static keepAliveCache or builds a new one, and the constructor connects at once
 * through connectToHost. sendRequest keeps the request header and body, so readResponse can
 * reconnect and send them again once. readResponseHeaders parses the reply, works out the
 * keep-alive allowance and whether the connection is persistent, and wraps the input stream.
 * releaseConnection then returns the connection to the cache or closes it.
 */
package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.HeaderList;
import com.ibm.net.ssl.www.protocol.https.PatternException;
import com.ibm.net.ssl.www.protocol.https.PatternPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

public class HttpKeepAliveConnection extends HttpSocketConnection
{

    protected HttpKeepAliveConnection()
    {
        super();
    }

    /**
     * Seconds value parsed from the last response's keep-alive header by readResponseHeaders; 0
     * when none was parsed.
     */
    int getKeepAliveTimeout()
    {
        return keepAliveTimeout;
    }

    public static synchronized void clearCache()
    {
    }

    protected int getDefaultPort()
    {
        return HTTP_PORT;
    }

    /**
     * Tries the primary proxy lookup first and the fallback lookup only when the first gives null;
     * an empty name is turned into null, so callers only need a null check.
     */
    private String getProxyHost()
    {
        String host = (String)AccessController.doPrivileged(new ProxyHostAction(this));
        if(host == null)
            host = (String)AccessController.doPrivileged(new FallbackProxyHostAction(this));
        if(host != null && host.length() == 0)
            host = null;
        return host;
    }

    /**
     * The privileged action writes the port into the one-element array, because an anonymous
     * action cannot assign a local; if it writes nothing, 0 is returned.
     */
    private int getProxyPort()
    {
        final int result[] = {
            0
        };
        AccessController.doPrivileged(new ProxyPortAction(this, result));
        return result[0];
    }

    public boolean isKeepAliveEnabled()
    {
        return keepAliveEnabled;
    }

    /**
     * Synchronizes on the class because nonProxyHosts and lastNonProxyHosts are static and shared
     * by every connection. The pattern pool is rebuilt only when the property string differs from
     * the last one seen. A PatternException is printed and the pool keeps whatever patterns were
     * added before it, so one bad entry does not stop matching. Entries are lowercased, while the
     * caller passes a lowercased host name or a numeric address.
     */
    private boolean isNonProxyHost(String host)
    {
        synchronized(getClass())
        {
            String hosts = (String)AccessController.doPrivileged(new NonProxyHostsAction(this));
            if(hosts == null)
                nonProxyHosts = null;
            else
            if(!hosts.equals(lastNonProxyHosts))
            {
                PatternPool pool = new PatternPool();
                StringTokenizer tokenizer = new StringTokenizer(hosts, "", false);
                try
                {
                    while(tokenizer.hasMoreTokens())
                        pool.add(tokenizer.nextToken().toLowerCase(), Boolean.TRUE);

                }
                catch(PatternException e)
                {
                    System.err.println(decodeString("") + e);
                }
                nonProxyHosts = pool;
            }
            lastNonProxyHosts = hosts;
        }
        if(nonProxyHosts == null)
            return false;
        if(nonProxyHosts.match(host) != null)
            return true;
        return false;
    }

    private HttpKeepAliveConnection(URL url)
        throws IOException
    {
        this(url, (String)null, -1, false);
    }

    protected HttpKeepAliveConnection(URL url, boolean direct)
        throws IOException
    {
        this(url, null, -1, direct);
    }

    public HttpKeepAliveConnection(URL url, String proxy, int proxyPort)
        throws IOException
    {
        this(url, proxy, proxyPort, false);
    }

    /**
     * A direct connection never records a proxy; otherwise a negative proxyPort becomes the
     * default port, e.g. -1 becomes 80. The port is fixed before connectToHost runs, so
     * constructing the object opens the socket.
     */
    private HttpKeepAliveConnection(URL url, String proxy, int proxyPort, boolean direct)
        throws IOException
    {
        this.direct = direct;
        if(!direct)
        {
            cachedProxy = proxy;
            cachedProxyPort = proxyPort >= 0 ? proxyPort : getDefaultPort();
        }
        try
        {
            // If the name cannot be resolved, the raw host name is used as the address, so
            // construction still reaches connectToHost and fails there if it cannot connect.
            hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
        }
        catch(UnknownHostException e)
        {
            hostAddress = url.getHost();
        }
        this.url = url;
        port = url.getPort();
        if(port == -1)
            port = getDefaultPort();
        connectToHost();
    }

    public static HttpKeepAliveConnection getConnection(URL url) throws IOException
    {
        return getConnection(url, true);
    }

    public static HttpKeepAliveConnection getConnection(URL url, boolean useCache)
        throws IOException
    {
        return getConnection(url, (String)null, -1, useCache);
    }

    /**
     * A cached hit is marked reused and not released under its own lock, so a concurrent
     * cacheConnection cannot put it back while it is handed out. A new connection gets its connect
     * check inside connectToHost. A reused one skips that, so the security manager is consulted
     * here before url is pointed at the new request.
     */
    public static HttpKeepAliveConnection getConnection(URL url, String proxy, int proxyPort, boolean useCache)
        throws IOException
    {
        HttpKeepAliveConnection connection = null;
        if(useCache)
        {
            connection = (HttpKeepAliveConnection)keepAliveCache.get(url, null);
            if(connection != null)
                synchronized(connection)
                {
                    connection.reused = true;
                    connection.released = false;
                }
        }
        if(connection == null)
        {
            connection = new HttpKeepAliveConnection(url, proxy, proxyPort);
        } else
        {
            SecurityManager securitymanager = System.getSecurityManager();
            if(securitymanager != null)
                securitymanager.checkConnect(url.getHost(), url.getPort());
            connection.url = url;
        }
        return connection;
    }

    /**
     * Each release uses up one of the keep-alive allowance. With keepAliveRemaining 5, the value
     * becomes 4 and the connection is cached if it is still persistent and the output stream has
     * no error. At 1 it becomes 0 and the socket is closed. Streaming connections are left alone.
     */
    public void releaseConnection()
    {
        if(streaming)
            return;
        keepAliveRemaining--;
        if(keepAliveRemaining > 0 && isPersistent() && !output.checkError())
            cacheConnection();
        else
            close();
    }

    /**
     * The released flag stops one connection from being put into the cache twice; getConnection
     * clears it again when it hands the connection out.
     */
    protected synchronized void cacheConnection()
    {
        if(released)
        {
            return;
        } else
        {
            released = true;
            keepAliveCache.put(url, null, this);
            return;
        }
    }

    /**
     * Closes whatever connection the cache holds for this URL, which may be a different object
     * than this one.
     */
    public void removeFromCache()
    {
        HttpKeepAliveConnection connection = (HttpKeepAliveConnection)keepAliveCache.get(url, null);
        if(connection != null)
            connection.close();
    }

    /**
     * Unlike the base connect, this does not close an old socket or set up input; readResponse
     * wraps the socket input itself. Which PrintStream constructor is used depends on comparing a
     * system property with a fixed value, and only that branch applies the encoding. Autoflush is
     * off, so sendRequest flushes explicitly.
     */
    public void connect(String host, int port)
        throws IOException
    {
        socket = createSocket(host, port);
        try {
	    if (System.getProperty(decodeString("")).compareTo(decodeString("")) >= 0) {
		output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, encoding);
	    } else {
		output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);
	    }
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(encoding + decodeString(""));
        }
        socket.setTcpNoDelay(true);
    }

    public boolean isTunneling()
    {
        return false;
    }

    public boolean isReused()
    {
        return reused;
    }

    public void reset()
        throws IOException, UnknownHostException
    {
    }

    /**
     * Exceptions from the privileged action arrive wrapped; the cause is cast back to IOException
     * and rethrown.
     */
    private synchronized void connectDirectly(String host, int port)
        throws IOException
    {
        try
        {
            AccessController.doPrivileged(new DirectConnectAction(this, host, port));
        }
        catch(PrivilegedActionException e)
        {
            throw (IOException)e.getException();
        }
    }

    /**
     * Reaches the base class connect, bypassing this class's override; openSocket exposes it to
     * the package.
     */
    private void connectSocket(String host, int port)
        throws IOException, UnknownHostException
    {
        super.connect(host, port);
    }

    private synchronized void connectSecurely(String host, int port)
        throws IOException
    {
        try
        {
            AccessController.doPrivileged(new SecureConnectAction(this, host, port));
        }
        catch(PrivilegedActionException e)
        {
            throw (IOException)e.getException();
        }
    }

    // True for the special host name or a four-part dotted address whose first part is 127
    private boolean isNumericAddress(String host)
    {
        if(host == null || host.length() == 0)
            return false;
        if(host.equalsIgnoreCase(decodeString("")))
            return true;
        if(!Character.isDigit(host.charAt(0)))
            return false;
        boolean first = true;
        int parts = 0;
        char chars[] = host.toCharArray();
        for(int index = 0; index < chars.length; index++)
        {
            char c = chars[index];
            if(c < '0' || c > '9')
                return false;
            int value = 0;
            for(; c != '.'; c = chars[index])
            {
                if(c < '0' || c > '9')
                    return false;
                value = value * 10 + c - 48;
                index++;
                if(index >= chars.length)
                    break;
            }

            if(value > 255)
                return false;
            if(first)
            {
                first = false;
                if(value != 127)
                    return false;
            }
            parts++;
        }

        if(parts == 4 && !host.endsWith(""))
            return true;
        else
            return false;
    }

    /**
     * The connect check runs before the persistent test, so it is made even when the socket is
     * already open. One protocol branch connects through connectDirectly and the other through
     * connectSecurely. Each tries, in order: a proxy already cached, then the configured proxy
     * unless the connection is direct, the host is local, or either name matches the non-proxy
     * list, then the host itself. A failing configured proxy falls through to the direct
     * connection instead of failing the request.
     */
    protected synchronized void connectToHost()
        throws IOException
    {
        SecurityManager securitymanager = System.getSecurityManager();
        if(securitymanager != null)
            securitymanager.checkConnect(hostAddress, port);
        if(persistent)
            return;
        if(url.getHost() == null)
            throw new UnknownHostException(decodeString("") + url);
        String host = url.getHost().toLowerCase();
        boolean local = isNumericAddress(host);
        if(url.getProtocol().equals(decodeString("")) || url.getProtocol().equals(decodeString(""))) {
           if (cachedProxy != null && !local) {
              connectDirectly(cachedProxy, cachedProxyPort);
              usingProxy = true;
              return;
           }

           String proxy = getProxyHost();
           if (proxy != null && !direct && !local) {
             if (!isNonProxyHost(host) && !isNonProxyHost(hostAddress)) {
                try {
                   int proxyPort = getProxyPort();
                   connectDirectly(proxy, proxyPort);
                   // The proxy is cached only after the connection succeeds, so later reconnects
                   // of this object reuse it without consulting the properties again.
                   cachedProxy = proxy;
                   cachedProxyPort = proxyPort;
                   usingProxy = true;
                   return;
                } catch (IOException e) {
                   //Try connecting directly (no proxy) if the attempt to use the 
                   //   proxy specified fails. 
                }
             }
           }

           connect(hostAddress, port);
           usingProxy = false;
           return;
       }

       if(cachedProxy != null && !local)
       {
           connectSecurely(cachedProxy, cachedProxyPort);
           usingProxy = true;
           return;
       }
       String proxy = getProxyHost();
       if(proxy != null && !direct && !local)
           if (!isNonProxyHost(host) && !isNonProxyHost(hostAddress)) {
           try
           {
               int proxyPort = getProxyPort();
               connectSecurely(proxy, proxyPort);
               cachedProxy = proxy;
               cachedProxyPort = proxyPort;
               usingProxy = true;
               return;
           }
           catch(IOException e)
           {
           }
       }
       super.connect(hostAddress, port);
       usingProxy = false;
       return;
    }

    /**
     * Through a proxy the request target must be absolute, so protocol, host and an explicit port
     * are prefixed to the path. Any newline is rejected, because it would split the request line
     * into extra header lines.
     */
    public String getRequestURI()
        throws IOException
    {
        String file = url.getFile();
        if(file == null || file.length() == 0)
            file = "";
        if(usingProxy)
        {
            String prefix = url.getProtocol() + decodeString("") + url.getHost();
            if(url.getPort() != -1)
                prefix = prefix + "" + url.getPort();
            file = prefix + file;
        }
        if(file.indexOf('\n') == -1)
        {
            return file;
        } else
        {
            throw new MalformedURLException(decodeString(""));
        }
    }

    /**
     * The header is kept in request so readResponse can resend it after a failed read.
     */
    public void sendRequest(HeaderList header)
        throws IOException
    {
        this.request = header;
        this.request.print(output);
        output.flush();
    }

    /**
     * The body is kept with the header; readResponse and readResponseHeaders pass both to
     * sendRequest again when they retry.
     */
    public void sendRequest(HeaderList header, RequestOutputStream body)
        throws IOException
    {
        this.request = header;
        this.request.print(output);
        this.requestBody = body;
        if(this.requestBody != null) {
           this.requestBody.writeTo(output);
        }
        output.flush();
    }

    /**
     * A timeout, as InterruptedIOException, closes the socket and is rethrown without retry. Any
     * other IOException closes the socket and, if no retry has happened yet and a request was
     * sent, reconnects, resends the saved request and reads again. The retried flag limits this to
     * one retry; readResponseHeaders clears it when a persistent body is set up.
     */
    public boolean readResponse(HeaderList header, RequestKey requestKey, SslHttpURLConnection urlConnection)
        throws IOException
    {
        try
        {
            input = socket.getInputStream();
            input = new BufferedInputStream(input);
            return readResponseHeaders(header, requestKey, urlConnection);
        }
        catch(InterruptedIOException e)
        {
            close();
            throw e;
        }
        catch(IOException e)
        {
            close();
            reused = false;
            // Retry once on a fresh connection
            if(!retried && request != null) {
                retried = true;
                connectToHost();
                if (isTunneling()) {
                    urlConnection.authenticateProxyRequest();
                }
                reset();
                sendRequest(request, requestBody);
                return readResponse(header, requestKey, urlConnection);
            }
            throw e;
        }
    }

    /**
     * Returns the previous timeout so the caller can restore it.
     */
    public int setReadTimeout(int timeout) throws SocketException
    {
        int previous = socket.getSoTimeout();
        socket.setSoTimeout(timeout);
        return previous;
    }

    /**
     * Reads up to eight bytes after marking the stream, then resets, so the header parser still
     * sees the whole reply. The allowance starts at -1 and the timeout at 0 for each response.
     */
    private boolean readResponseHeaders(HeaderList header, RequestKey requestKey, SslHttpURLConnection urlConnection)
        throws IOException
    {
        keepAliveRemaining = -1;
        keepAliveTimeout = 0;
        boolean isHttp;
        byte status[] = new byte[8];
        try
        {
            int count = 0;
            input.mark(10);
            int read;
            for(; count < 8; count += read)
            {
                read = input.read(status, count, 8 - count);
                if(read < 0)
                    break;
            }

            String connectionValue = null;
            // The reply counts as HTTP only when its first seven bytes equal a fixed byte
            // sequence; the eighth byte is tested separately below.
            isHttp = status[0] == 72 && status[1] == 84 && status[2] == 84 && status[3] == 80 && status[4] == 47 && status[5] == 49 && status[6] == 46;
            input.reset();
            if(isHttp)
            {
                header.parseHeader(input);
                // Through a proxy one header is looked up first; if it is absent, or not using a
                // proxy, the second header name is used.
                if(usingProxy)
                   connectionValue = header.findValue(decodeString(""));
                if(connectionValue == null)
                   connectionValue = header.findValue(decodeString(""));
                if(connectionValue != null && connectionValue.toLowerCase().equals(decodeString("")))
                {
                    // The allowance and timeout come from the parsed keep-alive header, with 50
                    // and 60 passed to findInt when a proxy is in use and 5 and 5 otherwise.
                    HeaderSet keepAliveHeader = new HeaderSet(header.findValue(decodeString("")));
                    if(keepAliveHeader != null)
                    {
                        keepAliveRemaining = keepAliveHeader.findInt(decodeString(""), usingProxy ? 50 : 5);
                        keepAliveTimeout = keepAliveHeader.findInt(decodeString(""), usingProxy ? 60 : 5);
                    }
                } else
                if(status[7] != 48)
                {
                    if(connectionValue != null)
                        keepAliveRemaining = 1;
                    else
                        keepAliveRemaining = 5;
                }
            } else
            {
                // A short read of fewer than eight bytes that is not HTTP is retried once on a
                // fresh connection, exactly as in readResponse; a second failure becomes a
                // SocketException.
                if(count != 8)
                {
                    if(!retried && request != null)
                    {
                        retried = true;
                        close();
                        reused = false;
                        connectToHost();
                        if (isTunneling()) {
                           urlConnection.authenticateProxyRequest();
                        }
                        reset();
                        sendRequest(request, requestBody);
                        return readResponse(header, requestKey, urlConnection);
                    }
                    throw new SocketException(decodeString(""));
                }
                // A full eight-byte non-HTTP reply is accepted by recording a fixed header entry,
                // and isHttp false is returned to the caller.
                header.set(decodeString(""), decodeString(""));
            }
        }
        catch(IOException e)
        {
            throw e;
        }
        int code = -1;
        try
        {
            String statusLine = header.getValue(0);
            int index;
            // Skips to the first space, then past any run of spaces, and parses the next three
            // characters. For "X 200 OK" the index stops on '2' and code becomes 200. A malformed
            // line leaves code at -1.
            for(index = statusLine.indexOf(' '); statusLine.charAt(index) == ' '; index++);
            code = Integer.parseInt(statusLine.substring(index, index + 3));
        }
        catch(Exception e) { }
        // An interim 100 reply is discarded and the real reply's headers are read into the emptied
        // header list.
        if(code == HTTP_CONTINUE)
        {
            header.reset();
            return readResponseHeaders(header, requestKey, urlConnection);
        }
        int length = -1;
        String encodingValue = null;
        try
        {
            encodingValue = header.findValue(decodeString(""));
        }
        catch(Exception e) { }
        if(encodingValue != null && encodingValue.equalsIgnoreCase(decodeString("")))
        {
            // A chunked body delimits itself, so the connection stays persistent without a length,
            // and an unset allowance becomes 1 so one release may still cache it.
            input = new ChunkedResponseStream(input, this, header);
            if(keepAliveRemaining < 0)
                keepAliveRemaining = 1;
            persistent = true;
            retried = false;
        } else
        {
            try
            {
                length = Integer.parseInt(header.findValue(decodeString("")));
            }
            catch(Exception e) { }
            // Without chunking, persistence needs an allowance above 1 and a body whose end is
            // known: a length, 304 or 204. For an allowance of 5 and length 0 persistent is set,
            // while an allowance of 1 clears it.
            if(keepAliveRemaining > 1 && (length >= 0 || code == HttpURLConnection.HTTP_NOT_MODIFIED || code == HttpURLConnection.HTTP_NO_CONTENT))
                persistent = true;
            else
            if(persistent)
                persistent = false;
        }
        // Only a positive length records file info and range on requestKey. A persistent
        // connection wraps the input so it can be released when the body ends, and the retry flag
        // is cleared. A zero or unknown length removes the key from RequestCache instead.
        if(length > 0)
        {
           requestKey.setFileInfo(url.getFile(), header.findValue(decodeString("")));
           requestKey.setRange(0, length);
           if (isPersistent()) {
              input = new KeepAliveContentStream(input, requestKey, this);
              retried = false;
           } else {
             input = new ContentStream(input, requestKey);
           }
        }
        else
        {
            RequestCache.instance.remove(requestKey);
        }
        return isHttp;
    }

    public synchronized InputStream getInputStream()
    {
        return input;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }

    public String toString()
    {
        return getClass().getName() + "" + url + "";
    }

    /**
     * Requires both the global keep-alive setting and this connection's persistent flag.
     */
    public final boolean isPersistent()
    {
        return isKeepAliveEnabled() && persistent;
    }

    protected void finalize() throws Throwable
    {
    }

    /**
     * Clears persistent first, so isPersistent turns false even if the socket close fails; errors
     * are ignored.
     */
    public void close()
    {
        try
        {
            persistent = false;
            socket.close();
        }
        catch(Exception exception) { }
    }

    /**
     * Reports the proxy only while it is actually in use, though the port getter returns the
     * cached port either way.
     */
    public String getCachedProxy()
    {
        if(!usingProxy)
            return null;
        else
            return cachedProxy;
    }

    public int getCachedProxyPort()
    {
        return cachedProxyPort;
    }

    // Gives package classes access to the plain socket connect
    static void openSocket(HttpKeepAliveConnection connection, String host, int port)
        throws IOException, UnknownHostException
    {
        connection.connectSocket(host, port);
    }



    /**
     * Set at construction; when true, no proxy is recorded or tried.
     */
    protected boolean direct;

    /**
     * Proxy host and port kept after a successful proxy connection and reused by connectToHost.
     */
    private String cachedProxy = null;

    private int cachedProxyPort = -1;

    public boolean usingProxy = false;

    /**
     * Resolved address of the URL host, or the raw host name when it could not be resolved.
     */
    protected String hostAddress;

    protected int port;

    protected URL url;
 
    /**
     * Shared non-proxy pattern pool and the property string it was built from; both are guarded by
     * the class lock in isNonProxyHost.
     */
    private static PatternPool nonProxyHosts = null;

    private static String lastNonProxyHosts = null;

    private static final int HTTP_CONTINUE = 100;

    static final int HTTP_PORT = 80;
    public static String proxyHost = null;

    public static int defaultPort = HTTP_PORT;

    protected static KeepAliveCache keepAliveCache = new KeepAliveCache();

    private static boolean keepAliveEnabled;

    /**
     * Volatile because close can clear it from another thread while readers call isPersistent.
     */
    volatile boolean persistent = false;

    /**
     * Requests still allowed on this connection; -1 means the response gave no allowance.
     */
    int keepAliveRemaining = -1;

    int keepAliveTimeout = 0;

    public boolean streaming = false;

    protected boolean reused = false;

    HeaderList request;

    RequestOutputStream requestBody = null;

    /**
     * Limits resending after a failed read to once; cleared when a persistent body stream is set
     * up.
     */
    boolean retried = false;

    private boolean released;

    /**
     * Keep-alive defaults to on; when the property is set, Boolean.valueOf turns any value other
     * than a case-insensitive "true" into off.
     */
    static 
    {
        keepAliveEnabled = true;
        String s = (String)AccessController.doPrivileged(new KeepAlivePropertyAction());
        if(s != null)
            keepAliveEnabled = Boolean.valueOf(s).booleanValue();
        else
            keepAliveEnabled = true;
    }
    /**
     * Each character is XORed with a key picked by its index modulo 5 from five fixed values;
     * index 7, for example, uses the third key. The single flag makes the loop run at least once
     * for inputs of length one or less.
     */
    private static String decodeString(String s)
    {
        char chars[] = s.toCharArray();
        int length = chars.length;
        boolean single = (length <= 1);
        for(int index = 0; single || index < length;)
        {
            single = false;
            int key;
            switch(index % 5)
            {
            case 0:
                key = 116;
                break;

            case 1:
                key = 117;
                break;

            case 2:
                key = 118;
                break;

            case 3:
                key = 51;
                break;

            default:
                key = 38;
                break;
            }
            chars[index] ^= key;
            index++;
        }

        return new String(chars);
    }

}
