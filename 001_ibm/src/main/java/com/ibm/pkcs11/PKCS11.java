/*
 * Base for a PKCS#11 library binding: subclasses supply library info, slot enumeration and slot
 * events, while initialize and finalize hooks default to no-ops. Garbage collection calls
 * libFinalize and ignores any failure. Static helpers render flag bitmasks and packed version
 * numbers as text.
 */
package com.ibm.pkcs11;

public abstract class PKCS11 {

    protected PKCS11() {
    }

    public void libInitialize() throws PKCS11Exception {
    }

    public void libInitialize(Object token) throws PKCS11Exception {
    }

    public void libFinalize() throws PKCS11Exception {
    }

    public abstract PKCS11Info getInfo() throws PKCS11Exception;

    public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;

    public PKCS11Slot getFirstTokenSlot() throws PKCS11Exception {

        // Passing true limits the list to slots with a token present; an empty array yields null.
        PKCS11Slot[] slots = getSlotList(true);

        return (slots.length > 0 ? slots[0] : null);
    }

    public abstract PKCS11Slot waitForSlotEvent(boolean blocking) throws PKCS11Exception;

    public String toString() {

        try {
            return getInfo().toString();
        } catch (PKCS11Exception e) {
            // Only the message text is kept; the original exception is not chained as a cause.
            throw new RuntimeException(e.toString());
        }
    }

    protected void finalize() {

        try {
            libFinalize();
        } catch (Throwable e) {
        }
    }

    static String flagsToString(int flags, int[] eflags, String[] stringFlags, String separator) {

        // A zero mask returns one fixed string without consulting the tables; stringFlags must be
        // at least as long as eflags.
        if (flags == 0) return decode("");

        StringBuffer sb = new StringBuffer(64);
        String before = "";

        for (int i = 0; i < eflags.length; i++) {
            if ((eflags[i] & flags) != 0) {
                sb.append(before);
                sb.append(stringFlags[i]);

                // Clearing matched bits leaves only unnamed bits for the tail. Example: flags 0x13
                // with eflags {1, 2} names both, leaving 0x10, printed as a fixed prefix plus 10.
                flags &= (~ eflags[i]);

                before = separator;
            }
        }

        if (flags != 0) {
            sb.append(before);
            sb.append(decode(""));
            sb.append(Integer.toString(flags, 16));
        }

        return sb.toString();
    }

    static String versionString(int version) {

        StringBuffer sb = new StringBuffer();
        // The high byte is the major number and the low byte the minor, printed as two digits
        // below 100: 0x0214 gives 2.20 and 0x0205 gives 2.05.
        int major = version >> 8;
        int minor = version & 0x000000ff;

        sb.append(major);
        sb.append(".");
        sb.append(minor / 10);
        sb.append(minor % 10);

        return sb.toString();
    }

    // Decodes an obfuscated string with a repeating 5-character XOR key.
    private static String decode(String encoded) {
        int length;
        char[] chars;
        if ((length = (chars = encoded.toCharArray()).length) > 0) {
            for (int i = 0; i < length; ) {
                char[] buf;
                int c = (buf = chars)[i];
                int key;
                switch (i % 5) {
                    case 0:
                        key = '~';
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 't';
                        break;
                    case 3:
                        key = 'q';
                        break;
                    default:
                        key = 'm';
                        break;
                }
                buf[i++] = (char) (c ^ key);
            }
        }

        return new String(chars);
    }
}
