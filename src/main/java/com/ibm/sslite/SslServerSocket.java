package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
*   A <tt>SslServerSocket</tt> listens for and accepts incoming connections
*   and wraps each of them in a secure {@link SslSocket SslSocket} that uses
*   the {@link SslParams SslParams} and correlator given at creation.
* 
* @see     SslParams
*/
public class SslServerSocket extends ServerSocket
{
    /**
    *   Stored parameters for connections created by this server socket.
    */
    private SslParams params;
    /**
    *   User correlator for connections created by this server socket.
    */
    private Object tag;

    /**
    *   Creates a secure server socket bound to the specified port.
    *   Secure connections created by this server socket will use
    *   the given parameters.
    */
    public SslServerSocket(int port, SslParams params, Object correlator)
    throws IOException
    {
        super(port);
        this.params = params;
        this.tag = correlator;
    }

    /**
    *   Creates a secure server socket, bound to the specified port.
    */
    public SslServerSocket(int port, int backlog, InetAddress bindAddr,
                                SslParams params, Object correlator)
    throws IOException
    {
        super(port, backlog, bindAddr);
        this.params = params;
        this.tag = correlator;
    }
    /**
    *   Creates a secure server socket, bound to the specified port.
    */
    public SslServerSocket(int port, int backlog, SslParams params,
                                                 Object correlator)
    throws IOException
    {
        super(port, backlog);
        this.params = params;
        this.tag = correlator;
    }

    /**
    *   Listens for a connection to be made to this socket and accepts it.
    *   The method blocks until a connection is made.
    */
    public Socket accept() throws IOException
    {
        return new SslSocket(super.accept(), false, params, true, tag);
    }

    /**
    *   Returns the SslParams object that was used when
    *   this <tt>SslServerSocket</tt> was created.
    */
    public SslParams getParams()
    {
        return params;
    }

    /**
    *   Returns the correlator object that was specified when
    *   this <tt>SslServerSocket</tt> was created. Connections created by the <tt>SslServerSocket</tt>
    *   will inherit this correlator.
    */
    public Object getTag()
    {
        return tag;
    }

    public String toString()
    {
        return
            new StringBuffer(unscramble(""))
            .append(super.toString())
            .append("")
            .toString();
    }

    private static String unscramble(String source) {
        char[] cs = source.toCharArray();
        int k = 0;
        // XOR each character with a key that repeats every five characters
        while (k < cs.length) {
            int key;
            switch (k % 5) {
                case 0 : key = 1; break;
                case 1 : key = 'z'; break;
                case 2 : key = 'T'; break;
                case 3 : key = 26; break;
                default: key = 't'; break;
            }
            cs[k] = (char)(cs[k] ^ key);
            k++;
        }
        return new String(cs);
    }
}
