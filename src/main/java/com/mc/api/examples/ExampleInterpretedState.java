/*
 * Gives the state interpreter a fixed device attribute name and the same detector file for every
 * device type.
 */
package com.mc.api.examples;

import com.mc.api.state.StateInterpreter;

public class ExampleInterpretedState extends StateInterpreter {

	@Override
	public String getDeviceAttribute() {
		return "DeviceType";
	}

	@Override
	public String getStateDetectorFilename(String deviceTypeName) {
		return "ExampleInterpretedState.xml";
	}

}
