/*
 * Handles application, device, network and test-run callbacks for a console test run by logging
 * them. Fatal conditions end the process with System.exit(-1), and unexpected login situations
 * throw LoginException instead. The console mode set in the constructor controls verbosity:
 * summary mode drops the initialization, status and device-idle messages, while errors are always
 * logged. The constructor registers a ShutdownThread that holds this console. shutdownJoin asks
 * the test manager to stop a running test and then waits on this object's monitor for up to a
 * minute.
 */
package com.mc.test.common;

import com.mc.common.Log;
import com.mc.common.NetException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.event.callback.IAppEvent;
import com.mc.common.event.callback.IDeviceUIEvent;
import com.mc.net.NetClient;
import com.mc.net.NetSession;
import com.mc.net.callback.INetErrorEvent;
import com.mc.net.callback.INetProxyEvent;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.UploadScheduleResult;
import com.mc.netobjects.UploadScheduleResultResponse;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataNetwork;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.obmodel.callback.INetUIEvent;
import com.mc.test.common.exception.LoginException;
import com.mc.test.script.ITestCallback;
import com.mc.test.script.ScriptResultRecorder;

/**
 * Abstract Test Console, has handlers for most console events and callbacks.
 */
public abstract class AbstractTestConsole implements
  /////////////////////////////
  // handle some Application wide events
  IAppEvent, IDeviceUIEvent,
	// handle network/session events
	INetUIEvent, INetProxyEvent, INetErrorEvent,
  // to handle test run callbacks
  ITestCallback {

    /**
     * MODE_SUMMARY is the only mode value that the callbacks below check to suppress informational
     * output.
     */
    public static int MODE_SUMMARY = 1;

    public static int MODE_VERBOSE = 2;

    public static int MODE_DATABASE = 3;

    public static int MODE_DATABASE_ON_FAILURE = 4;

    protected AbstractTestManager m_abstractTestManager = null;

    /**
     * Zero means no test start has been recorded, and shutdownJoin then returns without stopping
     * anything.
     */
    protected long m_startTime = 0;

    protected long m_endTime = 0;

    /**
     * Once this is true, shutdownJoin skips both the stop request and the wait.
     */
    protected boolean m_testComplete = false;

    protected int m_index = 0;

    /**
     * Defaults to verbose, but the constructor always overwrites it with its argument.
     */
    protected int m_consoleMode = MODE_VERBOSE;

    protected DataAccess m_dataAccess = null;

    protected EnsembleManager m_ensembleManager = null;

    protected Script m_script = null;

    protected Device[] m_devices = null;

    protected ScriptResultRecorder m_scriptResultRecorder = null;
    protected UploadScheduleResultResponse m_uploadScheduleResultResponse;
    protected UploadScheduleResult m_uploadScheduleResult;

    public AbstractTestConsole(AbstractTestManager manager, int consoleMode) {
  	  m_abstractTestManager = manager;
  	  m_consoleMode = consoleMode;

  	  // add a shutdown hook to be called when this console
  	  // is stopped or Ctrl-C is hit
  	  Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));

  	  // print the console mode whenever the console runs
  	  switch (m_consoleMode) {
  	  // The cases use the literal values of MODE_SUMMARY, MODE_VERBOSE and MODE_DATABASE. Any
  	  // other value, including MODE_DATABASE_ON_FAILURE (4), logs no execution-mode line.
  	  case 1:
  		  Log.info("Execution Mode: Summary");
  		  break;

  	  case 2:
  		  Log.info("Execution Mode: Verbose");
  		  break;

  	  case 3:
  		  Log.info("Execution Mode: Database");
  		  break;
		}
	}

	public void appInitializationComplete() {
		if (m_consoleMode == MODE_SUMMARY) {
			return;
		}

		Log.info("Data initialization complete.");
  }

  /**
   * Summary mode drops all status text. Otherwise, any status that starts with the first ten
   * characters of the template, "Loading da", is skipped whatever follows.
   */
  public void appStatus(String strStatus) {
    if (m_consoleMode == MODE_SUMMARY) {
      return;
    }
    
    //Might need to add expected lines of output
    if (strStatus.startsWith(("Loading data for %1").substring(0,10))){
    	return;
    }
    
    // special case for handling progress and status message update
    Log.info(strStatus);
  }

  /**
   * Unexpected exceptions are reported at info level with a stack trace, and the run continues.
   */
  public void appException(String strFrom, Exception e) {
    Log.info("Unexpected Exception in " + strFrom);
    e.printStackTrace();
  }

  public void appBusy() {

  }

  public void appReady() {

  }

  /**
   * Every shutdown request ends the process with exit code -1 after logging the reason, whatever
   * the reason is.
   */
  public void appShutdown(String strReason) {
    Log.info(strReason);

    System.exit(-1);
  }

  /**
   * The false return only satisfies the boolean signature, because System.exit does not return
   * normally.
   */
  public boolean netErrorEvent(NetSession netAccess, String strReason, String strMessage) {
    Log.info("Network error: " + strMessage);

    System.exit(-1);

    return false;
  }

  public boolean proxyAuthRequired(NetClient netClient) {
    Log.info("Cannot authorize to proxy server.  Add proxy login settings to your Config.xml file.");

    System.exit(-1);
    return false;
  }

  public boolean proxyError(NetClient netClient, int nErrorCode, String strErrorMsg) {
    Log.info("Could not connect through proxy server, reason: \"" + strErrorMsg + "\" (code "
        + nErrorCode + ").");

    System.exit(-1);
    return false;
  }

  /**
   * Login callbacks that would need user input or a decision throw LoginException to whoever
   * raised the callback, instead of exiting here.
   */
  public boolean accessAuthRequired(LoginRequest loginRequest) {
    throw new LoginException("Unexpected request for login parameters.");
  }

  public boolean accessAuthFailed(DataNetwork netAccess, boolean isReconnect) {
    throw new LoginException("Login authorization failed.  Username: "
        + netAccess.getUsername()
        + ".");

  }

  public boolean accessLoginAlreadyLoggedIn(DataNetwork netAccess, String username,
      String ipAddress, boolean bIsReconnect) {
    throw new LoginException("Unexpected login conflict.");
  }

  public boolean accessLoginTimeout(DataNetwork netAccess, boolean bIsReconnect) {
    throw new LoginException("Timed out attempting to log into the Access server.  Try again later.");
  }

  public void accessTransactionFailure(DataNetwork netAccess, String strMsg) {
    Log.error("Transaction error: " + strMsg);
  }

  /**
   * Unlike the connection-loss callbacks, transaction failures and timeouts are only logged, and
   * the process keeps running.
   */
  public boolean accessTransactionTimeout(DataNetwork netAccess) {
    Log.error("Transaction has timed out on Access Server.");
    return false;
  }

  public void accessOldVersion() {
    Log.error("This version of the DeviceAnywhere client is no longer supported.  Please upgrade to the latest version.");
  }

  public void accessNoValidPackage(String username, String password) {
    Log.error("You do not have any valid packages.");

  }

  public void accessLicenseFailure(int rc) {
    Log.error("License could not be acquired. " + rc);
  }

  public void accessNetworkException(DataNetwork netAccess, NetException e) {
    Log.error("Network error: " + e.getMessage());
    System.exit(-1);

  }

  public void accessServerRestarted(DataNetwork netAccess) {
    throw new LoginException("Access server restarted. Restart to register callbacks.");

  }

  public void accessConnectionRetryCancelled() {
    Log.info("Access server connection retry was cancelled by the user");

  }

  /**
   * Each connection-retry callback logs and answers true, which matches its message that a
   * reconnect is being attempted.
   */
  public boolean accessConnectionRetryImmediate(int iAttemptIndex) {
    Log.info("Trying to re-establish access server connection immediately");
    return true;
  }

  public boolean accessConnectionRetryIncrement(int iAttemptIndex) {
    Log.info("Trying to re-establish access server connection");
    return true;
  }

  public void serverTimeoutEvent(String message) {
    Log.error("Server collection load timeout: " + message);
  }

  public void accessLoginConflict(DataNetwork netAccess, String hostname) {
    Log.error("Login conflict: this user is also logged in from " + hostname);

  }

  public void accessNetworkShutdown(DataNetwork netAccess) {
    Log.error("Unexpected network shutdown.");
    System.exit(-1);
  }

  /**
   * Idle warnings are suppressed in summary mode.
   */
  public void eventDeviceTimeoutNear(DeviceIF deviceIF, int inactiveMinutes) {
    if (m_consoleMode != MODE_SUMMARY) {
      Log.info("Device Alert: Device " + deviceIF.getDevice().getName() + " idle for " + inactiveMinutes
          + " minutes.");
    }
  }

  /**
   * A revoked device lock ends the run with -1, whereas removal from the queue is only logged.
   */
  public void eventDeviceLockRevoked(DeviceIF deviceIF, String reason) {
    Log.info("Device Error: " + deviceIF.getDevice().getName() + " lock revoked.");
    System.exit(-1);
  }

  public void eventDeviceRevokedFromQueue(DeviceIF deviceIF, String reason) {
    Log.info("Device Error: " + deviceIF.getDevice().getName() + " removed from queue. Reason: "
        + reason);
  }

  public void eventDeviceAvailableFromQueue(DeviceIF deviceInterface) {

  }

  public void eventDeviceReservationNear(DeviceIF deviceIF, int reservationMinutes) {

  }

  public void eventDeviceRevokeAheadWarning(DeviceIF deviceIF, String title, String reason) {
    Log.info("Device Info: " + deviceIF.getDevice().getName() + " lock is about to be revoked.");
    Log.info("Device Info: " + title + " - " + reason);
  }

  public boolean eventEnsembleConnectError(DeviceIF deviceIF, String reason) {
    Log.error("Could not connect to the ensemble server, reason: \"" + reason);

    System.exit(-1);
    return false;
  }

  public void eventEnsembleConnectedEvent(DeviceIF deviceIF) {
  }

  /**
   * Only the invalid-device flag changes the output, by adding a second error line. Every
   * combination of flags ends the process.
   */
  public boolean eventEnsembleAuthError(DeviceIF deviceIF, boolean bInvalidDevice,
      boolean bInvalidSession, boolean bDuringReconnect) {
    Log.error("Ensemble server authentication failed.");
    if (bInvalidDevice) {
      Log.error("The device is not hosted by this server.");
    }
    System.exit(-1);

    return false;
  }

  public void eventEnsembleNotConnected(DeviceIF deviceIF) {
    Log.error("Ensemble server not connected.");

    System.exit(-1);
  }

  public boolean accessReconnectTimeout() {
    Log.error("Connection lost with access server, timed out waiting for server response to reconnect.");
    System.exit(-1);
    return false;
  }

  public void accessSessionTimeout() {
    Log.error("Connection lost with access server, session timed out before reconnection.");
    System.exit(-1);
  }

  public void accessConnFailedDuringInit() {
    Log.error("Connection lost with access server during initialization, cannot reconnect.");
    System.exit(-1);
  }

  public boolean accessConnectionRetry(int iAttemptIndex) {
    Log.info("Access server connection dropped, attempting re-connect.");
    return true;
  }

  public void accessIpBlocked(String ipAddress) {
    Log.error("Your IP address ["
        + ipAddress
        + "] has been blocked from using DeviceAnywhere with this account.  Please contact your account administrator for details.");
  }

  /**
   * The timer callbacks are no-ops: the setters discard their arguments, and getTimeInMilliseconds
   * reports 0 for every key.
   */
  public void setTimeInMilliseconds(String key, int value) {
  }

  public int getTimeInMilliseconds(String key) {
    return 0;
  }

  public void setStartNow(String timerName) {
  }

  public void setEndNow(String timerName) {
  }

  /**
   * Meant to run from the shutdown hook, so that Ctrl-C lets a running script stop before the JVM
   * exits.
   */
  public void shutdownJoin() {

    // There is nothing to stop if no start time was recorded or the test has already completed.
    if (m_startTime == 0 || m_testComplete == true) {
      return;
    }

    try {
      if (m_abstractTestManager != null) {
        m_abstractTestManager.stopImmediately("Script stopped by the user from console.");
      }

      // wait needs this object's monitor. It returns when another thread calls notify on this
      // console or after 60000 ms, so shutdown is delayed by at most a minute.
      synchronized (this) {
        wait(60000);
      }
    } catch (InterruptedException e1) {
      // Restores the interrupt flag that the InterruptedException cleared, so code further up can
      // still see the interruption.
      Thread.currentThread().interrupt();
      e1.printStackTrace();
    }
  }

	public int getConsoleMode() {
		return m_consoleMode;
	}

	/**
	 * Changing the mode here affects later callbacks only; the execution-mode line was already
	 * logged by the constructor.
	 */
	public void setConsoleMode(int m_consoleMode) {
		this.m_consoleMode = m_consoleMode;
	}

  /**
   * Only stores the references, so these fields stay null until this is called.
   */
  public void setDatabaseLoggingObjects(DataAccess dataAccess, EnsembleManager ensembleManager, Script script,
      Device[] devices) {

    this.m_dataAccess = dataAccess;
    this.m_ensembleManager = ensembleManager;
    this.m_script = script;
    this.m_devices = devices;
  }

  public void setTestManager(AbstractTestManager manager) {
    m_abstractTestManager = manager;
  }

  public void setScriptResultRecorder(ScriptResultRecorder recorder) {
    m_scriptResultRecorder = recorder;
  }

  public ScriptResultRecorder getScriptResultRecorder() {
    return m_scriptResultRecorder;
  }

  public UploadScheduleResultResponse getUploadScheduleResultResponse() {
    return m_uploadScheduleResultResponse;
  }

  public UploadScheduleResult getUploadScheduleResult() {
    return m_uploadScheduleResult;
  }

}
