package com.ibm.keymanager.i18n;

import com.ibm.keymanager.KeyManagerException;

/**
 * Translates the server's English messages into the user's locale, from the bundle
 * com.ibm.keymanager.i18n.Messages keyed by the English text. A message with no translation is
 * returned as given.
 */
public class MessageTranslator extends MessageResources {

	private static MessageTranslator instance;

	private MessageTranslator() {
		super(findBundle("com.ibm.keymanager.i18n.Messages"));
	}

	public static synchronized MessageTranslator getInstance() {
		if (instance == null) {
			instance = new MessageTranslator();
		}
		return instance;
	}

	public String translate(String message) {
		try {
			return getMessage(message);
		} catch (KeyManagerException e) {
			return message;
		}
	}
}
