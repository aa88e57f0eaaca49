package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
*   A <tt>SslSocket</tt> is a TCP/IP socket connection that can carry
*   secure communication using the SSL protocol over an underlying socket.
*/
public class SslSocket extends Socket
{
    /**
    *   The flag value <tt>true</tt>.
    */
    public static final boolean FLAG_ON = true;
    /**
    *   The flag value <tt>false</tt>.
    */
    public static final boolean FLAG_OFF = false;
    /**
    *   A boolean flag that indicates whether this is the server side of the connection.
    */
    private boolean server;
    /**
    *   The underlying socket; this socket itself unless another socket was wrapped.
    */
    private Socket delegate;
    /**
    *   The SocketHandler object that carries out the connection's protocol work.
    *
    *   @see SocketHandler
    */
    private SocketHandler handler;
    /**
    *   The last socket timeout value that was set.
    *   
    */
    int savedTimeout;
    /**
    *   Taken from the connection parameters; its inverse is passed to the handler.
    *   
    */
    private boolean requireAuth;
    /**
    *   The original socket timeout value.
    *   
    */
    int originalTimeout;
    /**
    *   The object used to correlate this socket connection.
    *   
    */
    Object correlator;

    /**
    *   The internal initializer for a new secure socket.
    *
    *   @param socket   The underlying socket.
    *   @param keepSocket   Keep the underlying socket open when the connection ends; passed on to the socket handler.
    *   @param params   The set of SSL parameters for this connection; must not be null.
    *   @param server   <tt>true</tt> if this is the server side of the connection.
    *   @param peerPort  The remote port; passed on to the handler of a client connection.
    *   @param correlator        The user's correlation object. May be null.
    */
    private void initialize(Socket socket, boolean keepSocket, SslParams params, boolean
                                    server, int peerPort, Object correlator) throws IOException, KeystoreFormatException {
        if (params == null) throw new KeystoreFormatException(1);
        this.server = server;
        delegate = socket;
        this.correlator = correlator;
        requireAuth = params.requireAuth;
        originalTimeout = getSoTimeout();
        setSoTimeout(500);
        savedTimeout = originalTimeout;
        handler = !server ?
            new TimedSocketHandler(this, keepSocket, params, peerPort, requireAuth ? FLAG_OFF : FLAG_ON) :
            new PlainSocketHandler(this, keepSocket, params, requireAuth ? FLAG_OFF : FLAG_ON);
    }

    /**
    *   Restores the socket timeout to its original value when the argument
    *   is <tt>true</tt>, otherwise closes the underlying socket.
    */
    final void restoreOrClose(boolean keepSocket) throws IOException
    {
        if (keepSocket) {
            setSoTimeout(originalTimeout);
        } else {
            if (this == delegate)
                super.close();
            else
                delegate.close();
        }
    }

    /**
    *   Gets the underlying socket's raw OutputStream.
    *
    */
    final OutputStream rawOutputStream() throws IOException
    {
        if (this == delegate)
            return super.getOutputStream();
        else
            return delegate.getOutputStream();
    }

    /**
    *   Gets the underlying socket's InputStream.
    *
    */
    final InputStream rawInputStream() throws IOException
    {
        if (this == delegate)
            return super.getInputStream();
        else
            return delegate.getInputStream();
    }

    /**
    *   Creates a stream socket and connects it to the specified host on 
    *   the given port. 
    *        <br>This entry point is equivalent to the default socket entry
    *        point but with three additional arguments at the end as follows:
    *        <dl>
    *        <dd><tt>params</tt> - the <tt>SslParams</tt> object for this connection.
    *        <dd><tt>server</tt> - <code>true</code> if this is the server side of the connection, <code>false</code> if it is the client.
    *        <dd><tt>correlator</tt> - a correlator object supplied by the user of the connection. May be null.
    *        </dl>
    */
    public SslSocket(String host, int port, SslParams params, boolean server, Object correlator)
    throws UnknownHostException, IOException, SslException
    {
        super(host, port);
        initialize(this, false, params, server, port, correlator);
    }

   /**
    *   Creates a stream socket and connects it to the specified address on 
    *   the given port. 
    *
    *   @see SslSocket#SslSocket(java.lang.String, int, com.ibm.sslite.SslParams, boolean, java.lang.Object)
    */
    public SslSocket(InetAddress address, int port, SslParams params, boolean server, Object correlator)
    throws IOException, UnknownHostException, SslException
    {
        super(address, port);
        initialize(this, false, params, server, port, correlator);
    }

    /**
    *   Creates a socket and connects it to the specified address on 
    *   the specified port. It also binds the socket to the local address
    *   and port provided.
    *
    *   @see SslSocket#SslSocket(java.lang.String, int, com.ibm.sslite.SslParams, boolean, java.lang.Object)
    */
    public SslSocket(String address, int port,
                        InetAddress localAddr, int localPort, SslParams params, boolean server, Object correlator)
    throws IOException, UnknownHostException, SslException
    {
        super(address, port, localAddr, localPort);
        initialize(this, false, params, server, port, correlator);
    }

    /**
    *   Creates a socket and connects it to the specified address on 
    *   the specified port. It also binds the socket to the local address
    *   and port provided.
    *
    *   @see SslSocket#SslSocket(java.net.InetAddress, int, com.ibm.sslite.SslParams, boolean, java.lang.Object)
    */
    public SslSocket(InetAddress address, int port,
                        InetAddress localAddr, int localPort, SslParams params, boolean server, Object correlator)
    throws IOException, UnknownHostException, SslException
    {
        super(address, port, localAddr, localPort);
        initialize(this, false, params, server, port, correlator);
    }

    /**
    *   Creates a socket instance from an ordinary socket object,
    *   for example the object returned by ServerSocket's accept() method.
    *
    *   @see SslSocket#SslSocket(java.lang.String, int, com.ibm.sslite.SslParams, boolean, java.lang.Object)
    */
    public SslSocket(Socket toUpgrade, boolean keepSocket, SslParams params, boolean server, Object correlator)
    throws IOException, SslException
    {
        initialize(toUpgrade, keepSocket, params, server, toUpgrade.getPort(), correlator);
    }


    /**
    *   Overrides this connection's SSL parameters with others supplied by the user.
    */
    public void applyParams(SslParams p) throws IOException
    {
        if (p == null) throw new KeystoreFormatException(1);
        handler.connection.apply(p);
    }

    /**
    *   Closes the underlying socket when the handler is in state 4,
    *   otherwise lets the handler close the connection.
    */
    public void close() throws IOException
    {
        if (handler.state == 4)
            if (delegate == this)
                super.close();
            else
                delegate.close();
        else
            handler.closeConnection();
    }

    /**
    *   Returns an OutputStream for this socket.
    */
    public OutputStream getOutputStream() throws IOException
    {
        return handler.getOutputStream();
    }

    /**
    *   Returns an InputStream for this socket.
    */
    public InputStream getInputStream() throws IOException
    {
        return handler.getInputStream();
    }

    /**
    *   Tests if this socket is the server side of its connection.
    *
    *   @return  true if this socket is the server side, false otherwise.
    */
    public boolean isSecure()
    {
        return server;
    }

    /**
    *   Returns the address of the endpoint this socket is connected to.
    */
    public InetAddress getInetAddress()
    {
        if (this == delegate)
            return super.getInetAddress();
        return delegate.getInetAddress();
    }

    /**
    *   Gets the local address to which this socket is bound.
    */
    public InetAddress getLocalAddress()
    {
        if (this == delegate)
            return super.getLocalAddress();
        return delegate.getLocalAddress();
    }

    /**
    *   Returns the remote port to which this socket is connected.
    */
    public int getPort()
    {
        if (this == delegate)
            return super.getPort();
        return delegate.getPort();
    }

    /**
    *   Returns the local port to which this socket is bound.
    */
    public int getLocalPort()
    {
        if (this == delegate)
            return super.getLocalPort();
        return delegate.getLocalPort();
    }


    /**
    *   Sets the SO_TIMEOUT value of the underlying socket and remembers it.
    *
    *   @param timeout   The timeout in milliseconds.
    *
    *   @throws SocketException if there is an error in the underlying protocol.
    */
    public synchronized void setSoTimeout(int timeout) throws SocketException
    {
        if (this == delegate)
            super.setSoTimeout(timeout);
        else
            delegate.setSoTimeout(timeout);
        savedTimeout = timeout;
    }

    /**
    *   Returns the current SO_TIMEOUT for this socket.
    *   See {@link #setSoTimeout(int) setSoTimeout} for a description of this value.
    */
    public synchronized int getSoTimeout() throws SocketException
    {
        if (this == delegate)
            return super.getSoTimeout();
        return delegate.getSoTimeout();
    }

    /**
    *   Enables/disables SO_LINGER with the specified linger time
    *   on the underlying socket.
    *
    *   @throws SocketException - if there is an error in the underlying protocol.
    */
    public void setSoLinger(boolean on, int linger) throws SocketException
    {
        if (this == delegate)
            super.setSoLinger(on, linger);
        else
            delegate.setSoLinger(on, linger);
    }

    /**
    *   Returns the SO_LINGER setting for this socket.
    */
    public int getSoLinger() throws SocketException
    {
        if (this == delegate)
            return super.getSoLinger();
        return delegate.getSoLinger();
    }

    /**
    *   Enables/disables TCP_NODELAY.
    */
    public void setTcpNoDelay(boolean on) throws SocketException
    {
        if (this == delegate)
            super.setTcpNoDelay(on);
        else
            delegate.setTcpNoDelay(on);
    }

    /**
    *   Returns the TCP_NODELAY setting for this socket.
    */
    public boolean getTcpNoDelay() throws SocketException
    {
        if (this == delegate)
            return super.getTcpNoDelay();
        return delegate.getTcpNoDelay();
    }

    /**
    *   Returns the string representation of this socket.
    */
    public String toString()
    {
        return
            new StringBuffer(unscramble(""))
            .append((this == delegate) ? super.toString() : delegate.toString())
            .append("")
            .toString();
    }

    /**
    *   Returns the session of this socket's connection.
    *
    *   @see SslSession
    */
    public SslSession getSession()
    {
        return handler.getSession();
    }

    /**
    *   Returns the name of the protocol in use.
    */
    public String getProtocol()
    {
        return (handler.state == 4) ?
            unscramble("") :
            SslParams.protocolName(handler.getSession().protocol);
    }

    /**
    *   Returns the product label.
    */
    public String getLabel()
    {
        return unscramble("");
    }

    /**
    *   Returns the certificate chain sent by this endpoint.
    *   <p>Do not modify the certificates present in the certificate
    *   chain.
    */
    public CertChainLink getAppOutput()
    {
        return handler.getSession().localCerts;
    }

    /**
    *   Returns the certificate chain received from the other endpoint,
    *   or <code>null</code> when the handler is in state 4.
    *   <p>Do not modify the certificates present in the certificate
    *   chain.
    */
    public CertChainLink getAppInput()
    {
        return (handler.state == 4) ?
            null :
            handler.getSession().peerCerts;
    }

    /**
    *   Returns the correlator object provided by the using application 
    *   when this socket was created.
    */
    public Object getCorrelator()
    {
        return correlator;
    }

    private static String unscramble(String source) {
        char[] cs = source.toCharArray();
        int k = 0;
        // XOR each character with a key that repeats every five characters
        while (k < cs.length) {
            int key;
            switch (k % 5) {
                case 0 : key = 95; break;
                case 1 : key = 51; break;
                case 2 : key = 100; break;
                case 3 : key = 51; break;
                default: key = 48; break;
            }
            cs[k] = (char)(cs[k] ^ key);
            k++;
        }
        return new String(cs);
    }
}
