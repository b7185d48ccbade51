package com.mc.api.testcase;

import com.mc.api.script.Script;
import com.mc.api.script.ScriptManagerBase;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.util.NameUtils;

/**
 * Extends <code>ScriptManagerBase</code>.
 * 
 * To obtain the one valid instance of this class use the static
 * <code>factory</code> method.
 */
final class TestCaseManager extends ScriptManagerBase<ITestCase> {
	
	/**
	 * There should ever be only one existing instance of this class.  This
	 * method will return that instance or create it if it does not yet exist.
	 * 
	 * @return the factory
	 */
	static synchronized TestCaseManager factory() {
		// A null here means no TestCaseManager is registered yet, so a new one is built; a
		// non-null result is always returned as is.
		TestCaseManager manager = instance(TestCaseManager.class);
		
		if (manager != null) {
			return manager;
		}
		
		return new TestCaseManager();
	}
	
	/**
	 * Private since this is a singleton.  See <code>factory</code> above.
	 */
	private TestCaseManager() {		
	}
	
	/* (non-Javadoc)
	 * @see com.mc.api.script.ScriptManagerBase#factory(java.lang.String)
	 */
	@Override
	public final ITestCase factory(String path) throws NoSuchScriptException {
		ITestCase testCase = null;
		
		try {
			testCase = super.factory(path);
		}
		catch (ClassCastException ignored) {
			// an object of another type under this path counts as not found
		}
		
		if (testCase == null) {
			// Only a non-empty path is converted to its user-friendly form; a null or empty path
			// is shown as is.
			throw new NoSuchScriptException(Script.getCurrentContext(), "Test Case [" + (((path != null) && (path.length() > 0))? NameUtils.toUserFriendlyPath(path) : path) + "] not found");
		}
		
		return testCase;
	}

	/**
	 * One overload per test-case base class gives TestCase and MultiDeviceTestCase package-level
	 * access to the inherited untrack.
	 */
	final boolean untrack(TestCase tc) {
		return super.untrack(tc);
	}

	final boolean untrack(MultiDeviceTestCase tc) {
		return super.untrack(tc);
	}
	
}
