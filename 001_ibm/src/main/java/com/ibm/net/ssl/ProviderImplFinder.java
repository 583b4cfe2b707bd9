/*
 * Resolves an algorithm name and object type to an engine instance by searching java.security
 * Providers. getImpl and getImplWithProvider either use the one provider they are given, or walk
 * Security.getProviders() in preference order and stop at the first provider whose properties
 * resolve to a loadable class. getImplClass finds the class name from a property key built from
 * objType and type, falls back to an alias entry, and loads the class through the provider's class
 * loader. createEngine then either instantiates that class directly or wraps the algorithm in one
 * of three Impl classes, returning {engine, provider}. All members are static and no state is
 * shared between calls.
 */
package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

/**
 *  This class manages searching through all available Providers for the requested algorithm implementation.
 */
final class ProviderImplFinder
{

    /**
     * Only static members exist, so instances are never needed.
     */
    private ProviderImplFinder() {
    }

    /**
     * Tries an exact Provider lookup first and falls back to a linear, case-insensitive scan of
     * every key; the first match in enumeration order wins, and null means no key matched. For
     * example, a request for "ssl.foo" finds an entry stored as "SSL.Foo".
     */
    private static String findProperty(String propName, Provider provider) {

        String value = provider.getProperty(propName);

        if (value != null) {

            return value;

        } else {

            // try matching it case-insensitively

            Enumeration providerKeys = provider.keys();

            String key;

            while (providerKeys.hasMoreElements()) {

                key = (String) providerKeys.nextElement();

                if (propName.equalsIgnoreCase(key)) {

                    return provider.getProperty(key);
                }
            }

            return null;
        }
    }

    /**
     * Builds the alias key from a decoded prefix plus objType and type; the value returned, if
     * any, is another algorithm name that is looked up again in getImplClass.
     */
    private static String findAliasedProperty(String type, String objType, Provider provider) {

        String propName = new StringBuffer().append(decodeString("")).append(objType).append("").append(type).toString();

        return findProperty(propName, provider);
    }

    /**
     * Resolution order is the direct entry, then the alias target. Every failure, including a
     * class that cannot be loaded, surfaces as NoSuchAlgorithmException, which is what lets the
     * provider search loops skip to the next provider.
     */
    private static Class getImplClass(String type, final String objType, Provider provider)

                                                        throws NoSuchAlgorithmException {

        String propName = new StringBuffer().append(objType).append("").append(type).toString();

        String className = findProperty(propName, provider);

        if (className == null) {

            String alias = findAliasedProperty(type, objType, provider);

            // get the implementation name from the aliasedProperty
            if (alias != null) {

                // Re-keys the lookup with the alias target in place of the requested name.
                propName  = new StringBuffer().append(objType).append("").append(alias).toString();
            }

            // and attempt to find an implementation for that name.
            if (alias == null || (className = findProperty(propName, provider)) == null) {

                // Reached when there is no alias, or when the alias target has no entry; because
                // of short-circuit evaluation the second lookup runs only for a non-null alias,
                // and its assignment supplies className for the load below.
                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeString("")).append(type).toString());
            }
        }

        try {

            Class implClass = null;

            // The provider's own loader is used so classes packaged with the provider resolve; a
            // null loader (bootstrap) falls back to Class.forName with this class's loader.
            ClassLoader cl = provider.getClass().getClassLoader();

            if (cl == null) {

                implClass = Class.forName(className);

            }

            else {

                implClass = cl.loadClass(className);

            }

            return implClass;

        } catch (ClassNotFoundException cnfe) {

            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeString("")).append(className).append(decodeString("")).append(objType).append(decodeString("")).append(cnfe.getMessage()).toString());

        } catch (SecurityException se) {

            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeString("")).append(className).append(decodeString("")).append(objType).append(decodeString("")).append(se.getMessage()).toString());

        }
    }

    /**
     * Loads two reference classes whose names are derived from type; either may be absent, but at
     * least one must load.
     */
    private static Object[] createEngine (String algorithm, final String type, Provider provider, Class impl)
    
    																		throws NoSuchAlgorithmException {

        Class programmerClazz = null;
        Class vendorinterface = null;
        ClassNotFoundException progError = null;
        ClassNotFoundException vendorError= null;

        try {

            programmerClazz = Class.forName(new StringBuffer().append(decodeString("")).append(type).append(decodeString("")).toString());

        } catch (ClassNotFoundException cnfePE) {

            progError = cnfePE;

        }

        try {

            vendorinterface = Class.forName(new StringBuffer().append(decodeString("")).append(type).append(decodeString("")).toString());

        } catch (ClassNotFoundException cnfeVS) {

            vendorError = cnfeVS;

        }

        // Each class variable stays null only when its catch ran, so both error objects are
        // non-null here.
        if (vendorinterface == null && programmerClazz == null) {

            throw new NoSuchAlgorithmException(new StringBuffer().append(progError.getMessage()).append(decodeString("")).append(vendorError.getMessage()).toString());

        }

        // A class descending from vendorinterface is instantiated directly; otherwise a class
        // descending from programmerClazz is wrapped by type below; matching neither goes to the
        // final else.
        boolean isImplSpi = isSubclassOf(impl, vendorinterface);

        if (isSubclassOf(impl, programmerClazz) || isImplSpi) {

            try {

                Object engineImpl = null;

                if (!isImplSpi) {

                    if (type.equals(decodeString(""))) 
                    {
                        // The wrapper constructors receive the algorithm and provider, not impl,
                        // so the wrapper does its own lookup.
                        engineImpl = new TrustManagerFactoryImpl(algorithm, provider);
                    } 
                    else if (type.equals(decodeString(""))) 
                    {
                        engineImpl = new KeyManagerFactoryImpl(algorithm, provider);
                    } 
                    else if (type.equals(decodeString("")))
                    {
                        engineImpl = new SecureRandomImpl(algorithm, provider);
                    } 
                    else
                    {
                        // An unrecognised type raises an unchecked exception that is not caught
                        // here and propagates to the caller.
                        throw new IllegalStateException(new StringBuffer().append(decodeString("")).append(impl.getName()).append(decodeString("")).append(type).toString());
                    }
                } 
                else
                {
                    // Needs an accessible no-argument constructor; failures are mapped to
                    // NoSuchAlgorithmException by the catches below.
                    engineImpl = impl.newInstance();
                }

                // Index 0 is the engine and index 1 the provider that supplied it; callers rely on
                // this order.
                return new Object[] { engineImpl, provider };

            } catch (InstantiationException ie) {

                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeString("")).append(impl.getName()).append(decodeString("")).append(type).append(decodeString("")).append(ie.getMessage()).toString());

            } catch (IllegalAccessException iae) {

                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeString("")).append(impl.getName()).append(decodeString("")).append(type).append(decodeString("")).append(iae.getMessage()).toString());

            }

        } else {

            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeString("")).append(impl.getName()).append(decodeString("")).append(type).append(decodeString("")).append(type).toString());

        }
    }

    /**
     * A null providerName means search all providers; a name that is not registered gives
     * NoSuchProviderException; a registered name restricts the lookup to that provider only, with
     * no fallback.
     */
    static Object[] getImpl(String algorithm, String objectType, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException {

        Class implClass = null;

        Provider provider = null;

        if (providerName != null) {

            provider = Security.getProvider(providerName);

            if (provider == null) {
        
                throw new NoSuchProviderException(new StringBuffer().append(decodeString("")).append(providerName).toString());

            } 

            else {

                implClass = getImplClass(algorithm, objectType, provider);

            }

        } else {

            Provider[] providers = Security.getProviders();

            boolean found = false;

            // With providers [A, B, C], if A throws and B resolves, found becomes true and C is
            // never consulted.
            for (int i = 0; i < providers.length && !found; i++) {

                try {

                    implClass = getImplClass(algorithm, objectType, providers[i]);

                    found = true;

                    // provider is set together with implClass so createEngine receives the
                    // matching pair.
                    provider = providers[i];

                } catch (NoSuchAlgorithmException nsae) {

                    continue;

                }
            }

            if (!found) {

                // Individual provider errors are discarded, and only this summary exception
                // reports the failure.
                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeString("")).append(algorithm).append(decodeString("")).toString());

            }
        }

        // Errors from createEngine are not retried against later providers.
        return createEngine(algorithm, objectType, provider, implClass);
    }

    /**
     * Same search as getImpl, but takes a Provider object; a non-null provider is used as given,
     * whether or not it is registered.
     */
    static Object[] getImplWithProvider (String algorithm, String objectType, Provider provider) throws NoSuchAlgorithmException {

        Class implClass = null;

        if (provider != null) {

            implClass = getImplClass(algorithm, objectType, provider);
        }

        else {

            Provider[] providers = Security.getProviders();

            boolean found = false;

            for (int i = 0; i < providers.length && !found; i++) {

                try {

                    implClass = getImplClass(algorithm, objectType, providers[i]);

                    found = true;

                    // Reassigning the parameter hands the chosen provider to createEngine.
                    provider = providers[i];

                } catch (NoSuchAlgorithmException nsae) {

                    continue;

                }
            }

            if (!found) {

                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeString("")).append(algorithm).append(decodeString("")).toString());

            }


        }           

        return createEngine(algorithm, objectType, provider, implClass);
    }

    /**
     * Walks classOne's superclass chain, starting at classOne itself, comparing each class to
     * classTwo; implemented interfaces are not examined. Either argument null yields false, which
     * is how createEngine treats a reference class that failed to load.
     */
    private static boolean isSubclassOf(Class classOne, Class classTwo) {

        if (classOne == null || classTwo == null) {

            return false;

        }

        do {

            if (classOne.equals(classTwo)) {

                return true;

            }

            classOne = classOne.getSuperclass();

        } while (classOne != null);

        return false;
    }

    /**
     * Copies dest.length references from src into dest and returns dest; src must be at least as
     * long as dest, or an ArrayIndexOutOfBoundsException is thrown.
     */
    static Object[] copyArray (Object[] src, Object[] dest) {

        for (int i = 0; i < dest.length; i++) {

            dest[i] = src[i];

        }

        return dest;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decodeString(String properName) {
        // toCharArray gives a fresh array, so the input String is untouched while characters are
        // rewritten in place.
        char[] charArray = properName.toCharArray();
        int len = charArray.length;
        int ci=0, char1=0;
        // The char1 flag alternates the loop between a bound check and transforming one character;
        // for a single-character input the first character is transformed before any check.
        if (len > 1) {
            char1 = 1;
        }
        while (true) {
            if (char1!=0) {
                if (ci < len) {
                    char1 = 0;
                    continue;
                }
                else {
                    return new String(charArray);
                }
            }
            do {
                // Each character is XORed with one of five constants chosen by ci % 5, so
                // positions 0, 5, 10 and so on share a value.
                switch (ci%5) {
                    case 0:
                        charArray[ci] = (char)(charArray[ci]^10);
                        break;
                    case 1:
                        charArray[ci] = (char)(charArray[ci]^84);
                        break;
                    case 2:
                        charArray[ci] = (char)(charArray[ci]^107);
                        break;
                    case 3:
                        charArray[ci] = (char)(charArray[ci]^80);
                        break;
                    default:
                        charArray[ci] = (char)(charArray[ci]^31);
                        break;
                }
                ci += 1;
                // Once a character has been processed this is true, so the inner loop handles
                // exactly one character per pass before returning to the bound check.
                if (len != 0) {
                    char1 = 1;
                    break;
                }
            } while(true);
        }
    }
}
