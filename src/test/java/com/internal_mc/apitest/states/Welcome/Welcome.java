package com.internal_mc.apitest.states.Welcome;

/**
 * Interpreted: the shop's welcome shows; each kind of phone has its file.
 */
public class Welcome extends com.mc.api.state.StateInterpreter {

	public static final Welcome instance = new Welcome();

	@Override
	public String getDeviceAttribute() {
		// The value of this device attribute picks the file.
		return "Platform";
	}

	@Override
	public String getStateDetectorFilename(String attribValue) {
		// Only Android phones get a file; any other platform gets null.
		if ("Android".equals(attribValue))
			return "Android.xml";
		return null;
	}
}
