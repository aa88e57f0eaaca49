package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A reference to a secure socket that acts as a server listening for requests 
 * from a SSL client.
 *
 */
public final class SecureServerSocket extends SSLServerSocket {
    /** The configuration of this SSL socket */
    private JsseSslContext params;
    /** True if accepted sockets operate in client mode. */
    private boolean useClientMode;
    /** True if accepted sockets are allowed to create sessions. */
    private boolean enableSessionCreation = true;


    /**
     * Constructs an SSL server socket with a port number. A port number of 0 will 
     * cause a port number to be automatically allocated.
     */
    SecureServerSocket(int port, int backlog, JsseSslContext params) throws IOException {
        super(port, backlog);
        this.params = params;
    }


    /**
     * Constructs an SSL server socket with a port number and a specified local address.
     */
    SecureServerSocket(int port, int backlog, InetAddress address, JsseSslContext params) throws IOException {
        super(port, backlog, address);
        this.params = params;
    }


    /**
     * Listens for a connection to be made to this socket and accepts it.
     */
    public Socket accept() throws IOException {
        return new SecureSocket(super.accept(), params, useClientMode, enableSessionCreation);
    }


    /**
     * Returns the names of the cipher suites which are currently enabled for use by this socket.
     */
    public String[] getEnabledCipherSuites() {
        return params.getEnabledCipherSuites();
    }


    /**
     * Sets the cipher suites to be enabled for use by this socket.
     */
    public void setEnabledCipherSuites(String[] suites) {
        params.setEnabledCipherSuites(suites);
    }


    /**
     * Returns the names of the cipher suites which could be enabled for use by this socket.
     */
    public String[] getSupportedCipherSuites() {
        return params.getSupportedCipherSuites();
    }


    /**
     * Returns the names of the protocol versions which are currently supported by this socket.
     */
    public String[] getSupportedProtocols() {
        return params.getEnabledProtocols();
    }


    /**
     * Returns the protocol versions which are enabled for use by this socket.
     */
    public String[] getEnabledProtocols() {
        return params.getEnabledProtocols();
    }


    /**
     * Sets which protocol versions are enabled for use with this socket.
     */
    public void setEnabledProtocols(String[] protocols) {
        params.setEnabledProtocols(protocols); 
    }


    /**
     * Configures this socket to require client authentication.
     */
    @Override
    public void setNeedClientAuth(boolean needAuth) {
        params.setClientAuthRequired(needAuth);
    }


    /**
     * Returns true if this socket will require client authentication.
     */
    @Override
    public boolean getNeedClientAuth() {
        return params.isClientAuthRequired(); 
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
     * Sets whether this server socket should configure connections to be in client or server 
     * mode with respect to the typical SSL handshaking.
     */
    @Override
    public void setUseClientMode(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }


    /**
     * Returns true if accepted connections will be in the role of the SSL client.
     */
    @Override
    public boolean getUseClientMode() {
        return useClientMode;
    }


    /**
     * Controls whether new connections may cause creation of new SSL sessions.
     */
    @Override
    public void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }


    /**
     * Returns true if new connections may cause creation of new SSL sessions.
     */
    @Override
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

}
