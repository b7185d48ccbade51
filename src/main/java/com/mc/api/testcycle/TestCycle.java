/*
 * Base class for test cycles. Each instance registers with this package's TestCycleManager under a
 * name as it is constructed, and get and getAll look instances up there. getHelperFromArgs turns
 * command-line arguments into a TestCycleHelper, wiring in result saving, devices and parameters.
 * Execution accepts only a TestCycleHelper, and the tracking and project hooks are final, so
 * subclasses cannot replace them.
 */
package com.mc.api.testcycle;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.script.MultiDeviceScript;
import com.mc.api.script.ScriptBase;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.ResultManager;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCallback;
import com.mc.api.testcycle.helper.TestCycleHelper;
import com.mc.common.Log;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Testcycle;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public abstract class TestCycle extends MultiDeviceScript {

	/**
	 * SAVE_TO_DB only turns on incremental results, while SAVE_XML also adds a callback that
	 * writes each result to a file. With no save type, neither setting is touched.
	 */
	protected static final TestCycleHelper getHelperFromArgs(String[] args, final TestCycle testCycle) throws ScriptFailureException {

		// Get whether to save results
		final TestCycleHelper helper = new TestCycleHelper();
		final ScriptBase.SaveType save = getResultSaveTypeFromArgs(args);
		if (save != null) {
			if (save == ScriptBase.SaveType.SAVE_TO_DB) {
				helper.setSaveIncrementalResults(true);
			} else if (save == ScriptBase.SaveType.SAVE_XML) {
				// The ID is read once, here, and the callback looks up the cycle by this value
				// instead of calling back into the instance.
				final int testCycleID = testCycle.getTestCycleID();
				ScriptResultCallback callback = new ScriptResultCallback() {
					@Override
					public void resultAvailable(ScriptResult result) {
						DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
						Testcycle testCycle = dataAccess.findObject(Testcycle.class, testCycleID);
						long runID = result.getStartTimestamp();
						// A missing cycle is only logged; the file is still written, named by the
						// numeric ID.
						if (testCycle == null) {
							Log.error("Test cycle " + testCycleID + " not found when saving result");
						}
						ResultManager manager = new ResultManager(dataAccess);
						String filename = save.getFilename();
						if (filename == null) {
							// For example, a cycle named Nightly with start timestamp 1700 gives
							// result-Nightly-1700.xml, and an unfound cycle 42 with timestamp 0
							// gives result-42.xml. A filename supplied by the save type is used
							// unchanged.
							filename = "result-" + (testCycle != null ? testCycle.getName() : testCycleID);
							if (runID > 0) {
								filename += "-" + runID + ".xml";
							} else {
								filename += ".xml";
							}
						}
						try {
							manager.saveToFile(result, new File(filename));
						} catch (IOException e) {
							// Write failures are logged and not rethrown out of resultAvailable.
							Log.error(e);
						}
					}
				};
				helper.setSaveIncrementalResults(true);
				helper.addResultCallback(callback);
			}
		}

		// Get primary device
		Device primaryDevice = getPrimaryDeviceFromArgs(args);
		helper.setPrimaryDevice(primaryDevice);

		// Get parameters
		populateParametersFromArgs(helper, args);

		// Add other devices
		Map<String, Device> secondaryDevices = getSecondaryDevicesFromArgs(args);
		for (Map.Entry<String, Device> device : secondaryDevices.entrySet()) {
			helper.setSecondaryDevice(device.getKey(), device.getValue());
		}

		return helper;
	}

	public synchronized static TestCycle get(String testCasePath) throws NoSuchScriptException {
		return TestCycleManager.factory().factory(testCasePath);
	}

	public synchronized static Collection<TestCycle> getAll() {
		return TestCycleManager.factory().getAll();
	}

	TestCycle(String name) {
		// A null name falls back to the runtime class name, so the no-argument constructor
		// registers each subclass under its own class name.
		if (name == null) name = getClass().getName();
		trackInternal(name);
	}

    public TestCycle(){ this(null); }

    public abstract int getTestCycleID();

	public final ScriptResult execute(TestCycleHelper helper) throws ScriptFailureException, InterruptedException {
		return super.execute(helper);
	}

	@Override
	public final ScriptResult execute(ScriptHelper helper) throws ScriptFailureException, InterruptedException {
		if (helper instanceof TestCycleHelper) {
			// A TestCycleHelper is routed to the typed overload; any other helper type is
			// rejected.
			return execute((TestCycleHelper)helper);
		}
		throw new IllegalArgumentException(helper + " is not a valid helper for " + this);
	}

	@Override
	protected final Project findProject() {
		return super.findProject();
	}

	@Override
	protected final void trackInternal(String name) {
		// A false result from track becomes IllegalStateException, which aborts the constructor
		// that called this.
		if (! TestCycleManager.factory().track(name, this)) {
			throw new IllegalStateException("An instance of " + name + " (" + this + ") already exists");
		}
	}

	@Override
	protected final boolean untrackInternal() {
		return TestCycleManager.factory().untrack(this);
	}

	@Override
	protected final StackTraceElement[] processStackTrace(StackTraceElement[] stackTrace) {
		return super.processStackTrace(stackTrace);
	}
}
