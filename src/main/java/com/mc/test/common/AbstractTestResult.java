package com.mc.test.common;

/**
 * Base class (the minimum) necessary for a user interface to handle the results
 * from a test script.
 */
public abstract class AbstractTestResult {

	/**
	 * Left null by the no-argument and exception constructors, so subclasses supply the name
	 * through getScriptName.
	 */
	protected String m_scriptName;

	protected boolean m_scriptSuccess;
	protected boolean m_scriptInterrupted;
	protected Exception m_scriptException;
	protected String m_scriptMessage;
	protected String m_scriptReturnCode;
	protected boolean m_isReturnCodeGlobal;

	/**
	 * Blank result, marked as interrupted.
	 */
	public AbstractTestResult() {
		// A blank result counts as interrupted, not failed, and carries the global return code
		// "Interrupted".
		m_scriptInterrupted = true;
		m_scriptSuccess = false;
		m_scriptReturnCode = "Interrupted";
		m_isReturnCodeGlobal = true;
		m_scriptException = null;
		m_scriptMessage = null;
	}

	/**
	 * Failed constructor for an exception case.
	 * 
	 * @param ex
	 */

	public AbstractTestResult(Exception ex) {
		// ex must not be null, because its message is read below. Such a result is neither
		// interrupted nor successful.
		m_scriptInterrupted = false;
		m_scriptSuccess = false;
		m_scriptReturnCode = "Exception";
		m_isReturnCodeGlobal = true;
		m_scriptException = ex;
		m_scriptMessage = ex.getMessage();
	}

	/**
	 * Standard test result creator.
	 * 
	 * @param scriptName
	 *            Display name associated with the test.
	 * @param scriptSuccess
	 *            True if the script succeeded.
	 * @param scriptReturnCode
	 *            Textual return code.
	 * @param isReturnCodeGlobal
	 *            True if the return code is global for UI purposes.
	 * @param scriptMessage
	 *            Freeform text message used to describe the reason for failure
	 *            or success.
	 */

	public AbstractTestResult(String scriptName, boolean scriptSuccess,
			String scriptReturnCode, boolean isReturnCodeGlobal,
			String scriptMessage) {
		m_scriptName = scriptName;
		m_scriptSuccess = scriptSuccess;
		m_scriptReturnCode = scriptReturnCode;
		m_isReturnCodeGlobal = isReturnCodeGlobal;
		m_scriptMessage = scriptMessage;
		// Only this constructor records a real outcome. Both the interrupted and exception flags
		// are cleared.
		m_scriptInterrupted = false;
		m_scriptException = null;
	}

	/**
	 * Determines if the ReturnCode is global for the user interface purposes.
	 * See class constructor.
	 * 
	 * @return True if return code global.
	 */
	public boolean getIsReturnCodeGlobal() {
		return m_isReturnCodeGlobal;
	}

	/**
	 * Gets the exception produced during execution if there was one.
	 * 
	 * @return The exception object encountered or null.
	 */
	public Exception getScriptException() {
		return m_scriptException;
	}

	/**
	 * Determines if an exception occurred in running the script.
	 * 
	 * @return True if an exception occurred.
	 */
	public boolean isScriptException() {
		// Derived from the getter, so a subclass that overrides getScriptException changes this
		// answer too.
		return getScriptException() != null;
	}

	/**
	 * Determines if the script was canceled by the user.
	 * 
	 * @return True if the script was canceled.
	 */
	public boolean getScriptInterrupted() {
		return m_scriptInterrupted;
	}

	/**
	 * Text message describing the reason for return code.
	 * 
	 * @return The script message.
	 */
	public String getScriptMessage() {
		return m_scriptMessage;
	}

	/**
	 * This name is used for display purposes and should be unique from other
	 * scripts.
	 * 
	 * @return Name of the script.
	 */
	public abstract String getScriptName();

	/**
	 * Return code associated with the script. See m_isReturnCodeGlobal.
	 * 
	 * @return The return code for this test.
	 */
	public String getScriptReturnCode() {
		return m_scriptReturnCode;
	}

	/**
	 * Determines if the script succeeded.
	 * 
	 * @return True if the script succeeded.
	 */
	public boolean getScriptSuccess() {
		return m_scriptSuccess;
	}

}
