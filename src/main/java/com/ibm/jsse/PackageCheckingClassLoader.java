/*
 * A URLClassLoader that asks the installed security manager, if there is one, for package access
 * before each load and then delegates normally. createLoader reads a path property and splits it
 * with JsseBootstrap.parsePathFiles. It passes the raw string, the files and the parent loader to
 * a ClassLoaderAction, which runs under AccessController.doPrivileged, and casts the result. The
 * constructor uses the handler factory shared through JsseBootstrap.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

class PackageCheckingClassLoader extends URLClassLoader
{
    public static ClassLoader createLoader(ClassLoader referenceLoader)
        throws IOException
    {
        // An absent property gives an empty file list, and the null string is still handed to the
        // action.
        String pathString = System.getProperty(decode(""));
        File[] pathFiles
            = (pathString == null) ? new File[0]
                                   : JsseBootstrap.parsePathFiles(pathString);
        ClassLoaderAction action
            = new ClassLoaderAction(pathString, pathFiles, referenceLoader);
        return (PackageCheckingClassLoader)AccessController.doPrivileged(action);
    }
    
    PackageCheckingClassLoader(URL[] urls, ClassLoader referenceLoader)
    {
        super(urls, referenceLoader, JsseBootstrap.getHandlerFactory());
    }

    /**
     * A class name without a dot skips the check; for "a.b.C" the package checked is "a.b". A
     * SecurityException from the check propagates before the parent or the URLs are searched.
     */
    public synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        int lastDotIndex = name.lastIndexOf('.');
        if (lastDotIndex != -1) {    // won't be if no package.
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPackageAccess(name.substring(0, lastDotIndex));
            }
        }
        return super.loadClass(name, resolve);
    }

    /**
     * Same position-keyed XOR as the other decode methods, with this class's own five keys.
     */
    private static String decode(String s) {
        char chars[] = s.toCharArray();
        final int max = chars.length;
        int i = 0;
        do {
            switch (i % 5) {
                case 0 :
                    chars[i] ^= ',';
                    break;
                case 1 :
                    chars[i] ^= '`';
                    break;
                case 2 :
                    chars[i] ^= 'O';
                    break;
                case 3 :
                    chars[i] ^= 'r';
                    break;
                default :
                    chars[i] ^= '@';
                    break;
            }
            i++;
        } while (i < max);
        return new String(chars);
    }
}
