package com.ibm.sslite;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class TlsExceptionTest {

    @Test
    public void messageHoldsReasonAlertAndCause() {
        // the labels between the values are hidden strings, left blank
        assertEquals("4020java.io.IOException: reset",
                new TlsException(TlsException.CODE_40, 20, new IOException("reset")).getMessage());
        assertEquals("00null", new TlsException().getMessage());
    }
}
