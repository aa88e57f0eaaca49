package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the HTTP proxy host (the system property "http.proxyHost").
 */
class ProxyHostAction implements PrivilegedAction {

    ProxyHostAction(HttpClientConnection connection) {
    }

    public Object run() {
        return System.getProperty("http.proxyHost");
    }
}
