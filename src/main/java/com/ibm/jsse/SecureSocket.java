package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSL socket layered over a plain socket.
 *
 */

final class SecureSocket extends SSLSocket {
    /** Descriptive strings for the SSL/TLS alert values, indexed by alert value minus one. */
    static final String alertMessages[] = {
        // 0-9
        null, null, null, null, null, null, null, null, null, decodeText(""),
        // 10-19
        null, null, null, null, null, null, null, null, null, decodeText(""),
        // 20-29
        decodeText(""), decodeText(""), null, null, null, null, null, null, null, decodeText(""),
        // 30-39
        null, null, null, null, null, null, null, null, null, decodeText(""),
        // 40-49
        decodeText(""), decodeText(""), decodeText(""), decodeText(""), decodeText(""),
        decodeText(""), decodeText(""), decodeText(""), decodeText(""), decodeText(""),
        // 50-59
        decodeText(""), null, null, null, null, null, null, null, null, decodeText(""),
        // 60-69
        null, null, null, null, null, null, null, null, null, decodeText(""),
        // 70-79
        decodeText(""), null, null, null, null, null, null, null, null, decodeText(""),
        // 80-89
        null, null, null, null, null, null, null, null, null, decodeText("")
    };

    com.ibm.sslite.SslSocket engine;
    Socket socket;
    private JsseSslContext params;
    private SocketInputStream inputStream;
    private SocketOutputStream outputStream;
    private java.util.Vector handshakeListeners;
    boolean useClientMode = true;
    boolean enableSessionCreation = true;
    boolean ownsSocket = true;
    SessionImpl session;

    static final byte STATE_IDLE = 0;
    static final byte STATE_ACTIVE = 1;
    static final byte STATE_CLOSED = 2;
    private byte state;

    /**
     * Called when a handshake has finished: looks up the session for it and notifies the listeners.
     */
    boolean handshakeFinished(com.ibm.sslite.SslSession state) {
        if (session==null || session.connection != state)
            session = (useClientMode ? params.clientSessions : params.serverSessions).getOrCreateSession(state, params);
        if (handshakeListeners != null) {
            int count = handshakeListeners.size();
            if (count > 0) {
                HandshakeCompletedEvent evt = new HandshakeCompletedEvent(this, session);
                int i = 0;
                do {
                    ((HandshakeCompletedListener) handshakeListeners.elementAt(i)).handshakeCompleted(evt);
                } while (++i < count);
            }
        }
        return true;
    }


    /**
     * Is used by SecureServerSocket to create secure sockets.
     */
    SecureSocket(Socket socket, JsseSslContext params, boolean useClientMode, boolean enableSessionCreation) throws IOException {
        this.socket = socket;
        this.params = params;
        this.useClientMode = useClientMode;
        this.enableSessionCreation = enableSessionCreation;
    }


    /**
     * Layers SSL over an existing socket.
     */
    SecureSocket(Socket socket, String host, int port, JsseSslContext params, boolean closeSocket) throws IOException {
        this.socket = socket;
        this.params = params;
        this.ownsSocket = closeSocket;
    }

    
    /**
     * Creates a secure socket and connects it to the specified hostname on the specified port.
     */
    SecureSocket(String host, int port, JsseSslContext params) throws IOException, UnknownHostException {
        socket = new Socket(host, port);
        this.params = params;
    }


    /**
     * Creates a secure socket and connects it to the specified IP address on the specified port.
     */
    SecureSocket(InetAddress address, int port, JsseSslContext params) throws IOException, UnknownHostException {
        socket = new Socket(address, port);
        this.params = params;
    }


    /**
     * Creates a secure socket and connects it to the specified hostname on the specified port.
     */
    SecureSocket(String host, int port, InetAddress address, int localPort, JsseSslContext params) throws IOException, UnknownHostException {
        socket = new Socket(host, port, address, localPort);
        this.params = params;
    }


    /**
     * Creates a secure socket and connects it to the specified IP address on the specified port.
     */
    SecureSocket(InetAddress address, int port, InetAddress localAddress, int localPort, JsseSslContext params) throws IOException, UnknownHostException {
        socket = new Socket(address, port, localAddress, localPort);
        this.params = params;
    }


    /**
     * Creates a secure socket without an underlying connection.
     */
    SecureSocket(JsseSslContext params) {
        this.params = params;
    }


    /**
     * Creates the SSL engine on first use, mapping engine failures to SSL exceptions.
     */
    synchronized void initEngine() throws IOException {
        if (engine == null) {
            try {
                engine = new com.ibm.sslite.SslSocket(socket, !ownsSocket, params, !useClientMode, this);
            } catch (com.ibm.sslite.SslException e) {
                if (e.reason == 1 || e.reason == 2)
                    throw new SSLHandshakeException(e.alert >= 1 && e.alert <= alertMessages.length ? alertMessages[e.alert - 1] : decodeText(""));
                if (e.reason == 4)
                    throw new SSLProtocolException(decodeText(""));
                throw new SSLProtocolException(decodeText(""));
            }
        }
    }


    /**
     * Closes this SSL socket.
     */
    @Override
    public synchronized void close() throws IOException {
        if (engine != null)
            engine.close();
        else {
            if (ownsSocket)
                socket.close();
        }
    }


    /**
     * Returns the names of the cipher suites which could be enabled for use on this connection.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return params.getSupportedCipherSuites();
    }


    /**
     * Returns the names of the cipher suites which are currently enabled for use by this socket.
     */
    @Override
    public String[] getEnabledCipherSuites() {
        return params.getEnabledCipherSuites();
    }


    /**
     * Sets the cipher suites to be enabled for use by this socket.
     */
    @Override
    public void setEnabledCipherSuites(String[] enabledCipherSuites) {
        params.setEnabledCipherSuites(enabledCipherSuites);
    }


    /**
     * Returns the names of the protocol versions which are currently supported by this socket.
     */
    @Override
    public String[] getSupportedProtocols() {
        return params.getEnabledProtocols();
    }


    /**
     * Returns the protocol versions which are enabled for use by this socket.
     */
    @Override
    public String[] getEnabledProtocols() {
        return params.getEnabledProtocols();
    }


    /**
     * Sets which protocol versions are enabled for use with this socket.
     */
    @Override
    public void setEnabledProtocols(String[] protocols) {
        params.setEnabledProtocols(protocols);
    }


    /**
     * Configures this socket to indicate that it would like client authentication.
     */
    @Override
    public void setWantClientAuth(boolean wantAuth) {
        params.setClientAuthWanted(wantAuth);
    }


    /**
     * Returns true if client authentication is requested of clients when a connection is accepted.
     */
    @Override
    public boolean getWantClientAuth() {
        return params.isClientAuthWanted();
    }


    /**
     * Returns the current session for this SSL socket.
     */
    @Override
    public synchronized SSLSession getSession() {
        try {
            initEngine();
        } catch (IOException ex) {
        }
        return session;
    }


    /**
     * Adds a listener that is notified when an SSL handshake completes on this connection.
     */
    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (handshakeListeners == null)
            handshakeListeners = new java.util.Vector(1,2);
        handshakeListeners.addElement(listener);
    }


    /**
     * Removes a listener so it no longer receives handshake-completed 
     * notifications from this connection.
     */
    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (handshakeListeners == null)
            throw new IllegalArgumentException(decodeText(""));
        if (!handshakeListeners.removeElement(listener))
            throw new IllegalArgumentException(decodeText(""));
        if (handshakeListeners.isEmpty())
            handshakeListeners = null;
    }


    /**
     * Starts the SSL handshake, or passes the current configuration to an existing engine.
     */
    @Override
    public synchronized void startHandshake() throws IOException {
        if (engine == null)
            initEngine();
        else
            engine.applyParams(params);
    }


    /**
     * Controls whether this socket is in the "client mode" with respect to the SSL/TLS handshake.
     */
    @Override
    public synchronized void setUseClientMode(boolean useClientMode) {
        if (engine == null)
            this.useClientMode = useClientMode;
    }


     /**
      * Returns true if this socket is in the "client mode" with respect to the SSL/TLS handshake.
      */
     @Override
     public synchronized boolean getUseClientMode() {
         return useClientMode;
    }


     /**
      * Configures this socket to require client authentication.
      */
     @Override
     public synchronized void setNeedClientAuth(boolean needAuth) {
         params.setClientAuthRequired(needAuth);
    }


    /**
     * Returns true if this socket will require client authentication.
     */
    @Override
    public synchronized boolean getNeedClientAuth() {
        return params.isClientAuthRequired();
    }


    /**
     * Controls whether new connections may cause creation of new SSL sessions.
     */
    @Override
    public synchronized void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }


    /**
     * Returns true if new connections may cause creation of new SSL sessions.
     */
    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }


    /**
     * Returns a stream that can be used to decrypt data read from this socket.
     */
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        return inputStream == null ? (inputStream = new SocketInputStream(this)) : inputStream;
    }


    /**
     * Returns a stream that can be used to encrypt data sent to the peer.
     */
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        return outputStream == null ? (outputStream = new SocketOutputStream(this)) : outputStream;
    }


    /**
     * Sets the SO_TIMEOUT value for this socket.
     */
    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        if (engine != null)
            engine.setSoTimeout(timeout);
        else
            socket.setSoTimeout(timeout);
    }


    /**
     * Returns the SO_TIMEOUT value for this socket.
     */
    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return engine != null ? engine.getSoTimeout() : socket.getSoTimeout();
    }


    /**
     * Returns the value of the socket option TCP_NODELAY.
     */
    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }


    /**
     * Sets the value of the socket option TCP_NODELAY.
     */
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }


    /**
     * Sets the socket option SO_LINGER.
     */
    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }


    /**
     * Returns the setting for the socket option SO_LINGER.
     */
    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }


    /**
     * Returns the address on the remote side this socket is connected to.
     */
    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }


    /**
     * Returns the local address from which this socket is connected.
     */
    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }


    /**
     * Returns the remote port number to which this socket is connected.
     */
    @Override
    public int getPort() {
        return socket.getPort();
    }


    /**
     * Returns the local port number this socket is bound to.
     */
    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    
    /**
     * Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
     */
    private static String decodeText (String st){
        char[] chars = st.toCharArray();
        int n = chars.length;
        int i = 0;
        while (i < n) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }


}
