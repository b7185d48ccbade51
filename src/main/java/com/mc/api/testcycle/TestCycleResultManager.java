package com.mc.api.testcycle;

import com.mc.api.script.IScript;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.result.ResultManager;
import com.mc.api.script.result.ResultManagerBase;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultSaveCallback;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.testcase.ITestCase;
import com.mc.common.Log;
import com.mc.common.util.ObjectModelUtils;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataTransaction;
import com.mc.obmodel.TestResult;
import com.mc.obmodel.TestSchedule;
import com.mc.obmodel.Testcycle;
import com.mc.obmodel.TestcycleDevice;
import com.mc.obmodel.TestcycleDeviceTestcase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class TestCycleResultManager extends ResultManagerBase {

	private final int scheduleID;
	private final ScriptResultSaveCallback testCycleCallback;

	public TestCycleResultManager(DataAccess dataAccess, TestSchedule schedule, ScriptResultSaveCallback callback) {
		super(dataAccess, null);
		this.scheduleID = (schedule == null ? 0 : schedule.getID());
		this.testCycleCallback = callback;
	}

	public TestCycleResultManager(DataAccess dataAccess) {
		this(dataAccess, null, null);
	}

    /**
     * Saves a result to the database. The result must be for a test cycle run.
     *
     * @param result The result to save. This is also the root result node of the run.
     * @param testCycle The test cycle that produced this result.
     * @param listener Listener for progress events.
     * @return Run ID
     */
	public synchronized long saveToDatabase(ScriptResult result, Testcycle testCycle, ProgressListener listener) {
		// The result is its own root and proofs are not flushed here.
		return saveToDatabase(result, result, testCycle, false, listener);
	}

	/**
	 * Saves a result to the database. The run ID is taken from the root result.
	 *
	 * @param result The result to save.
	 * @param rootResult The root result node of the run.
	 * @param testCycle The test cycle that produced this result.
	 * @param listener Listener for progress events.
	 * @return Run ID
	 */
	public synchronized long saveToDatabase(ScriptResult result, ScriptResult rootResult, Testcycle testCycle, ProgressListener listener) {
		// Unlike the three-argument form, this flushes proofs.
		return saveToDatabase(result, rootResult, testCycle, true, listener);
	}

	public synchronized long saveToDatabase(ScriptResult result, ScriptResult rootResult, Testcycle testCycle, boolean flushProofs, ProgressListener listener) {
	    return saveToDatabase(result, rootResult, testCycle, flushProofs, rootResult.getRunID(), listener);
	}

	/**
	 * Links every test case result in the tree to the test cycle and its devices. Always returns
	 * testCycleRun, even when saving fails.
	 */
	public synchronized long saveToDatabase(ScriptResult result, ScriptResult rootResult, Testcycle testCycle, boolean flushProofs, long testCycleRun, ProgressListener listener) {
		try {

			// Put devices into a hash map with the jumper numbers
			Map<Integer, TestcycleDevice> deviceMap = new HashMap<Integer, TestcycleDevice>();
			// Keys are jumper positions, matched below against each result's primary device MCD.
			for (TestcycleDevice existingDevice : testCycle.getTestcycleDevices()) {
				if (existingDevice.getDevice() != null) {
			    	deviceMap.put(existingDevice.getDevice().getJumperPosition(), existingDevice);
				}
			}

			// Recurse the result tree to find the device test steps
			// Both the TestCycleDeviceTestCase and TestCaseResult will be created for each one
			Map<Integer, List<ScriptResult>> deviceResults = findTestCaseResultsRecurse(result, rootResult, new HashMap<Integer, List<ScriptResult>>());

			// Enumerate all the results and track the count
			final AtomicInteger numScripts = new AtomicInteger();
			for (Map.Entry<Integer, List<ScriptResult>> entry : deviceResults.entrySet()) {
				int mcd = entry.getKey();
				// Creates a test cycle device for any MCD seen in results that the test cycle does
				// not have yet.
				if (! deviceMap.containsKey(mcd)) {
			    	try {
			    		dataAccess.beginTransaction("create test cycle device");
						TestcycleDevice newDevice = testCycle.newTestcycleDevice();
						newDevice.setDevice(findDevice(mcd));
						deviceMap.put(mcd, newDevice);
						dataAccess.commit();
			    	} catch (Exception e) {
			    		Log.error(e);
						dataAccess.rollback();
			    	}
				}

				List<ScriptResult> results = entry.getValue();
				numScripts.addAndGet(results.size());
			}

			// Include our own callback regardless, so we can notify the original test cycle callback when finished
			boolean trackProgress = (testCycleCallback != null || listener != null);
			// With no callback or listener the latch starts at zero, so await returns at once and
			// later countDown calls do nothing.
			final CountDownLatch latch;
			if (trackProgress) {
				latch = new CountDownLatch(numScripts.get());
			} else {
				latch = new CountDownLatch(0);
			}

			ScriptResultSaveCallback incrementalCallback = new ScriptResultSaveCallback() {
				private volatile int uploads;
				@Override
				public void uploadProgress(int percent) {
					if (testCycleCallback != null) {
						// Spreads per-script progress over the whole run: uploads 2, percent 50,
						// numScripts 4 gives (200 + 50) / 4 = 62.
						testCycleCallback.uploadProgress((100*uploads + percent) / numScripts.get());
					}
				}
				@Override
				public void uploadError(String captureID, String errorMsg) {
					uploads++;
					// Errors count toward the latch like completions, so a failed upload does not
					// block the await below.
					latch.countDown();
					if (testCycleCallback != null) {
						testCycleCallback.uploadError(captureID, errorMsg);
					}
				}
				@Override
				public void uploadComplete() {
					uploads++;
					latch.countDown();
				}
			};

			// Create a wrapper listener here, because listener calls do not count as
			// a commit in progress, so they may be done before we are finished
			ProgressListener incrementalListener = null;
			if (listener != null) {
				incrementalListener = new ProgressListener() {
					private volatile int results;
					@Override
					public void notifyProgress(int percent) {
						listener.notifyProgress((100*this.results + percent) / numScripts.get());
					}
					@Override
					public void notifyError(String message) {
						listener.notifyError(message);
					}
					@Override
					public void notifyCanceled() {
						listener.notifyCanceled();
					}
					@Override
					public void notifyCompleted() {
						// Forwards completion only after every test case has reported completion.
						if (++this.results == numScripts.get()) {
						    listener.notifyCompleted();
						}
					}
				};
			}

			// Save the test case results of each device
			boolean linkFailed = false;
			for (Map.Entry<Integer, List<ScriptResult>> deviceEntry : deviceResults.entrySet()) {
				int mcd = deviceEntry.getKey();
				List<ScriptResult> testCaseResults = deviceEntry.getValue();
				TestcycleDevice device = deviceMap.get(mcd);
				for (ScriptResult testCaseResult : testCaseResults) {
					String testCasePath = testCaseResult.getScriptPath();
					TestcycleDeviceTestcase testCase = null;
					for (TestcycleDeviceTestcase existingTestCase : device.getTestcycleDeviceTestcases()) {
						// Reuses an existing entry with the same test case path; a null path never
						// matches.
						if (testCasePath != null && testCasePath.equals(existingTestCase.getTestcasePath())) {
							testCase = existingTestCase;
							break;
						}
					}

					String status = (testCaseResult.getReturn().isSuccess() ? ScriptReturn.ScriptReturnCode.SUCCESS.toString() : ScriptReturn.ScriptReturnCode.FAIL.toString());

					// If no run already exists for this test case, then create one
					if (testCase == null) {
						try {
				    		dataAccess.beginTransaction("create test cycle device test case");
							testCase = testCycle.newTestcycleDeviceTestcase();
							testCase.setDevice(findDevice(mcd));
							testCase.setTestcycleDevice(device);
							testCase.setTestcasePath(testCasePath);
							// New entries always start at sequence number 0.
							testCase.setSequenceNumber(0);
							testCase.setStatus(status);
				    		dataAccess.commit();
						} catch (Exception e) {
							Log.error(e);
							dataAccess.rollback();
							linkFailed = true;
						}
					}

					// Use a ResultManager for the test case
					// If the proofs cannot be flushed in the current transaction, they will be flushed too soon
					// So, they should only be flushed here if the commit is for a test case
					ResultManager manager = new ResultManager(dataAccess, scheduleID, incrementalCallback);
					TestResult testResult = manager.saveToDatabase(testCaseResult, flushProofs, incrementalListener, true);
					if (testResult != null) {

					    // Empty if the commit below throws, so the wait has nothing to wait for.
					    DataTransaction[] transactions = new DataTransaction[0];
					    try {
							dataAccess.beginTransaction("set test cycle result");
					        testResult.setTestcycleRunID(testCycleRun);
					        testResult.setTestcycleID(testCycle.getID());
							testResult.setTestcycleDeviceTestcase(testCase);
							testCase.setTestResult(testResult);
							testCase.setStatus(status);
							testCase.setDateCompleted();
							testCycle.trackObject(testResult);
							transactions = dataAccess.commit();
					    } catch (Exception e) {
					        Log.error(e);
					        dataAccess.rollback();
					        linkFailed = true;
					    }

					    // When tracking progress, wait for all transactions to be complete before clearing
					    // the references
					    if (trackProgress) {
					    	try {
								// Waiting before the references are cleared keeps the objects in
								// memory until their commit is done.
								ObjectModelUtils.waitForTransactions(transactions);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
					    }

						// Clear references from runs in tree, they can now be garbage collected
						testCaseResult.clearProofsRecursive();
						clearObjectReferences(testCaseResult);
						// The test result can now be reloaded
						manager.unloadTestResult(testResult);
						notifyAccessOfNewResult(testResult);

					}
				}
			}
			// Each test case's callback will update the test cycle count down latch
			latch.await();
			// Only notify of the completion if there was no fatal error
			if (linkFailed) {
				String message = "Failed to link test case results to the test cycle";
				if (listener != null) listener.notifyError(message);
				if (testCycleCallback != null) testCycleCallback.uploadError(null, message);
			} else {
				if (listener != null) listener.notifyCompleted();
				if (testCycleCallback != null) testCycleCallback.uploadComplete();

				markResultUploaded(rootResult);
			}

		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see the interruption.
			Thread.currentThread().interrupt();
			if (listener != null) listener.notifyError(e.getMessage());
			if (testCycleCallback != null) testCycleCallback.uploadError(null, e.getMessage());
		} catch (Exception e) {
			Log.error(e);
			if (listener != null) listener.notifyError(e.getMessage());
			if (testCycleCallback != null) testCycleCallback.uploadError(null, e.getMessage());
		}
		return testCycleRun;
	}

	/**
	 * Recursively parses a result tree looking for test cases, grouped by primary device.
	 * Child steps of a test case that are test cases or belong to the test cycle are
	 * processed and removed from the tree.
	 */
	private Map<Integer, List<ScriptResult>> findTestCaseResultsRecurse(ScriptResultStep step, ScriptResult testCycleResult, Map<Integer, List<ScriptResult>> results) {

		if (step instanceof ScriptResult && isTestCase((ScriptResult)step)) {
			int deviceMCD = step.getPrimaryDeviceMCD();
			// Results with MCD 0 are not grouped, but their child steps are still searched.
			if (deviceMCD != 0) {
				if (! results.containsKey(deviceMCD)) {
					results.put(deviceMCD, new LinkedList<ScriptResult>());
				}
				results.get(deviceMCD).add((ScriptResult)step);
			}

			String testCycle = testCycleResult.getScriptPath();
			for (ScriptResultStep childStep : step.getChildSteps()) {
				// Only children belonging to the test cycle or that are test cases are recursed
				// into and removed; other children stay in the tree.
				if (testCycle.equals(childStep.getScriptPath()) ||
						(childStep instanceof ScriptResult && isTestCase((ScriptResult)childStep))) {
					findTestCaseResultsRecurse(childStep, testCycleResult, results);
					step.removeChildStep(childStep);
				}
			}

		} else {
			for (ScriptResultStep childStep : step.getChildSteps()) {
				findTestCaseResultsRecurse(childStep, testCycleResult, results);
			}
		}
		return results;
	}

    private boolean isTestCase(ScriptResult result) {
        IScript script = result.getReturn().getScriptContext().getScript();
        // Results whose context has no script are not treated as test cases.
        return (script != null && script instanceof ITestCase);
    }
}
