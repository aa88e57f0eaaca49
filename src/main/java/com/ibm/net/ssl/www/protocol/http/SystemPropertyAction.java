/*
 * Privileged action that returns the value of one system property, or null when it is unset;
 * SocketConnection's static initializer uses it to choose the default encoding.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {

	public Object run() {
		return System.getProperty(decode(""));
	}

	// XOR-decodes an obfuscated string with a five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 41;
				break;
			case 1:
				key = 78;
				break;
			case 2:
				key = 36;
				break;
			case 3:
				key = 38;
				break;
			default:
				key = 72;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < chars.length);
		return new String(chars);
	}
}
