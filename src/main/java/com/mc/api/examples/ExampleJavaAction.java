/*
 * Action that sends the digits 123 to the device in numeric key mode and reports success,
 * declaring a string and an integer parameter, each with a default value.
 */
package com.mc.api.examples;

import com.mc.api.action.Action;
import com.mc.api.device.Device;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptParameter;
import com.mc.api.script.ScriptReturn;

import java.util.ArrayList;
import java.util.Collection;

public class ExampleJavaAction extends Action  {

	@Override
	protected ScriptReturn run(Device device, IScriptContext context)
			throws Exception {
		// Any exception from sendKeys leaves run uncaught, since run declares throws Exception.
		device.sendKeys("123", KeyMode.NUMERIC);
		return SUCCESS();
	}

	@Override
	public Collection<ScriptParameter<?>> getExpectedParameters() {
		Collection<ScriptParameter<?>> params = new ArrayList<ScriptParameter<?>>();
		params.add(ScriptParameter.create("MyStringParam", "DefaultValue"));
		params.add(ScriptParameter.create("MyIntegerParam", 123));
		return params;
	}

}
