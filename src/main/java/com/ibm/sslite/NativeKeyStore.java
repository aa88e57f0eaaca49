package com.ibm.sslite;

/**
*   The <B>NativeKeyStore</B> class provides entry points into the native
*   crypto library for crypto service providers (CSPs), key containers
*   and certificate stores. The library is loaded when the class is
*   initialized, unless one of two classes can be found.
*/
public class NativeKeyStore
{
    /**
    *   <b>true</b> if loading the native library failed,
    *   <b>false</b> otherwise.
    */
    public static boolean nativeDisabled;

    private final static String unusedString = "";


    public native static byte[] queryKeyPairs() throws Exception;
    public native static byte[] queryProviders() throws Exception;
    public native static byte[] queryCerts(int type) throws Exception;

    public native static byte[] generateKeyPair(
        String containerName, String magic,
        int provType, int keySize) throws Exception;

    public native static void deleteKeyPair(String containerName, String magic) throws Exception;
    public native static byte[] generateRandom(String magic, int length) throws Exception;

    public native static byte[] sign(String containerName, String magic, int algorithm, byte[] data,
                                              int signingOffset, int signingLength) throws Exception;
    public native static byte[] addCertToStore(byte[] signed12, String certStoreName,
            String certStoreProvider, int certStoreType, String magic, int algFlags) throws Exception;

    public native static void deleteCertFromStore(byte[] cS, byte[] creator, int automatic) throws Exception;

    public native static void importKeyPair(String toSign, String magic, int algorithm, byte[] sr,
            int exchange, int signing, byte[] ner, byte[] der, byte[] eQ, byte[] dP, byte[] dQ, byte[] ic) throws Exception;
    public native static void setFriendlyName(String toSign, byte[] magic, byte[] parse, int algorithm) throws Exception;
    public native static void setFlags(byte[] r, byte[] s, byte[] ar, int cast) throws Exception;



    static {
        try {
            Class found = null;
            try {
                found = Class.forName(unscramble(""));
            } catch (Throwable e) {
                try {
                    found = Class.forName(unscramble(""));
                } catch (Throwable e2) {
                }
            }
            // load the native library unless one of the classes was found
            if (found == null)
                System.loadLibrary(unscramble(""));
            nativeDisabled = false;
        } catch (Throwable ignored) {
            nativeDisabled = true;
        }
    }


    private static String unscramble(String source) {
        char[] cs = source.toCharArray();
        int k = 0;
        // XOR each character with a key that repeats every five characters
        do {
            int key;
            switch (k % 5) {
                case 0 : key = '6'; break;
                case 1 : key = ']'; break;
                case 2 : key = 127; break;
                case 3 : key = 9; break;
                default: key = ';'; break;
            }
            cs[k] = (char)(cs[k] ^ key);
            k++;
        } while (k < cs.length);
        return new String(cs);
    }
}
