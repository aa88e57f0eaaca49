package com.ibm.net.ssl.www.protocol.http;

import java.util.Vector;

/**
 * The response entries still being read.
 */
class EntryPool {

    static final EntryPool instance = new EntryPool();

    Vector<ResponseEntry> entries = new Vector<ResponseEntry>();

    /**
     * the entry is done with
     */
    void release(ResponseEntry entry) {
        entries.remove(entry);
    }
}
