package com.mc.api.script;

import com.mc.api.common.ReturnCodeBase;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.util.ReturnCodeWrapper;

/**
 * The return of a script: its return code, a message and, for a failure caused by an exception, that
 * exception. It is thrown to end a script (or a step) early and returned when the script ends.
 */
public class ScriptReturn extends Error {

	private static final long serialVersionUID = 1L;

	/**
	 * Return codes of scripts and steps.
	 */
	public enum ScriptReturnCode implements ReturnCodeWrapper {
		SUCCESS(ReturnCodeBase.SUCCESS), FAIL(ReturnCodeBase.FAIL), ERROR(ReturnCodeBase.ERROR),
		NOT_COMPLETED(ReturnCodeBase.NOT_COMPLETED), INTERRUPTED(ReturnCodeBase.NOT_COMPLETED),
		/** The step was not evaluated */
		NO_RESULT(ReturnCodeBase.SUCCESS);

		private final ReturnCodeBase value;

		private ScriptReturnCode(ReturnCodeBase value) {
			this.value = value;
		}

		/**
		 * @return the device-level return code this code reports as
		 */
		@Override
		public ReturnCodeBase value() {
			return value;
		}
	}

	/** Returns to copy into a context with {@link #ScriptReturn(IScriptContext, ScriptReturn)} */
	public static final ScriptReturn SUCCESS = new ScriptReturn(ScriptReturnCode.SUCCESS, false);
	public static final ScriptReturn FAIL = new ScriptReturn(ScriptReturnCode.FAIL, false);
	public static final ScriptReturn NOT_COMPLETED = new ScriptReturn(ScriptReturnCode.NOT_COMPLETED, false);
	/** The script was stopped to be run again from its start */
	public static final ScriptReturn RESTART = new ScriptReturn(ScriptReturnCode.NOT_COMPLETED, true);

	private final IScriptContext context;
	private final ScriptReturnCode returnCode;
	private final String message;
	private final String errorCategory;
	private final String errorCode;
	private final boolean stopScript;
	private final boolean restart;
	private final ScriptFailureException scriptException;
	private volatile int errorCodeValue;

	private ScriptReturn(IScriptContext context, ScriptReturnCode returnCode, String message, String errorCategory,
			String errorCode, boolean stopScript, boolean restart, Throwable cause, int errorCodeValue) {
		super(message, cause);
		this.context = context;
		this.returnCode = returnCode;
		this.message = message;
		this.errorCategory = errorCategory;
		this.errorCode = errorCode;
		this.stopScript = stopScript;
		this.restart = restart;
		if (cause == null || cause instanceof ScriptFailureException)
			this.scriptException = (ScriptFailureException) cause;
		else
			this.scriptException = new ScriptFailureException(context, cause);
		this.errorCodeValue = errorCodeValue;
	}

	private ScriptReturn(ScriptReturnCode returnCode, boolean restart) {
		this(null, returnCode, restart ? "RESTART" : String.valueOf(returnCode), null, null, false, restart, null, 0);
	}

	public ScriptReturn(IScriptContext context, ScriptReturnCode returnCode, String message) {
		this(context, returnCode, message, null, null, false, false, null, 0);
	}

	public ScriptReturn(IScriptContext context, ScriptReturnCode returnCode, String message, int errorCodeValue) {
		this(context, returnCode, message, null, null, false, false, null, errorCodeValue);
	}

	/**
	 * @param stopScript whether the return also ends the scripts that called this one
	 */
	public ScriptReturn(IScriptContext context, ScriptReturnCode returnCode, String message, boolean stopScript) {
		this(context, returnCode, message, null, null, stopScript, false, null, 0);
	}

	public ScriptReturn(IScriptContext context, ScriptReturnCode returnCode, String message, boolean stopScript,
			int errorCodeValue) {
		this(context, returnCode, message, null, null, stopScript, false, null, errorCodeValue);
	}

	/**
	 * A return for an error code of the project's error codes.
	 */
	public ScriptReturn(IScriptContext context, ScriptReturnCode returnCode, String errorCategory, String errorCode,
			String message) {
		this(context, returnCode, message, errorCategory, errorCode, false, false, null, 0);
	}

	public ScriptReturn(IScriptContext context, ScriptReturnCode returnCode, String errorCategory, String errorCode,
			String message, int errorCodeValue) {
		this(context, returnCode, message, errorCategory, errorCode, false, false, null, errorCodeValue);
	}

	/**
	 * A failure caused by the exception.
	 */
	public ScriptReturn(IScriptContext context, Throwable exception) {
		this(context, exception, 0);
	}

	public ScriptReturn(IScriptContext context, Throwable exception, int errorCodeValue) {
		this(context, ScriptReturnCode.FAIL, describe(exception), null, null, false, false, exception, errorCodeValue);
	}

	/**
	 * The same return, in the given context.
	 */
	public ScriptReturn(IScriptContext context, ScriptReturn scriptReturn) {
		this(context, scriptReturn.returnCode, scriptReturn.message, scriptReturn.errorCategory, scriptReturn.errorCode,
				scriptReturn.stopScript, scriptReturn.restart, scriptReturn.scriptException, scriptReturn.errorCodeValue);
	}

	private static String describe(Throwable exception) {
		return exception.getMessage() != null ? exception.getMessage() : exception.toString();
	}

	public ScriptReturnCode getReturnCode() {
		return returnCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public IScriptContext getScriptContext() {
		return context;
	}

	/**
	 * @return the exception that made the script fail, or null
	 */
	public ScriptFailureException getScriptException() {
		return scriptException;
	}

	public String getErrorCategory() {
		return errorCategory;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public int getErrorCodeValue() {
		return errorCodeValue;
	}

	public void setErrorCodeValue(int errorCodeValue) {
		this.errorCodeValue = errorCodeValue;
	}

	public boolean isStopScript() {
		return stopScript;
	}

	public boolean isSuccess() {
		return returnCode == ScriptReturnCode.SUCCESS;
	}

	public boolean isFail() {
		return returnCode == ScriptReturnCode.FAIL;
	}

	public boolean isNotCompleted() {
		return returnCode == ScriptReturnCode.NOT_COMPLETED && !restart;
	}

	public boolean isRestart() {
		return restart;
	}

	@Override
	public String toString() {
		return returnCode + (message != null && !message.equals(String.valueOf(returnCode)) ? ": " + message : "");
	}
}
