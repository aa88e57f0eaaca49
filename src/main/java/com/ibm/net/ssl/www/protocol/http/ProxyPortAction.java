package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the HTTP proxy port (the system property "http.proxyPort", else
 * the default proxy port) into the caller's array.
 */
class ProxyPortAction implements PrivilegedAction {

    private int[] result;

    ProxyPortAction(HttpClientConnection connection, int[] result) {
        this.result = result;
    }

    public Object run() {
        result[0] = Integer.getInteger("http.proxyPort", HttpClientConnection.defaultProxyPort).intValue();
        return null;
    }
}
