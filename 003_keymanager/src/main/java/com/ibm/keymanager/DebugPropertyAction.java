package com.ibm.keymanager;

import java.security.PrivilegedAction;

/**
 * Reads the debug setting given at runtime, the system property keymanager.debug.
 */
class DebugPropertyAction implements PrivilegedAction {

	public Object run() {
		return System.getProperty("keymanager.debug");
	}
}
