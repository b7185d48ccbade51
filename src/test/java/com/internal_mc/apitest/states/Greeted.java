/*
 * The state holds when the phone's extracted text contains "Hello" anywhere, so "Hello world" also
 * matches.
 */
package com.internal_mc.apitest.states;

import com.mc.api.device.Device;
import com.mc.api.state.IStateContext;
import com.mc.api.state.State;

/**
 * The phone's screen shows the greeting.
 */
public class Greeted extends State {

	public static final Greeted instance = new Greeted();

	@Override
	protected boolean isCurrentState(Device device, IStateContext context) throws Exception {
		return device.extractText().contains("Hello");
	}
}
