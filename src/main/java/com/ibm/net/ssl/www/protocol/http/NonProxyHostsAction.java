package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the hosts reached without the proxy (the system property "http.nonProxyHosts").
 */
class NonProxyHostsAction implements PrivilegedAction {

    NonProxyHostsAction(HttpClientConnection connection) {
    }

    public Object run() {
        return System.getProperty("http.nonProxyHosts");
    }
}
