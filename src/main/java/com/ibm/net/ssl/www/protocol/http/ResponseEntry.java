package com.ibm.net.ssl.www.protocol.http;

/**
 * A response entity being read: its source file, its content type and
 * the range of it (bytes read so far, length).
 */
class ResponseEntry {

    String file;

    String contentType;

    int start;

    int length;

    /**
     * a new entry is in the pool until released
     */
    ResponseEntry() {
        EntryPool.instance.entries.add(this);
    }

    void setSource(String file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    void setRange(int start, int length) {
        this.start = start;
        this.length = length;
    }
}
