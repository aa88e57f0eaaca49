/*
 * Presents one SslSession connection as an SSLSession and serves as a link in the singly linked
 * chain owned by a SessionContextImpl. Most getters forward to the connection on each call, so
 * protocol, cipher suite, peer data and validity follow its current state. Creation and
 * last-access times are stored here, and the context refreshes lastAccessTime when it finds the
 * session again for the same connection. invalidate goes through the context, which invalidates
 * the connection and unlinks this session. Application values are stored under ValueKey objects
 * built from the name, and binding listeners are told when they are bound, replaced or removed.
 */
package com.ibm.jsse;

import com.ibm.sslite.SslSession;

import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

/**
 * A standard JSSE implementation of SSLSession.
 */
final class SessionImpl implements SSLSession
{
    /**
     * Next link in the owning context's chain; null at the tail. New sessions are pushed at the
     * head.
     */
    SessionImpl nextSession;
    /** The connection from which this session originates. */
    SslSession connection;
    /** The session id. */
    byte[] sessionId;
    /** The time at which this session was created. */
    long creationTime;
    /** The time at which this session was last used. */
    long lastAccessTime;
    /**
     * The session context to which this
     * session belongs.
     */
    private SessionContextImpl sessionContext;
    /** The SSL context this session was created with. */
    JsseSslContext context;
    /** A hashtable for user-defined stateful information associated with 
        this session. */
    private Hashtable values = new Hashtable();

    /**
     * Both timestamps start at the same instant; sessionId is left null here and
     * SessionContextImpl.findSession fills it from the connection when first needed.
     */
    SessionImpl(SslSession connection,
                SessionContextImpl sessionContext, 
                JsseSslContext context)
    {
        this.sessionContext = sessionContext;
        creationTime = lastAccessTime = System.currentTimeMillis();
        this.connection = connection;
        this.context = context;
    }

    /**
     * Return the unique id for this session.
     *
     * @return The session id.
     */
    public byte[] getId() {
        // Asks the connection on every call rather than using the cached sessionId field.
        return connection.getSessionId();
    }

    public SSLSessionContext getSessionContext()	{
        return sessionContext;
    }

    /**
     * Return the time at which this session was created.
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Return the time at which this session was last used.
     */
    public long getLastAccessedTime() {
        return lastAccessTime;
    }

    /**
     * Only the numeric versions 769, 768 and 512 map to names; any other value throws a
     * RuntimeException that contains the number, so this never returns null.
     */
    public String getProtocol() {
        int protocol = connection.getProtocolVersion();
        String name = null;
        if (protocol == 769) {
            name = decode("");
        }
        else if (protocol == 768) {
            name = decode("");
        }
        else if (protocol == 512) {
            name = decode("");
        }
        else {
            throw new RuntimeException(decode("") +
                                       protocol);
        }
        return name;
    }
    
    public void invalidate() {
        // The context invalidates the connection first and then unlinks this session from its
        // chain; if this session is not in the chain, only the invalidation happens.
        sessionContext.removeSession(this);
    }
    
    public void putValue(String name, Object value) {
        // Null names and null values are both rejected before the table is touched.
        if (name == null || value == null) {
            throw new IllegalArgumentException(decode(""));
        }
        // A new key is built on each call, so finding an earlier value depends on ValueKey
        // equality for keys made from the same name.
        ValueKey key = new ValueKey(name);
        Object previous = values.put(key, value);
        // The old value is unbound before the new one is bound, so storing the same listener again
        // under one name gives valueUnbound, then valueBound.
        if (previous instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)previous).valueUnbound(event);
        }
        // Do the value bound after any possible unbound.
        if (value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)value).valueBound(event);
        }
    }
    
    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException(decode(""));
        }
        ValueKey key = new ValueKey(name);
        // Returns null when nothing is stored under this name.
        return values.get(key);
    }
    
    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException(decode(""));
        }
        ValueKey key = new ValueKey(name);
        // Removing a name that is not present does nothing; only a removed value that is a
        // listener gets valueUnbound.
        Object previous = values.remove(key);
        if (previous instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)previous).valueUnbound(event);
        }
    }
    
    public String[] getValueNames() {
        Vector userValues = new Vector();
        // Only keys whose owner equals ValueKey.currentOwner() are listed; the order follows
        // Hashtable enumeration, and with no matches the result is an empty array.
        Object system = ValueKey.currentOwner();
        Enumeration userKeys = values.keys();
        while (userKeys.hasMoreElements()) {
            ValueKey userKey = (ValueKey)userKeys.nextElement();
            // Only names bound under the caller's owner are listed.
            if (system.equals(userKey.getOwner())) {
                userValues.addElement(userKey.getName());
            }
        }
        String[] result = new String[userValues.size()];
        userValues.copyInto(result);
        return result;
    }
    
    public Certificate[] getPeerCertificates()
        throws SSLPeerUnverifiedException {
        Certificate[] peerCerts;
        // A null conversion result becomes SSLPeerUnverifiedException, so callers never receive
        // null.
        if ((peerCerts = JsseSslContext.toCertificateArray(connection.getPeerCertificates())) == null) {
            throw new SSLPeerUnverifiedException(decode(""));
        }
        return peerCerts;
    }
    
    public Certificate[] getLocalCertificates() {
        // May return null; getLocalPrincipal checks for that.
        return JsseSslContext.toCertificateArray(connection.getLocalCertificates());
    }

    public X509Certificate[] getPeerCertificateChain()
        throws SSLPeerUnverifiedException {
        X509Certificate[] peerCerts;
        if ((peerCerts = JsseSslContext.toX509Certificates(connection.getPeerCertificates()))
            == null) {
            throw new SSLPeerUnverifiedException(decode(""));
        }
        return peerCerts;
    }
    
    public String getCipherSuite() {
        return connection.getCipherSuite();
    }
    
    public String getPeerHost() {
        return connection.getPeerAddress().getHostName();
    }

    public int getPeerPort() {
        return connection.getPeerPort();
    }

    public boolean isValid() {
        return connection.isValid();
    }

    public int getPacketBufferSize() {
        // Only version 512 changes the sizes; in both branches the packet size is larger than the
        // application size (32769 against 32767, 18437 against 16384).
        return connection.getProtocolVersion() == 512 ? 32769 : 18437;
    }

    public int getApplicationBufferSize() {
        return connection.getProtocolVersion() == 512 ? 32767 : 16384;
    }

    public java.security.Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Takes the first peer certificate and casts it to an X509 certificate;
        // getPeerCertificates has already thrown if there are none.
        return ((java.security.cert.X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public java.security.Principal getLocalPrincipal() {
        Certificate[] local = getLocalCertificates();
        // Null when the connection has no local certificates; otherwise the first one is taken as
        // X509.
        return local == null ? null : ((java.security.cert.X509Certificate) local[0]).getSubjectX500Principal();
    }

    public String toString() {
        // Because the peer host comes from InetAddress.getHostName, printing a session can trigger
        // a reverse name lookup.
        return decode("") +
               getPeerHost() +
               decode("") + 
               getCipherSuite() +
               "";
  
    }

    /**
     * XOR with five key characters cycled by index, reversible by a second pass.
     */
    private static String decode(String s) {
        char chars[] = s.toCharArray();
        final int max = chars.length;
        int i = 0;
        while (i < max) {
            switch (i % 5) {
                case 0 :
                    chars[i] ^= '&';
                    break;
                case 1 :
                    chars[i] ^= '\n';
                    break;
                case 2 :
                    chars[i] ^= '\033';
                    break;
                case 3 :
                    chars[i] ^= '?';
                    break;
                default :
                    chars[i] ^= '\004';
                    break;
            }
            i++;
        }
        return new String(chars);
    }
}
