/*
 * Adapts the SslLiteBase handshake engine to the javax.net.ssl key and trust manager model. init
 * turns each supplied key or trust manager into an entry registered through addKeyTrustManager.
 * The protected callbacks receive an SslSocketWrapper as the socket, convert the peer's CertEntry
 * chain to X509 certificates and ask the stored trust managers in turn, and the first one that
 * accepts decides the result. onCipherSelected has to run before the trust checks, because it
 * stores the mapped cipher name they pass as the auth type. Protocol and suite choices live in the
 * inherited tlsEnabled, sslEnabled and extraProtocolsEnabled flags and in the base cipher list,
 * and getDefault lazily builds a shared instance from the platform default managers.
 */
package com.ibm.jsse;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;

import com.ibm.sslite.AlertException;
import com.ibm.sslite.CertEntry;
import com.ibm.sslite.CipherInfo;
import com.ibm.sslite.SslLiteBase;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

final class JsseSslEngine extends SslLiteBase {
	/**
	 * Created by each constructor, mode 0 for this server-side state and mode 1 for the
	 * client-side one below.
	 */
	SessionState serverContext;
	SessionState clientContext;
	/**
	 * Kept as given to init and possibly null; checkPeerCertificates falls back to platform
	 * default trust managers only when both arrays are null.
	 */
	KeyManager[] keyManagers;
	TrustManager[] trustManagers;
	SecureRandom secureRandom;
	// 0 = no client authentication, 1 = client authentication wanted, 2 = client authentication needed
	private byte authMode;
	/**
	 * Built on the first call to getDefault and returned by every later call.
	 */
	private static JsseSslEngine defaultInstance;
	/**
	 * Set once by the static initializer and copied into the inherited debug field by each
	 * constructor.
	 */
	private static boolean debugEnabled;
	/**
	 * Auth-type string passed to every trust-manager check; onCipherSelected overwrites it for the
	 * latest negotiated suite, and all sockets using this engine share it.
	 */
	private String cipherName;
	/**
	 * Option values understood by setProtocolLevel: optionAll (10) turns on all three groups, and
	 * optionNone (0) turns on TLS and SSL without the extra group.
	 */
	private final int optionNone;
	private final int optionTls;
	private final int optionSsl;
	private final int optionExtra;
	private final int optionAll;
	private final int[] protocolLevels;
	private final String[] protocolNames;
	/**
	 * The 22 suites that become the supported list when the static initializer's property
	 * comparison comes out lower; suitesModern holds 31.
	 */
	static final String[] suitesDefault = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
	static final String[] suitesModern = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("")};
	/**
	 * One of the two arrays above, chosen once by the static initializer; the constructors enable
	 * all of it, and setEnabledCipherSuites rejects any name outside it.
	 */
	private static String[] supportedSuites;

	/**
	 * Starts at protocol level 0, so TLS and SSL are on and the extra group is off, with every
	 * supported suite enabled.
	 */
	JsseSslEngine() {
		this.authMode = 0;
		this.optionNone = 0;
		this.optionTls = 20;
		this.optionSsl = 30;
		this.optionExtra = 31;
		this.optionAll = 10;
		// the level of each protocol name, in the order of protocolNames: TLS, SSL, the two extra names, TLS and SSL, all
		this.protocolLevels = new int[]{this.optionTls, this.optionSsl, this.optionExtra, this.optionExtra, this.optionNone, this.optionAll};
		this.protocolNames = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
		this.serverContext = new SessionState();
		this.serverContext.setMode(0);
		this.clientContext = new SessionState();
		this.clientContext.setMode(1);
		debug = debugEnabled;
		this.setProtocolLevel(0);
		this.setEnabledCipherSuites(supportedSuites);
	}

	/**
	 * Same setup as the no-argument constructor, but the given option value picks the initial
	 * groups; a value setProtocolLevel does not know leaves the inherited flags untouched.
	 */
	JsseSslEngine(int level) {
		this.authMode = 0;
		this.optionNone = 0;
		this.optionTls = 20;
		this.optionSsl = 30;
		this.optionExtra = 31;
		this.optionAll = 10;
		// the level of each protocol name, in the order of protocolNames: TLS, SSL, the two extra names, TLS and SSL, all
		this.protocolLevels = new int[]{this.optionTls, this.optionSsl, this.optionExtra, this.optionExtra, this.optionNone, this.optionAll};
		this.protocolNames = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
		this.serverContext = new SessionState();
		this.serverContext.setMode(0);
		this.clientContext = new SessionState();
		this.clientContext.setMode(1);
		debug = debugEnabled;
		this.setProtocolLevel(level);
		this.setEnabledCipherSuites(supportedSuites);
	}

	/**
	 * Converts a linked CertEntry chain into javax.security.cert certificates in chain order; a
	 * null entry or any parse failure gives null.
	 */
	static final X509Certificate[] toX509Certificates(CertEntry entry) {
		if(entry != null) {
			int count = 1;
			CertEntry current = entry;

			CertEntry next;
			// Counting stops at a null link or at an entry that links to itself, so a single
			// self-linked entry counts as 1 instead of looping forever.
			while((next = current.getNext()) != null && current != next) {
				current = next;
				++count;
			}

			X509Certificate[] certificates = new X509Certificate[count];

			try {
				// Walks the chain again from the head, reusing entry as the cursor and parsing
				// each element from its encoded bytes.
				for(int index = 0; index < count; ++index) {
					certificates[index] = X509Certificate.getInstance(entry.getEncoded());
					entry = entry.getNext();
				}

				return certificates;
			} catch (CertificateException e) {
				if(debugEnabled) {
					e.printStackTrace();
				}

				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Same counting and walk as toX509Certificates, but each element is parsed through a
	 * java.security.cert CertificateFactory, and a new factory is requested per element.
	 */
	static final Certificate[] toCertificates(CertEntry entry) {
		if(entry != null) {
			int count = 1;
			CertEntry current = entry;

			CertEntry next;
			while((next = current.getNext()) != null && current != next) {
				current = next;
				++count;
			}

			java.security.cert.X509Certificate[] certificates = new java.security.cert.X509Certificate[count];

			try {
				for(int index = 0; index < count; ++index) {
					certificates[index] = (java.security.cert.X509Certificate)CertificateFactory.getInstance(decode("")).generateCertificate(new ByteArrayInputStream(entry.getEncoded()));
					entry = entry.getNext();
				}

				return certificates;
			} catch (java.security.cert.CertificateException e) {
				if(debugEnabled) {
					e.printStackTrace();
				}

				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. Both factories are
	 * initialised with a null KeyStore so they pick their default sources, and any failure is
	 * rethrown unchecked with the cause's message appended.
	 */
	static synchronized JsseSslEngine getDefault() {
		if(defaultInstance != null) {
			return defaultInstance;
		} else {
			try {
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustFactory.init((KeyStore)null);
				KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyFactory.init((KeyStore)null, (char[])null);
				JsseSslEngine engine = new JsseSslEngine();
				engine.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), (SecureRandom)null);
				defaultInstance = engine;
				return defaultInstance;
			} catch (Exception e) {
				throw new RuntimeException(decode("") + e.getMessage());
			}
		}
	}

	/**
	 * Checks every non-null name against supportedSuites, then hands the base class one
	 * space-separated string; for example {A, null, B}, with A and B supported, becomes "A B "
	 * with a trailing space. An unknown name throws before the base list is touched.
	 */
	final void setEnabledCipherSuites(String[] suites) {
		StringBuffer buffer = new StringBuffer();

		for(int index = 0; index < suites.length; ++index) {
			boolean found = false;
			if(suites[index] != null) {
				for(int suiteIndex = 0; suiteIndex < supportedSuites.length; ++suiteIndex) {
					if(suites[index].compareTo(supportedSuites[suiteIndex]) == 0) {
						buffer.append(suites[index]);
						buffer.append(" ");
						found = true;
						break;
					}
				}

				if(!found) {
					throw new IllegalArgumentException(suites[index]);
				}
			}
		}

		try {
			this.setCipherSuiteList(buffer.toString());
		} catch (AlertException e) {
			throw new IllegalArgumentException();
		}
	}

	final String[] getEnabledSuites() {
		return this.getCipherSuiteList();
	}

	final String[] getSupportedSuites() {
		// Cloned so that callers cannot change the shared static array.
		return supportedSuites.clone();
	}

	final String[] getSupportedProtocols() {
		return this.protocolNames.clone();
	}

	/**
	 * Rebuilds the names from the three inherited flags rather than storing them. The extra group
	 * contributes two names, and a combined name is added whenever TLS and SSL are both on,
	 * whether or not the extra group is. Returns null if building the list fails.
	 */
	final synchronized String[] getEnabledProtocols() {
		String[] result = null;

		try {
			Vector protocols = new Vector();
			if(this.tlsEnabled) {
				protocols.add(decode(""));
			}

			if(this.sslEnabled) {
				protocols.add(decode(""));
			}

			if(this.extraProtocolsEnabled) {
				protocols.add(decode(""));
				protocols.add(decode(""));
				if(this.tlsEnabled && this.sslEnabled) {
					protocols.add(decode(""));
				}
			} else if(this.tlsEnabled && this.sslEnabled) {
				protocols.add(decode(""));
			}

			if(debugEnabled) {
				System.out.println(decode("") + protocols.toString());
			}

			result = (String[])protocols.toArray(new String[0]);
		} catch (Exception e) {
			System.out.println(decode(""));
		}

		return result;
	}

	/**
	 * A first pass validates the whole array, so a null or unknown name throws before any flag
	 * changes; an empty array changes nothing.
	 */
	final void setEnabledProtocols(String[] protocols) throws IllegalArgumentException {
		StringBuffer buffer = new StringBuffer();
		int level = 0;
		int index = 0;

		while(index < protocols.length) {
			int nameIndex = 0;
			boolean found = false;

			while(nameIndex < this.protocolNames.length) {
				// The null check sits inside the name loop, so it fires on that element's first
				// comparison.
				if(protocols[index] == null) {
					throw new IllegalArgumentException(decode(""));
				}

				if(protocols[index].equals(this.protocolNames[nameIndex])) {
					buffer.append(protocols[index]);
					buffer.append(" ");
					found = true;
					break;
				}

				++nameIndex;
			}

			if(!found) {
				throw new IllegalArgumentException(protocols[index]);
			}

			++index;
		}

		// The second pass replays the validated names in order under the same lock that
		// getEnabledProtocols holds.
		StringTokenizer tokenizer = new StringTokenizer(buffer.toString());
		boolean tls = false, ssl = false, extra = false;
		synchronized(this) {
			while(tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();

				// There is no break, so if several names compare equal, the last matching index
				// decides the level.
				for(int nameIndex = 0; nameIndex < this.protocolNames.length; ++nameIndex) {
					if(token.equals(this.protocolNames[nameIndex])) {
						level = this.protocolLevels[nameIndex];
					}
				}

				// This call sets the flags for this name alone, and the accumulators below fold
				// back what earlier names enabled. For example, with TLS then SSL: after TLS only
				// tls is true; SSL then clears tlsEnabled, but the tls accumulator restores it,
				// leaving both on.
				this.setProtocolLevel(level);
				// each name adds its protocol groups to those of the names before it
				this.tlsEnabled = tls |= this.tlsEnabled;
				this.sslEnabled = ssl |= this.sslEnabled;
				this.extraProtocolsEnabled = extra |= this.extraProtocolsEnabled;
			}
		}
	}

	/**
	 * Need and want share authMode, so the later call wins: setWantClientAuth(true) followed by
	 * setNeedClientAuth(false) leaves mode 0, and both getters return false. The base's
	 * clientAuthRequested follows whether any mode is set.
	 */
	public void setNeedClientAuth(boolean need) {
		this.authMode = (byte)(need?2:0);
		if(this.authMode != 0) {
			this.clientAuthRequested = true;
		} else {
			this.clientAuthRequested = false;
		}

	}

	public boolean getNeedClientAuth() {
		return this.authMode == 2;
	}

	/**
	 * Follows the same shared-mode rule as setNeedClientAuth, so false also clears a previously
	 * set need.
	 */
	public void setWantClientAuth(boolean want) {
		this.authMode = (byte)(want?1:0);
		if(this.authMode == 0) {
			this.clientAuthRequested = false;
		} else {
			this.clientAuthRequested = true;
		}

	}

	public boolean getWantClientAuth() {
		return this.authMode == 1;
	}

	/**
	 * Stores both arrays as given and registers one entry per non-null manager through
	 * addKeyTrustManager, key managers first. A KeyManagerImpl contributes its own sslContext, and
	 * any other X509 key manager is wrapped in an SslKeyTrustManager with no trust side. A manager
	 * of another type throws KeyManagementException, and entries registered before it stay
	 * registered.
	 */
	final void init(KeyManager[] keys, TrustManager[] trusts, SecureRandom random) throws KeyManagementException {
		this.keyManagers = keys;
		this.trustManagers = trusts;

		int index;
		for(index = 0; keys != null && index < keys.length; ++index) {
			if(keys[index] != null) {
				if(keys[index] instanceof KeyManagerImpl) {
					this.addKeyTrustManager(((KeyManagerImpl)keys[index]).sslContext);
				} else if(keys[index] instanceof X509KeyManagerJavaxWrapper) {
					Object unwrapped = ((X509KeyManagerJavaxWrapper)keys[index]).unWrap();
					Object inner;
					if(unwrapped instanceof X509KeyManagerComIBMWrapper) {
						inner = ((X509KeyManagerComIBMWrapper)unwrapped).unWrap();
						if(inner instanceof KeyManagerImpl) {
							this.addKeyTrustManager(((KeyManagerImpl)inner).sslContext);
						} else {
							this.addKeyTrustManager(new SslKeyTrustManager((X509KeyManager)keys[index], (X509TrustManager)null, random));
						}
					} else {
						// A single-wrapped manager must wrap a com.ibm X509KeyManager; the outer
						// wrapper itself is what goes into the SslKeyTrustManager.
						if(!(unwrapped instanceof com.ibm.net.ssl.X509KeyManager)) {
							throw new KeyManagementException();
						}

						this.addKeyTrustManager(new SslKeyTrustManager((X509KeyManager)keys[index], (X509TrustManager)null, random));
					}
				} else {
					if(!(keys[index] instanceof X509KeyManager)) {
						throw new KeyManagementException();
					}

					this.addKeyTrustManager(new SslKeyTrustManager((X509KeyManager)keys[index], (X509TrustManager)null, random));
				}
			}
		}

		// Mirrors the key loop for trust managers, building SslKeyTrustManager entries with no key
		// side.
		for(index = 0; trusts != null && index < trusts.length; ++index) {
			if(trusts[index] != null) {
				if(trusts[index] instanceof TrustManagerImpl) {
					this.addKeyTrustManager(((TrustManagerImpl)trusts[index]).sslContext);
				} else if(trusts[index] instanceof X509TrustManagerJavaxWrapper) {
					Object unwrapped = ((X509TrustManagerJavaxWrapper)trusts[index]).unWrap();
					Object inner;
					if(unwrapped instanceof X509TrustManagerComIBMWrapper) {
						inner = ((X509TrustManagerComIBMWrapper)unwrapped).unWrap();
						if(inner instanceof TrustManagerImpl) {
							this.addKeyTrustManager(((TrustManagerImpl)inner).sslContext);
						} else {
							this.addKeyTrustManager(new SslKeyTrustManager((X509KeyManager)null, (X509TrustManager)trusts[index], random));
						}
					} else {
						if(!(unwrapped instanceof com.ibm.net.ssl.X509TrustManager)) {
							throw new KeyManagementException();
						}

						this.addKeyTrustManager(new SslKeyTrustManager((X509KeyManager)null, (X509TrustManager)trusts[index], random));
					}
				} else {
					if(!(trusts[index] instanceof X509TrustManager)) {
						throw new KeyManagementException();
					}

					this.addKeyTrustManager(new SslKeyTrustManager((X509KeyManager)null, (X509TrustManager)trusts[index], random));
				}
			}
		}

	}

	/**
	 * Called by the base once a suite is chosen; the mapped name stored here becomes the auth type
	 * of the later trust checks. The socket's enableSessionCreation flag is the answer returned to
	 * the base.
	 */
	protected boolean onCipherSelected(Object socket, CipherInfo cipher) {
		if(debug) {
			System.out.println(decode("") + socket + "");
		}

		this.cipherName = this.mapCipherName(cipher.getName());
		// Only ever switches clientMode on; a server-mode socket leaves the inherited flag as it
		// was.
		if(((SslSocketWrapper)socket).useClientMode) {
			this.clientMode = true;
		}

		return ((SslSocketWrapper)socket).enableSessionCreation;
	}

	/**
	 * Completion is handed to the socket wrapper, together with the negotiated cipher.
	 */
	protected boolean verifyKeyExchange(Object socket, CipherInfo cipher, byte[] data) {
		if(debug) {
			System.out.println(decode("") + socket + "");
		}

		return ((SslSocketWrapper)socket).finishHandshake(cipher);
	}

	/**
	 * Converts the chain once, then tries each trust manager in array order: client-mode sockets
	 * check the server's chain and server-mode sockets check the client's. The first manager that
	 * returns without CertificateException makes the result true. Rejections are swallowed, and
	 * the result is false when none accepts or there are no managers.
	 */
	protected boolean checkPeerCertificates(Object socket, CertEntry chain) {
		if(debug) {
			System.out.println(decode("") + socket + "");
		}

		TrustManager[] trusts = this.trustManagers;
		// Defaults are loaded only when init left both arrays null, and they are loaded again on
		// every call rather than cached.
		if(this.keyManagers == null && trusts == null) {
			trusts = defaultTrustManagers();
		}

		java.security.cert.X509Certificate[] certificates = this.convertCertificates(chain);
		int index;
		if(((SslSocketWrapper)socket).useClientMode) {
			for(index = 0; trusts != null && index < trusts.length; ++index) {
				if(trusts[index] instanceof TrustManagerImpl) {
					try {
						((TrustManagerImpl)trusts[index]).checkServerTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				} else if(trusts[index] instanceof X509TrustManager) {
					try {
						((X509TrustManager)trusts[index]).checkServerTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				}
			}
		} else {
			for(index = 0; trusts != null && index < trusts.length; ++index) {
				if(trusts[index] instanceof TrustManagerImpl) {
					try {
						((TrustManagerImpl)trusts[index]).checkClientTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				} else if(trusts[index] instanceof X509TrustManager) {
					try {
						((X509TrustManager)trusts[index]).checkClientTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns null instead of throwing when the default factory cannot be built, and
	 * checkPeerCertificates then finds no managers and returns false.
	 */
	private static TrustManager[] defaultTrustManagers() {
		try {
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init((KeyStore)null);
			return trustFactory.getTrustManagers();
		} catch (Exception e) {
			if(debugEnabled) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Handles a peer that sent no chain. A client-mode socket asks each X509TrustManager to accept
	 * a null chain and stops at the first that does. A server-mode socket accepts only when client
	 * authentication is merely wanted (mode 1), so modes 0 and 2 both return false.
	 */
	protected boolean verifyServerWithoutChain(Object socket) {
		if(debug) {
			System.out.println(decode("") + socket + "");
		}

		if(((SslSocketWrapper)socket).useClientMode) {
			if(debug) {
				System.out.println(decode(""));
			}

			for(int index = 0; this.trustManagers != null && index < this.trustManagers.length; ++index) {
				if(this.trustManagers[index] instanceof X509TrustManager) {
					try {
						((X509TrustManager)this.trustManagers[index]).checkServerTrusted(null, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				}
			}
		} else if(this.authMode == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Same trust-manager walk as checkPeerCertificates, but without the fallback to default
	 * managers, so an engine with no stored trust managers returns false.
	 */
	protected boolean verifyCertificateChain(Object socket, CertEntry chain) {
		if(debug) {
			System.out.println(decode("") + socket + "");
		}

		java.security.cert.X509Certificate[] certificates = this.convertCertificates(chain);
		int index;
		if(((SslSocketWrapper)socket).useClientMode) {
			for(index = 0; this.trustManagers != null && index < this.trustManagers.length; ++index) {
				if(this.trustManagers[index] instanceof TrustManagerImpl) {
					try {
						((TrustManagerImpl)this.trustManagers[index]).checkServerTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				} else if(this.trustManagers[index] instanceof X509TrustManager) {
					try {
						((X509TrustManager)this.trustManagers[index]).checkServerTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				}
			}
		} else {
			for(index = 0; this.trustManagers != null && index < this.trustManagers.length; ++index) {
				if(this.trustManagers[index] instanceof TrustManagerImpl) {
					try {
						((TrustManagerImpl)this.trustManagers[index]).checkClientTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				} else if(this.trustManagers[index] instanceof X509TrustManager) {
					try {
						((X509TrustManager)this.trustManagers[index]).checkClientTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Decides the same way as verifyCertificateChain, from the converted chain and the socket's
	 * mode alone.
	 */
	protected boolean verifyChainWithAlert(Object socket, CertEntry chain, CertEntry issuer, AlertException alert) {
		if(debug) {
			System.out.println(decode("") + socket + "");
		}

		java.security.cert.X509Certificate[] certificates = this.convertCertificates(chain);
		int index;
		if(((SslSocketWrapper)socket).useClientMode) {
			for(index = 0; this.trustManagers != null && index < this.trustManagers.length; ++index) {
				if(this.trustManagers[index] instanceof TrustManagerImpl) {
					try {
						((TrustManagerImpl)this.trustManagers[index]).checkServerTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				} else if(this.trustManagers[index] instanceof X509TrustManager) {
					try {
						((X509TrustManager)this.trustManagers[index]).checkServerTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				}
			}
		} else {
			for(index = 0; this.trustManagers != null && index < this.trustManagers.length; ++index) {
				if(this.trustManagers[index] instanceof TrustManagerImpl) {
					try {
						((TrustManagerImpl)this.trustManagers[index]).checkClientTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				} else if(this.trustManagers[index] instanceof X509TrustManager) {
					try {
						((X509TrustManager)this.trustManagers[index]).checkClientTrusted(certificates, this.cipherName);
						return true;
					} catch (java.security.cert.CertificateException e) {
						;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Instance counterpart of toCertificates that requests one CertificateFactory for the whole
	 * chain; a null entry gives null.
	 */
	private java.security.cert.X509Certificate[] convertCertificates(CertEntry entry) {
		java.security.cert.X509Certificate[] certificates = null;
		if(entry != null) {
			int count = 1;
			CertEntry current = entry;

			CertEntry next;
			while((next = current.getNext()) != null && current != next) {
				current = next;
				++count;
			}

			certificates = new java.security.cert.X509Certificate[count];

			try {
				CertificateFactory factory = CertificateFactory.getInstance(decode(""));

				for(int index = 0; index < count; ++index) {
					certificates[index] = (java.security.cert.X509Certificate)factory.generateCertificate(new ByteArrayInputStream(entry.getEncoded()));
					entry = entry.getNext();
				}

				return certificates;
			} catch (Exception e) {
				if(debug) {
					e.printStackTrace();
				}
			}
		}

		return certificates;
	}

	/**
	 * Tests the four substrings in order and returns the value for the first one found, so a suite
	 * containing more than one maps by the earliest test. No match falls through to a default
	 * value, which is logged when debugging.
	 */
	private String mapCipherName(String suite) {
		if(suite.indexOf(decode("")) != -1) {
			return decode("");
		} else if(suite.indexOf(decode("")) != -1) {
			return decode("");
		} else if(suite.indexOf(decode("")) != -1) {
			return decode("");
		} else if(suite.indexOf(decode("")) != -1) {
			return decode("");
		} else {
			if(debug) {
				System.out.println(decode("") + suite);
			}

			return decode("");
		}
	}

	// Enables the protocol groups that belong to the given option value
	private void setProtocolLevel(int level) {
		// Any value other than these five leaves all three flags as they were.
		switch(level) {
		case 0:
			this.tlsEnabled = true;
			this.sslEnabled = true;
			this.extraProtocolsEnabled = false;
			break;
		case 10:
			this.tlsEnabled = true;
			this.sslEnabled = true;
			this.extraProtocolsEnabled = true;
			break;
		case 20:
			this.tlsEnabled = true;
			this.sslEnabled = false;
			this.extraProtocolsEnabled = false;
			break;
		case 30:
			this.tlsEnabled = false;
			this.sslEnabled = true;
			this.extraProtocolsEnabled = false;
			break;
		case 31:
			this.tlsEnabled = false;
			this.sslEnabled = false;
			this.extraProtocolsEnabled = true;
		}

	}

	// XORs each character with a key that repeats every five positions
	private static String decode(String encoded) {
		// Because XOR with the same key undoes itself, passing a result through decode again gives
		// back the input.
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;

		do {
			int key;
			switch(index % 5) {
			case 0:
				key = 6;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 75;
				break;
			default:
				key = 60;
			}

			chars[index] = (char)(chars[index] ^ key);
			++index;
		} while(index < length);

		return new String(chars);
	}

	static {
		// The value returned by the privileged action sets debugEnabled through a case-insensitive
		// comparison; a null result leaves debugging off.
		String value = (String)AccessController.doPrivileged(new SecurityPropertyAction());
		if(value != null) {
			debugEnabled = value.equalsIgnoreCase(decode(""));
		}

		// String.compareTo compares character by character, not numerically, and a result at or
		// above the reference picks suitesModern. This runs before any constructor, which relies
		// on supportedSuites already being set.
		value = System.getProperty(decode(""));
		if(value.compareTo(decode("")) >= 0) {
			supportedSuites = suitesModern;
		} else {
			supportedSuites = suitesDefault;
		}

	}
}
