/*
 * Opens one client socket for a URL, either directly or through a proxy, then writes requests and
 * parses responses on it. The constructor resolves the host, fills in the default port and calls
 * establishConnection. That method uses an explicit proxy, a proxy named by system properties
 * unless the host is loopback or on the no-proxy list, or a direct socket. getConnection first
 * tries a static keep-alive cache. The expected order of calls is sendRequest, getResponse,
 * reading getInputStream, then releaseConnection, which caches or closes the connection from the
 * parsed keep-alive state.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import com.ibm.net.ssl.www.protocol.https.HeaderList;
import com.ibm.net.ssl.www.protocol.https.HostPatternPool;
import com.ibm.net.ssl.www.protocol.https.PatternException;

public class HttpClientConnection extends SocketConnection {

	/**
	 * Set by getConnection when the instance came from the keep-alive cache.
	 */
	protected boolean fromCache = false;

	/**
	 * Last header list sent; kept so a failed read can resend it. While null, no retry is
	 * attempted.
	 */
	HeaderList request;

	/**
	 * Body sent with the last request; it is written again on a retry.
	 */
	RequestBody postData = null;

	/**
	 * Limits automatic resending to one attempt; cleared once a transfer-encoded or persistent
	 * response stream is set up.
	 */
	boolean retrying = false;

	/**
	 * Parsed no-proxy patterns shared by all instances. They are rebuilt only when the property
	 * text differs from lastNoProxyList, under the class lock in isNoProxyHost.
	 */
	private static HostPatternPool noProxyHosts = null;

	private static String lastNoProxyList = null;

	private static final int HTTP_CONTINUE = 100;

	static final int DEFAULT_PORT = 80;

	public static String proxyHost = null;

	public static int defaultProxyPort = DEFAULT_PORT;

	/**
	 * Explicit proxy from the constructor, or the property proxy once connecting to it succeeded;
	 * null means no proxy was chosen.
	 */
	private String proxyHostName = null;

	/**
	 * Stays -1 until a proxy port is set; a negative explicit port is replaced by getDefaultPort.
	 */
	private int proxyPort = -1;

	/**
	 * When true, proxies named by system properties are skipped.
	 */
	protected boolean direct;

	/**
	 * True only when the socket goes to a proxy; getRequestFile then sends an absolute target.
	 */
	public boolean usingProxy = false;

	/**
	 * Numeric address of the URL host, or the host name itself when resolution fails; used for the
	 * security check and for direct connects.
	 */
	protected String resolvedHost;

	protected int port;

	protected static KeepAliveConnections cache = new KeepAliveConnections();

	/**
	 * Set by parseResponse. While true, establishConnection keeps the current socket instead of
	 * reconnecting.
	 */
	boolean keepAlive = false;

	/**
	 * Uses left on this socket; -1 means unknown. releaseConnection decrements it and closes the
	 * socket at zero or below.
	 */
	int keepAliveCount = -1;

	int keepAliveMax = 0;

	protected URL url;

	/**
	 * Subclasses override this to change both the port used for URLs without one and the fallback
	 * proxy port.
	 */
	protected int getDefaultPort() {
		return HttpClientConnection.DEFAULT_PORT;
	}

	public static synchronized void resetCache() {
	}

	/**
	 * The alternate action is asked only when the primary returns null. An empty value is turned
	 * into null, so callers test only for null.
	 */
	private String getProxyHostProperty() {
		String proxyHost = (String) AccessController.doPrivileged(new ProxyHostAction(this));
		if (proxyHost == null) {
			proxyHost = (String) AccessController.doPrivileged(new AlternateProxyHostAction(this));
		}
		if (proxyHost != null && proxyHost.length() == 0) {
			proxyHost = null;
		}
		return proxyHost;
	}

	/**
	 * The action reports the port by filling the one-element array; if it leaves it untouched, the
	 * result is 0.
	 */
	private int getProxyPortProperty() {
		final int retval[] = new int[] { 0 };
		AccessController.doPrivileged(new ProxyPortAction(this, retval));
		return retval[0];
	}

	/**
	 * Keep-alive is on unless the property is set; a set value enables it only when
	 * Boolean.valueOf accepts it, that is "true" ignoring case.
	 */
	public boolean isKeepAliveEnabled() {
		boolean enabled = true;
		String keepAlive = (String) AccessController.doPrivileged(new KeepAliveAction(this));
		if (keepAlive != null) {
			enabled = Boolean.valueOf(keepAlive).booleanValue();
		}
		return enabled;
	}

	/**
	 * Re-reads the no-proxy property on each call and clears the pool when it is absent. Tokens
	 * are lower-cased before they are added, so callers pass lower-cased hosts. A pattern error is
	 * printed, and the patterns added before it stay in the new pool.
	 */
	private boolean isNoProxyHost(String host) {
		synchronized (getClass()) {
			String noProxyList = (String) AccessController.doPrivileged(new NonProxyHostsAction(this));
			if (noProxyList == null) {
				HttpClientConnection.noProxyHosts = null;
			}
			else if (!noProxyList.equals(HttpClientConnection.lastNoProxyList)) {
				HostPatternPool noProxies = new HostPatternPool();
				StringTokenizer st = new StringTokenizer(noProxyList, "", false);
				try {
					while (st.hasMoreTokens()) {
						noProxies.add(st.nextToken().toLowerCase(), Boolean.TRUE);
					}
				}
				catch (PatternException ex) {
					System.err.println(decode2("") + ex);
				}
				HttpClientConnection.noProxyHosts = noProxies;
			}
			lastNoProxyList = noProxyList;
		}
		if (HttpClientConnection.noProxyHosts == null) {
			return false;
		}
		Object obj = HttpClientConnection.noProxyHosts.match(host);
		if (obj != null) {
			return true;
		}
		return false;
	}

	protected HttpClientConnection() {
	}

	private HttpClientConnection(URL url) throws IOException {
		this(url, null, -1, false);
	}

	protected HttpClientConnection(URL url, boolean direct) throws IOException {
		this(url, null, -1, direct);
	}

	public HttpClientConnection(URL url, String proxy, int proxyPort) throws IOException {
		this(url, proxy, proxyPort, false);
	}

	/**
	 * Only a non-direct connection records the explicit proxy; for example a proxy port of -1
	 * becomes 80 here. The constructor ends by connecting, so a constructed instance already has a
	 * socket.
	 */
	private HttpClientConnection(URL url, String proxy, int proxyPort, boolean direct) throws IOException {
		this.direct = direct;
		if (!direct) {
			proxyHostName = proxy;
			this.proxyPort = proxyPort < 0 ? getDefaultPort() : proxyPort;
		}
		try {
			this.resolvedHost = InetAddress.getByName(url.getHost()).getHostAddress();
		}
		catch (UnknownHostException e) {
			this.resolvedHost = url.getHost();
		}
		this.url = url;
		this.port = url.getPort();
		if (this.port == -1) {
			this.port = getDefaultPort();
		}
		establishConnection();
	}

	public static HttpClientConnection getConnection(URL url) throws IOException {
		return getConnection(url, true);
	}

	public static HttpClientConnection getConnection(URL url, boolean useCache) throws IOException {
		return getConnection(url, null, -1, useCache);
	}

	/**
	 * A cache hit skips connection setup, so the security check is repeated here with the URL's
	 * host and port. url is replaced so that request formatting uses the new URL. The proxy
	 * arguments are used only when a new connection is built.
	 */
	public static HttpClientConnection getConnection(URL url, String proxy, int proxyPort, boolean useCache) throws IOException {
		HttpClientConnection ce = null;
		if (useCache) {
			ce = HttpClientConnection.cache.get(url, null);
			if (ce != null) {
				ce.fromCache = true;
			}
		}
		if (ce == null) {
			ce = new HttpClientConnection(url, proxy, proxyPort);
		}
		else {
			SecurityManager security = System.getSecurityManager();
			if (security != null) {
				security.checkConnect(url.getHost(), url.getPort());
			}
			ce.url = url;
		}
		return ce;
	}

	/**
	 * For example, a count of 2 after a response drops to 1 and the connection is cached; the next
	 * release drops it to 0 and closes it. The default count of -1 closes at once, as do
	 * keep-alive being off and an error recorded on the output stream.
	 */
	public void releaseConnection() {
		--keepAliveCount;
		if (keepAliveCount <= 0 || !keepAlive || out.checkError()) {
			close();
		}
		else {
			cacheConnection();
		}
	}

	/**
	 * Stored with a null second key, matching the lookup in getConnection.
	 */
	protected void cacheConnection() {
		HttpClientConnection.cache.put(url, null, this);
	}

	/**
	 * Unlike the superclass, this leaves any old socket and the input stream untouched, since
	 * getResponse creates the input. The output does not autoflush, so the send methods flush
	 * explicitly. The encoding-aware PrintStream is used only when the version property is at
	 * least a fixed string, compared lexicographically.
	 */
	public void connect(String host, int port) throws IOException {
		socket = createSocket(host, port);
		try {
			String jvmVersion = System.getProperty(decode2(""));
			final String thisJvmVersion = decode2("");
			if (jvmVersion.compareTo(thisJvmVersion) >= 0) {
				out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, defaultEncoder);
			}
			else {
				out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new InternalError(defaultEncoder + decode2(""));
		}
		socket.setTcpNoDelay(true);
	}

	public boolean isTunneling() {
		return false;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void prepareConnect() throws IOException, UnknownHostException {
	}

	/**
	 * Checked exceptions from the privileged action arrive wrapped and are rethrown as
	 * IOException; any other checked exception type would fail the cast.
	 */
	private synchronized void connectHttp(String host, int port) throws IOException {
		try {
			AccessController.doPrivileged(new HttpConnectAction(this, host, port));
		}
		catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	/**
	 * Uses the superclass connect, which closes a previous socket and creates both streams.
	 */
	private void connectPlain(String host, int port) throws IOException, UnknownHostException {
		super.connect(host, port);
	}

	private synchronized void connectHttps(String host, int port) throws IOException {
		try {
			AccessController.doPrivileged(new HttpsConnectAction(this, host, port));
		}
		catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	private boolean isLoopbackHost(String host) {
		if (host == null || host.length() == 0) {
			return false;
		}
		if (host.equalsIgnoreCase(decode2(""))) {
			return true;
		}
		if (!Character.isDigit(host.charAt(0))) {
			return false;
		}
		boolean firstOctet = true;
		int numOctets = 0;
		final char[] addr = host.toCharArray();
		for (int idx = 0; idx < addr.length; idx++) {
			char ch = addr[idx];
			if (ch < '0' || ch > '9') {
				return false;
			}
			int acc = 0;
			while (ch != '.') {
				if (ch < '0' || ch > '9') {
					return false;
				}
				acc = acc * 10 + ch - '0';
				if (++idx >= addr.length) {
					break;
				}
				ch = addr[idx];
			}
			if (acc > 255) {
				return false;
			}
			if (firstOctet) {
				firstOctet = false;
				if (acc != 127) {
					return false;
				}
			}
			numOctets++;
		}
		if (numOctets != 4 || host.endsWith("")) {
			return false;
		}
		return true;
	}

	/**
	 * The security check runs even for a kept-alive connection, which then returns without
	 * reconnecting. The proxy fields are recorded only after a property proxy connect succeeds. A
	 * failed property proxy attempt falls back to a direct connect. The first branch covers two
	 * fixed protocol names and connects with this class's connect; every other protocol uses
	 * connectHttps and connectPlain.
	 */
	protected synchronized void establishConnection() throws IOException {
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkConnect(resolvedHost, port);
		}
		if (keepAlive) {
			return;
		}
		String host = url.getHost().toLowerCase();
		boolean localHost = isLoopbackHost(host);
		if (url.getProtocol().equals(decode2("")) || url.getProtocol().equals(decode2(""))) {
			if (proxyHostName != null && !localHost) {
				connectHttp(proxyHostName, proxyPort);
				usingProxy = true;
				return;
			}
			String tempHost = getProxyHostProperty();
			if (tempHost != null && !direct && !localHost && !isNoProxyHost(host) && !isNoProxyHost(resolvedHost)) {
				try {
					int tempPort = getProxyPortProperty();
					connectHttp(tempHost, tempPort);
					proxyHostName = tempHost;
					proxyPort = tempPort;
					usingProxy = true;
					return;
				}
				catch (IOException e) {
				}
			}
			// Reached when no proxy applies or the property proxy failed; the socket goes to the
			// resolved address and the URL port.
			connect(resolvedHost, port);
			usingProxy = false;
		}
		else {
			if (proxyHostName != null && !localHost) {
				connectHttps(proxyHostName, proxyPort);
				usingProxy = true;
				return;
			}
			String tempHost = getProxyHostProperty();
			if (tempHost != null && !direct && !localHost && !isNoProxyHost(host) && !isNoProxyHost(resolvedHost)) {
				try {
					int tempPort = getProxyPortProperty();
					connectHttps(tempHost, tempPort);
					proxyHostName = tempHost;
					proxyPort = tempPort;
					usingProxy = true;
					return;
				}
				catch (IOException e) {
				}
			}
			connectPlain(resolvedHost, port);
			usingProxy = false;
		}
	}

	/**
	 * When proxied, the protocol, a separator and the host, plus an explicit port if the URL has
	 * one, are put in front of the path. A result containing a newline is rejected because it
	 * would split the request line.
	 */
	public String getRequestFile() throws IOException {
		String fileName = url.getFile();
		if (fileName == null || fileName.length() == 0) {
			fileName = "";
		}
		if (usingProxy) {
			String host = url.getProtocol() + decode2("") + url.getHost();
			if (url.getPort() != -1) {
				host = host + "" + url.getPort();
			}
			fileName = host + fileName;
		}
		if (fileName.indexOf('\n') == -1) {
			return fileName;
		}
		else {
			throw new MalformedURLException(decode2(""));
		}
	}

	/**
	 * Stores the headers for a possible retry and writes no body.
	 */
	public void sendHeader(HeaderList headerRequest) {
		request = headerRequest;
		request.print(out);
		out.flush();
	}

	public void sendRequest(HeaderList headerRequest, RequestBody data) throws IOException {
		request = headerRequest;
		request.print(out);
		this.postData = data;
		if (postData != null) {
			postData.writeTo(out);
		}
		out.flush();
	}

	/**
	 * On a read failure, close clears keepAlive, so establishConnection really opens a new socket.
	 * The request is then resent once and read again. retrying is set before the recursive call,
	 * which bounds this to one retry. There is no retry without a stored request or on an SSL
	 * socket.
	 */
	public boolean getResponse(HeaderList responseHeaders, ResponseEntry cachedEntry) throws IOException {
		try {
			input = socket.getInputStream();
			input = new BufferedInputStream(input);
			return parseResponse(responseHeaders, cachedEntry);
		}
		catch (IOException e) {
			close();
			if (retrying || request == null || socket instanceof SSLSocket) {
				throw e;
			}
			retrying = true;
			establishConnection();
			sendRequest(request, postData);
			return getResponse(responseHeaders, cachedEntry);
		}
	}

	private boolean parseResponse(HeaderList responseHeaders, ResponseEntry cachedEntry) throws IOException {
		int nread = 0;
		keepAliveCount = -1;
		keepAliveMax = 0;
		int count = 0;
		byte[] header = new byte[8];
		boolean http;
		try {
			// The mark covers the up to 8 peeked bytes, so reset hands the full status line to
			// parseHeader.
			for (input.mark(10); nread < 8; nread += count) {
				count = input.read(header, nread, 8 - nread);
				if (count < 0) {
					break;
				}
			}
			String connectionHeader = null;
			// Checks whether the first seven bytes match a fixed prefix.
			http = header[0] == 72 && header[1] == 84 && header[2] == 84 && header[3] == 80 && header[4] == 47 && header[5] == 49 && header[6] == 46;
			input.reset();
			if (http) {
				responseHeaders.parseHeader(input);
				// Through a proxy, a proxy-specific connection header is looked up before the
				// plain one.
				if (usingProxy) {
					connectionHeader = responseHeaders.findValue(decode2(""));
				}
				if (connectionHeader == null) {
					connectionHeader = responseHeaders.findValue(decode2(""));
				}
				if (connectionHeader != null && connectionHeader.toLowerCase().equals(decode2(""))) {
					AuthHeaderParser keepAliveHeader = new AuthHeaderParser(responseHeaders.findValue(decode2("")));
					if (keepAliveHeader != null) {
						keepAliveCount = keepAliveHeader.findInt(decode2(""), 5);
						keepAliveMax = keepAliveHeader.findInt(decode2(""), 5);
					}
				}
				else if (header[7] != 48) {
					if (connectionHeader != null) {
						keepAliveCount = 1;
					}
					else {
						keepAliveCount = 2;
					}
				}
			}
			else if (nread != 8) {
				if (retrying || request == null || socket instanceof SSLSocket) {
					throw new SocketException(decode2(""));
				}
				retrying = true;
				close();
				establishConnection();
				sendRequest(request, postData);
				return getResponse(responseHeaders, cachedEntry);
			}
			else {
				responseHeaders.set(decode2(""), decode2(""));
			}
		}
		catch (IOException e) {
			throw e;
		}
		int status = -1;
		try {
			// Skips to the first non-space after the first space and reads three digits; for
			// example "HTTP/1.1 200 OK" gives 200. Any failure leaves status at -1.
			String statusLine = responseHeaders.getValue(0);
			int nStart;
			for (nStart = statusLine.indexOf(32); statusLine.charAt(nStart) == ' '; nStart++) {
			}
			status = Integer.parseInt(statusLine.substring(nStart, nStart + 3));
		}
		catch (Exception e) {
		}
		// An interim response is discarded and the next one is parsed from the same stream.
		if (status == HttpClientConnection.HTTP_CONTINUE) {
			responseHeaders.reset();
			return parseResponse(responseHeaders, cachedEntry);
		}
		int contentLength = -1;
		String transferEncoding = null;
		try {
			transferEncoding = responseHeaders.findValue(decode2(""));
		}
		catch (Exception e) {
		}
		// A matching transfer encoding wraps the stream and forces keep-alive with a count of at
		// least 1; contentLength stays -1, so the cache entry is released below.
		if (transferEncoding != null && transferEncoding.equalsIgnoreCase(decode2(""))) {
			input = new TransferInputStream(input, this, responseHeaders);
			if (keepAliveCount < 0) {
				keepAliveCount = 1;
			}
			keepAlive = true;
			retrying = false;
		}
		else {
			try {
				String sLength = responseHeaders.findValue(decode2(""));
				contentLength = Integer.parseInt(sLength);
			}
			catch (Exception e) {
			}
			// Without that encoding, keep-alive needs a count above 1 and either a parsed length
			// or a bodiless 304 or 204 status.
			if (keepAliveCount > 1 && (contentLength >= 0 || status == 304 || status == 204)) {
				keepAlive = true;
			}
			else if (keepAlive) {
				keepAlive = false;
			}
		}
		// A positive length gives the entry a range of 0 to length. A persistent connection wraps
		// the input so it can hand the connection back; otherwise the entry stream is used. Zero
		// or unknown length returns the entry to the pool.
		if (contentLength > 0) {
			cachedEntry.setSource(url.getFile(), responseHeaders.findValue(decode2("")));
			cachedEntry.setRange(0, contentLength);
			if (isPersistent()) {
				input = new PersistentInputStream(input, cachedEntry, this);
				retrying = false;
			}
			else {
				input = new EntryInputStream(input, cachedEntry);
			}
		}
		else {
			EntryPool.instance.release(cachedEntry);
		}
		return http;
	}

	public synchronized InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public String toString() {
		return getClass().getName() + "" + url + "";
	}

	/**
	 * Requires both the property setting and the keep-alive state parsed from the last response.
	 */
	public final boolean isPersistent() {
		return isKeepAliveEnabled() && keepAlive;
	}

	protected void finalize() throws Throwable {
	}

	/**
	 * keepAlive is cleared before closing so the next establishConnection reconnects. Unlike the
	 * superclass close, the socket field is not cleared, and exceptions are ignored.
	 */
	public void close() {
		try {
			keepAlive = false;
			socket.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns null on a direct connection even if a proxy name was configured.
	 */
	public String getProxyHost() {
		if (!usingProxy) {
			return null;
		}
		return proxyHostName;
	}

	/**
	 * Returns the port even when no proxy is in use, or -1 if none was set.
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	// Static access to connectPlain.
	static void connectDirect(HttpClientConnection connection, String host, int port) throws IOException, UnknownHostException {
		connection.connectPlain(host, port);
	}

	// XOR-decodes an obfuscated string with a five-value key.
	private static String decode2(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 76;
				break;
			case 2:
				key = 102;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 69;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < chars.length);
		return new String(chars);
	}
}
