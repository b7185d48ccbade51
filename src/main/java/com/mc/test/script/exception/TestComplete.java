/*
 * An unchecked exception that carries a TestResult, given directly or built from a script name,
 * success flag and message; its own message is empty.
 */
package com.mc.test.script.exception;

import com.mc.test.script.TestResult;

public class TestComplete extends RuntimeException {
  TestResult m_result;

  public TestComplete(TestResult result) {
    super("");
    m_result = result;
  }

  public TestComplete(String scriptname, boolean success, String message) {
    super("");
    m_result = new TestResult(scriptname, success, "Exception", true, message);
  }

  public TestResult getTestResult() {
    return m_result;
  }
}
