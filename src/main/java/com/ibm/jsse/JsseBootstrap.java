/*
 * Builds, during class initialization, the class loader chain the rest of the package loads
 * classes from, and can also install a security manager. The eagerly created instance makes a
 * PathClassLoader from a system property, wraps it as the parent of a PackageCheckingClassLoader,
 * and sets that outer loader as the current thread's context loader. Static helpers split a path
 * string into File objects and turn files into canonical URLs, and the loaders in this package
 * reach them through package-private wrappers. The handler factory field is declared before
 * instance because static initializers run in textual order, and both loaders read the factory
 * while instance is being built.
 */
package com.ibm.jsse;

import com.ibm.net.ssl.www.FileUrlConverter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class JsseBootstrap
{
    /**
     * Passed by both loaders to URLClassLoader as their stream handler factory; if it were
     * initialized after instance, getHandlerFactory would still return null while the constructor
     * runs.
     */
    private static URLStreamHandlerFactory handlerFactory
        = new StreamHandlerFactory(null);
    
    private static URLStreamHandler handler;
    
    /**
     * Because it is built in a static initializer, an error thrown by the constructor surfaces
     * when JsseBootstrap is first initialized, and later uses of the class then fail as well.
     */
    private static JsseBootstrap instance
        = new JsseBootstrap();

    public static JsseBootstrap getInstance() {
        return instance;
    }
    
    /**
     * The outer, package-checking loader; its parent is the path loader built first.
     */
    private ClassLoader classLoader;
    
    public JsseBootstrap()
    {
        PathClassLoader pathLoader;
        try {
            // An IOException from either loader is turned into an InternalError, so the
            // constructor never finishes with a null loader.
            pathLoader = PathClassLoader.create();
        }
        catch (IOException ioe) {
            throw new InternalError(decode(""));
        }
        try
        {
            classLoader = PackageCheckingClassLoader.createLoader(pathLoader);
        }
        catch (IOException ioe) {
            throw new InternalError(decode(""));
        }
        // Set only after both loaders exist, so code that consults the context loader always gets
        // the package-checking one.
        Thread.currentThread().setContextClassLoader(classLoader);

        // Now process the security manager, if any.

        String securityManagerName
            = System.getProperty(decode(""));

        // When the property is absent, no security manager is installed and any existing one is
        // left alone.
        if (securityManagerName != null) {
            SecurityManager securityManager = null;
            if ("".equals(securityManagerName)
                || (decode("").equals(securityManagerName))) {
                // An empty value, or the one reserved value, creates a
                // standard security manager.
                securityManager = new SecurityManager();
            }
            else {
                // Any other value is treated as a class name and loaded through the
                // package-checking loader; the four failures caught here leave securityManager
                // null, and the check below reports that null as an InternalError that includes
                // the value.
                try {
                    securityManager = (SecurityManager)
                        classLoader.loadClass(securityManagerName).newInstance();
                }
                catch (IllegalAccessException e) {}
                catch (InstantiationException e) {}
                catch (ClassNotFoundException e) {}
                catch (ClassCastException e) {}
            }
            if (securityManager == null) {
                throw new InternalError
                    (decode("")+
                     securityManagerName);
            }
            else {
				System.setSecurityManager(securityManager);
		    }
        }
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Returns one URL per file, in the same order, each produced by toCanonicalUrl; an empty array
     * gives an empty array.
     */
    private static URL[] filesToUrls(File[] files)
    {
        URL[] urls = new URL[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = toCanonicalUrl(files[i]);
        }
        return urls;
    }

    /**
     * Keeps empty segments as new File(""), so with ':' as the separator "a::b" gives [a, "", b]
     * and "a:" gives [a, ""]; a null path gives an empty array.
     */
    private static File[] splitPath(String path)
    {
        File[] result;
        
        // "path" can be null.
        if (path != null) {
            // Find out how many paths there are.
            int count = 1;
            // Counting pass: n separators mean n+1 segments, so count starts at 1.
            int nextIndex = 0;
            while ((nextIndex = path.indexOf(File.pathSeparator, nextIndex)) != -1) {
                nextIndex++;
                count++;
            }
            
            // Now get the paths.
            result = new File[count];
            int startIndex = 0;
            int endIndex = 0;
            int index = 0;
            while ((endIndex = path.indexOf(File.pathSeparator, startIndex)) != -1) {
                // Treat each segment as a file.
                int length = endIndex - startIndex;
                if (length > 0) {
                    result[index++] = new File(path.substring(startIndex, endIndex));
                }
                else {
                    result[index++] = new File("");
                }
                startIndex = endIndex + 1;
            }
            // Text after the last separator; a path that ends with a separator still gets a final
            // empty entry.
            if (startIndex < path.length()) {
                result[index++] = new File(path.substring(startIndex));
            }
            else {
                result[index++] = new File("");
            }
            if (index != count) {
                File[] exactResult = new File[index];
                System.arraycopy(result, 0, exactResult, 0, index);
                result = exactResult;
            }
        }
        else {
            result = new File[0];
        }
        return result;
    }

    /**
     * Uses the canonical form when getCanonicalFile succeeds and the given file otherwise, then
     * converts it with FileUrlConverter; a MalformedURLException becomes an InternalError.
     */
    static URL toCanonicalUrl(File file)
    {
        try {
            file = file.getCanonicalFile();
        }
        catch (IOException ioe) {
            // Fall back to the original file.
        }
        try {
            return FileUrlConverter.fileToUrl(file);
        }
        catch (MalformedURLException mue) {
            throw new InternalError();
        }
    }

    static URLStreamHandlerFactory getHandlerFactory()
    {
        return handlerFactory;
    }
    
    /**
     * PackageCheckingClassLoader.createLoader uses this to split its path property.
     */
    static File[] parsePathFiles(String path) 
    {
        return splitPath(path);
    }
    
    static URL[] toUrlArray(File[] files) {
        return filesToUrls(files);
    }

    /**
     * XORs each character with one of five key characters chosen by its index modulo 5; applying
     * the same key again restores the input.
     */
    private static String decode(String s) {
        char chars[] = s.toCharArray();
        final int max = chars.length;
        int i = 0;
        do {
            switch (i % 5) {
                case 0 :
                    chars[i] ^= '\005';
                    break;
                case 1 :
                    chars[i] ^= '\024';
                    break;
                case 2 :
                    chars[i] ^= 'l';
                    break;
                case 3 :
                    chars[i] ^= '/';
                    break;
                default :
                    chars[i] ^= '\033';
                    break;
            }
            i++;
        } while (i < max);
        return new String(chars);
    }
}
