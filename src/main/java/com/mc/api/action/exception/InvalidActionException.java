package com.mc.api.action.exception;

import com.mc.api.script.IScriptContext;
import com.mc.api.script.exception.ScriptFailureException;

/**
 * When there is an invalid Action causing an inability to complete the action
 * to the endState of the action.
 *
 */
public class InvalidActionException extends ScriptFailureException {

	private static final long serialVersionUID = -5870648621617910681L;

	/**
	 * The message is passed unchanged, with the script context, to ScriptFailureException.
	 */
	public InvalidActionException(IScriptContext context, String message) {
		super(context,message);
	}
}
