/*
 * Console listener that logs script and test-suite lifecycle events. In the two database modes it
 * also forwards each event to a `TestSuiteResultRecorder`. That recorder is created in
 * `eventTestSuiteStarted`, so that event must come before any other database-mode event. On suite
 * completion it uploads one suite result plus one result per script recorder. It then writes the
 * viewing URL to ResultURL.out. `eventTestCompleted` and `wakeup` notify any thread waiting on
 * this console's monitor.
 */
package com.mc.test.testsuite.console;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.event.callback.IAppEvent;
import com.mc.common.event.callback.IDeviceUIEvent;
import com.mc.common.util.BrowserControl;
import com.mc.common.util.ProjectUtils;
import com.mc.net.callback.INetErrorEvent;
import com.mc.net.callback.INetProxyEvent;
import com.mc.netobjects.UploadScheduleResult;
import com.mc.netobjects.UploadScheduleResultResponse;
import com.mc.obmodel.DataNetwork;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.obmodel.callback.INetUIEvent;
import com.mc.test.common.AbstractTestConsole;
import com.mc.test.script.ScriptResultRecorder;
import com.mc.test.script.TestResult;
import com.mc.test.testsuite.ITestSuiteCallback;
import com.mc.test.testsuite.TestSuiteResult;
import com.mc.test.testsuite.TestSuiteResultRecorder;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class TestSuiteConsole
        extends AbstractTestConsole
        implements IAppEvent, IDeviceUIEvent, INetUIEvent, INetProxyEvent, INetErrorEvent, ITestSuiteCallback {
    /**
     * Null until a suite starts in a database mode, and replaced on each suite start.
     */
    private TestSuiteResultRecorder m_testSuiteResultRecorder = null;
    protected long m_testsuiteStartTime = 0L;
    protected long m_testsuiteEndTime = 0L;

    public TestSuiteConsole(TestSuiteManager testSuiteManager, int consoleMode) {
        super(testSuiteManager, consoleMode);
    }

    @Override
    public void eventTestStarted(int scriptID, String scriptName) {
        // Reset per script, so step offsets are measured from the current script's start. For
        // example, a start at 1000 ms and a step at 1250 ms logs an offset of 250.
        this.m_startTime = System.currentTimeMillis();
        Log.info("Script '" + scriptName + "' started at " + new Date(this.m_startTime).toString());
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE) {
            this.m_testSuiteResultRecorder.eventTestStarted(scriptID, scriptName);
        }
    }

    @Override
    public void eventTestStatusAtStepStart(DeviceIF deviceIF, int scriptID, int stepID, String stepDesc, Map<String, String> variables, int originalPos) {
        long offset = System.currentTimeMillis() - this.m_startTime;
        if (this.m_consoleMode != MODE_SUMMARY) {
            Log.info(this.m_index + ") " + stepDesc + " started. " + "Time offset: " + offset + " milliseconds");
        }
        // The counter advances at both step start and step end, so a step logged as n when it
        // starts is logged as n+1 when it ends.
        ++this.m_index;
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE) {
            this.m_testSuiteResultRecorder.eventTestStatusAtStepStart(deviceIF, scriptID, stepID, stepDesc, variables, originalPos);
        }
    }

    @Override
    public void eventTestStatusAtStepEnd(DeviceIF deviceIF, int scriptID, int stepID, String stepDesc, Map<String, String> variables, int originalPos) {
        long offset = System.currentTimeMillis() - this.m_startTime;
        if (this.m_consoleMode != MODE_SUMMARY) {
            Log.info(this.m_index + ") " + stepDesc + " ended. " + "Time offset: " + offset + " milliseconds");
        }
        ++this.m_index;
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE) {
            this.m_testSuiteResultRecorder.eventTestStatusAtStepEnd(deviceIF, scriptID, stepID, stepDesc, variables, originalPos);
        }
    }

    @Override
    public void eventTestSuiteCompleted(int testSuiteID, String testSuiteName, TestSuiteResult result) {
        this.m_testsuiteEndTime = System.currentTimeMillis();
        long totalRunTime = this.m_testsuiteEndTime - this.m_testsuiteStartTime;
        Log.info("Testsuite '" + testSuiteName + "' ended at " + new Date(this.m_testsuiteEndTime).toString());
        Log.info("Test suite total run time: " + totalRunTime + " milliseconds.");
        // With `&&` binding tighter than `||`, database mode always records and uploads, while
        // on-failure mode does so only when the suite result is not a success.
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE && !result.getScriptSuccess()) {
            this.m_testSuiteResultRecorder.eventTestSuiteCompleted(testSuiteID, testSuiteName, result);
            Script activeScript = this.m_abstractTestManager.getActiveScript();
            try {
                UploadScheduleResult uploadScheduleResult = new UploadScheduleResult();
                // The suite script ID is set before `exportResults`, and the remaining fields are
                // filled after it.
                uploadScheduleResult.setTestsuiteScriptID(activeScript.getID());
                this.m_testSuiteResultRecorder.exportResults(uploadScheduleResult);
                uploadScheduleResult.setCustomerID(ProjectUtils.getOwningCustomerID(activeScript.getScriptset().getProject()));
                uploadScheduleResult.setProjectID(activeScript.getScriptset().getProjectID());
                uploadScheduleResult.setScheduleID(-1);
                uploadScheduleResult.setName(activeScript.getName());
                uploadScheduleResult.setRunBy("TestSuiteConsole");
                uploadScheduleResult.setStartTime(this.m_testSuiteResultRecorder.getStartTime());
                uploadScheduleResult.setTotalRunTimeInMilliseconds(this.m_testSuiteResultRecorder.getTotalRunTime());
                uploadScheduleResult.setScriptReturnCode(this.m_testSuiteResultRecorder.getResultCode());
                uploadScheduleResult.setDescription(this.m_testSuiteResultRecorder.getResultDescription());
                UploadScheduleResultResponse response = UploadScheduleResultResponse.factory(uploadScheduleResult.sendSync(activeScript.getDataAccess().getDataNetwork(), 300));
                // A null response skips both the per-script uploads and the URL file.
                if (response != null) {
                    ArrayList<ScriptResultRecorder> resultRecorders = this.m_testSuiteResultRecorder.getScriptResultRecorders();
                    // Each script recorder is uploaded as a child result. Its schedule ID and
                    // schedule result ID are both set to the ID returned for the suite upload. The
                    // responses to these uploads are not checked.
                    for (int i = 0; i < resultRecorders.size(); ++i) {
                        UploadScheduleResult uploadScriptScheduleResult = new UploadScheduleResult();
                        uploadScriptScheduleResult.setCustomerID(activeScript.getDataAccess().getCustomer().getID());
                        uploadScriptScheduleResult.setProjectID(activeScript.getScriptset().getProjectID());
                        uploadScriptScheduleResult.setScheduleID(response.getScheduleResultID());
                        uploadScriptScheduleResult.setName(resultRecorders.get(i).getName());
                        uploadScriptScheduleResult.setScheduleResultID(response.getScheduleResultID());
                        uploadScriptScheduleResult.setRunBy("TestSuiteConsole");
                        uploadScriptScheduleResult.setStartTime(resultRecorders.get(i).getStartTime());
                        uploadScriptScheduleResult.setTotalRunTimeInMilliseconds(resultRecorders.get(i).getTotalRunTime());
                        uploadScriptScheduleResult.setScriptReturnCode(resultRecorders.get(i).getResultCode());
                        uploadScriptScheduleResult.setDescription(resultRecorders.get(i).getResultDescription());
                        uploadScriptScheduleResult.setIsTestsuiteCallscript(true);
                        resultRecorders.get(i).exportResults(uploadScriptScheduleResult);
                        UploadScheduleResultResponse.factory(uploadScriptScheduleResult.sendSync(activeScript.getDataAccess().getDataNetwork(), 300));
                    }
                    String url = BrowserControl.buildScheduleResultURL(this.m_dataAccess, response.getScheduleResultID(), activeScript.getScriptsetID());
                    // Written in the working directory. `FileOutputStream` truncates any earlier
                    // file, so only the latest URL remains.
                    PrintStream file = new PrintStream(new FileOutputStream("ResultURL.out"));
                    file.println(url);
                    file.close();
                    Log.info("Result can be viewed at: " + url);
                    Log.info("Result URL copied to: " + "ResultURL.out");
                }
            } catch (Exception e) {
                Log.error("TestSuiteConsole, Error: " + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void eventTestSuiteStarted(int testSuiteID, String testSuiteName) {
        this.m_testsuiteStartTime = System.currentTimeMillis();
        // Setting the end time equal to the start gives a run time of zero until the suite
        // completes.
        this.m_testsuiteEndTime = this.m_testsuiteStartTime;
        Log.info("Testsuite '" + testSuiteName + "' started at " + new Date(this.m_testsuiteStartTime).toString());
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE) {
            Log.info("testSuite: " + testSuiteName + " started");
            // The script, devices and ensemble manager come from the inherited console state at
            // the moment the suite starts.
            this.m_testSuiteResultRecorder = new TestSuiteResultRecorder(this.m_script, this.m_devices, this.m_ensembleManager, false);
            this.m_testSuiteResultRecorder.eventTestSuiteStarted(testSuiteID, testSuiteName);
        }
    }

    @Override
    public void eventTestSuiteProgressStatus(int scriptID, String scriptName, int progressEvent) {
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE) {
            this.m_testSuiteResultRecorder.eventTestSuiteProgressStatus(scriptID, scriptName, progressEvent);
        }
    }

    public void eventEnsembleInfoMessage(String title, String msg) {
        Log.info(title + ":" + msg);
    }

    @Override
    public void eventTestSuiteStatusAtScriptEnd(int scriptID, String scriptName, TestResult testResult, int scriptSequence, String context) {
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE) {
            this.m_testSuiteResultRecorder.eventTestSuiteStatusAtScriptEnd(scriptID, scriptName, testResult, scriptSequence, context);
        }
    }

    @Override
    public void eventTestSuiteStatusAtScriptStart(int scriptID, String scriptName, Device[] devices, int scriptSequence, String context) {
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE) {
            this.m_testSuiteResultRecorder.eventTestSuiteStatusAtScriptStart(scriptID, scriptName, devices, scriptSequence, context);
        }
    }

    @Override
    public void eventTestCompleted(int scriptID, String scriptName, TestResult result) {
        this.m_endTime = System.currentTimeMillis();
        long totalRunTime = this.m_endTime - this.m_startTime;
        Log.info("Script '" + scriptName + "' ended at " + new Date(this.m_endTime).toString());
        Log.info("Total run time: " + totalRunTime + " milliseconds.");
        // Checked in order: success first, then interrupted, then exception, and anything else is
        // reported as failure. A result with both an interruption and an exception is therefore
        // logged as interrupted.
        if (result.getScriptSuccess()) {
            Log.info("Result: SUCCESS, Message: " + result.getScriptMessage());
        } else if (result.getScriptInterrupted()) {
            Log.info("Result: INTERRUPTED");
        } else if (result.getScriptException() != null) {
            Log.info("Result: EXCEPTION, Message: " + result.getScriptException().getMessage());
        } else {
            Log.info("Result: FAILURE, Message: " + result.getScriptMessage());
        }
        if (this.m_consoleMode == MODE_DATABASE || this.m_consoleMode == MODE_DATABASE_ON_FAILURE) {
            this.m_testSuiteResultRecorder.eventTestCompleted(scriptID, scriptName, result);
        }
        // The flag is set before notifying, so a thread woken on this monitor sees the test as
        // complete.
        this.m_testComplete = true;
        synchronized (this) {
            this.notify();
        }
    }

    public void accessTrialExpired(String username, String password) {
    }

    public void accessAuthSuccess() {
    }

    /**
     * Wakes one thread waiting on this console. Any exception from the notify call is ignored.
     */
    @Override
    public synchronized void wakeup() {
        try {
            this.notify();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Password changes are not supported from the console, so this always reports false.
     */
    public boolean userChangePassword(DataNetwork netAccess, String username, String password, StringBuffer newPassword) {
        return false;
    }

    public void changePasswordErrorMessage() {
    }

    public void closeStudio() {
    }

    public boolean canShowUI() {
        return false;
    }

    /**
     * Only the message reaches the error log, under the "Script" tag; the title is dropped.
     */
    public void showUserMessage(String title, String msg) {
        Log.error("Script", "Message : " + msg);
    }
}
