package com.mc.net;

import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.NetException;
import com.mc.net.callback.INetProxyEvent;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The connection of the client to a server, optionally over TLS and through an HTTP proxy (the
 * settings net.proxyHost and net.proxyPort name it; no proxy when net.proxyHost is not set).
 */
public class NetClient extends NetSession {

	/** The property change fired when reconnect() succeeded */
	public static final String RECONNECTION_SUCCESSFUL = "NETCLIENT_RECONNECTION_SUCCESSFUL";

	private static final int CONNECT_TIMEOUT_MS = 15000;

	private final String m_host;
	private final int m_port;
	private final boolean m_useSSL;
	private final PropertyChangeSupport m_changeSupport = new PropertyChangeSupport(this);
	/**
	 * These fields are volatile because setProxyCallback() and reconnect() set or read them
	 * without the lock.
	 */
	private volatile INetProxyEvent m_proxyCallback;
	private volatile String m_proxyUser;
	private volatile String m_proxyPassword;

	/**
	 * @param name
	 *            the name of the connection, for logs and thread names
	 */
	public NetClient(String name, String host, int port, boolean useSSL) {
		super(name);
		m_host = host;
		m_port = port;
		m_useSSL = useSSL;
	}

	/**
	 * Connects without proxy credentials
	 */
	public void connect() throws NetException {
		connectThroughProxy(null, null);
	}

	/**
	 * Connects (through the proxy when one is set); does nothing when connected
	 * 
	 * @param proxyUser
	 *            the proxy user, null for none
	 * @throws NetException
	 *             when the connection can't be made
	 */
	public synchronized void connectThroughProxy(String proxyUser, String proxyPassword) throws NetException {
		// When already connected, the new credentials are not stored.
		if (isConnected())
			return;
		// The credentials are stored before opening, because tunnel() sends them and reconnect()
		// reuses them.
		m_proxyUser = proxyUser;
		m_proxyPassword = proxyPassword;
		try {
			attach(open());
		} catch (IOException e) {
			throw new NetException("Cannot connect " + getName() + " to " + m_host + ":" + m_port + ": " + e.getMessage(), e);
		}
		// onConnected() runs while the lock is still held.
		onConnected();
	}

	/**
	 * Connects again with the same settings and, on success, fires the property change
	 * NETCLIENT_RECONNECTION_SUCCESSFUL
	 * 
	 * @return true when connected
	 */
	public boolean reconnect() {
		if (isConnected())
			return true;
		try {
			connectThroughProxy(m_proxyUser, m_proxyPassword);
		} catch (NetException e) {
			Log.error(NetClient.class, e.getMessage());
			return false;
		}
		m_changeSupport.firePropertyChange(RECONNECTION_SUCCESSFUL, false, true);
		return true;
	}

	public void setProxyCallback(INetProxyEvent proxyCallback) {
		m_proxyCallback = proxyCallback;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		m_changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		m_changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Called once connected, before connect returns
	 */
	protected void onConnected() {
	}

	private Socket open() throws IOException {
		String proxyHost = Config.get("net.proxyHost");
		Socket socket;
		if (proxyHost == null || proxyHost.isEmpty()) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(m_host, m_port), CONNECT_TIMEOUT_MS);
		} else {
			socket = new Socket();
			socket.connect(new InetSocketAddress(proxyHost, Config.get("net.proxyPort", 8080)), CONNECT_TIMEOUT_MS);
			tunnel(socket);
		}
		if (!m_useSSL)
			return socket;
		// TLS is layered over the plain or tunnelled socket. The server's host and port, not the
		// proxy's, are given for the host name check. Closing the TLS socket also closes the
		// socket below it.
		SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
				m_host, m_port, true);
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		// This makes the handshake check that the server certificate matches m_host.
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
		// The handshake runs now, so a certificate failure surfaces as a NetException from connect
		// rather than as an error at the first write.
		sslSocket.startHandshake();
		return sslSocket;
	}

	/**
	 * Asks the proxy for a tunnel to the server (HTTP CONNECT)
	 */
	private void tunnel(Socket socket) throws IOException {
		String target = m_host + ":" + m_port;
		StringBuilder request = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
		if (m_proxyUser != null) {
			// Basic credentials are "user:password" in Base64, with an empty password for null.
			// For example, user u with password p gives "u:p", sent as dTpw.
			String credentials = m_proxyUser + ":" + (m_proxyPassword == null ? "" : m_proxyPassword);
			request.append("Proxy-Authorization: Basic ")
					.append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
		}
		OutputStream out = socket.getOutputStream();
		// The extra line break ends the request head with a blank line.
		out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();

		// the answer's head, read byte by byte so that nothing of the tunnel is consumed
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		// Reading stops at the blank line that ends the head, or at the end of the stream.
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) >= 0)
			head.write(c);
		String statusLine = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
		String[] status = statusLine.split(" ", 3);
		int code = 0;
		try {
			// A head of "HTTP/1.1 407 Proxy Authentication Required" gives code 407 and the
			// message "Proxy Authentication Required". A missing or unreadable code counts as 0
			// and is refused.
			code = status.length > 1 ? Integer.parseInt(status[1]) : 0;
		} catch (NumberFormatException e) {
			// no status code
		}
		// Only 200 opens the tunnel. Any other code fails, including other 2xx codes.
		if (code == 200)
			return;
		socket.close();
		// The callback is read once, so a callback set to null meanwhile is not called.
		INetProxyEvent callback = m_proxyCallback;
		if (code == 407) {
			if (callback != null)
				callback.proxyAuthRequired(this);
			throw new IOException("proxy authentication required");
		}
		String message = status.length > 2 ? status[2] : statusLine;
		if (callback != null)
			callback.proxyError(this, code, message);
		throw new IOException("proxy refused the connection: " + code + " " + message);
	}
}
