/*
 * Wraps a drive table entry implementation that is chosen at run time. The constructor reads a
 * class name from the configuration, or uses a built-in default, and creates that class by
 * reflection. Every other public method passes its call and its exceptions straight to that
 * instance, so all behaviour comes from the loaded class.
 */
package com.ibm.keymanager.drivetable;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;

import java.util.Date;
import java.util.Map;

public class DriveTableEntry extends DriveTableEntryImpl {

	/**
	 * Set only by the constructor, and never null after a successful construction, because
	 * newInstance either returns an object or throws.
	 */
	private DriveTableEntryImpl delegate = null;
	
	private static final String[] strings;
	static {
		strings = new String[4];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
	}

	// Reverses the XOR masking of a stored string
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0: 
				key = 67;
				break;
			case 1: 
				key = 78;
				break;
			case 2: 
				key = 100;
				break;
			case 3: 
				key = 43;
				break;
			default: 
				key = 93;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
	
	public DriveTableEntry(Config configObj, Audit auditObj) throws KeyManagerException {
		super();
		// Both arguments are checked before the configuration is read, so a null argument fails
		// with a KeyManagerException and not a NullPointerException.
		if (configObj == null) {
			throw new KeyManagerException(strings[2]);
		}
		if (auditObj == null) {
			throw new KeyManagerException(strings[1]);
		}
		
		// A value stored under this key that is not a String throws ClassCastException; a missing
		// key gives null, and the default class is used.
		String className = (String)configObj.get(strings[0]);
		
		if (className == null) {
			className = strings[3];
		}
		
		this.delegate = this.loadDriveTableEntry(className);
	}

	public String toEntryString() throws KeyManagerException {
		return this.delegate.toEntryString();
	}

	public String toEntryString(boolean excludeInternal) throws KeyManagerException {
		return this.delegate.toEntryString(excludeInternal);
	}

	public void init(byte[] wwName, byte[] sn, Map idMap) throws KeyManagerException {
		this.delegate.init(wwName, sn, idMap);
	}

	public void init(byte[] entry) throws KeyManagerException {
		this.delegate.init(entry);
	}

	private DriveTableEntryImpl loadDriveTableEntry(String className) throws KeyManagerException {
		// Any failure in loading, creating or casting, such as a class that is not a
		// DriveTableEntryImpl or has no accessible no-argument constructor, is rethrown as
		// KeyManagerException carrying only the original exception's text.
		try {
			return loadClass(className);
		} catch (Exception ex) {
			throw new KeyManagerException(ex.toString());
		}
	}

	private DriveTableEntryImpl loadClass(String className) throws Exception {
		Class entryClass = Class.forName(className);

		return (DriveTableEntryImpl)entryClass.newInstance();
	}

	public byte[] getWWName() throws KeyManagerException {
		return this.delegate.getWWName();
	}

	public void setWWName(byte[] wwName) throws KeyManagerException {
		this.delegate.setWWName(wwName);
	}

	public byte[] getSN() throws KeyManagerException {
		return this.delegate.getSN();
	}

	public void setSN(byte[] sn) throws KeyManagerException {
		this.delegate.setSN(sn);
	}

	public boolean isUpdated() throws KeyManagerException {
		return this.delegate.isUpdated();
	}

	public boolean isDeleted() throws KeyManagerException {
		return this.delegate.isDeleted();
	}

	public void setDeleted() throws KeyManagerException {
		this.delegate.setDeleted();
	}

	public boolean equalsEntry(String entry, Object obj) throws KeyManagerException {
		return this.delegate.equalsEntry(entry, obj);
	}

	public Object getObject(String entry) throws KeyManagerException {
		return this.delegate.getObject(entry);
	}

	public void setObject(String entry, Object obj) throws KeyManagerException {
		this.delegate.setObject(entry, obj);
	}

	public void removeObject(String entry) throws KeyManagerException {
		this.delegate.removeObject(entry);
	}

	public Date getTimeStamp() throws KeyManagerException {
		return this.delegate.getTimeStamp();
	}

	public boolean isValidEntryType(String type) throws KeyManagerException {
		return this.delegate.isValidEntryType(type);
	}

	public byte[] exportData() throws KeyManagerException {
		return this.delegate.exportData();
	}

	public void setUpdated() throws KeyManagerException {
		this.delegate.setUpdated();
	}
}
