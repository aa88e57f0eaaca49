/*
 * A URLClassLoader whose URLs are every entry found inside the directories named by a system
 * property. create reads and tokenizes the property and builds the loader through a
 * LoaderPrivilegedAction under AccessController.doPrivileged, unwrapping a
 * PrivilegedActionException into the IOException the constructor declares. toUrls lists each
 * directory and converts each child with JsseBootstrap.toCanonicalUrl. URL protocols are served by
 * the factory that JsseBootstrap shares.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;
import java.util.Vector;

class PathClassLoader extends URLClassLoader
{
    /**
     * The directories as given, not the child URLs derived from them.
     */
    private File[] paths;

    /**
     * Return a PathClassLoader initialized from the path list held in a
     * system property.
     *
     * @exception IOException thrown if URL for file cannot be
     * created.
     */
    public static PathClassLoader create() 
        throws IOException
    {
        File[] pathFiles = getPathFiles();
        try {
            LoaderPrivilegedAction loaderAction
                = new LoaderPrivilegedAction(pathFiles);
            return (PathClassLoader)
                AccessController.doPrivileged(loaderAction);
        }
        catch (PrivilegedActionException pae) {
            // The constructor's only checked exception is IOException, so the wrapped exception is
            // cast to that.
            throw (IOException)pae.getException();
        }
    }

    public PathClassLoader(File[] paths)
        throws IOException
    {
        // With a null parent, delegation reaches only the bootstrap loader and not the application
        // class path.
        super(toUrls(paths), null, JsseBootstrap.getHandlerFactory());
        this.paths = paths;
    }

    private static File[] getPathFiles()
    {
        String path = System.getProperty(decode(""));
        if (path != null) {
            // Split the property into its paths.
            StringTokenizer tokens = new StringTokenizer(path, File.pathSeparator);
            int count = tokens.countTokens();
            File[] paths = new File[count];
            for (int i = 0; i < count; i++) {
                paths[i] = new File(tokens.nextToken());
            }
            return paths;
        }
        return new File[0];
    }
    
    private static URL[] toUrls(File[] paths)
        throws IOException
    {
        Vector urls = new Vector();
        for (int i = 0; i < paths.length; i++) {
            File pathFile = paths[i];
            // list returns null for a path that is not a readable directory, so such entries add
            // no URLs. Every child is added, file or subdirectory, in whatever order list returns.
            String[] fileNames = pathFile.list();
            if (fileNames != null) {
                for (int j = 0; j < fileNames.length; j++) {
                    urls.add(JsseBootstrap.toCanonicalUrl
                             (new File(pathFile, fileNames[j])));
                }
            }
        }
        URL[] urlArray = new URL[urls.size()];
        urls.copyInto(urlArray);
        return urlArray;
    }

    /**
     * Same position-keyed XOR scheme, with this class's own five keys.
     */
    private static String decode(String s) {
        char chars[] = s.toCharArray();
        final int max = chars.length;
        int i = 0;
        do {
            switch (i % 5) {
                case 0 :
                    chars[i] ^= '~';
                    break;
                case 1 :
                    chars[i] ^= 'N';
                    break;
                case 2 :
                    chars[i] ^= '0';
                    break;
                case 3 :
                    chars[i] ^= '\031';
                    break;
                default :
                    chars[i] ^= 'V';
                    break;
            }
            i++;
        } while (i < max);
        return new String(chars);
    }
}
