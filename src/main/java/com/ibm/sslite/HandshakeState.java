/*
 * Runs one SSL handshake over an SslConnection, as server (server) or client (client), moving to
 * ssl2Server or ssl2Client when an SSL 2.0 hello is sent or received. Incoming messages come
 * through next, which reassembles handshake records into msg for get and getBytes to parse;
 * outgoing ones go through send or sendV2, and both record the handshake messages in transcript,
 * from which hashes and finished derive verify data. makeKeys fills the pending ciphers and MAC
 * secrets, and changeCipher installs one direction on the connection at each change_cipher_spec.
 * Session creation, peer certificates and the end of every path are referred to the parameters'
 * hooks, and sessions from full SSL 3.0 and TLS handshakes are cached through SslSession.
 */
package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
*   The state of a handshake in progress, and the handshake itself: the
*   server's and the client's side of SSL 3.0, TLS 1.0 and SSL 2.0, with RSA
*   key exchange, client authentication and the resumption of sessions.
*/
class HandshakeState
{
    /** The suites' ids, ciphers, key and block sizes and MAC digests, by index into {@link SslParams#SUITES SslParams.SUITES}. */
    static final int[] IDS = { 0x002f, 0x000a, 0x0005, 0x0004, 0x010080 };
    /**
     * Entries at one index describe one suite; RC4 is a stream cipher with block size 0, which
     * makeKeys takes as no IV and changeCipher passes on as the connection's block size. MAC
     * secrets are 16 bytes for MD5 and 20 for SHA-1.
     */
    static final String[] CIPHERS = { "AES/CBC/NoPadding", "DESede/CBC/NoPadding", "RC4", "RC4", "RC4" };
    static final int[] KEY_SIZES = { 16, 24, 16, 16, 16 };
    static final int[] BLOCK_SIZES = { 16, 8, 0, 0, 0 };
    static final String[] MACS = { "SHA-1", "SHA-1", "SHA-1", "MD5", "MD5" };
    static final SecureRandom secureRandom = new SecureRandom();

    SslConnection conn;
    SslParams params;
    SslSocket socket;
    /** The peer's certificate is optional: the parameters do not require authentication. */
    boolean optionalAuth;
    /** The handshake messages so far, and those before the last one read. */
    ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    /**
     * Set by next before it appends the message just read, so it excludes that message; the
     * certificate verify check and the finished check both hash this prefix.
     */
    byte[] before;
    /** The last message read, and the position of the parsing in it. */
    byte[] msg;
    int pos;
    byte[] clientRandom;
    byte[] serverRandom;
    /** The suites the client offered. */
    int[] offered;
    SessionInfo session;
    /** The ciphers and MAC secrets that a change_cipher_spec turns on: [0] reading, [1] writing. */
    Cipher[] pending = new Cipher[2];
    byte[][] pendingMacs = new byte[2][];
    /** The own credential, when this end sends a certificate. */
    CertChainLink credential;

    HandshakeState(SslConnection conn, boolean optionalAuth)
    {
        this.conn = conn;
        this.params = conn.params;
        this.socket = conn.socket;
        this.optionalAuth = optionalAuth;
    }

    /**
     * Returns n copies of one byte, used for SSL 3.0's 0x36 and 0x5c padding and for the 'A',
     * 'BB', 'CCC' salts.
     */
    static byte[] pad(int value, int n)
    {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Writes value big-endian in n bytes, keeping only its low n bytes: put(o, 0x0301, 2) writes
     * 03 01; get reads the same way back from msg.
     */
    static void put(ByteArrayOutputStream o, int value, int n)
    {
        while (--n >= 0)
            o.write(value >>> (8 * n));
    }

    static void putBytes(ByteArrayOutputStream o, byte[] b, int lengthBytes)
    {
        put(o, b.length, lengthBytes);
        o.write(b, 0, b.length);
    }

    int get(int n)
    {
        int v = 0;
        while (--n >= 0)
            v = (v << 8) | (msg[pos++] & 0xff);
        return v;
    }

    byte[] getBytes(int n)
    {
        byte[] b = Arrays.copyOfRange(msg, pos, pos + n);
        pos += n;
        return b;
    }

    /**
    *   Returns random bytes from the first store that gives them, else from the engine's own source.
    */
    byte[] random(int n)
    {
        // Stores are asked in order; a store that returns null or a wrong number of bytes is
        // passed over.
        for (int i = 0; i < params.stores.size(); i++) {
            byte[] b = ((RawTransport) params.stores.elementAt(i)).generateRandomBytes(n);
            if (b != null && b.length == n)
                return b;
        }
        byte[] b = new byte[n];
        secureRandom.nextBytes(b);
        return b;
    }

    /**
     * Builds the exception without throwing it, so callers write throw fail(...); here reason 4
     * goes with unexpected messages and 2 with other failures.
     */
    static SslException fail(int reason, int alert)
    {
        return new SslException(reason, alert, null);
    }

    static int length(byte[] b)
    {
        // Full size of the first handshake message in b, from its 4-byte header (type, 24-bit body
        // length), or -1 while the header is incomplete: header 0B 00 01 2C gives 4 + 300 = 304.
        return (b == null || b.length < 4) ? -1 : 4 + (((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff));
    }

    /**
    *   Reads the next handshake message into {@link #msg msg} and returns its
    *   type: 256 for a change_cipher_spec, 41 for SSL 3.0's no_certificate
    *   alert, 128 for a message in an SSL 2.0 record.
    */
    int next() throws IOException
    {
        pos = 0;
        // Reads records until held contains at least one whole message; one message may span
        // several handshake records and several may share one, the surplus staying in held for the
        // next call.
        while (length(held) < 0 || held.length < length(held)) {
            int type = conn.readRecord();
            if (type == 22) {
                held = (held == null) ? conn.body : concat(held, conn.body);
                continue;
            }
            // Any other record type may only arrive between whole messages, so leftover partial
            // handshake bytes make it an unexpected message.
            if (held != null) throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
            // A change_cipher_spec is kept out of transcript while an SSL 2.0 record goes in, so
            // an SSL 2.0 client hello is part of what the later finished messages hash.
            if (type == 20 || type == 128) {
                before = transcript.toByteArray();
                msg = conn.body;
                if (type == 128)
                    transcript.write(msg, 0, msg.length);
                return (type == 20) ? 256 : 128;
            }
            if (type == 21) {
                // Only a two-byte alert carrying no_certificate is handed back; any other alert
                // goes to conn.alert, and reading continues unless that left the connection at end
                // of stream.
                if (conn.body.length == 2 && conn.body[0] == 1 && conn.body[1] == 41)
                    return 41;
                conn.alert(conn.body);
                if (conn.eof) throw fail(2, 0);
            } else if (type == -1)
                throw new SslException(2, 0, new java.io.EOFException());
            else
                throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
        }
        int len = length(held);
        before = transcript.toByteArray();
        transcript.write(held, 0, len);
        int type = held[0] & 0xff;
        msg = Arrays.copyOfRange(held, 4, len);
        held = (held.length > len) ? Arrays.copyOfRange(held, len, held.length) : null;
        return type;
    }

    /** Handshake bytes that came in after the last message read. */
    private byte[] held;

    void expect(int type) throws IOException
    {
        if (next() != type) throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
    }

    /**
    *   Sends a handshake message.
    */
    void send(int type, ByteArrayOutputStream body) throws IOException
    {
        // Adds the 4-byte header (type byte, 3-byte body length) and appends the whole message to
        // transcript before writing it as a handshake record (type 22).
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        put(m, type, 1);
        putBytes(m, body.toByteArray(), 3);
        byte[] b = m.toByteArray();
        transcript.write(b, 0, b.length);
        conn.writeRecord(22, b, 0, b.length, 1);
    }

    /**
    *   Sends an SSL 2.0 handshake message.
    */
    void sendV2(ByteArrayOutputStream body) throws IOException
    {
        // The SSL 2.0 body already begins with its own type byte, so no header is added; the bytes
        // still go into transcript.
        byte[] b = body.toByteArray();
        transcript.write(b, 0, b.length);
        conn.writeRecord(22, b, 0, b.length, 1);
    }

    /**
    *   TLS's pseudo-random function: P_MD5 and P_SHA-1 over the halves of the secret.
    */
    static byte[] prf(byte[] secret, String label, byte[] seed, int len) throws Exception
    {
        // The label's ASCII bytes prefix the seed. The halves overlap by one byte for an
        // odd-length secret: 48 bytes give bytes 0-23 to HMAC-MD5 and 24-47 to HMAC-SHA1, 5 bytes
        // give 0-2 and 2-4; the two expansions are then XORed byte by byte.
        byte[] s = concat(label.getBytes("US-ASCII"), seed);
        int half = (secret.length + 1) / 2;
        byte[] out = expand("HmacMD5", Arrays.copyOf(secret, half), s, len);
        byte[] sha = expand("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), s, len);
        for (int i = 0; i < len; i++)
            out[i] ^= sha[i];
        return out;
    }

    private static byte[] expand(String alg, byte[] secret, byte[] seed, int len) throws Exception
    {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(secret, alg));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = seed;
        // a runs through A(1)=HMAC(seed), A(2)=HMAC(A(1)) and so on, and each round appends
        // HMAC(A(i) + seed); HMAC-MD5 gives 16 bytes a round and HMAC-SHA1 20, so 48 bytes take 3
        // rounds of each, the SHA-1 output cut from 60 to 48.
        while (out.size() < len) {
            a = mac.doFinal(a);
            mac.update(a);
            out.write(mac.doFinal(seed));
        }
        return Arrays.copyOf(out.toByteArray(), len);
    }

    /**
    *   SSL 3.0's derivation: MD5(secret + SHA("A" + secret + r1 + r2)) + MD5(secret + SHA("BB" + ...)) ...
    */
    static byte[] ssl3Expand(byte[] secret, byte[] r1, byte[] r2, int len) throws Exception
    {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Round i salts with i copies of the letter 'A'+i-1 ('A', 'BB', 'CCC'), and each round
        // adds one 16-byte MD5 output, so 48 bytes take 3 rounds and 104 take 7. Calling digest
        // resets each digest, so every round starts fresh.
        for (int i = 1; out.size() < len; i++) {
            sha.update(pad('A' + i - 1, i));
            sha.update(secret);
            sha.update(r1);
            md5.update(secret);
            out.write(md5.digest(sha.digest(r2)));
        }
        return Arrays.copyOf(out.toByteArray(), len);
    }

    /**
    *   Makes the master secret from the pre-master secret, and the pending ciphers from it.
    */
    void makeKeys(byte[] preMaster, boolean client) throws Exception
    {
        // preMaster is null on resumption, and then the cached session.master is used as it is.
        int v = session.protocol;
        // The master secret takes client random then server random; the key block below takes them
        // the other way round.
        if (preMaster != null)
            session.master = (v == 768) ? ssl3Expand(preMaster, clientRandom, serverRandom, 48)
                : prf(preMaster, "master secret", concat(clientRandom, serverRandom), 48);
        int s = session.suite;
        int macLen = MACS[s].equals("MD5") ? 16 : 20;
        // The key block holds two MAC secrets, two keys and two IVs, the client's first in each
        // pair. For suite 0 (SHA-1, 16-byte key, 16-byte block) size is 2*(20+16+16) = 104: MACs
        // at 0 and 20, keys at 40 and 56, IVs at 72 and 88.
        int size = 2 * (macLen + KEY_SIZES[s] + BLOCK_SIZES[s]);
        byte[] block = (v == 768) ? ssl3Expand(session.master, serverRandom, clientRandom, size)
            : prf(session.master, "key expansion", concat(serverRandom, clientRandom), size);
        // w is the index of this end's own write material, 0 for a client and 1 for a server;
        // entry i goes to direction 1 (writing) when i equals w, else to 0 (reading).
        int w = client ? 0 : 1;
        for (int i = 0, off = 0; i < 2; i++, off += macLen)
            pendingMacs[i == w ? 1 : 0] = Arrays.copyOfRange(block, off, off + macLen);
        for (int i = 0; i < 2; i++) {
            int dir = (i == w) ? 1 : 0;
            int keyOff = 2 * macLen + i * KEY_SIZES[s];
            int ivOff = 2 * (macLen + KEY_SIZES[s]) + i * BLOCK_SIZES[s];
            pending[dir] = cipher(s, dir, Arrays.copyOfRange(block, keyOff, keyOff + KEY_SIZES[s]),
                                  BLOCK_SIZES[s] == 0 ? null : Arrays.copyOfRange(block, ivOff, ivOff + BLOCK_SIZES[s]));
        }
    }

    static Cipher cipher(int suite, int dir, byte[] key, byte[] iv) throws Exception
    {
        Cipher c = Cipher.getInstance(CIPHERS[suite]);
        // The key algorithm is the part of the transformation before the first '/':
        // "AES/CBC/NoPadding" gives "AES", and "RC4" stays "RC4".
        SecretKeySpec k = new SecretKeySpec(key, CIPHERS[suite].split("/")[0]);
        int mode = (dir == 1) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (iv == null)
            c.init(mode, k);
        else
            c.init(mode, k, new IvParameterSpec(iv));
        return c;
    }

    /**
    *   Turns on the pending cipher of a direction (0 reading, 1 writing).
    */
    void changeCipher(int dir)
    {
        conn.ciphers[dir] = pending[dir];
        conn.macSecrets[dir] = pendingMacs[dir];
        conn.sequence[dir] = 0;
        // Record sequence numbers of the switched direction restart at 0; MAC algorithm and block
        // size are shared by both directions, so either switch sets them.
        conn.macAlgorithm = MACS[session.suite];
        conn.blockSize = BLOCK_SIZES[session.suite];
    }

    /**
    *   The hashes of handshake messages that SSL 3.0 and TLS 1.0 sign and finish with;
    *   <tt>sender</tt> is SSL 3.0's sender code, or null for a certificate verify.
    */
    byte[] hashes(byte[] messages, byte[] sender, String label) throws Exception
    {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // TLS 1.0: the 36 bytes of MD5 then SHA-1 over the messages are returned as they are for a
        // certificate verify (label null), or put through prf with the master secret to 12 bytes
        // of finished data.
        if (session.protocol != 768) {
            byte[] h = concat(md5.digest(messages), sha.digest(messages));
            return (label == null) ? h : prf(session.master, label, h, 12);
        }
        byte[] out = new byte[36];
        MessageDigest[] mds = { md5, sha };
        // SSL 3.0: for MD5 (48 pad bytes) and SHA-1 (40) the inner hash covers messages, sender
        // code if any, master secret and 0x36 padding; the outer hash covers master secret, 0x5c
        // padding and inner hash. MD5's 16 bytes land at offset 0 and SHA-1's 20 at 16. Because
        // the master secret is hashed, makeKeys must run first.
        for (int i = 0, off = 0; i < 2; off += mds[i].getDigestLength(), i++) {
            MessageDigest md = mds[i];
            int padLen = (i == 0) ? 48 : 40;
            md.update(messages);
            if (sender != null) md.update(sender);
            md.update(session.master);
            byte[] inner = md.digest(pad(0x36, padLen));
            md.update(session.master);
            md.update(pad(0x5c, padLen));
            System.arraycopy(md.digest(inner), 0, out, off, md.getDigestLength());
        }
        return out;
    }

    byte[] finished(byte[] messages, boolean client) throws Exception
    {
        return hashes(messages, (client ? "CLNT" : "SRVR").getBytes("US-ASCII"),
                      client ? "client finished" : "server finished");
    }

    /**
    *   Sends change_cipher_spec and finished.
    */
    void sendFinished(boolean client) throws Exception
    {
        // change_cipher_spec goes out as its own record type, outside transcript, and the writing
        // cipher is switched before the finished message is built, so that message is the first
        // protected by the new keys; its data covers everything sent and received so far.
        conn.writeRecord(20, new byte[] { 1 }, 0, 1, 1);
        changeCipher(1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(finished(transcript.toByteArray(), client));
        send(20, o);
    }

    /**
    *   Reads the peer's change_cipher_spec and finished, and checks them.
    */
    void readFinished(boolean client) throws Exception
    {
        // next returns 256 for change_cipher_spec; the reading cipher must be switched before the
        // finished message, which arrives under the new keys, can be read.
        if (next() != 256) throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
        changeCipher(0);
        expect(20);
        // The expected data is computed in the peer's role over before, the transcript up to but
        // not including the peer's finished message.
        if (!MessageDigest.isEqual(msg, finished(before, !client))) throw fail(2, SslException.ALERT_DECRYPT_ERROR);
    }

    /**
    *   Parses a certificate list into a chain, each link issued by the next.
    */
    CertChainLink chain(byte[] list) throws SslException
    {
        CertChainLink first = null;
        for (int p = 0; p < list.length; ) {
            // Each entry is a 3-byte length then a DER certificate; the first is the peer's own,
            // and each later one must have issued the last link so far, signature checked, or the
            // chain is refused as a bad certificate.
            int len = ((list[p] & 0xff) << 16) | ((list[p + 1] & 0xff) << 8) | (list[p + 2] & 0xff);
            CertChainLink link = new CertChainLink(Arrays.copyOfRange(list, p + 3, p + 3 + len), null);
            if (first == null)
                first = link;
            else if (!link.attachTo(first, true))
                throw fail(2, SslException.ALERT_BAD_CERTIFICATE);
            p += 3 + len;
        }
        return first;
    }

    /**
    *   Encodes a chain as a certificate list.
    */
    static byte[] encodeChain(CertChainLink chain)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A link that points to itself ends the walk, as in attachTo, so such a link is written
        // once.
        for (CertChainLink l = chain; l != null; l = (l.getNext() == l) ? null : l.getNext())
            putBytes(o, l.getEncoded(), 3);
        return o.toByteArray();
    }

    /**
    *   Asks the stores, then the hooks, whether the peer's chain is to be trusted.
    *   A hook that throws refuses.
    */
    boolean trusts(CertChainLink chain, boolean peerIsServer)
    {
        boolean vouched = false;
        // Stops at the first store that vouches. When none does, verifyPeerCertificatesWithError
        // alone decides, given the chain and a prepared bad-certificate exception; when one does,
        // optionalAuth picks the optional or the required hook.
        for (int i = 0; !vouched && i < params.stores.size(); i++)
            vouched = ((RawTransport) params.stores.elementAt(i)).verifyChain(chain, peerIsServer);
        try {
            if (!vouched)
                return params.verifyPeerCertificatesWithError(socket.correlator, chain, chain, fail(2, SslException.ALERT_BAD_CERTIFICATE));
            return optionalAuth ? params.verifyPeerCertificates(socket.correlator, chain)
                : params.verifyPeerCertificatesRequired(socket.correlator, chain);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
    *   Calls a hook; one that throws refuses.
    */
    boolean hook(int which)
    {
        try {
            return which == 0 ? params.allowsSessionCreation(socket.correlator, session)
                : which == 1 ? params.handshakeFinished(socket.correlator, session, session.id)
                : params.allowsAnonymousClient(socket.correlator);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
    *   Starts a new session with a chosen version and suite, if the hook lets it.
    */
    void newSession(int version, int suite) throws SslException
    {
        session = new SessionInfo();
        session.protocol = version;
        session.suite = suite;
        session.params = params;
        session.peerAddress = socket.getInetAddress();
        session.peerPort = socket.getPort();
        if (!hook(0)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
    }

    /**
    *   Finds the own credential in the stores: the server's, or the client's.
    */
    CertChainLink credential(boolean server)
    {
        for (int i = 0; i < params.stores.size(); i++) {
            RawTransport store = (RawTransport) params.stores.elementAt(i);
            CertChainLink c;
            if (server) {
                // A server takes the first entry of a store's array, moving on to the next store
                // while that is null; a client takes the first store's non-null credential.
                CertChainLink[] all = store.selectServerCredentials(null, 0, 0, 1, true);
                c = (all == null) ? null : all[0];
            } else
                c = store.selectCredential(1, true, false);
            if (c != null)
                return c;
        }
        return null;
    }

    /**
    *   Tells whether a suite is enabled.
    */
    boolean enabled(int suite)
    {
        for (int i = 0; i < params.suites.length; i++)
            if (params.suites[i] == suite)
                return true;
        return false;
    }

    boolean offers(int suite)
    {
        // Compares the wire ids the client sent with IDS[suite]; enabled, by contrast, looks for
        // the suite index in params.suites.
        for (int i = 0; i < offered.length; i++)
            if (offered[i] == IDS[suite])
                return true;
        return false;
    }

    void serverHello() throws IOException
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Version, 32-byte random, session id under a 1-byte length, 2-byte suite id and
        // compression method 0.
        put(o, session.protocol, 2);
        o.write(serverRandom, 0, 32);
        putBytes(o, session.id, 1);
        put(o, IDS[session.suite], 2);
        put(o, 0, 1);
        send(2, o);
    }

    /**
    *   The server's side: a hello in either format, a new session or one resumed.
    */
    void server() throws Exception
    {
        int type = next();
        int clientVersion;
        byte[] offeredId;
        if (type == 128) {
            // SSL 2.0 client hello: type 1, version, the lengths of the cipher specs, session id
            // and challenge, then those fields; each spec is 3 bytes, so a 9-byte list offers 3
            // suites.
            if (get(1) != 1) throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
            clientVersion = get(2);
            int specLength = get(2), idLength = get(2), challengeLength = get(2);
            offered = new int[specLength / 3];
            for (int i = 0; i < offered.length; i++)
                offered[i] = get(3);
            offeredId = getBytes(idLength);
            byte[] challenge = getBytes(challengeLength);
            if (clientVersion < 768) {
                ssl2Server(challenge);
                return;
            }
            clientRandom = new byte[32];
            // The challenge is right-aligned in the 32-byte client random behind zero bytes: a
            // 16-byte challenge fills bytes 16 to 31.
            System.arraycopy(challenge, 0, clientRandom, 32 - challenge.length, challenge.length);
        } else if (type == 1) {
            clientVersion = get(2);
            clientRandom = getBytes(32);
            offeredId = getBytes(get(1));
            offered = new int[get(2) / 2];
            for (int i = 0; i < offered.length; i++)
                offered[i] = get(2);
        } else
            throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
        // Picks the highest version both sides allow: a client offering 770 with TLS enabled gets
        // 769 (TLS 1.0); with TLS disabled and SSL 3.0 enabled it gets 768; otherwise the
        // handshake fails.
        int version = (clientVersion >= 769 && params.tls1Enabled) ? 769
            : (clientVersion >= 768 && params.ssl3Enabled) ? 768 : 0;
        if (version == 0) throw fail(2, SslException.ALERT_PROTOCOL_VERSION);
        conn.version = version;
        serverRandom = random(32);
        // An empty offered id means no resumption; a cached session is resumed only if it used the
        // same version and its suite is both offered and enabled.
        SslSession old = (offeredId.length == 0) ? null : SslSession.find(1, offeredId, null, 0);
        if (old != null && old.protocol == version && offers(old.suite) && enabled(old.suite)) {
            session = (SessionInfo) old;
            // On resumption the server sends its finished first and then reads the client's; a
            // full handshake takes the opposite order.
            serverHello();
            makeKeys(null, false);
            sendFinished(false);
            readFinished(false);
        } else {
            int suite = -1;
            // Suites are tried in the server's order of preference; index 4 is left out because
            // only the SSL 2.0 path uses it.
            for (int i = 0; suite < 0 && i < params.suites.length; i++)
                if (params.suites[i] < 4 && offers(params.suites[i]))
                    suite = params.suites[i];
            if (suite < 0) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
            newSession(version, suite);
            session.id = random(32);
            credential = credential(true);
            if (credential == null) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
            // Throws unless the credential has a private key and an RSA key, as needed to decrypt
            // the key exchange.
            credential.check(this, false, true);
            session.localCerts = credential;
            serverHello();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            putBytes(o, encodeChain(credential), 3);
            send(11, o);
            // A certificate is requested when the parameters ask for one or when client
            // authentication is not optional.
            boolean ask = params.clientAuthRequested || !optionalAuth;
            if (ask) {
                o = new ByteArrayOutputStream();
                // A certificate types list with the single type 1, then the distinguished names
                // the stores supply, joined under a 2-byte length.
                putBytes(o, new byte[] { 1 }, 1);
                ByteArrayOutputStream names = new ByteArrayOutputStream();
                for (int i = 0; i < params.stores.size(); i++) {
                    byte[] n = ((RawTransport) params.stores.elementAt(i)).encodeTrustedIssuers();
                    if (n != null)
                        names.write(n);
                }
                putBytes(o, names.toByteArray(), 2);
                send(13, o);
            }
            send(14, new ByteArrayOutputStream());
            type = next();
            if (ask) {
                if (type == 11) {
                    byte[] list = getBytes(get(3));
                    if (list.length > 0)
                        session.peerCerts = chain(list);
                    type = next();
                } else if (type == 41)
                    type = next();
                // Without a certificate (an empty list, a no_certificate alert or none sent) the
                // handshake continues only if authentication is optional and allowsAnonymousClient
                // agrees; a received chain must pass trusts.
                if (session.peerCerts == null ? !(optionalAuth && hook(2)) : !trusts(session.peerCerts, false))
                    throw fail(2, (session.peerCerts == null) ? SslException.ALERT_HANDSHAKE_FAILURE : SslException.ALERT_BAD_CERTIFICATE);
            }
            if (type != 16) throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
            // SSL 3.0 sends the encrypted pre-master secret as the whole body; TLS puts a 2-byte
            // length in front of it.
            byte[] encrypted = (version == 768) ? msg : getBytes(get(2));
            byte[] preMaster = null;
            try {
                preMaster = credential.decrypt(encrypted, 0, encrypted.length);
            } catch (KeystoreFormatException e) {
            }
            // A failed decryption or a result other than 48 bytes is replaced by random bytes and
            // not reported here; the keys then differ from the client's and the finished check
            // fails instead.
            if (preMaster == null || preMaster.length != 48)
                preMaster = random(48);
            // Keys are made before the certificate verify check because SSL 3.0's hashes include
            // the master secret.
            makeKeys(preMaster, false);
            if (session.peerCerts != null) {
                expect(15);
                byte[] signature = getBytes(get(2));
                Signature verifier = Signature.getInstance("NONEwithRSA");
                verifier.initVerify(session.peerCerts.getPublicKey());
                // The signature covers the raw hashes of before, every message up to this
                // certificate verify, matching what the client signs just before sending it.
                verifier.update(hashes(before, null, null));
                if (!verifier.verify(signature)) throw fail(2, SslException.ALERT_DECRYPT_ERROR);
            }
            readFinished(false);
            sendFinished(false);
            // Cached under key 1, the same key that find used above, so a later hello carrying
            // this id can resume it.
            SslSession.cache(1, session);
        }
        if (!hook(1)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
    }

    /**
    *   The client's side: a hello in the SSL 3.0 format, or in SSL 2.0's when
    *   that protocol is enabled; a new session, or the one last made with the
    *   same server resumed.
    */
    void client(int port) throws Exception
    {
        // top is the highest version offered: 769, 768, or 2 when neither TLS nor SSL 3.0 is
        // enabled.
        int top = params.tls1Enabled ? 769 : params.ssl3Enabled ? 768 : 2;
        clientRandom = random(32);
        SslSession old = SslSession.find(0, null, socket.getInetAddress(), port);
        // The last session with this address and port is dropped when SSL 2.0 is enabled (that
        // hello carries an empty session id), when its suite is no longer enabled or when its
        // protocol is disabled.
        if (old != null && (params.ssl2Enabled || !enabled(old.suite)
                            || !(old.protocol == 769 ? params.tls1Enabled : params.ssl3Enabled)))
            old = null;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream suites = new ByteArrayOutputStream();
        for (int i = 0; i < params.suites.length; i++)
            if ((params.suites[i] == 4) ? params.ssl2Enabled : top > 2)
                put(suites, IDS[params.suites[i]], params.ssl2Enabled ? 3 : 2);
        if (params.ssl2Enabled) {
            // SSL 2.0 hello: type 1, highest version, spec length, session id length 0, challenge
            // length 32, the specs, then clientRandom as the challenge.
            put(o, 1, 1);
            put(o, top, 2);
            put(o, suites.size(), 2);
            put(o, 0, 2);
            put(o, 32, 2);
            suites.writeTo(o);
            o.write(clientRandom);
            // Version 512 holds only while the hello is written; it is then 0 until the server's
            // reply fixes it.
            conn.version = 512;
            sendV2(o);
            conn.version = 0;
        } else {
            conn.version = top;
            put(o, top, 2);
            o.write(clientRandom);
            putBytes(o, (old == null) ? new byte[0] : old.id, 1);
            putBytes(o, suites.toByteArray(), 2);
            putBytes(o, new byte[] { 0 }, 1);
            send(1, o);
        }
        int type = next();
        if (type == 128) {
            ssl2Client(port);
            return;
        }
        if (type != 2) throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
        int version = get(2);
        serverRandom = getBytes(32);
        byte[] id = getBytes(get(1));
        int suiteId = get(2), suite = 3;
        // Searches indexes 3 down to 0 for an enabled suite with the server's id; an unknown,
        // disabled or SSL 2.0-only id leaves suite at -1.
        while (suite >= 0 && !(IDS[suite] == suiteId && enabled(suite)))
            suite--;
        if (suite < 0) throw fail(2, SslException.ALERT_ILLEGAL_PARAMETER);
        // The server may not choose a version above the one offered, nor one disabled here.
        if (version > top || !(version == 769 ? params.tls1Enabled : version == 768 && params.ssl3Enabled))
            throw fail(2, SslException.ALERT_PROTOCOL_VERSION);
        conn.version = version;
        // The server echoing the offered id means resumption, which must keep the cached version
        // and suite; the client then reads the server's finished before sending its own.
        if (old != null && Arrays.equals(id, old.id)) {
            if (old.protocol != version || old.suite != suite) throw fail(2, SslException.ALERT_ILLEGAL_PARAMETER);
            session = (SessionInfo) old;
            makeKeys(null, true);
            readFinished(true);
            sendFinished(true);
        } else {
            newSession(version, suite);
            session.id = id;
            // The port given to client replaces the socket's, so the session cached below under
            // key 0 matches the address and port lookup made above.
            session.peerPort = port;
            expect(11);
            byte[] list = getBytes(get(3));
            if (list.length == 0) throw fail(2, SslException.ALERT_BAD_CERTIFICATE);
            session.peerCerts = chain(list);
            if (!trusts(session.peerCerts, true)) throw fail(2, SslException.ALERT_BAD_CERTIFICATE);
            type = next();
            // The certificate request is optional, and its body is not parsed: the credential
            // comes from the stores.
            boolean asked = (type == 13);
            if (asked)
                type = next();
            if (type != 14) throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
            if (asked) {
                credential = credential(false);
                // Without a credential, SSL 3.0 sends the alert no_certificate (level 1,
                // description 41), which next recognises on the other side; TLS sends an empty
                // certificate list.
                if (credential == null && version == 768)
                    conn.writeRecord(21, new byte[] { 1, 41 }, 0, 2, 1);
                else {
                    o = new ByteArrayOutputStream();
                    putBytes(o, (credential == null) ? new byte[0] : encodeChain(credential), 3);
                    send(11, o);
                }
                session.localCerts = credential;
            }
            // 48 bytes: the highest version offered, not the one chosen, then 46 random bytes.
            byte[] preMaster = concat(new byte[] { (byte) (top >> 8), (byte) top }, random(46));
            o = new ByteArrayOutputStream();
            byte[] encrypted = encrypt(preMaster);
            if (version == 768)
                o.write(encrypted);
            else
                putBytes(o, encrypted, 2);
            send(16, o);
            makeKeys(preMaster, true);
            // A certificate verify goes out only with a certificate: it signs the raw 36-byte
            // hashes of the transcript with digest code 0, after makeKeys because SSL 3.0's hashes
            // need the master secret.
            if (credential != null) {
                credential.check(this, false, false);
                byte[] h = hashes(transcript.toByteArray(), null, null);
                o = new ByteArrayOutputStream();
                putBytes(o, credential.generateSignature(h, 0, h.length, 0), 2);
                send(15, o);
            }
            sendFinished(true);
            readFinished(true);
            SslSession.cache(0, session);
        }
        if (!hook(1)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
    }

    /**
    *   Encrypts a secret with the RSA key of the server's certificate.
    */
    byte[] encrypt(byte[] secret) throws Exception
    {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The key comes from the first link of the peer's chain, the peer's own certificate.
        rsa.init(Cipher.ENCRYPT_MODE, session.peerCerts.getPublicKey());
        return rsa.doFinal(secret);
    }

    void expectV2(int type) throws IOException
    {
        // An SSL 2.0 message whose first byte is 0 is an error message and becomes a handshake
        // failure; anything else out of place is an unexpected message. Parsing then starts after
        // the type byte.
        if (next() != 128 || msg.length == 0 || (msg[0] & 0xff) != type) {
            boolean error = msg.length > 0 && msg[0] == 0;
            throw error ? fail(2, SslException.ALERT_HANDSHAKE_FAILURE) : fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
        }
        pos = 1;
    }

    /**
    *   SSL 2.0's keys: KEY-MATERIAL-0, the client's write key, and KEY-MATERIAL-1,
    *   the server's, each the MD5 of the master key, "0" or "1", the challenge and the connection id.
    */
    void keysV2(byte[] key, byte[] challenge, byte[] connectionId, boolean client) throws Exception
    {
        session.master = key;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (int i = 0; i < 2; i++) {
            md5.update(key);
            md5.update((byte) ('0' + i));
            md5.update(challenge);
            byte[] material = md5.digest(connectionId);
            // Material 0 is the client's write key and material 1 the server's, so a client writes
            // with 0 and a server with 1; each 16-byte MD5 output is both the RC4 key and the MAC
            // secret of its direction.
            int dir = ((i == 0) == client) ? 1 : 0;
            conn.ciphers[dir] = cipher(4, dir, material, null);
            conn.macSecrets[dir] = material;
        }
    }

    /**
    *   The server's side of SSL 2.0, after the client's hello.
    */
    void ssl2Server(byte[] challenge) throws Exception
    {
        // SSL 2.0 needs the protocol enabled and suite index 4 both enabled and offered by the
        // client.
        if (!params.ssl2Enabled || !enabled(4) || !offers(4)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
        conn.version = 512;
        newSession(512, 4);
        credential = credential(true);
        if (credential == null) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
        credential.check(this, false, true);
        session.localCerts = credential;
        byte[] cert = credential.getEncoded();
        byte[] connectionId = random(16);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Server hello: type 4, session-id-hit 0, certificate type 1, version 2, then the lengths
        // of the certificate, the single 3-byte cipher spec and the 16-byte connection id.
        put(o, 0x040001, 3);
        put(o, 2, 2);
        put(o, cert.length, 2);
        put(o, 3, 2);
        put(o, 16, 2);
        o.write(cert);
        put(o, IDS[4], 3);
        o.write(connectionId);
        sendV2(o);
        expectV2(2);
        // Client master key: cipher kind, clear and encrypted key lengths, and a key argument
        // length that is read and ignored.
        if (get(3) != IDS[4]) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
        int clearLength = get(2), encryptedLength = get(2);
        get(2);
        byte[] clear = getBytes(clearLength), encrypted = getBytes(encryptedLength);
        // The master key is the clear part followed by the decrypted part and must total 16 bytes.
        byte[] key = concat(clear, credential.decrypt(encrypted, 0, encrypted.length));
        if (key.length != 16) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
        keysV2(key, challenge, connectionId, false);
        o = new ByteArrayOutputStream();
        // Server verify (type 5) echoes the client's challenge; the client's finished (type 3)
        // must return the connection id.
        put(o, 5, 1);
        o.write(challenge);
        sendV2(o);
        expectV2(3);
        if (!Arrays.equals(getBytes(msg.length - 1), connectionId)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
        // Server finished (type 6) carries a new random 16-byte session id; SSL 2.0 sessions are
        // not cached here.
        session.id = random(16);
        o = new ByteArrayOutputStream();
        put(o, 6, 1);
        o.write(session.id);
        sendV2(o);
        if (!hook(1)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
    }

    /**
    *   The client's side of SSL 2.0, after the server's hello.
    */
    void ssl2Client(int port) throws Exception
    {
        conn.version = 512;
        // After type 4, the four bytes of session-id-hit, certificate type and version are
        // skipped.
        if (get(1) != 4) throw fail(4, SslException.ALERT_UNEXPECTED_MESSAGE);
        get(4);
        int certLength = get(2), specLength = get(2), idLength = get(2);
        byte[] cert = getBytes(certLength);
        boolean offered = false;
        // Of the server's 3-byte cipher specs, only the id of suite index 4 is accepted.
        for (int i = 0; i < specLength / 3; i++)
            offered |= get(3) == IDS[4];
        byte[] connectionId = getBytes(idLength);
        if (!offered || !enabled(4)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
        newSession(512, 4);
        session.peerPort = port;
        session.peerCerts = new CertChainLink(cert, null);
        if (!trusts(session.peerCerts, true)) throw fail(2, SslException.ALERT_BAD_CERTIFICATE);
        byte[] key = random(16);
        byte[] encrypted = encrypt(key);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Client master key: the whole 16-byte key is encrypted, with clear and key argument
        // lengths both 0.
        put(o, 2, 1);
        put(o, IDS[4], 3);
        put(o, 0, 2);
        put(o, encrypted.length, 2);
        put(o, 0, 2);
        o.write(encrypted);
        sendV2(o);
        keysV2(key, clientRandom, connectionId, true);
        o = new ByteArrayOutputStream();
        put(o, 3, 1);
        o.write(connectionId);
        sendV2(o);
        expectV2(5);
        // Server verify must echo clientRandom, sent as the hello's challenge; server finished
        // (type 6) then gives the session id.
        if (!Arrays.equals(getBytes(msg.length - 1), clientRandom)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
        expectV2(6);
        session.id = getBytes(msg.length - 1);
        if (!hook(1)) throw fail(2, SslException.ALERT_HANDSHAKE_FAILURE);
    }
}
