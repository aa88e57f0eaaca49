/*
 * Reads a single system property from System.getProperties() and returns its value, or null when
 * it is missing. Used as a PrivilegedAction, the read is checked against this class's own domain
 * instead of its callers' domains.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyQueryAction implements PrivilegedAction
{
    public Object run() {
        return System.getProperties().getProperty(decode(""));
    }

    /**
     * Position-keyed XOR over five key characters, reversible by running it again.
     */
    private static String decode(String s) {
        char chars[] = s.toCharArray();
        final int max = chars.length;
        int i = 0;
        while (i < max) {
            switch (i % 5) {
                case 0 :
                    chars[i] ^= 'M';
                    break;
                case 1 :
                    chars[i] ^= ']';
                    break;
                case 2 :
                    chars[i] ^= 'v';
                    break;
                case 3 :
                    chars[i] ^= 'P';
                    break;
                default :
                    chars[i] ^= 'x';
                    break;
            }
            i++;
        }
        return new String(chars);
    }
}
