/*
 * Reads one system property inside a privileged block, returning null when it is unset;
 * ConverterFactory uses a non-null result as the default encoding name and otherwise falls back to
 * a fixed name.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class DefaultEncodingAction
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
                case 0: key = 35; break;
                case 1: key = 9; break;
                case 2: key = 88; break;
                case 3: key = 23; break;
                default: key = 25; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String (chars);
    }
}
