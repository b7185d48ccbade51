package com.mc.api.script;

import com.mc.api.common.IScriptingJavaObjectBase;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.ScriptResult;

/**
 * Contract for a runnable script. A failure may be reported in the returned result or by throwing
 * ScriptFailureException.
 */
public interface IScript extends IScriptingJavaObjectBase
{
	/**
	 * Executes the script.
	 * 
	 * @param helper
	 *            The helper to use inside of the script.
	 * @return A result object populated with the script results.
	 * @throws ScriptFailureException
	 *             If there was a serious failure during execution, an exception may be thrown.
	 * @throws InterruptedException
	 *             If the execution was interrupted.
	 */
    ScriptResult execute(ScriptHelper helper) throws ScriptFailureException, InterruptedException;
}
