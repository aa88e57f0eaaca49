/*
 * Lets reads through only up to a ResponseEntry's byte count, taken as entry.length minus
 * entry.start. Once that count is used up, or the stream ends, reads return -1. close releases the
 * entry from EntryPool.instance and closes the stream, and it does this at most once.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the range of an entry from a stream, then no more; closing it
 * releases the entry and closes the stream.
 */
class EntryInputStream extends InputStream {

    InputStream in;

    ResponseEntry entry;

    /**
     * Bytes still allowed; an end of stream sets it to 0 so later reads stop without touching the
     * stream.
     */
    int remaining;

    boolean closed = false;

    EntryInputStream(InputStream in, ResponseEntry entry) {
        this.in = in;
        this.entry = entry;
        this.remaining = entry.length - entry.start;
    }

    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int c = in.read();
        remaining = c < 0 ? 0 : remaining - 1;
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // len is capped at remaining so a read never takes bytes past the entry: with 10 bytes
        // left and a 512-byte buffer, at most 10 are asked for.
        int n = in.read(b, off, Math.min(len, remaining));
        remaining = n < 0 ? 0 : remaining - n;
        return n;
    }

    public void close() throws IOException {
        if (!closed) {
            // closed is set first, so a second close does nothing.
            closed = true;
            EntryPool.instance.release(entry);
            in.close();
        }
    }
}
