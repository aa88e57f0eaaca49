/*
 * Adapts the library's older X509TrustManager, which gives a boolean verdict, to
 * javax.net.ssl.X509TrustManager. A false verdict becomes a CertificateException with no message.
 * authType is not passed on, since the older calls take none.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A <tt>javax.net.ssl</tt> trust manager over a trust manager of the older interface.
 */
public class TrustManagerWrapper implements javax.net.ssl.X509TrustManager {
    private X509TrustManager manager;

    public TrustManagerWrapper(X509TrustManager manager) {
        this.manager = manager;
    }

    public Object getImplementation() {
        return manager;
    }

    /**
     * A chain the older manager rejects fails here the same way for any authType.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!manager.isClientTrusted(chain))
            throw new CertificateException();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!manager.isServerTrusted(chain))
            throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
