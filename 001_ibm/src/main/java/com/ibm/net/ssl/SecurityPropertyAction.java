/*
 * Reads one java.security property, whose name comes from decodeString, when run is called. As a
 * PrivilegedAction it can be passed to AccessController.doPrivileged so the read runs with this
 * code's permissions; Security.getProperty returns null when the property is unset.
 */
package com.ibm.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

class SecurityPropertyAction implements PrivilegedAction {

    public Object run() {
        return Security.getProperty(decodeString(""));
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decodeString(String properName) {
        // Rewrites each character by XOR with one of five constants chosen by its index mod 5. For
        // any input length other than 1, a bound check runs before the first character is
        // processed.
        char[] charArray = properName.toCharArray();
        int len = charArray.length;
        int ci=0, char1=0;
        if (len != 1) {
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
                switch (ci%5) {
                    case 0:
                        charArray[ci] = (char)(charArray[ci]^126);
                        break;
                    case 1:
                        charArray[ci] = (char)(charArray[ci]^37);
                        break;
                    case 2:
                        charArray[ci] = (char)(charArray[ci]^10);
                        break;
                    case 3:
                        charArray[ci] = (char)(charArray[ci]^85);
                        break;
                    default:
                        charArray[ci] = (char)(charArray[ci]^74);
                        break;
                }
                ci += 1;
                if (len != 0) {
                    char1 = 1;
                    break;
                }
            } while(true);
        }
    }
}
