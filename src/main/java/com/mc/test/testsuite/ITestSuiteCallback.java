/*
 * Callbacks for a test suite's lifecycle that add suite start, progress and completion events to
 * the per-script callbacks, plus a notice as each script in the suite starts and ends.
 */
package com.mc.test.testsuite;

import com.mc.obmodel.Device;
import com.mc.test.script.ITestCallback;
import com.mc.test.script.TestResult;

public interface ITestSuiteCallback extends ITestCallback {
  /**
   * These values are passed as nProgressEvent to eventTestSuiteProgressStatus.
   */
  static final public int s_PROGRESS_COMPILE_START = 0;
  static final public int s_PROGRESS_EXECUTION_START = 1;

  void eventTestSuiteCompleted(int sID, String sDesc, TestSuiteResult result);

  void eventTestSuiteStarted(int sID, String sDesc);

  void eventTestSuiteProgressStatus(int sID, String sDesc, int nProgressEvent);

  void eventTestSuiteStatusAtScriptEnd(int scriptID, String script, TestResult result, int sequence, String sContext);

  void eventTestSuiteStatusAtScriptStart(int scriptID, String scriptName, Device[] devices, int testSuiteSequence, String sContext);
}
