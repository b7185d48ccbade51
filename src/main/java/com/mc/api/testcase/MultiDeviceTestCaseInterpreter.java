package com.mc.api.testcase;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.IScriptInterpreter;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.api.script.ScriptReturn;
import com.mc.api.util.InterpreterUtils;
import com.mc.common.DataNode;

import java.util.Map;

/**
 * This requires that the derived script implement a <code>getTestCaseFilename</code>
 * method.  This string specifies the name/path of the file to be loaded.
 * 
 * @see MultiDeviceTestCase
 * @see TestCase 
 */
public abstract class MultiDeviceTestCaseInterpreter extends MultiDeviceTestCase implements IScriptInterpreter {
	
	/**
	 * Default constructor.
	 */
	public MultiDeviceTestCaseInterpreter() { }

	@Override
	protected final ScriptReturn execute(Device primary, Map<String,Device> secondaries, IScriptContext context) throws DeviceExecutionException, InterruptedException {
		// Secondaries are passed along with the primary, unlike the single-device interpreter,
		// which passes neither device.
		ScriptInterpreterHelper helper = new ScriptInterpreterHelper(primary, secondaries, this, context);
		return helper.interpretTestCase();
	}

	@Override
	public final DataNode getDataNode() {
		// Loaded from the file the subclass names through getTestCaseFilename.
		return InterpreterUtils.getDataNode(this, getTestCaseFilename(), false);
	}

	protected abstract String getTestCaseFilename();
	
}
