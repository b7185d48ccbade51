/*
 * Script failure raised when an action does not reach its end state. The message is built from the
 * action's user-friendly name.
 */
package com.mc.api.action.exception;

import com.mc.api.action.Action;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.util.NameUtils;

/**
 * For when an Action does not transition to it's EndState.
 *
 */
public class ActionNotCompletedException extends ScriptFailureException {

	private static final long serialVersionUID = 4057657726287569724L;

	public ActionNotCompletedException(IScriptContext context, String message) {
		super(context,message);
	}

	/**
	 * Builds a message such as "Action X not completed" from the action's name path.
	 */
	public ActionNotCompletedException(IScriptContext context, Action action) {
		this(context, "Action "+ NameUtils.getUserFriendlyNameFromPath(action.getName()) + " not completed");
	}
}
