package com.ibm.keymanager.drivetable;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

/**
 * The drives the server knows, in memory, by serial number.
 */
public class DriveTable {

	private final Config config;
	private final Audit audit;
	private final Hashtable entries = new Hashtable();

	public DriveTable(Config config, Audit audit) {
		this.config = config;
		this.audit = audit;
	}

	/**
	 * The entry of the drive with this serial number, and this world-wide name when one is given;
	 * null when there is none.
	 */
	public DriveTableEntry fetchDriveEntry(byte[] sn, byte[] wwName) throws KeyManagerException {
		DriveTableEntry entry = (DriveTableEntry) entries.get(key(sn));
		if (entry != null && wwName != null && !Arrays.equals(wwName, entry.getWWName())) {
			return null;
		}
		return entry;
	}

	public DriveTableEntry createDriveEntry(byte[] wwName, byte[] sn, Map idMap) throws KeyManagerException {
		DriveTableEntry entry = new DriveTableEntry(config, audit);
		entry.init(wwName, sn, idMap);
		return entry;
	}

	public void saveDriveEntry(DriveTableEntry entry) throws KeyManagerException {
		entries.put(key(entry.getSN()), entry);
	}

	private static String key(byte[] sn) {
		return new BigInteger(1, sn).toString(16) + "/" + sn.length;
	}
}
