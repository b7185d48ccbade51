/*
 * Script failure raised when a state cannot be found. It is built from the script context plus
 * either a message or the state whose name goes into a default message.
 */
package com.mc.api.state.exception;

import com.mc.api.script.IScriptContext;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.state.State;
import com.mc.api.util.NameUtils;

public class StateNotFoundException extends ScriptFailureException {

	private static final long serialVersionUID = -8567110780664588370L;
	
	public StateNotFoundException(IScriptContext context, String msg) {
		super(context, msg);
	}
	
	public StateNotFoundException(IScriptContext context, State state) {
		// Before the "State X not found" message is formed, NameUtils turns the state's path name
		// into a user-friendly name.
		this(context, "State " + NameUtils.getUserFriendlyNameFromPath(state.getName()) + " not found");
	}
	
	public StateNotFoundException(IScriptContext context, State state, String msg) {
		this(context, msg);
	}
	
}
