package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads whether persistent connections are on (the system property "http.keepAlive").
 */
class KeepAliveAction implements PrivilegedAction {

    KeepAliveAction(HttpClientConnection connection) {
    }

    public Object run() {
        return System.getProperty("http.keepAlive");
    }
}
