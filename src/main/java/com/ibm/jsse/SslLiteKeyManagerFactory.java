/*
 * Acts as an SSLContext implementation that routes all state into one JsseSslContext, created at
 * construction with an optional protocol mode. engineInit hands key, trust and random sources to
 * that context, and fills in default trust managers when none are given. loadKeyMaterial can
 * instead feed the context a keystore from one of several sources selected by a type string. Each
 * socket factory receives a clone of the context taken when it is requested, while the session
 * contexts are returned directly from the shared instance.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.sslight.EncodedDataSource;
import com.ibm.sslite.BinaryKeystoreLoader;
import com.ibm.sslite.FileKeystoreLoader;
import com.ibm.sslite.KeystoreFormatException;
import com.ibm.sslite.NativeSigner;
import com.ibm.sslite.PkcsKeystoreLoader;

public class SslLiteKeyManagerFactory  extends BaseSslContext {
  /**
   * Shared by every engine method; socket factories get clones of it, but its session caches are
   * handed out as they are.
   */
  JsseSslContext context;
  protected static final int DEFAULT_MODE = 0;
  protected static final int MODE_SSL3_ONLY = 20;
  protected static final int MODE_TLS_ONLY = 30;
  protected static final int MODE_SSL2_ONLY = 31;
  protected static final int MODE_MIXED = 10;
  private static boolean debugEnabled = false;
  
  static {
    String debug = (String)java.security.AccessController.doPrivileged(new PropertyQueryAction());
    if(debug != null) {
      debugEnabled = debug.equalsIgnoreCase(decryptString(""));
    }
  }
  public SslLiteKeyManagerFactory()
  {
    this.context = new JsseSslContext();
  }

  /**
   * The mode value goes straight to JsseSslContext, which decides its meaning.
   */
  public SslLiteKeyManagerFactory(int mode)
  {
    this.context = new JsseSslContext(mode);
  }

  protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException
  {
    // With no trust managers given, defaults come from a factory initialised with a null keystore;
    // if that fails, tm stays null and is passed on as null.
    if (tm == null) {
         try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(decryptString(""));
            tmf.init((KeyStore)null);
            tm = tmf.getTrustManagers();
         }
         catch (Exception e) {} 
      }
    this.context.initManagers(km, tm, sr);
  }

  /**
   * The type string selects one of five loaders, each reading from uid (a file path or class name)
   * and registering its result on the shared context. An empty or unknown type raises
   * KeyManagementException, and I/O, null and format failures are rethrown as
   * KeyManagementException with a decorated message.
   */
  protected void loadKeyMaterial(String type, String uid, String pwd) throws KeyManagementException
  {
    FileInputStream input = null;
    byte[] ba = null;

    try
    {
      if (type.equals(decryptString(""))) {
        File file = new File(uid);
        // The buffer is sized from File.length(), which is 0 for a missing file; the
        // FileInputStream constructor then raises FileNotFoundException, which is caught below.
        ba = new byte[(int)file.length()];
        input = new FileInputStream(file);
        input.read(ba);
        BinaryKeystoreLoader bkl = new BinaryKeystoreLoader();
        bkl.load(ba);
        this.context.useBinaryKeystore(bkl);
      }
      else if (type.equals(decryptString(""))) {
        File file = new File(uid);
        ba = new byte[(int)file.length()];
        input = new FileInputStream(file);
        input.read(ba);
        PkcsKeystoreLoader pkl = new PkcsKeystoreLoader();
        pkl.load(ba, pwd);
        this.context.usePkcsKeystore(pkl);
      }
      else if (type.equals(decryptString(""))) {
        // This loader opens the path itself with the password instead of having bytes read here.
        FileKeystoreLoader fkl = new FileKeystoreLoader(uid);
        fkl.open(pwd);
        this.context.useFileKeystore(fkl);
      }
      else if (type.equals(decryptString(""))) {
        NativeSigner ns = new NativeSigner(uid);
        // The signer is initialised before it is registered, so a failing initialisation leaves
        // the context unchanged.
        ns.initialize();
        this.context.useNativeSigner(ns);
      }
      else if (type.equals(decryptString(""))) {
        // First tries uid as a class name on the bootstrap class loader and unpacks the string it
        // carries. Any Throwable, even an Error, falls back to reading uid as a file.
        try {
           JsseBootstrap bootstrap = JsseBootstrap.getInstance();
           ba = decodeClassPayload(bootstrap.getClassLoader().loadClass(uid));
        }
        catch (Throwable e) {
           ba = null; 
        }
        if (ba == null) {
           File file = new File(uid);
           ba = new byte[(int)file.length()];
           input = new FileInputStream(file);
           input.read(ba);

           // Class files begin with four bytes that form the big-endian value 0xCAFEBABE; bytes CA
           // FE BA BE accumulate to exactly that int. A match is turned into a class and unpacked,
           // and otherwise the raw bytes are used as PKCS data.
           if (ba.length > 4) {
              int i = 0, magic = 0;
              // big-endian magic number of a class file
              for (i=0; i < 4; i++) {
                 magic = (magic << 8) + (ba[i] & 0xff);
              }
              if (magic == 0xCAFEBABE) {
                 try {
                    // If unwrapping or unpacking fails, ba keeps the raw file bytes.
                    ba = decodeClassPayload((new ClassBytesUnwrapper().toClass(ba)));
                 }
                 catch (Throwable e) {
                 }
              }
           }
        }
        PkcsKeystoreLoader tpkc = new PkcsKeystoreLoader();
        tpkc.load(ba, pwd);
        this.context.usePkcsKeystore(tpkc);
      }
      else if (type.equals("")) throw new KeyManagementException(decryptString(""));
      else
         throw new KeyManagementException(decryptString("")+type);

      // Runs only after a branch finishes without throwing; an error from close is ignored.
      if (input != null)
        try {
          input.close();
           input = null;
        } catch (Throwable t) {
        }
    }
    catch (NullPointerException npe)
    {
      // The NullPointerException message is wrapped with a prefix and suffix when present, and a
      // fixed message is used otherwise.
      if (npe.getMessage() != null)
        throw new KeyManagementException(new StringBuffer().append(decryptString("")).append(npe.getMessage()).append(decryptString("")).toString());
      throw new KeyManagementException(decryptString(""));
    }
    catch (FileNotFoundException fnfe)
    {
      if (fnfe.getMessage() != null)
        throw new KeyManagementException(decryptString("")+fnfe);
      throw new KeyManagementException(new StringBuffer().append(decryptString("")).append(uid).append(decryptString("")).toString());
    }
    catch (IOException ioe)
    {
      if (ioe.getMessage() != null)
        throw new KeyManagementException(new StringBuffer().append(decryptString("")).append(ioe).append(decryptString("")).append(uid).toString());
      throw new KeyManagementException(decryptString("")+uid);
    }
    catch (KeystoreFormatException kse)
    {
      throw new KeyManagementException(decryptString("")+kse);
    }
    catch (KeyManagementException kme)
    {
      if (kme.getMessage() != null)
        throw new KeyManagementException(new StringBuffer().append(decryptString("")).append(kme.getMessage()).toString());
      throw new KeyManagementException(decryptString(""));
    }
  }

  // Unpacks 7-bit characters into bytes
  private static byte[] decodeClassPayload(Class sourceClass) throws IOException, InstantiationException, IllegalAccessException {
    // The class needs a public no-argument constructor and must implement EncodedDataSource; its
    // string carries 7 bits per character, so n characters yield floor(7n/8) bytes, for example 8
    // characters give 56 bits, or 7 bytes.
    EncodedDataSource eds = (EncodedDataSource) sourceClass.newInstance();
    String trusted = eds.getData();
    byte[] orig = new byte[(trusted.length() * 7) / 8];
    int nreads = 0;
    int nwrites = 0;
    int value = 0;
    int ffcount = 0;
    while (true) {
      // Bits accumulate in value, and ffcount counts the pending bits; once 8 or more are pending,
      // the top 8 become the next byte. After the first character 7 bits are pending and nothing
      // is written, and after the second 14 are pending, so one byte is written and 6 remain.
      value = (value << 7) + trusted.charAt(nreads++);
      if ((ffcount += 7) >= 8) {
        ffcount -= 8;
        // The byte cast keeps only the low 8 bits, so the higher bits of value, including any that
        // overflow, never affect the output.
        orig[nwrites++] = (byte) (value >>> ffcount);
      }
      if (nwrites < orig.length)
        continue;
      else break;
    }
    return orig;
  }

  /**
   * The context is cloned for each factory, so each factory works from the state at the moment it
   * was requested.
   */
  protected SSLSocketFactory engineGetSocketFactory() { return new JSSESocketFactory((JsseSslContext)this.context.clone()); }

  protected SSLServerSocketFactory engineGetServerSocketFactory()
  {
    return new JSSEServerSocketFactory((JsseSslContext)this.context.clone());
  }

  /**
   * Returned without cloning, so every factory and caller shares these session caches.
   */
  protected SSLSessionContext engineGetClientSessionContext() {
    return this.context.clientSessions;
  }

  protected SSLSessionContext engineGetServerSessionContext() {
    return this.context.serverSessions;
  }

  /**
   * Performs the same cycling five-entry XOR as the other classes, keyed with this class's own
   * five values.
   */
  private final static String decryptString(String textStr) {
        char[] text = textStr.toCharArray();
        int length=text.length;
        char[] obscureCode = new char[] {'U', 'O', 'C', 'u', '\\'};
        for(int i=0; i<length; i++) {
            int j = i%5;
            int value = obscureCode[j];
            char realChar = (char)(text[i]^value);
            text[i] = realChar;
        }
        return new String(text);
    }
}
