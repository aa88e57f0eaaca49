package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;

import com.ibm.net.ssl.www.protocol.https.HeaderList;

/**
 * A request to be sent: its URL, its method and its header lines.
 */
class HttpRequest {

    private URL url;

    private String method;

    private HeaderList headers;

    HttpRequest(URL url, String method, HeaderList headers) {
        this.url = url;
        this.method = method;
        this.headers = headers;
    }

    URL getURL() {
        return url;
    }

    String getMethod() {
        return method;
    }

    /**
     * set a header line of the request
     */
    void setHeader(String name, String value) {
        headers.set(name, value);
    }
}
