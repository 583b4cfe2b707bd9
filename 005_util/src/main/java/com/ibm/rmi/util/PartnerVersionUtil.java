package com.ibm.rmi.util;

/**
 * The ORB's version as exchanged with partners. The build "orb142" is a 1.4 ORB at level 2:
 * its major version is held as 0x14 so that its hex form reads "14", its minor version is 2.
 */
public class PartnerVersionUtil {

    private static final short ORB_MAJOR = 0x14;
    private static final short ORB_MINOR = 2;

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        return major >= 0x14;
    }
}
