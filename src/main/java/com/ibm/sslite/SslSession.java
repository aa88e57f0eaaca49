package com.ibm.sslite;

import java.net.InetAddress;
import java.util.Vector;

/**
*   An SSL session: what a handshake agreed on, and what a later handshake
*   needs to resume it. Clients keep their sessions by the peer's address
*   and port, servers by session id, each cache with a size of its own.
*/
public class SslSession
{
    /** The protocol version: 769 TLS 1.0, 768 SSL 3.0, 512 SSL 2.0. */
    int protocol;
    /** The chain this end sent, or null. */
    CertChainLink localCerts;
    /** The chain the peer sent, or null. */
    CertChainLink peerCerts;
    /** The session id. */
    byte[] id;
    /** The cipher suite, an index into {@link SslParams#SUITES SslParams.SUITES}. */
    int suite;
    /** The master secret (for SSL 2.0, the master key). */
    byte[] master;
    /** The peer's address and port. */
    InetAddress peerAddress;
    int peerPort;
    /** The time the session was made, and the parameters that give its timeout. */
    long created = System.currentTimeMillis();
    SslParams params;
    private boolean valid = true;

    /** The session caches: 0 clients', 1 servers', newest last. */
    static final Vector[] caches = { new Vector(), new Vector() };
    static final int[] cacheSizes = { 100, 100 };

    public byte[] getSessionId()
    {
        return id;
    }

    public boolean isValid()
    {
        return valid && (params == null || params.timeout == 0
                         || System.currentTimeMillis() - created < params.timeout * 1000L);
    }

    /**
    *   Ends this session: no later handshake resumes it.
    */
    public void invalidate()
    {
        valid = false;
        synchronized (caches) {
            caches[0].removeElement(this);
            caches[1].removeElement(this);
        }
    }

    public int getProtocolVersion()
    {
        return protocol;
    }

    public ChainedCertificate getPeerCertificates()
    {
        return peerCerts;
    }

    public ChainedCertificate getLocalCertificates()
    {
        return localCerts;
    }

    public String getCipherSuite()
    {
        return SslParams.SUITES[suite];
    }

    public InetAddress getPeerAddress()
    {
        return peerAddress;
    }

    public int getPeerPort()
    {
        return peerPort;
    }

    /**
    *   Sets the size of a session cache: 0 the clients', 1 the servers'.
    */
    public static void setSessionCacheSize(int cache, int size)
    {
        if (cache < 0 || cache > 1 || size < 0) throw new KeystoreFormatException(1);
        synchronized (caches) {
            cacheSizes[cache] = size;
            while (caches[cache].size() > size)
                caches[cache].removeElementAt(0);
        }
    }

    public static int getSessionCacheSize(int cache)
    {
        if (cache < 0 || cache > 1) throw new KeystoreFormatException(1);
        return cacheSizes[cache];
    }

    /**
    *   Keeps a session in a cache, dropping the oldest beyond the cache's size.
    */
    static void cache(int cache, SslSession session)
    {
        synchronized (caches) {
            caches[cache].addElement(session);
            while (caches[cache].size() > cacheSizes[cache])
                caches[cache].removeElementAt(0);
        }
    }

    /**
    *   Finds a valid session in a cache: in the servers' by its id, in the clients' by the peer's address and port.
    */
    static SslSession find(int cache, byte[] id, InetAddress address, int port)
    {
        synchronized (caches) {
            for (int i = caches[cache].size(); --i >= 0; ) {
                SslSession s = (SslSession) caches[cache].elementAt(i);
                if (!s.isValid())
                    caches[cache].removeElementAt(i);
                else if (cache == 1 ? java.util.Arrays.equals(s.id, id)
                         : s.peerPort == port && s.peerAddress.equals(address))
                    return s;
            }
        }
        return null;
    }
}
