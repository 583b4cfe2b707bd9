/*
 * Validates the key aliases listed in the configuration and collects the usable ones into the
 * shared static vector refreshedvectorOfAliases. PrimeAndValidateDKIaliases first loads the
 * keystore through prime_ks and reads the alias list. It rejects group names when more than one
 * entry is listed, expands hexadecimal address ranges into individual aliases, and passes each
 * alias to testAndAddVectorAlias, which looks the key up through a KeyGroupManager, checks its
 * type, algorithm and length, and appends it. Failures are printed, audited through
 * QuickAndDirtyAudit and returned as a non-empty message, while an empty string means success.
 * Message keys and fixed texts come from the strings table built in the static initializer.
 */
package com.ibm.keymanager.datacollection;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.admin.AdminRegistry;
import com.ibm.keymanager.admin.AliasVectorSource;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.AuditRecord;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.i18n.MessageBundle;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keygroups.KeyGroupRecord;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.logic.Logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

public class EKMSymmetricKeyManager {
	public KeyStore ks;
	/**
	 * Shared, process-wide list of aliases that passed testAndAddVectorAlias; it is appended to
	 * during validation and its size is copied to EKMKeyStoreInfoProvider.NumberofDKIaliases.
	 */
	public static Vector refreshedvectorOfAliases;
	/**
	 * Single instance handed out by getInstance, created on its first successful call.
	 */
	private static EKMSymmetricKeyManager instance;
	private KeyStore keyStore;
	private KeyStoreLoader ksLoad;
	private Config config;
	/**
	 * Keystore password read lazily from config under key strings[20] and cached for later loads
	 * and key lookups.
	 */
	private String config_keystore_password;
	private Audit audit;
	private KMSDebug dbg;
	private static MessageBundle messages;
	/**
	 * Audit error codes, decoded during class initialization; field initializers and static blocks
	 * run in textual order, so these are set before the static block below.
	 */
	static final String INV_ENC_ALG = decodeChars(prepareChars(""));
	static final String INV_DK = decodeChars(prepareChars(""));
	static final String DKI_NOT_FOUND = decodeChars(prepareChars(""));
	private static String LINE_SEP;
	/**
	 * Table of decoded texts built once in the static initializer; message keys, config keys and
	 * audit texts in this class are looked up here by index.
	 */
	private static String[] strings;

	public EKMSymmetricKeyManager() {
		config = null;
		dbg = null;
		config_keystore_password = null;
		// keyStore still holds its default null here, so ks starts null as well.
		ks = keyStore;

		audit = Audit.getInstance();
	}

	private EKMSymmetricKeyManager(Config config, KMSDebug dbg) {
		this.config = null;
		this.dbg = null;
		config_keystore_password = null;
		ks = keyStore;

		audit = Audit.getInstance();
		this.config = config;
		this.dbg = dbg;
	}

	/**
	 * Lazy singleton: both arguments are null-checked on every call, but only the first call's
	 * config and debug are stored; later callers get the same instance whatever they pass.
	 */
	public static EKMSymmetricKeyManager getInstance(Config config, KMSDebug debug) throws KeyManagerException {
		if (config == null) {
			throw new KeyManagerException(strings[42]);
		}
		if (debug == null) {
			throw new KeyManagerException(strings[41]);
		}
		if (instance != null) {
			return instance;
		} else {
			instance = new EKMSymmetricKeyManager(config, debug);
			return instance;
		}
	}

	/**
	 * Makes sure a keystore is loaded: it gets the KeyStoreLoader, reads the password from config
	 * once, and loads the store only when ks is null. Returns false after printing the cause when
	 * the loader cannot be obtained or loading reports a KeyManagerException;
	 * PrimeAndValidateDKIaliases turns false into a RuntimeException.
	 */
	private boolean prime_ks() {
		try {
			ksLoad = KeyStoreLoader.getInstance(config, dbg);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// ks is reset from keyStore before the check, so whether a load happens depends on
		// keyStore rather than on an earlier load into ks.
		ks = keyStore;
		try {
			if (config_keystore_password == null) {
				config_keystore_password = (String) config.get(strings[20]);
			}
			if (ks == null) {
				ks = ksLoad.loadKeyStore(strings[40], config_keystore_password.toCharArray(), false);
			}

			return true;

		} catch (KeyManagerException e) {
			System.out.println(messages.getMessage(strings[39]));
			System.out.println(e.getLocalizedMessage());
			return false;
		}

	}

	/**
	 * Checks one alias and, if it is a usable key, appends it to refreshedvectorOfAliases. The
	 * empty string means pass; strings[9] marks a key whose encoding is unavailable but which was
	 * still appended; any other text is a printed error message, and several failures also write
	 * an audit record. A key whose encoded length is not 32 returns the empty string without being
	 * appended.
	 */
	private String testAndAddVectorAlias(String dki_Name) {

		KeyGroupManager groupMgr = null;

		String dki_algorithm = null;
		Key secretkey = null;
		String empty_string = "";

		// Reuses the shared KeyGroupManager when one exists; if init of a new one throws, the
		// error is swallowed and the lookup below still runs on this local manager.
		if (KeyManagerContext.keyGroupManager != null) {
			groupMgr = KeyManagerContext.keyGroupManager;
		} else {
			groupMgr = new KeyGroupManager();

			try {
				groupMgr.init(config, audit);
				// only a manager that started is kept for later lookups
				KeyManagerContext.keyGroupManager = groupMgr;
			} catch (Exception e) {

			}
		}

		KeyGroupRecord rec = null;

		/* ----------------- test begins here ---------------------------------- */

		if (config_keystore_password == null) {
			try {
				config_keystore_password = (String) config.get(strings[20]);
			} catch (KeyManagerException e) {
				System.out.println(messages.getMessage(strings[11]) + e.toString());
			}
		}

		try {
			// Without a configured password the lookup is still attempted, with a null password.
			if (config_keystore_password != null) {
				rec = groupMgr.getKey(dki_Name, config_keystore_password.toCharArray());
			} else {
				rec = groupMgr.getKey(dki_Name, null);
			}

			// A missing record is split into two cases with different messages and audit texts:
			// every entry for the alias is inactive, or the alias is not found at all.
			if (rec == null) {
				if (groupMgr.isAllInactive(dki_Name)) {

					System.out.println(messages.getMessage(strings[35]) + dki_Name);
					QuickAndDirtyAudit(strings[15] + dki_Name + strings[26], strings[6], DKI_NOT_FOUND);
					return messages.getMessage(strings[35]) + " " + dki_Name;
				}

				System.out.println(messages.getMessage(strings[16]) + dki_Name);
				QuickAndDirtyAudit(strings[31] + dki_Name + strings[21], strings[36], DKI_NOT_FOUND);
				return messages.getMessage(strings[16]) + " " + dki_Name;
			}

		} catch (Exception e) {
			if (e.getLocalizedMessage() != null) {
				System.out.println(messages.getMessage(strings[8]) + " " + e.getLocalizedMessage());
			} else {
				System.out.println(messages.getMessage(strings[8]));
			}
			System.out.println(messages.getMessage(strings[16]) + dki_Name);
			e.printStackTrace();
			return messages.getMessage(strings[16]) + " " + dki_Name;
		}

		try {
			// A record without a key entry cannot supply a key, so it is rejected before getKey is
			// called.
			if (!rec.hasKeyEntry()) {
				System.out.println(messages.getMessage(strings[16]) + dki_Name);
				QuickAndDirtyAudit(dki_Name + strings[23], strings[12], DKI_NOT_FOUND);
				return messages.getMessage(strings[16]) + " " + dki_Name;
			}
		} catch (Exception e) {
			if (e.getLocalizedMessage() != null) {
				System.out.println(messages.getMessage(strings[8]) + " " + e.getLocalizedMessage());
			} else {
				System.out.println(messages.getMessage(strings[8]));
			}
			System.out.println(messages.getMessage(strings[16]) + dki_Name);
			return messages.getMessage(strings[16]) + " " + dki_Name;
		}

		try {
			secretkey = rec.getKey();
		} catch (Exception e) {
			if (e.getLocalizedMessage() != null) {
				System.out.println(messages.getMessage(strings[8]) + " " + e.getLocalizedMessage());
			} else {
				System.out.println(messages.getMessage(strings[8]));
			}
			System.out.println(messages.getMessage(strings[16]) + dki_Name);
			return messages.getMessage(strings[16]) + " " + dki_Name;
		}

		// Only secret keys are accepted; any other Key type, or a null key, fails the instanceof
		// test.
		if (!(secretkey instanceof SecretKey)) {
			System.out.println(messages.getMessage(strings[16]) + dki_Name);
			QuickAndDirtyAudit(dki_Name + strings[28], strings[33], DKI_NOT_FOUND);
			return messages.getMessage(strings[16]) + " " + dki_Name;
		}

		try {
			dki_algorithm = secretkey.getAlgorithm();
		} catch (Exception e) {
			if (e.getLocalizedMessage() != null) {
				System.out.println(messages.getMessage(strings[8]) + " " + e.getLocalizedMessage());
			} else {
				System.out.println(messages.getMessage(strings[8]));
			}
			return messages.getMessage(strings[16]) + " " + dki_Name;
		}

		String s_scan_Mode = null;

		try {
			s_scan_Mode = (String) config.get(strings[14]);
		} catch (KeyManagerException e) {
			e.printStackTrace();
		}

		// When the config has no scan mode, strings[38] is used as the default.
		if (s_scan_Mode == null)
			s_scan_Mode = strings[38];

		// Scan mode selects the check: in the strings[18] mode only the algorithm must equal
		// strings[27] and the alias is appended with no length check; in any other mode the
		// algorithm must equal strings[7] and the encoded key is examined below.
		if (s_scan_Mode.equalsIgnoreCase(strings[18])) {
			if (!dki_algorithm.equals(strings[27])) {
				System.out.println(messages.getMessage(strings[5]));
				QuickAndDirtyAudit(strings[19], dki_algorithm, strings[24]);
				QuickAndDirtyAudit(strings[31], dki_Name, strings[4]);

				return messages.getMessage(strings[5]);
			} else {
				refreshedvectorOfAliases.addElement(dki_Name);
				return empty_string;
			}

		} else {
			if (!dki_algorithm.equals(strings[7])) {
				System.out.println(messages.getMessage(strings[5]));
				QuickAndDirtyAudit(strings[19], dki_algorithm, strings[24]);
				QuickAndDirtyAudit(strings[31], dki_Name, strings[4]);

				return messages.getMessage(strings[5]);
			}
			byte[] keyBytes = null;
			try {

				keyBytes = secretkey.getEncoded();
			} catch (Exception e) {
				if (e.getLocalizedMessage() != null) {
					System.out.println(messages.getMessage(strings[8]) + " " + e.getLocalizedMessage());
				} else {
					System.out.println(messages.getMessage(strings[8]));
				}

				String catchMessage = messages.getMessage(strings[30]) + " " + e.getLocalizedMessage();
				e.printStackTrace();
				return catchMessage;

			}

			if (keyBytes == null) // encoded bytes are not available: vector the alias anyway
			{
				// A PKCS11Key counts as a plain pass; any other key without an encoding is
				// appended but returns strings[9], which only the range loop in
				// PrimeAndValidateDKIaliases treats as success.
				if (secretkey instanceof PKCS11Key) {
					refreshedvectorOfAliases.addElement(dki_Name);
					QuickAndDirtyAudit(strings[10], strings[17], strings[32]);
					return empty_string;
				} else {
					refreshedvectorOfAliases.addElement(dki_Name);
					QuickAndDirtyAudit(strings[22], strings[17], strings[37]);
					return strings[9];
				}
			} else // expect a 32-byte key
			{
				// Exactly 32 bytes (256 bits) is required; for example a 16-byte key prints
				// strings[25], audits the length and returns empty without being appended.
				if (keyBytes.length != 32) {
					System.out.println(messages.getMessage(strings[25]));
					QuickAndDirtyAudit(strings[13] + keyBytes.length + strings[29], strings[34], INV_ENC_ALG);
					return empty_string;
				} else {
					refreshedvectorOfAliases.addElement(dki_Name);
					return empty_string;
				}
			}

		}
	}

	/**
	 * Validates every alias named in config entry strings[51] and fills refreshedvectorOfAliases.
	 * Returns the empty string on success and an error message otherwise, and throws
	 * RuntimeException when the keystore cannot be primed. Each alias is either a single name or,
	 * when its address part matches pattern strings[70], a hexadecimal range expanded into one
	 * alias per value.
	 */
	public String PrimeAndValidateDKIaliases() {
		String testAliasResult = "";

		String alphaPortion = null;
		String enc_Start_Addr = null;

		String checkdki = null;
		KeyGroupManager manager = null;
		String[] aliasArray = null;

		if (!prime_ks()) {
			System.out.println(messages.getMessage(strings[62]));
			messages.getMessage(strings[62]);
			throw new RuntimeException(strings[46]);
		}
		/* --- obtain the list of DKIs --- */
		try {
			checkdki = (String) config.get(strings[51]);
		} catch (KeyManagerException e) {
			e.printStackTrace();
		}

		// A missing alias entry ends validation with an audit record before any alias is checked.
		if (checkdki == null) {
			System.out.println(messages.getMessage(strings[64]));
			String returnerrorMess = messages.getMessage(strings[64]);
			QuickAndDirtyAudit(strings[55], strings[69], INV_DK);
			return returnerrorMess;
		}

		aliasArray = checkdki.split("");

		// With several entries none may name a key group; group names from the shared manager go
		// into a map used as a set. If no shared manager exists, groups() throws and is reported
		// like any other failure.
		if (aliasArray.length > 1) {
			Enumeration groupAliases = null;
			manager = KeyManagerContext.keyGroupManager;

			try {
				groupAliases = manager.groups();
			} catch (Exception ee) {
				ee.printStackTrace();
				System.out.println(messages.getMessage(strings[47]));
				String returnerrorMess = messages.getMessage(strings[47]);
				QuickAndDirtyAudit(strings[59], strings[67], INV_DK);
				return returnerrorMess;
			}

			HashMap<String, String> map = new HashMap<String, String>();

			if (groupAliases != null) {
				while (groupAliases.hasMoreElements()) {
					String next = (String) groupAliases.nextElement();
					map.put(next, next);
				}
			}

			// A single group name anywhere in the list rejects the whole list.
			for (int k = 0; k < aliasArray.length; k++) {
				if (map.containsKey(aliasArray[k])) {
					System.out.println(strings[49]);
					String returnerrorMess = messages.getMessage(strings[47]);
					QuickAndDirtyAudit(strings[49], strings[69], INV_DK);
					return returnerrorMess;
				}
			}

		} else {

			// With a single entry a manager is found or created; failures are swallowed, leaving
			// the group map empty so the entry falls through to the per-alias loop below.
			Enumeration groupAliases = null;
			if (KeyManagerContext.keyGroupManager != null) {
				manager = KeyManagerContext.keyGroupManager;
				try {
					groupAliases = manager.groups();
				} catch (Exception e) {
				}
			} else {
				manager = new KeyGroupManager();

				try {
					manager.init(config, audit);
					groupAliases = manager.groups();
					KeyManagerContext.keyGroupManager = manager;
				} catch (Exception e) {

				}
			}

			HashMap<String, String> map = new HashMap<String, String>();

			if (groupAliases != null) {
				while (groupAliases.hasMoreElements()) {
					String next = (String) groupAliases.nextElement();
					map.put(next, next);
				}
			}
			// A single entry naming a key group is tested directly; on success the vector size is
			// copied into EKMKeyStoreInfoProvider.NumberofDKIaliases while holding the vector's
			// lock, and a size of zero is still an error.
			if (map.containsKey(aliasArray[0])) {
				testAliasResult = testAndAddVectorAlias(aliasArray[0]);
				if (!testAliasResult.equals("")) {
					// the alias scanned has issues
					System.out.println(messages.getMessage(strings[71]));
					String returnerrorMess = messages.getMessage(strings[47]);
					QuickAndDirtyAudit(strings[53], strings[58], INV_DK);
					return returnerrorMess;
				} else {
					synchronized (refreshedvectorOfAliases) {
						EKMKeyStoreInfoProvider.NumberofDKIaliases = refreshedvectorOfAliases.size();
					}
					if (EKMKeyStoreInfoProvider.NumberofDKIaliases == 0) {
						System.out.println(messages.getMessage(strings[64]));
						String returnerrorMess = messages.getMessage(strings[47]);
						QuickAndDirtyAudit(strings[43], strings[63], INV_DK);
						return returnerrorMess;
					} else {
						return testAliasResult;
					}

				}
			}

		}
		// Per-alias loop; the first failing alias ends validation and its message is returned.
		for (int j = 0; j < aliasArray.length; j++) {
			aliasArray[j] = aliasArray[j].trim();
			int alias_len = aliasArray[j].split("")[0].length();
			// Lengths up to 12, or exactly 21, pass: 10 and 21 continue, while 15 or 22 are
			// rejected with two messages and two audit records.
			if (alias_len > 12 && alias_len != 21) {
				// char count is more than 12 and not 21

				System.out.println(messages.getMessage(strings[68]));
				System.out.println(messages.getMessage(strings[57]));

				String returnerrorMess = messages.getMessage(strings[68]) + " " + messages.getMessage(strings[57]);

				QuickAndDirtyAudit(strings[50], strings[72], INV_DK);
				QuickAndDirtyAudit(strings[54], strings[61], INV_DK);

				return returnerrorMess;
			}

			// The alias is cut into a prefix of up to three characters and the rest as
			// enc_Start_Addr: with alias_len 2 the prefix is two characters and the address empty;
			// with alias_len 21 the prefix is three characters and the address is the remainder of
			// the trimmed alias.
			try {
				if (alias_len <= 3) {
					alphaPortion = aliasArray[j].substring(0, alias_len);
					enc_Start_Addr = "";
				} else {
					alphaPortion = aliasArray[j].substring(0, 3);

					if (alias_len > 4) {
						enc_Start_Addr = aliasArray[j].substring(3, aliasArray[j].length());
					} else {
						enc_Start_Addr = "";
					}
				}

			} catch (Exception e) {
				// A substring failure is printed, audited and kept in testAliasResult, but
				// processing of this alias continues.
				System.out.println(messages.getMessage(strings[16]) + " " + strings[52]);
				testAliasResult = messages.getMessage(strings[16]) + " " + strings[52];

				QuickAndDirtyAudit(strings[65], strings[56], INV_DK);

				e.printStackTrace();

			}

			Pattern r = Pattern.compile(strings[70]);
			Matcher m = r.matcher(enc_Start_Addr);

			// A match on pattern strings[70] makes enc_Start_Addr a range; otherwise the trimmed
			// alias is tested as a single name.
			if (m.matches()) {
				byte[] valueOfTth = null;
				String[] splitArr = enc_Start_Addr.split("");

				// Both bounds are parsed as hexadecimal; longValue keeps only the low 64 bits of
				// each.
				BigInteger endRange = new BigInteger(splitArr[1], 16);
				BigInteger startRange = new BigInteger(splitArr[0], 16);

				long endRangeL = endRange.longValue();
				long startRangeL = startRange.longValue();
				long currentValue = 0;

				// The start must be strictly below the end: start 0x10 with end 0x10 is rejected,
				// while start 0x10 with end 0x12 runs three values because both ends are included.
				if (startRangeL >= endRangeL) {
					System.out.println(messages.getMessage(strings[47]));
					String returnerrorMess = messages.getMessage(strings[47]);
					QuickAndDirtyAudit(strings[59], strings[67], INV_DK);
					return returnerrorMess;
				} else {
					String preAlias = alphaPortion + splitArr[0];

					for (currentValue = startRangeL; currentValue <= endRangeL; currentValue++) {

						try {
							valueOfTth = EKMKeyStoreInfoProvider.LongToByteArray(currentValue, 9);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Each generated alias is alphaPortion followed by
						// Logic.byteArrayToHexString of currentValue as a 9-byte array, so aliases
						// in a range share the prefix and differ only in the address.
						String TthkeyAlias = alphaPortion + Logic.byteArrayToHexString(valueOfTth);

						boolean TthProcessKeyIndicator = true;
						// For an 18-character address the range is tested only when its first two
						// characters equal strings[44]; otherwise the loop steps through every
						// value without testing or appending any alias.
						if (enc_Start_Addr.length() == 18) {
							if (!enc_Start_Addr.substring(0, 2).equals(strings[44])) {
								TthProcessKeyIndicator = false;
							}
						}

						if (TthProcessKeyIndicator) {
							testAliasResult = testAndAddVectorAlias(TthkeyAlias);

							// In a range, a key appended without an encoding counts as a pass.
							if (testAliasResult.equals(strings[9])) {
								testAliasResult = "";
							}

							// if not blank, some error exists
							if (!testAliasResult.equals("")) {
								System.out.println(messages.getMessage(strings[57]));

								testAliasResult = testAliasResult + LINE_SEP + messages.getMessage(strings[57]);

								QuickAndDirtyAudit(strings[48], strings[58], INV_DK);

								return testAliasResult;
							}
						}
					}

				}

			} else {
				// Here strings[9] is not cleared, so an appended key without an encoding still
				// ends validation with an error.
				testAliasResult = testAndAddVectorAlias(aliasArray[j]);

				// if not blank, some error exists
				if (!testAliasResult.equals("")) {
					System.out.println(messages.getMessage(strings[57]));

					testAliasResult = testAliasResult + LINE_SEP + messages.getMessage(strings[57]);

					QuickAndDirtyAudit(strings[60], strings[58], INV_DK);

					return testAliasResult;
				}
			}
		}

		// Even when no alias reported an error, an empty vector is an error, for example when
		// every key had the wrong length and so was never appended.
		if (refreshedvectorOfAliases.size() == 0) {
			System.out.println(messages.getMessage(strings[64]));
			String returnerrorMess = messages.getMessage(strings[64]);
			QuickAndDirtyAudit(strings[45], strings[66], INV_DK);
			return returnerrorMess;
		}

		return testAliasResult;
	}

	/**
	 * Reads a password from the console while the mask thread overwrites the echo. After reading,
	 * the mask is lowered, done is set and this method spins until the thread has ended, so no
	 * mask text is printed after it returns. Returns null when reading fails or input has ended.
	 */
	private String prompt_for_ks_Password() {
		PasswordMask masker = new PasswordMask(this);
		masker.start();
		masker.setMask(true);
		System.out.print(strings[73]);
		String readPassword = null;

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			readPassword = in.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		masker.setMask(false);
		masker.setDone(true);
		while (masker.isAlive()) {
		}

		return readPassword;
	}

	/**
	 * Writes one audit record only when auditing is on for strings[3] and strings[2]; the message
	 * joins Event, strings[0] and errCode, and Type becomes the record's type. Exceptions from
	 * auditing are printed and swallowed so they do not change a validation result.
	 */
	public void QuickAndDirtyAudit(String Event, String Type, String errCode) {
		try {
			if (audit.isOn(strings[3], strings[2])) {
				AuditRecord log = new AuditRecord(this, strings[1], Type, false);
				log.addMessage(Event + strings[0] + errCode);
				this.audit.record(log);
			}
		} catch (Exception audite) {
			audite.printStackTrace();
		}
	}

	// first decoding step: a string of fewer than two characters has its first character masked
	private static char[] prepareChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x7a;
		return chars;
	}

	// second decoding step: XOR every character with a five-value rotating key
	private static String decodeChars(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 114;
				break;
			case 2:
				key = 89;
				break;
			case 3:
				key = 123;
				break;
			default:
				key = 122;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		// Interning makes each decoded text the same String instance as any equal interned string.
		return new String(chars).intern();
	}

	static {
		// Builds the 74-entry text table before any method can use it, decoding each entry in
		// order with prepareChars then decodeChars. It then creates the shared alias vector, loads
		// the message bundle behind every printed message, and reads the line separator used to
		// join error messages.
		String tmp[] = new String[74];
		tmp[0] = decodeChars(prepareChars(""));
		tmp[1] = decodeChars(prepareChars(""));
		tmp[2] = decodeChars(prepareChars(""));
		tmp[3] = decodeChars(prepareChars(""));
		tmp[4] = decodeChars(prepareChars(""));
		tmp[5] = decodeChars(prepareChars(""));
		tmp[6] = decodeChars(prepareChars(""));
		tmp[7] = decodeChars(prepareChars(""));
		tmp[8] = decodeChars(prepareChars(""));
		tmp[9] = decodeChars(prepareChars(""));
		tmp[10] = decodeChars(prepareChars(""));
		tmp[11] = decodeChars(prepareChars(""));
		tmp[12] = decodeChars(prepareChars(""));
		tmp[13] = decodeChars(prepareChars(""));
		tmp[14] = decodeChars(prepareChars(""));
		tmp[15] = decodeChars(prepareChars(""));
		tmp[16] = decodeChars(prepareChars(""));
		tmp[17] = decodeChars(prepareChars(""));
		tmp[18] = decodeChars(prepareChars(""));
		tmp[19] = decodeChars(prepareChars(""));
		tmp[20] = decodeChars(prepareChars(""));
		tmp[21] = decodeChars(prepareChars(""));
		tmp[22] = decodeChars(prepareChars(""));
		tmp[23] = decodeChars(prepareChars(""));
		tmp[24] = decodeChars(prepareChars(""));
		tmp[25] = decodeChars(prepareChars(""));
		tmp[26] = decodeChars(prepareChars(""));
		tmp[27] = decodeChars(prepareChars(""));
		tmp[28] = decodeChars(prepareChars(""));
		tmp[29] = decodeChars(prepareChars(""));
		tmp[30] = decodeChars(prepareChars(""));
		tmp[31] = decodeChars(prepareChars(""));
		tmp[32] = decodeChars(prepareChars(""));
		tmp[33] = decodeChars(prepareChars(""));
		tmp[34] = decodeChars(prepareChars(""));
		tmp[35] = decodeChars(prepareChars(""));
		tmp[36] = decodeChars(prepareChars(""));
		tmp[37] = decodeChars(prepareChars(""));
		tmp[38] = decodeChars(prepareChars(""));
		tmp[39] = decodeChars(prepareChars(""));
		tmp[40] = decodeChars(prepareChars(""));
		tmp[41] = decodeChars(prepareChars(""));
		tmp[42] = decodeChars(prepareChars(""));
		tmp[43] = decodeChars(prepareChars(""));
		tmp[44] = decodeChars(prepareChars(""));
		tmp[45] = decodeChars(prepareChars(""));
		tmp[46] = decodeChars(prepareChars(""));
		tmp[47] = decodeChars(prepareChars(""));
		tmp[48] = decodeChars(prepareChars(""));
		tmp[49] = decodeChars(prepareChars(""));
		tmp[50] = decodeChars(prepareChars(""));
		tmp[51] = decodeChars(prepareChars(""));
		tmp[52] = decodeChars(prepareChars(""));
		tmp[53] = decodeChars(prepareChars(""));
		tmp[54] = decodeChars(prepareChars(""));
		tmp[55] = decodeChars(prepareChars(""));
		tmp[56] = decodeChars(prepareChars(""));
		tmp[57] = decodeChars(prepareChars(""));
		tmp[58] = decodeChars(prepareChars(""));
		tmp[59] = decodeChars(prepareChars(""));
		tmp[60] = decodeChars(prepareChars(""));
		tmp[61] = decodeChars(prepareChars(""));
		tmp[62] = decodeChars(prepareChars(""));
		tmp[63] = decodeChars(prepareChars(""));
		tmp[64] = decodeChars(prepareChars(""));
		tmp[65] = decodeChars(prepareChars(""));
		tmp[66] = decodeChars(prepareChars(""));
		tmp[67] = decodeChars(prepareChars(""));
		tmp[68] = decodeChars(prepareChars(""));
		tmp[69] = decodeChars(prepareChars(""));
		tmp[70] = decodeChars(prepareChars(""));
		tmp[71] = decodeChars(prepareChars(""));
		tmp[72] = decodeChars(prepareChars(""));
		tmp[73] = decodeChars(prepareChars(""));
		strings = tmp;

		AliasVectorSource om = AdminRegistry.ALIAS_SOURCE;
		refreshedvectorOfAliases = AliasVectorSource.newVector();

		messages = MessageBundle.getBundle(decodeChars(prepareChars("")));

		LINE_SEP = System.getProperty(decodeChars(prepareChars("")));
	}
}
