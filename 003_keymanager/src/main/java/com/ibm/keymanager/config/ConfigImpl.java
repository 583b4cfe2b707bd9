/*
 * Keeps the key manager's configuration in a static in-memory Hashtable. It is filled from a
 * properties file, edited through add, delete and replace, read through get and list, and saved
 * again by sync, shutdown and write. init picks a default path from a system property, then the
 * static load parses that file into the shared Properties object and buildConfig copies the
 * entries into the table; reload repeats this against the remembered configFile after clearing the
 * table. All state is static, so every ConfigImpl instance shares one configuration. debug must be
 * set by init, init(String) or sync before the other methods run, because they call it with no
 * null check.
 */
package com.ibm.keymanager.config;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.util.SmudgedBytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  Properties-file backed implementation for access to the various configuration information.
 *<p>
 *<br><br>
 *@see Config
 */
public class ConfigImpl extends Config {
    /**
     * Texts used as trace arguments, stored key names, a file suffix and messages. Each entry is
     * built once at class load by passing a literal through scrambleChars and then
     * unscrambleToString, and the methods refer to entries only by index.
     */
    private static final String[] strings = {
            unscrambleToString(scrambleChars("")), // --- 0
            unscrambleToString(scrambleChars("")), // --- 1
            unscrambleToString(scrambleChars("")), // --- 2
            unscrambleToString(scrambleChars("")), // --- 3
            unscrambleToString(scrambleChars("")), // --- 4
            unscrambleToString(scrambleChars("")), // --- 5
            unscrambleToString(scrambleChars("")), // --- 6
            unscrambleToString(scrambleChars("")), // --- 7
            unscrambleToString(scrambleChars("")), // --- 8
            unscrambleToString(scrambleChars("")), // --- 9
            unscrambleToString(scrambleChars("")), // --- 10
            unscrambleToString(scrambleChars("")), // --- 11
            unscrambleToString(scrambleChars("")), // --- 12
            unscrambleToString(scrambleChars("")), // --- 13
            unscrambleToString(scrambleChars("")), // --- 14
            unscrambleToString(scrambleChars("")), // --- 15
            unscrambleToString(scrambleChars("")), // --- 16
            unscrambleToString(scrambleChars("")), // --- 17
            unscrambleToString(scrambleChars("")), // --- 18
            unscrambleToString(scrambleChars("")), // --- 19
            unscrambleToString(scrambleChars("")), // --- 20
            unscrambleToString(scrambleChars("")), // --- 21
            unscrambleToString(scrambleChars("")), // --- 22
            unscrambleToString(scrambleChars("")), // --- 23
            unscrambleToString(scrambleChars("")), // --- 24
            unscrambleToString(scrambleChars("")), // --- 25
            unscrambleToString(scrambleChars("")), // --- 26
            unscrambleToString(scrambleChars("")), // --- 27
            unscrambleToString(scrambleChars("")), // --- 28
            unscrambleToString(scrambleChars("")), // --- 29
            unscrambleToString(scrambleChars("")), // --- 30
            unscrambleToString(scrambleChars("")) // --- 31
            , unscrambleToString(scrambleChars("")), // --- 32
            unscrambleToString(scrambleChars(""))  // --- 33
    };

    /**
     * Default paths used by init and by load(null): WINCONFFILE when the upper-cased system
     * property contains strings[14], otherwise IXCONFFILE.
     */
    private final static String IXCONFFILE = unscrambleToString(scrambleChars(""));
    private final static String WINCONFFILE = unscrambleToString(scrambleChars(""));

    /**
     * Stays null until init, init(String) or sync assigns it; the static load and buildConfig
     * dereference it directly.
     */
    private static KMSDebug debug = null;
    private static String className = unscrambleToString(scrambleChars(""));

    private static ConfigImpl configInstance = new ConfigImpl();
    /**
     * The shared live configuration. Values read from a file are Strings, but add and replace
     * accept any Object. Hashtable rejects null keys and values, which is why the mutators catch
     * NullPointerException.
     */
    private static Hashtable configInMemory = new Hashtable(25);
    /**
     * Parse buffer. load and reload clear and refill it, while merge and load(File) replace it
     * with a new object.
     */
    private static Properties properties = new Properties();

    private static FileInputStream fis = null;

    private static FileOutputStream fos = null;

    /**
     * Path last set by the static load; reload reads from it and write() saves to it, so one of
     * those loads must have run first.
     */
    private static String configFile = null;



    /**
     * Will initialise the configuration.
     */
    public void init() throws KeyManagerException {
        // debug is assigned before the first trace, because the static load called below relies on
        // it.
        debug = KMSDebug.getInstance();
        debug.entry(strings[1], className, strings[19]);
        String opsys = System.getProperty(strings[16]);
        debug.trace(strings[1], className, strings[19], opsys);
        // The Windows file is chosen only when the upper-cased property value contains
        // strings[14]; both remaining branches load IXCONFFILE.
        if (opsys.toUpperCase().indexOf(strings[14]) != -1) {
            debug.trace(strings[1], className, strings[19], strings[18]);
            load(WINCONFFILE);
        } else if (opsys.toUpperCase().indexOf("") != -1) {
            debug.trace(strings[1], className, strings[19], opsys + strings[15]);
            load(IXCONFFILE);
        } else {
            debug.trace(strings[1], className, strings[19], opsys + strings[15]);
            load(IXCONFFILE);
        }

        debug.exit(strings[1], className, strings[19]);
    }

    /**
     * Will initialise the configuration.
     */
    public void init(String _configFile) throws KeyManagerException {
        // debug is set here as well, because a non-null path goes straight to the static load,
        // which traces without checking for null. A null path falls back to init(), which picks
        // the platform default.
        debug = KMSDebug.getInstance();
        debug.entry(strings[1], className, strings[19]);
        if (_configFile != null)
            load(_configFile);
        else
            init();

        debug.exit(strings[1], className, strings[19]);
    }

    /**
     * Will load configuration files into memory.
     */
    public static void load(String _configFile) throws
            KeyManagerException {
        // Static, so other code can call it directly. With null it repeats init's platform choice;
        // otherwise it remembers the given path in configFile for later reload and write calls.
        debug.entry(strings[1], className, strings[17]);
        String os = null;
        if (_configFile == null) {
            String opsys = System.getProperty(strings[16]);
            if (opsys.toUpperCase().indexOf(strings[14]) != -1) {
                os = WINCONFFILE;  // Set Windows Config File
                debug.trace(strings[1], className, strings[19], strings[18]);
            } else if (opsys.toUpperCase().indexOf("") != -1) {
                os = IXCONFFILE;   // Set Unix Config File
                debug.trace(strings[1], className, strings[19], opsys + strings[15]);
            }
            configFile = os;
        } else {
            configFile = _configFile;
        }


        try {
            debug.trace(strings[1], className, strings[17], configFile);
            // properties is cleared only after the file opens, so a missing file leaves the
            // previous parse intact. The stream is closed in finally even when parsing fails.
            fis = new FileInputStream(configFile);
            properties.clear();
            try {
                properties.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException fnf) {
            throw new KeyManagerException(fnf);
        } catch (IOException ioe) {
            throw new KeyManagerException(ioe);
        }
        // The table is not cleared first, so keys absent from the new file keep their earlier
        // values; reload differs by clearing it.
        buildConfig(properties);

        debug.exit(strings[1], className, strings[17]);
    }

    /**
     * Add a key to the configuration.
     */
    public void add(String key, Object value)
            throws KeyManagerException {
        debug.entry(strings[1], className, strings[26]);

        try {
            // Only keys starting with strings[7] are traced with their value. A null key fails at
            // toLowerCase and a null value fails at put, and both failures are rewrapped as
            // KeyManagerException.
            if (key.toLowerCase().indexOf(strings[7]) == 0)
                debug.trace(strings[1], className, strings[26],
                        key + strings[13] + value);
            configInMemory.put(key, value);
        } catch (NullPointerException npe) {
            throw new KeyManagerException(npe);
        }

        debug.exit(strings[1], className, strings[26]);
    }

    /**
     * delete a key from configuration.
     */
    public void delete(String key) throws KeyManagerException {
        debug.entry(strings[1], className, strings[25]);
        try {
            if (key.toLowerCase().indexOf(strings[7]) == 0)
                debug.trace(strings[1], className, strings[25], key);
            configInMemory.remove(key);
        } catch (NullPointerException npe) {
            throw new KeyManagerException(npe);
        }

        debug.exit(strings[1], className, strings[25]);
    }

    /**
     * Replace a key in configuration.
     */
    public void replace(String key, Object value)
            throws KeyManagerException {
        debug.entry(strings[1], className, strings[29]);

        try {
            // The new value and the value being replaced are traced together, only for keys
            // starting with strings[7].
            if (key.toLowerCase().indexOf(strings[7]) == 0) {
                debug.trace(strings[1], className, strings[29],
                        key + strings[13] + value);
                debug.trace(strings[1], className, strings[29],
                        key + strings[30] + configInMemory.get(key));
            }
            // If put then fails on a null value, the old entry has already been removed and stays
            // gone.
            configInMemory.remove(key);
            configInMemory.put(key, value);
        } catch (NullPointerException npe) {
            throw new KeyManagerException(npe);
        }

        debug.exit(strings[1], className, strings[29]);
    }

    /**
     * Will refresh the loaded configuration with what's in the config file.
     */
    public void reload() throws KeyManagerException {
        debug.entry(strings[1], className, strings[0]);

        // Needs configFile from an earlier load. The table is cleared only after a successful
        // read, so a failed read leaves the old configuration in place. A successful one leaves
        // exactly the file's entries.
        try {
            debug.trace(strings[1], className, strings[0], configFile);
            fis = new FileInputStream(configFile);
            properties.clear();
            try {
                properties.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException fnf) {
            throw new KeyManagerException(fnf);
        } catch (IOException ioe) {
            throw new KeyManagerException(ioe);
        }
        configInMemory.clear();
        buildConfig(properties);
        debug.exit(strings[1], className, strings[0]);
    }

    /**
     * Will dump the configuration to a hashtable.
     */
    public Hashtable get() {
        debug.entry(strings[1], className, strings[10]);

        // Returns a shallow copy, so callers can iterate over it or change it without affecting
        // the shared table; the value objects themselves are shared.
        Hashtable hash = new Hashtable(configInMemory.size());
        Enumeration keys = configInMemory.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            hash.put(key, configInMemory.get(key));
        }

        debug.exit(strings[1], className, strings[10]);
        return hash;
    }

    /**
     * Will return the value for this key from configuration.
     */
    public Object get(String key) throws KeyManagerException {
        debug.entry(strings[1], className, strings[10]);

        // A null key returns null before the exit trace.
        if (key == null)
            return null;

        Object o = null;

        try {
            // Three requested names are served from other stored keys. The stored hex text is
            // turned into bytes and then into a clear-text string by SmudgedBytes, so the table
            // keeps the encoded form. These early returns skip both the exit trace and the trim
            // below.
            if (key.equals(strings[6])) {
                String data =
                        (String) configInMemory.get(strings[12]);
                if (data == null) // Return immediately if password key does not exist
                    return null;
                return SmudgedBytes.getClearTextPWstring(Logic.hexStringToByteArray(data));
            } else if (key.equals(strings[9])) {
                String data = (String) configInMemory.get(strings[8]);
                if (data == null) // Return immediately if password key does not exist
                    return null;
                return SmudgedBytes.getClearTextPWstring(Logic.hexStringToByteArray(data));
            } else if (key.equals(strings[5])) {
                String data =
                        (String) configInMemory.get(strings[11]);
                if (data == null) // Return immediately if password key does not exist
                    return null;
                return SmudgedBytes.getClearTextPWstring(Logic.hexStringToByteArray(data));
            } else {
                o = configInMemory.get(key);
                // Ordinary keys are traced with their value only when strings[7] appears nowhere
                // in them. This is a different test from add, which traces only keys that start
                // with it.
                if (key.toLowerCase().indexOf(strings[7]) == -1)
                    debug.trace(strings[1], className, strings[10],
                            key + strings[13] + o);
            }
        } catch (NullPointerException npe) {
            throw new KeyManagerException(npe);
        }


        debug.exit(strings[1], className, strings[10]);
        // String values are trimmed on the way out, so trailing spaces kept by Properties.load
        // never reach callers; other objects are returned exactly as stored.
        if (o instanceof String) {
            return ((String) o).trim();
        } else {
            return o;
        }
    }

    /**
     * Saves the in-memory table to configFile through sync; no other resource is released here.
     */
    public void shutdown() throws KeyManagerException {
        debug.entry(strings[1], className, strings[28]);

        sync();

        debug.exit(strings[1], className, strings[28]);
    }

    /**
     * Will save the memory resident configuration to the configuration file.
     */
    public void sync() throws KeyManagerException {
        // Sets debug itself, so it works even when init was never called. Any failure from write,
        // including I/O and rename problems, is wrapped in one KeyManagerException.
        debug = KMSDebug.getInstance();
        debug.entry(strings[1], className, strings[4]);

        try {
            write();
        } catch (Exception ex) {
            throw new KeyManagerException(ex);
        }

        debug.exit(strings[1], className, strings[4]);
    }

    /**
     * Will save the a passed in configuration to the configuration file.
     */
    public void sync(Hashtable h) throws KeyManagerException {
        debug.entry(strings[1], className, strings[4]);

        // Replaces the whole shared table with h's entries before writing, so keys missing from h
        // are dropped. Unlike sync(), it needs debug to be set already.
        configInMemory.clear();
        Enumeration keys = h.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            configInMemory.put(key, h.get(key));
        }
        
        try {
            write();
        } catch (Exception ex) {
            throw new KeyManagerException(ex.getMessage(), ex);
        }

        debug.exit(strings[1], className, strings[4]);
    }

    /**
     * Will build the configuration from a Properties object.
     */
    private static void buildConfig(Properties p) {
        // Non-empty values always overwrite. An empty value is stored only when the key has no
        // entry yet, so a blank entry in the file cannot erase a value set earlier. Example: the
        // table holds a=1 and the file has a= and b=; a stays 1 and b becomes the empty string.
        debug.entry(strings[1], className, strings[23]);

        String key = null;
        Object data = null;
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            key = ((String) e.nextElement());
            data = p.getProperty(key);
            if (((String) data).length() >= 1) {
                if (key.toLowerCase().indexOf(strings[7]) == 0)
                    debug.trace(strings[1], className, strings[23],
                            strings[22] + key + strings[21] + data);
                configInMemory.put(key, data);
                continue;
            } else if (configInMemory.get(key) != null)
                continue;

            if (key.toLowerCase().indexOf(strings[7]) == 0)
                debug.trace(strings[1], className, strings[23], strings[24] +
                        key);
            configInMemory.put(key, p.getProperty(key));
        }

        debug.exit(strings[1], className, strings[23]);
    }

    /**
     * Will merge a Properties object into the configuration.
     */
    private static void mergeConfig(Properties p) {
        // Follows the same overwrite rule as buildConfig. Here the trace for a stored empty value
        // is made for every key, not only keys starting with strings[7].
        debug.entry(strings[1], className, strings[27]);

        String key = null;
        Object data = null;
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            key = ((String) e.nextElement());
            data = p.getProperty(key);
            if (((String) data).length() >= 1) {
                configInMemory.put(key, data);
                if (key.toLowerCase().indexOf(strings[7]) == 0)
                    debug.trace(strings[1], className, strings[27],
                            strings[22] + key + strings[21] + data);
                continue;
            } else if (configInMemory.get(key) != null)
                continue;

            debug.trace(strings[1], className, strings[27], strings[24] +
                    key);
            configInMemory.put(key, p.getProperty(key));
        }

        debug.exit(strings[1], className, strings[27]);
    }

    /**
     * Write the configuration to the configuration file.
     */
    private static synchronized void write()
            throws Exception {
        // thisfile fixes the path used both for the temporary name and for the final rename.
        String thisfile = configFile;
        debug.entry(strings[1], className, strings[3]);

        // A null configFile makes this line throw NullPointerException, which sync and
        // write(String) wrap.
        synchronized (configFile) {
            debug.trace(strings[1], className, strings[3], thisfile);
            File realFile = new File(thisfile);
            // Data is written first to a sibling file whose name is the path plus strings[31], and
            // the real file is replaced only after the whole table has been written.
            File target = new File(thisfile + strings[31]);
            if (!target.exists()) {
                try {
                    target.createNewFile();
                } catch (IOException e) {
                    // Could not immediately create the file... probably because
                    // the parent directories don't exist. Let's see if we can create
                    // that path first.
                    File targetParentDir = target.getAbsoluteFile().getParentFile();
                    // An existing parent means the failure was not a missing directory, so it is
                    // rethrown wrapped. Otherwise the directories are created and the file
                    // creation is retried once.
                    if (targetParentDir.exists()) {
                        throw (KeyManagerException) new KeyManagerException().initCause(e);
                    } else {
                        if (!targetParentDir.mkdirs()) {
                            throw new KeyManagerException(strings[33] + thisfile + strings[32]);
                        } else {
                            try {
                                target.createNewFile();
                            } catch (IOException e1) {
                                throw (KeyManagerException) new KeyManagerException().initCause(e1);
                            }
                        }
                    }
                }
            }    // End if
            // Opening the stream truncates any temporary file left over from an earlier run.
            fos = new FileOutputStream(target);

            String buildString = null;
            Object key = null;
            byte[] b = null;
            Enumeration keys = configInMemory.keys();
            try {
                while (keys.hasMoreElements()) {
                    key = keys.nextElement();
                    // backslashes are escaped, as the properties file format reads them
                    buildString = key.toString().replace("\\", "\\\\") + strings[13] +
                            configInMemory.get(key).toString().replace("\\", "\\\\") + "\n";
                    if (buildString.toLowerCase().indexOf(strings[7]) == 0)
                        debug.trace(strings[1], className, strings[3],
                                "" + buildString);
                    if (configInMemory.get(key) != null) {
                        // Each line is flushed as it is written, using the platform default
                        // charset.
                        b = buildString.getBytes();
                        fos.write(b);
                        fos.flush();
                    }
                }
            } finally {
                fos.close();
            }

            // The old file is deleted before the rename because File.renameTo can fail when the
            // destination exists on some platforms. If the rename then fails, only the temporary
            // file remains on disk.
            if (realFile.exists()) {
                realFile.delete();
            }

            if (!target.renameTo(realFile))
                throw new KeyManagerException("Could not rename " + target + " to " + realFile);
        }

        debug.exit(strings[1], className, strings[3]);
    }

    /**
     * Write the configuration to the specified configuration file.
     */
    public void write(String s)
            throws KeyManagerException {
        debug.entry(strings[1], className, strings[3]);
        // configFile points at s only while the static write runs and is restored in finally, so
        // later sync calls still target the loaded file even if writing fails.
        String holder = configFile;
        try {
            configFile = s;
            write();
        } catch (Exception e) {
            throw new KeyManagerException(e);
        } finally {
            configFile = holder;
        }
        debug.exit(strings[1], className, strings[3]);
    }

    /**
     * Merge a file into memory-resident configuration.
     */
    public void merge(File inFile) throws KeyManagerException {
        debug.entry(strings[1], className, strings[20]);

        // A null file is ignored, and the exit trace is skipped.
        if (inFile == null)
            return;
        try {
            // A new Properties replaces the shared one, so earlier parsed entries are not mixed
            // in. Merging runs inside the inner try, so the stream is closed even if mergeConfig
            // throws.
            properties = new Properties();
            fis =
                    new FileInputStream(inFile);
            try {
                properties.load(fis);
                mergeConfig(properties);
            } finally {
                fis.close();
            }
        } catch (java.io.IOException ioe) {
            throw new KeyManagerException(ioe);
        }
        
        debug.exit(strings[1], className, strings[20]);
    }

    /**
     * Load a new configuration
     */
    public void load(File inFile) throws KeyManagerException {
        debug.entry(strings[1], className, strings[17]);

        // Works like merge but goes through buildConfig. Unlike the static load it leaves
        // configFile unchanged, so reload and sync keep using the earlier path.
        if (inFile == null)
            return;
        try {
            debug.trace(strings[1], className, strings[17], inFile.getName());
            properties = new Properties();
            fis =
                    new FileInputStream(inFile);
            try {
                properties.load(fis);
                buildConfig(properties);
            } finally {
                fis.close();
            }
        } catch (java.io.IOException ioe) {
            throw new KeyManagerException(ioe);
        }

        debug.exit(strings[1], className, strings[17]);
    }

    /**
     * Will return the keys of the configuration.
     */
    public Enumeration list() {
        debug.entry(strings[1], className, strings[2]);

        debug.exit(strings[1], className, strings[2]);
        // Returns an enumeration over the live shared table rather than a copy, unlike get();
        // additions or removals made during iteration may or may not appear.
        return configInMemory.keys();
    }


    // First stage of the string decoding: single-character strings get an extra XOR.
    private static char[] scrambleChars(String s) {
        // An array whose length is not one is returned unchanged on the loop's first pass. A
        // one-character array leaves the loop because one is not zero, and its char is XORed with
        // 102 before unscrambleToString applies its own key.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ 102);
        return chars;
    }

    // Second stage of the string decoding: XOR with a repeating five-value key.
    private static String unscrambleToString(char[] chars) {
        // Each char is XORed in place with a key chosen by its index mod 5, cycling through 7,
        // 100, 33, 29 and 102; for example, index 6 uses 100 because 6 mod 5 is 1. The result is
        // interned, so equal texts share one String instance.
        int length = chars.length;
        int i = 0;
        while (i < length) {
            chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 7 : ((i % 5 == 1) ? 100 : ((i % 5 == 2) ? 33 : ((i % 5 == 3) ? 29 : 102)))));
            i++;
        }

        return new String(chars).intern();
    }
}
