package com.ibm.net.ssl.www.protocol.https;

import java.util.ArrayList;

/**
 * Host patterns, each with a value: a pattern is a host name that may
 * start and/or end with a '*' wildcard, as in "*.example.com" or "192.168.*".
 */
public class HostPatternPool {

    private ArrayList<String> patterns = new ArrayList<String>();

    private ArrayList<Object> values = new ArrayList<Object>();

    public HostPatternPool() {
    }

    /**
     * add a pattern and its value
     *
     * @throws PatternException if a '*' is neither first nor last
     */
    public void add(String pattern, Object value) throws PatternException {
        int star = pattern.indexOf('*', 1);
        if (star != -1 && star != pattern.length() - 1) {
            throw new PatternException("wildcard inside pattern: " + pattern);
        }
        patterns.add(pattern);
        values.add(value);
    }

    /**
     * return the value of the first pattern that matches host, or null
     */
    public Object match(String host) {
        for (int i = 0; i < patterns.size(); i++) {
            String p = patterns.get(i);
            boolean head = p.startsWith("*");
            boolean tail = p.length() > 1 && p.endsWith("*");
            String fixed = p.substring(head ? 1 : 0, tail ? p.length() - 1 : p.length());
            boolean found;
            if (head && tail) {
                found = host.indexOf(fixed) != -1;
            } else if (head) {
                found = host.endsWith(fixed);
            } else if (tail) {
                found = host.startsWith(fixed);
            } else {
                found = host.equals(fixed);
            }
            if (found) {
                return values.get(i);
            }
        }
        return null;
    }
}
