package com.ibm.keymanager.i18n;

import com.ibm.keymanager.KeyManagerException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server's messages for the user's locale, read from a resource bundle.
 */
public class MessageResources {

	// null when no bundle of the name was found
	private final ResourceBundle bundle;

	protected MessageResources(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Loads the messages of the named bundle; with no such bundle there are no messages.
	 */
	public static MessageResources load(String bundleName) {
		return new MessageResources(findBundle(bundleName));
	}

	static ResourceBundle findBundle(String bundleName) {
		try {
			return ResourceBundle.getBundle(bundleName);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Returns the message for the key; fails when there is none.
	 */
	public String getMessage(String key) throws KeyManagerException {
		try {
			if (bundle != null) {
				return bundle.getString(key);
			}
		} catch (MissingResourceException e) {
			// reported below
		}
		throw new KeyManagerException("No message for key " + key);
	}
}
