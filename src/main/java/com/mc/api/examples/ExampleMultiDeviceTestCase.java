/*
 * Shows how a multi-device test case is launched from the command line. The primary and secondary
 * devices are read from the arguments, every device is locked and the test runs. The finally block
 * unlocks them all even when execution throws. The test body does nothing and reports success.
 */
package com.mc.api.examples;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.testcase.MultiDeviceTestCase;

import java.util.Map;

public class ExampleMultiDeviceTestCase extends MultiDeviceTestCase {

	/**
	 * This is how a MultiDeviceTestCase can be run.  Note that this only works with Tests and 
	 * not with Actions.
	 */

	public static void main(String[] args) throws ScriptFailureException {
		Device primaryDevice = getPrimaryDeviceFromArgs(args);
		Map<String, Device> secondaryDevices = getSecondaryDevicesFromArgs(args);

		primaryDevice.lock();
		for(Device device : secondaryDevices.values()) {
			// The secondary map may hold null entries, which are skipped both here and when
			// unlocking.
			if(device != null) {
				device.lock();
			}
		}
		
		// execute MultiDeviceTestCase
		MultiDeviceTestCase testCase = new ExampleMultiDeviceTestCase();
		try {
			// The result is printed through its string form after the class name.
			ScriptResult result = testCase.execute(primaryDevice, secondaryDevices);
			System.out.println(testCase.getClass().getName() + " Result is: " + result);
		} finally {
			primaryDevice.unlock();
			for(Device device : secondaryDevices.values()) {
				if(device != null) {
					device.unlock();
				}
			}
		}
	}

	@Override
	protected ScriptReturn execute(Device primaryDevice,
			Map<String, Device> secondaryDevices, IScriptContext context)
					throws ScriptFailureException, InterruptedException,
					DeviceExecutionException {
		return SUCCESS();
	}
	
	
	
}
