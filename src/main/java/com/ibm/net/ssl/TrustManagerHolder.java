package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * A trust manager of the older interface over a <tt>javax.net.ssl</tt> one;
 * the auth type it gives is the algorithm of the chain's first key.
 */
public class TrustManagerHolder implements X509TrustManager {
    private javax.net.ssl.X509TrustManager delegate;

    public TrustManagerHolder(javax.net.ssl.X509TrustManager delegate) {
        this.delegate = delegate;
    }

    public Object getDelegate() {
        return delegate;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        try {
            delegate.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        try {
            delegate.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
