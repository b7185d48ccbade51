package com.mc.common.defines;

/**
 * Defaults shared by the API and its tools
 */
public class Defines {

	/** Seconds the console waits for the user to type an answer (setting api.inputTimeout) */
	public static final int API_USER_INPUT_TIMEOUT = 60;

	/** How many more times a login with typed credentials is tried after a failure (setting api.loginTry) */
	public static final int API_USER_LOGIN_TRY = 3;

	/** Seconds to wait for the server to store committed objects */
	public static final int DATA_COMMIT_TIMEOUT = 60;

	/** Comment of the first version of a file created in a project */
	public static final String CHECKIN_INITIAL_COMMENTS = "Initial version";
}
