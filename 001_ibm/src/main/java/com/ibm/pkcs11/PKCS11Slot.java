package com.ibm.pkcs11;

/**
 * A slot of a PKCS#11 module, which may hold a token.
 */
public class PKCS11Slot {

    private final int id;
    private final boolean tokenPresent;

    public PKCS11Slot(int id, boolean tokenPresent) {
        this.id = id;
        this.tokenPresent = tokenPresent;
    }

    public boolean isTokenPresent() {
        return tokenPresent;
    }

    public String toString() {
        return "slot " + id + (tokenPresent ? " (token present)" : " (empty)");
    }
}
