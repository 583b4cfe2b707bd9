package com.ibm.pkcs11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** PKCS11's own methods, on the stand-in token module. */
public class PKCS11Test {

    @Test
    public void firstTokenSlot() throws Exception {
        PKCS11Slot empty = new PKCS11Slot(0, false);
        PKCS11Slot holding = new PKCS11Slot(1, true);
        PKCS11Info info = new PKCS11Info("Maker", 0x0214);
        assertSame(holding, new StandInToken(info, new PKCS11Slot[] {empty, holding}).getFirstTokenSlot());
        assertNull(new StandInToken(info, new PKCS11Slot[] {empty}).getFirstTokenSlot());
    }

    @Test
    public void toStringShowsTheModuleInformation() {
        assertEquals("Maker 2.20", new StandInToken(new PKCS11Info("Maker", 0x0214), new PKCS11Slot[0]).toString());
        try {
            new StandInToken(null, new PKCS11Slot[0]).toString();
            fail("toString answered without module information");
        } catch (RuntimeException e) {
            assertEquals(PKCS11Exception.class.getName() + ": No module information", e.getMessage());
        }
    }
}
