package com.ibm.net.ssl.www.protocol.http;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 of bytes; or, made by forEncoding, chars to the bytes of a charset.
 */
class ByteEncoder {

    private Charset charset;

    ByteEncoder() {
    }

    private ByteEncoder(Charset charset) {
        this.charset = charset;
    }

    /**
     * return an encoder of chars to the bytes of the named charset
     */
    static ByteEncoder forEncoding(String name) {
        return new ByteEncoder(Charset.forName(name));
    }

    /**
     * return the Base64 text of bytes
     */
    String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * return chars as bytes of this encoder's charset
     */
    byte[] encode(char[] chars) {
        ByteBuffer buf = charset.encode(CharBuffer.wrap(chars));
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return bytes;
    }
}
