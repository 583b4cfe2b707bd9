/*
 * Reads a single system property, whose name is produced by decodeString, inside a privileged
 * block and returns it, or null when it is unset; HttpSocketConnection uses the result as its
 * encoding.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction
{

    public Object run()
    {
        return System.getProperty(decodeString(""));
    }

    /**
     * XORs each character with one of five fixed keys chosen by index modulo 5; only input of
     * exactly length one sets the single flag.
     */
    private static String decodeString(String s) {
        char chars[] = s.toCharArray();
        int length = chars.length;
        boolean single = (length == 1);
        for(int index = 0; single || index < length;)
        {
            single = false;
            int key;
            switch(index % 5)
            {
            case 0:
                key = 26;
                break;

            case 1:
                key = 51;
                break;

            case 2:
                key = 4;
                break;

            case 3:
                key = 116;
                break;

            default:
                key = 126;
                break;
            }
            chars[index] ^= key;
            index++;
        }

        return new String(chars);
    }

}
