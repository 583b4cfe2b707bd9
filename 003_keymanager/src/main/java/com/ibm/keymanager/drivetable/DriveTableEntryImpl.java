package com.ibm.keymanager.drivetable;

import com.ibm.keymanager.KeyManagerException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A drive table entry held in memory: the drive's world-wide name and serial number, named
 * objects, its time stamp and its updated and deleted marks.
 */
public class DriveTableEntryImpl {

	private byte[] wwName;
	private byte[] sn;
	private final Map objects = new HashMap();
	private Date timeStamp = new Date();
	private boolean updated;
	private boolean deleted;

	public String toEntryString() throws KeyManagerException {
		return toEntryString(false);
	}

	/**
	 * The entry as text: world-wide name and serial number in hex, then the named objects; the
	 * marks and time stamp unless excluded as internal.
	 */
	public String toEntryString(boolean excludeInternal) throws KeyManagerException {
		StringBuffer sb = new StringBuffer();
		sb.append(hex(wwName)).append(' ').append(hex(sn)).append(' ').append(new TreeMap(objects));
		if (!excludeInternal) {
			sb.append(' ').append(timeStamp.getTime()).append(' ').append(updated).append(' ').append(deleted);
		}
		return sb.toString();
	}

	public void init(byte[] wwName, byte[] sn, Map idMap) throws KeyManagerException {
		this.wwName = wwName;
		this.sn = sn;
		if (idMap != null) {
			objects.putAll(idMap);
		}
		setUpdated();
	}

	/**
	 * Restores an entry from the bytes exportData gave.
	 */
	public void init(byte[] entry) throws KeyManagerException {
		String[] parts = new String(entry).split(" ", 2);
		init(unhex(parts[0]), unhex(parts.length > 1 ? parts[1] : ""), null);
	}

	public byte[] getWWName() throws KeyManagerException {
		return wwName;
	}

	public void setWWName(byte[] wwName) throws KeyManagerException {
		this.wwName = wwName;
		setUpdated();
	}

	public byte[] getSN() throws KeyManagerException {
		return sn;
	}

	public void setSN(byte[] sn) throws KeyManagerException {
		this.sn = sn;
		setUpdated();
	}

	public boolean isUpdated() throws KeyManagerException {
		return updated;
	}

	public boolean isDeleted() throws KeyManagerException {
		return deleted;
	}

	public void setDeleted() throws KeyManagerException {
		deleted = true;
		setUpdated();
	}

	public boolean equalsEntry(String entry, Object obj) throws KeyManagerException {
		Object value = objects.get(entry);
		return value == null ? obj == null : value.equals(obj);
	}

	public Object getObject(String entry) throws KeyManagerException {
		return objects.get(entry);
	}

	public void setObject(String entry, Object obj) throws KeyManagerException {
		objects.put(entry, obj);
		setUpdated();
	}

	public void removeObject(String entry) throws KeyManagerException {
		objects.remove(entry);
		setUpdated();
	}

	public Date getTimeStamp() throws KeyManagerException {
		return timeStamp;
	}

	public boolean isValidEntryType(String type) throws KeyManagerException {
		return objects.containsKey(type);
	}

	/**
	 * The world-wide name and serial number in hex, separated by a space.
	 */
	public byte[] exportData() throws KeyManagerException {
		return (hex(wwName) + " " + hex(sn)).getBytes();
	}

	public void setUpdated() throws KeyManagerException {
		updated = true;
		timeStamp = new Date();
	}

	private static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; b != null && i < b.length; i++) {
			sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
		}
		return sb.toString();
	}

	private static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
