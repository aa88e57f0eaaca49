/*
 * Builds a security provider whose name, info text and eight property entries come from
 * decodeText, with version 1.4. install() inserts a new instance at the top of the provider list
 * only while the static installed flag is false. The constructor sets that flag, so building any
 * instance, even one never inserted, makes later install calls do nothing.
 */
package com.ibm.jsse;

import java.security.Provider;
import java.security.Security;

/**
 * A JSSE security provider.
 */
public final class JSSEProvider extends Provider{
    /**
     * Shared across instances; install reads it while holding the class lock, and the constructor
     * writes it without taking that lock.
     */
    private static boolean installed=false;

    /**
     * Constructor
     */
    public JSSEProvider() {
        super(decodeText(""), 1.4, decodeText(""));
        put(decodeText(""), decodeText(""));
        put(decodeText(""),
                decodeText(""));
        put(decodeText(""), decodeText(""));
        put(decodeText(""), decodeText(""));
        put(decodeText(""), decodeText(""));
        put(decodeText(""), decodeText(""));
        put(decodeText(""), decodeText(""));
        put(decodeText(""), decodeText(""));
        installed = true;
    }

    /**
     * Installs this provider into the Java Security provider list.
     */
    public synchronized static void install()
    {
        // Security.insertProviderAt returns -1 without change if a provider of the same name is
        // already registered.
        if (!installed)
            Security.insertProviderAt(new JSSEProvider(), 1);
    }

    /**
     * Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
     */
    private static String decodeText(String st) {
        char[] chars = st.toCharArray();
        int n = chars.length;
        int i = 0;
        while (i < n) {
            int key;
            // The key cycles with period five, e.g. index 8 gives 8 % 5 = 3, so key 65, and index
            // 5 wraps to key 6.
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 125;
                    break;
            }
            // The same XOR applied twice restores the original char; the keys stay below 128, so
            // the high bits pass through unchanged.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
