package com.mc.obmodel;

import com.mc.net.NetClient;
import com.mc.net.NetMessage;

/**
 * The session with the access server: the connection DataAccess logs in on, which also carries the
 * file service (AFS) and the other access requests. Object data that arrives is applied to the
 * DataAccess cache on the reader thread, before the answer that follows it is released.
 */
public class DataNetwork extends NetClient {

	private final DataAccess m_dataAccess;
	private volatile String m_sessionID;
	private volatile String m_username;

	DataNetwork(DataAccess dataAccess, String host, int port, boolean useSSL) {
		super("access", host, port, useSSL);
		m_dataAccess = dataAccess;
	}

	/**
	 * @return the token the server gave the session at login (the device servers accept it), null
	 *         before
	 */
	public String getSessionID() {
		return m_sessionID;
	}

	/**
	 * @return the user logged in (or logging in)
	 */
	public String getUsername() {
		return m_username;
	}

	void setLogin(String username, String sessionID) {
		m_username = username;
		m_sessionID = sessionID;
	}

	@Override
	protected void onMessageReceived(NetMessage message) {
		m_dataAccess.received(message);
	}

	@Override
	protected void onConnectionLost(String reason) {
		m_dataAccess.connectionLost(reason);
	}
}
