/*
 * Serves TLS key material from a KeyStore. The constructors load the store into a KeyProvider and
 * reset the flags of its certificate links, while the X509KeyManager methods read aliases, chains
 * and private keys directly from the KeyStore. Client and server alias lookups both go through
 * findAliases, which keeps key entries whose leaf public key algorithm matches the requested type
 * and, when issuers are given, whose chain names one of them as an issuer. The choose methods
 * return the first alias found, so with several matches the pick follows HashMap iteration order
 * rather than keystore order.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;

import com.ibm.sslite.CertChainLink;
import com.ibm.sslite.KeyProvider;
import com.ibm.sslite.KeystoreFormatException;

final class KeyStoreKeyManager implements X509KeyManager {
   private KeyStore keyStore;
   /**
    * Kept as given and passed unchanged to KeyStore.getKey on every private key lookup.
    */
   private char[] password;
   /**
    * Filled by the constructors; the lookup methods below read the KeyStore field instead.
    */
   KeyProvider sslStore;

   KeyStoreKeyManager(KeyStore keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      this.keyStore = keyStore;
      this.password = password;
      this.sslStore = new KeyProvider();

      try {
         String passwordText;
         // A null password is passed to the KeyProvider as an empty string because loadKeyStore
         // takes text.
         if (password == null) {
            passwordText = "";
         } else {
            passwordText = new String(password);
         }

         this.sslStore.loadKeyStore(keyStore, passwordText);
         CertChainLink[] links = this.sslStore.listCertificates(-1);

         for(int i = 0; i < links.length; ++i) {
            // Each link whose flags lack the 4 bit has its flags cleared to 0, and links with that
            // bit keep theirs. For example, flags 6 stay 6 while flags 3 become 0.
            if ((this.sslStore.getFlags(links[i]) & 4) == 0) {
               this.sslStore.setFlags(links[i], 0);
            }
         }
      } catch (KeystoreFormatException e) {
         // KeystoreFormatException reasons map to checked types: 3 gives
         // UnrecoverableKeyException, 23 gives NoSuchAlgorithmException and any other gives
         // KeyStoreException, none of them carrying the original exception.
         if (e.reason == 3) {
            throw new UnrecoverableKeyException();
         } else if (e.reason == 23) {
            throw new NoSuchAlgorithmException();
         } else {
            throw new KeyStoreException();
         }
      }
   }

   /**
    * Works like the two-argument constructor except that the store is loaded through
    * KeyProvider.open with the named provider.
    */
   KeyStoreKeyManager(KeyStore keyStore, char[] password, String provider) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      this.keyStore = keyStore;
      this.password = password;
      this.sslStore = new KeyProvider();

      try {
         String passwordText;
         if (password == null) {
            passwordText = "";
         } else {
            passwordText = new String(password);
         }

         this.sslStore.open(keyStore, passwordText, provider);
         CertChainLink[] links = this.sslStore.listCertificates(-1);

         for(int i = 0; i < links.length; ++i) {
            if ((this.sslStore.getFlags(links[i]) & 4) == 0) {
               this.sslStore.setFlags(links[i], 0);
            }
         }
      } catch (KeystoreFormatException e) {
         if (e.reason == 3) {
            throw new UnrecoverableKeyException();
         } else if (e.reason == 23) {
            throw new NoSuchAlgorithmException();
         } else {
            throw new KeyStoreException();
         }
      }
   }

   /**
    * Returns matching aliases as an array that is empty, not null, when nothing matches. A HashMap
    * keyed by alias removes duplicates, and the server flag does not change the result.
    */
   private String[] findAliases(String keyType, Principal[] issuers, boolean server) {
      int issuerCount;
      if (issuers != null) {
         issuerCount = issuers.length;
      } else {
         issuerCount = 0;
      }

      HashMap aliases = new HashMap();

      search: {
         try {
            Enumeration aliasNames = this.keyStore.aliases();

            nextAlias:
            while(true) {
               String alias;
               do {
                  if (!aliasNames.hasMoreElements()) {
                     // Running out of aliases leaves the labelled block and returns what has been
                     // collected.
                     break search;
                  }

                  alias = (String)aliasNames.nextElement();
               } while(!this.keyStore.isKeyEntry(alias));

               Certificate[] chain = this.keyStore.getCertificateChain(alias);
               // Entries without a chain, or whose first certificate is not X.509, are skipped
               // silently.
               if (chain != null && chain.length != 0 && chain[0] instanceof X509Certificate) {
                  // keyType must equal the leaf key's algorithm name exactly, for example "RSA". A
                  // null keyType throws here once a key entry is reached, and the catch below then
                  // ends the search.
                  if (!keyType.equals(((X509Certificate)chain[0]).getPublicKey().getAlgorithm())) {
                     continue;
                  }

                  // With no issuers given, any key entry of the right key type qualifies.
                  if (issuerCount == 0) {
                     aliases.put(alias, alias);
                     continue;
                  }

                  int index = 0;

                  // Walks the chain from the leaf while its entries are X.509, and the alias
                  // matches if any certificate's issuer DN equals any requested issuer. For
                  // example, a chain [leaf issued by A, intermediate issued by B] with issuers {B}
                  // matches at index 1.
                  while(true) {
                     if (index < chain.length && chain[index] instanceof X509Certificate) {
                        Principal issuer = ((X509Certificate)chain[index]).getIssuerDN();
                        int j = 0;

                        do {
                           if (issuer.equals(issuers[j])) {
                              aliases.put(alias, alias);
                              continue nextAlias;
                           }
                        } while(++j < issuerCount);

                        ++index;
                        continue;
                     }
                     break;
                  }
               }
            }
         } catch (Exception e) {
            break search;
         }
      }

      return (String[])aliases.values().toArray(new String[aliases.size()]);
   }

   public String[] getClientAliases(String keyType, Principal[] issuers) {
      return this.findAliases(keyType, issuers, false);
   }

   /**
    * Tries the key types in order and returns the first alias of the first type that has any. It
    * returns null if keyTypes is null or nothing matches.
    */
   public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      if (keyTypes == null) {
         return null;
      } else {
         for(int i = 0; i < keyTypes.length; ++i) {
            String[] aliases = this.getClientAliases(keyTypes[i], issuers);
            if (aliases != null && aliases.length > 0) {
               return aliases[0];
            }
         }

         return null;
      }
   }

   public String[] getServerAliases(String keyType, Principal[] issuers) {
      // Unlike the client variant, a null keyType returns null before any search is made.
      return keyType == null ? null : this.findAliases(keyType, issuers, true);
   }

   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      if (keyType == null) {
         return null;
      } else {
         String[] aliases = this.getServerAliases(keyType, issuers);
         if (aliases != null && aliases.length > 0) {
            return aliases[0];
         } else {
            return null;
         }
      }
   }

   public X509Certificate[] getCertificateChain(String alias) {
      if (alias == null) {
         return null;
      } else {
         try {
            if (this.keyStore.isKeyEntry(alias)) {
               Certificate[] chain = this.keyStore.getCertificateChain(alias);
               if (chain != null && chain.length > 0 && chain[0] instanceof X509Certificate) {
                  // KeyStore may return a plain Certificate[], so copying into an
                  // X509Certificate[] makes the cast below valid. A later non-X.509 element would
                  // make arraycopy throw ArrayStoreException, which the catch turns into null.
                  if (!(chain instanceof X509Certificate[])) {
                     X509Certificate[] copy = new X509Certificate[chain.length];
                     System.arraycopy(chain, 0, copy, 0, copy.length);
                     chain = copy;
                  }
                  return (X509Certificate[])chain;
               }
            }
         } catch (Exception e) {
         }

         return null;
      }
   }

   public PrivateKey getPrivateKey(String alias) {
      if (alias == null) {
         return null;
      } else {
         try {
            // Uses the constructor's password. A missing entry gives null through the cast, and a
            // wrong password or a non-private key throws, which also yields null.
            return (PrivateKey)this.keyStore.getKey(alias, this.password);
         } catch (Exception e) {
            return null;
         }
      }
   }
}
