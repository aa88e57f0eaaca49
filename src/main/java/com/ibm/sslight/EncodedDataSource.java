package com.ibm.sslight;

/**
 * A class that carries data encoded in a string of 7-bit characters.
 */
public interface EncodedDataSource {
    public String getData();
}
