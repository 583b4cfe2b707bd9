/*
 * Implements the JSSE X509KeyManager over a KeyStore. Each constructor loads the store into an
 * SslContext, resets the flags of its certificate entries, and turns SslContext alert codes into
 * the checked exceptions of the KeyStore API. Alias queries scan the KeyStore directly through
 * findAliases, and the choose methods take the first alias found. Chains and private keys are read
 * straight from the KeyStore using the password kept from construction, and failures there yield
 * null. A static debug switch, read once through DebugPropertyAction, makes the first constructor
 * print every key entry's chain.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.sslite.AlertException;
import com.ibm.sslite.CertEntry;
import com.ibm.sslite.SslContext;

final class KeyManagerImpl implements X509KeyManager
{
	/**
	 * Holds the loaded store, but none of the alias, chain or key methods below consult it.
	 */
	SslContext sslContext;

	private KeyStore keyStore;

	/**
	 * Passed unchanged to KeyStore.getKey in getPrivateKey, and turned into a String (empty when
	 * null) for the SslContext load.
	 */
	private char[] password;

	private static boolean debugEnabled = false;

	/**
	 * Runs once per class load. debugEnabled stays false when the property is unset; otherwise it
	 * is true only on a case-insensitive match with a fixed value.
	 */
	static
	{
		String _debug = (String) AccessController
				.doPrivileged(new DebugPropertyAction());
		if (_debug != null) debugEnabled = _debug
				.equalsIgnoreCase(decodeString(""));
	}

	/**
	 * Create a KeyManagerImpl object.
	 * 
	 * @param ks
	 *            KeyStore object backing this implementation.
	 * @param pwd
	 *            Password needed to retrieve private keys from the keystore.
	 */
	KeyManagerImpl(KeyStore ks, char[] pwd) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException
	{
		keyStore = ks;
		password = pwd;
		sslContext = new SslContext();

		try
		{
		    // In debug mode, every key entry's chain is re-parsed through a CertificateFactory
		    // named by type and provider, and each certificate is printed with its index. A
		    // failure on one alias is printed and the loop moves on.
		    if (debugEnabled)
		    {
		    	for (Enumeration en = ks.aliases() ; en.hasMoreElements() ; )
		    	{
                    String alias = (String)en.nextElement();
                    if (ks.isKeyEntry(alias)) {
                        try {
                            Certificate[] chain = ks.getCertificateChain(alias);
                            CertificateFactory fac = null;
                            fac = CertificateFactory.getInstance(decodeString(""), decodeString(""));
							System.out.println(decodeString(""));
							for (int i = 0 ; i < chain.length ; ++i)
			            	{
								Certificate cert = fac.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
			            		System.out.println(decodeString("") + i + decodeString("") + cert);
			            	}
                        }
                        catch (Exception e)
                        {
                        	System.out.println(decodeString("") + e);
                        }
                    }
                    
                }
            }
			
			String schwd = null;
			if (password == null) schwd = "";
			else schwd = new String(password);
            // A null password was mapped to an empty string just above, so the load always
            // receives a non-null String.
            sslContext.loadKeyStore(ks, schwd);
            
            // Each entry returned for -1 whose flag bit with value 4 is clear has all its flags
            // set to 0, while entries with that bit set keep theirs; for example, flags 6 stay 6
            // but flags 3 become 0.
            CertEntry[] cel = sslContext.getCertEntries(-1);
            for (int i = 0; i < cel.length; ++i)
            {
                if ((sslContext.getCertFlags(cel[i])&4) == 0)
                {
                	sslContext.setCertFlags(cel[i], 0);
                }
            }
            
		}
		catch (AlertException e)
		{
			// SslContext alert codes 3 and 4 give UnrecoverableKeyException, 23 gives
			// NoSuchAlgorithmException, and any other code gives KeyStoreException, none of them
			// carrying the alert's message or cause. A KeyStoreException from ks.aliases() in the
			// debug block is not caught here and passes through.
			if (e.reason == 3)
				throw new UnrecoverableKeyException();
			else if (e.reason == 23)
				throw new NoSuchAlgorithmException();
			else if (e.reason == 4)
				throw new UnrecoverableKeyException();
			else
				throw new KeyStoreException();
		}
	}
	
	/**
	 * Create a KeyManagerImpl object.
	 * 
	 * @param ks
	 *            KeyStore object backing this implementation.
	 * @param pwd
	 *            Password needed to retrieve private keys from the keystore.
	 * @param provider
	 * 			  provider name passed on when opening the keystore
	 */
	KeyManagerImpl(KeyStore ks, char[] pwd, String provider) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException
	{
		keyStore = ks;
		password = pwd;
		sslContext = new SslContext();

		try
		{
			String schwd = null;
			if (password == null) schwd = "";
			else schwd = new String(password);
            // This is the only difference from the first constructor: open also receives the
            // provider name, and no debug dump precedes it.
            sslContext.open(ks, schwd, provider);
            
            CertEntry[] cel = sslContext.getCertEntries(-1);
            for (int i = 0; i < cel.length; ++i)
            {
                if ((sslContext.getCertFlags(cel[i])&4) == 0)
                {
                	sslContext.setCertFlags(cel[i], 0);
                }
            }
            
		}
		catch (AlertException e)
		{
			if (e.reason == 3)
				throw new UnrecoverableKeyException();
			else if (e.reason == 23)
				throw new NoSuchAlgorithmException();
			else if (e.reason == 4)
				throw new UnrecoverableKeyException();
			else
				throw new KeyStoreException();
		}
	}

	/**
	 * Collects aliases of key entries whose first chain certificate is an X509Certificate with a
	 * public key of algorithm keyType. With null or empty issuers every such alias qualifies;
	 * otherwise an alias qualifies when any chain certificate's issuer name equals any given
	 * issuer's name, compared as getName strings.
	 */
	private String[] findAliases(String keyType, Principal[] issuers,
			boolean isServer)
	{
		int issuersLength = 0;
		if (issuers != null) issuersLength = issuers.length;
		// The map is keyed by alias, so each alias appears once. The returned array follows
		// HashMap order, not keystore order, and this is the order the choose methods take their
		// first element from.
		HashMap aliases = new HashMap();
		boolean found = false;
		try
		{
			for (Enumeration en = keyStore.aliases(); en.hasMoreElements();)
			{
				String alias = (String) en.nextElement();
				if (this.keyStore.isKeyEntry(alias))
				{
					Certificate[] chain = keyStore.getCertificateChain(alias);
					if (chain != null
							&& chain.length != 0
							&& chain[0] instanceof X509Certificate
							&& keyType.equals(((X509Certificate) chain[0])
									.getPublicKey().getAlgorithm()))
					{
						if (issuersLength == 0)
						{
							aliases.put(alias, alias);
						}
						else
						{
							// Reset for each alias, so a match found for the previous alias does
							// not carry over.
							found = false;
							for (int i = 0; i < chain.length; i++)
							{
								// Scanning stops at the first non-X509 certificate, so issuers
								// after it are never compared.
								if (!(chain[i] instanceof X509Certificate))
									break;
								Principal[] fromchain = null;
								// A string comparison of a system property against a fixed value
								// picks the issuer form. When it holds and the first given issuer
								// is an X500Principal, the name comes from X500PrincipalHelper;
								// otherwise it comes from getIssuerDN. An unset property makes
								// compareTo throw, which ends the whole scan through the catch
								// below.
								if (System.getProperty(decodeString(""))
										.compareTo(decodeString("")) >= 0)
								{
									if (issuers[0] instanceof X500Principal)
										fromchain = new Principal[] { X500PrincipalHelper.getIssuerPrincipal(chain[i]) };
									else
										fromchain = new Principal[] { ((X509Certificate) chain[i])
												.getIssuerDN() };
								}
								else
								{
									fromchain = new Principal[] { ((X509Certificate) chain[i])
											.getIssuerDN() };
								}

								for (int j = 0; j < fromchain.length
										&& !found; j++)
								{
									for (int k = 0; k < issuersLength; k++)
									{
										if (fromchain[j].getName().equals(
												issuers[k].getName()))
										{
											found = true;
											break;
										}
									}
								}

								if (found)
								{
									aliases.put(alias, alias);
									break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Return the aliases collected before the failure
		}
		// Any exception, including a NullPointerException from a null keyType, ends the scan, and
		// the aliases gathered so far are returned: possibly an empty array, never null.
		return (String[]) aliases.values()
				.toArray(new String[aliases.size()]);
	}

	/**
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String,
	 *      java.security.Principal[])
	 */
	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		return findAliases(keyType, issuers, false);
	}

	/**
	 * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[],
	 *      java.security.Principal[], java.net.Socket)
	 */
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket)
	{
		// Key types are tried in order, and the first alias of the first type with any match wins;
		// for example, {"EC","RSA"} yields an RSA alias only when no EC alias exists.
		if (keyType == null) return null;
		String[] aliases = null;
		for (int i = 0; i < keyType.length; i++)
		{
			aliases = this.getClientAliases(keyType[i], issuers);
			if (aliases != null && aliases.length > 0) return aliases[0];
		}
		return null;
	}

	/**
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String,
	 *      java.security.Principal[])
	 */
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		// Unlike getClientAliases, a null keyType returns null here rather than an empty array.
		if (keyType == null) return null;
		return findAliases(keyType, issuers, true);
	}

	/**
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String,
	 *      java.security.Principal[], java.net.Socket)
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket)
	{
		if (keyType == null) return null;
		String[] aliases = this.getServerAliases(keyType, issuers);
		if (aliases != null && aliases.length > 0) return aliases[0];
		return null;
	}

	/**
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
	 */
	public X509Certificate[] getCertificateChain(String alias)
	{
		// Yields null for a null alias, a non-key entry, an empty chain, or a first element that
		// is not an X509Certificate; exceptions from the KeyStore also end in null.
		if (alias == null) return null;
		try
		{
			if (!keyStore.isKeyEntry(alias)) return null;
			Certificate[] te = keyStore.getCertificateChain(alias);
			if (te == null || te.length <= 0
					|| !(te[0] instanceof X509Certificate)) return null;
			// The chain's runtime type may be Certificate[], so it is copied into an
			// X509Certificate[]. arraycopy throws ArrayStoreException if a later element is not
			// X509, and the catch turns that into null.
			if (!(te instanceof X509Certificate[]))
			{
				X509Certificate[] x509te = new X509Certificate[te.length];
				System.arraycopy(te, 0, x509te, 0, x509te.length);
				te = x509te;
			}
			return (X509Certificate[]) te;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
	 */
	public PrivateKey getPrivateKey(String alias)
	{
		if (alias == null) return null;
		try
		{
			// A key entry holding a non-private key fails the cast with ClassCastException and,
			// like a wrong password, yields null.
			return (PrivateKey) this.keyStore.getKey(alias, this.password);
		}
		catch (Exception e)
		{
			return null;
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
            encodedArray[codeIndex] = (char)(encodedArray[codeIndex] ^ (codeIndex % 5 != 0 ? codeIndex % 5 != 1 ? codeIndex % 5 != 2 ? codeIndex % 5 != 3 ? 64 : 99 : 69 : 116 : 81));
            codeIndex++;
        }
        while (codeIndex < encodedLength);
        return new String(encodedArray);
    }

}
