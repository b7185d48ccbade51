package com.mc.net;

import com.mc.common.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts connections on a loopback port and gives each one as a NetSession that speaks the same
 * frames as NetClient. The server answers a request with NetObject.reply.
 */
public class NetServer {

	private final String m_name;
	private final ServerSocket m_serverSocket;
	private final Consumer<NetSession> m_onAccept;
	private final List<NetSession> m_sessions = new CopyOnWriteArrayList<>();
	private volatile boolean m_shutdown;

	/**
	 * Listens and starts accepting
	 * 
	 * @param port
	 *            the port, 0 for any free one (see getPort)
	 * @param useSSL
	 *            TLS, with the key store the javax.net.ssl system properties name
	 * @param onAccept
	 *            given each new session before it reads anything, to add its listeners
	 */
	public NetServer(String name, int port, boolean useSSL, Consumer<NetSession> onAccept) throws IOException {
		m_name = name;
		m_onAccept = onAccept;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		m_serverSocket = useSSL ? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, loopback)
				: new ServerSocket(port, 50, loopback);
		Thread acceptor = new Thread(this::accept, name + " acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return m_serverSocket.getLocalPort();
	}

	/**
	 * Stops accepting and shuts the open sessions down
	 */
	public void shutdown() {
		m_shutdown = true;
		try {
			m_serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (NetSession session : m_sessions)
			session.shutdown();
	}

	private void accept() {
		while (!m_shutdown) {
			Socket socket;
			try {
				socket = m_serverSocket.accept();
			} catch (IOException e) {
				if (!m_shutdown)
					Log.error(m_name + ": failed to accept a connection", e);
				continue;
			}
			m_sessions.removeIf(session -> !session.isConnected());
			NetSession session = new Connection(m_name + " " + socket.getRemoteSocketAddress());
			try {
				m_onAccept.accept(session);
				session.attach(socket);
				m_sessions.add(session);
			} catch (IOException | RuntimeException e) {
				Log.error(m_name + ": failed to open a session", e);
				session.shutdown();
				try {
					socket.close();
				} catch (IOException e1) {
					// closing anyway
				}
			}
		}
	}

	/** The server's side of one connection */
	private static final class Connection extends NetSession {
		Connection(String name) {
			super(name);
		}
	}
}
