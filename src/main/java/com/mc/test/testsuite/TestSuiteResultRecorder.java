/*
 * Records the outcome of a test suite run by acting as its callback. Suite start and completion
 * set the start time, end time, return code and message. Each script start creates a fresh
 * ScriptResultRecorder for that script and appends it to a list. Script and step events are
 * forwarded to whichever recorder is current, so a script start must come before them.
 * exportResults then writes one ResultInfo per non-null device from the suite-level fields.
 */
package com.mc.test.testsuite;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.netobjects.ResultInfo;
import com.mc.netobjects.UploadScheduleResult;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptDevice;
import com.mc.test.common.AbstractResultRecorder;
import com.mc.test.script.ScriptResultRecorder;
import com.mc.test.script.TestResult;

import java.util.ArrayList;
import java.util.Map;

public class TestSuiteResultRecorder extends AbstractResultRecorder implements ITestSuiteCallback {
  /**
   * This is the recorder that forwarded events go to. It is null until the first script start, so
   * forwarding earlier throws NullPointerException.
   */
  protected ScriptResultRecorder m_currentScriptResultRecorder;
  /**
   * Holds every recorder created during the run, in the order the scripts started.
   */
  protected ArrayList<ScriptResultRecorder> m_resultRecorders;

  public TestSuiteResultRecorder(Script script, Device[] devices, EnsembleManager em, boolean localImages) {
    super(script, devices, em, localImages);
    m_resultRecorders = new ArrayList<ScriptResultRecorder>();
  }

  public TestSuiteResultRecorder(Script script, Device[] devices, EnsembleManager em, boolean localImages, int groupNum) {
    super(script, devices, em, localImages, groupNum);
    m_resultRecorders = new ArrayList<ScriptResultRecorder>();
  }

  public void exportResults(UploadScheduleResult dsResult) {
    try {
      /* Add result for each device */
      for (int iDevice = 0; iDevice < m_devices.length; iDevice++) {
        // Empty device slots are skipped, but the array index is still used as the slot number
        // below.
        if (m_devices[iDevice] != null) {
          // Add result
          ResultInfo resultInfo = dsResult.growResultInfo();
          // Each device gets its own temporary ID, so a suite run on three devices adds three
          // rows.
          long resultID = getNextTempID();
          resultInfo.setTempID(resultID);
          resultInfo.setScriptID(m_script.getID());
          resultInfo.setDeviceID(m_devices[iDevice].getID());
          resultInfo.setGroupNum(m_groupNum);
          resultInfo.setSlotNum(iDevice);
          resultInfo.setScriptReturnCode(m_returnCode);
          resultInfo.setDescription(getResultDescription());
          resultInfo.setStartTime(m_startTime);
          // Divides the nanosecond difference by one million to get milliseconds. For example,
          // 2,500,000,000 ns becomes 2500 ms.
          long totalRunTimeInMilliseconds = (m_endTimeInNanoSeconds - m_startTimeInNanoSeconds) / 1000000;
          resultInfo.setTotalRunTimeInMilliseconds((int) totalRunTimeInMilliseconds);
        }
      }
    } catch (Exception ex) {
      // Failures are printed and swallowed. Any rows already added to dsResult stay there.
      ex.printStackTrace();
    }
  }

  // getter ---------------------------------------------------------------------------------------------
  public ArrayList<ScriptResultRecorder> getScriptResultRecorders() {
    return m_resultRecorders;
  }

  protected String getReturnCode(TestSuiteResult testResult) {
    // The interrupted check comes first, so an interrupted run reports "Interrupted" even if it
    // also failed.
    if (testResult.getScriptInterrupted()) {
      return "Interrupted";
    } else if (!testResult.getScriptSuccess()) {
      return "Failure";
    } else {
      return "Success";
    }
  }

  public ScriptResultRecorder getCurrentScriptResultRecorder() {
    return m_currentScriptResultRecorder;
  }

  // ITestCallback interface methods -----------------------------------------------
  public void eventTestCompleted(int nScriptID, String sDesc, TestResult testResult) {
    m_currentScriptResultRecorder.eventTestCompleted(nScriptID, sDesc, testResult);
  }

  public void eventTestStarted(int nScriptID, String sDesc) {
    m_currentScriptResultRecorder.eventTestStarted(nScriptID, sDesc);
  }

  public void eventTestStatusAtStepStart(final DeviceIF deviceIF, int scriptID, int nPos, String sDesc, Map<String, String> mapProperties, final int iDevice) {
    m_currentScriptResultRecorder.eventTestStatusAtStepStart(deviceIF, scriptID, nPos, sDesc, mapProperties, iDevice);
  }

  public void eventTestStatusAtStepEnd(final DeviceIF deviceIF, int scriptID, int nPos, String sDesc, Map<String, String> mapProperties, final int iDevice) {
    m_currentScriptResultRecorder.eventTestStatusAtStepEnd(deviceIF, scriptID, nPos, sDesc, mapProperties, iDevice);
  }

  public void setTimeInMilliseconds(String key, int millSec) {
  }

  public int getTimeInMilliseconds(String key) {
    return 0;
  }

  public void setStartNow(String key) {
  }

  public void setEndNow(String key) {
  }

  public synchronized void wakeup() {
    // noop
  }

  // ITestSuiteCallback interface methods -----------------------------------------------------------------------------------------------------------------------
  public void eventTestSuiteCompleted(final int sID, final String sDesc, final TestSuiteResult result) {
    // The nanosecond end time is only for the run-time calculation in exportResults. The
    // wall-clock start time is stored separately.
    m_endTimeInNanoSeconds = System.nanoTime();
    m_returnCode = getReturnCode(result);
    m_returnDescription = result.getScriptMessage();
  }

  public void eventTestSuiteStarted(final int sID, final String sDesc) {
    m_startTime = System.currentTimeMillis();
  }

  public void eventTestSuiteProgressStatus(final int sID, final String sDesc, final int nProgressEvent) {
    // noop
  }

  public void eventTestSuiteStatusAtScriptEnd(final int testSuiteID, final String testSuiteDesc, final TestResult testResult, final int testSuiteSequence, final String sContext) {
    // log against current recorder
    m_currentScriptResultRecorder.setScriptSequence(testSuiteSequence);
    // These values are set on the recorder made at the matching script start. If no script has
    // started, this throws NullPointerException.
    m_currentScriptResultRecorder.setEndContext(sContext);
  }

  public void eventTestSuiteStatusAtScriptStart(final int testSuiteID, final String testSuiteDesc, final Device[] devices, final int testSuiteSequence, final String sContext) {
    // create a new script result recorder for the next script
    Script script = (Script) m_script.getDataAccess().findObject(Script.class, testSuiteID);
    // The new recorder gets its devices remapped into slots by getRuntimeDevices. Unlike this
    // recorder, it is not given a group number.
    m_currentScriptResultRecorder = new ScriptResultRecorder(script, getRuntimeDevices(script, devices), m_ensembleManager, m_localImages);
    m_currentScriptResultRecorder.setScriptSequence(testSuiteSequence);
    m_currentScriptResultRecorder.setStartContext(sContext);
    m_resultRecorders.add(m_currentScriptResultRecorder);
  }

  /**
   * Builds a ten-slot array. For each script device it copies the device at the same index from
   * secondaryDevices. A negative slot takes the first empty slot. For example, slots 2 then -1
   * fill devices[2] and then devices[0]. Slot numbers must be below ten and within
   * secondaryDevices.
   */
  private Device[] getRuntimeDevices(Script script, Device[] secondaryDevices) {
    int MAX_DEVICES = 10;
    Device[] devices = new Device[MAX_DEVICES];

    // Init
    for (int slot = 0; slot < MAX_DEVICES; slot++) {
      devices[slot] = null;
    }

    // Assign primary devices
    ScriptDevice[] scriptDevices = script.getScriptDevices();
    for (int i = 0; i < scriptDevices.length; i++) {
      int slot = scriptDevices[i].getSlotNum();
      if (slot < 0) {
        // Slot not set, assume device list matches, find first available slot.
        for (slot = 0; (slot < MAX_DEVICES) && (devices[slot] != null); slot++)
          ;
      }
      // This is reached when the search found no empty slot, or when a slot number of exactly ten
      // was given; either way slot 0 is overwritten.
      if (slot == MAX_DEVICES) {
        slot = 0;
      }
      devices[slot] = secondaryDevices[slot];
    }

    return devices;
  }
}
