package com.mc.test.common;

import com.mc.api.device.helper.UnlockHelper;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.Stringtable;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.util.ProjectUtils;
import com.mc.common.util.file.CSVFile;
import com.mc.netobjects.KeyData;
import com.mc.netobjects.LicenseCheckRequest;
import com.mc.netobjects.LicenseCheckResponse;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.PressKeys;
import com.mc.netobjects.SendCommand;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataTable;
import com.mc.obmodel.Device;
import com.mc.obmodel.Project;
import com.mc.obmodel.Script;
import com.mc.obmodel.Scriptset;
import com.mc.obmodel.TestEnvironment;
import com.mc.test.common.exception.DeviceNotFoundException;
import com.mc.test.common.exception.EnvironmentNotFoundException;
import com.mc.test.common.exception.LoginException;
import com.mc.test.common.exception.ScriptNotFoundException;
import com.mc.test.common.exception.UserInterrupt;
import com.mc.test.script.ITestCallback;
import com.mc.test.script.TestResult;
import com.mc.test.script.TestRunner;
import com.mc.test.script.TimerHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 * Superclass for the TestManger; provides priority queue behavior, and enforces
 * the execution methods for the manager classes
 */
public abstract class AbstractTestManager implements Runnable {
	/** 1 Nanosecond * 1000000000 = 1 Second*/
	public static long NANOSECONDS_TO_SECOND = 1000000000L;
	/** Priority queue used to schedule the test managers */
	protected static Vector m_queue = new Vector();

	/** Indicates a script should be run to output to the debug console (print statements) */
	public static final int DEBUG_CONSOLE = 1;
	/** Indicates a script should be run without any UI updates */
	public static final int SILENT = 2;
	
	/**Lock success response code*/
	public static final int SUCCESS_LOCK_DEVICE = 0;
	/**Lock or Unlock device failure response code*/
	public static final int FAILURE_LOCK_DEVICE = 1;	
	/**Lock or UnLock simcard failure response code*/
	public static final int FAILURE_LOCK_SIMCARD = 2;	
	/**License Failure response code*/
	public static final int FAILURE_ACQUIRE_LICENSE = 3;	
	/**Maximum allowed time out*/
	protected static final int MAX_TIMEOUT_TIME = 3600;

	/** Time in nanoseconds */
	protected long m_startTime;
	/** DataAccess object pulled from the ob application */
	protected DataAccess m_dataAccess = null;
	/** EnsembleManager object pulled from the ob application */
	protected EnsembleManager m_ensembleManager = null;
	/** Devices which will participate in the script execution */
	protected Device[] m_devices = null;
	/** Device interfaces which will participate in the script execution */
	protected DeviceInterface[] m_deviceInterfaces = null;

	/**
	 * This is filled by lockAllDevices and drained by unlockAllDevices.
	 */
	protected ConcurrentLinkedQueue<DeviceInterface> m_lockedDeviceInterfacesList = new ConcurrentLinkedQueue<DeviceInterface>();

	/** Script object representing the script to execute */
	protected Script			m_activeScript = null;
	/** Scriptset object representing the scriptset which contains the script to execute */
	protected Scriptset			m_activeScriptset = null;
	/** Project object fetched from the DataAccess */
	protected Project 			m_activeProject = null;
	/** TestEnvironment object fetched from the ob application */
	protected TestEnvironment	m_activeEnvironment = null;
	/** Used to stop this test manager */
	protected boolean	m_shutdown = false;
	/** Reason for the stop, what gets reported in the results */
	protected String	m_shutdownReason;
	/** Number of vuser licenses currently acquired by this test manager */
	protected int m_totalLicenseUsed = 0;
	
	/** This value indicates that we should not check for the vuser license */
	protected final int DO_NOT_CHECK_VUSER=-1;
	protected int m_vuserType = DO_NOT_CHECK_VUSER;
	/** Used when there is one sim per device, this is the mapping for device to sim card.
	 * The value is stored as (devID,slot#), 1 based for slot numbers
	 */
	protected TreeMap<Integer,Integer> m_deviceSimSlots = null;
	/**
	 * Keys are device IDs, and only the presence of a key is read.
	 */
	protected Hashtable m_simsLockedByScript = new Hashtable();
	protected int m_runnerID = -1;
	protected boolean m_sentDeviceDelay = false;
	protected int m_previewUserID;

	/**
	 * A higher value goes ahead of lower values in the shared queue.
	 */
	protected int m_priorityLevel = 0;

	protected int m_currentTaskID;
	protected long m_currentTaskRunID;
	protected String m_contextMessage = null;
	
	/** TestConsole object used for input and output display from the running script */
	protected AbstractTestConsole 	m_testConsole = null;
	/** Callback which can be called instead of reporting to the TestConsole */
	protected ITestCallback m_testCallback;
	/** Indicator if this manager is running from a test suite or not */
	protected boolean m_executedFromTestSuite = false;

	/** The ID of the script being run */
	protected int m_activeScriptID = -1;
	/** Custom variables assigned through one of the setter methods */
	protected Stringtable m_globalStringTable = new Stringtable();
	/** Thread which this instance of test manager is running on */
	protected Thread m_currentThread;
	/** Timeout allowed for locking the device if needed*/
	protected int m_deviceLockTimeout = -1;	
	/** Indicates if the sim has been locked for this test manager */
	protected boolean m_simLocked = Boolean.FALSE;
	/** TestRunner thread, needed in case of immediate stop */
	protected TestRunner m_testRunner = null;
	/** Used for Synchronization of used data sets */
	protected LinkedHashMap<Integer, Boolean> usedDataSetIndexValues = new LinkedHashMap<Integer, Boolean>();
	/** Used to get the usage ID for a given scriptrunner based task*/
	protected int m_scriptrunnerUsageId = 0;
	/** To determine if the login should authorize the user to get data*/
    protected boolean m_shouldAuthorizeUser = true;
	protected final int LICENSE_FREE_ALL = 100;
	/**
	 * This is static, so it is shared by every manager in the process.
	 */
	protected static boolean m_firstLicenseCheck = true;
	protected boolean m_isLicenseAvailable=true;
	
	/**
	 * Used only for sequential execution mode, doesn't require a reference to a data access object
	 *
	 */
	public AbstractTestManager(int consoleMode) {
		// This constructor leaves data access, ensemble manager and devices null. Setting the
		// vuser type to 7 rather than DO_NOT_CHECK_VUSER means licensing runs unless
		// setVuserType(-1) is called.
		m_vuserType = 7;
		
	}

	/**
	 * AbstractTestManager constructor, initializes most of the values
	 * needed to run.
	 * 
	 * @param devices
	 * @param dataAccess
	 * @param ensembleManager
	 * @param testCallback
	 */	
	public AbstractTestManager(DataAccess dataAccess, EnsembleManager ensembleManager, ITestCallback testCallback, Device[] devices) {
        this(dataAccess,ensembleManager,testCallback,devices,0);
    }
	public AbstractTestManager(DataAccess dataAccess, EnsembleManager ensembleManager, ITestCallback testCallback, Device[] devices, int previewUserID) {

		
		m_dataAccess = dataAccess;
		m_ensembleManager = ensembleManager;		
		m_testCallback = testCallback;		
		m_devices = devices;
        m_previewUserID = previewUserID;		
		m_deviceInterfaces = new DeviceInterface[devices.length];
		// Null devices keep a null interface so slot positions are preserved, and each interface
		// receives its slot index.
		for(int cntr = devices.length; --cntr >= 0; ) {

			m_deviceInterfaces[cntr] = (devices[cntr] != null) ? new NewDeviceInterface(this, m_ensembleManager,devices[cntr], cntr) : null;

		}		
	}
	/**
	 * AbstractTestManager constructor, initializes most of the values
	 * needed to run.
	 * 
	 * @param deviceInterfaces
	 * @param dataAccess
	 * @param ensembleManager
	 * @param testCallback
	 */
	public AbstractTestManager(DataAccess dataAccess, EnsembleManager ensembleManager, ITestCallback testCallback, DeviceInterface[] deviceInterfaces) {

		m_dataAccess = dataAccess;
		m_ensembleManager = ensembleManager;		
		m_testCallback = testCallback;		
		m_deviceInterfaces = deviceInterfaces;

		// Only this constructor marks the run as coming from a test suite.
		m_executedFromTestSuite = true;
		
		m_devices = new Device[m_deviceInterfaces.length];
		for(int cntr = m_deviceInterfaces.length; --cntr >= 0; ) {

			m_devices[cntr] = (m_deviceInterfaces[cntr] != null) ? 
					m_deviceInterfaces[cntr].getDeviceIF().getDevice() : 
					null;
		}   
	} 	
	
	/**
     * Acquires a vuser license for the specified
     * customer.
     *
     * @param custID The ID of the customer.
     * @param numDevices The number of vuser licenses to acquire.
     * @return The result of attempting to acquire the vuser
     * license(s).
     */
    public int acquireLicenses(int custID, int numDevices, String strRunnerID) {

      // Zero means acquired. A null response also returns 0, so a missing response counts as
      // success.
      int result = 0;

      LicenseCheckRequest request = new LicenseCheckRequest();

      request.setCustomerID(custID);
      request.setType(m_vuserType);
      request.setLocation(strRunnerID);
      request.setMode(1);
      request.setNumLicenses(numDevices);

      Log.debug3("", "Sending LicenseCheckRequest(acquire).");

      LicenseCheckResponse resp = LicenseCheckResponse.factory(request.sendSync(m_dataAccess.getDataNetwork()));

      if(resp != null) {
        if(resp.getSuccess()) {
          Log.debug3("", "License acquired.");
        } else {
          result = resp.getReason();
          Log.debug3("License RC", result + "");
        }
      }

      return result;
    }

	/**
	 * Adds this object to the queue; the queue does not itself maintain priority,
	 * priority of this thread is set upon entrance to the queue
	 */	
	protected void addToQueue() {
		
		synchronized(m_queue) {
			
			// The contains check makes re-adding harmless; lockAllDevices calls this on every
			// retry.
			if(!m_queue.contains(this)) {
				
				int length = m_queue.size();
				// The loop runs one step past the end so that the i == length pass appends at the
				// tail when no queued manager has a lower priority. Insertion goes before the
				// first strictly lower priority, so equal priorities keep arrival order. For
				// example, with priorities [5,3,3], a new 3 lands at index 3 and a new 4 lands at
				// index 1.
				for(int i = 0; i < length + 1; i++) {
					
					if(i == length) {
						
						m_queue.addElement(this);
						
					} else {
						
						AbstractTestManager inQueue = (AbstractTestManager)m_queue.elementAt(i);
						if(m_priorityLevel > inQueue.getPriorityLevel()) {
						
							m_queue.insertElementAt(this, i);
							break;
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes the passed in device and creates an array of devices that maps the 
	 * passed in devices to a certain index as specified by the parameter lists.
	 * Any indices not found in the passed in parameter strings should produce an
	 * empty slot in the resulting device array
	 * 
	 * @param inputDevices Array of all devices involved in this test run
	 * @param deviceGroups Array of strings that determine which device maps to a certain slot, and which sim to connect, 
	 * 						in the format DeviceSlot=DeviceIndex:SIMIndex, where Sim card position is optional
	 * @return Array of devices, positioned based on the input strings and containing null Devices for unassigned slots
	 * @throws DeviceNotFoundException when the input strings cannot be used to create the device array
	 */
	protected Device[] createDeviceArray(Device[] inputDevices, String[] deviceGroups) {
		
		HashMap<Integer,Integer> deviceHash = new HashMap<Integer,Integer>();
		HashMap<Integer,Integer> simHash = new HashMap<Integer,Integer>();
		
		// Each group is split on '=' and then ':'. For example, "2=3:1" gives slot index 1, device
		// index 2 and sim 1; the sim value stays 1-based.
		Pattern matchPattern = Pattern.compile("[=]");
		Pattern simPattern = Pattern.compile("[:]");
		
		int inputDevicesLength = inputDevices.length;
		
		int length = deviceGroups.length;		
		for(int cntr = 0; cntr < length; cntr++) {
			
			Log.info("RX: " + deviceGroups[cntr]);			
			
			String[] deviceSlotString = matchPattern.split(deviceGroups[cntr]);
			// Exactly one '=' is required.
			if(deviceSlotString.length != 2){
	            throw new DeviceNotFoundException("Invalid device parameters for slot/device grouping: " + deviceGroups[cntr]);
	         }
			
			String[] simCardSlotString = simPattern.split(deviceSlotString[1]);
			
			int deviceSlot = -1;
			int deviceIndex = -1;
			int simSlot = -1;
			try {
				
				// Slots and device indexes are given 1-based and stored 0-based.
				deviceSlot = Integer.parseInt(deviceSlotString[0]) - 1;
				deviceIndex = Integer.parseInt(simCardSlotString[0]) - 1;
				
				if(simCardSlotString.length > 1) {
					simSlot = Integer.parseInt(simCardSlotString[1]);
				}
				
		    } catch(NumberFormatException ex) {
		    	
		    	throw new DeviceNotFoundException("Invalid device slot number or device index for slot/device grouping: " + deviceGroups[cntr]);
		    }
	
			if(deviceIndex < 0 || deviceIndex >= inputDevicesLength) {
				
				throw new DeviceNotFoundException("Invalid device index for slot/device grouping: " + deviceGroups[cntr]);
			} else if(deviceSlot < 0 || deviceSlot >= 10) {
				
				throw new DeviceNotFoundException("Invalid device slot for slot/device grouping: " + deviceGroups[cntr]);
			} else if(deviceHash.containsValue(deviceIndex)) {
				
				throw new DeviceNotFoundException("Invalid device index; This device index has already been specified in another slot/device grouping: " + deviceGroups[cntr]);
			}
			
			deviceHash.put(deviceSlot, deviceIndex);
			simHash.put(deviceSlot,simSlot);
		}
		
		// This replaces any previous sim map. It is keyed by device ID, with -1 where no sim index
		// was given.
		m_deviceSimSlots = new TreeMap<Integer,Integer>();
		// Always 10 entries with null for unmapped slots; empty deviceGroups yields all nulls and
		// an empty sim map.
		Device[] devices = new Device[10];
		for(int cntr = devices.length; --cntr >= 0; ) {
					
			if(deviceHash.containsKey(cntr)) {
				
				devices[cntr] = inputDevices[deviceHash.get(cntr)];
				m_deviceSimSlots.put(devices[cntr].getID(),simHash.get(cntr));				
			} else {
				
				devices[cntr] = null;
			}
		}
		
		return devices;
	}
	
	/**
	 * Execute must be defined as the method through which an extension of this class
	 * will execute its tests
	 * 
	 * @return TestResult object
	 */	
	public abstract AbstractTestResult execute(); 
	
	/**
	 * Begins test execution on a separate thread
	 */	
	public void executeBackground() {
		
		// run() calls execute() on this new thread, and the reference is kept for
		// getCurrentThread.
		m_currentThread = new Thread(this);
		m_currentThread.start();
	}
	
	/**
	 * Searches &quot;this&quot; <code>DataAccess</code> for
	 * the specified <code>Script</code> by its ID.
	 * 
	 * @return The script whose ID matches <code>scriptID</code>.
	 * @throws ScriptNotFoundException if the script was not found in the <code>DataAccess</code> 
	 *              
	 */	
	public Script findScript(int scriptID) {
		
		 Script script = (Script)m_dataAccess.findObject(Script.class, scriptID);
         if(script == null){
            throw new ScriptNotFoundException();            
         } else {
        	 return script; 
         }
     }
	
	/**
	 * Searches the loaded project for the TestEnvironment requested; 
	 * throws EnvironmentNotFoundException if none can be found
	 * 
	 * @param environment
	 * @return TestEnvironment object
	 * @throws EnvironmentNotFoundException
	 */	
	protected TestEnvironment findTestEnvironment(String environment) {
		
		// A null name returns null. Otherwise m_activeProject must be set, the first exact,
		// case-sensitive name match wins, and no match throws.
		TestEnvironment foundEnvironment = null;

		// if null environment parameter, don't override environment from Script
		if(environment != null) {
		
			TestEnvironment[] allEnvironments = m_activeProject.getTestEnvironments();
			for(int iEnv = 0; iEnv < allEnvironments.length; iEnv++) {
				
				if(allEnvironments[iEnv].getName().equals(environment)) {
					
					foundEnvironment = allEnvironments[iEnv];
					break;
				}   
			}         
			
			if(foundEnvironment == null) {
				
				throw new EnvironmentNotFoundException();
			}   
		}
		
		return foundEnvironment;
	}

	/**
	 * @return the contextMessage
	 */
	public String getContextMessage() {
		return m_contextMessage;
	}
	
	/**
	 * @return current task id
	 */
	public int getCurrentTaskID() {
		return m_currentTaskID;
	}

	/**
	 * @return current task run id
	 */
	public long getCurrentTaskRunID() {
		return m_currentTaskRunID;
	}
	/**
	 * @return the deviceInterfaces
	 */
	public DeviceInterface[] getDeviceInterfaces() {
		return m_deviceInterfaces;
	}  
	
	/**Gets priority level*/
	protected int getPriorityLevel() {
		
		return m_priorityLevel;
	}
	
	/**
	 * Loads the appropriate script data for the specified scriptID. This method should 
	 * be called to obtain the script needed for test start.
	 * 
	 * @param scriptID the ID of the script to load
	 */	
	public void loadScriptData(int scriptID) {

		loadScriptData(scriptID, null, null);

	}
	
	public void loadScriptData(int scriptID, DataAccess dataAccess, EnsembleManager ensembleManager) {
		// Get the OB username and password
		String username = Config.get("access.uname", "");
		String password = Config.get("access.encPassword", "");
		boolean overrideSession = Config.get("api.overrideSession", false);

		// A null argument builds a new DataAccess from Config, and a positive SSL port takes
		// precedence over the plain port. The ensemble manager is built afterwards because it
		// needs this data access.
		if(dataAccess == null) {

			String accessIP = Config.get("access.ip", "");
			int accessPort = Config.get("access.port", 0);
			int accessSSLPort = Config.get("access.sslPort", 0);

			Log.debug3("AbstractTestManager", "Intializing data access for " + username + "...");

			if(accessSSLPort > 0){
				m_dataAccess = new DataAccess(accessIP, accessSSLPort, m_testConsole, m_testConsole, m_testConsole, true);
			} else {
				m_dataAccess = new DataAccess(accessIP, accessPort, m_testConsole, m_testConsole, m_testConsole, false);	
			}

		} else {
			
			m_dataAccess = dataAccess;
		}

		if(ensembleManager == null) {
			
			m_ensembleManager = new EnsembleManager(m_dataAccess, true, m_testConsole);
			m_ensembleManager.setDeviceUICallback(m_testConsole);
			
		} else {
			
			m_ensembleManager = ensembleManager;
		}

		LoginRequest loginRequest = new LoginRequest();
		loginRequest.setUsername(username);
		loginRequest.setPassword(password);
		loginRequest.setTestScriptLogin(true);
		loginRequest.setScriptID(scriptID);
		loginRequest.setShouldAuthorizeUser(m_shouldAuthorizeUser);
		loginRequest.setOverrideExistingSession(overrideSession);
		boolean loadSuccess = false;
		try { 			
			
			loadSuccess = m_dataAccess.loadInitialData(loginRequest, true);

		} catch (Exception ex) {

			// Any exception from loading surfaces as LoginException with its message, and a false
			// return does too.
			throw new LoginException(ex.getMessage());
		}

		if(!loadSuccess) {

			throw new LoginException("Network Error: Could not load initial project data.");
		}
	}

	/**
	 * Requests that all devices in the devices array be locked.
	 * Terminates upon lock success or a timeout defined by the
	 * overall timeout set on this class
	 * 
	 * @return TestResult TestResult in the case of failure, null if all devices lock successfully
	 */	
	protected TestResult lockAllDevices(DeviceInterface[] deviceInterfaces) {
		
		m_sentDeviceDelay = false;
		boolean lockFailed = true;
		
		TestResult testResult = null;
		boolean licenseFailed = false;
		m_lockedDeviceInterfacesList.clear();
		
			// Each pass joins the queue, waits to reach its head, tries every device and then the
			// license, and leaves the queue at the end. The loop repeats until all locks succeed,
			// a failure result is built, or shutdown is set. A failure without a result, such as a
			// user interrupt or an unlisted license status, makes it retry.
			while(lockFailed && testResult == null && !m_shutdown) {
			
				addToQueue();
				waitForQueue();
	
				if(m_shutdown) {
					break;
				}
				
				int totalDeviceLocked=0;
				
				try {
				
					// This pause runs on every pass, and an interrupt during it is ignored.
					Thread.sleep(250);
					
				} catch (Exception ex) {

				}
	
				lockFailed = false;
				licenseFailed = false;
				// The sim map is cleared on every pass so it holds only sims locked in the current
				// pass.
				m_simsLockedByScript.clear();
				 
				for(int iDevice = 0; iDevice < deviceInterfaces.length; iDevice++) {			
	
					if(deviceInterfaces[iDevice] != null) {
						
						int deviceid = deviceInterfaces[iDevice].getDeviceIF().getDeviceID();
						
						int simCardPosition = 0;
						if(m_deviceSimSlots != null) {
							
							// When a sim map is set, it must hold an entry for every non-null
							// device's ID; a missing key unboxes null and throws
							// NullPointerException. createDeviceArray stores -1 for devices given
							// without a sim index.
							simCardPosition = ((Integer)m_deviceSimSlots.get(deviceid)).intValue();
						}
						
						// If the wanted sim is already connected and this manager has not locked
						// yet, no sim is requested. As a result, no power-up runs and no sim entry
						// is recorded, so unlockAllDevices will not release that sim.
						if(!m_simLocked && deviceInterfaces[iDevice].getDeviceIF().isSimConnected() && deviceInterfaces[iDevice].getDeviceIF().getSimcardConnectedPosition()==simCardPosition) {
							simCardPosition=0;
							Log.info("Sim card already connected");
						}
						
												
						if(m_testConsole != null) {
							
							m_testConsole.appStatus("Trying to acquire " 
									+ deviceInterfaces[iDevice].getDeviceIF().getDevice().getName() 
									+ "...");			
						}
					
						int lockStatus=0;
						
						try{
							lockStatus = deviceInterfaces[iDevice].tryLockDevice(10, simCardPosition, m_scriptrunnerUsageId);
						} catch(UserInterrupt ui){
							//interrupt happened
							lockFailed = true;
							break;
						}
						
						// Only sims locked by this call are recorded, so that unlockAllDevices
						// releases exactly these.
						if(simCardPosition>0 && lockStatus==0){
							Log.debug2("Sim card acquired", Integer.toString(simCardPosition));
							m_simsLockedByScript.put(deviceInterfaces[iDevice].getDeviceIF().getDeviceID(), Boolean.TRUE);
							deviceInterfaces[iDevice].getDeviceIF().getSimCardsStatusSync();
						}
						
						// The failure result is built only when a console exists. Without one,
						// testResult stays null and the outer loop retries until timeout or
						// shutdown.
						if(lockStatus==FAILURE_LOCK_DEVICE || lockStatus==FAILURE_LOCK_SIMCARD) {
							
							lockFailed = true;
							Log.debug2("Locking Device", "Device Not Available: " + deviceInterfaces[iDevice].getDeviceIF().getDevice().getName()+".");
		
							if(m_testConsole != null) {
								String message = "";
								
								if (lockStatus==FAILURE_LOCK_DEVICE){
									message = "Could not acquire device " 
									+ deviceInterfaces[iDevice].getDeviceIF().getDevice().getName();
								} else if (lockStatus==FAILURE_LOCK_SIMCARD){
									message = "Could not acquire sim card at position: " + simCardPosition;
								}
								testResult = new TestResult(m_activeScript.getName(), false, "Failure", true, message);
							}
							
							break;
							
						}
						Log.debug2("Locking Device", "Lock Successful: " + deviceInterfaces[iDevice].getDeviceIF().getDevice().getName()+".");
	
						if(simCardPosition>0) {
							powerupDevice(deviceInterfaces[iDevice].getDeviceIF());
						}
	
						// Devices are listed as they lock, so a failure partway through releases
						// only the devices locked earlier in this pass.
						m_lockedDeviceInterfacesList.add(deviceInterfaces[iDevice]);
						totalDeviceLocked++;
					}
				}
				
				// Acquire the License now if needed.
				if(lockFailed == false && m_vuserType!=DO_NOT_CHECK_VUSER) {
					// Licenses are requested only after every device in the pass has locked, and
					// the count is the number actually locked, not the array length.
					Log.debug3("Try to lock license", "RunnerID: "+ m_runnerID +"  VuserType: " +m_vuserType);
					if (m_activeScriptset != null){
						int customerID=0;
						if (m_activeScriptset.getProject()!=null) {
							customerID=ProjectUtils.getOwningCustomerID(m_activeScriptset.getProject());
						} else if(m_activeScriptset.getResourceInstance()!=null) {
							customerID=m_activeScriptset.getResourceInstance().getResourceBundle().getResourceCategory().getResourceLibrary().getCustomerID();
						}
						Log.debug3("Acquire VuserLicnese", "CustomerID="+customerID+" deviceLocks="+totalDeviceLocked);
						
						// The flag is static, so this release of LICENSE_FREE_ALL licenses for the
						// runner ID happens once per loaded class, on the first manager to reach
						// the license step, and before any acquire.
						if(m_firstLicenseCheck){
							releaseLicenses(customerID, LICENSE_FREE_ALL, "" + m_runnerID);
							m_firstLicenseCheck = false;
						}
						
						int status = acquireLicenses(customerID, totalDeviceLocked, "" + m_runnerID);
						if(status == 0){
							// The count recorded here is what unlockAllDevices releases. It is
							// zeroed on failure so that nothing is released for an acquire that
							// did not succeed.
							m_totalLicenseUsed = totalDeviceLocked;
						} else {
							lockFailed = true;
							licenseFailed = true;
							m_totalLicenseUsed = 0;
							
							if(status==7) { // no license available
								String message = "The VUSER licenses required by this script exceeds the licensed copy number.";
								testResult = new TestResult(m_activeScript.getName(), false, "Failure", true, message);
							}
						}
					} else {
						Log.debug3("Acquire VuserLicnese", "m_activeScriptset is null. Could not derive Customer object for license check.");
					}
				}
				
				
				if(lockFailed) {
					
					// On any failure, the devices, sims and licenses taken in this pass are
					// released before retrying, so other queued managers can take them.
					unlockAllDevices();
					if(licenseFailed) {
						Log.info(">---AbstractTestManager->lockAllDevices(), failed to acquire license.---<");
					}
					
				}
				
				// If timeout occurs, exit loop and return from method			
				int timeout = MAX_TIMEOUT_TIME;
				if(m_deviceLockTimeout != -1) {
					timeout = m_deviceLockTimeout;
				}
				
				//System.nanoTime returns current value of the most precise available system timer, in nanoseconds.
				long timeElapsed = (System.nanoTime() - m_startTime) / NANOSECONDS_TO_SECOND;
			    
				// Elapsed time is whole seconds since m_startTime, which the caller must set
				// before locking. For example, 3,601,000,000,000 ns gives 3601, which exceeds the
				// default 3600. Only a failed pass can end with a timeout result.
				if((int) timeElapsed > timeout && lockFailed) {

					String message = "The test could not be started after " + timeout + " minutes.";
					testResult = new TestResult(m_activeScript.getName(), false, "Failure", true, message);
				}
				
				// The manager leaves the queue after every pass, including a successful one, and
				// the notify lets the next manager proceed.
				removeFromQueue();
			}
			
			// Shutdown replaces any result built earlier in the loop.
			if(m_shutdown) {
				
				testResult = new TestResult(m_activeScript.getName(), false, "Failure", true, "Interrupted: " + m_shutdownReason);
			}	    


		if(testResult==null) {
			// This is read by the already-connected sim check on later calls; unlockAllDevices
			// resets it.
			m_simLocked = true;
		}
		// This is false only when the last pass failed at the license step.
		m_isLicenseAvailable = (licenseFailed)?false:true;
		return testResult;
	}


	/**
     * Release a vuser license for the specified customer.
     *
     * @param custID The ID of the customer.
     * @param numDevices The number of vuser licenses to release.
     * @return The result of attempting to release the vuser
     * license(s).
     */
    public int releaseLicenses(int custID, int numDevices, String strRunnerID) {

      int result = 0;

      LicenseCheckRequest request = new LicenseCheckRequest();
      request.setCustomerID(custID);
      request.setType(m_vuserType);
      request.setMode(2);
      request.setNumLicenses(numDevices);
      request.setLocation(strRunnerID);

      Log.debug3("", "Sending LicenseCheckRequest(release).");

      // Zero means released; a null response also returns 0.
      LicenseCheckResponse resp = LicenseCheckResponse.factory(request.sendSync(m_dataAccess.getDataNetwork()));
      if(resp != null) {
        if(resp.getSuccess()) {
          Log.debug3("", "License released.");
        } else {
          result = resp.getReason();
          Log.debug3("License RC", result + "");
        }
      }

      return result;
    }

	/**
	 * Removes this instance from the queue
	 */
	protected void removeFromQueue() {
		
		synchronized(m_queue) {
			try {
				if(m_queue.contains(this)) {
		
					m_queue.remove(this);
					
					if(m_queue.size() > 0) {
						
						// waiting managers block on the queue monitor
						m_queue.notifyAll();
					}
				}
			}catch(Exception e) {

			}
		}
	}	
	
	/**
	 * Assigns the appropriate project, script, script group, and test environment
	 * to local variables.  Requires that loadScriptData have first been called.
	 * If the Scriptset has no TestEnvironment, the first environment of its project is used.
	 * 
	 * @param scriptsetID ID of the scriptset to load
	 * @throws LoginException if the script cannot be found or loaded
	 */
	public void setActiveScript(int scriptsetID) {
		
		m_activeScriptset = (Scriptset)m_dataAccess.findObject(Scriptset.class, scriptsetID);	
		if(m_activeScriptset != null) {

			m_activeProject = m_activeScriptset.getProject();
			m_activeEnvironment = m_activeScriptset.getTestEnvironment();
			
			// The fallback must run after the scriptset's environment is read, since it fills only
			// a null environment.
			getTestEnvironment();
			m_activeScript = m_activeScriptset.getLatestScript();
			
			if(m_activeScript!= null && !m_activeScript.loadCollection()) {

				throw new LoginException("Script Load Error: Could not load initial script data.");
			}
		}
		
		// A missing scriptset, project or script throws LoginException.
		if(m_activeProject != null && m_activeScriptset != null && m_activeScript != null) {
			
			return;
		} else {
			
			throw new LoginException("Script Load Error: Could not find requested script.");
		}
	}
	
	/**
	 * Unlike the ID version, this neither loads nor throws. A null script or scriptset leaves the
	 * other fields at their previous values.
	 */
	public void setActiveScript(Script activeScript) {
		
		m_activeScript = activeScript;
		if(m_activeScript != null){
			m_activeScriptset =  m_activeScript.getScriptset();
			if (m_activeScriptset != null){
				m_activeEnvironment = m_activeScriptset.getTestEnvironment();
				getTestEnvironment();
				m_activeProject = m_activeScriptset.getProject();	
			}
		}
	}

	/**
	 * @param contextMessage the contextMessage to set
	 */
	public void setContextMessage(String contextMessage) {
		this.m_contextMessage = contextMessage;
	}

	/**
	 * @param scriptrunnerUsageId the m_scriptrunnerUsageId to set
	 */
	public void setScriptrunnerUsageID(int scriptrunnerUsageId) {
		this.m_scriptrunnerUsageId = scriptrunnerUsageId;
	}

	/** Falls back to the first environment of the project when none is set */
	private void getTestEnvironment() {
		if (m_activeEnvironment == null){
			if (m_activeScriptset.getProject() != null){
				if(m_activeScriptset.getProject().getTestEnvironments() != null){
					if(m_activeScriptset.getProject().getTestEnvironments().length > 0){
						m_activeEnvironment = m_activeScriptset.getProject().getTestEnvironments()[0];
					}
				}
			}
		}
		
	}
	
	/**
	 * Sets current task id for this manager
	 */
	public void setCurrentTaskID(int taskID) {
		m_currentTaskID = taskID;
	}
	
	/**
	 * Sets current task run id for this manager
	 */
	public void setCurrentTaskRunID(long taskRunID) {
		m_currentTaskRunID = taskRunID;
	}
	
	/**
	 * Sets the device sim slots
	 */
	public void setDeviceSimSlots(TreeMap<Integer, Integer> simSlots){
		this.m_deviceSimSlots = simSlots;
	}
	
	/**
	 * Sets priority of this test manager
	 * 
	 * @param priorityLevel higher number indicate &quot;more&quot; or &quot;higher&quot; priority
	 * in relation to the values of other test managers
	 */
	private void setPriorityLevel(int priorityLevel) {
		
		m_priorityLevel = priorityLevel;
	}
	
	/**
	 * Assigns an ID to this test manager when running more than one simultaneously
	 * 
	 * @param id
	 */
	public void setRunnerID(int id) {
		
		m_runnerID = id;
	}
	
	/**
	 * Sets the TestEnvironment to be used by this manager's scripts; will
	 * override any environment setting found in the parent script of the script
	 * to be executed
	 * 
	 * @param env the TestEnvironment to set
	 */
	public void setTestEnvironment(TestEnvironment env) {
		
		m_activeEnvironment = env;
	}
	
	/**
     * Indicates that a particular type of vuser should be checked
     * for availability before execution proceeds.  A value of -1
     * disables vuser checking.
     */
    public void setVuserType(int type) {

        m_vuserType = type;
    }
	
	public void stopImmediately(String reason) {
		
		// The flag is set first so that the lock and queue loops exit at their next check.
		m_shutdown = true;
		
		removeFromQueue();
		
		m_shutdownReason = reason;
		if(m_deviceInterfaces != null) {
			
			for(int iRunner = 0; iRunner < m_deviceInterfaces.length; iRunner++) {
				
				if(m_deviceInterfaces[iRunner] != null) {
					
					m_deviceInterfaces[iRunner].stopImmediate(reason);
				}
			}
		}
		
		if(m_testRunner != null && m_testRunner.isAlive()) {
			
			// The runner gets 2 seconds after stopImmediate before being interrupted, on a
			// separate thread so the caller is not blocked.
			Thread ensureScriptTermination = new Thread() {
				@Override
				public void run() {
					
					try {

						Thread.sleep(2000);

					} catch (InterruptedException e) {

						Thread.currentThread().interrupt();
					}

					try {
				
						if(m_testRunner != null && m_testRunner.isAlive()) {
							
							m_testRunner.interrupt();
						}
						
					} catch (SecurityException ex) {
						
						Log.error(ex);
					}				
				}
			};
			
			ensureScriptTermination.start();
		}
	}
	
	/**
	 * Unlocks all devices locked by this test manager
	 */
	protected void unlockAllDevices() {
		
		// Licenses are released only when some were recorded. The customer ID here comes only from
		// the project.
		if(m_vuserType!=DO_NOT_CHECK_VUSER && m_totalLicenseUsed > 0){	
			if (m_activeScriptset != null){
				int customerID =0;
				if (m_activeScriptset.getProject()!=null){
					customerID = ProjectUtils.getOwningCustomerID(m_activeScriptset.getProject());
					Log.debug3("Release VuserLicense", "CustomerID="+customerID+" device released="+m_totalLicenseUsed);
					releaseLicenses(customerID, m_totalLicenseUsed,""+ m_runnerID);
				} else {
					Log.debug3("unlockDevice", "m_activeScriptset.getProject() is null");
				}
			} else {
				Log.debug3("unlockDevice", "m_activeScriptset is null");
			}
		}
		// The count is zeroed whether or not a release was sent.
		m_totalLicenseUsed = 0;	

		boolean hasAtLeastOneSimLocked = false;
		Iterator<DeviceInterface> iter = m_lockedDeviceInterfacesList.iterator();
		while(iter.hasNext()){	
			DeviceInterface deviceInterface = iter.next();
			if(deviceInterface!=null){
				
				// The sim is unlocked only for devices whose sim this manager recorded while
				// locking.
				boolean hasSimLocked = m_simsLockedByScript.get(deviceInterface.getDeviceIF().getDeviceID())!=null;

				UnlockHelper helper = new UnlockHelper();
				helper.setUnlockSimcard(hasSimLocked);
				helper.addLockType(com.mc.api.device.helper.LockHelper.LockType.TEST);
				helper.addLockType(com.mc.api.device.helper.LockHelper.LockType.MONITOR);
				deviceInterface.unlock(helper);
								
				if(hasSimLocked) {
					hasAtLeastOneSimLocked = true;
					Log.info("Sim released " + deviceInterface.getDeviceIF().getDevice().getName());
				} else {
					Log.info("Sim not acquired " + deviceInterface.getDeviceIF().getDevice().getName());
				}				
				
				// Entries are removed as they are handled, so a second call unlocks nothing again.
				iter.remove();
			} 
		}
		if(hasAtLeastOneSimLocked){
			try {
				
				// A 10-second pause follows any sim release; in lockAllDevices this delays the
				// next retry.
				Thread.sleep(10000);
				
			} catch (Exception ex) {
				
			}			
		}
		m_simLocked = false;
		m_simsLockedByScript.clear();
	}
	
	/**Waits on the priority queue until this manager is at its head*/
	protected void waitForQueue() {
		
		synchronized(m_queue) {

			// Returns when the queue is empty, this manager is at its head, or shutdown is set.
			// The one-second wait bound means a shutdown set without a notify is still seen within
			// a second, and a swallowed exception just re-checks the condition.
			while(m_queue.size() >0 && m_queue.elementAt(0)!=this && m_shutdown ==false) {
				
					try {
						m_queue.wait(1000);
					} catch (Exception ie) {
						
					}
			}
		} 
	}

	/**
	 * Executes this manager as a separate thread
	 */
	@Override
	public void run() {
		
		execute();
	}

	public void setActiveScriptID(int scriptID) {
		this.m_activeScriptID = scriptID;
		
	}

	public Script getActiveScript() {
		return this.m_activeScript;
	}


	public int getPreviewUserID() {
		return 0;
	}


	public void reportStatusAtStepEnd(DeviceIF deviceIF, int stepID,
			String stepDesc, Map<String, String> variables, int originalPos) {
		
		// The callback takes precedence; the console is used only when the script ID is positive.
		if(m_testCallback != null && m_activeScript != null) {

			m_testCallback.eventTestStatusAtStepEnd(deviceIF, m_activeScript.getID(), stepID, stepDesc, variables, originalPos);

		} else if(m_testConsole != null && m_activeScriptID > 0){
			m_testConsole.eventTestStatusAtStepEnd(deviceIF, m_activeScriptID, stepID, stepDesc, variables, originalPos);
		}
		
		deviceIF.sendDeviceDisplay("");
	}

	public void reportStatusAtStepStart(DeviceIF deviceIF, int stepID,
			String stepDesc, Map<String, String> variables, int originalPosition) {
		
		if(m_testCallback != null && m_activeScript != null) {

			m_testCallback.eventTestStatusAtStepStart(deviceIF, m_activeScript.getID(), stepID, stepDesc, variables, originalPosition);

		} else if(m_testConsole != null && m_activeScriptID > 0){
			
			m_testConsole.eventTestStatusAtStepStart(deviceIF, m_activeScriptID, stepID, stepDesc, variables, originalPosition);
		}

		// The step text stays on the device display until the step end clears it. The pause here
		// adds 100 ms to every step.
		deviceIF.sendDeviceDisplay(stepDesc);
		
		try {

			Thread.sleep(100);
			
		} catch (Exception ex) {
			
			
		}		
	}

	public Stringtable getGlobalStringTable() {
		return m_globalStringTable;
	}

	public void setGlobalStringTable(Stringtable globalStringTable) {
		this.m_globalStringTable = globalStringTable;
	}

    public Thread getCurrentThread() {
        return m_currentThread;
    }

  
    
    /**
     * Gets a random row so that we can pick data from the data set for the script run.
     * @param csvData data set for the .csv file tageed to the script
     * @return selected row, resuable rows return previous data for the row.
     */
    protected int getRandomRecord(CSVFile csvData){
    	
    	int dataSetSize = csvData.getLinesInFile();
    	Set keys = usedDataSetIndexValues.keySet();
    	int recordToUse = 0;
    	
    	while(true){
    		double random = Math.random();
    		recordToUse = (int) Math.round((dataSetSize-1)*random);
    		// Once every index is used, a random index is returned without being marked.
    		if(keys.size()>=dataSetSize){
    			// list is full, reuse a random row
    			break;
    		}
    		if(usedDataSetIndexValues.get(recordToUse) == null){
    			// human readable: I want a row I have not previously _used_
    			break;
    		}
    		if(keys.size()>=dataSetSize){
    			// list is full, need to reset
    			usedDataSetIndexValues.clear();
    		}
    	}
    	
    	// A newly chosen index is marked so random picks avoid it until all rows are used.
    	if(usedDataSetIndexValues.get(recordToUse) == null){
    		usedDataSetIndexValues.put(recordToUse, true);
    	}
    	return recordToUse;
    	
    }
    
    /**
     * Gets the next row using the .csv data set row selection method.
     * @param csvData data set for the .csv file tageed to the script
     * @return selected row, resuable rows return previous data for the row.
     */
    protected int getNextSequentialRecord(CSVFile csvData){
    	
    	Set<Integer> keys = usedDataSetIndexValues.keySet();
    	int dataSetSize = csvData.getLinesInFile();
    	int recordToUse = 0;
    	
    	// Rows are handed out 0, 1, … size-1 and then restart at 0; for example, a size of 3 gives
    	// 0,1,2,0. The used-index map is shared with random selection.
    	if(keys.size()>=dataSetSize){// list is full, need to reset
    		usedDataSetIndexValues.clear();
    		keys = usedDataSetIndexValues.keySet();
    		
    	}
    	
    	if(keys.size()<dataSetSize){// pick the next sequence row
    	
    		recordToUse = keys.size();
    		usedDataSetIndexValues.put(recordToUse, true);
    	}
    	
    	return recordToUse;
    	
    }
    
    /**Get the the record index based on the data table row selection method*/
    protected int getNextRecord(DataTable dataTable, CSVFile dataSet, int iRowCount) {
    	
    	if(dataTable != null) {
    		
    		return getNextRecord(dataTable.getRecordCriteria(), dataTable.getSelectedRecord(), dataSet, iRowCount);
    		
    	} else {
    		
    		// Without a data table, row 0 is used.
    		return 0;
    	}
    }
    
    /**Get the the record index based on the data table row selection method*/
    protected int getNextRecord(int recordCriteria, int selectedRecord, CSVFile dataSet, int iRowCount) {
    	
    	// Criteria 3 uses the 1-based selected record converted to 0-based, 4 uses iRowCount as
    	// given, 1 is random and 2 is sequential. Any other value, or a null data set, gives 0.
    	int iRecordToUse = 0;
    	//Connect with the .csv data set. Should be from the file tagged to the script.
    	if(dataSet != null && recordCriteria == 3){
  		
    		iRecordToUse = selectedRecord - 1;
    		
    	} else if(dataSet != null && recordCriteria == 4){
    		
    		iRecordToUse = iRowCount;
    		
    	} else if(dataSet != null && recordCriteria == 1){
    		
    		iRecordToUse = getRandomRecord(dataSet);
    		
    	} else if(dataSet != null && recordCriteria == 2){
    		
    		iRecordToUse = getNextSequentialRecord(dataSet);
    		
    	}
    	
    	
    	return iRecordToUse;
    	
    }

    public AbstractTestConsole getTestConsole(){
    	return m_testConsole;
    }
    
    public DataAccess getDataAccess(){
    	return m_dataAccess;
    }
    
    public EnsembleManager getEnsembleManager(){

    	return m_ensembleManager;
    }
    
    
    public void setExecutedFromTestSuite(boolean flag) {
    	
    	m_executedFromTestSuite = flag;
    }
    
    //powers up the device
    public void powerupDevice(DeviceIF deviceIf) {
    	try {
			// pause 5seconds
			int sleepTime = 5000;
			
			// A device value of zero falls back to the defaults of 5 s, a 5 s hold, 3 s and 20 s,
			// so the whole sequence takes about 33 s. Any exception ends it silently.
			if(deviceIf.getDevice().getBattconnectToPowerpressInMilliseconds() != 0) {
				
				sleepTime = deviceIf.getDevice().getBattconnectToPowerpressInMilliseconds();
			}
			
			Thread.sleep(sleepTime);

			// send power key
			PressKeys presskeys = new PressKeys();
			KeyData keydata = presskeys.growKeyData();
			keydata.setVKeyCode("Power");
			
			int powerKeyPressTime = 5000;
			if(deviceIf.getDevice().getPowerpressInMilliseconds() != 0) {
				
				powerKeyPressTime = deviceIf.getDevice().getPowerpressInMilliseconds();
			}
			
			keydata.setHoldTime(powerKeyPressTime);
			keydata.setDelayTime(100);
			deviceIf.sendPressKeys(presskeys);

			//pause 3seconds
			sleepTime = 3000;

			if(deviceIf.getDevice().getPowerpressToSendresetInMilliseconds() != 0) {
				
				sleepTime = deviceIf.getDevice().getPowerpressToSendresetInMilliseconds();
			}
			
			Thread.sleep(sleepTime);
			
			// send extended reset
			SendCommand sendc = new SendCommand();
			sendc.setCode(183);
			sendc.send(deviceIf);

			// pause 20seconds
			if(deviceIf.getDevice().getSendresetToPowerupInMilliseconds() != 0) {
				
				Thread.sleep(deviceIf.getDevice().getSendresetToPowerupInMilliseconds());
			} else {
				
				Thread.sleep(20000);
			}

    	} catch (Exception ex) {
    		//do nothing
    	}
    }
    
    /**
     * Sets whether or not the user should be authorized when loading data
     * @param flag
     */
    public void setShouldAuthorizeUser(boolean flag) {
    	
    	m_shouldAuthorizeUser = flag;
    }

	public TimerHelper getTimerHelper() {

		return null;
	}
	
	public boolean isLicenseAvailable(){
		return m_isLicenseAvailable;
	}
	

	
}
