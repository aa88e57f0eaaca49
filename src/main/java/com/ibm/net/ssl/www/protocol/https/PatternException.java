package com.ibm.net.ssl.www.protocol.https;

/**
 * A host pattern that cannot be used.
 */
public class PatternException extends Exception {

    public PatternException(String message) {
        super(message);
    }
}
