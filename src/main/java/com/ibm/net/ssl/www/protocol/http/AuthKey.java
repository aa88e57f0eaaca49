package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;

/**
 * Authorization Key
 */
abstract class AuthKey implements Cloneable {

    static final char SSL_SCHEME = 's';
    static final char PLAIN_SCHEME = 'p';

    static String jvmVersion = System.getProperties().getProperty(xorString(""), ""); //$NON-NLS-1$
    private static ConnectionCache cache = new ConnectionCache();
    char scheme;

    char authType;

    String protocol;

    String host;

    int port;

    String realm;

    String path;

    AuthKey(char scheme, char authType, String host, int port, String realm) {
        this.scheme = scheme;
        this.authType = authType;
        this.protocol = ""; //$NON-NLS-1$
        this.host = host.toLowerCase();
        this.port = port;
        this.realm = realm;
        this.path = null;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (java.lang.CloneNotSupportedException e) {
        }
        return null;
    }

    AuthKey(char scheme, char authType, URL url, String realm) {
        String urlPath;

        this.scheme = scheme;
        this.authType = authType;
        this.protocol = url.getProtocol().toLowerCase();
        this.host = url.getHost().toLowerCase();
        this.port = url.getPort();
        if (this.port == -1 && jvmVersion.compareTo(xorString("")) >= 0) { //$NON-NLS-1$
            this.port = url.getDefaultPort();
        }
        this.realm = realm;

        if (jvmVersion.compareTo(xorString("")) >= 0) { //$NON-NLS-1$
            urlPath = url.getPath();
        } else {
            urlPath = stripQueryAndFragment(url.getFile());
        }
        if (urlPath.length() == 0) this.path = urlPath;
        else this.path = parentDirectory(urlPath);
    }

    static String parentDirectory(String path) {
        int last_slash = path.lastIndexOf('/');
        int last_dot = path.lastIndexOf('.');
        String dir;

        if (last_slash != -1) {
            if (last_slash < last_dot)
                dir = path.substring(0, last_slash + 1);
            else
                dir = path;
        } else {
            dir = null;
        }
        return dir;
    }

    /**
     * find key in cache for URL
     *
     * @param url URL
     *
     * @return AuthKey
     */
    static AuthKey keyFor(URL url) {
        String key;
        int port = url.getPort();

        if (port == -1 && jvmVersion.compareTo(xorString("")) >= 0) //$NON-NLS-1$
            port = url.getDefaultPort();

        key = xorString("") + url.getProtocol().toLowerCase() + "" + url.getHost().toLowerCase() + "" + port; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        return lookupKey(key, url);
    }

    /**
     * find key in cache for URL, realm and authorization type
     *
     * @param url  URL
     * @param realm
     * @param type
     *
     * @return AuthKey
     */
    static AuthKey keyForAuth(URL url, String realm, char type) {
        String key;
        int port = url.getPort();

        if (port == -1 && jvmVersion.compareTo(xorString("")) >= 0) //$NON-NLS-1$
            port = url.getDefaultPort();

        key = xorString("") + type + //$NON-NLS-1$
                "" + //$NON-NLS-1$
                url.getProtocol().toLowerCase() + "" + //$NON-NLS-1$
                url.getHost().toLowerCase() + "" + //$NON-NLS-1$
                port + "" + //$NON-NLS-1$
                realm;
        return lookupKey(key, null);
    }

    static AuthKey lookupKey(String key, URL url) {
        String urlPath;

        if (url == null)
            return cache.getKey(key, null);
        else {
            if (jvmVersion.compareTo(xorString("")) >= 0) { //$NON-NLS-1$
                urlPath = url.getPath();
            } else {
                urlPath = stripQueryAndFragment(url.getFile());
            }
            return cache.getKey(key, urlPath);
        }
    }


    private static String stripQueryAndFragment(String path) {
        int pound = path.indexOf('#');
        String frag = (pound < 0) ? path : path.substring(0, pound);
        int question = frag.indexOf('?');
        return (question != -1) ? frag.substring(0, question) : frag;
    }

    static AuthKey lookupKeyByHostPort(String hostname, int port) {
        String key = xorString("") + hostname.toLowerCase() + "" + port; //$NON-NLS-1$ //$NON-NLS-2$

        return cache.getKey(key, null);
    }

    static AuthKey lookupAuthKey(String hostname, int port,
                                 String realm, char authType) {
        String key = xorString("") + authType + //$NON-NLS-1$
                xorString("") + hostname.toLowerCase() + "" + port + //$NON-NLS-1$ //$NON-NLS-2$
                "" + realm; //$NON-NLS-1$

        return cache.getKey(key, null);
    }


    void register() {
        cache.addKey(buildKey(true), this);
        if (hasRealmKey())
            cache.addKey(buildKey(false), this);
    }

    void unregister() {
        cache.removeKey(buildKey(true), this);
        if (hasRealmKey())
            cache.removeKey(buildKey(false), null);
    }

    abstract boolean hasRealmKey();

    abstract String authSchemeName();

    abstract String authHeaderFor(URL url, String requestMethod);

    abstract boolean applyHeader(HttpRequest request, AuthHeaderParser ahp);

    abstract boolean parseChallenge(String authValue);

    abstract void verifyAuthInfo(String authValue, String type, URL url)
            throws IOException;

    String buildKey(boolean hasRealm) {
        if (hasRealm)
            return "" + scheme + //$NON-NLS-1$
                    "" + authType + //$NON-NLS-1$
                    "" + protocol + //$NON-NLS-1$
                    "" + host + //$NON-NLS-1$
                    "" + port + //$NON-NLS-1$
                    "" + realm; //$NON-NLS-1$
        else
            return "" + scheme + protocol + "" + host + "" + port; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static String xorString(String xorArg) {
        int idx;
        char[] buf = xorArg.toCharArray();
        for (idx = 0; idx < buf.length; idx++)
            buf[idx] ^= "89E\u0001x".charAt(idx % 5);
        return new String(buf);
    }

}
