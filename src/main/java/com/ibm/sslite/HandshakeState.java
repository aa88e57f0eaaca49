package com.ibm.sslite;

/**
*   The state of a handshake in progress.
*/
class HandshakeState
{
}
