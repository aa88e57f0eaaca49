package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
*   A store of certificates and keys that the engine asks for random bytes,
*   for its own credentials, for a verdict on a peer's chain and for the
*   names of the certificate authorities it trusts. Subclasses answer from
*   other sources.
*/
public class RawTransport
{
    /** The entries of this store and their flags. */
    final Map<CertChainLink, Integer> entries = new LinkedHashMap<>();

    public RawTransport()
    {
    }

    /**
    *   Adds a certificate to this store.
    */
    public void addIssuer(CertChainLink cert, String label)
    {
        entries.putIfAbsent(cert, 0);
    }

    /**
    *   Adds flags to a certificate of this store: 1 trusted as a root, 4 an own credential with its key.
    */
    public void addIssuerType(CertChainLink cert, int flags)
    {
        Integer old = entries.get(cert);
        entries.put(cert, (old == null) ? flags : old | flags);
    }

    /**
    *   Returns the distinguished names of the trusted roots, each with a
    *   two-byte length, as a certificate request lists them; null when none.
    */
    public byte[] encodeTrustedIssuers()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<CertChainLink, Integer> e : entries.entrySet())
        {
            if ((e.getValue() & 1) == 0) continue;
            byte[] dn = e.getKey().cert.getSubjectX500Principal().getEncoded();
            out.write(dn.length >> 8);
            out.write(dn.length);
            out.write(dn, 0, dn.length);
        }
        return (out.size() == 0) ? null : out.toByteArray();
    }

    /**
    *   Returns the name under which a key is found.
    */
    String resolveKeyName(String keyId, boolean forKey)
    {
        return keyId;
    }

    /**
    *   Returns <tt>len</tt> random bytes, or null to leave it to the engine.
    */
    public byte[] generateRandomBytes(int len)
    {
        return null;
    }

    /**
    *   Returns the own credentials for a key type (1 RSA), server side when <tt>serverSide</tt>; null when none.
    */
    public CertChainLink[] selectServerCredentials(byte[] name, int start, int len, int keyKind, boolean serverSide)
    {
        List<CertChainLink> found = new ArrayList<>();
        for (Map.Entry<CertChainLink, Integer> e : entries.entrySet())
            if ((e.getValue() & 4) != 0 && e.getKey().keyKind == keyKind) found.add(e.getKey());
        return found.isEmpty() ? null : found.toArray(new CertChainLink[0]);
    }

    /**
    *   Returns an own credential for a key type (1 RSA), server side when <tt>serverSide</tt>; null when none.
    */
    public CertChainLink selectCredential(int keyKind, boolean clientAuth, boolean serverSide)
    {
        CertChainLink[] found = selectServerCredentials(null, 0, 0, keyKind, serverSide);
        return (found == null) ? null : found[0];
    }

    /**
    *   Tells whether this store vouches for a peer's chain, the server's when <tt>peerIsServer</tt>.
    */
    public boolean verifyChain(CertChainLink chain, boolean peerIsServer)
    {
        for (CertChainLink link = chain; link != null; link = (link.getNext() == link) ? null : link.getNext())
        {
            if (!isValidNow(link)) return false;
            if (isTrusted(link, peerIsServer)) return true;
        }
        return false;
    }

    /**
    *   Tells whether a certificate leads to a root of this store.
    */
    public boolean isTrusted(CertChainLink leaf, boolean serverSide)
    {
        if (!isValidNow(leaf)) return false;
        for (Map.Entry<CertChainLink, Integer> e : entries.entrySet())
            if ((e.getValue() & 1) != 0 && Arrays.equals(e.getKey().encoded, leaf.encoded)) return true;
        // walk up through the issuers held here, at most once per entry
        CertChainLink link = leaf;
        for (int steps = entries.size(); steps > 0 && link != null; steps--)
        {
            CertChainLink issuer = null;
            for (Map.Entry<CertChainLink, Integer> e : entries.entrySet())
            {
                if (e.getKey() == link || !e.getKey().isIssuerOf(link, true)) continue;
                if ((e.getValue() & 1) != 0) return true;
                issuer = e.getKey();
                break;
            }
            link = issuer;
        }
        return false;
    }

    /** Tells whether a link's certificate is within its validity dates now. */
    static boolean isValidNow(CertChainLink link)
    {
        try
        {
            link.cert.checkValidity();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
