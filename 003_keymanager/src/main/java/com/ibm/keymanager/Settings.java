package com.ibm.keymanager;

import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.ConfigImpl;
import com.ibm.keymanager.drivetable.DriveTable;

import java.util.Hashtable;

/**
 * The server's runtime settings: its configuration values and its drive table.
 */
public class Settings {

	private final ConfigImpl config;
	private final DriveTable driveTable;

	public Settings(ConfigImpl config) throws KeyManagerException {
		this.config = config;
		this.driveTable = new DriveTable(config, Audit.getInstance());
		Platform.role = (String) config.get("server.role");
	}

	public Hashtable getProperties() {
		return config.get();
	}

	public DriveTable getDriveTable() {
		return driveTable;
	}

	/**
	 * The platform the server runs as: primary unless server.role is "secondary".
	 */
	public static class Platform {

		static String role;

		/**
		 * A request's error code is valid when it is 0 (no error) or one of the allowed codes.
		 */
		public static boolean isValidCode(int code, int[] allowed) {
			if (code == 0) {
				return true;
			}
			for (int i = 0; allowed != null && i < allowed.length; i++) {
				if (allowed[i] == code) {
					return true;
				}
			}
			return false;
		}

		public static boolean isPrimary() {
			return !isSecondary();
		}

		public static boolean isSecondary() {
			return "secondary".equalsIgnoreCase(role);
		}
	}
}
