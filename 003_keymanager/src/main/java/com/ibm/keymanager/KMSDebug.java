/*
 * Provides process-wide debug tracing on top of java.util.logging: one shared instance sends
 * trace, entry and exit calls to a single Logger, and each call is written only when its category
 * is in a static list of enabled categories. The static initializer fills that list from a
 * privileged runtime lookup. init fills it from configuration only when no runtime value was
 * found, and may replace the console handler with an appending file handler. refresh rebuilds the
 * list from configuration. Each path that fills the list adds the console category if it is
 * missing.
 */
package com.ibm.keymanager;

import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.util.logging.DebugFormatter;
import com.ibm.misc.HexDumpEncoder;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KMSDebug {

	/**
	 * Handler type values, compared case-insensitively in init against the configured handler
	 * type.
	 */
	final static String TYPE_CONSOLE = charsToString(xorChars(""));
	final static String TYPE_SIMPLE_FILE = charsToString(xorChars(""));

	/**
	 * Configuration keys that init reads for the handler type and the log file path.
	 */
	final static String HANDLER_TYPE = charsToString(xorChars(""));
	final static String HANDLER_FILE = charsToString(xorChars(""));

	/**
	 * Category names callers pass as the type argument; isOn lowercases that argument and matches
	 * it against the enabled list, where ALL enables every category.
	 */
	public final static String AUDIT = charsToString(xorChars(""));
	public final static String SERVER = charsToString(xorChars(""));
	public final static String DRIVETABLE = charsToString(xorChars(""));
	public final static String CONFIG = charsToString(xorChars(""));
	public final static String ADMIN = charsToString(xorChars(""));
	public final static String TRANSPORT = charsToString(xorChars(""));
	public final static String LOGIC = charsToString(xorChars(""));
	public final static String KEYSTORE = charsToString(xorChars(""));
	public final static String ALL = charsToString(xorChars(""));
	public final static String CONSOLE = charsToString(xorChars(""));
	public final static String NONE = charsToString(xorChars(""));
	final static String DEBUG = charsToString(xorChars(""));
	/**
	 * Shared by every instance and holds raw lowercase strings; volatile because refresh swaps the
	 * reference while isOn reads it under a lock.
	 */
	private static volatile List args = new ArrayList();
	/**
	 * Created lazily by getInstance and cleared by shutdown.
	 */
	private static KMSDebug debug;

	/**
	 * An instance field, so it is evaluated only at construction, after the static strings table
	 * declared further down has been filled.
	 */
	private Logger logger = Logger.getLogger(strings[0]);

	/**
	 * Starts as a console handler; init may replace it with a file handler, and shutdown closes
	 * whichever one is current.
	 */
	private Handler handler = new ConsoleHandler();
	private boolean inited = false;
	/**
	 * Set by the static initializer when a runtime value exists, which makes init skip the
	 * configured category list.
	 */
	private static boolean runtimeSet = false;

	/**
	 * The handler and the logger both accept Level.ALL, so filtering is left entirely to isOn and
	 * not to logging levels.
	 */
	protected KMSDebug() {
		handler.setFormatter(new DebugFormatter());
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);
		logger.setLevel(Level.ALL);
	}

	public static synchronized KMSDebug getInstance() {
		if (debug == null) {
			debug = new KMSDebug();
		}
		return debug;
	}

	/**
	 * Does its work only on the first call for an instance (inited guards it). It first fills the
	 * category list, then sets up the handler; an unknown handler type, or a file type with no
	 * usable file name, throws KeyManagerException.
	 */
	public void init(Config config) throws KeyManagerException {

		if (!inited && logger != null) {
			inited = true;
			if (!runtimeSet) {
				String debugs = null;
				try {
					// A failed lookup is handled the same way as a missing key.
					debugs = (String) config.get(DEBUG);
				} catch (KeyManagerException kme) {
					debugs = null;
				}

				if (debugs == null) {
					debug.trace(ALL, getClass().getName(), strings[5], strings[3]);
					args.add(CONSOLE);
				} else {
					// Lowercased because isOn lowercases its argument, so category matching
					// ignores case.
					debugs = debugs.toLowerCase();

					String delim = "";
					if (debugs.indexOf("") > 0) {
						delim = "";
					}

					StringTokenizer st = new StringTokenizer(debugs, delim);
					while (st.hasMoreTokens()) {
						String nextToken = st.nextToken().trim();
						args.add(nextToken);
					}

					if (!args.contains(CONSOLE)) {
						args.add(CONSOLE);
					}
				}
			}

			// An absent or unreadable handler type leaves the console handler in place.
			String type = null;
			try {
				type = (String) config.get(HANDLER_TYPE);
			} catch (KeyManagerException kme) {
				type = null;
			}

			if (type != null) {
				if (type.equalsIgnoreCase(TYPE_SIMPLE_FILE)) {
					// The console handler is removed before the file name is checked, so if the
					// exceptions below are thrown the logger is left without this handler.
					logger.removeHandler(handler);
					String fileName = null;
					try {
						fileName = (String) config.get(HANDLER_FILE);
					} catch (KeyManagerException kme) {
						throw kme;
					}

					if (fileName == null) {
						throw new KeyManagerException(strings[6]);
					}

					try {
						File f = new File(fileName);
						// Parent directories are created only for a file that does not exist yet;
						// any failure to open it shows up as the IOException below.
						if (!f.exists()) {
							File pFile = f.getParentFile();
							if (pFile != null && !pFile.exists()) {
								pFile.mkdirs();
							}
						}
						// Append mode keeps the existing contents of the log file.
						handler = new FileHandler(fileName, true);
					} catch (IOException e) {
						throw (KeyManagerException) (new KeyManagerException()).initCause(e);
					}
					handler.setLevel(Level.ALL);
					handler.setFormatter(new DebugFormatter());
					logger.addHandler(handler);
				} else {
					// Any type other than the file type or the console type is rejected.
					if (!type.equalsIgnoreCase(CONSOLE)) {
						throw new KeyManagerException(strings[4]);
					}
				}
			}
		}
	}

	/**
	 * Checks run in order: a none argument is off, an exact match is on, ALL in the list is on,
	 * none in the list is off, otherwise off. Example: with [admin, console], isOn("ADMIN") is
	 * true and isOn("server") is false. A null s throws NullPointerException.
	 */
	public boolean isOn(String s) {
		String tmps = s.toLowerCase();
		// Locks whichever list object is current on entry; refresh swaps the reference while
		// holding the old list's lock.
		synchronized( args ) {
			if( args == null ) {
				return false;
			}
			if(tmps.equals(NONE)) {
				return false;
			}
			if(args.contains(tmps)) {
				return true;
			}
			if(args.contains(ALL)) {
				return true;
			}
			if(args.equals(CONSOLE)) {
				return true;
			}
			if(args.contains(NONE)) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Each trace variant logs through logp with the caller-supplied class and method names, only
	 * when isOn allows the category.
	 */
	public void trace(String type, String className, String methodName, String msg) {
		if (isOn(type)) {
			if (logger != null) {
				logger.logp(Level.ALL, className, methodName, msg);
			}
		}
	}

	public void trace(String type, String className, String methodName, String msg, Object[] params) {
		if (isOn(type)) {
			if (logger != null) {
				logger.logp(Level.ALL, className, methodName, msg, params);

			}
		}
	}

	/**
	 * The hex dump is built only after the category check passes.
	 */
	public void trace(String type, String className, String methodName, byte[] b) {
		if (isOn(type)) {
			if (logger != null) {
				String result = new HexDumpEncoder().encode(b);
				logger.logp(Level.ALL, className, methodName, result);
			}
		}
	}

	public void trace(String type, String className, String methodName, Throwable t) {
		if (isOn(type)) {
			if (logger != null) {
				logger.logp(Level.ALL, className, methodName, "", t);
			}
		}
	}

	public void trace(String type, String className, String methodName, String msg, Throwable t) {
		if (isOn(type)) {
			if (logger != null) {
				logger.logp(Level.ALL, className, methodName, msg, t);
			}
		}
	}

	/**
	 * entering and exiting log at FINER; those records pass only because the logger and the
	 * handler were set to Level.ALL.
	 */
	public void entry(String type, String className, String methodName) {
		if (isOn(type)) {
			if (logger != null) {
				logger.entering(className, methodName);
			}
		}
	}

	public void entry(String type, String className, String methodName, Object[] params) {
		if (isOn(type)) {
			if (logger != null) {
				logger.entering(className, methodName, params);
			}
		}
	}

	public void exit(String type, String className, String methodName) {
		if (isOn(type)) {
			if (logger != null) {
				logger.exiting(className, methodName);
			}
		}
	}

	/**
	 * The primitive result is boxed because exiting takes an Object.
	 */
	public void exit(String type, String className, String methodName, byte result) {
		if (isOn(type)) {
			if (logger != null) {
				logger.exiting(className, methodName, new Byte(result));
			}
		}
	}

	public void exit(String type, String className, String methodName, short result) {
		if (isOn(type)) {
			if (logger != null) {
				logger.exiting(className, methodName, new Short(result));
			}
		}
	}

	public void exit(String type, String className, String methodName, int result) {
		if (isOn(type)) {
			if (logger != null) {
				logger.exiting(className, methodName, new Integer(result));
			}
		}
	}

	public void exit(String type, String className, String methodName, long result) {
		if (isOn(type)) {
			if (logger != null) {
				logger.exiting(className, methodName, new Long(result));
			}
		}
	}

	public void exit(String type, String className, String methodName, boolean result) {
		if (isOn(type)) {
			if (logger != null) {
				logger.exiting(className, methodName, new Boolean(result));
			}
		}
	}

	public void exit(String type, String className, String methodName, Object result) {
		if (isOn(type)) {
			if (logger != null) {
				logger.exiting(className, methodName, result);
			}
		}
	}

	/**
	 * Prints usage lines to standard error and exits with status 0. The static initializer calls
	 * it, so loading this class can end the process.
	 */
	public static void Help() {
		System.err.println();
		System.err.println(KMSDebug.strings[14]);
		System.err.println(KMSDebug.strings[11]);
		System.err.println(KMSDebug.strings[10]);
		System.err.println(KMSDebug.strings[8]);
		System.err.println(KMSDebug.strings[16]);
		System.err.println(KMSDebug.strings[13]);
		System.err.println(KMSDebug.strings[9]);
		System.err.println(KMSDebug.strings[7]);
		System.err.println(KMSDebug.strings[15]);
		System.err.println(KMSDebug.strings[12]);
		System.exit(0);
	}

	/**
	 * Unlike init, it ignores runtimeSet and replaces the whole list, so categories given at
	 * runtime are dropped. A missing or unreadable value is traced and leaves the current list
	 * unchanged.
	 */
	public void refresh(Config config) {
		String debugs = null;
		try {
			debugs = (String) config.get(DEBUG);
		} catch (KeyManagerException kme) {
			debug.trace(SERVER, getClass().getName(), strings[1], kme);
		}

		if (debugs == null) {
			debug.trace(ALL, getClass().getName(), strings[1], strings[2]);
		} else {
			debugs = debugs.toLowerCase();

			String delim = "";
			if (debugs.indexOf("") > 0) {
				delim = "";
			}
			StringTokenizer st = new StringTokenizer(debugs, delim);

			synchronized( args ) {
				// the new list is filled before it replaces the one that readers lock
				List list = new ArrayList();
				while (st.hasMoreTokens()) {
					String nextToken = st.nextToken().trim();
					list.add(nextToken);
				}

				if (!list.contains(CONSOLE)) {
					list.add(CONSOLE);
				}
				// The new list is published under the old list's lock; an isOn call already inside
				// that lock finishes against the old list.
				args = list;
			}
		}
	}

	/**
	 * Flushes before closing so buffered records are written. Nulling logger makes later calls on
	 * this instance log nothing. Clearing debug makes getInstance build a new instance, but the
	 * static category list and runtimeSet stay as they are.
	 */
	public void shutdown() throws KeyManagerException {

		handler.flush();
		try {
			handler.close();
		} catch (SecurityException ex) {
			// a handler that cannot be closed is still removed below
		}

		// Removal happens even if close threw SecurityException.
		logger.removeHandler(handler);

		logger = null;
		handler = null;

		inited = false;
		debug = null;
	}

	/**
	 * Built at class initialization: entry 0 names the logger, entries 1 and 5 are used as method
	 * names, entries 2, 3, 4 and 6 are messages, and entries 7 to 16 are the Help lines.
	 */
	private static String[] strings = new String[]{
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
            charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
			charsToString(xorChars("")),
	};

	// debug settings given at runtime take precedence over the configuration
	static {
		// A null result means no runtime setting, so the configured list is used later.
		String debugs = (String) AccessController.doPrivileged(new DebugPropertyAction());
		if (debugs != null) {
			debugs = debugs.toLowerCase();
			if (debugs.equals(charsToString(xorChars("")))) {
				Help();
			} else {
				String delim = "";
				if (debugs.indexOf("") > 0) {
					delim = "";
				}

				StringTokenizer st = new StringTokenizer(debugs, delim);
				while (st.hasMoreTokens()) {
					String nextToken = st.nextToken().trim();
					args.add(nextToken);
				}
			}
			// The flag is set whenever a runtime value exists.
			runtimeSet = true;
		}

		if (!args.contains(CONSOLE)) {
			args.add(CONSOLE);
		}
	}

	// single-character strings get their only character masked
	private static char[] xorChars(String s) {
		// Returns the fresh array unchanged for any length other than one; the do-while body runs
		// only once. A single character is XORed with 0x39 here and with 0x09 in charsToString, a
		// combined key of 0x30.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x39;
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by index modulo 5 (0x09, 0x54, 0x53, 0x27,
	 * 0x39); for example, index 7 gives 7 % 5 = 2, key 0x53. The result is interned.
	 */
	private static String charsToString(char[] chars) {
		int length = chars.length;
		int i = 0;
		while (i < length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 0x9;
					break;
				case 1:
					key = 0x54;
					break;
				case 2:
					key = 0x53;
					break;
				case 3:
					key = 0x27;
					break;
				default:
					key = 0x39;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
