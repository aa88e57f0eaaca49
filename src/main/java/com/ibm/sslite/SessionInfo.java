package com.ibm.sslite;

/**
*   The session of a connection as the engine hands it to the hooks of
*   its {@link SslParams SslParams}.
*/
public class SessionInfo extends SslSession
{
}
