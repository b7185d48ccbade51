package com.mc.api.testcycle;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.IScriptInterpreter;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.api.script.ScriptReturn;
import com.mc.api.testcycle.codegen.InterpretedTestCycleXMLParser;
import com.mc.api.util.InterpreterUtils;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;

import java.io.InputStream;
import java.util.Map;

/**
 * A test cycle whose steps come from a data file named by getTestCycleFilename().
 */
public abstract class TestCycleInterpreter extends TestCycle implements IScriptInterpreter {

  @Override
  protected final ScriptReturn execute(Device primaryDevice, Map<String, Device> secondaryDevices,
      IScriptContext context) throws DeviceExecutionException,
      InterruptedException {
    ScriptInterpreterHelper interpreter = new ScriptInterpreterHelper(this, context);
    // Execution is handed to the interpreter helper; the device arguments are not used here.
    return interpreter.interpretTestCycle();
  }

  @Override
  public final int getTestCycleID() {

    try {
      // The file is parsed again on every call.
      InputStream testCycleData = getTestCycleData();
      InterpretedTestCycleXMLParser parser = new InterpretedTestCycleXMLParser();
      parser.parse(testCycleData);
      return parser.getObTestcycleID();
    }
    catch (ParserException e) {
      Log.error(e);
    }
    // Returns 0 when the test cycle data cannot be parsed.
    return 0;
  }

  /**
   * Gets the test cycle data.
   * @return the test cycle data
   */
  public final InputStream getTestCycleData() {
    return InterpreterUtils.getStream(this, getTestCycleFilename());
  }

  /**
   * Gets the {@link DataNode} associated with the test cycle
   * @return the test cycle data node
   */
  @Override
  public final DataNode getDataNode() {
    return InterpreterUtils.getDataNode(this, getTestCycleFilename(), false);
  }

  /**
   * Gets the test cycle filename.
   * @return the test cycle filename
   */
  protected abstract String getTestCycleFilename();
}
