package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Map;

/**
*   A store over a <tt>java.security.KeyStore</tt>: its key entries are own
*   credentials (flag 4), its trusted certificate entries roots (flag 1).
*/
public class KeyProvider extends RawTransport
{
    /** The JCE provider that holds the keys, or null. */
    public String providerName;
    /** The key store whose entries this store holds. */
    KeyStore keyStore;
    /** The password that recovers its keys, or null. */
    String password;

    public KeyProvider()
    {
    }

    /**
    *   Loads the entries of a key store; keys are recovered with the password (none when null).
    */
    public void loadKeyStore(KeyStore keyStore, String password)
    {
        load(keyStore, password, false);
    }

    /**
    *   Loads the entries of a key store whose keys stay in the named JCE provider.
    */
    public void open(KeyStore keyStore, String password, String provider)
    {
        providerName = provider;
        load(keyStore, password, true);
    }

    /**
    *   Loads the entries: trusted certificates as roots, key entries as own
    *   credentials (keys recovered now, or on first use when <tt>later</tt>).
    */
    private void load(KeyStore ks, String password, boolean later)
    {
        if (ks == null) throw new KeystoreFormatException(1);
        keyStore = ks;
        this.password = password;
        try
        {
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); )
            {
                String alias = aliases.nextElement();
                if (ks.isCertificateEntry(alias))
                {
                    addIssuerType(new CertChainLink(ks.getCertificate(alias).getEncoded(), alias), 1);
                    continue;
                }
                Certificate[] chain = ks.getCertificateChain(alias);
                if (chain == null || chain.length == 0) continue;
                if (password == null)
                {
                    addIssuer(new CertChainLink(chain[0].getEncoded(), alias), alias);
                    continue;
                }
                CertChainLink link;
                if (later)
                    link = new PrivateKeyEngine(chain[0].getEncoded(), alias, null);
                else
                {
                    Key key = ks.getKey(alias, password.toCharArray());
                    if (!(key instanceof PrivateKey) || !"PKCS#8".equals(key.getFormat())) continue;
                    link = new CertChainLink(chain[0].getEncoded(), key.getEncoded(), alias);
                }
                link.keyId = alias;
                link.transport = this;
                for (int i = 1; i < chain.length; i++)
                    new CertChainLink(chain[i].getEncoded(), null).attachTo(link, false);
                addIssuerType(link, 4);
            }
        }
        catch (UnrecoverableKeyException e)
        {
            throw new KeystoreFormatException(3);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new KeystoreFormatException(23);
        }
        catch (GeneralSecurityException e)
        {
            throw new KeystoreFormatException(2);
        }
    }

    /**
    *   Lists the certificates whose flags meet the mask; -1 lists all.
    */
    public CertChainLink[] listCertificates(int mask)
    {
        java.util.Vector found = new java.util.Vector();
        for (Map.Entry<CertChainLink, Integer> e : entries.entrySet())
            if (mask == -1 || (e.getValue() & mask) != 0)
                found.addElement(e.getKey());
        CertChainLink[] links = new CertChainLink[found.size()];
        found.copyInto(links);
        return links;
    }

    public int getFlags(CertChainLink link)
    {
        return entries.getOrDefault(link, 0);
    }

    public void setFlags(CertChainLink link, int flags)
    {
        entries.put(link, flags);
    }

    PrivateKey loadPrivateKey(String keyId, String name)
    {
        try
        {
            return (PrivateKey) keyStore.getKey(name, (password == null) ? null : password.toCharArray());
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
