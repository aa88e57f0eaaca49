/*
 * Returns one system property's value, or null if it is absent, by reading it from the full
 * property set. Wrapped in doPrivileged, this lets code without property permission get the value,
 * provided this class's domain holds that permission.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyReadAction implements PrivilegedAction
{
    public Object run() {
        return System.getProperties().getProperty(decode(""));
    }

    /**
     * Each character is XORed with the key for its index modulo 5, so the same call undoes itself.
     */
    private static String decode(String s) {
        char chars[] = s.toCharArray();
        final int max = chars.length;
        int i = 0;
        while (i < max) {
            switch (i % 5) {
                case 0 :
                    chars[i] ^= ' ';
                    break;
                case 1 :
                    chars[i] ^= '1';
                    break;
                case 2 :
                    chars[i] ^= '\r';
                    break;
                case 3 :
                    chars[i] ^= 'i';
                    break;
                default :
                    chars[i] ^= 'W';
                    break;
            }
            i++;
        }
        return new String(chars);
    }
}
