/*
 * Decides whether peer certificate chains are trusted, using trust data loaded from a KeyStore
 * into a KeyProvider at construction. Both check methods may print the chain when debug is on,
 * then call checkChain. checkChain checks validity dates, asks the KeyProvider whether the leaf is
 * trusted, and applies key usage rules to the leaf through checkCertificateUsage, with the
 * serverSide flag selecting which rules apply. getAcceptedIssuers reads the KeyStore directly and
 * lists its certificate entries. The static initializer sets the shared debug flag once per class
 * load.
 */
package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CertChainLink;
import com.ibm.sslite.KeyProvider;
import com.ibm.sslite.KeystoreFormatException;

final class KeyStoreTrustManager implements X509TrustManager {
   KeyProvider certStore;
   KeyStore keyStore;
   /**
    * When true, construction failures print stack traces and each trust check prints the chain it
    * receives.
    */
   private static boolean debug = false;

   static {
      // The property is read inside doPrivileged so that the read works under a security manager;
      // a missing value leaves debug false.
      String value = (String)AccessController.doPrivileged(new TrustManagerPropertyReader());
      if (value != null) {
         debug = value.equalsIgnoreCase(xorString(""));
      }

   }

   /**
    * Throws IllegalArgumentException for a null or empty chain or authType. It throws
    * CertificateException when a checked certificate is outside its validity period, when the leaf
    * is not trusted, or when the leaf's usage does not fit.
    */
   private void checkChain(X509Certificate[] chain, boolean serverSide, String authType) throws CertificateException {
      CertChainLink leaf = null;
      if (chain != null && chain.length != 0) {
         if (authType != null && authType.length() != 0) {
            Date now = new Date();
            boolean issuerFound = false;

            try {
               // Validity is checked from the leaf onward until a certificate that issued the leaf
               // is found, and later certificates are not checked. For example, in a chain of
               // three whose second certificate issued the first, only indices 0 and 1 are
               // checked.
               for(int i = 0; i < chain.length && !issuerFound; ++i) {
                  chain[i].checkValidity(now);
                  // Each certificate is parsed again from its DER encoding into a CertChainLink.
                  // Failures from checkValidity or getEncoded are CertificateException subclasses
                  // and propagate directly.
                  CertChainLink link = new CertChainLink(chain[i].getEncoded(), null);
                  if (i == 0) {
                     leaf = link;
                  } else if (link.isIssuerOf(leaf, true)) {
                     issuerFound = true;
                  }
               }

               // Trust is decided on the leaf alone, and the KeyProvider receives the side flag.
               if (!this.certStore.isTrusted(leaf, serverSide)) {
                  throw new CertificateException();
               }

               this.checkCertificateUsage(chain[0], authType, serverSide);
            } catch (KeystoreFormatException e) {
               // Particular KeystoreFormatException reasons get their own messages, and any other
               // reason gives a CertificateException with no message.
               if (e.reason == 2) {
                  throw new CertificateException(xorString(""));
               }

               if (e.reason == 14) {
                  throw new CertificateException(xorString(""));
               }

               if (e.reason == 10) {
                  throw new CertificateException(xorString(""));
               }

               if (e.reason == 23) {
                  throw new CertificateException(xorString(""));
               }

               throw new CertificateException();
            }
         } else {
            throw new IllegalArgumentException(xorString(""));
         }
      } else {
         throw new IllegalArgumentException(xorString(""));
      }
   }

   KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException {
      this.keyStore = keyStore;
      this.certStore = new KeyProvider();

      try {
         // Loads with a null password, and any failure becomes a KeyStoreException that carries no
         // cause.
         this.certStore.loadKeyStore(keyStore, null);
      } catch (Exception e) {
         if (debug) {
            e.printStackTrace();
         }

         throw new KeyStoreException();
      }
   }

   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (debug) {
         System.out.println(xorString(""));

         for(int i = 0; i < chain.length; ++i) {
            System.out.println(xorString("") + chain[i].toString());
         }
      }

      // false selects the client-side trust and usage rules.
      this.checkChain(chain, false, authType);
   }

   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (debug) {
         System.out.println(xorString(""));

         for(int i = 0; i < chain.length; ++i) {
            System.out.println(xorString("") + chain[i].toString());
         }
      }

      this.checkChain(chain, true, authType);
   }

   /**
    * Collects certificate entries only, ignoring key entries, and the HashMap drops certificates
    * that compare equal. If the keystore throws, the result is null rather than an empty array.
    */
   public X509Certificate[] getAcceptedIssuers() {
      HashMap certificates = new HashMap();
      X509Certificate[] issuers = null;

      collect: {
         try {
            Enumeration aliases = this.keyStore.aliases();

            while(true) {
               if (!aliases.hasMoreElements()) {
                  break;
               }

               String alias = (String)aliases.nextElement();
               if (this.keyStore.isCertificateEntry(alias)) {
                  Certificate certificate = this.keyStore.getCertificate(alias);
                  if (certificate instanceof X509Certificate) {
                     certificates.put(certificate, certificate);
                  }
               }
            }

            issuers = new X509Certificate[certificates.size()];
            certificates.values().toArray(issuers);
         } catch (Exception e) {
            break collect;
         }

         return issuers;
      }

      return issuers;
   }

   /**
    * Does nothing unless the certificate has a critical extension, and only the extensions listed
    * as critical are enforced here.
    */
   private void checkCertificateUsage(X509Certificate certificate, String authType, boolean serverSide) throws CertificateException {
      Set criticalExtensions = certificate.getCriticalExtensionOIDs();
      if (criticalExtensions != null && !criticalExtensions.isEmpty()) {
         if (criticalExtensions.contains(xorString(""))) {
            boolean[] keyUsage = certificate.getKeyUsage();
            if (keyUsage == null || keyUsage.length == 0) {
               throw new CertificateException(xorString(""));
            }

            // getKeyUsage returns the X.509 KeyUsage bits in order, where index 0 is
            // digitalSignature and index 2 is keyEncipherment. A shorter array leaves
            // keyEncipherment false.
            boolean digitalSignature = keyUsage[0];
            boolean keyEncipherment = false;
            if (keyUsage.length >= 3) {
               keyEncipherment = keyUsage[2];
            }

            // Client certificates need digitalSignature. Server certificates are tested against
            // authType substrings in a fixed order, and the first substring that occurs decides
            // the rule. One branch requires keyEncipherment instead, and an authType matching no
            // substring is rejected.
            if (!serverSide) {
               if (!digitalSignature) {
                  throw new CertificateException(xorString(""));
               }
            } else if (authType.indexOf(xorString("")) != -1) {
               if (!digitalSignature) {
                  throw new CertificateException(xorString(""));
               }
            } else if (authType.indexOf(xorString("")) != -1) {
               if (!digitalSignature) {
                  throw new CertificateException(xorString(""));
               }
            } else if (authType.indexOf(xorString("")) != -1) {
               if (!digitalSignature) {
                  throw new CertificateException(xorString(""));
               }
            } else if (authType.indexOf(xorString("")) != -1) {
               if (!keyEncipherment) {
                  throw new CertificateException(xorString(""));
               }
            } else {
               if (authType.indexOf(xorString("")) == -1) {
                  throw new CertificateException(xorString(""));
               }

               if (!digitalSignature) {
                  throw new CertificateException(xorString(""));
               }
            }
         }

         // The extended key usage rule applies only when a system property compares
         // lexicographically at or above a given string, with a missing property taking the
         // default shown, and that extension is critical. Each side then requires its own purpose
         // identifier in the list.
         if (System.getProperties().getProperty(xorString(""), "").compareTo(xorString("")) >= 0 && criticalExtensions.contains(xorString(""))) {
            List extendedKeyUsage = certificate.getExtendedKeyUsage();
            if (!serverSide && !extendedKeyUsage.contains(xorString(""))) {
               throw new CertificateException(xorString(""));
            }

            if (serverSide && !extendedKeyUsage.contains(xorString(""))) {
               throw new CertificateException(xorString(""));
            }
         }

      }
   }

   // Decodes a string obfuscated with a repeating five-value XOR key.
   private static String xorString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      boolean checkEnd;
      if (length < 0) {
         checkEnd = false;
      } else {
         checkEnd = true;
      }

      int index = 0;

      // The loop alternates between testing for the end and transforming one character, so an
      // empty input is returned unchanged at the first test.
      while(true) {
         if (checkEnd) {
            if (index >= length) {
               return new String(chars);
            }

            checkEnd = false;
         } else {
            char[] buffer = chars;
            int position = index;

            while(true) {
               char current = buffer[position];
               byte key;
               // Each character is XORed with the key chosen by its index modulo five, so applying
               // the routine twice restores the input.
               switch(index % 5) {
               case 0:
                  key = 92;
                  break;
               case 1:
                  key = 103;
                  break;
               case 2:
                  key = 34;
                  break;
               case 3:
                  key = 94;
                  break;
               default:
                  key = 21;
               }

               buffer[position] = (char)(current ^ key);
               ++index;
               if (length == 0) {
                  buffer = chars;
                  position = length;
               } else {
                  checkEnd = true;
                  break;
               }
            }
         }
      }
   }
}
