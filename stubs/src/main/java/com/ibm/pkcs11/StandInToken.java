package com.ibm.pkcs11;

import java.util.LinkedList;

/**
 * Stand-in for a PKCS#11 token module (a device), which is not available: it answers from the
 * information and slots it is given. Each slot holding a token is reported once as a slot event;
 * with none left, a wait that would block fails, as there is no device to wait on.
 */
public class StandInToken extends PKCS11 {

    private final PKCS11Info info;
    private final PKCS11Slot[] slots;
    private final LinkedList events = new LinkedList();

    public StandInToken(PKCS11Info info, PKCS11Slot[] slots) {
        this.info = info;
        this.slots = slots;
        events.addAll(java.util.Arrays.asList(getSlotList(true)));
    }

    public PKCS11Info getInfo() throws PKCS11Exception {
        if (info == null) {
            throw new PKCS11Exception("No module information");
        }
        return info;
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent) {
        LinkedList list = new LinkedList();
        for (int i = 0; i < slots.length; i++) {
            if (!tokenPresent || slots[i].isTokenPresent()) {
                list.add(slots[i]);
            }
        }
        return (PKCS11Slot[]) list.toArray(new PKCS11Slot[list.size()]);
    }

    public synchronized PKCS11Slot waitForSlotEvent(boolean blocking) throws PKCS11Exception {
        if (!events.isEmpty()) {
            return (PKCS11Slot) events.removeFirst();
        }
        if (blocking) {
            throw new PKCS11Exception("No device to wait on");
        }
        return null;
    }
}
