/*
 * Supplies certificate, trust and random-number services built on a standard X509KeyManager,
 * X509TrustManager and SecureRandom. Chains are handled as linked CertEntry lists: toX509Chain and
 * toCertificateChain walk such a list into arrays, and getChainForAlias builds one from a key
 * manager alias. chooseAlias and chooseAliases both pick an alias and then call getChainForAlias.
 * When the needed collaborator is null, the related method returns null or false. Debug output
 * depends on a system property read once when the class loads.
 */
package com.ibm.jsse;

import com.ibm.security.x509.X500Name;
import com.ibm.sslite.AlertException;
import com.ibm.sslite.CertEntry;
import com.ibm.sslite.KeyedCertEntry;
import com.ibm.sslite.SslEncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class SslKeyTrustManager extends SslEncoder {
	private X509KeyManager keyManager;
	private X509TrustManager trustManager;
	private SecureRandom secureRandom;
	/**
	 * Stays false unless the static block finds a matching property value.
	 */
	private static boolean debug;
	static {
		String vendor = (String) AccessController
				.doPrivileged(new VersionPropertyAction());

		// Debug output is enabled when the property has the expected value
		if (vendor != null)
			debug = vendor.equalsIgnoreCase(decodeString(""));
	}

	/**
	 * Construct cert manager
	 */
	SslKeyTrustManager(X509KeyManager kmIn, X509TrustManager tmIn,
			SecureRandom rnd) {
		keyManager = kmIn;
		trustManager = tmIn;
		secureRandom = rnd;
	}

	/**
	 * Transform cert chain to X509
	 */
	X509Certificate[] toX509Chain(CertEntry chain) {
		if (chain == null)
			return null;
		CertEntry next, prev = chain;

		int len = 1;
		// Counting stops at a null link or at an entry that links to itself; for A→B with B
		// linking to B, len is 2.
		while ((next = prev.getNext()) != null && prev != next) {
			len++;
			prev = next;
		}

		X509Certificate[] certs = new X509Certificate[len];
		try {
			CertificateFactory factory = CertificateFactory
					.getInstance(decodeString(""));

			// The second walk follows the same links for exactly len entries, so element 0 is the
			// head entry.
			for (int i = 0; i < len; i++) {
				certs[i] = (X509Certificate) factory
						.generateCertificate(new ByteArrayInputStream(chain
								.getEncoded()));

				chain = chain.getNext();
			}

			return certs;
		} catch (Exception e) {
			// Any parse failure discards the whole chain and returns null rather than a partial
			// array.
			return null;
		}
	}

	/**
	 * Transform cert chain to Java cert
	 */
	Certificate[] toCertificateChain(CertEntry chain) {
		if (chain == null)
			return null;
		CertEntry next, prev = chain;

		int len = 1;
		while ((next = prev.getNext()) != null && prev != next) {
			len++;
			prev = next;
		}

		Certificate[] certs = new Certificate[len];
		try {

			for (int i = 0; i < len; i++) {
				// Only CertificateException is caught here, so other runtime exceptions reach the
				// caller.
				certs[i] = (X509Certificate) CertificateFactory
						.getInstance(decodeString("")).generateCertificate(
								new ByteArrayInputStream(chain.getEncoded()));
				chain = chain.getNext();
			}
			return certs;
		} catch (CertificateException ce) {
			return null;
		}
	}

	/**
	 * Gets the certificate chain and key pair for the given alias.
	 * 
	 * @param alias
	 *            alias chosen
	 * @return certificate chain for the selected alias
	 */
	CertEntry getChainForAlias(String alias) {
		String[] algorithmNames = { decodeString(""), decodeString("") };

		CertEntry baseEntry = null, ce = null;
		X509Certificate[] certs = null;
		PrivateKey key = null;

		// Both the chain and the key are looked up by the same alias, which may be null when no
		// alias was chosen.
		certs = keyManager.getCertificateChain(alias);
		key = keyManager.getPrivateKey(alias);
		try {
			if (certs == null || key == null)
				return null;

			// Keys in one of the known formats are passed in encoded form
			try {
				// If the key format matches either expected name, the head entry carries the
				// encoded key bytes. Any exception in this block, including one from a null
				// format, is swallowed, and the chain is rebuilt below using the key object
				// instead.
				if (key.getFormat().equals(decodeString(""))
						|| key.getFormat().equals(decodeString(""))) {
					for (int jj = 0; jj < certs.length; jj++) {
						if (jj == 0)
							baseEntry = new CertEntry(certs[0].getEncoded(), key
									.getEncoded(), null);
						else {
							ce = new CertEntry(certs[jj].getEncoded(), null);
							// A certificate that cannot be linked onto the chain abandons the
							// whole result.
							if (!ce.addToChain(baseEntry, false))
								return null;
						}
					}
					return baseEntry;
				}
			} catch (Exception pe) {
			}
			// Otherwise the key object itself is kept with the entry
			for (int ii = 0; ii < certs.length; ii++) {
				if (ii == 0)
					baseEntry = new KeyedCertEntry(certs[0]
							.getEncoded(), null, key, algorithmNames);
				else {
					ce = new CertEntry(certs[ii].getEncoded(), null);

					if (!ce.addToChain(baseEntry, false))
						return null;
				}
			}

			return baseEntry;
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] generateRandom(int size) {
		// A negative size would raise NegativeArraySizeException.
		if (secureRandom == null)
			return null;

		byte[] rn = new byte[size];
		secureRandom.nextBytes(rn);
		return rn;
	}

	public CertEntry[] chooseAliases(byte[] caNames, int pos, int limit,
			int source, boolean server) {
		if (keyManager == null)
			return null;

		String[] keyTypes = null;
		X500Name[] nameList = null;
		X500Name name = null;
		String alias = null;
		int len = 0;
		int offset = 0;
		ArrayList caList=new ArrayList();

		// Starting at pos, each name is a big-endian two-byte length followed by that many bytes,
		// and limit is the byte count measured from pos.
		if (caNames != null) {
			// Each name is preceded by a two byte length
			do {
				len = readUint16(caNames, pos + offset);
				offset += 2;
				// Stops when a name would run past limit; with limit 10 and offset 2, a length of
				// 9 breaks because only 8 bytes remain.
				if (limit - offset < len || len < 0)
					break;
				byte[] nameBuf = new byte[len];
				System.arraycopy(caNames, pos + offset, nameBuf, 0, len);
				try {
					name = new X500Name(nameBuf);
				} catch (IOException ie) {
					if (debug)
						System.out.println(decodeString(""));

					throw new AlertException(2);
				}
				if (debug) {
					System.out.println(decodeString("") + name);
				}
				caList.add(name);
			} while ((offset += len) + 5 < limit);

			// Leftover bytes, or a break on an overlong length, leave offset unequal to limit and
			// raise alert 2.
			if (offset != limit) {
				if (debug)
					System.out.println(decodeString(""));

				throw new AlertException(2);
			}

			// nameList stays null when caNames is null, so the key manager receives no issuer
			// restriction.
			nameList = (X500Name[]) caList.toArray(new X500Name[caList.size()]);
		}
		keyTypes = new String[1];
		keyTypes[0] = (source == 1) ? decodeString("")
				: decodeString("");
		if (!server)
			alias = keyManager.chooseClientAlias(keyTypes, (Principal[]) nameList,
					null);
		else
			alias = keyManager.chooseServerAlias(keyTypes[0], (Principal[]) nameList,
					null);
		// The array always has one element, which is null when no usable chain was found.
		CertEntry[] certs = new CertEntry[1];
		certs[0] = getChainForAlias(alias);
		return certs;
	}

	public CertEntry chooseAlias(int source, boolean encrypt, boolean server) {
		if (keyManager == null)
			return null;

		String keyType = null;
		String[] keyTypes = null;
		String alias = null;
		keyType = (source == 1) ? decodeString("")
				: decodeString("");

		keyTypes = new String[1];
		keyTypes[0] = (source == 1) ? decodeString("")
				: decodeString("");
		// The server call takes a single key type and the client call an array, both chosen by
		// source.
		if (server)
			alias = keyManager.chooseServerAlias(keyType, null, null);
		else
			alias = keyManager.chooseClientAlias(keyTypes, null, null);

		return getChainForAlias(alias);
	}

	public boolean verifyChain(CertEntry chain, boolean server) {
		if (trustManager == null)
			return false;
		// Transform to X509 chain
		X509Certificate[] x509Chain = toX509Chain(chain);

		try {
			if (server) {
				trustManager.checkServerTrusted(x509Chain,
						decodeString(""));
			} else {
				trustManager.checkClientTrusted(x509Chain,
						decodeString(""));
			}
			// Any exception thrown by the trust manager's check is reported as an untrusted chain.
			return true;
		} catch (Exception ce) {
			return false;
		}
	}

	public byte[] getAcceptedIssuersEncoded() {
		if (trustManager == null)
			return null;

		X509Certificate[] issuers = trustManager.getAcceptedIssuers();
		SslEncoder cs = new SslEncoder();

		// Each issuer is re-encoded through a fresh SslEncoder, and an issuer that fails to encode
		// is silently left out.
		for (int jj = 0; jj < issuers.length; jj++) {
			try {
				CertEntry ce = new CertEntry(issuers[jj].getEncoded(), null);
				cs.addIssuer(cs.prepareEntry(ce, null), 1);
			} catch (Exception ce) {
			}
		}

		return cs.getAcceptedIssuersEncoded();
	}

	/**
	 * Reads an unsigned big-endian 16-bit value, so bytes 0x01 0x02 give 258; pos + 1 must lie
	 * inside the array.
	 */
	static final int readUint16(byte[] info, int pos) {
		return (info[pos] & 0xff) << 8 | (info[pos + 1] & 0xff);
	}

	// Each character is XORed with a key that repeats every five positions
	private static String decodeString(String value) {
		char[] charArray = value.toCharArray();
		int lenStr = charArray.length;
		int i = 0;
		do {
			char c = charArray[i];
			switch (i % 5) {
				case 0 :
					charArray[i] = (char) (c ^ '$');
					break;
				case 1 :
					charArray[i] = (char) (c ^ '.');
					break;
				case 2 :
					charArray[i] = (char) (c ^ 'q');
					break;
				case 3 :
					charArray[i] = (char) (c ^ '4');
					break;
				default :
					charArray[i] = (char) (c ^ 'I');
					break;
			}
			i++;
		} while (i < lenStr);
		return new String(charArray);
	}

}
