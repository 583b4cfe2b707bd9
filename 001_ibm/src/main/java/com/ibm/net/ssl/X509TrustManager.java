package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Decides whether certificate chains presented by clients and servers are trusted.
 */
public interface X509TrustManager {

    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
