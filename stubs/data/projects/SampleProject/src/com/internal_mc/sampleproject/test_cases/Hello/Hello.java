package com.internal_mc.sampleproject.test_cases.Hello;

import java.awt.Color;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.TextForegroundHelper;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.testcase.TestCase;

/**
 * Types a greeting on the phone, waits until its screen shows it, and captures the screen.
 */
public class Hello extends TestCase {

	@Override
	protected ScriptReturn execute(Device device, IScriptContext context)
			throws ScriptFailureException, InterruptedException, DeviceExecutionException {
		device.sendKeys("Hello", KeyMode.ALPHA);
		if (!device.waitText("Hello", 10000, new TextForegroundHelper(Color.BLACK, 50)).isMatched())
			return new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL, "The screen does not show Hello");
		device.captureImage();
		return SUCCESS();
	}
}
