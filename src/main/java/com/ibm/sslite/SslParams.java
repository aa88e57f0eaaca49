package com.ibm.sslite;

import java.util.Vector;

/**
*   The parameters of SSL connections: the protocol versions and cipher
*   suites enabled, the stores of keys and certificates, the session
*   timeout, and the hooks that have the last word in a handshake.
*   A subclass overrides the hooks; the defaults accept a peer's chain
*   only when a store vouches for it.
*/
public class SslParams implements Cloneable
{
    /** The names of the cipher suites the engine speaks, in its order of preference. */
    static final String[] SUITES = {
        "TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5", "SSL_CK_RC4_128_WITH_MD5" };

    /** A peer must authenticate itself with a certificate. */
    public boolean requireAuth;
    /** Trace the handshakes. */
    protected boolean trace;
    /** SSL 3.0 is enabled. */
    protected boolean ssl3Enabled = true;
    /** TLS 1.0 is enabled. */
    protected boolean tls1Enabled = true;
    /** SSL 2.0 is enabled. */
    protected boolean ssl2Enabled;
    /** A server asks its clients for a certificate. */
    protected boolean clientAuthRequested;
    /** The enabled cipher suites, as indexes into {@link #SUITES SUITES}. */
    int[] suites = { 0, 1, 2, 3, 4 };
    /** The stores of keys and certificates. */
    Vector stores = new Vector();
    /** The session timeout in seconds; 0 for none. */
    int timeout = 86400;

    public SslParams()
    {
    }

    /**
    *   Returns the name of a protocol version.
    */
    static String protocolName(int version)
    {
        return version == 769 ? "TLSv1" : version == 768 ? "SSLv3" : version == 512 ? "SSLv2" : "NONE";
    }

    /**
    *   Returns a copy of these parameters with a store list of its own.
    */
    public Object clone()
    {
        try {
            SslParams p = (SslParams) super.clone();
            p.stores = (Vector) stores.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
    *   Called once the cipher suite of a new session is chosen, before the
    *   peer's chain is checked; <tt>false</tt> refuses the new session.
    */
    protected boolean allowsSessionCreation(Object peer, SessionInfo session)
    {
        return true;
    }

    /**
    *   Called when a handshake has finished.
    */
    protected boolean handshakeFinished(Object peer, SessionInfo session, byte[] sessionId)
    {
        return true;
    }

    /**
    *   Called on a server whose client sent no certificate when asked for one;
    *   <tt>true</tt> lets the client go on without.
    */
    protected boolean allowsAnonymousClient(Object peer)
    {
        return false;
    }

    /**
    *   The last word on a peer's chain that a store vouched for, when the peer must authenticate.
    */
    protected boolean verifyPeerCertificatesRequired(Object peer, ChainedCertificate chain)
    {
        return true;
    }

    /**
    *   The last word on a peer's chain that a store vouched for.
    */
    protected boolean verifyPeerCertificates(Object peer, ChainedCertificate chain)
    {
        return true;
    }

    /**
    *   The last word on a peer's chain that no store vouched for.
    */
    protected boolean verifyPeerCertificatesWithError(Object peer, ChainedCertificate chain,
                                                      ChainedCertificate rejectedCerts, SslException error)
    {
        return false;
    }
}
