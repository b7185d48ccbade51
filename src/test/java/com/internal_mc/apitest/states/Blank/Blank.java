package com.internal_mc.apitest.states.Blank;

/**
 * The screen is empty, as each kind of phone detects it: the project names the implementation of
 * each phone.
 */
public class Blank extends com.mc.api.state.PartitionedState {

	public static final Blank instance = new Blank();

	@Override
	public String getDeviceAttribute() {
		return "Platform";
	}

	@Override
	public String getStateDetectorFilename(String attribValue) {
		// Only Android phones get a detector; any other platform gets null.
		if ("Android".equals(attribValue))
			return "com.internal_mc.apitest.states.Blank.Android";
		return null;
	}
}
