package com.mc.api.testcase;

import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.script.MultiDeviceScript;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCallback;
import com.mc.api.testcase.helper.MultiDeviceTestCaseHelper;

import java.util.Collection;
import java.util.Map;

/**
 * Base class for any "regular" multi-device test case.
 * 
 * @see TestCase
 */
public abstract class MultiDeviceTestCase extends MultiDeviceScript implements ITestCase {
	
	/**
	 * Utility method that will populate a new helper using args
	 * passed into the main method of a derived class.
	 */
	protected static final MultiDeviceTestCaseHelper getHelperFromArgs(String [] args) throws ScriptFailureException {

		// The callback is added only when args supply one, while the primary device is set
		// unconditionally.
		MultiDeviceTestCaseHelper helper = new MultiDeviceTestCaseHelper();

		// set the result callback
		ScriptResultCallback resultCallback = getResultCallbackFromArgs(args);
		if (resultCallback != null) {
			helper.addResultCallback(resultCallback);
		}
		
		// set the primary device
		Device primary = getPrimaryDeviceFromArgs(args);
		helper.setPrimaryDevice(primary);
		
		// set the parameters
		populateParametersFromArgs(helper, args);

		// set the secondary devices
		Map<String,Device> secondaryDevices = getSecondaryDevicesFromArgs(args);
		// Each secondary is registered under its map key; an empty map leaves the helper with
		// none.
		for (Map.Entry<String,Device> secondaryDevice : secondaryDevices.entrySet()) {
			helper.setSecondaryDevice(secondaryDevice.getKey(), secondaryDevice.getValue());
		}

		return helper;
	}
	
	/**
	 * Returns the test case at the specified path, or null if it is not a
	 * multi-device test case.
	 * 
	 * @param path the test case path
	 * @return the multi-device test case, or null
	 * @throws NoSuchScriptException if no test case exists at the path
	 */
	public static synchronized MultiDeviceTestCase get(String path) throws NoSuchScriptException {
		ITestCase testCase = TestCaseManager.factory().factory(path);

		// A path holding a single-device TestCase yields null here rather than an exception.
		if ((testCase != null) && (testCase instanceof MultiDeviceTestCase)) {
			return (MultiDeviceTestCase)testCase;
		}

		return null;
	}
	
	/**
	 * Returns all known test cases.
	 */
	public static synchronized Collection<ITestCase> getAll() {
		return TestCaseManager.factory().getAll();
	}

	/**
	 * Tracks this test case under the specified path, or under its class
	 * name if the path is null.
	 */
	MultiDeviceTestCase(String path) { 
		// With a null path the concrete subclass's fully qualified name becomes the key, so a
		// second default-constructed instance of the same class fails tracking.
		if (path == null) {
			path = getClass().getName();
		}
		
		// Calling an overridable method from a constructor is acceptable here only because
		// trackInternal is final in this class.
		trackInternal(path); 
	}
	
	/**
	 * Default constructor.  The test case is tracked under its class name.
	 */
	public MultiDeviceTestCase() {
		this(null);
	}
	
	/**
	 * Calls the parent's version directly, so it does not loop back through the type check below.
	 */
	public final ScriptResult execute(MultiDeviceTestCaseHelper helper) throws ScriptFailureException, InterruptedException {
		return super.execute(helper);
	}
	
	/**
	 * Only accepts a <code>MultiDeviceTestCaseHelper</code>.
	 * 
	 * @see com.mc.api.script.Script#execute(com.mc.api.script.helper.ScriptHelper)
	 */
	@Override
	public final ScriptResult execute(ScriptHelper helper) throws ScriptFailureException, InterruptedException {
		// Any other helper type, including a plain TestCaseHelper or null, is rejected with
		// IllegalArgumentException.
		if (helper instanceof MultiDeviceTestCaseHelper) {
			return execute((MultiDeviceTestCaseHelper)helper);
		}
		
		throw new IllegalArgumentException(helper + " is not a valid helper for " + this);
	}

	@Override
	public String getGuid() {
		return null;
	}
	
	/**
	 * Find the project to which this test case belongs.
	 */
	@Override
	protected final Project findProject() {
		return super.findProject();
	}
	
	/* (non-Javadoc)
	 * @see com.mc.api.script.ScriptBase#trackInternal(java.lang.String)
	 */
	@Override
	protected final void trackInternal(String path) {
		// A false result from track aborts construction with IllegalStateException.
		if (!TestCaseManager.factory().track(path, this)) {
			throw new IllegalStateException("An instance of " + path + " (" + this + ") already exists");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mc.api.script.ScriptBase#untrackInternal()
	 */
	@Override
	protected final boolean untrackInternal() {
		// Resolves to the MultiDeviceTestCase overload in TestCaseManager.
		return TestCaseManager.factory().untrack(this);
	}

	/* (non-Javadoc)
	 * @see com.mc.api.script.Script#processStackTrace(java.lang.StackTraceElement[])
	 */
	@Override
	protected final StackTraceElement [] processStackTrace(StackTraceElement [] trace) {
		return super.processStackTrace(trace);
	}
	
}
