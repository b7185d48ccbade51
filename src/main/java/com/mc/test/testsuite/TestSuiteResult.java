/*
 * A result for a whole test suite that can be built empty, from an exception, from explicit
 * fields, or by copying a script's TestResult.
 */
package com.mc.test.testsuite;

import com.mc.test.common.AbstractTestResult;
import com.mc.test.script.TestResult;

public class TestSuiteResult extends AbstractTestResult {

  public TestSuiteResult() {
    super();
  }

  public TestSuiteResult(TestResult testResult) {
    // Copies each field of the script's result into the suite result unchanged.
    super(testResult.getScriptName(), testResult.getScriptSuccess(), testResult.getScriptReturnCode(), testResult.getIsReturnCodeGlobal(), testResult.getScriptMessage());
  }

  /* A TestSuiteResult object from an exception */
  public TestSuiteResult(Exception ex) {
    super(ex);
  }

  public TestSuiteResult(String scriptname, boolean success, String returnCode, boolean isReturnCodeGlobal, String message) {
    super(scriptname, success, returnCode, isReturnCodeGlobal, message);
  }

  public String getScriptName() {
    // A suite named "Nightly" reports its name as "Test Suite Nightly".
    return "Test Suite " + m_scriptName;
  }
}
