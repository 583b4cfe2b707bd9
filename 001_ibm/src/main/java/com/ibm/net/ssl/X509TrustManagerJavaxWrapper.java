package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This class wraps an ibm X509TrustManager instance
 * in the javax.net.ssl.X509TrustManager interface.
 */
final public class X509TrustManagerJavaxWrapper implements javax.net.ssl.X509TrustManager, Unwrappable {

    private X509TrustManager trustManager;

    /**
     * Construct an X509TrustManager javax wrapper with the specified IBM X509TrustManager
     * object.
     *
     * @param  tm  The IBM X509TrustManager object.
     */
    X509TrustManagerJavaxWrapper(X509TrustManager tm) {
        trustManager = tm;
    }

    /**
     * Check if the specified certificate chain is trusted.  If the certificate is 
     * trusted, then the method will return quietly.  Otherwise, it will throw a
     * CertificateException.
     *
     * @param  chain	    The certificate chain.
     * @param  authType     The authentication type used for the chain.
     *
     * @exception  CertificateException If the certificate chain can not be verified
     *						as trusted.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
                                                throws CertificateException {
            if (!trustManager.isClientTrusted(chain)) {
                throw new CertificateException(decodeString(""));
            }
    }

    /**
     * Check if the specified certificate chain is trusted.  If the certificate is
     * trusted, then the method will return quietly.  Otherwise, it will throw a
     * CertificateException.
     *
     * @param  chain        The certificate chain.
     * @param  authType     The authentication type used for the chain.
     *
     * @exception  CertificateException If the certificate chain can not be verified
     *                                          as trusted.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType)
                                                throws CertificateException {
            if (!trustManager.isServerTrusted(chain)) {
                throw new CertificateException(decodeString(""));
            }
    }

    /**
     * Get the list of accepted Issuer certificates.
     *
     * @return  The list of accepted Issuer certificates.
     */
    public X509Certificate[] getAcceptedIssuers() {

        return trustManager.getAcceptedIssuers();
    }

    /**
     * This is required method by Unwrappable interface.
     */
    public Object unWrap() {

        return trustManager;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decodeString(String properName) {
        char[] charArray = properName.toCharArray();
        int len = charArray.length;
        int ci=0, char1=0;
        if (len != 1) {
            char1 = 1;
        }
        while (true) {
            if (char1!=0) {
                if (ci < len) {
                    char1 = 0;
                    continue;
                }
                else {
                    return new String(charArray);
                }
            }
            do {
                switch (ci%5) {
                    case 0:
                        charArray[ci] = (char)(charArray[ci]^38);
                        break;
                    case 1:
                        charArray[ci] = (char)(charArray[ci]^109);
                        break;
                    case 2:
                        charArray[ci] = (char)(charArray[ci]^73);
                        break;
                    case 3:
                        charArray[ci] = (char)(charArray[ci]^17);
                        break;
                    default:
                        charArray[ci] = (char)(charArray[ci]^8);
                        break;
                }
                ci += 1;
                if (len != 0) {
                    char1 = 1;
                    break;
                }
            } while(true);
        }
    }

}
