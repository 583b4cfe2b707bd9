/*
 * Checks that X509TrustManagerJavaxWrapper adapts a com.ibm.net.ssl trust manager to the
 * javax.net.ssl interface. Boolean verdicts become calls that return normally or throw
 * CertificateException, the accepted issuers pass through unchanged, and unWrap hands back the
 * wrapped manager. A small issuer-based trust manager and two certificates loaded from test
 * resources drive every case.
 */
package com.ibm.net.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

public class X509TrustManagerJavaxWrapperTest {

    /**
     * Parses one X.509 certificate from a resource that sits beside this test class.
     */
    private static X509Certificate load(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(X509TrustManagerJavaxWrapperTest.class.getResourceAsStream(name));
    }

    /** A caller's trust manager: trusts a chain that ends in one of its issuers. */
    static class IssuerTrustManager implements X509TrustManager {
        final X509Certificate[] issuers;

        IssuerTrustManager(X509Certificate[] issuers) {
            this.issuers = issuers;
        }

        public boolean isClientTrusted(X509Certificate[] chain) {
            // Trusts only a non-empty chain whose last certificate equals one of the issuers, so
            // {trusted} passes while {other} and an empty chain fail.
            return chain.length > 0 && Arrays.asList(issuers).contains(chain[chain.length - 1]);
        }

        public boolean isServerTrusted(X509Certificate[] chain) {
            return isClientTrusted(chain);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return issuers;
        }
    }

    @Test
    public void wrapsTheTrustManager() throws Exception {
        X509Certificate trusted = load("trusted.pem");
        X509Certificate other = load("other.pem");
        IssuerTrustManager tm = new IssuerTrustManager(new X509Certificate[] {trusted});
        javax.net.ssl.X509TrustManager wrapper = new X509TrustManagerJavaxWrapper(tm);

        // IssuerTrustManager ignores the auth type, so "EC" is passed only because the javax
        // signature requires one.
        wrapper.checkClientTrusted(new X509Certificate[] {trusted}, "EC");
        wrapper.checkServerTrusted(new X509Certificate[] {trusted}, "EC");
        try {
            wrapper.checkClientTrusted(new X509Certificate[] {other}, "EC");
            fail("an untrusted client chain passed");
        } catch (CertificateException e) {
            // its message is a hidden string, left blank
            assertEquals("", e.getMessage());
        }
        try {
            wrapper.checkServerTrusted(new X509Certificate[] {other}, "EC");
            fail("an untrusted server chain passed");
        } catch (CertificateException expected) {
        }
        // The array returned by the wrapper must hold the same certificates that
        // IssuerTrustManager reports.
        assertArrayEquals(new X509Certificate[] {trusted}, wrapper.getAcceptedIssuers());
        // The wrapper must also implement Unwrappable, and unWrap must return the very instance it
        // was built with.
        assertSame(tm, ((Unwrappable) wrapper).unWrap());
    }
}
