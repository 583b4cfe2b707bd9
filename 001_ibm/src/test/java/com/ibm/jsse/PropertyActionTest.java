/*
 * Checks that both privileged actions, when run directly, throw IllegalArgumentException instead
 * of returning a property value; either one returning normally fails the test.
 */
package com.ibm.jsse;

import static org.junit.Assert.fail;

import java.security.PrivilegedAction;

import org.junit.Test;

public class PropertyActionTest {

    @Test
    public void aBlankSystemPropertyNameIsRefused() {
        // the property names are hidden strings, left blank
        for (PrivilegedAction action : new PrivilegedAction[] {new DebugPropertyAction(), new ProviderPropertyAction()}) {
            try {
                action.run();
                fail("a blank system property name was read");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
