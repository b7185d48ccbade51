/*
 * Types "Hello" on the phone from any state and declares Greeted as the state it leads to. Test
 * cases pass the shared instance to executeAction.
 */
package com.internal_mc.apitest.actions;

import com.internal_mc.apitest.Keys;
import com.internal_mc.apitest.states.Greeted;
import com.mc.api.action.Action;
import com.mc.api.device.Device;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.state.GlobalState;
import com.mc.api.state.State;

/**
 * Types the greeting; the phone is then in state Greeted.
 */
public class Greet extends Action {

	public static final Greet instance = new Greet();

	@Override
	public State getStartState() {
		return GlobalState.instance;
	}

	@Override
	public State getEndState() {
		return Greeted.instance;
	}

	@Override
	protected ScriptReturn run(Device device, IScriptContext context) throws Exception {
		// Success is returned as soon as the keys are sent; whether the screen shows the text is
		// left to the Greeted check.
		device.sendKeys("Hello", KeyMode.ALPHA, Keys.QUICK);
		return SUCCESS();
	}
}
