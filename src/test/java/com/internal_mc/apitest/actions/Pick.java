package com.internal_mc.apitest.actions;

import com.internal_mc.apitest.Keys;
import com.mc.api.action.DynamicAction;
import com.mc.api.device.Device;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.state.GlobalState;
import com.mc.api.state.State;

/**
 * Made at run time: picks an item of the menu that lists it by typing it.
 */
public class Pick extends DynamicAction {

	private final String item;

	public Pick(String item) {
		// The class name together with the item names this action.
		super(Pick.class.getName(), item);
		this.item = item;
	}

	@Override
	public State getEndState() {
		// After picking, any state may follow.
		return GlobalState.instance;
	}

	@Override
	protected ScriptReturn run(Device device, IScriptContext context) throws Exception {
		device.sendKeys(" " + item, KeyMode.ALPHA, Keys.QUICK);
		return SUCCESS();
	}
}
