package com.ibm.jsse;

import com.ibm.sslite.KeystoreFormatException;
import com.ibm.sslite.SslSession;

import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The default JSSE implementation of session context.
 */
final class SessionContextImpl implements SSLSessionContext
{
    /** The session chain for this session context. */
    SessionImpl firstSession;
    /** The context whose sessions these are: it holds the timeout while there are none. */
    JsseSslContext context;
    /** The engine's session cache these sessions are kept in: 0 clients', 1 servers'. */
    private int cache;

    /**
     * Find a session in this session context with the matching
     * session id.
     * 
     * @param id The session id to match.
     * @return The found session, or null if not found.
     */
    synchronized SessionImpl findSession(byte[] id)
    {
        SessionImpl session = firstSession;
        while (session != null) {
            if (session.sessionId == null) {
                session.sessionId = session.connection.getSessionId();
            }
            int i;
            if ((i = id.length) == session.sessionId.length) {
                while (--i >= 0) {
                    if (id[i] != session.sessionId[i])
                        break;
                }
                if (i < 0) {
                    return session;
                }
            }
            session = session.nextSession;
        }
        return null;
    }
    
    /**
     * Return the session for the given connection, creating a new one
     * if none exists yet.
     * 
     * @param connection The connection that contains the handshake
     * state which is related to this session.
     * @param context The JsseSslContext which corresponds with this session.
     * @return The existing or newly created session.
     */
    synchronized SessionImpl getOrCreateSession
        (SslSession connection, JsseSslContext context)
    {
        SessionImpl session = firstSession, previous = null;
        while (session != null) {
            // Remove sessions that are no longer valid.
            if (!session.connection.isValid()) {
                if (previous == null) {
                    firstSession = session.nextSession;
                }
                else {
                    previous.nextSession = session.nextSession;
                }
            }
            else if (session.connection == connection) {
                session.lastAccessTime = System.currentTimeMillis();
                return session;
            }
            else {
                previous = session;
            }
            session = session.nextSession;
        }
        SessionImpl newSession = new SessionImpl(connection, this, context);
        // Connect it in to the chain.
        newSession.nextSession = firstSession;
        firstSession = newSession;
        return newSession;
    }
    
    /**
     * Remove a session from the session context.
     * @param session The session to remove.
     */
    synchronized void removeSession(SessionImpl session) {
        session.connection.invalidate();
        
        SessionImpl s = firstSession, previous = null;
        while (s != null) {
            if (s == session) {
                if (previous == null) {
                    firstSession = s.nextSession;
                }
                else {
                    previous.nextSession = s.nextSession;
                }
                return;
            }
            previous = s;
            s = s.nextSession;
        }
    }

    void setCache(int cache) {
        this.cache = cache;
    }
    
    int getCache() {
        return cache;
    }

    //
    // Interface methods for the public API
    //

    public SSLSession getSession(byte[] sessionId) {
        return findSession(sessionId);
    }

    public synchronized Enumeration getIds() { 
        Vector result = new Vector();
        SessionImpl session = firstSession, previous = null;
        while (session != null) {
            if (!session.connection.isValid()) {
                if (previous == null) {
                    firstSession = session.nextSession;
                }
                else {
                    previous.nextSession = session.nextSession;
                }
            }
            else {
                result.addElement(session.getId());
                previous = session;
            }
            session = session.nextSession;
        }
        return result.elements();
    }

    public void setSessionTimeout(int seconds) 
        throws IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        context.setParameter(1, seconds);
        SessionImpl session = firstSession;
        while (session != null) {
            try {
                session.context.setParameter(1, seconds);
            }
            catch (KeystoreFormatException ke) {
            }
            session = session.nextSession;
        }
    }

    public int getSessionTimeout() {
        try {
            return (firstSession == null ? context : firstSession.context).getParameter(1);
        }
        catch (KeystoreFormatException ke) {
            return 0;
        }
    }

    public void setSessionCacheSize(int size) 
        throws IllegalArgumentException {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        try {
            SslSession.setSessionCacheSize(getCache(), size);
        }
        catch (KeystoreFormatException ke) {
        }
    }

    public int getSessionCacheSize() {
        try {
            return SslSession.getSessionCacheSize(getCache());
        }
        catch (KeystoreFormatException ke) {
            return 0;
        }
    }
}
