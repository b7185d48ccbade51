package com.example.tester.test_cases.tc;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.testcase.TestCase;

/**
 * The test case of com.mc.api.examples.ExampleCleanupScriptExecution: types "tc" on the phone.
 */
public class tc extends TestCase {

	@Override
	protected ScriptReturn execute(Device device, IScriptContext context)
			throws ScriptFailureException, InterruptedException, DeviceExecutionException {
		device.sendKeys("tc", KeyMode.ALPHA);
		return SUCCESS();
	}
}
