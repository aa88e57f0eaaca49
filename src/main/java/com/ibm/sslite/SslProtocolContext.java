package com.ibm.sslite;

import java.util.StringTokenizer;

/**
*   Connection parameters that an application sets up: cipher suites by
*   name, the session timeout, and the stores of keys and certificates.
*/
public class SslProtocolContext extends SslParams
{
    public SslProtocolContext()
    {
    }

    /**
    *   Returns the names of all the cipher suites the engine speaks.
    */
    public String[] listSupportedCipherSuites()
    {
        return SUITES.clone();
    }

    /**
    *   Returns the names of the enabled cipher suites.
    */
    public String[] getEnabledCipherSuites()
    {
        String[] names = new String[suites.length];
        for (int i = 0; i < names.length; i++)
            names[i] = SUITES[suites[i]];
        return names;
    }

    /**
    *   Enables the cipher suites named in a space-separated list, and no others.
    *
    *   @throws SslException if a name is not one of a supported suite.
    */
    protected void setCipherSuites(String names) throws SslException
    {
        StringTokenizer st = new StringTokenizer(names);
        int[] chosen = new int[st.countTokens()];
        for (int i = 0; i < chosen.length; i++) {
            String name = st.nextToken();
            chosen[i] = SUITES.length;
            while (--chosen[i] >= 0 && !SUITES[chosen[i]].equals(name))
                ;
            if (chosen[i] < 0)
                throw new SslException(1, 0, null);
        }
        suites = chosen;
    }

    /**
    *   Sets a parameter: 1 is the session timeout in seconds.
    */
    public void setParameter(int id, int value)
    {
        if (id != 1 || value < 0) throw new KeystoreFormatException(1);
        timeout = value;
    }

    /**
    *   Returns a parameter: 1 is the session timeout in seconds.
    */
    public int getParameter(int id)
    {
        if (id != 1) throw new KeystoreFormatException(1);
        return timeout;
    }

    /**
    *   Adds a store of keys and certificates.
    */
    protected void addStore(RawTransport store)
    {
        stores.addElement(store);
    }

    public void useBinaryKeystore(BinaryKeystoreLoader store)
    {
        addStore(store);
    }

    public void usePkcsKeystore(PkcsKeystoreLoader store)
    {
        addStore(store);
    }

    public void useFileKeystore(FileKeystoreLoader store)
    {
        addStore(store);
    }

    public void useNativeSigner(NativeSigner store)
    {
        addStore(store);
    }
}
