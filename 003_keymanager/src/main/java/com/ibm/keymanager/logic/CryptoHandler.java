package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.Settings;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Hashtable;

/**
 * The server's crypto module: the keystore named by the settings keystore.file, keystore.type
 * (the JDK's default type when not set) and keystore.password. It fails to start when no keystore
 * is named or the keystore can't be read.
 */
class CryptoHandler {

	private final KeyStore keyStore;

	CryptoHandler(Settings params) throws Exception {
		Hashtable props = params.getProperties();
		String file = (String) props.get("keystore.file");
		if (file == null) {
			throw new KeyManagerException("No keystore configured");
		}
		String type = (String) props.get("keystore.type");
		String password = (String) props.get("keystore.password");
		keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		FileInputStream in = new FileInputStream(file);
		try {
			keyStore.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
	}
}
