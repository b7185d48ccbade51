package com.internal_mc.apitest.actions.Open;

/**
 * Interpreted: opens the shop in the phone's browser; each kind of phone has its file.
 */
public class Open extends com.mc.api.action.ActionInterpreter {

	public static final Open instance = new Open();

	@Override
	public com.mc.api.state.State getStartState() {
		return com.mc.api.state.GlobalState.instance;
	}

	@Override
	public com.mc.api.state.State getEndState() {
		return com.internal_mc.apitest.states.Welcome.Welcome.instance;
	}

	@Override
	public String getDeviceAttribute() {
		// The value of this device attribute picks the file.
		return "Platform";
	}

	@Override
	public String getActionScriptFilename(String attribValue) {
		// Only Android phones get a file; any other platform gets null.
		if ("Android".equals(attribValue))
			return "Android.xml";
		return null;
	}
}
