/*
 * Looks up one system property whose name xorString works out at run time, packaged as a
 * PrivilegedAction for AccessController.doPrivileged.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class TrustManagerPropertyReader implements PrivilegedAction {
   public Object run() {
      // getProperty returns null when no property of that name is set.
      return System.getProperties().getProperty(xorString(""));
   }

   // Decodes a string obfuscated with a repeating five-value XOR key.
   private static String xorString(String encoded) {
      // toCharArray gives a copy, so each char is changed in place in that copy. Each position i
      // is XORed with one of five keys, picked by i % 5, going from the first char to the last.
      // The result is returned as a new String.
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      boolean checkEnd;
      if (length < 0) {
         checkEnd = false;
      } else {
         checkEnd = true;
      }

      int index = 0;

      while(true) {
         // checkEnd makes the loop alternate between the end test and changing one char. With
         // three chars it tests, changes char 0, tests, changes char 1, tests, changes char 2, and
         // then returns at index 3.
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
               // The key repeats every five chars: position 6 takes the same key as position 1,
               // since 6 % 5 = 1.
               switch(index % 5) {
               case 0:
                  key = 89;
                  break;
               case 1:
                  key = 88;
                  break;
               case 2:
                  key = 36;
                  break;
               case 3:
                  key = 8;
                  break;
               default:
                  key = 97;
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
