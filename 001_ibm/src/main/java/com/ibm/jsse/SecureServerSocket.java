package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * Secure server socket. This class does not do any handshaking or related
 * negotiation itself. Accepted connections are wrapped in SslSocketWrapper and
 * configuration is delegated to JsseSslEngine.
 */
public final class SecureServerSocket extends SSLServerSocket {
	/**
	 * The essential configuration of socket characteristics
	 */
	private JsseSslEngine config;

	/**
	 * Whether accepted sockets use client mode - default is false
	 */
	private boolean useClientMode;

	/**
	 * Whether new sessions may be created - default is true
	 */
	private boolean enableSessionCreation = true;

	/**
	 * Constructor for server.
	 */
	SecureServerSocket(int port, int backlog, JsseSslEngine ctx)
			throws IOException {
		super(port, backlog);
		config = ctx;
	}

	SecureServerSocket(
		int port,
		int backlog,
		InetAddress host,
		JsseSslEngine ctx)
		throws IOException {
		super(port, backlog, host);
		config = ctx;
	}

	/**
	 * Bare constructor. Creates an unbound server socket.
	 */
	SecureServerSocket(JsseSslEngine ctx) throws IOException {
		config = ctx;
	}

	/**
	 * Accept new secure connections.
	 */
	public Socket accept() throws IOException {
		return new SslSocketWrapper(
			super.accept(),
			config,
			useClientMode,
			enableSessionCreation);
	}

	/**
	 * Return the set of enabled cipher suites.
	 */
	public String[] getEnabledCipherSuites() {
		return config.getEnabledCipherSuites();
	}

	/**
	 * Enable cipher suites.
	 */
	public void setEnabledCipherSuites(String[] enable)
		throws IllegalArgumentException {
		if (enable == null)
			throw new IllegalArgumentException(decodeString(""));

		config.setEnabledSuites(enable);
	}

	/**
	 * Return the set of supported cipher suites.
	 */
	public String[] getSupportedCipherSuites() {
		return config.getSupportedSuites();
	}

	/**
	 * Return the set of supported protocols.
	 */
	public String[] getSupportedProtocols() {
		return config.getSupportedProtocols();
	}

	/**
	 * Return the set of enabled protocol suites.
	 */
	public String[] getEnabledProtocols() {
		return config.getEnabledProtocols();
	}

	/**
	 * Enable protocol suites.
	 */
	public void setEnabledProtocols(String[] enable)
		throws IllegalArgumentException {
		if (enable == null)
			throw new IllegalArgumentException(decodeString(""));

		config.setEnabledProtocols(enable);
	}

	/**
	 * Require client authentication.
	 */
	public void setNeedClientAuth(boolean need) {
		config.setNeedClientAuth(need);
	}

	/**
	 * Returns true if the server requires client authentication.
	 */
	public boolean getNeedClientAuth() {
		return (config.getNeedClientAuth());
	}

	/**
	 * Set want client authentication.
	 */
	public void setWantClientAuth(boolean want) {
		config.setWantClientAuth(want);
	}

	/**
	 * Return want client authentication setting.
	 */
	public boolean getWantClientAuth() {
		return (config.getWantClientAuth());
	}

	/**
	 * Configure the use of the client mode.
	 */
	public void setUseClientMode(boolean mode) {
		useClientMode = mode;
	}

	/**
	 * Return the use of client mode.
	 */
	public boolean getUseClientMode() {
		return useClientMode;
	}

	/**
	 * Configure sessions to be created.
	 */
	public void setEnableSessionCreation(boolean flag) {
		enableSessionCreation = flag;
	}

	/**
	 * Return the session creation bit.
	 */
	public boolean getEnableSessionCreation() {
		return enableSessionCreation;
	}

	// Each character is XORed with a key that repeats every five positions
	private static String decodeString(String value) {
	char[] charArray = value.toCharArray();
	int lenStr = charArray.length;
	int i = 0;
	do {
		char c = charArray[i];
		switch(i % 5){
			case 0:
				charArray[i] = (char)(c ^ 80);
				break;
			case 1:
				charArray[i] = (char)(c ^ 80);
				break;
			case 2:
				charArray[i] = (char)(c ^ 112);
				break;
			case 3:
				charArray[i] = (char)(c ^ 9);
				break;
			default:
				charArray[i] = (char)(c ^ 93);
				break;
		}
		i++;
	} while(i < lenStr);
	return new String(charArray);
}

}
