package com.ibm.sslite;

/**
*   A certificate in a chain: its encoding and the certificate that issued it.
*/
public interface ChainedCertificate
{
    /**
    *   Returns the next certificate of the chain (the issuer), or null at its end.
    */
    public ChainedCertificate next();

    /**
    *   Returns the DER encoding of this certificate.
    */
    public byte[] getEncoded();
}
