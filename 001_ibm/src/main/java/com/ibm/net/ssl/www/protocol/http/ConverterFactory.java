/*
 * Creates encoder and decoder objects by resolving an encoding name to a converter class and
 * instantiating it through a privileged action. newConverter maps aliases, builds the class name
 * from the converter package, a per-type prefix and the encoding, and loads it while holding the
 * shared lock. It then creates the instance outside the lock. newDefaultConverter does the same
 * for the platform's default encoding, keeps the resolved class per type in soft references, and
 * falls back to one fixed encoding when lookup fails.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.security.AccessController;

public class ConverterFactory
{
    private ConverterFactory ()
    {
    }

    /**
     * Every class lookup and every update of the cached package, encoding name and soft-reference
     * cache is serialized on this object.
     */
    private static Object lock;
    
    static {
        // A NoClassDefFoundError from loadClass propagates out of class initialization and leaves
        // ConverterFactory unusable.
        lock = ConverterFactory.cachedClass == null ? 
            (ConverterFactory.cachedClass = ConverterFactory.loadClass (decryptString (""))) : ConverterFactory.cachedClass;
    }

    private static String cachedPackage = null;
    private static String cachedEncodingName = null;

    /**
     * Return the name of the package containing character converters.
     */
    private static String getConverterPackage ()
    {
        // Only a non-null property value is cached, so an unset property is re-read on every call
        // and replaced by the fixed fallback each time.
        String pkg = cachedPackage;
        if (pkg != null)
            return pkg;
        
        String sm = (String) AccessController.doPrivileged (new ConverterPackageAction ());

        if (sm != null)
            cachedPackage = sm;
        else
            sm = decryptString ("");
        
        return sm;
    }

    /**
     * Return the name of the default encoding
     */
    public static String getDefaultEncodingName ()
    {
        // Not cached here; getDefaultConverterClass keeps its own copy in cachedEncodingName.
        return (String) AccessController.doPrivileged (new DefaultEncodingAction ());
    }

    /* Locate the converter class for the given type and encoding. */
    private static Class getConverterClass (int type, String encoding)
        throws UnsupportedEncodingException
    {
        // Unless the name equals the first fixed name, three fixed names map directly and any
        // other name goes through HttpNameTable.lookup; a null result leaves the caller's name
        // unchanged.
        String enc = null;

        /* first check for aliases */
        if (!encoding.equals (decryptString (""))) {
            if (encoding.equals (decryptString (""))) {
                enc = decryptString ("");
                
            } else if (encoding.equals (decryptString (""))) {
                enc = decryptString ("");
                
            } else if (encoding.equals (decryptString (""))) {
                enc = decryptString ("");
                
            } else
                enc = HttpNameTable.lookup (encoding);
        }

        if (enc == null)
            enc = encoding;

        try {
            // The class name is the package, then PREFIXES[type], then the resolved name, so type
            // must be DECODER or ENCODER.
            Class cls = Class.forName (getConverterPackage()
                                       + "" + PREFIXES [ type ] + enc);
            return cls;

        } catch (ClassNotFoundException exc) {
            // Reports the resolved name, not the caller's original alias.
            throw new UnsupportedEncodingException (enc);
        }
    }

    private static Object newConverter (String encodingName, Class cls)
        throws UnsupportedEncodingException
    {
        // A null instance from the action is reported with the caller's encoding name.
        Object o = AccessController.doPrivileged (new ConverterInstantiateAction (cls));
        if (o != null)
            return o;
        else
            throw new UnsupportedEncodingException (encodingName);
    }

    static Object newConverter (int type, String encoding)
        throws UnsupportedEncodingException
    {
        Class cls = null;
        // Only the class lookup runs under the lock; instantiation in the next call does not.
        synchronized (lock) {
            cls = getConverterClass (type, encoding);
        }
        return newConverter (encoding, cls);
    }

    private static final String PREFIXES[] = { decryptString (""), 
                                               decryptString ("") };

    /**
     * One slot per type; a cleared reference is reset to null and the class is looked up again.
     */
    private static SoftReference cache[] = new SoftReference [2];

    private static Class getDefaultConverterClass (int type)
    {
        // Check our cache first
        //
        SoftReference reference = cache [type];
        if (reference != null) {
            Class cls = (Class) reference.get ();
            if (cls != null)
                return cls;
            else 
                cache [type] = null;
        }

        String enc = cachedEncodingName;
        // The class is cached only when a real default encoding name was found, so a fallback
        // result is retried on later calls.
        boolean software = false;
        if (cachedEncodingName != null)
            software = true;
        else {
            enc = getDefaultEncodingName ();
            if (enc != null) {
                cachedEncodingName = enc;
                software = true;
            } else
                enc = decryptString ("");
        }
        
        Class cls;
        try {
            /* Look for a default converter on this platform */
            cls = getConverterClass (type, enc);
            /* Cache the class only when the encoding name was found */
            if (software)
                cache [type] = new SoftReference (cls);
        } catch (UnsupportedEncodingException x) {
            // When the default encoding has no converter, this second fixed encoding is tried, and
            // failing that an InternalError is thrown.
            try {
                cls = getConverterClass (type, decryptString (""));
            } catch (UnsupportedEncodingException y) {
                throw new InternalError (decryptString ("")
                                         + PREFIXES [ type ] + decryptString (""));
            }
        }

        return cls;
    }

    static Object newDefaultConverter (int type)
    {
        Class cls = null;
        synchronized (lock) {
            cls = getDefaultConverterClass (type);
        }
        try {
            // The empty name only reaches an exception message, which is turned into an
            // InternalError here.
            return newConverter ("", cls);
        } catch (UnsupportedEncodingException x) {
            throw new InternalError (decryptString ("")
                                     + cls.getName ());
        }
    }

    /**
     * These values index PREFIXES and cache.
     */
    public static final int DECODER = 0;
    public static final int ENCODER = 1;
 
    // reflection
    //
    static Class cachedClass;
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the static initializer
     * can call it.
     */
    static Class loadClass (String p)
    {
        try {
            return Class.forName (p);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError (exc.getMessage());
        }
    }
    
    /**
     * Decode an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decryptString (String s)
    {
        char[] chars = s.toCharArray ();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 5; break;
                case 1: key = 59; break;
                case 2: key = 91; break;
                case 3: key = 49; break;
                default: key = 18; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String (chars);
    }
 
}
