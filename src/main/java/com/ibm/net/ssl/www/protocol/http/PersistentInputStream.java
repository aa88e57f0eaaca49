package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * An entry stream on a kept-alive connection: closing it reads what is
 * left of the entry and gives the connection back instead of closing it.
 */
class PersistentInputStream extends EntryInputStream {

    private HttpClientConnection connection;

    PersistentInputStream(InputStream in, ResponseEntry entry, HttpClientConnection connection) {
        super(in, entry);
        this.connection = connection;
    }

    public void close() throws IOException {
        if (!closed) {
            byte[] buf = new byte[512];
            while (read(buf, 0, buf.length) >= 0) {
            }
            closed = true;
            EntryPool.instance.release(entry);
            connection.releaseConnection();
        }
    }
}
