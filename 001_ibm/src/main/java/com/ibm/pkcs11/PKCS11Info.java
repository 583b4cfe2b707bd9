package com.ibm.pkcs11;

/**
 * Information on a PKCS#11 module: its manufacturer and its version (major in the high byte,
 * minor in the low byte).
 */
public class PKCS11Info {

    private final String manufacturer;
    private final int version;

    public PKCS11Info(String manufacturer, int version) {
        this.manufacturer = manufacturer;
        this.version = version;
    }

    public String toString() {
        return manufacturer + " " + PKCS11.versionString(version);
    }
}
