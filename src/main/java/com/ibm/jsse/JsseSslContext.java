/*
 * Bridges a lower-level SSL protocol stack to JSSE key and trust managers: the stack calls the
 * protected hooks here with the peer socket, and they answer from the peer's flags, the
 * client-authentication mode and the trust managers passed to initManagers. Certificate chains
 * from the stack are walked through next() and each entry's encoding is parsed into standard X509
 * objects before a trust manager sees them. Protocol names map to a mode that applyMode turns into
 * three enable flags, which getEnabledProtocols reads back. Verification passes the authType
 * recorded by the most recent allowsSessionCreation call, so it is null until that hook has run
 * once.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import com.ibm.sslite.ChainedCertificate;
import com.ibm.sslite.SslException;

/**
 * Extends com.ibm.sslite.SslProtocolContext for JSSE specific functionality. It
 * bridges the low level protocol stack to the KeyStore and KeyManager.
 */
final class JsseSslContext extends com.ibm.sslite.SslProtocolContext{

    /**
     * Session cache for client-side connections, set up in the constructor with setCache(0) and a
     * back-pointer to this context.
     */
    SessionContextImpl clientSessions;
    
    SessionContextImpl serverSessions;
    
    /**
     * Managers exactly as given to initManagers; the caller's array is kept by reference, not
     * copied.
     */
    KeyManager[] keyManagers;
    
    /**
     * Consulted in array order on every peer-certificate check, and the first manager that accepts
     * the chain ends the search.
     */
    TrustManager[] trustManagers;
    
    SecureRandom secureRandom;
    
    /**
     * Shared default context, built lazily and at most once by getDefault.
     */
    private static JsseSslContext instance;

    /**
     * Set once by the static initializer and copied into trace by each constructor, so changing it
     * later does not affect existing contexts.
     */
    private static boolean debug = false;

    /**
     * Derived from the most recently negotiated cipher suite and shared by every connection using
     * this context, so concurrent handshakes overwrite each other's value.
     */
    private String authType;
    
    /**
     * 0 means none, 1 wanted and 2 required; each setter overwrites the other's choice, so only
     * the last call made counts.
     */
    private byte clientAuthMode = 0;
    
    /**
     * These are final ints initialised with constants, so applyMode can use them as switch case
     * labels; any other value leaves the protocol flags unchanged.
     */
    private final int modeDefault   = 0;
    private final int modeSsl3Only  = 20;
    private final int modeTlsOnly   = 30;
    private final int modeSsl2Only  = 31;
    private final int modeMixed     = 10;

    private final int[] modeValues = {};

    /**
     * setEnabledProtocols accepts only names found here, with a case-sensitive match, and reads
     * the mode at the same index of modeValues.
     */
    private final String[] protocolNames =
        {
        decodeXor(""),

        decodeXor(""),
        decodeXor(""),

        decodeXor(""),

        decodeXor(""),
        decodeXor(""),

        };

    static {
        // The lookup runs privileged so that it also works when the calling code lacks permission
        // to read the property; a null result leaves debug false.
        String s = (String) AccessController.doPrivileged(new PropertyLookupAction());
        if (s != null)
            debug = s.equalsIgnoreCase(decodeXor(""));
    }

    /**
     * Constructs a protocol stack administrator.
     */
    JsseSslContext() {
        // Client and server sessions are cached separately, and both caches point back to this
        // context so they can reach its configuration.
        clientSessions = new SessionContextImpl();
        clientSessions.setCache(0);
        serverSessions = new SessionContextImpl();
        serverSessions.setCache(1);
        clientSessions.context = serverSessions.context = this;
        // trace gates all the per-callback logging in the hooks below.
        trace = debug; // debug tracing flag
        // The default mode enables SSL 3 and TLS 1 and disables SSL 2.
        applyMode(modeDefault);
    }

    /**
     * Constructs a protocol stack administrator with the given mode.
     */
    JsseSslContext(int mode) {
        clientSessions = new SessionContextImpl();
        clientSessions.setCache(0);
        serverSessions = new SessionContextImpl();
        serverSessions.setCache(1);
        clientSessions.context = serverSessions.context = this;
        trace = debug; // debug tracing flag
        // A mode value outside the five codes leaves all three enable flags as they were before
        // construction.
        applyMode(mode);
    }

    /**
     * Returns the chain as legacy javax.security.cert certificates, first element first, or null
     * when the chain is null or any entry fails to parse. It counts the links first, for example
     * A, then B, then null gives a length of 2, and then parses that many encodings.
     */
    final static X509Certificate[] toX509Certificates(ChainedCertificate chain) {
        if (chain != null) {
            // count the certificates in the chain
            int len = 1;
            ChainedCertificate i = chain;
            ChainedCertificate i2;
            // Counting also stops when next() returns the same node, so an entry that links to
            // itself ends the chain instead of looping forever.
            while (((i2 = i.next()) != null) && (i != i2)) {
                i = i2;
                len++;
            }
            // The array is sized from the count, so the parse loop below reads exactly len entries
            // and never follows next() past the last one.
            X509Certificate[] certs = new X509Certificate[len];
            try {
                for (int j = 0; j < len; j++) {
                    certs[j] = X509Certificate.getInstance(chain.getEncoded());
                    chain = chain.next();
                }
                return certs;
            }
            catch (CertificateException e) {
                // A parse failure discards the whole array; the caller gets null rather than a
                // partial chain.
                if (debug) e.printStackTrace();
            }
        }
        return null;            
    }

    /**
     * Same walk as toX509Certificates, but it builds java.security.cert certificates through a
     * CertificateFactory created anew for each entry; any failure returns null.
     */
    final static Certificate[] toCertificateArray(ChainedCertificate chain) {
        if (chain != null) {
            // count the certificates in the chain
            int len = 1;
            ChainedCertificate i = chain;
            ChainedCertificate i2;
            while (((i2 = i.next()) != null) && (i != i2)) {
                i = i2;
                len++;
            }
            java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[len];
            try {
                for (int j = 0; j < len; j++) {
                    CertificateFactory cf = CertificateFactory.getInstance(decodeXor(""));
                    ByteArrayInputStream bais = new ByteArrayInputStream(chain.getEncoded());
                    certs[j] = (java.security.cert.X509Certificate) cf.generateCertificate(bais);
                    chain = chain.next();
                }
                return certs;
            }
            catch (java.security.cert.CertificateException e) {
                if (debug) e.printStackTrace();
            }
        }
        return null;            
    }


    
    /**
     * Create the default instance of this object.
     */
    static synchronized JsseSslContext getDefault() {

        // The method is synchronized, so concurrent first calls still build a single instance.
        if (instance != null) 
            return instance;
            
        TrustManagerFactory tf = null;
        KeyManagerFactory kf = null;
        try {
        	tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        	// Passing a null KeyStore makes the JSSE trust factory fall back to its default trust
        	// source.
        	tf.init((KeyStore) null);
        	kf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        	kf.init(null, null);
        	
        	JsseSslContext ctx = new JsseSslContext();
        	ctx.initManagers(kf.getKeyManagers(), tf.getTrustManagers(), null);
        	// instance is assigned only after initManagers succeeds, so a failed attempt leaves it
        	// null and a later call tries again.
        	instance = ctx;
        }
        catch (Exception e) {
        	// Every setup failure becomes an unchecked exception that keeps only the cause's
        	// message text.
        	throw new RuntimeException(decodeXor("") + e.getMessage());
        }
        return instance;
    }

    /**
     * Sets which cipher suites are enabled for handshaking
     *
     * @param suites the cipher suites to enable.
     * @exception IllegalArgumentException if any of the strings in
     *     suites are not recognized as a supported cipher suite.
     */
    final void setEnabledCipherSuites(String [] suites) {

	// track which cipher suites we are turning on
        StringBuffer sb = new StringBuffer();
        try {
            // Null entries are skipped and the rest are joined with spaces, so {"A", null, "B"}
            // becomes "A B ". A null array throws NullPointerException here.
            for (int i=0; i < suites.length; i++)
                if (suites[i] != null) {
                    sb.append(suites[i]);
                    sb.append(" ");
                }
            // The stack parses the space-separated list; if it rejects the list, this becomes an
            // IllegalArgumentException with no message.
            setCipherSuites(sb.toString());
        }
        catch (SslException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Get the names of the supported cipher suites
     */
    final String[] getSupportedCipherSuites() {
        // The list comes from a fresh base-class context, so it does not depend on what this
        // context has enabled.
        return (new com.ibm.sslite.SslProtocolContext()).listSupportedCipherSuites();
    }



    /**
     * Get the names of the enabled protocols
     */
    synchronized final String[] getEnabledProtocols() {
        // Entries are added in a fixed order: SSL 3, then TLS 1, then two SSL 2 entries, then a
        // combined entry when both SSL 3 and TLS 1 are on. The default mode therefore yields three
        // names, mixed mode five, and SSL-2-only two.
        String[] enabledProtocols = null;
        try {
            Vector protocols = new Vector();

            if (ssl3Enabled)
                protocols.add(decodeXor(""));

            if (tls1Enabled)
                protocols.add(decodeXor(""));

            if (ssl2Enabled) {
                protocols.add(decodeXor(""));
                protocols.add(decodeXor(""));
                // added only when the first two protocols are both enabled
                if (ssl3Enabled && tls1Enabled)
                    protocols.add(decodeXor(""));
            }
            else if (ssl3Enabled && tls1Enabled) {
                    protocols.add(decodeXor(""));
            }

            if (debug) {
                System.out.println(decodeXor("") +protocols.toString());
            }

            // Any failure while building the list is reported on standard output, and the method
            // then returns null instead of throwing.
            enabledProtocols = (String[]) protocols.toArray(new String[0]);
        } catch (Exception ex) {
            System.out.println(decodeXor(""));
        }

        return enabledProtocols;
    }

    /**
     * Set the enabled protocols.
     * @param protocols an array of protocol names
     * @throws IllegalArgumentException if the mode names
     * are not recognised.
     */
    final void setEnabledProtocols(String [] protocols)
        throws IllegalArgumentException {

	// first validate the protocol names
        StringBuffer sb = new StringBuffer();
        // Stays at the default mode when no accepted name is processed.
        int convertedMode = modeDefault;

        // A null array is rejected outright, whereas a null element fails with
        // NullPointerException at the equals call below.
        if (protocols == null)
        	throw new IllegalArgumentException(decodeXor(""));
        
        // All names are validated before any flag changes, so a single unknown name throws with
        // that name as its message and leaves the configuration untouched.
        for (int i = 0; i < protocols.length; i++) {
        	for (int j = 0; j < this.protocolNames.length; j++) {
                if (protocols[i].equals(this.protocolNames[j])) {
                    sb.append(protocols[i]);
                    sb.append(" ");
                    break;
                }
                // Reached only when the last candidate has also failed to match, meaning the name
                // matches no entry.
                if (j == this.protocolNames.length - 1)
                    throw new IllegalArgumentException(protocols[i]);
            }
        }

        // track which ones we are turning on
        StringTokenizer st = new StringTokenizer(sb.toString());

        // Each accepted name is applied in turn, and every applyMode call overwrites all three
        // flags, so the last name in the array wins. For example, a TLS-only name followed by an
        // SSL-3-only name leaves only SSL 3 enabled.
        synchronized (this) {
            while (st.hasMoreTokens()) {
                String mode = st.nextToken();
                // There is no break, so if a name appeared twice in protocolNames the mode at the
                // later index would be used.
                for (int i = 0; i < protocolNames.length; i++) {
                    if (mode.equals(protocolNames[i]))
                        convertedMode = modeValues[i];
                }
                applyMode(convertedMode);
            }
        }
    }

    /**
     * Sets whether client authentication is required on the 
     * SSLSockets (in server mode only) created from this
     * SSLSocketFactory.
     */
    public void setClientAuthRequired(boolean enabled) {
        // Passing false resets the mode to none even if a request was set earlier, and the
        // superclass flag clientAuthRequested mirrors whether the mode is nonzero.
        clientAuthMode = (enabled ? (byte) 2 : (byte) 0); // 2 = required
        if (clientAuthMode == 0) clientAuthRequested = false;
        else clientAuthRequested = true;
    }

    /**
     * Checks whether client authentication is required on the
     * SSLSockets (in server mode only) created from this socket
     * factory.
     */
    public boolean isClientAuthRequired() {
        // Returns true only for mode 2, so it is false after setClientAuthWanted(true).
        return clientAuthMode == 2;
    }

    /**
     * Sets whether client authentication should be requested
     * on the SSLSockets (in server mode only) created from this
     * SSLSocketFactory.
     */
    public void setClientAuthWanted(boolean enabled) {
        // Passing true replaces a required setting with wanted, and passing false clears either
        // setting.
        clientAuthMode = (enabled ? (byte) 1 : (byte) 0); // 1 = wanted
        if (clientAuthMode == 0) clientAuthRequested = false;
        else clientAuthRequested = true;
    }

    /**
     * Checks whether client authentication is desired on the
     * SSLSockets (in server mode only) created from this socket
     * factory.
     */
    public boolean isClientAuthWanted() {
        // Returns true only for mode 1.
        return clientAuthMode == 1;
    }

    /**
     * Initializes this context with the given key managers and
     * trust managers.
     */
    final void initManagers(KeyManager[] keyManagers, 
                            TrustManager[] trustManagers, 
                            SecureRandom secureRandom) 
        throws KeyManagementException 
    {
    	// Both fields are assigned before validation, so if a later entry throws, the fields and
    	// any stores already added stay as they are.
    	this.keyManagers = keyManagers;
    	this.trustManagers = trustManagers;
        // A null array skips the loop, null entries are ignored, and every other entry is
        // registered once through addStore.
        for (int i=0; keyManagers != null && i < keyManagers.length; i++) {
            if (keyManagers[i] != null) {
            	// Key managers built over a KeyStore hand their store to the stack directly, with
            	// no adapter.
            	if (keyManagers[i] instanceof KeyStoreKeyManager) {
                    addStore(((KeyStoreKeyManager) keyManagers[i]).sslStore);
            	} 
            	else if (keyManagers[i] instanceof com.ibm.net.ssl.KeyManagerWrapper) {
            		com.ibm.net.ssl.KeyManagerWrapper wrapper = (com.ibm.net.ssl.KeyManagerWrapper) keyManagers[i];
            		Object obj = wrapper.getImplementation();
            		
            		if (obj instanceof com.ibm.net.ssl.KeyManagerHolder) {
            			Object delegate = ((com.ibm.net.ssl.KeyManagerHolder) obj).getDelegate();
            			if (delegate instanceof KeyStoreKeyManager) 
                            addStore(((KeyStoreKeyManager) delegate).sslStore);
            			else
            				addStore(new KeyTrustDelegate((X509KeyManager) keyManagers[i], null, secureRandom));
            		}
            		
            		// check if it is com.ibm.net.ssl.X509KeyManager
            		else if (obj instanceof com.ibm.net.ssl.X509KeyManager)
            			addStore(new KeyTrustDelegate((X509KeyManager) keyManagers[i], null, secureRandom));
            		else
            			throw new KeyManagementException();
            	}
            	else if (keyManagers[i] instanceof X509KeyManager)
            		addStore(new KeyTrustDelegate((X509KeyManager) keyManagers[i], null, secureRandom));
            	else
            		throw new KeyManagementException();
            }
        }
        // The trust side mirrors the key side: a KeyStore-backed store is used directly, other
        // X509 trust managers go through an adapter, and any other type throws.
        for (int i=0; trustManagers != null && i < trustManagers.length; i++) {
            if (trustManagers[i] != null) {
            	if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    addStore(((KeyStoreTrustManager) trustManagers[i]).certStore);
            	} 
            	else if (trustManagers[i] instanceof com.ibm.net.ssl.TrustManagerWrapper) {
            		com.ibm.net.ssl.TrustManagerWrapper wrapper = (com.ibm.net.ssl.TrustManagerWrapper) trustManagers[i];
            		Object obj = wrapper.getImplementation();
            		
            		if (obj instanceof com.ibm.net.ssl.TrustManagerHolder) {
            			Object delegate = ((com.ibm.net.ssl.TrustManagerHolder) obj).getDelegate();
            			if (delegate instanceof KeyStoreTrustManager) 
                            addStore(((KeyStoreTrustManager) delegate).certStore);
            			else
            				addStore(new KeyTrustDelegate(null, (X509TrustManager) trustManagers[i], secureRandom));
            		}
            		else if (obj instanceof com.ibm.net.ssl.X509TrustManager)
            			addStore(new KeyTrustDelegate( null, (X509TrustManager) trustManagers[i], secureRandom));
            		else 
            			throw new KeyManagementException();
            	}
            	else if (trustManagers[i] instanceof X509TrustManager)
            		addStore(new KeyTrustDelegate( null, (X509TrustManager) trustManagers[i], secureRandom));
            	else
            		throw new KeyManagementException();
            }
        }
    }            
    
    /**
     * The peer must be a SecureSocket, otherwise a ClassCastException is thrown. As a side effect
     * this records the auth type that the later verification calls pass to the trust managers.
     */
    protected boolean allowsSessionCreation(Object peer, com.ibm.sslite.SessionInfo session) {
        if (trace) {
            System.out.println(decodeXor("") + peer + "");
        }
        authType = mapCipherSuite(session.getCipherSuite());
        // The socket's own enableSessionCreation flag decides whether a new session may be
        // created.
        return ((SecureSocket) peer).enableSessionCreation;
    }



    protected boolean handshakeFinished(Object peer, com.ibm.sslite.SessionInfo session, byte[] sessionId) {
        if (trace) {
            System.out.println(decodeXor("") + peer + "");
        }
        // The socket decides how the handshake completes, and its answer is returned to the stack
        // unchanged.
        return ((SecureSocket) peer).handshakeFinished(session);
    }



    /**
     * Returns true only in server mode with client authentication wanted, so required and none
     * both return false.
     */
    protected boolean allowsAnonymousClient(Object peer) {
        if (trace) { 
            System.out.println(decodeXor("") + peer + "");
        }

        // in client mode we only support known servers, so we will
        // not allow anonymous servers.
        if (((SecureSocket) peer).useClientMode) {
            if (trace) System.out.println(decodeXor(""));
            return false;
        }
        // server mode: depends on the client authentication mode
        else if (clientAuthMode == 1)
            return true;
        else
            return false;
    }


    /**
     * In client mode each trust manager checks the chain as a server chain, and in server mode as
     * a client chain. The first manager that throws no CertificateException makes this return
     * true; with no managers, or none accepting, the result is false.
     */
    protected boolean verifyPeerCertificatesRequired(Object peer, ChainedCertificate chain) {
        if (trace) {
            System.out.println(decodeXor("") + peer + "");
        }
        
        // certs is null for a null chain, and this null array is passed to the trust managers as
        // it is.
        java.security.cert.X509Certificate[] certs = toSecurityCertificates(chain);
        
        // client mode - verify the chain as a server chain
        if (((SecureSocket) peer).useClientMode) {
            for (int i=0; trustManagers != null && i < trustManagers.length; i++){
            	if (trustManagers[i] instanceof KeyStoreTrustManager){
                    // A CertificateException from one manager is swallowed so the next manager
                    // gets a chance; other exceptions propagate to the stack.
                    try
                    {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(certs,authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
            	}
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(certs,authType);                    	
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
            }
        }
        // server mode - verify the chain as a client chain
        else {
            // check chain against stores in TrustManagers list
            for (int i=0; trustManagers != null && i < trustManagers.length; i++){
            	if (trustManagers[i] instanceof KeyStoreTrustManager){
                    try
                    {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
            }
        }
        return false;
    }


    /**
     * Same checks as verifyPeerCertificatesRequired, except that in server mode with client
     * authentication wanted the chain is accepted before any trust manager is asked.
     */
    protected boolean verifyPeerCertificates(Object peer, ChainedCertificate chain) {
        if (trace) {
            System.out.println(decodeXor("") + peer + "");
        }
        // The chain is converted before the mode check, so conversion cost is paid even when
        // wanted mode accepts without checking.
        java.security.cert.X509Certificate[] certs = toSecurityCertificates(chain);
        // client mode - verify the chain as a server chain
        if (((SecureSocket) peer).useClientMode) {
            for (int i=0; trustManagers != null && i < trustManagers.length; i++){
            	if (trustManagers[i] instanceof KeyStoreTrustManager){
                    try
                    {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(certs,authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
            	}
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(certs,authType);                    	
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
            }
        }
        // server mode - verify the chain as a client chain
        else {
            // accepted without checking in client auth mode 1
            if (clientAuthMode == 1)
                return true;

            // check chain against stores in TrustManagers list
            for (int i=0; trustManagers != null && i < trustManagers.length; i++){
            	if (trustManagers[i] instanceof KeyStoreTrustManager){
                    try
                    {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
			}
			// Server mode with required or no client authentication rejects a chain that no trust
			// manager accepted.
			return false;
		}		
        return false;		
    }


    /**
     * Runs the same trust-manager checks as verifyPeerCertificatesRequired, including in server
     * mode with client authentication wanted.
     */
    protected boolean verifyPeerCertificatesWithError(Object peer, ChainedCertificate chain, ChainedCertificate rejectedCerts, SslException error) {
        if (trace) {
            System.out.println(decodeXor("") + peer +
                                               "");
        }
        
        java.security.cert.X509Certificate[] certs = toSecurityCertificates(chain);
        // client mode - verify the chain as a server chain
        if (((SecureSocket) peer).useClientMode) {
            for (int i=0; trustManagers != null && i < trustManagers.length; i++){
            	if (trustManagers[i] instanceof KeyStoreTrustManager){
                    try
                    {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(certs,authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
            	}
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(certs,authType);                    	
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
            }
        }
        // server mode - verify the chain as a client chain
        else {
            // check chain against stores in TrustManagers list
            for (int i=0; trustManagers != null && i < trustManagers.length; i++){
            	if (trustManagers[i] instanceof KeyStoreTrustManager){
                    try
                    {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e)
                    {}
                }
            }
        }
        return false;                            
    }

    /**
     * Unlike toCertificateArray, this uses one factory for the whole chain and, on failure,
     * returns the partly filled array instead of null. For example, if the second of three entries
     * fails, the result is the first certificate followed by two nulls; if the factory cannot be
     * created, all entries are null.
     */
    private java.security.cert.X509Certificate[] toSecurityCertificates(ChainedCertificate chain) {

        java.security.cert.X509Certificate[] certs = null;
        if (chain != null) {
            // count the certificates in the chain
            int len = 1;
            ChainedCertificate i = chain;
            ChainedCertificate i2;
            // The same self-link stop as in toX509Certificates keeps a looping chain from hanging
            // the count.
            while (((i2 = i.next()) != null) && (i != i2)) {
                i = i2;
                len++;
            }
            certs = new java.security.cert.X509Certificate[len];
            try {
                CertificateFactory cf = CertificateFactory.getInstance(decodeXor(""));
                for (int j = 0; j < len; j++) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(chain.getEncoded());
                    certs[j] = (java.security.cert.X509Certificate) cf.generateCertificate(bais);
                    chain = chain.next();
                }
                return certs;
            }
            catch (Exception e) {
                if (trace) e.printStackTrace();
            }
        }
        return certs;
    }    
    
    /**
     * Tests the cipher suite name for four substrings in a fixed order and returns the auth type
     * paired with the first match. A name matching none gets the fallback value, which is logged
     * when tracing; a null name throws NullPointerException.
     */
    private String mapCipherSuite(String cipherSuite) {
     
        // the first match in this order decides the auth type
        String authType;
        if (cipherSuite.indexOf(decodeXor("")) != -1)
            authType = decodeXor("");
        else if (cipherSuite.indexOf(decodeXor("")) != -1) 
            authType = decodeXor("");
        else if (cipherSuite.indexOf(decodeXor("")) != -1)
            authType = decodeXor("");
        else if (cipherSuite.indexOf(decodeXor("")) != -1)
            authType = decodeXor("");
        else {
            if (trace)
                System.out.println(decodeXor("") +
                                   cipherSuite);
            authType = decodeXor("");
        }
        return authType;
    }



    /**
     *  Translate from the various modes to the internal configuration
     *  bits of the protocol stack
     */
    private void applyMode( int mode) {

        // Every case sets all three flags, so a mode fully replaces the previous selection; an
        // unknown value matches no case and changes nothing.
        switch (mode) {
            case modeDefault:
                ssl3Enabled = true;
                tls1Enabled = true;
                ssl2Enabled = false;
                break;

            case modeSsl3Only:
                ssl3Enabled = true;
                tls1Enabled = false;
                ssl2Enabled = false;
                break;

            case modeTlsOnly:
                ssl3Enabled = false;
                tls1Enabled = true;
                ssl2Enabled = false;
                break;

            case modeSsl2Only:
                ssl3Enabled = false;
                tls1Enabled = false;
                ssl2Enabled = true;
                break;

            case modeMixed:
                ssl3Enabled = true;
                tls1Enabled = true;
                ssl2Enabled = true;
                break;
        }
    }

    // XOR-decodes an obfuscated string constant with a five character key
    private static String decodeXor(String enc) {
        // Works on a copy of the characters and returns a new string of the same length.
        char [] one = enc.toCharArray();
        // This is always true, so the bounds check runs before the first character is touched.
        boolean cond = one.length >= 0;
        int i = 0;
        while(true) {
            if (cond) {
                if (i >= one.length)
                    return new String(one);
                cond = false;
            }
            // Each character is XORed with one of five fixed values chosen by its index modulo 5,
            // so index 5 reuses the value for index 0.
            one[i] = (char) (one[i] ^ (i%5 == 1 ? 48 : i%5 == 2 ? 23 : i%5 == 3 ? 20 : i%5 == 0 ? 121 : 108));
            i++;
            // Resetting the flag makes the bounds check run again before the next character, which
            // ends the loop once every index has been processed.
            cond = true;
        }
    }

}
