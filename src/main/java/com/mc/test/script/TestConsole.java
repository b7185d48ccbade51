/*
 * Writes script progress to the log and, in the two database console modes, also passes each event
 * to a ScriptResultRecorder. At completion it may upload the collected results and write the
 * result URL to a file. eventTestStarted creates the recorder if needed, and the step handlers
 * call it without a null check. So in database modes the start event must come before any step
 * event. Completion sets m_testComplete and notifies any thread waiting on this object. The
 * remaining connection and device callbacks only log, or return fixed values.
 */
package com.mc.test.script;

import com.mc.common.Log;
import com.mc.common.NetException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.util.BrowserControl;
import com.mc.netobjects.ResultInfo;
import com.mc.netobjects.UploadScheduleResult;
import com.mc.netobjects.UploadScheduleResultResponse;
import com.mc.obmodel.DataNetwork;
import com.mc.test.common.AbstractTestConsole;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;

/** 
 * Console test callback that logs script progress and, depending on the console mode,
 * uploads the results to the database.
 */
public class TestConsole extends AbstractTestConsole implements ITestCallback  {
	
	/**
	 * Initializes a TestConsole.
	 * @param testManager the TestManager used for this TestConsole.
	 * @param consoleMode the console mode used.
	 */
	public TestConsole(TestManager testManager, int consoleMode) {
		super(testManager, consoleMode);
	}
	
	@Override
	public void eventTestStarted(int scriptID, String scriptName) {
		// Wall-clock start that both step handlers and eventTestCompleted subtract from to get
		// elapsed milliseconds.
		m_startTime = System.currentTimeMillis();
		Log.info("Script '" + scriptName + "' started at " + new Date(m_startTime).toString());
		if(m_consoleMode == MODE_DATABASE || m_consoleMode == MODE_DATABASE_ON_FAILURE)
		{
			
			// Keeps an existing recorder instead of replacing it, so a recorder already in place
			// receives the new run's events.
			if(null == m_scriptResultRecorder)
			{
				m_scriptResultRecorder = new ScriptResultRecorder(m_script, m_devices, m_ensembleManager, false);
			}
			m_scriptResultRecorder.eventTestStarted(scriptID, scriptName);
		}
	}
	
	@Override
	public void eventTestStatusAtStepStart(DeviceIF deviceIF, int scriptID, int stepID, String stepDesc, Map<String,String> variables, int originalPos) {
		long offset = System.currentTimeMillis() - m_startTime;	
		// Summary mode suppresses the per-step lines, but m_index still advances below.
		if(m_consoleMode != MODE_SUMMARY)
		Log.info(m_index + ") " + stepDesc + " started. Time offset: " + offset + " milliseconds");
		// Both the start and end handlers increment m_index, so a step whose start logs as n) logs
		// its end as n+1).
		m_index++;
		if((m_consoleMode == MODE_DATABASE || m_consoleMode == MODE_DATABASE_ON_FAILURE))
		{
			m_scriptResultRecorder.eventTestStatusAtStepStart(deviceIF, scriptID, stepID, stepDesc, variables, originalPos);
		}
	}

	@Override
	public void eventTestStatusAtStepEnd(DeviceIF deviceIF, int scriptID, int stepID, String stepDesc, Map<String,String> variables, int originalPos) {
		long offset = System.currentTimeMillis() - m_startTime;	
		if(m_consoleMode != MODE_SUMMARY)
		Log.info(m_index + ") " + stepDesc + " ended. Time offset: " + offset + " milliseconds");
		m_index++;
		if((m_consoleMode == MODE_DATABASE || m_consoleMode == MODE_DATABASE_ON_FAILURE))
		{
			m_scriptResultRecorder.eventTestStatusAtStepEnd(deviceIF, scriptID, stepID, stepDesc, variables, originalPos);
		}
			
	}

	@Override
	public void eventTestCompleted(int scriptID, String scriptName,TestResult result)
	{
		m_endTime = System.currentTimeMillis();
		long totalRunTime = m_endTime - m_startTime;
		Log.info("Script '" + scriptName + "' ended at " + new Date(m_endTime).toString());
		Log.info("Total run time: " + totalRunTime + " milliseconds.");


		boolean failure = false;

		// Checks in order: success, then interrupted, then a thrown exception. Only the remaining
		// case is logged as FAILURE.
		if (result.getScriptSuccess()) {
			Log.info("Result: SUCCESS, Message: " + result.getScriptMessage());
		} else {
			if (result.getScriptInterrupted()) {
				Log.info("Result: INTERRUPTED");
			} else {
				if (result.getScriptException() != null) {
					Log.info("Result: EXCEPTION, Message: "

							+ result.getScriptException().getMessage());
				} else {
					Log.info("Result: FAILURE, Message: "
							+ result.getScriptMessage());
					failure = true;
				}
			}
		}

		if((m_consoleMode == MODE_DATABASE || m_consoleMode == MODE_DATABASE_ON_FAILURE))
		{
			try {
				// MODE_DATABASE always uploads. MODE_DATABASE_ON_FAILURE uploads whenever
				// getScriptSuccess is false, which includes interrupted and exception runs, not
				// only FAILURE.
				if (m_consoleMode == MODE_DATABASE
						|| (m_consoleMode == MODE_DATABASE_ON_FAILURE && !result
								.getScriptSuccess())) 
				{

					m_uploadScheduleResult = new UploadScheduleResult();
					// The recorder fills the upload object first, and the header fields below are
					// set on top of what it exported.
					m_scriptResultRecorder.exportResults(m_uploadScheduleResult);

					m_uploadScheduleResult.setCustomerID(m_dataAccess
							.getMuser().getCustomerID());
					m_uploadScheduleResult.setProjectID(m_script.getScriptset().getProjectID());
					m_uploadScheduleResult.setScheduleID(-1); 			// this is not a scheduled test, so -1
					m_uploadScheduleResult.setName(scriptName);
					m_uploadScheduleResult.setRunBy(m_dataAccess.getMuser()
							.getFirstName()
							+ " " + m_dataAccess.getMuser().getLastName());
					m_uploadScheduleResult.setStartTime(m_scriptResultRecorder.getStartTime());
					m_uploadScheduleResult.setTotalRunTimeInMilliseconds(m_scriptResultRecorder.getTotalRunTime());
					m_uploadScheduleResult.setScriptReturnCode(getReturnCode(result)); 
					m_uploadScheduleResult.setDescription(m_scriptResultRecorder.getResultDescription());
					
					// Every non-null ResultInfo gets the same return code as the whole run,
					// computed by getReturnCode.
					for(ResultInfo ri : m_uploadScheduleResult.getResultInfo())
					{
						if(ri != null)
							ri.setScriptReturnCode(getReturnCode(result));
					}

					Log.info("Logging results to the database...");
					// Sends synchronously. The response supplies the schedule result id and result
					// id that the viewing URL is built from.
					m_uploadScheduleResultResponse = UploadScheduleResultResponse.factory(m_uploadScheduleResult.sendSync(m_dataAccess.getDataNetwork(), 300));
					String url = BrowserControl.buildScriptResultURL(m_dataAccess, m_uploadScheduleResultResponse.getScheduleResultID(), m_uploadScheduleResultResponse.getResultID());
					
					// Opens ResultURL.out in the process's working directory, replacing its
					// contents on each upload.
					PrintStream file = new PrintStream(new FileOutputStream("ResultURL.out"));
					file.println(url);
					file.close();
					
					Log.info("Result can be viewed at: " + url);
					Log.info("Result URL copied to: ResultURL.out");
				}
			} catch (Exception e) {
				Log.error("TestConsole, Error: " + e);
				e.printStackTrace();
			}

			
			// Runs in both database modes whether or not an upload happened.
			m_scriptResultRecorder.eventTestCompleted(scriptID, scriptName, result);
		}
		// The flag is set before notify so a thread woken from wait on this object sees it as
		// true. notify must be inside synchronized on this, or Java throws
		// IllegalMonitorStateException.
		m_testComplete = true;
		synchronized (this) {
			notify();
		}
	}

	public void accessTrialExpired(String username, String password) {
		Log.error("Your DeviceAnywhere Test Center trial account has expired");	
	}
	
	@Override
	public void accessNetworkException(DataNetwork netAccess, NetException ex) {
		Log.error("Network error: " + ex.getMessage());
	}

	@Override
	public void accessNetworkShutdown(DataNetwork netAccess) {
		Log.error("Unexpected network shutdown.");
	}

	@Override
	public void eventDeviceLockRevoked(DeviceIF deviceIF, String reason) {
		Log.info("Device Error: " + deviceIF.getDevice().getName() + " lock revoked.");
	}

	@Override
	public void eventDeviceRevokeAheadWarning(DeviceIF deviceIF, String title, String reason) {
		Log.info("Device Info: " + deviceIF.getDevice().getName() + " lock is about to be revoked.");
		Log.info("Device Info: " + title + " - " + reason);
	}

	@Override
	public void eventDeviceAvailableFromQueue(DeviceIF deviceIF) {
	}

	@Override
	public boolean eventEnsembleConnectError(DeviceIF deviceIF, String reason) {
		Log.info("Could not connect to the ensemble server, reason: \"" + reason);
		return false;
	}
	
	public void eventEnsembleInfoMessage(String title, String msg)
	{
		Log.info(title + ":" + msg);		
	}

	@Override
	public boolean eventEnsembleAuthError(DeviceIF deviceIF, boolean invalidDevice, boolean badSession, boolean duringReConnect) {
		Log.error("Ensemble server authentication failed.");
		if (invalidDevice) {
			Log.error("The device is not hosted by this server.");
		}
		return false;
	}
	
	
	@Override
	public void eventEnsembleNotConnected(DeviceIF deviceIF) {
		Log.error("Ensemble server not connected.");
	}

	@Override
	public boolean accessReconnectTimeout() {
		Log.error("Connection lost with access server, timed out waiting for server response to reconnect.");
		return false;
	}

	@Override
	public void accessSessionTimeout() {
		Log.error("Connection lost with access server, session timed out before reconnection.");
	}

	public void accessAuthSuccess() {
	}

	@Override
	public void accessConnFailedDuringInit() {
		Log.error("Connection lost with access server during initialization, cannot reconnect.");
	}

	@Override
	public synchronized void wakeup() {
		/* Empty method */
	}
	
	/**
	 * Precedence is interrupted, then exception, then failure. For example, a run that is both
	 * interrupted and unsuccessful yields "Interrupted", not "Failure".
	 */
	protected String getReturnCode(TestResult testResult) {
		System.out.println("My change is being reflected... TO BE DELETED...");
		if (testResult.getScriptInterrupted())
			return "Interrupted";
		if (testResult.isScriptException())
			return "Exception";
		if (!testResult.getScriptSuccess())
			return "Failure";
		return "Success";
	}
	
	/**
	 * Always returns false and leaves newPassword unchanged.
	 */
	public boolean userChangePassword(DataNetwork netAccess, String username,
			String password, StringBuffer newPassword) {
		return false;
	}

	public void changePasswordErrorMessage() {
		
	}

	public void closeStudio() {
		
	}

	/**
	 * Reports false, since this callback only writes to the log.
	 */
	public boolean canShowUI() {
		return false;
	}

	/**
	 * The timestamp in the message is built from m_startTime.
	 */
	public void showUserMessage(String title, String message) {
		Log.info("Message '" + message + "' recieved at "
				+ new Date(m_startTime).toString());
	}
	
	

}
