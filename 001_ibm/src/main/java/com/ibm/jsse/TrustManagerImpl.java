/*
 * Implements the JSSE X509TrustManager over a KeyStore of trusted certificates, which the
 * constructor loads into an SslContext. Both check methods optionally print the peer chain, then
 * call validateChain. validateChain checks validity dates, links the chain into CertEntry objects,
 * requires a fixed extension on intermediates, asks the SslContext to verify the chain, and
 * finally tests the leaf's key usage and extended key usage against the side and authType. A
 * static debug switch, read through ProviderPropertyAction, controls all printing.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.AlertException;
import com.ibm.sslite.CertEntry;
import com.ibm.sslite.SslContext;

final class TrustManagerImpl implements X509TrustManager
{
	SslContext sslContext;

	KeyStore keyStore;

	private static boolean debugEnabled = false;

	static
	{
		String _debug = (String) AccessController
				.doPrivileged(new ProviderPropertyAction());
		if (_debug != null) debugEnabled = _debug
				.equalsIgnoreCase(decodeString(""));
	}

	private void validateChain(X509Certificate[] chain, boolean as_server,
			String authType) throws CertificateException
	{
		// After the loop, peerChain is the CertEntry of chain[0], the leaf, and each entry built
		// before it (nearer the root) is linked to the next through linkSubject.
		CertEntry peerChain = null, lastChainElement = null;

		// A null or empty chain or authType is rejected with IllegalArgumentException before any
		// check runs.
		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException(decodeString(""));
		if (authType == null || authType.length() == 0)
			throw new IllegalArgumentException(decodeString(""));
		try
		{
			Date currentDate = new java.util.Date();

			/* Convert the certificates presented by the peer to CertEntry */
			for (int i = chain.length - 1; i >= 0; i--)
			{
				// Every certificate is checked against the same instant. An expired or
				// not-yet-valid one throws a CertificateException subtype, which the catch below
				// rethrows as a plain CertificateException with the same message.
				chain[i].checkValidity(currentDate);
				peerChain = new CertEntry(chain[i].getEncoded(), null);
				if (lastChainElement != null)
					lastChainElement.linkSubject(peerChain,
							true);
				lastChainElement = peerChain;
				// The last element is skipped here and checkIntermediate returns at index 0, so
				// only indexes 1 to length-2 are checked; for example, a three-certificate chain
				// checks only index 1.
				if (i != chain.length - 1)
				{
					checkIntermediate(chain[i], i);
				}
			}

			/* Verify the peer certificates with the trusted certificates */
			if (!sslContext.verifyChain(peerChain, as_server))
				throw new CertificateException(decodeString(""));

			// Runs only after SslContext verification succeeds, so purpose errors appear only for
			// chains that otherwise verify.
			checkPurpose(chain[0], authType, as_server);
		}
		catch (AlertException e)
		{
			// Alert codes 2, 14, 10 and 23 each get their own message; any other code gives a
			// CertificateException without one.
			if (e.reason == 2)
				throw new CertificateException(decodeString(""));
			else if (e.reason == 14)
				throw new CertificateException(decodeString(""));
			else if (e.reason == 10)
				throw new CertificateException(decodeString(""));
			else if (e.reason == 23)
				throw new CertificateException(decodeString(""));
			else
				throw new CertificateException();
		}
		catch (CertificateException e)
		{
			// Rethrow carrying only the original message
			throw new CertificateException(e.getMessage());
		}
	}

	/**
	 * Create a TrustManagerImpl object.
	 * 
	 * @param ks
	 *            KeyStore object backing this implementation.
	 */
	TrustManagerImpl(KeyStore ks) throws KeyStoreException
	{
		keyStore = ks;
		sslContext = new SslContext();

		try
		{
			// The store is loaded with a null password. Any failure, including one from the debug
			// printing, becomes a KeyStoreException without cause.
			sslContext.loadKeyStore(ks, null);
			if (debugEnabled)
			{
				for (Enumeration en = ks.aliases(); en.hasMoreElements();)
				{
					String alias = (String) en.nextElement();
					if (ks.isCertificateEntry(alias))
					{
						Certificate cert = ks.getCertificate(alias);
						System.out.println(decodeString("")
								+ cert);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (debugEnabled) e.printStackTrace();
			throw new KeyStoreException();
		}
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
	 *      java.lang.String)
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException
	{
		// In debug mode each certificate is printed. If toString fails, the certificate is
		// re-parsed from its encoding through a named CertificateFactory and printed; if that also
		// fails, a fixed message is printed.
		if (debugEnabled)
		{
			for (int i = 0; i < chain.length; i++)
			{
				try
				{
					System.out.println(decodeString("") + chain[i].toString());
				}
				catch (Exception e)
				{
					try
					{
						ByteArrayInputStream inStream = new ByteArrayInputStream(
								chain[i].getEncoded());
						CertificateFactory cf = CertificateFactory
								.getInstance(decodeString(""), decodeString(""));
						System.out.println(decodeString("")
								+ cf.generateCertificate(inStream));
					} catch (Exception e1)
					{
					    System.out.println(decodeString("")); 
					}
				}
			}
		}
		// Passing false applies the client rules in checkPurpose and is also handed to
		// verifyChain.
		validateChain(chain, false, authType);
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
	 *      java.lang.String)
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException
	{
		if (debugEnabled)
		{
			for (int i = 0; i < chain.length; i++)
			{
				try
				{
					System.out.println(decodeString("") + chain[i].toString());
				}
				catch (Exception e)
				{
					try
					{
						ByteArrayInputStream inStream = new ByteArrayInputStream(
								chain[i].getEncoded());
						CertificateFactory cf = CertificateFactory
								.getInstance(decodeString(""), decodeString(""));
						System.out.println(decodeString("")
								+ cf.generateCertificate(inStream));
					} catch (Exception e1)
					{
					    System.out.println(decodeString("")); 
					}
				}
			}
		}
		// Passing true applies the server rules in checkPurpose and is also handed to verifyChain.
		validateChain(chain, true, authType);
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
		// Only certificate entries count, not key entries. Keying the map by certificate collapses
		// equal certificates, and the array follows HashMap order. If the keystore throws before
		// the array is built, null is returned.
		HashMap issuerCertificates = new HashMap();
		X509Certificate[] returnCert = null;
		try
		{
			for (Enumeration en = this.keyStore.aliases(); en.hasMoreElements();)
			{
				String alias = (String) en.nextElement();
				if (this.keyStore.isCertificateEntry(alias))
				{
					Certificate cert = this.keyStore.getCertificate(alias);
					if (cert instanceof X509Certificate)
					{
						X509Certificate issuer = (X509Certificate) cert;
						issuerCertificates.put(issuer, issuer);
					}
				}
			}
			returnCert = new X509Certificate[issuerCertificates.size()];
			issuerCertificates.values().toArray(returnCert);
		}
		catch (Exception e)
		{
			// Return whatever was built before the failure
		}
		return returnCert;
	}

	private void checkIntermediate(X509Certificate cert, int idx)
			throws CertificateException
	{
		// Index 0, the leaf, is exempt. Any other certificate must carry the extension named by
		// the OID below, and only the extension's presence is tested.
		if (idx == 0) return;
		byte[] extensionValue = cert.getExtensionValue(decodeString(""));
		if (extensionValue != null)
		{
			return;
		}
		else
		{
			if (debugEnabled)
			{
				System.out.println(decodeString("") + idx);
				System.out.println(cert);
			}
			throw new CertificateException(
					decodeString(""));
		}
	}

	private void checkPurpose(X509Certificate cert, String authType,
			boolean as_server) throws CertificateException
	{
		// Three extension OIDs are removed from the critical set. In the null case the empty set
		// is used, where removing an absent element just returns false.
		Set criticalExtOIDs = cert.getCriticalExtensionOIDs();
		if (criticalExtOIDs == null) criticalExtOIDs = Collections.EMPTY_SET;
		criticalExtOIDs.remove(decodeString(""));
		criticalExtOIDs.remove(decodeString(""));
		criticalExtOIDs.remove(decodeString(""));

		/* Check the key usage against the authentication type */
		boolean[] keyUsage = cert.getKeyUsage();
		// A certificate without the key usage extension skips these checks, but one with an empty
		// array is rejected.
		if (keyUsage != null)
		{
			if (keyUsage.length == 0)
				throw new CertificateException(decodeString(""));
			// In getKeyUsage's array, index 0 is digitalSignature and index 2 is keyEncipherment;
			// an array shorter than 3 counts keyEncipherment as false.
			boolean digitalSignature = keyUsage[0];
			boolean keyEnciphermentFlag = keyUsage.length >= 3 ? keyUsage[2]
					: false;
			String certExceptionSign = decodeString("");
			String certExceptionEncipher = decodeString("");
			// Client certificates always need digitalSignature. For servers, authType is matched
			// by substring in the order written and the first hit decides: one branch requires
			// keyEncipherment, the rest require digitalSignature, and an authType matching none is
			// rejected.
			if (!as_server) // Client Identity certificate
			{
				if (!digitalSignature)
					throw new CertificateException(certExceptionSign);
			}
			else if (authType.indexOf(decodeString("")) != -1)
			{
				if (!digitalSignature)
					throw new CertificateException(certExceptionSign);
			}
			else if (authType.indexOf(decodeString("")) != -1)
			{
				if (!digitalSignature)
					throw new CertificateException(certExceptionSign);
			}
			else if (authType.indexOf(decodeString("")) != -1)
			{
				if (!digitalSignature)
					throw new CertificateException(certExceptionSign);
			}
			else if (authType.indexOf(decodeString("")) != -1)
			{
				if (!keyEnciphermentFlag)
					throw new CertificateException(certExceptionEncipher);
			}
			else if (authType.indexOf(decodeString("")) != -1)
			{
				if (!digitalSignature)
					throw new CertificateException(certExceptionSign);
			}
			else
				throw new CertificateException(decodeString("")
						+ authType);
		}

		// Extended key usage is checked only when this property comparison holds and the
		// certificate has the extension. A list containing the first OID passes for both sides;
		// otherwise servers and clients each need their own OID.
		if (System.getProperty(decodeString("")).compareTo(decodeString("")) >= 0)
		{
			List extKeyUsage = cert.getExtendedKeyUsage();
			if (extKeyUsage != null)
			{
				criticalExtOIDs.remove(decodeString(""));
				String certExtendedUsage = decodeString("");
				if (!extKeyUsage.contains(decodeString("")))
				{
					if (as_server)
					{
						if (!extKeyUsage.contains(decodeString("")))
							throw new CertificateException(
									certExtendedUsage + decodeString(""));
					}
					else
					// Client
					{
						if (!extKeyUsage.contains(decodeString("")))
							throw new CertificateException(
									certExtendedUsage + decodeString(""));
					}
				}
			}
		}
	}

    // XORs every character with a repeating five-value key
    private static String decodeString(String encodedStr)
    {
        char encodedArray[] = encodedStr.toCharArray();
        int encodedLength = encodedArray.length;
        int codeIndex = 0;
        do
        {
            // The key value for each index is chosen by the index modulo 5.
            encodedArray[codeIndex] = (char)(encodedArray[codeIndex] ^ (codeIndex % 5 != 0 ? codeIndex % 5 != 1 ? codeIndex % 5 != 2 ? codeIndex % 5 != 3 ? 74 : 7 : '0' : 'L' : '2'));
            codeIndex++;
        }
        while (codeIndex < encodedLength);
        return new String(encodedArray);
    }

}
