package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Idle persistent connections, kept by protocol, host, port and a
 * caller's object (e.g. a proxy).
 */
class KeepAliveConnections {

    private HashMap<String, LinkedList<HttpClientConnection>> idle =
            new HashMap<String, LinkedList<HttpClientConnection>>();

    KeepAliveConnections() {
    }

    private static String keyOf(URL url, Object obj) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return url.getProtocol() + "://" + url.getHost().toLowerCase() + ":" + port + " " + obj;
    }

    /**
     * take an idle connection for the URL out of the cache, or null
     */
    synchronized HttpClientConnection get(URL url, Object obj) {
        LinkedList<HttpClientConnection> list = idle.get(keyOf(url, obj));
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.removeFirst();
    }

    /**
     * keep an idle connection for the URL
     */
    synchronized void put(URL url, Object obj, HttpClientConnection connection) {
        String key = keyOf(url, obj);
        LinkedList<HttpClientConnection> list = idle.get(key);
        if (list == null) {
            list = new LinkedList<HttpClientConnection>();
            idle.put(key, list);
        }
        list.add(connection);
    }
}
