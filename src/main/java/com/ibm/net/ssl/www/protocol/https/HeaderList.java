package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * An ordered list of HTTP header lines. A line without a name (a response
 * status line) has a null key; a line without a value (a request line) has
 * a null value.
 */
public class HeaderList {

    private ArrayList<String> keys = new ArrayList<String>();

    private ArrayList<String> values = new ArrayList<String>();

    public HeaderList() {
    }

    /**
     * print the lines and the blank line that ends them
     */
    public void print(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            String v = values.get(i);
            if (k == null) {
                out.print(v + "\r\n");
            } else if (v == null) {
                out.print(k + "\r\n");
            } else {
                out.print(k + ": " + v + "\r\n");
            }
        }
        out.print("\r\n");
    }

    /**
     * read a response header block: the status line, then
     * "name: value" lines up to a blank line or the end of the stream
     */
    public void parseHeader(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return;
        }
        keys.add(null);
        values.add(line);
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon == -1) {
                keys.add(line.trim());
                values.add(null);
            } else {
                keys.add(line.substring(0, colon).trim());
                values.add(line.substring(colon + 1).trim());
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer buf = new StringBuffer();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            if (c != '\r') {
                buf.append((char) c);
            }
            c = in.read();
        }
        return buf.toString();
    }

    /**
     * return the value of the first line named name (any case), or null
     */
    public String findValue(String name) {
        for (int i = 0; i < keys.size(); i++) {
            if (name.equalsIgnoreCase(keys.get(i))) {
                return values.get(i);
            }
        }
        return null;
    }

    /**
     * set the value of the line named name (any case), adding it if missing
     */
    public void set(String name, String value) {
        for (int i = 0; i < keys.size(); i++) {
            if (name.equalsIgnoreCase(keys.get(i))) {
                values.set(i, value);
                return;
            }
        }
        keys.add(name);
        values.add(value);
    }

    /**
     * return the value of line i
     */
    public String getValue(int i) {
        return values.get(i);
    }

    /**
     * remove all lines
     */
    public void reset() {
        keys.clear();
        values.clear();
    }
}
