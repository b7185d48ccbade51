package com.internal_mc.apitest.actions.Clear;

/**
 * Clears the screen, the way each kind of phone does it: the project names the implementation of
 * each phone.
 */
public class Clear extends com.mc.api.action.PartitionedAction {

	public static final Clear instance = new Clear();

	@Override
	public com.mc.api.state.State getStartState() {
		return com.mc.api.state.GlobalState.instance;
	}

	@Override
	public com.mc.api.state.State getEndState() {
		return com.internal_mc.apitest.states.Blank.Blank.instance;
	}

	@Override
	public String getDeviceAttribute() {
		// The value of this device attribute picks the implementation.
		return "Platform";
	}

	@Override
	public String getActionScriptFilename(String attribValue) {
		// Other platforms get null, meaning no implementation for them.
		if ("Android".equals(attribValue))
			return "com.internal_mc.apitest.actions.Clear.Android";
		return null;
	}
}
