package com.ibm.keymanager.logic;

/**
 * The server's build.
 */
class BuildInfo {

	static final String version = "1.0";
}
