package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Connects an HTTP connection to a host (its proxy) through the
 * connection's own connect.
 */
class HttpConnectAction implements PrivilegedExceptionAction {

    private HttpClientConnection connection;

    private String host;

    private int port;

    HttpConnectAction(HttpClientConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    public Object run() throws IOException {
        connection.connect(host, port);
        return null;
    }
}
