package com.mc.api.testcase;

import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.script.Script;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCallback;
import com.mc.api.testcase.helper.TestCaseHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for any "regular" single-device test case.
 * 
 * @see MultiDeviceTestCase
 */
public abstract class TestCase extends Script implements ITestCase {
	
	/**
	 * Utility method that will populate a new helper using args
	 * passed into the main method of a derived class.
	 */
	protected static final TestCaseHelper getHelperFromArgs(String [] args) throws ScriptFailureException {

		// Unlike the multi-device version, no secondary devices are read from args.
		TestCaseHelper helper = new TestCaseHelper();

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

		return helper;
	}
	
	/**
	 * Returns the test case at the specified path, or null if it is not a
	 * single-device test case.
	 * 
	 * @param path the test case path
	 * @return the test case, or null
	 * @throws NoSuchScriptException if no test case exists at the path
	 */
	public static synchronized TestCase get(String path) throws NoSuchScriptException {
		ITestCase testCase = TestCaseManager.factory().factory(path);

		// A path holding a MultiDeviceTestCase yields null here rather than an exception.
		if ((testCase != null) && (testCase instanceof TestCase)) {
			return (TestCase)testCase;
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
	TestCase(String path) { 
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
	public TestCase() {
		this(null);
	}

	/**
	 * Always a new empty map, since a single-device test case has no secondary slots; changes to
	 * it affect nothing.
	 */
	public final Map<Integer, String> getSecondaryDeviceSlots() {
		return new HashMap<Integer, String>();
	}

	/**
	 * Calls the parent's version directly, so it does not loop back through the type check below.
	 */
	public final ScriptResult execute(TestCaseHelper helper) throws ScriptFailureException, InterruptedException {
		return super.execute(helper);
	}

	/**
	 * Only accepts a <code>TestCaseHelper</code>.
	 * 
	 * @see com.mc.api.script.Script#execute(com.mc.api.script.helper.ScriptHelper)
	 */
	@Override
	public final ScriptResult execute(ScriptHelper helper) throws ScriptFailureException, InterruptedException {
		// Any other helper type, including a MultiDeviceTestCaseHelper or null, is rejected with
		// IllegalArgumentException.
		if (helper instanceof TestCaseHelper) {
			return execute((TestCaseHelper)helper);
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
