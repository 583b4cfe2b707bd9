package com.ibm.pkcs11;

/**
 * Example of the PKCS#11 library classes on the stand-in token: a module with an empty slot and
 * a slot holding a token; prints its first token slot and its information.
 */
public class TokenExample {

    public static void main(String[] args) throws PKCS11Exception {
        PKCS11 module = new StandInToken(new PKCS11Info("Stand-in token module", 0x0214),
                new PKCS11Slot[] {new PKCS11Slot(0, false), new PKCS11Slot(1, true)});
        System.out.println("First token slot: " + module.getFirstTokenSlot());
        System.out.println("Module: " + module);
    }
}
