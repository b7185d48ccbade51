package com.mc.obmodel.callback;

import com.mc.common.NetException;
import com.mc.obmodel.DataNetwork;

/**
 * Told by DataAccess about the access server session: the login verdict, transactions and the
 * connection.
 */
public interface INetUIEvent {

	/**
	 * The user name or password was refused
	 * 
	 * @return true if the listener dealt with it
	 */
	boolean accessAuthFailed(DataNetwork netAccess, boolean isReconnect);

	/**
	 * The user has a session elsewhere and the login did not override it
	 * 
	 * @return true if the listener dealt with it
	 */
	boolean accessLoginAlreadyLoggedIn(DataNetwork netAccess, String username, String ipAddress, boolean isReconnect);

	/**
	 * The server did not answer the login in time
	 * 
	 * @return true if the listener dealt with it
	 */
	boolean accessLoginTimeout(DataNetwork netAccess, boolean isReconnect);

	void accessAuthSuccess();

	/** The server does not accept this client's version */
	void accessOldVersion();

	/** The account has no valid package */
	void accessNoValidPackage(String username, String password);

	/** The account's trial has ended */
	void accessTrialExpired(String username, String password);

	void accessLicenseFailure(int rc);

	/** The account refuses logins from this address */
	void accessIpBlocked(String ipAddress);

	/** Another client took over the session */
	void accessLoginConflict(DataNetwork netAccess, String hostname);

	/** The server refused a transaction */
	void accessTransactionFailure(DataNetwork netAccess, String message);

	/**
	 * The server did not answer a transaction in time
	 * 
	 * @return true if the listener dealt with it
	 */
	boolean accessTransactionTimeout(DataNetwork netAccess);

	/** A collection load got no answer */
	void serverTimeoutEvent(String message);

	/** The connection could not be made */
	void accessNetworkException(DataNetwork netAccess, NetException e);

	/** The connection was lost after login */
	void accessNetworkShutdown(DataNetwork netAccess);

	/** The connection was lost during login */
	void accessConnFailedDuringInit();
}
