package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the proxy host of the older name (the system property "proxyHost").
 */
class AlternateProxyHostAction implements PrivilegedAction {

    AlternateProxyHostAction(HttpClientConnection connection) {
    }

    public Object run() {
        return System.getProperty("proxyHost");
    }
}
