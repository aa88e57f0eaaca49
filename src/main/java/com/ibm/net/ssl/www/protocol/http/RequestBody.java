package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * The body of a request, written into it first and sent after the header
 * with writeTo.
 */
class RequestBody extends ByteArrayOutputStream {
}
