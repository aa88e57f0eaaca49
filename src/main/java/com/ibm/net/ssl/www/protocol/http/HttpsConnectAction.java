package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Connects a connection for HTTPS to a host (its proxy) with a plain
 * socket and streams, over which a tunnel can be asked for.
 */
class HttpsConnectAction implements PrivilegedExceptionAction {

    private HttpClientConnection connection;

    private String host;

    private int port;

    HttpsConnectAction(HttpClientConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    public Object run() throws IOException {
        HttpClientConnection.connectDirect(connection, host, port);
        return null;
    }
}
