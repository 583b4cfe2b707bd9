package com.ibm.net.ssl;

import static org.junit.Assert.assertNull;

import java.security.AccessController;

import org.junit.Test;

public class SecurityPropertyActionTest {

    @Test
    public void theBlankSecurityPropertyIsNotSet() {
        // the property names are hidden strings, left blank; the decoders return at once
        assertNull(AccessController.doPrivileged(new SecurityPropertyAction()));
        assertNull(AccessController.doPrivileged(new SecurityPropertyReader()));
    }
}
