package com.mc.afsclient;

import com.mc.common.Log;

/**
 * Logs the events of the AFS client (requests, responses, notifications, errors), each with the
 * project and user it concerns.
 */
public class AFSLogger {

	private final String m_name;
	private final boolean m_silent;

	/**
	 * @param name name written with each event
	 * @param silent when true, requests, responses and notifications are debug lines; errors are always
	 *            written
	 */
	public AFSLogger(String name, boolean silent) {
		m_name = name;
		m_silent = silent;
	}

	public void afsRequest(int projectID, String userName, String message) {
		event("Request", projectID, userName, message);
	}

	public void afsResponse(int projectID, String userName, String message) {
		event("Response", projectID, userName, message);
	}

	public void afsNotification(int projectID, String userName, String message) {
		event("Notification", projectID, userName, message);
	}

	public void afsError(int projectID, String userName, String message) {
		Log.error(m_name, format(projectID, userName, message));
	}

	public void afsException(int projectID, String userName, String message, Exception e) {
		Log.error("[" + m_name + "] " + format(projectID, userName, message), e);
	}

	private void event(String kind, int projectID, String userName, String message) {
		String line = kind + ": " + format(projectID, userName, message);
		if (m_silent)
			Log.debug2(m_name, line);
		else
			Log.info("[" + m_name + "] " + line);
	}

	private static String format(int projectID, String userName, String message) {
		return "project " + projectID + ", user " + userName + ": " + message;
	}
}
