package com.ibm.net.ssl.www.protocol.http;

import java.util.HashMap;

/**
 * The parts of an authentication header such as
 * <code>Digest realm="r", nonce="n", qop=auth</code>: a leading token with
 * no value is the scheme, found under the name "scheme"; the other parts are
 * name=value pairs, the value quoted or not, separated by commas or blanks.
 * Names are compared in any case.
 */
class AuthHeaderParser {

    private HashMap<String, String> params = new HashMap<String, String>();

    AuthHeaderParser(String header) {
        if (header == null) {
            return;
        }
        int i = 0;
        int n = header.length();
        boolean first = true;
        while (i < n) {
            char c = header.charAt(i);
            if (c == ',' || Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            while (i < n && header.charAt(i) != '=' && header.charAt(i) != ','
                    && !Character.isWhitespace(header.charAt(i))) {
                i++;
            }
            String token = header.substring(start, i);
            while (i < n && Character.isWhitespace(header.charAt(i))) {
                i++;
            }
            if (i >= n || header.charAt(i) != '=') {
                if (first) {
                    params.put("scheme", token);
                }
                first = false;
                continue;
            }
            i++;
            while (i < n && Character.isWhitespace(header.charAt(i))) {
                i++;
            }
            StringBuffer value = new StringBuffer();
            if (i < n && header.charAt(i) == '"') {
                for (i++; i < n && header.charAt(i) != '"'; i++) {
                    if (header.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    value.append(header.charAt(i));
                }
                i++;
            } else {
                while (i < n && header.charAt(i) != ',' && !Character.isWhitespace(header.charAt(i))) {
                    value.append(header.charAt(i++));
                }
            }
            params.put(token.toLowerCase(), value.toString());
            first = false;
        }
    }

    /**
     * return the value of the named parameter, or null
     */
    String getParam(String name) {
        return params.get(name.toLowerCase());
    }

    /**
     * return the named parameter as an int, or def if it is absent or no number
     */
    int findInt(String name, int def) {
        try {
            return Integer.parseInt(getParam(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
