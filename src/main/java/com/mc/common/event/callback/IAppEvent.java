package com.mc.common.event.callback;

/**
 * Told about the state of the application as a whole (start-up, status lines, errors, shutdown).
 */
public interface IAppEvent {

	void appInitializationComplete();

	/**
	 * A status line for the user
	 */
	void appStatus(String status);

	void appException(String from, Exception e);

	void appBusy();

	void appReady();

	/**
	 * The application has to stop
	 */
	void appShutdown(String reason);

	void closeStudio();

	/**
	 * @return true if messages can be shown to the user in a window
	 */
	boolean canShowUI();

	void showUserMessage(String title, String message);
}
