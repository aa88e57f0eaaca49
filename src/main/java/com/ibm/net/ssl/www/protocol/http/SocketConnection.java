/*
 * Wraps one socket with a buffered PrintStream for output and a buffered InputStream for input.
 * connect opens all three and close clears them. Subclasses change the socket type by overriding
 * createSocket. The static initializer picks the default encoding from a system property and falls
 * back to a fixed one when the property is missing, fails checkEncoding, or makes the check throw.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

public class SocketConnection {

	protected Socket socket = null;

	public PrintStream out;

	public InputStream input;

	protected static int portOverride = -1;

	protected static int timeoutOverride = -1;

	protected static String defaultEncoder;

	static {
		PrivilegedAction action = new SystemPropertyAction();
		String encoding = (String) AccessController.doPrivileged(action);
		defaultEncoder = encoding == null ? decode("") : encoding;
		try {
			if (!SocketConnection.checkEncoding(defaultEncoder)) {
				defaultEncoder = decode("");
			}
		}
		catch (Exception e) {
			defaultEncoder = decode("");
		}
	}

	/**
	 * True only when ByteEncoder's output for a fixed string equals the expected bytes exactly.
	 */
	private static boolean checkEncoding(String encoding) throws Exception {
		String value = decode("");
		byte[] expected = new byte[] {};
		return Arrays.equals(ByteEncoder.forEncoding(encoding).encode(value.toCharArray()), expected);
	}

	/**
	 * Any earlier socket is closed first. Unlike the subclass version, the output autoflushes.
	 */
	public void connect(String host, int port) throws IOException, UnknownHostException {
		if (socket != null) {
			close();
		}
		socket = createSocket(host, port);
		try {
			String jvmVersion = System.getProperty(decode(""));
			String thisJvmVersion = decode("");
			if (jvmVersion.compareTo(thisJvmVersion) >= 0) {
				out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), true, defaultEncoder);
			}
			else {
				out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), true);
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new InternalError(defaultEncoder + decode(""));
		}
		input = new BufferedInputStream(socket.getInputStream());
	}

	/**
	 * Overridden by subclasses that need another socket type; this version opens a plain Socket.
	 */
	protected Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return new Socket(host, port);
	}

	/**
	 * Fails with an IOException instead of returning null when not connected.
	 */
	protected InetAddress getLocalAddress() throws IOException {
		if (socket == null) {
			throw new IOException(decode(""));
		}
		else {
			return socket.getLocalAddress();
		}
	}

	/**
	 * Does nothing when not connected. Clearing all three fields makes isConnected false and
	 * allows a later connect.
	 */
	public void close() throws IOException {
		if (!isConnected()) {
			return;
		}
		socket.close();
		socket = null;
		input = null;
		out = null;
	}

	public boolean isConnected() {
		return socket != null;
	}

	public SocketConnection(String host, int port) throws IOException {
		connect(host, port);
	}

	public SocketConnection() {
	}

	// XOR-decodes an obfuscated string with a five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 68;
				break;
			case 1:
				key = 79;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 38;
				break;
			default:
				key = 8;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < chars.length);
		return new String(chars);
	}
}
