/*
 * Fetches one system property inside a PrivilegedAction, so that TrustManagerImpl can read it
 * through AccessController.doPrivileged when it sets its debug switch. The property name comes
 * from the private XOR routine below.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class ProviderPropertyAction implements PrivilegedAction
{

    public Object run()
    {
        return System.getProperty(decodeString(""));
    }

    // XORs every character with a repeating five-value key
    private static String decodeString(String encodedStr)
    {
        char encodedArray[] = encodedStr.toCharArray();
        int encodedLength = encodedArray.length;
        int codeIndex = 0;
        while (codeIndex < encodedLength)
        {
            // The key value for each index is chosen by the index modulo 5.
            encodedArray[codeIndex] = (char)(encodedArray[codeIndex] ^ (codeIndex % 5 != 0 ? codeIndex % 5 != 1 ? codeIndex % 5 != 2 ? codeIndex % 5 != 3 ? 47 : '\030' : 'w' : '\141' : 'H'));
            codeIndex++;
        }
        return new String(encodedArray);
    }

}
