/*
 * Reads one system property inside a privileged block and returns its value, or null when unset;
 * ConverterFactory caches a non-null result as the converter package and otherwise uses its own
 * fallback.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class ConverterPackageAction
    implements PrivilegedAction
{
    public Object run ()
    {
        return System.getProperty (decryptString (""));
    }

    /**
     * Decode an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decryptString (String s)
    {
        char[] chars = s.toCharArray ();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0: key = 79; break;
                case 1: key = 53; break;
                case 2: key = 104; break;
                case 3: key = 77; break;
                default: key = 62; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String (chars);
    }
}
