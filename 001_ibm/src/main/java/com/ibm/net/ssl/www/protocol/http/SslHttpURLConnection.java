/*
 * Implements an HTTP URL connection on top of a keep-alive handler that builds request headers,
 * writes them with an optional buffered body, reads the response, and retries on proxy (407)
 * challenges, server (401) challenges and redirects. getInputStream drives each attempt: it reuses
 * a cached handler or connects, then calls sendRequest and readResponse, and uses the
 * authenticator helpers and followRedirect to decide whether to loop. Between attempts,
 * resetConnection and skipResponseBody reset shared fields such as handler, connected,
 * headersSent, retryPending and the pending-authentication flags. authenticateProxyRequest runs
 * its own proxy challenge loop with a temporary header set. Every literal header name and value
 * passes through decodeString.
 */
package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.AuthHandler;
import com.ibm.net.ssl.www.protocol.https.HeaderCollection;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * getInputStream and getOutputStream are synchronized; the other members read and write the same
 * connection fields without locking.
 */
public class SslHttpURLConnection extends HttpURLConnection {

  /**
   * Host and port given at construction. Supplies the default port when the runtime check fails,
   * and the target when ensureConnected builds a fresh handler.
   */
  protected ServerInfo serverInfo;
  protected HttpKeepAliveConnection handler;
  /**
   * Holds the handler that skipResponseBody drained after a challenge. reuseCachedHandler hands it
   * back once, so the next attempt stays on the same socket instead of opening a new one.
   */
  private HttpKeepAliveConnection cachedHandler = null;

  /**
   * Read once under privileges at class load. It ends the user agent and is compared
   * lexicographically against decoded strings to decide whether initCause and the superclass
   * addRequestProperty are used.
   */
  static final String vendorVersion =
    (String) java.security.AccessController.doPrivileged (new VendorVersionAction());

  public static final String userAgent;
  static final int maxRetries = 20;
  /**
   * Upper bound on attempts, both in the getInputStream loop and in the authenticateProxyRequest
   * loop.
   */
  static final int retryLimit = ((Integer) java.security.AccessController.doPrivileged
    (new RetryLimitAction())).intValue();
  /**
   * Together with serverCacheEnabled, decides whether handleAuthResponse checks the proxy or the
   * server authenticator at all.
   */
  static final boolean proxyCacheEnabled = 
    ((Boolean) java.security.AccessController.doPrivileged
      (new ProxyCacheAction())).booleanValue();
  static final boolean serverCacheEnabled =
    ((Boolean) java.security.AccessController.doPrivileged
      (new ServerCacheAction())).booleanValue();

  /**
   * Set only in the static block. It controls only the message printed when a challenge scheme is
   * supported but its authenticator is disabled.
   */
  private static boolean debug = false;

  static final String blankText = "";
  static final String blankLabel = "";

  /**
   * Names that getRequestProperty answers with null and that getRequestProperties leaves out,
   * whatever has been set for them.
   */
  private static final String[] restrictedHeaders = {
    decodeString (blankText),
    decodeString (blankText)
  };

  /**
   * The handler's output stream, cast to PrintStream so that sendRequest can call checkError after
   * writing and detect a failed write.
   */
  protected PrintStream requestWriter = null;

  /**
   * Static, so it is shared by every connection. Consulted only when neither a cached realm entry
   * nor a password prompt produced an authenticator.
   */
  private static AuthHandler authHandler = null;

  static {
    String userAgentPrefix =
      (String) java.security.AccessController.doPrivileged
      (new UserAgentPrefixAction ());

    String debugOption = (String)java.security.AccessController.doPrivileged
      (new DebugPropertyAction ());

    if (debugOption != null)
      debug = debugOption.equalsIgnoreCase (decodeString (blankText));

    if (userAgentPrefix == null)
      userAgent = decodeString (blankText) + vendorVersion;
    else
      userAgent = userAgentPrefix + decodeString (blankText) + vendorVersion;
  }

  /**
   * Runs the prompt inside doPrivileged so that it uses this class's permissions. A null result
   * means no credentials were supplied, and callers then leave the authenticator null.
   */
  private static PasswordAuthentication requestPasswordAuth (String host,
    InetAddress addr, int port, String protocol, String prompt, String scheme)
  {
    return (PasswordAuthentication)java.security.AccessController.doPrivileged (
      new PasswordAuthAction (host, addr, port, protocol, prompt, scheme));
  }

  private HeaderCollection requestHeaders;
  private HeaderCollection responseHeaders;

  private InputStream responseStream = null;
  private RequestOutputStream requestBody = null;

  private boolean headersSent = false;
  private boolean retryPending = false;
  private boolean followRedirects = true;
  private Exception lastError = null;
  /**
   * Authenticators whose response still needs checking by handleAuthResponse. Each is cleared once
   * it has been checked.
   */
  AuthenticationInfo proxyAuthenticator = null;
  AuthenticationInfo serverAuthenticator = null;
  /**
   * Stays true until both authenticators have been checked, or until a non-200 response turns it
   * off.
   */
  boolean needsAuthUpdate = true;
  /**
   * Set when a multi-step tunnel scheme is chosen, so the next 401 or 407 feeds its challenge to
   * the same authenticator instead of selecting a new one.
   */
  private boolean serverAuthPending = false;
  private boolean proxyAuthPending = false;
  /**
   * The first tunnel attempt is made without credentials (pa stays null). Only later attempts
   * prompt the user.
   */
  private boolean firstServerAuth = true;
  private boolean firstProxyAuth = true;
  AuthSession authSession;
  /**
   * Taken from the server challenge. Tokenized on spaces into URLs, resolved against url, that
   * also receive a cached copy of the challenge credentials.
   */
  String pendingAuthValue;
  Object authRetryState;

  /**
   * 128-byte scratch buffer that skipResponseBody reuses. Its contents are discarded.
   */
  byte[] skipBuffer = new byte[128];

  /**
   * Registered with CacheManager at the start of each attempt. Unregistered by resetConnection, by
   * disconnect, and on the empty-body path of getInputStream.
   */
  protected RequestKey cacheEntry;

  /**
   * Rejects a name that contains '\n'. A value may contain newlines only as folded lines, where
   * the newline is followed by a space or tab. "a\n b" passes, while "a\nb" and "a\n" throw. A
   * null value is accepted.
   */
  private void validateHeader (String name, String value)
  {
    // check that no line-termination characters appear in the header:

    if (name.indexOf('\n') != -1)
      throw new IllegalArgumentException (decodeString (blankText) + name);

    if (value == null)
      return;

    int c = value.indexOf ('\n');

    // c is moved past the newline before the check. A newline at the very end has no following
    // character, so it falls through to the throw.
    for (;;) {
      if (c == -1)
        break;
      else if (++c < value.length ())
        if ((value.charAt(c) == ' ') || (value.charAt(c) == '\t')) {
          c = value.indexOf ('\n', c);
          continue;
        }

      // the character after a newline is not a space or a tab

      throw new IllegalArgumentException (decodeString (blankText) + value);
    }
  }

  /**
   * Builds the headers once per attempt, guarded by headersSent, then writes them through the
   * handler. On a write error it reconnects over the same route and retries once.
   */
  private void sendRequest() throws IOException
  {
    // Runs on every call, before the headersSent check, so that retries pick up proxy credentials
    // cached since the last attempt. setIfNotSet keeps any value already present.
    if (handler.usingProxy)
      addCachedAuthHeader (requestHeaders);

    if (!headersSent) {

      // On a retry the request line from the first pass is still at the front, and prepending
      // again would send it twice.
      if (!retryPending)
      requestHeaders.prepend (method + " " + handler.getRequestURI() + " " +
        decodeString (blankText), null);

      if (!getUseCaches()) {
        requestHeaders.setIfNotSet (decodeString (blankText), decodeString (blankText));
        requestHeaders.setIfNotSet (decodeString (blankText), decodeString (blankText));
      }

      requestHeaders.setIfNotSet (decodeString (blankText), userAgent);

      int port = url.getPort();
      String host = url.getHost();

      int defaultPort;

      // A lexicographic comparison of a system property picks where the default port comes from:
      // the URL on newer runtimes, serverInfo otherwise.
      if (System.getProperty (decodeString (blankText)).compareTo
          (decodeString (blankText)) >= 0)
        defaultPort = url.getDefaultPort();
      else
        defaultPort = serverInfo.getDefaultPort();

      // The port is appended only when it is explicit and not the default. For example, 8443
      // against a default of 443 gives host + blankLabel + "8443", while -1 or 443 leaves the bare
      // host.
      if (port != -1 && port != defaultPort)
        host = host + blankLabel + String.valueOf (port);

      requestHeaders.setIfNotSet (decodeString (blankText), host);
      requestHeaders.setIfNotSet (decodeString (blankText),
        decodeString (blankText));

      // One value is used for a retry or when keep-alive is off. Otherwise the choice depends on
      // whether the handler goes through a proxy.
      if (retryPending || !handler.isKeepAliveEnabled())
        requestHeaders.setIfNotSet (decodeString (blankText),
          decodeString (blankText));
      else {
        if (handler.usingProxy)
          requestHeaders.setIfNotSet (decodeString (blankText),
            decodeString (blankText));
        else
          requestHeaders.setIfNotSet (decodeString (blankText),
            decodeString (blankText));
      }

      long ims = getIfModifiedSince();

      // Added only when an if-modified-since time is set. It is formatted in Locale.US with a
      // fixed time zone, so the output does not depend on the platform defaults.
      if (ims != 0) {
        Date date = new Date (ims);

        SimpleDateFormat sdf = new SimpleDateFormat (
          decodeString (blankText), java.util.Locale.US);

        sdf.setTimeZone (TimeZone.getTimeZone (decodeString (blankText)));
        requestHeaders.setIfNotSet (decodeString (blankText), sdf.format (date));
      }

      AuthenticationInfo ai = AuthenticationInfo.getServerAuth (url);

      // A cached preemptive server authenticator is both added to the headers and remembered, so
      // that handleAuthResponse can check the server's reply later.
      if ((ai != null) && ai.isPreemptive()) {
        requestHeaders.setIfNotSet (ai.getHeaderName(), ai.getHeaderValue (url, method));
        serverAuthenticator = ai;
      }

      if (requestBody != null) {
        // Closing the body under its own lock fixes its content, so the size written by set, which
        // overwrites any earlier value, matches the bytes that will be sent.
        synchronized (requestBody) {
          requestBody.close();

          if (!method.equals (decodeString (blankText))) {
            String contentType = decodeString (blankText);
            requestHeaders.setIfNotSet (decodeString (blankText), contentType);
          }

          requestHeaders.set (decodeString (blankText),
            String.valueOf (requestBody.size()));
        }
      }

      // From here on, redirects and retries edit the existing header set in place instead of
      // rebuilding it.
      headersSent = true;
    }

    handler.sendRequest (requestHeaders, requestBody);

    // The proxy host and port are read before resetConnection drops the handler. A second failure,
    // with retryPending already true, throws, so there is at most one reconnect. retryPending
    // stays true afterwards, which also makes ensureConnected build a fresh handler.
    if (requestWriter.checkError()) {
      String proxyHost = handler.getCachedProxy();
      int proxyPort = handler.getCachedProxyPort();
      resetConnection();

      if (retryPending)
        throw new IOException (decodeString (blankText));

      retryPending = true;

      if (proxyHost != null)
        connectViaProxy (url, proxyHost, proxyPort);
      else
        connectTo (url);

      requestWriter = (PrintStream)handler.getOutputStream();
      connected = true;
      responseHeaders = new HeaderCollection();
      headersSent = false;
      // The recursive call rebuilds headers on the new handler because headersSent was just
      // cleared.
      sendRequest();
    }
  }

  protected void connectTo (URL url) throws IOException
  {
    openHandler (url, false);
  }

  protected void openHandler (URL url, boolean useCache) throws IOException
  {
    handler = HttpKeepAliveConnection.getConnection (url, useCache);
  }

  protected void connectViaProxy (URL url, String cachedProxy, int cachedProxyPort)
    throws IOException
  {
    connectWithFlags (url, cachedProxy, cachedProxyPort, false);
  }

  protected void connectWithFlags (URL url, String cachedProxy, int cachedProxyPort,
    boolean refreshCachedConnection) throws IOException
  {
    openProxyHandler (url, cachedProxy, cachedProxyPort, refreshCachedConnection);
  }

  /**
   * When a SecurityManager is installed, the proxy host and port must pass checkConnect before a
   * handler is obtained.
   */
  protected void openProxyHandler (URL url, String cachedProxy, int cachedProxyPort,
    boolean refreshCachedConnection) throws IOException
  {
    SecurityManager security = System.getSecurityManager();

    if (security != null)
      security.checkConnect (cachedProxy, cachedProxyPort);

    handler = HttpKeepAliveConnection.getConnection (url, cachedProxy,
      cachedProxyPort, refreshCachedConnection);
  }

  /**
   * The header collections exist from construction on, so request properties can be set before any
   * connection is made.
   */
  protected SslHttpURLConnection (URL url, ServerInfo info) throws IOException
  {
    super (url);

    requestHeaders = new HeaderCollection();
    responseHeaders = new HeaderCollection();

    serverInfo = info;
  }

  public SslHttpURLConnection (URL url, String host, int port) throws IOException
  {
    this (url, new ServerInfo (host, port));
  }

  public static void setAuthHandler (AuthHandler value)
  {
    authHandler = value;
  }

  public static InputStream followRedirects (URLConnection conn) throws IOException
  {
    InputStream result;
    boolean followRedirects;
    int retries = 0;

    do {
      if (conn instanceof SslHttpURLConnection)
        ((SslHttpURLConnection)conn).setInstanceFollowRedirects (false);

      result = conn.getInputStream();
      followRedirects = false;

      if (conn instanceof SslHttpURLConnection) {
        SslHttpURLConnection httpConn = (SslHttpURLConnection)conn;
        int code = httpConn.getResponseCode();

        if ((code >= HTTP_MULT_CHOICE) && (code <= 307) && (code != 306) && (code != HTTP_NOT_MODIFIED)) {
          URL base = httpConn.getURL();
          String location = httpConn.getHeaderField (decodeString (blankText));
          URL dest = null;

          if (location != null)
            dest = new URL (base, location);

          httpConn.disconnect();

          if ((dest == null) || !base.getProtocol().equals (dest.getProtocol()) ||
              (base.getPort() != dest.getPort()) ||
              !isSameHost (base, dest) || (retries >= 5))
            throw new SecurityException (decodeString (blankText));

          followRedirects = true;
          conn = dest.openConnection();
          retries++;
        }
      }
    } while (followRedirects);

    return result;
  }

  /**
   * Two null hosts match, and so do names that are equal ignoring case. Otherwise both names are
   * resolved under privileges and their addresses compared. An unknown host or a denied lookup
   * gives false.
   */
  private static boolean isSameHost (URL u1, URL u2)
  {
    String h1 = u1.getHost();
    String h2 = u2.getHost();

    if (h1 == null)
      return h2 == null ? true : false;
    else if (h2 == null)
      return false;
    else if (h1.equalsIgnoreCase (h2))
      return true;

    // A one-element array lets the anonymous action pass its result out.
    final boolean [] result = {false};
    final String s1 = h1;
    final String s2 = h2;

    java.security.AccessController.doPrivileged
      (new java.security.PrivilegedAction() {

      public Object run() {
         try {
           InetAddress a1 = InetAddress.getByName (s1);
           InetAddress a2 = InetAddress.getByName (s2);

           result[0] = a1.equals (a2);
         } catch(UnknownHostException e) {
         } catch(SecurityException e) {
         }

         return null;
      }
    });

    return result[0];
  }

  public void connect() throws IOException
  {
    ensureConnected();
  }

  /**
   * True means a usable handler is in place: either already connected, or the drained handler from
   * skipResponseBody, which is restored with streaming off and consumed. False tells the caller to
   * connect.
   */
  private boolean reuseCachedHandler()
  {
    if (connected)
      return true;

    if (cachedHandler != null) {
      handler = cachedHandler;
      handler.streaming = false;
      cachedHandler = null;
      connected = true;
      return true;
    }

    return false;
  }

  /**
   * The pooled getConnection is used only when the URL protocol matches the decoded name and no
   * retry is pending. Otherwise a new handler to serverInfo is built. connected is set only after
   * both steps succeed.
   */
  protected void ensureConnected() throws IOException
  {
    if (connected)
      return;

    try {
      if (decodeString (blankText).equals (url.getProtocol()) && !retryPending)
        handler = HttpKeepAliveConnection.getConnection (url);
      else
        handler = new HttpKeepAliveConnection (url, serverInfo.host,
          serverInfo.port);

      requestWriter = (PrintStream)handler.getOutputStream();
    } catch (IOException e) {
      throw e;
    }

    connected = true;
  }

  /**
   * Checks run in order: doOutput, remapping one method name to another, rejecting methods outside
   * two allowed names for one protocol, and rejecting writes once a response stream exists. The
   * body is only buffered here; sendRequest writes it together with its length. Any failure resets
   * the connection before rethrowing.
   */
  public synchronized OutputStream getOutputStream () throws IOException
  {
    try {
      if (!doOutput)
        throw new ProtocolException (decodeString (blankText));

      if (method.equals (decodeString (blankText)))
        method = decodeString (blankText);

      if (!decodeString (blankText).equals (method) &&
        !decodeString (blankText).equals (method) &&
        decodeString (blankText).equals (url.getProtocol()))
        throw new ProtocolException (decodeString (blankText) + method + decodeString (blankText));

      if (responseStream != null)
        throw new ProtocolException (decodeString (blankText));

      if (!reuseCachedHandler())
        connect();

      requestWriter = (PrintStream)handler.getOutputStream();

      if (requestBody == null)
        requestBody = new RequestOutputStream();

      return requestBody;
    } catch (RuntimeException re) {
      resetConnection();
      throw re;
    } catch (IOException ioe) {
      resetConnection();
      throw ioe;
    }
  }

  public synchronized InputStream getInputStream () throws IOException
  {
    if (!doInput)
      throw new ProtocolException (decodeString (blankText));

    // A failure from an earlier call is replayed. A RuntimeException is rethrown as is. Anything
    // else is wrapped in a new IOException, with the original as its cause when vendorVersion
    // allows. If wrapping fails, the stored exception is cast and thrown.
    if (lastError != null) {
      if (lastError instanceof RuntimeException)
        throw (RuntimeException)lastError;

      IOException e;

      try {
        e = new IOException();

        if (vendorVersion.compareTo (decodeString (blankText)) >= 0)
          e.initCause (lastError);
      } catch (Exception ee) {
        e = (IOException)lastError;
      }

      throw e;
    }

    if (responseStream != null)
      return responseStream;

    // count grows on redirects and on fresh authentication retries, but not on the continuation
    // steps of a pending tunnel scheme.
    int count = 0;
    int response = 0;
    AuthenticationInfo proxyAuth = null;
    AuthenticationInfo serverAuth = null;
    ChallengeParser serverChallenge = null;

    try {
      // every retry, including the authentication retries, counts against the limit
      do {
        // A new cache key is registered for each attempt, because resetConnection unregisters the
        // previous one.
        cacheEntry = new RequestKey (url.getFile(), null);
        CacheManager.instance.register (cacheEntry);

        if (!reuseCachedHandler())
          connect();

        requestWriter = (PrintStream)handler.getOutputStream();
        sendRequest();
        handler.readResponse (responseHeaders, cacheEntry, this);
        responseStream = new ResponseStream (this, handler.getInputStream());

        response = getResponseCode();

        if (response == HTTP_PROXY_AUTH) {
          ChallengeParser proxyChallenge = new ChallengeParser (
            decodeString (blankText), responseHeaders);

          // Second leg of a multi-step scheme. The body is drained so the socket can be reused,
          // the new challenge goes to the same authenticator, and a pending server challenge gets
          // its headers refreshed too. If either step fails, the connection is reset and an
          // IOException is thrown.
          if (proxyAuthPending) {
            String responseKey = responseHeaders.findValue (decodeString (blankText));

            skipResponseBody();

            if (!proxyAuth.setHeaders (this, proxyChallenge.getHeaderSet(), responseKey)) {
              resetConnection();
              throw new IOException (decodeString (blankText));
            }

            if ((serverAuth != null) && (serverChallenge != null))
              if (!serverAuth.setHeaders (this, serverChallenge.getHeaderSet(), responseKey)) {
                resetConnection();
                throw new IOException (decodeString (blankText));
              }

            authRetryState = null;
            proxyAuthPending = false;
            continue;
          }

          // A non-null result already has its headers set, so the attempt is discarded and
          // repeated. A null result lets the 407 fall through as the final response.
          proxyAuth = selectAuthenticator (proxyAuth, proxyChallenge);

          if (proxyAuth != null) {
            count++;
            resetConnection();
            continue;
          }
        }

        // Caches the proxy credentials once an attempt gets past the proxy challenge.
        if (proxyAuth != null)
          proxyAuth.addToCache();

        if (response == HTTP_UNAUTHORIZED) {
          serverChallenge = new ChallengeParser (decodeString (blankText), responseHeaders);
          String responseKey = serverChallenge.getRaw();

          if (serverAuthPending) {
            skipResponseBody();

            if (!serverAuth.setHeaders (this, null, responseKey)) {
              resetConnection();
              throw new IOException (decodeString (blankText));
            }

            serverAuthPending = false;
            authRetryState = null;
            continue;
          }

          // If the previous server authenticator reports the challenge as stale, its header is
          // reissued and the request retried without prompting. Otherwise its cached entry is
          // removed and a new authenticator is built.
          if ((serverAuth != null) && !(serverAuth instanceof TunnelAuthentication))
            if (serverAuth.isAuthorizationStale (responseKey)) {
              resetConnection();
              count++;
              requestHeaders.set (serverAuth.getHeaderName(), serverAuth.getHeaderValue (url, method));
              serverAuthenticator = serverAuth;
              continue;
            }
            else
              serverAuth.removeCached();

          serverAuth = createServerAuthenticator (serverChallenge);
          serverAuthenticator = serverAuth;

          if (serverAuth != null) {
            resetConnection();
            count++;
            continue;
          }
        }

        if (serverAuth != null) {
          // Each space-separated token becomes a URL relative to url and gets its own cache entry
          // with the same realm, credentials and session. For example "/a /b" gives two entries.
          // Tokens that fail as URLs are skipped.
          if ((serverAuth instanceof ChallengeAuthentication) && (pendingAuthValue != null)) {
            ChallengeAuthentication ca = (ChallengeAuthentication)serverAuth;
            StringTokenizer st = new StringTokenizer (pendingAuthValue, " ");
            String pi = ca.realm;
            PasswordAuthentication pa = ca.credentials;
            authSession = ca.session;

            while (st.hasMoreTokens()) {
              String nextVal = st.nextToken();

              try {
                URL authUrl = new URL (url, nextVal);

                new ChallengeAuthentication (false, authUrl, pi, decodeString (blankText),
                  pa, authSession).addToCache();
              } catch (Exception x) {
              }
            }
          }
          else {
            // The cached entry is replaced by a clone whose path is the request's directory. On
            // newer runtimes, when the realm path does not start with that directory, or the
            // directory is not shorter, getRootPath combines the two.
            if (serverAuth instanceof ServerAuthentication) {
              String file = null;
              String javaSpec = System.getProperty (decodeString (blankText));

              if (javaSpec.compareTo (decodeString (blankText)) >= 0)
                file = url.getPath();
              else
                file = stripQueryAndFragment (url.getFile());

              String dir = AuthenticationInfo.reducePath (file);
              String realmPath = serverAuth.path;

              if (javaSpec.compareTo (decodeString (blankText)) >= 0)
                if (!realmPath.startsWith (dir) || (dir.length() >= realmPath.length()))
                  dir = ServerAuthentication.getRootPath (realmPath, dir);

              ServerAuthentication sa = (ServerAuthentication)serverAuth.clone();
              serverAuth.removeCached();
              sa.path = dir;
              serverAuth = sa;
            }

            serverAuth.addToCache();
          }
        }

        // Only a 200 triggers the authenticator check. Any other status stops further checks for
        // this connection.
        if (response == HTTP_OK)
          handleAuthResponse (false);
        else
          needsAuthUpdate = false;

        // No redirect was taken, so this response is final. An absent or unparsable length leaves
        // contentLength at -1.
        if (!followRedirect()) {
          int contentLength = -1;

          try {
            String cl = responseHeaders.findValue (decodeString (blankText));
            contentLength = Integer.parseInt (cl);
          } catch (Exception e) {
          }

          // These requests carry no body: two method names, a zero length, 304 or 204. The handler
          // goes back to the pool and an empty stream stands in. Below 400 the method returns at
          // once with connected cleared; error codes go on to the throws below.
          if (method.equals (decodeString (blankText)) ||
              method.equals (decodeString (blankText)) ||
              (contentLength == 0) || (response == HTTP_NOT_MODIFIED) || (response == HTTP_NO_CONTENT)) {
            if (cacheEntry != null)
              CacheManager.instance.unregister (cacheEntry);

            handler.releaseConnection();
            handler = null;
            responseStream = new EmptyStream();

            if (response < 400) {
              connected = false;
              return responseStream;
            }
          }

          if (response >= 400) {
            // 404 and 410 always throw FileNotFoundException. Other errors throw an IOException
            // that carries the code on newer runtimes, and FileNotFoundException otherwise. The
            // error body stays reachable through getErrorStream.
            if ((response == HTTP_NOT_FOUND) || (response == HTTP_GONE))
              throw new FileNotFoundException (url.toString());
            else if (System.getProperty (decodeString (blankText)).compareTo
                (decodeString (blankText)) >= 0)
              throw new IOException (decodeString (blankText) + response + decodeString (blankText) +
                url.toString());
            else
              throw new FileNotFoundException (url.toString());
          }

          return responseStream;
        }

        count++;
      } while (count < retryLimit);

      // Reached only after retryLimit attempts. The message includes the final count.
      throw new ProtocolException (decodeString (blankText) + count + blankLabel);
    } catch (RuntimeException r) {
      resetConnection();
      lastError = r;
      throw r;
    } catch (IOException e) {
      lastError = e;
      throw e;
    } finally {
      // Runs on return and on throw alike. It ends whichever authenticator matches the last
      // response code.
      if ((response == HTTP_PROXY_AUTH) && (proxyAuth != null))
        proxyAuth.endAuthRequest();
      else if ((response == HTTP_UNAUTHORIZED) && (serverAuth != null))
        serverAuth.endAuthRequest();
    }
  }

  /**
   * Returns the response stream only for a response of 400 or above that was read while connected.
   * Otherwise it returns null.
   */
  public InputStream getErrorStream()
  {
    if (connected && (responseCode >= 400) && (responseStream != null))
      return responseStream;

    return null;
  }

  /**
   * Shared by both proxy paths. A stale non-tunnel authenticator is reused with a fresh header, a
   * non-stale one is dropped from the cache, and otherwise a new one is built from the challenge.
   * The result is also stored in proxyAuthenticator.
   */
  private AuthenticationInfo selectAuthenticator (AuthenticationInfo auth, ChallengeParser cp)
  {
    if ((auth != null) && !(auth instanceof TunnelAuthentication))
      if (auth.isAuthorizationStale (cp.getRaw())) {
        requestHeaders.set (auth.getHeaderName(), auth.getHeaderValue (url, method));
        proxyAuthenticator = auth;
        return auth;
      }
      else
        auth.removeCached();

    auth = addProxyAuthHeader (cp);

    proxyAuthenticator = auth;
    return auth;
  }

  /**
   * Swaps in a fresh header set that carries at most one header copied from the current set. It
   * loops on 407 until another code or retryLimit, then restores the original set. The restore
   * runs only when no exception is thrown. Later passes reconnect through the proxy the previous
   * handler used.
   */
  public synchronized void authenticateProxyRequest () throws IOException
  {
    int count = 0;
    String statusLine = "";
    int response = 0;
    AuthenticationInfo auth = null;
    String host = null;
    int port = -1;
    HeaderCollection ciphers = requestHeaders;
    requestHeaders = new HeaderCollection();
    String cipher = ciphers.findValue (decodeString (blankText));

    if (cipher != null)
      requestHeaders.add (decodeString (blankText), cipher);

    try {
      for (;;) {
        if (!reuseCachedHandler())
          openProxyHandler (url, host, port, false);

        sendConnectRequest();
        responseHeaders.reset();
        handler.readResponse (responseHeaders, new RequestKey (url.getFile(), null),
          this);

        statusLine = responseHeaders.getValue (0);
        StringTokenizer st = new StringTokenizer (statusLine);

        // The status line is split on whitespace, and the second token is read as the code. For "X
        // 407 Y" that gives 407.
        st.nextToken();
        response = Integer.parseInt (st.nextToken().trim());

        if (response == HTTP_PROXY_AUTH) {
          ChallengeParser cp = new ChallengeParser (decodeString (blankText),
            responseHeaders);

          if (!proxyAuthPending) {
            auth = selectAuthenticator (auth, cp);

            if (auth != null) {
              host = handler.getCachedProxy();
              port = handler.getCachedProxyPort();
              resetConnection();
              count++;
            }
            else
              break;
          }
          else {
            String responseKey = responseHeaders.findValue (decodeString (blankText));

            skipResponseBody();

            if (!auth.setHeaders (this, cp.getHeaderSet(), responseKey)) {
              host = handler.getCachedProxy();
              port = handler.getCachedProxyPort();
              resetConnection();
              throw new IOException (decodeString (blankText));
            }

            authRetryState = null;
            proxyAuthPending = false;
          }
        }
        else
          break;

        if (count >= retryLimit)
          break;
      }

      // Credentials are cached only when the loop ended below the limit. A non-200 answer also
      // closes the connection before the throw below.
      if (count < retryLimit) {
        if (auth != null)
          auth.addToCache();

        if (response != HTTP_OK)
          resetConnection();
      }

      if ((count >= retryLimit) || (response != HTTP_OK))
        throw new IOException (decodeString (blankText) + statusLine + blankLabel);
    } finally {
      if ((response == HTTP_PROXY_AUTH) && (auth != null))
        auth.endAuthRequest();
    }

    requestHeaders = ciphers;
    responseHeaders.reset();
  }

  /**
   * The port is defaulted before the request line is built, so that line always names a port. The
   * host header adds it only when it differs from the default.
   */
  private void sendConnectRequest() throws IOException
  {
    int port = url.getPort();
    int defaultPort;

    if (System.getProperty (decodeString (blankText)).compareTo
        (decodeString (blankText)) >= 0)
      defaultPort = url.getDefaultPort();
    else
      defaultPort = serverInfo.getDefaultPort();

    if (port == -1)
      port = defaultPort;

    requestHeaders.prepend (decodeString (blankText) + url.getHost() +
      blankLabel + port + " " + decodeString (blankText), null);

    requestHeaders.setIfNotSet (decodeString (blankText), userAgent);

    String host = url.getHost();

    if (port != -1 && port != defaultPort)
      host = host + blankLabel + String.valueOf (port);

    requestHeaders.setIfNotSet (decodeString (blankText), host);

    requestHeaders.setIfNotSet (decodeString (blankText),
      decodeString (blankText));

    addCachedAuthHeader (requestHeaders);
    handler.sendRequest (requestHeaders, null);
    // Blanks the entry at index 0, which prepend just filled, after it has been written, so a
    // repeated call does not leave an old request line in place.
    requestHeaders.setAt (0, null, null);
  }

  private void addCachedAuthHeader (HeaderCollection hc)
  {
    AuthenticationInfo ai = AuthenticationInfo.getProxyAuth (handler.getCachedProxy(),
      handler.getCachedProxyPort());

    if ((ai != null) && ai.isPreemptive()) {
      hc.setIfNotSet (ai.getHeaderName(), ai.getHeaderValue (url, method));
      proxyAuthenticator = ai;
    }
  }

  /**
   * Builds a proxy authenticator only when the handler has a proxy and the challenge is present.
   * The scheme maps to type 'B', 'D', the tunnel type, or 0. A cached realm entry is tried first,
   * then a prompt chosen by type, then authHandler. The result is dropped if setHeaders rejects
   * the challenge.
   */
  private AuthenticationInfo addProxyAuthHeader (ChallengeParser task)
  {
    AuthenticationInfo result = null;
    String responseKey = task.getRaw();
    String proxyHost = handler.getCachedProxy();
    int proxyPort = handler.getCachedProxyPort();

    if ((proxyHost != null) && task.isPresent()) {
      HeaderSet hs = task.getHeaderSet();
      String pi = hs.findValue (decodeString (blankText));
      char type;
      String scheme = task.getScheme();

      if (decodeString (blankText).equalsIgnoreCase (scheme))
        type = 'B';
      else if (decodeString (blankText).equalsIgnoreCase (scheme))
        type = 'D';
      else if (decodeString (blankText).equalsIgnoreCase (scheme) && TunnelAuthentication.isSupported())
        if (TunnelAuthentication.isEnabled()) {
          type = TunnelAuthentication.TYPE;
          proxyAuthPending = true;
        }
        else {
          if (debug)
            System.out.println (decodeString (blankText));

          type = 0;
        }
      else
        type = 0;

      // A missing realm becomes an empty string, so the realm lookup and the prompt never receive
      // null.
      if (pi == null)
        pi = "";

      result = AuthenticationInfo.getProxyAuthForRealm (proxyHost, proxyPort, pi, type);

      if (result == null) {
        if (type == 'B') {
          InetAddress addr = null;

          // A failed resolution leaves addr null, and the prompt is still shown.
          try {
            addr = (InetAddress)java.security.AccessController.doPrivileged (
              new ResolveHostAction (this, proxyHost));
          } catch (java.security.PrivilegedActionException e) {
          }

          PasswordAuthentication pa = requestPasswordAuth (proxyHost, addr, proxyPort,
            decodeString (blankText), pi, scheme);

          if (pa != null)
            result = new ServerAuthentication (true, proxyHost,
              proxyPort, pi, pa);
        }
        else if (type == 'D') {
          PasswordAuthentication pa = requestPasswordAuth (proxyHost, null,
            proxyPort, url.getProtocol(), pi, scheme);

          if (pa != null) {
            AuthSession session = new AuthSession();

            result = new ChallengeAuthentication (true, proxyHost, proxyPort, pi,
              scheme, pa, session);
          }
        }
        else if (type == TunnelAuthentication.TYPE) {
          PasswordAuthentication pa = null;

          if (!firstProxyAuth)
            pa = requestPasswordAuth (proxyHost, null, proxyPort, url.getProtocol(),
              "", scheme);

          firstProxyAuth = false;
          result = new TunnelAuthentication (true, proxyHost, proxyPort, pa);
        }
      }

      if ((result == null) && (authHandler != null) &&
          authHandler.supportsScheme (scheme)) {
        try {
          // The URL built for authHandler names the proxy host and port with a decoded protocol
          // and an empty file.
          URL authUrl = new URL (decodeString (blankText), proxyHost, proxyPort, "");
          String response = authHandler.getAuthorization (authUrl, scheme, pi);

          if (response != null)
            result = new ServerAuthentication (true, proxyHost, proxyPort, pi,
              response);
        } catch (MalformedURLException e) {
        }
      }

      if ((result != null) && !result.setHeaders (this, hs, responseKey))
        result = null;
    }

    return result;
  }

  /**
   * Server-side counterpart of addProxyAuthHeader, keyed by url instead of the proxy. It also
   * records pendingAuthValue for every present challenge, null included. The host is resolved only
   * when no cached realm entry matched.
   */
  private AuthenticationInfo createServerAuthenticator (ChallengeParser task)
  {
    AuthenticationInfo result = null;
    String responseKey = task.getRaw();

    if (task.isPresent()) {
      HeaderSet hs = task.getHeaderSet();
      String pi = hs.findValue (decodeString (blankText));
      char type;
      String scheme = task.getScheme();

      if (decodeString (blankText).equalsIgnoreCase (scheme))
        type = 'B';
      else if (decodeString (blankText).equalsIgnoreCase (scheme))
        type = 'D';
      else if (decodeString (blankText).equalsIgnoreCase (scheme) && TunnelAuthentication.isSupported())
        if (TunnelAuthentication.isEnabled()) {
          type = TunnelAuthentication.TYPE;
          serverAuthPending = true;
        }
        else {
          if (debug)
            System.out.println (decodeString (blankText));

          type = 0;
        }
      else
        type = 0;

      pendingAuthValue = hs.findValue (decodeString (blankText));

      if (pi == null)
        pi = blankLabel;

      result = AuthenticationInfo.getServerAuthForRealm (url, pi, type);
      InetAddress addr = null;

      if (result == null)
        try {
          addr = InetAddress.getByName (url.getHost());
        } catch (UnknownHostException e) {
        }

      int port = url.getPort();

      // An absent port is replaced by the default, chosen with the same runtime test as in
      // sendRequest.
      if (port == -1) {
        if (System.getProperty (decodeString (blankText)).compareTo
            (decodeString (blankText)) >= 0)
          port = url.getDefaultPort();
        else
          port = serverInfo.getDefaultPort();
      }

      if (result == null) {
        if (type == 'B') {
          PasswordAuthentication pa = requestPasswordAuth (url.getHost(), addr, port,
            url.getProtocol(), pi, scheme);

          if (pa != null)
            result = new ServerAuthentication (false, url, pi, pa);
        }

        if (type == 'D') {
          PasswordAuthentication pa = requestPasswordAuth (url.getHost(), addr,
            port, url.getProtocol(), pi, scheme);

          if (pa != null) {
            authSession = new AuthSession();

            result = new ChallengeAuthentication (false, url, pi, scheme, pa,
              authSession);
          }
        }

        if (type == TunnelAuthentication.TYPE) {
          URL authUrl = null;

          try {
            // Resolving "" against url gives the tunnel authenticator a base URL. If that fails,
            // url itself is used.
            authUrl = new URL (url, "");
          } catch (Exception e) {
            authUrl = url;
          }

          PasswordAuthentication pa = null;

          if (!firstServerAuth)
            pa = requestPasswordAuth (url.getHost(), addr, port, url.getProtocol(),
              "", scheme);

          firstServerAuth = false;
          result = new TunnelAuthentication (false, authUrl, pa);
        }
      }

      if ((result == null) && (authHandler != null) &&
          authHandler.supportsScheme (scheme)) {
        String response = authHandler.getAuthorization (url, scheme, pi);

        if (response != null)
          result = new ServerAuthentication (false, url, pi, response);
      }

      if ((result != null) && !result.setHeaders (this, hs, responseKey))
        result = null;
    }

    return result;
  }

  /**
   * Each enabled authenticator checks a response header when one is present, or on every call when
   * is401 is true, and is then cleared. After both are cleared, later calls return at once. An
   * IOException resets the connection before it propagates.
   */
  private void handleAuthResponse (boolean is401) throws IOException
  {
    try {
      if (!needsAuthUpdate)
        return;

      if (proxyCacheEnabled && (proxyAuthenticator != null)) {
        String value = responseHeaders.findValue (decodeString (blankText));

        if (is401 || (value != null)) {
          proxyAuthenticator.checkResponse (value, method, url);
          proxyAuthenticator = null;
        }
      }

      if (serverCacheEnabled && (serverAuthenticator != null)) {
        String value = responseHeaders.findValue (decodeString (blankText));

        if (is401 || (value != null)) {
          serverAuthenticator.checkResponse (value, method, url);
          serverAuthenticator = null;
        }
      }

      if ((serverAuthenticator == null) && (proxyAuthenticator == null))
        needsAuthUpdate = false;
    } catch (IOException e) {
      resetConnection();
      connected = false;
      throw e;
    }
  }

  /**
   * Static package-level entry point to the private handleAuthResponse.
   */
  static void invokeAuthResponse (SslHttpURLConnection httpConn, boolean is401)
    throws IOException
  {
    httpConn.handleAuthResponse (is401);
  }

  /**
   * Drains a challenge response so the same socket can carry the retry. The handler is marked
   * streaming and parked in cachedHandler. Chunked and keep-alive streams are read until read
   * returns 0 or less. Other streams are read up to the declared length: 300 bytes takes reads of
   * 128, 128 and 44. A missing length reads nothing.
   */
  private void skipResponseBody() throws IOException
  {
    handler.streaming = true;
    cachedHandler = handler;
    InputStream is = handler.getInputStream();

    try {
      if (((is instanceof ChunkedInputStream) ||
        (is instanceof KeepAliveStream))) {
        while (is.read (skipBuffer) > 0)
          ;
      }
      else {
        int contentLength = 0;
        int totalBytesRead = 0;

        try {
          String cl = responseHeaders.findValue (decodeString (blankText));
          contentLength = Integer.parseInt (cl);
        } catch (Exception e) {
        }

        int bytesRead;

        while (totalBytesRead < contentLength) {
          if ((bytesRead = is.read (skipBuffer)) != -1)
            totalBytesRead += bytesRead;
          else
            break;
        }
      }
    } catch (IOException e) {
      handler.streaming = false;
      cachedHandler = null;
      resetConnection();
      return;
    }

    try {
      if (is instanceof KeepAliveStream)
        is.close();
    } catch (IOException e) {
    }

    // Clearing the response state and connected makes the next loop pass go through
    // reuseCachedHandler and pick up the parked handler.
    responseCode = -1;
    responseHeaders = new HeaderCollection();
    connected = false;
  }

  /**
   * Closes the handler instead of returning it to the pool. It does not touch cachedHandler.
   */
  private void resetConnection()
  {
    responseCode = -1;

    if (cacheEntry != null)
      CacheManager.instance.unregister (cacheEntry);

    if (handler != null) {
      handler.close();
      handler = null;
      connected = false;
    }
  }

  /**
   * Cuts at the first '#', then at the last '?' of what remains. "/a/b?x=1#f" becomes "/a/b?x=1"
   * and then "/a/b".
   */
  private String stripQueryAndFragment (String filePlus)
  {
    int i = filePlus.indexOf ('#');
    String temp = (i < 0) ? filePlus : filePlus.substring (0, i);
    i = temp.lastIndexOf ('?');

    if (i != -1)
      temp = temp.substring (0, i);

    return temp;
  }

  /**
   * The setter and getter use the same runtime test, so the flag is always kept either in the
   * superclass or in the local field, never split between them.
   */
  public void setInstanceFollowRedirects (boolean value)
  {
    if (System.getProperty (decodeString (blankText)).compareTo
        (decodeString (blankText)) >= 0)
      super.setInstanceFollowRedirects (value);
    else
      followRedirects = value;
  }

  public boolean getInstanceFollowRedirects()
  {
    if (System.getProperty (decodeString (blankText)).compareTo
        (decodeString (blankText)) >= 0)
      return super.getInstanceFollowRedirects();

    return followRedirects;
  }

  /**
   * Returns true after re-pointing the connection for another attempt. An absolute location with a
   * different protocol is not followed. A location that fails as an absolute URL is resolved
   * against url.
   */
  private boolean followRedirect() throws IOException
  {
    if (!getInstanceFollowRedirects())
      return false;

    int stat = getResponseCode();

    if ((stat < HTTP_MULT_CHOICE) || (stat > 307) || (stat == 306) ||
        (stat == HTTP_NOT_MODIFIED))
      return false;

    String loc = getHeaderField (decodeString (blankText));
    URL locUrl;

    if (loc == null)
      return false;

    try {
      locUrl = new URL (loc);

      if (!url.getProtocol().equalsIgnoreCase (
        locUrl.getProtocol()))
        return false;
    } catch (MalformedURLException mue) {
      locUrl = new URL (url, loc);
    }

    resetConnection();
    responseHeaders = new HeaderCollection();

    // 305 keeps url, reconnects through the proxy named by the location's host and port, and
    // rewrites the request line in place.
    if (stat == HTTP_USE_PROXY) {
      connectViaProxy (url, locUrl.getHost(), locUrl.getPort());

      requestHeaders.setAt (0, method + " " + handler.getRequestURI() + " " +
        decodeString (blankText), null);

      connected = true;
    }
    else {
      url = locUrl;

      // For one method name, unless a system boolean is set, and for any code except 307, the
      // method is switched and the body and headers are dropped. Clearing headersSent makes
      // sendRequest rebuild the headers from scratch.
      if (method.equals (decodeString (blankText))
        && !Boolean.getBoolean (decodeString (blankText))
        && (stat != 307)) {
        requestHeaders = new HeaderCollection();
        headersSent = false;
        setRequestMethod (decodeString (blankText));
        requestBody = null;

        if (!reuseCachedHandler())
          connect();
      }
      else {
        if (!reuseCachedHandler())
          connect();

        // Otherwise headersSent stays true, so the request line and host header are overwritten in
        // place for the new url.
        requestHeaders.setAt (0, method + " " + handler.getRequestURI() + " " +
          decodeString (blankText), null);

        int port = url.getPort();
        String host = url.getHost();

        int defaultPort;

        if (System.getProperty (decodeString (blankText)).compareTo
            (decodeString (blankText)) >= 0)
          defaultPort = url.getDefaultPort();
        else
          defaultPort = serverInfo.getDefaultPort();

        if (port != -1 && port != defaultPort)
          host = host + blankLabel + String.valueOf (port);

        requestHeaders.set (decodeString (blankText), host);
      }
    }

    return true;
  }

  /**
   * With a response stream open, closing the stream handles the socket, and a persistent
   * connection is also removed from the cache so it is not reused. Without one, the handler is
   * closed directly.
   */
  public void disconnect()
  {
    responseCode = -1;

    if (cacheEntry != null)
      CacheManager.instance.unregister (cacheEntry);

    if (handler != null) {
      if (responseStream != null) {
        HttpKeepAliveConnection conn = handler;
        boolean cacheHandler = conn.isPersistent();

        try {
          responseStream.close();
        } catch (IOException e) {
        }

        if (cacheHandler)
          conn.removeFromCache();
      }
      else
        handler.close();

      handler = null;
      connected = false;
    }
  }

  /**
   * True only while a handler exists and reports a cached proxy.
   */
  public boolean usingProxy()
  {
    if (handler != null)
      return handler.getCachedProxy() != null;
    else
      return false;
  }

  /**
   * Reading the response first, with errors ignored, means headers of error responses are still
   * returned.
   */
  public String getHeaderField (String name)
  {
    try {
      getInputStream();
    } catch (IOException e) {
    }

    return responseHeaders.findValue (name);
  }

  public Map getHeaderFields()
  {
    try {
      getInputStream();
    } catch (IOException e) {
    }

    return responseHeaders.getHeaders();
  }

  public String getHeaderField (int n)
  {
    try {
      getInputStream();
    } catch (IOException e) {
    }

    return responseHeaders.getValue (n);
  }

  /**
   * Skips to the first space, then past any further spaces, and reads three digits. For "HTTP/1.1
   * 404 Not Found", the index moves from 8 to 9, the code is "404" and the message is "Not Found".
   * If parsing fails, getInputStream rethrows any stored error; otherwise -1 is returned.
   */
  public int getResponseCode() throws IOException
  {
    if (responseCode != -1)
      return responseCode;

    String responseText = getHeaderField (0);

    try {
      int colonIndex = responseText.indexOf (' ');

      while (responseText.charAt (colonIndex) == ' ')
        colonIndex++;

      responseCode = Integer.parseInt (responseText.substring (colonIndex,
        colonIndex + 3));

      responseMessage = responseText.substring (colonIndex + 4).trim();
      return responseCode;
    } catch (Exception e) {
      try {
        getInputStream();
      } catch (IOException ioex) {
        throw ioex;
      }
    }

    return responseCode;
  }

  public String getHeaderFieldKey (int n)
  {
    try {
      getInputStream();
    } catch (IOException e) {
    }

    return responseHeaders.getKey (n);
  }

  /**
   * The superclass call runs first, so its own checks apply before validation. set replaces any
   * earlier value.
   */
  public void setRequestProperty (String headerName, String headerValue)
  {
    super.setRequestProperty (headerName, headerValue);
    validateHeader (headerName, headerValue);
    requestHeaders.set (headerName, headerValue);
  }

  /**
   * The superclass is called only when vendorVersion compares high enough. add keeps existing
   * values under the same name.
   */
  public void addRequestProperty (String headerName, String headerValue)
  {
    if (vendorVersion.compareTo (decodeString (blankText)) >= 0)
      super.addRequestProperty (headerName, headerValue);

    validateHeader (headerName, headerValue);
    requestHeaders.add (headerName, headerValue);
  }

  /**
   * Package-level setter that validates the header but skips the superclass request-property
   * checks.
   */
  void setHeader (String header, String value)
  {
    validateHeader (header, value);
    requestHeaders.set (header, value);
  }

  /**
   * Names in restrictedHeaders, matched ignoring case, always return null.
   */
  public String getRequestProperty (String name)
  {
    if (name != null)
      for (int i = 0; i < restrictedHeaders.length; i++)
        if (name.equalsIgnoreCase (restrictedHeaders [i]))
          return null;

    return requestHeaders.findValue (name);
  }

  /**
   * Once connected this throws, as URLConnection does.
   */
  public Map getRequestProperties()
  {
    if (connected)
      throw new IllegalStateException (decodeString (blankText));

    return requestHeaders.getHeadersExcluding (restrictedHeaders);
  }

  /**
   * Does nothing on collection. Handlers are released only through disconnect, resetConnection or
   * closing the response stream.
   */
  public void finalize()
  {
  }

  String getMethod()
  {
    return method;
  }

  /**
   * XORs each character with one of five constants chosen by index mod 5. A seven-character input
   * uses key positions 0, 1, 2, 3, 4, 0, 1. Applying it twice returns the input, and an empty
   * input gives an empty result.
   */
  private static String decodeString (String encoded)
  {
    char chars[] = encoded.toCharArray();
    int length = chars.length;

    for (int index = 0; index < length; index++) {
      chars [index] = (char)(chars[index] ^
        (char)(((index % 5) == 2) ? 0x4e :
        (((index % 5) == 1) ? 0x57 :
        (((index % 5) == 0) ? 0x3a :
        (((index % 5) == 3) ? 0x02 : 0x64)))));
    }

    return new String (chars);
  }
}
