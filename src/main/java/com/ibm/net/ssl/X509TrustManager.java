package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * A trust manager of the older interface: a verdict without an auth type.
 */
public interface X509TrustManager {
    public boolean isClientTrusted(X509Certificate[] chain);

    public boolean isServerTrusted(X509Certificate[] chain);

    public X509Certificate[] getAcceptedIssuers();
}
