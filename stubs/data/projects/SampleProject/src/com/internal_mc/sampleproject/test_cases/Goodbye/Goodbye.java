package com.internal_mc.sampleproject.test_cases.Goodbye;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.TextForegroundHelper;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptParameter;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.testcase.TestCase;

/**
 * Waits for the text of its parameter, which the phone's screen does not show: the test case fails.
 */
public class Goodbye extends TestCase {

	@Override
	public Collection<ScriptParameter<?>> getExpectedParameters() {
		Collection<ScriptParameter<?>> parameters = new ArrayList<ScriptParameter<?>>();
		parameters.add(ScriptParameter.create("text", String.class, "Goodbye"));
		return parameters;
	}

	@Override
	protected ScriptReturn execute(Device device, IScriptContext context)
			throws ScriptFailureException, InterruptedException, DeviceExecutionException {
		String text = context.containsKey("text") ? context.get("text") : "Goodbye";
		if (!device.waitText(text, 1000, new TextForegroundHelper(Color.BLACK, 50)).isMatched())
			return new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL, "The screen does not show " + text);
		return SUCCESS();
	}
}
