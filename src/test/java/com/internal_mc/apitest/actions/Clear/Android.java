/*
 * Implements the Clear action for Android phones. It reuses Clear's start and end states, presses
 * Home once with the quick key timing and reports success without checking the screen.
 */
package com.internal_mc.apitest.actions.Clear;

import com.internal_mc.apitest.Keys;
import com.mc.api.action.ActionScript;
import com.mc.api.device.Device;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;

/**
 * Clears the screen of an Android phone with its Home key.
 */
public class Android extends ActionScript {

	public Android(Device device) {
		super(device);
	}

	@Override
	public com.mc.api.state.State getStartState() {
		return Clear.instance.getStartState();
	}

	@Override
	public com.mc.api.state.State getEndState() {
		return Clear.instance.getEndState();
	}

	@Override
	protected ScriptReturn run(IScriptContext context) throws Exception {
		// Home is sent as a bracketed key name in ALPHA mode, and the method returns without
		// waiting for the Blank state to appear.
		getDevice().sendKeys("[Home]", KeyMode.ALPHA, Keys.QUICK);
		return SUCCESS();
	}
}
