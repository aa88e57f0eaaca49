/*
 * Builds the URL through the file's URI, which escapes characters such as spaces in the path.
 */
package com.ibm.net.ssl.www;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns files into URLs.
 */
public class FileUrlConverter {

    public static URL fileToUrl(File file) throws MalformedURLException {
        return file.toURI().toURL();
    }
}
