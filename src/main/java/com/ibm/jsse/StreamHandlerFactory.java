/*
 * Creates URL stream handlers by reflection. The class name is a fixed prefix, then the protocol,
 * then a fixed suffix, and the named class is loaded with Class.forName and made through its
 * no-argument constructor. Every call builds a new handler. When loading or instantiating fails,
 * the stack trace is printed and an InternalError naming the protocol is thrown, so the method
 * never returns null.
 */
package com.ibm.jsse;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

class StreamHandlerFactory implements URLStreamHandlerFactory
{
    /**
     * Computed once when the class is initialized and reused for every protocol.
     */
    private static String prefix = decode("");
    
    private StreamHandlerFactory()
    {}

    /**
     * The argument is not used, and JsseBootstrap passes null; this only gives package code a way
     * to call the private constructor.
     */
    StreamHandlerFactory(LoaderPrivilegedAction ignored)
    {
        this();
    }

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        // The protocol string is inserted exactly as given, with no change of case, so the handler
        // class name follows it.
        String className =
                prefix +
                "" + protocol +
                decode("");
        
        try {
            return (URLStreamHandler)Class.forName(className).newInstance();
        }
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        catch (InstantiationException ie) {
            ie.printStackTrace();
        }
        catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        // Reached only after one of the three catches above has printed its trace.
        throw new InternalError
              (decode("")+
               protocol +
               decode(""));
    }

    private static String decode(String s) {
        char chars[] = s.toCharArray();
        final int max = chars.length;
        int i = 0;
        do {
            switch (i % 5) {
                case 0 :
                    chars[i] ^= 'l';
                    break;
                case 1 :
                    chars[i] ^= '!';
                    break;
                case 2 :
                    chars[i] ^= 'j';
                    break;
                case 3 :
                    chars[i] ^= 'P';
                    break;
                default :
                    chars[i] ^= '\022';
                    break;
            }
            i++;
        } while (i < max);
        return new String(chars);
    }
}
