/*
 * Adapts standard JSSE key and trust managers, plus a SecureRandom, to the callback methods of
 * RawTransport. Outbound, it looks up aliases in the X509KeyManager and turns each certificate
 * chain with its private key into a linked CertChainLink list. Inbound, it walks a peer's
 * CertChainLink list, parses each encoded link into a certificate, and asks the X509TrustManager
 * to judge the chain. A null manager or random makes the matching methods return null or false
 * instead of throwing, and all three collaborators are fixed at construction.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CertChainLink;
import com.ibm.sslite.RawTransport;

final class KeyTrustDelegate extends RawTransport {
    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom random;

    KeyTrustDelegate(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random) {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
        this.random = random;
    }

    /**
     * Returns null both for a null link and when any link fails to parse, so a caller cannot tell
     * the two apart.
     */
    X509Certificate[] toX509Chain(CertChainLink link) {
        X509Certificate[] chain = null;
        int chainLength = 0;
        if (link != null) {
            // Count the links, stopping at a link that points to itself
            CertChainLink tmpLink = link;
            CertChainLink nextLink;
            int i = 1;
            // The self-reference test stops a link whose next is itself from looping forever; for
            // A→B→B, i becomes 2 when B is reached, then the loop breaks, giving a length of 2.
            while ((nextLink = tmpLink.getNext()) != null) {
                if (tmpLink == nextLink)
                    break;
                tmpLink = nextLink;
                ++i;
            }
            chainLength = i;
            chain = new X509Certificate[chainLength];
            try {
                String certificateType = decryptString("");
                CertificateFactory cf = CertificateFactory.getInstance(certificateType);

                // Parsing follows getNext exactly chainLength times, so chain[0] is the first
                // link, which is the leaf when the list came from buildChainForAlias.
                for (int j = 0; j < chainLength; ++j) {
                    chain[j] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(link.getEncoded()));
                    link = link.getNext();
                }
            }
            catch (Exception ex) {
                return null;
            }
        } 

        return chain;
    }

    /**
     * Counts and parses exactly as toX509Chain does but yields generic Certificates. It gets a new
     * factory for each link and catches only CertificateException, so other failures propagate to
     * the caller.
     */
    Certificate[] toCertificateChain(CertChainLink link) {
        Certificate[] chain = null;
        int chainLength = 0;
        if (link != null) { 
            CertChainLink tmpLink = link;
            CertChainLink nextLink;
            int i = 1;
            while ((nextLink = tmpLink.getNext()) != null) {
                if (tmpLink == nextLink)
                    break;
                tmpLink = nextLink;
                ++i;
            }
            chainLength = i;
            chain = new Certificate[chainLength];
            try { 
                String certificateType = decryptString("");
                for (int j = 0; j < chainLength; ++j) {
                    CertificateFactory cf = CertificateFactory.getInstance(certificateType);
                    chain[j] = cf.generateCertificate(new ByteArrayInputStream(link.getEncoded()));
                    link = link.getNext();
                }
            } 
            catch (CertificateException ex) {
                return null;
            } 
        } 
        return chain;
    }

    /**
     * Returns null unless the alias has both a certificate chain and a private key in the required
     * encoding format; any failure while building also gives null rather than a partial list.
     */
    CertChainLink buildChainForAlias(String alias) {
        CertChainLink link = null;
        // Find a certChain for that alias
        X509Certificate[] certs = keyManager.getCertificateChain(alias);
        PrivateKey privateKey = keyManager.getPrivateKey(alias);

        try {
            // The format check sits inside the try, so an exception from getFormat also counts as
            // no usable credential.
            if ((certs == null) || (privateKey == null) || (!privateKey.getFormat().equals(decryptString(""))))
                return null;
        }
        catch (Exception ex) {
            return null;
        }

        // Build the CertChainLink list
        for (int i = 0; i < certs.length; ++i) {
            try {
                if (i == 0) { // leaf-level certificate
                   // Only the leaf link carries the encoded private key, and it starts a new list.
                   link = new CertChainLink(certs[0].getEncoded(), privateKey.getEncoded(), null);
                }
                else { // non-leaf-level certificate
                   // Each issuer certificate is appended without a key; if attachTo reports false,
                   // the whole chain is rejected.
                   if (!new CertChainLink(certs[i].getEncoded(), null).attachTo(link, false))
                      return null;
                }
            }
            catch (Exception ex) {
                return null;
            } 
        } 
        return link;
    }

    /**
     * Returns null rather than bytes when no SecureRandom was supplied; a negative len makes the
     * array allocation throw.
     */
    public byte[] generateRandomBytes(int len) {
        if (random==null)
            return null;

        byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        return bytes;
    }

    public CertChainLink[] selectServerCredentials(byte[] sni, int start, int len, int flags, boolean serverSide) {
        if (keyManager == null)
            return null;

        // A flags value of 1 selects one key algorithm name and any other value selects the other;
        // aliases are then listed for that algorithm with no issuer restriction.
        String algType = (flags == 1 ? decryptString("") : decryptString(""));
        String[] aliases = (serverSide ? keyManager.getServerAliases(algType, null) // for server side
                             : keyManager.getClientAliases(algType, null)); // for client side
        if (aliases == null)
            return null;

        int count = 0;
        CertChainLink[] ret = new CertChainLink[aliases.length];
        // Aliases whose chain cannot be built are skipped, and count marks the next free slot so
        // good chains stay packed at the front; for aliases [a,b,c] with b failing, ret is
        // [A,C,null] with count 2.
        for (int i = 0; i < aliases.length; ++i) {
            if ((ret[count] = buildChainForAlias(aliases[i])) != null)
                ++count;
        }
        if (count == 0)
            return null;

        // Trimmed so the returned array never holds null slots; in the example above it becomes
        // [A,C].
        if (count != aliases.length) {
            CertChainLink[] tmp = new CertChainLink[count];
            System.arraycopy(ret, 0, tmp, 0, count);
            ret = tmp;
        } 
        return ret;
    }

    public CertChainLink selectCredential(int flags, boolean clientAuth, boolean serverSide) {
        if (keyManager == null)
            return null;

        String algType = (flags == 1 ? decryptString("") : decryptString(""));
        // Chooses a single alias instead of listing them. The client side passes a one-element key
        // type array picked by the same flags test, and the chosen alias, null or not, goes
        // straight to buildChainForAlias.
        return serverSide ? buildChainForAlias(keyManager.chooseServerAlias(algType, null, null)) //for server side
             : buildChainForAlias(keyManager.chooseClientAlias((flags == 1 ? new String[] { decryptString("") } :
                                           new String[] { decryptString("") }), null, null));
    }

    /**
     * Reports trust as a boolean, giving false when there is no trust manager or when the trust
     * check throws.
     */
    public boolean verifyChain(CertChainLink link, boolean peerIsServer) {
        if (trustManager == null)
            return false;

        X509Certificate[] chain = toX509Chain(link);
        try {
            // peerIsServer selects the server check, used when this side is the client, and
            // otherwise the client check; either way the auth type is a fixed string.
            if (peerIsServer)
                trustManager.checkServerTrusted(chain, decryptString("")); //for client side
            else
                trustManager.checkClientTrusted(chain, decryptString("")); //for server side

            return true;
        }
        catch (Exception e) {   
            return false;
        } 
    }

   /**
    * Gathers the trust manager's accepted issuers into a fresh RawTransport, each tagged with
    * issuer type 1, and returns that object's encoding; returns null without a trust manager.
    */
   public byte[] encodeTrustedIssuers() {

      if (trustManager == null)
         return null;

      X509Certificate[] issuers = trustManager.getAcceptedIssuers();
      RawTransport data = new RawTransport();

      for (int i = 0; i < issuers.length; i++) {
          try {
              CertChainLink cert = new CertChainLink(issuers[i].getEncoded(), null);
              data.addIssuer(cert, null);
              data.addIssuerType(cert, 1);
          }
          catch (Exception ex) {
              // an issuer that fails is left out
          }
      }

      return data.encodeTrustedIssuers(); 
   }

   /**
    * Performs the same cycling five-entry XOR as the other classes but with its own key, so
    * encoded strings are not interchangeable between them.
    */
   private final static String decryptString(String textStr) {
        char[] text = textStr.toCharArray();
        int length=text.length;
        char[] obscureCode = new char[] {'u', '2', 'Z', 8, 17};
        for(int i=0; i<length; i++) {
            int j = i%5;
            int value = obscureCode[j];
            char realChar = (char)(text[i]^value);
            text[i] = realChar;
        }
        return new String(text);
    }
}
