package com.ibm.sslite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
*   The record layer of a connection: it frames, protects and checks the
*   records of SSL 3.0, TLS 1.0 and SSL 2.0 over the raw streams of the
*   socket, and holds the application data that has come in.
*/
class SslConnection
{
    InputStream rawInput;
    OutputStream rawOutput;
    boolean passThrough;
    SocketHandler handler;
    /** The socket, whose <tt>savedTimeout</tt> bounds a read. */
    SslSocket socket;
    /** The parameters of the connection's handshakes. */
    SslParams params;
    /** The record version: 769, 768, or 512 for SSL 2.0 records. */
    int version;
    /** No record has come in yet: the first may be in the SSL 2.0 format. */
    boolean first = true;
    /** The ciphers, MAC secrets and sequence numbers: [0] reading, [1] writing. */
    Cipher[] ciphers = new Cipher[2];
    byte[][] macSecrets = new byte[2][];
    long[] sequence = new long[2];
    /** The MAC digest of the current suite, and the block size of its cipher (0 for a stream cipher). */
    String macAlgorithm;
    int blockSize;
    /** The content of the last record read. */
    byte[] body;
    /** Application data that has come in and not been read yet. */
    private byte[] data = new byte[0];
    private int dataPos;
    /** The peer has closed. */
    boolean eof;

    SslConnection(SslSocket socket, SslParams params) throws IOException
    {
        this.socket = socket;
        this.params = params;
        rawInput = socket.rawInputStream();
        rawOutput = socket.rawOutputStream();
    }

    /**
    *   Takes the parameters for the connection's later handshakes.
    */
    void apply(SslParams params) throws IOException
    {
        this.params = params;
    }

    /**
    *   Reads exactly <tt>len</tt> bytes, waiting in the socket's ticks until
    *   its saved timeout (0: no limit) runs out. Returns false at the end of
    *   the stream before any byte, when <tt>endOk</tt>.
    */
    private boolean readFully(byte[] b, int off, int len, boolean endOk) throws IOException
    {
        long start = System.currentTimeMillis();
        while (len > 0) {
            int n;
            try {
                n = rawInput.read(b, off, len);
            } catch (SocketTimeoutException e) {
                if (socket.savedTimeout != 0 && System.currentTimeMillis() - start >= socket.savedTimeout)
                    throw e;
                continue;
            }
            if (n < 0) {
                if (endOk)
                    return false;
                throw new SslException(2, 0, new EOFException());
            }
            endOk = false;
            off += n;
            len -= n;
        }
        return true;
    }

    /**
    *   Reads the next record, checks and removes its protection, and returns
    *   its type (128 for an SSL 2.0 record), or -1 at the end of the stream.
    *   Its content is left in {@link #body body}.
    */
    int readRecord() throws IOException
    {
        byte[] head = new byte[5];
        int n = (version == 512) ? 2 : 5;
        if (!readFully(head, 0, n, true))
            return -1;
        if (version == 512 || (first && (head[0] & 0x80) != 0)) {
            first = false;
            int len = ((head[0] & 0x7f) << 8) | (head[1] & 0xff);
            if (len < n - 2) throw new SslException(4, SslException.ALERT_DECODE_ERROR, null);
            body = new byte[len];
            System.arraycopy(head, 2, body, 0, n - 2);
            readFully(body, n - 2, len - n + 2, false);
            if (ciphers[0] != null) {
                body = ciphers[0].update(body);
                if (body == null || body.length < 16 || !MessageDigest.isEqual(macV2(0, body, 16, body.length - 16), Arrays.copyOf(body, 16)))
                    throw new SslException(2, SslException.ALERT_BAD_RECORD_MAC, null);
                body = Arrays.copyOfRange(body, 16, body.length);
            }
            sequence[0]++;
            return 128;
        }
        first = false;
        int type = head[0] & 0xff;
        int len = ((head[3] & 0xff) << 8) | (head[4] & 0xff);
        if (len > 18432) throw new SslException(4, SslException.ALERT_RECORD_OVERFLOW, null);
        body = new byte[len];
        readFully(body, 0, len, false);
        if (ciphers[0] != null) {
            int macLen = macAlgorithm.equals("MD5") ? 16 : 20;
            if (len < macLen + (blockSize > 0 ? 1 : 0) || (blockSize > 0 && len % blockSize != 0))
                throw new SslException(2, SslException.ALERT_BAD_RECORD_MAC, null);
            body = ciphers[0].update(body);
            int content = len - macLen;
            boolean padOk = true;
            if (blockSize > 0) {
                int pad = body[len - 1] & 0xff;
                content -= pad + 1;
                padOk = content >= 0 && (version == 768 ? pad < blockSize : true);
                for (int i = len - 1 - pad; padOk && version != 768 && i < len; i++)
                    padOk = (body[i] & 0xff) == pad;
                if (!padOk) content = len - macLen;
            }
            if (!padOk || !MessageDigest.isEqual(mac(0, type, body, 0, content), Arrays.copyOfRange(body, content, content + macLen)))
                throw new SslException(2, SslException.ALERT_BAD_RECORD_MAC, null);
            body = Arrays.copyOf(body, content);
        }
        sequence[0]++;
        return type;
    }

    /**
    *   Computes the MAC of a record's content: SSL 3.0's, or TLS's HMAC.
    */
    private byte[] mac(int dir, int type, byte[] b, int off, int len) throws SslException
    {
        try {
            byte[] head = new byte[13];
            for (int i = 0; i < 8; i++)
                head[i] = (byte) (sequence[dir] >>> (56 - 8 * i));
            head[8] = (byte) type;
            head[9] = (byte) (version >> 8);
            head[10] = (byte) version;
            head[11] = (byte) (len >> 8);
            head[12] = (byte) len;
            if (version == 768) {
                MessageDigest md = MessageDigest.getInstance(macAlgorithm);
                int padLen = macAlgorithm.equals("MD5") ? 48 : 40;
                md.update(macSecrets[dir]);
                md.update(HandshakeState.pad(0x36, padLen));
                md.update(head, 0, 9);
                md.update(head, 11, 2);
                md.update(b, off, len);
                byte[] inner = md.digest();
                md.update(macSecrets[dir]);
                md.update(HandshakeState.pad(0x5c, padLen));
                return md.digest(inner);
            }
            Mac m = Mac.getInstance(macAlgorithm.equals("MD5") ? "HmacMD5" : "HmacSHA1");
            m.init(new SecretKeySpec(macSecrets[dir], m.getAlgorithm()));
            m.update(head);
            m.update(b, off, len);
            return m.doFinal();
        } catch (GeneralSecurityException e) {
            throw new SslException(2, SslException.ALERT_INTERNAL_ERROR, e);
        }
    }

    /**
    *   Computes the MAC of an SSL 2.0 record: MD5 of the secret, the data and the sequence number.
    */
    private byte[] macV2(int dir, byte[] b, int off, int len) throws SslException
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(macSecrets[dir]);
            md.update(b, off, len);
            for (int i = 24; i >= 0; i -= 8)
                md.update((byte) (sequence[dir] >>> i));
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new SslException(2, SslException.ALERT_INTERNAL_ERROR, e);
        }
    }

    /**
    *   Writes bytes as records of a type, in fragments of at most 2^14 bytes;
    *   a <tt>flush</tt> of 1 sends them at once.
    */
    synchronized void writeRecord(int type, byte[] b, int off, int len, int flush) throws IOException
    {
        while (len > 0) {
            int n = Math.min(len, 16384);
            byte[] content = Arrays.copyOfRange(b, off, off + n);
            byte[] out;
            if (version == 512) {
                if (ciphers[1] != null) {
                    byte[] mac = macV2(1, content, 0, n);
                    byte[] both = new byte[16 + n];
                    System.arraycopy(mac, 0, both, 0, 16);
                    System.arraycopy(content, 0, both, 16, n);
                    content = ciphers[1].update(both);
                }
                out = new byte[2 + content.length];
                out[0] = (byte) (0x80 | (content.length >> 8));
                out[1] = (byte) content.length;
                System.arraycopy(content, 0, out, 2, content.length);
            } else {
                if (ciphers[1] != null) {
                    byte[] mac = mac(1, type, content, 0, n);
                    int pad = (blockSize == 0) ? -1 : blockSize - 1 - (n + mac.length) % blockSize;
                    byte[] plain = new byte[n + mac.length + pad + 1];
                    System.arraycopy(content, 0, plain, 0, n);
                    System.arraycopy(mac, 0, plain, n, mac.length);
                    for (int i = n + mac.length; i < plain.length; i++)
                        plain[i] = (byte) pad;
                    content = ciphers[1].update(plain);
                }
                out = new byte[5 + content.length];
                out[0] = (byte) type;
                out[1] = (byte) (version >> 8);
                out[2] = (byte) version;
                out[3] = (byte) (content.length >> 8);
                out[4] = (byte) content.length;
                System.arraycopy(content, 0, out, 5, content.length);
            }
            sequence[1]++;
            rawOutput.write(out);
            off += n;
            len -= n;
        }
        if (flush == 1)
            rawOutput.flush();
    }

    /**
    *   Acts on an alert: a close_notify ends the input, a fatal alert the connection.
    */
    void alert(byte[] b) throws SslException
    {
        if (b.length != 2) throw new SslException(4, SslException.ALERT_DECODE_ERROR, null);
        if (b[1] == 0)
            eof = true;
        else if (b[0] == 2) {
            eof = true;
            throw new SslException(2, b[1] & 0xff, null);
        }
    }

    /**
    *   Reads application data; -1 once the peer has closed.
    */
    int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0) return 0;
        while (dataPos >= data.length) {
            if (eof) return -1;
            int type = readRecord();
            if (type == 23 || type == 128) {
                data = body;
                dataPos = 0;
            } else if (type == 21)
                alert(body);
            else if (type == -1)
                eof = true;
        }
        int n = Math.min(len, data.length - dataPos);
        System.arraycopy(data, dataPos, b, off, n);
        dataPos += n;
        return n;
    }

    int available() throws IOException
    {
        return data.length - dataPos;
    }

    void flush() throws IOException
    {
        rawOutput.flush();
    }
}
