package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * Key Manager factory class for JSSE
 */
public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi {
	private X509KeyManager keyManager;
	private static boolean debug;
	private char[] password = null;
	static {
		String vendor = (String) AccessController.doPrivileged(new VendorPropertyAction());

		// Debug output is enabled when the property has the expected value
		if (vendor != null)
			debug = vendor.equalsIgnoreCase(decodeString(""));
	}

	/**
	 * Initialize key manager factory
	 * 
	 * @param ks
	 *            key store to be passed in
	 * @throws KeyStoreException
	 */
	protected void engineInit(KeyStore ks, char[] pwd) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		initKeyManager(ks, pwd, null);
	}

	/**
	 * Initialize key manager factory from a spec (which may use an alternate keystore source)
	 * 
	 * @param spec
	 *            parameter for alternate provider
	 * @throws InvalidAlgorithmParameterException
	 */
	protected void engineInit(ManagerFactoryParameters spec)
			throws InvalidAlgorithmParameterException {

		String keyManagerJCEProvider = null;
		KeyStore keyManagerKS = null;
		char[] keyManagerPWD = null;

		if (spec == null)
			throw new InvalidAlgorithmParameterException(decodeString(""));
		if (spec instanceof KeyManagerFactoryParametersSpec) {
			keyManagerJCEProvider = (
					(KeyManagerFactoryParametersSpec) spec).getKeyManagerJCEProvider();
			keyManagerKS = ((KeyManagerFactoryParametersSpec) spec).getKeyManagerKS();
			keyManagerPWD = ((KeyManagerFactoryParametersSpec) spec).getKeyManagerPWD();
			try {
				initKeyManager(keyManagerKS, keyManagerPWD, keyManagerJCEProvider);
			} catch (Exception e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}
			if (debug)
				System.out.println(decodeString(
						"") + keyManagerJCEProvider);
		} else
			throw new InvalidAlgorithmParameterException();
	}

	protected KeyManager[] engineGetKeyManagers() {
		return new KeyManager[] { keyManager };
	}

	private void initKeyManager(KeyStore ks, char[] pwd, String providerStr)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		if (ks == null) {
			try {
				//if user does not init this manager with a keystore, we
				//load the configured one
				ks = loadKeyStore();
			} catch (Exception e) {
				if (debug)
					System.out.println(e.getMessage());
				throw new RuntimeException(decodeString("")
						+ e.getMessage());
			}
		} else {
			//if user init this manager with a key store, we use
			//the specified password
			password = pwd;
		}

		if (providerStr == null)
			keyManager = new KeyManagerImpl(ks, password);
		else
			keyManager = new KeyManagerImpl(ks, password, providerStr);

	}
	
	static boolean fileExists(File f) {
		return ((Boolean) AccessController
				.doPrivileged(new FileExistsAction(f)))
				.booleanValue();
	}
	
	static String readFile(File f) throws Exception {
		return (String) AccessController.doPrivileged(new FileReadAction(f));
	}
	
	static InputStream openStream(URL url) throws Exception {
		return (InputStream) AccessController
				.doPrivileged(new UrlOpenAction(url));
	}

	KeyStore loadKeyStore() throws Exception {
		String keystore = null;
		String keystoretype = null;
		KeyStore ks = null;
		InputStream kis = null;
		// Call back for key store property
		HashMap props = new HashMap();
		AccessController.doPrivileged(new KeyStoreConfigAction(props));
		

		String separator = File.separator;

		keystore = (String) props.get(decodeString(""));
		
		//if user does not specify a keystore we try two default
		//locations below the configured directory
		if (keystore.length() == 0) {
			String baseDir = (String) props.get(decodeString(""));
			
			keystore = "";
			
			File cFile = new File(baseDir + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
			
			if (fileExists(cFile))
				keystore = cFile.getPath();
			else {
				cFile = new File(baseDir + separator + decodeString("") + separator + decodeString("")
					+ separator + decodeString(""));
			
				if (fileExists(cFile))
					keystore = cFile.getPath();
				else
					throw new Exception(decodeString("") + cFile);
			}
		} 
		
		URL keyStoreURL;
		try {
			keyStoreURL = new URL(keystore);
		} catch (MalformedURLException e) {
			File kFile = new File(keystore);

			if (fileExists(kFile))
				keyStoreURL = new URL(decodeString("") + readFile(kFile));
			else
				throw new Exception(decodeString("")
						+ kFile);
		}

		kis = openStream(keyStoreURL);
		keystoretype = (String) props.get(decodeString(""));
	
		if (debug) {
			System.out.println(decodeString("")
					+ keystore);
			System.out.println(decodeString("") + keystoretype);
		}
		// The keystore is loaded only when a keystore type is configured
		if (keystoretype.length() != 0) {
			if (debug)
				System.out.println(decodeString(""));
			ks = KeyStore.getInstance(keystoretype);
			String pwdStr = (String) props.get(decodeString(""));
			if (pwdStr.length() != 0)
				password = pwdStr.toCharArray();
			ks.load(kis, password);
		}
		if (kis != null)
			kis.close();
		return ks;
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
				charArray[i] = (char)(c ^ 85);
				break;
			case 1:
				charArray[i] = (char)(c ^ 39);
				break;
			case 2:
				charArray[i] = (char)(c ^ 78);
				break;
			case 3:
				charArray[i] = (char)(c ^ 47);
				break;
			default:
				charArray[i] = (char)(c ^ 54);
				break;
		}
		i++;
	} while(i < lenStr);
	return new String(charArray);
}

}
