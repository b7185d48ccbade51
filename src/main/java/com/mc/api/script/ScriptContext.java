/*
 * Keeps the state of one script run: its primary device and named secondary devices, the
 * privileged device access those devices grant back, the callbacks, the lazily built result, the
 * transaction evaluations, the dataset variable and the state listeners. The caller drives a fixed
 * order. reportScriptStart validates device locks, starts the ScriptControl, reports a step start
 * on each device, adds the context to the static registry and notifies the callback helper.
 * reportScriptEnd reverses this, releases device locks only for an outermost script, then cleans
 * up. A nested script takes the caller's entries and callbacks through fromCallingContext, and its
 * transaction and timer checks are passed up to the outermost calling script. getCurrentContext
 * searches the registry to find the running context for a device.
 */
package com.mc.api.script;

import static com.mc.api.util.ThreadUtils.isInternalClassName;

import com.mc.api.common.ContextBase;
import com.mc.api.common.IObjectInterpreterBase;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.common.PrivilegedAccess.PrivilegedAccessor;
import com.mc.api.device.Device;
import com.mc.api.device.Device.DevicePrivilegedAccess;
import com.mc.api.device.DeviceStatus;
import com.mc.api.device.callback.DeviceControlCallback.StepDescriptor;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.DeviceControlHelper;
import com.mc.api.device.helper.LockHelper.LockType;
import com.mc.api.device.helper.UnlockHelper;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectVariableParser;
import com.mc.api.scheduler.ScheduleExcludedItem;
import com.mc.api.scheduler.Transaction;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.callback.ScriptCallback.ScriptStepDescriptor;
import com.mc.api.script.callback.ScriptInterruptedCallback;
import com.mc.api.script.callback.ScriptResultProcessor;
import com.mc.api.script.callback.ScriptStepCallback;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCallback;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.state.GlobalState;
import com.mc.api.state.StateListener;
import com.mc.api.util.NameUtils;
import com.mc.api.util.ReturnCodeWrapper.ReturnCode;
import com.mc.common.Config;
import com.mc.common.Log;

import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class ScriptContext extends ContextBase implements IScriptContext, 
		PrivilegedAccessor<Device> {

	/**
	 * Holds the contexts between reportScriptStart and reportScriptEnd. A CopyOnWriteArrayList
	 * lets getCurrentContext iterate while contexts are added or removed.
	 */
	private static Collection<ScriptContext> allContexts = new CopyOnWriteArrayList<ScriptContext>();
	
	/**
	 * Starts from the script.supportCheckPoint setting, with true passed as the default. It can be
	 * changed later through setAllStepsCheckPoint.
	 */
	private boolean									areAllStepsCheckpoints = Config.get("script.supportCheckPoint", true);
	/**
	 * Only stored and returned here, through setDeviceNotLocked and getDeviceNotLocked.
	 */
	private boolean 								deviceNotLocked = false;
	/**
	 * Set when a step finishes with FAIL (see stepFinished) and reset by clearResult, so it covers
	 * only the current result.
	 */
	private boolean 								stepFailStatus = false;
	/**
	 * Only NOT_SUBSCRIPT makes validateDevices record TEST locks and assert that each device is
	 * locked.
	 */
	public com.mc.api.script.helper.ScriptHelper.IsSubscriptType  isSubscript = ScriptHelper.IsSubscriptType.NOT_SUBSCRIPT;
	private final ScriptBase						script;
	private final ScriptControl						control;
	/**
	 * Created on demand by setCallbackHelper and set to null by cleanup. Every entry point calls
	 * setCallbackHelper before using it, so it is rebuilt after a cleanup.
	 */
	private volatile ScriptCallbackHelper callbackHelper;
	/**
	 * Stays null until the outermost script first runs checkTimerConsistency with the check
	 * enabled.
	 */
	public TimerConsistency				timerConsistency	= null;
	/**
	 * A context with no TimerConsistency reports the check as inactive.
	 */
	public Boolean isTimerCheckActive(){
		if(timerConsistency != null)
			return timerConsistency.isTimerCheckEnabled();
		return false;
	}

	/**
	 * Replaces any TimerConsistency already held, which discards its earlier state.
	 */
	public void activateTimerConsistencyCheck(String testCaseDir){
		this.timerConsistency = new TimerConsistency(testCaseDir);
	}
		
	/**
	 * Returns the first registered context that has started, has not stopped and holds the device
	 * as primary or secondary. Returns null if there is none.
	 */
	static final synchronized ScriptContext getCurrentContext(Device device) {
		for (ScriptContext context : allContexts) {
			if (context.isStarted() && !context.isStopped() && context.getDevices().contains(device)) return context;
		}
		return null;
	}
	
	/**
	 * Synchronizes on the class together with untrackContext and getCurrentContext.
	 */
	private static final synchronized void trackContext(ScriptContext context) {
		allContexts.add(context);
	}
	
	private static final synchronized void untrackContext(ScriptContext context) {
		allContexts.remove(context);
	}
	
	public void setDeviceNotLocked(boolean b){
		deviceNotLocked = b;
	}
	
	public boolean getDeviceNotLocked(){
		return deviceNotLocked;
	}
	
	public void setStepFailStatus(boolean b){
		// When script.failOnContinue resolves to false, the call is ignored and the flag keeps its
		// current value.
		if(Config.get("script.failOnContinue", true)){
			stepFailStatus = b;
		}	
	}
	
	public boolean getStepFailStatus(){
		return stepFailStatus;
	}
	
	public void setAllStepsCheckPoint(boolean b){
		areAllStepsCheckpoints = b;
	}

	public boolean areStepsCheckPoint(){
		return areAllStepsCheckpoints;
	}
	/**
	 * Wraps a user StateListener so each notification runs as a one-off Script on the device. A
	 * failure is thrown as an AsynchronousUserException whose trace joins the user frames to the
	 * stack captured at registration.
	 */
	private final class StateListenerDelegate implements StateListener {
		
		private final StateListener listener;
		private final Device device;
		private final com.mc.api.state.State state;
		/**
		 * User-code frames captured in addStateListener after leading internal frames are trimmed.
		 * May be null.
		 */
		private final StackTraceElement[] stackTrace;
		
		private StateListenerDelegate(StateListener listener, 
				Device device, com.mc.api.state.State state, StackTraceElement[] stackTrace) {
			this.listener = listener;
			this.device = device;
			this.state = state;
			this.stackTrace = stackTrace;
		}
		
		private final Device getDevice() {
			return device;
		}
		
		private final com.mc.api.state.State getState() {
			return state;
		}
		
		public final void stateActive(Device device, com.mc.api.state.State changedState, 
				Collection<com.mc.api.state.State> activeStates) throws AsynchronousUserException {
			executeCallback(device, changedState, activeStates, true);
		}
		
		public final void stateInactive(Device device, com.mc.api.state.State changedState, 
				Collection<com.mc.api.state.State> activeStates) throws AsynchronousUserException {
			executeCallback(device, changedState, activeStates, false);
		}
		
		/**
		 * Runs the listener inside an anonymous Script through execute(device) and rethrows any
		 * script exception with a rebuilt trace. The finally block restarts or stops this context
		 * only when a ScriptReturn was obtained. If execute throws before scriptReturn is
		 * assigned, neither happens.
		 */
		private final void executeCallback(final Device device, final com.mc.api.state.State changedState, 
				final Collection<com.mc.api.state.State> activeStates, final boolean isActive) throws AsynchronousUserException {
			ScriptReturn scriptReturn = null;
			Script callbackScript = null;
			try {
				callbackScript = new Script() {
					protected final StackTraceElement[] processStackTrace(StackTraceElement[] stackTrace) {
						return buildStackTrace(stackTrace);
					}
					protected ScriptReturn execute(Device device, IScriptContext context) throws ScriptFailureException {
						try {
							if (isActive) {
								listener.stateActive(device, changedState, activeStates);
							} else {
								listener.stateInactive(device, changedState, activeStates);
							}
							return SUCCESS();
						} catch (Exception e) {
							// The wrapping overload always throws. The cast in setStackTrace shows
							// AsynchronousUserException is a ScriptFailureException, so this
							// leaves execute as a script failure.
							return throwAsyncUserException(e);
						}
					}
					protected Project findProject() {
						return script.getProject();
					}
				};
				ScriptResult scriptResult = callbackScript.execute(device);
				scriptReturn = scriptResult.getReturn();
				// The exception's trace is rebuilt from its cause before it is rethrown, so the
				// caller sees user frames, not engine frames.
				if (scriptReturn.getScriptException() != null) throw setStackTrace(scriptReturn.getScriptException());
			} catch (AsynchronousUserException exception) {
				// Overload resolution picks the AsynchronousUserException version here, so the
				// exception is rethrown with a new trace and is not wrapped a second time.
				throwAsyncUserException(exception);
			} catch (Exception exception) {
				throwAsyncUserException(exception);
			} 
			catch (ScriptReturn sc) {
				if(sc.getScriptException() != null)
					throwAsyncUserException(sc.getScriptException());
			}finally {
				// A restart request wins over a not-completed return. Both act on the enclosing
				// context, not on the one-off callback script.
				if (scriptReturn != null) {
					if (scriptReturn.isRestart())
						restart();
					else if (scriptReturn.isNotCompleted()) 
						stop();
				}
			}
		}
		
		/**
		 * Always throws. The declared return type is never produced.
		 */
		private final ScriptResult throwAsyncUserException(AsynchronousUserException exception) 
				throws AsynchronousUserException {
			throw setStackTrace(exception);
		}
		
		/**
		 * Wraps the exception in a new AsynchronousUserException bound to this context. The
		 * original gets the same rebuilt trace, so both report identical frames.
		 */
		private final ScriptReturn throwAsyncUserException(Exception exception) 
				throws AsynchronousUserException {
			AsynchronousUserException asyncException = new AsynchronousUserException(ScriptContext.this, exception);
			setStackTrace(asyncException);
			exception.setStackTrace(asyncException.getStackTrace());
			throw asyncException;
		}
		
		private final AsynchronousUserException setStackTrace(AsynchronousUserException exception) {
			return (AsynchronousUserException)setStackTrace((ScriptFailureException)exception);
		}
		
		/**
		 * Builds the trace from the cause's frames, so the exception must have a cause.
		 */
		private final ScriptFailureException setStackTrace(ScriptFailureException exception) {
			Throwable t = exception.getCause();
			exception.setStackTrace(buildStackTrace(t.getStackTrace()));
			return exception;
		}
		
		/**
		 * Keeps the frames of realTrace that come before its first internal-class frame, then
		 * appends the registration trace. Example: realTrace [user.a, user.b, internal.x, …] with
		 * 3 registration frames gives newLength 2 and a 5-element result: user.a, user.b, then the
		 * 3 saved frames. With no internal frame, newLength stays 0 and only the registration
		 * frames remain.
		 */
		private StackTraceElement[] buildStackTrace(StackTraceElement[] realTrace) {
			int newLength = 0;
			
			for (int i = 0; i < realTrace.length; i++) {
				if (isInternalClassName(realTrace[i].getClassName())) {
					newLength = i;
					break;
				}
			}
			
			int stackTraceLength = 0;
			if (stackTrace != null) stackTraceLength = stackTrace.length;
			
			StackTraceElement[] newStackTrace = new StackTraceElement[stackTraceLength + newLength];
			
			if (stackTrace != null) System.arraycopy(stackTrace, 0, newStackTrace, newLength, stackTraceLength);
			System.arraycopy(realTrace, 0, newStackTrace, 0, newLength);
			
			return newStackTrace;
		}
	}
	
	/**
	 * Filled by grantPrivilegedAccess and keyed by the wrapped device. It is guarded by its own
	 * monitor, not the context lock, so device calls can snapshot it without holding this.
	 */
	private final Map<Device, DevicePrivilegedAccess> deviceAccess = new HashMap<Device, DevicePrivilegedAccess>();
	/**
	 * Handed to each device in requestPrivilegedAccess when devices are set.
	 */
	private final ScriptDeviceAccess access;
	
	private Device primaryDevice;
	/**
	 * Maps slot name to device. Values may be null, since the setters skip only the access request
	 * for null.
	 */
	private Map<String, Device> secondaryDevices = new HashMap<String, Device>();
	
	/**
	 * Never null, because setCaptureDescriptor ignores null.
	 */
	private ScriptResultCaptureDescriptor capture = ScriptResultCaptureDescriptor.NO_CAPTURE;
	
	private DatasetVariable dataSetvariable;
	private String dataSetVariableName;

	/**
	 * Starts at (0, 0). setRunFromHere ignores null, but clearRunFromHere sets it to null during
	 * cleanup.
	 */
	private Point runFromHere = new Point(0, 0);
	
	private DeviceControlHelper deviceHelper;
	
	private boolean incrementalResults = false;
	private boolean appendResult = false;
	/**
	 * 0 means unset. growResult copies only a positive run ID into the result.
	 */
	private long runID = 0;
	/**
	 * Only positive values are accepted, so Long.MAX_VALUE stays in place until a real version is
	 * set.
	 */
	private long projectVersion = Long.MAX_VALUE;
	
	private final Set<ScriptCallback> scriptCallbacks = new HashSet<ScriptCallback>(0);
	private final Set<ScriptResultCallback> resultCallbacks = new HashSet<ScriptResultCallback>(1);
	private final Set<ScriptInterruptedCallback> interruptedCallbacks = new HashSet<ScriptInterruptedCallback>(0);
	/**
	 * Step descriptor returned by each device at script start. reportScriptEnd reads it back to
	 * report that device's step end.
	 */
	private final Map<Device, ScriptStepDescriptor> deviceSteps = new HashMap<Device, ScriptStepDescriptor>(1);
	/**
	 * Records whether each device already held a TEST lock before the run. releaseDeviceControl
	 * unlocks only devices recorded as false.
	 */
	private final Map<Device, Boolean> hadTestLock = new HashMap<Device, Boolean>(1);
	private final Collection<ScheduleExcludedItem> exclusions = new HashSet<ScheduleExcludedItem>();
	
	private int testScheduleID;
	private long triggerID;
	
	/**
	 * Created lazily by growResult and detached by clearResult.
	 */
	private ScriptResult result;
	private String sessionName;
	private final Set<StateListenerDelegate> stateListeners = new HashSet<StateListenerDelegate>(0);
	private ScriptResultProcessor processor;
	
	/**
	 * Filled only on the outermost context, since trackTransaction passes nested calls up to it.
	 */
	private Map<Transaction, TransactionEvaluation> transactions = 
		new HashMap<Transaction, TransactionEvaluation>();
	
	/**
	 * Both collaborators receive this context. The callback helper is created at once so it exists
	 * before any lifecycle call.
	 */
	ScriptContext(ScriptBase script) {
		this.script = script;
		this.access = new ScriptDeviceAccess(this);
		this.control = new ScriptControl(this);
		
		setCallbackHelper();
	}
	
	/**
	 * Copies configuration and callbacks from another context. The result, state listeners,
	 * interrupted callbacks, subscript type, checkpoint flag and timer check are not copied.
	 * setPrimaryDevice and setSecondaryDevices request access again, so deviceAccess is refilled
	 * through grantPrivilegedAccess, not copied.
	 */
	ScriptContext(ScriptContext context) {
		this(context.getScript());	
		scriptCallbacks.addAll(context.getScriptCallbacks());
		resultCallbacks.addAll(context.getResultCallbacks());
		setSessionName(context.sessionName);
		setPrimaryDevice(context.getPrimaryDevice());
		setSecondaryDevices(context.getSecondaryDevices());
		setDeviceControlHelper(context.getDeviceControlHelper());
		setExclusions(context.getExclusions());
		setCaptureDescriptor(context.getCaptureDescriptor());
		setRunFromHere(context.getRunFromHere());
		setSaveIncrementalResults(context.getSaveIncrementalResults());
		setAppendResult(context.getAppendResult());
		setRunID(context.getRunID());
		setTriggerID(context.triggerID);
		setProjectVersion(context.projectVersion);
		setTestScheduleID(context.testScheduleID);
		setCurrentDatasetVariableName(context.getCurrentDatasetVariableName());
		setCurrentDatasetVariable(context.getCurrentDatasetVariable());
		putAll(context);
	}
	
	/**
	 * Prepares a nested script from its caller. ScriptResult callbacks are skipped so the caller's
	 * result is not told about the child's steps directly. Instead the child's result is appended
	 * under the parent result. The project version carries over only if positive.
	 */
	final synchronized void fromCallingContext(ScriptContext callingContext) {
		
		putAll(callingContext);
		
		for (ScriptCallback callback : callingContext.getScriptCallbacks()) {
			if (callback != null && !(callback instanceof ScriptResult)) addCallback(callback);
		}
		
		ScriptResult parentResult = callingContext.getScriptResult();
		if (parentResult != null) parentResult.appendChildResult(result);
		
		setProjectVersion(callingContext.projectVersion);
		setTestScheduleID(callingContext.testScheduleID);
	}
	
	void setSaveIncrementalResults(boolean incrementalResults) {
		this.incrementalResults = incrementalResults;
	}
	
	void setAppendResult(boolean appendResult){
		this.appendResult = appendResult;
	}
	
	void setRunID(long runID) {
		this.runID = runID;
	}
	
	void setExclusions(Collection<ScheduleExcludedItem> exclusions) {
		// Locks the passed collection while copying. Entries are added to the existing ones and
		// never replace them.
		synchronized (exclusions) {
			this.exclusions.addAll(exclusions);
		}
	}
	
	void setTestScheduleID(int testScheduleID) {
		this.testScheduleID = testScheduleID;
	}
	
	void setTriggerID(long triggerID) {
		this.triggerID = triggerID;
	}
	
	Collection<ScheduleExcludedItem> getExclusions() {
		synchronized (this.exclusions) {
			// Returns a copy, so callers can iterate without holding the lock.
			return new HashSet<ScheduleExcludedItem>(this.exclusions);
		}
	}
	
	boolean getSaveIncrementalResults() {
		return incrementalResults;
	}
	
	boolean getAppendResult(){
		return this.appendResult;
	}
	
	long getRunID() {
		return runID;
	}

	/**
	 * Creates the result once and stamps it with schedule and trigger IDs. Example: runID 0 leaves
	 * the result's run ID as ScriptResult sets it, while runID 42 is copied in.
	 */
	final synchronized ScriptResult growResult() {
		if (result == null) {
			result = new ScriptResult(this);
			result.setTestScheduleID(testScheduleID);
			result.setScheduleTriggerID(triggerID);
			if (runID > 0) result.setRunID(runID);
		}
		return result;
	}
	
	/**
	 * Hands the current result to the caller and detaches it. The step-failure flag is reset at
	 * the same time so the next result starts unmarked.
	 */
	final synchronized ScriptResult clearResult() {
		ScriptResult activeResult = result;
		result = null;
		stepFailStatus = false;
		return activeResult;
	}
	

	/**
	 * Unlike cleanup, this leaves callbacks and listeners alone. The primary becomes null and the
	 * secondary slots an empty map.
	 */
	final synchronized void clearDevices() {
		synchronized (deviceAccess) {
			deviceAccess.clear();
		}
		synchronized (deviceSteps) {
			deviceSteps.clear();
		}
		synchronized (hadTestLock) {
			hadTestLock.clear();
		}
		setPrimaryDevice(null);
		setSecondaryDevices(new HashMap<String, Device>());
	}
	
	final synchronized ScriptControl getControl() {
		return control;
	}
	
	public final synchronized ScriptResult getScriptResult() {
		return result;
	}

	final Collection<ScriptResultCallback> getResultCallbacks() {
		synchronized (resultCallbacks) {
			return new HashSet<ScriptResultCallback>(resultCallbacks);
		}
	}
	
	final Collection<ScriptCallback> getScriptCallbacks() {
		synchronized (scriptCallbacks) {
			return new HashSet<ScriptCallback>(scriptCallbacks);
		}
	}
	
	final synchronized void setCaptureDescriptor(ScriptResultCaptureDescriptor capture) {
		if (capture != null) this.capture = capture;
	}

	final synchronized void setCurrentDatasetVariable(DatasetVariable dataSet) {
		dataSetvariable = dataSet;
	}

	public synchronized DatasetVariable getCurrentDatasetVariable() {
		return dataSetvariable;
	}

	final synchronized void setCurrentDatasetVariableName(String name) {
		dataSetVariableName = name;
	}
	
	public synchronized String getCurrentDatasetVariableName() {
		return dataSetVariableName;
	}
	
	final synchronized void setRunFromHere(Point runFromHere) {
		if (runFromHere != null) this.runFromHere = runFromHere;
	}
	
	synchronized void clearRunFromHere() {
		this.runFromHere = null;
	}
	
	/**
	 * Zero or negative values are ignored. Example: setProjectVersion(0) after
	 * setProjectVersion(7) keeps 7.
	 */
	synchronized void setProjectVersion(long projectVersion) {
		if (projectVersion > 0) {
			this.projectVersion = projectVersion;
		}
	}
	
	public synchronized long getProjectVersion() {
		// The setter stores only positive values, so the fallback covers only the initial state.
		if (this.projectVersion > 0) {
			return this.projectVersion;
		} else {
			return Long.MAX_VALUE;
		}
	}
	
	final synchronized void setDeviceControlHelper(DeviceControlHelper helper) {
		deviceHelper = helper;
	}
	
	final synchronized DeviceControlHelper getDeviceControlHelper() {
		return deviceHelper;
	}
	
	/**
	 * Requests access for the new device. Any grant already held for a previous device stays in
	 * deviceAccess.
	 */
	final synchronized void setPrimaryDevice(Device device) {
		primaryDevice = device;
		if (device != null) device.requestPrivilegedAccess(access);
	}
	
	/**
	 * The map is replaced wholesale, so slots missing from the argument are dropped. The argument
	 * must not be null.
	 */
	final synchronized void setSecondaryDevices(Map<String, Device> devices) {
		secondaryDevices.clear();
		secondaryDevices.putAll(devices);
		for (Device device : devices.values()) {
			if (device != null) device.requestPrivilegedAccess(access);
		}
	}

	final synchronized void setSecondaryDevice(String slotName, Device device) {
		secondaryDevices.put(slotName, device);
		if (device != null) device.requestPrivilegedAccess(access);
	}
	
	final synchronized Device getSecondaryDevice(String slotName) {
		return secondaryDevices.get(slotName);
	}
	
	/**
	 * Requires a primary device. For non-subscripts, each device's TEST-lock status is recorded
	 * before assertLocked runs, and assertLocked needs a grant in deviceAccess for every device. A
	 * DeviceExecutionException is unwrapped through throwCause.
	 */
	final synchronized void validateDevices() throws AsynchronousUserException, InterruptedException {
		
		if (primaryDevice == null) throw new IllegalStateException(
				"Script " + script + " must have a primary device");
		
		try {
			for (Device device : getDevices()) {
				DeviceStatus status = device.getDeviceStatus();
				if(isSubscript == ScriptHelper.IsSubscriptType.NOT_SUBSCRIPT){
					synchronized (hadTestLock) {
						hadTestLock.put(device, (status.getLocks().contains(LockType.TEST)));		
					}
					deviceAccess.get(device).assertLocked();

				}
			}
		} catch (DeviceExecutionException exception) {
			exception.throwCause();
		}
	}
	
	final void assertDeviceAssociated(Device device) {
		// Compares by identity, so an equal but distinct Device object is rejected.
		if (primaryDevice != device && !secondaryDevices.containsValue(device)) throw new IllegalStateException("Device \"" 
				+ device + "\" is not associated with this script " + this);
	}
	
	/**
	 * Validation and the control start run under the context lock. Step starts run on a snapshot
	 * of accessors, outside the deviceAccess lock. Registration in allContexts comes after
	 * control.start, because getCurrentContext matches only started contexts.
	 */
	final void reportScriptStart() throws InterruptedException, ScriptFailureException {
		try {
			Set<DevicePrivilegedAccess> accessors = new HashSet<DevicePrivilegedAccess>();
			synchronized(this) {
				setCallbackHelper();
				validateDevices();
				control.start();
			}
			synchronized (deviceAccess) {
				accessors.addAll(deviceAccess.values());
			}
		
			for (DevicePrivilegedAccess device : accessors) {
				StepDescriptor step = device.reportStepStart(deviceHelper);
				if (step != null) deviceSteps.put(device.getWrappedObject(), getScriptStepDescriptor(step));
			}

			trackContext(this);
			
			callbackHelper.scriptStarted(this);
		} catch (DeviceExecutionException exception) {
			exception.throwCause();
		}
	}
	
	/**
	 * The finally block always removes the context from the registry. It releases device locks
	 * only when there is no calling script, so a nested script leaves its caller's locks in place.
	 * cleanup runs only if nothing escaped the try block.
	 */
	final void reportScriptEnd() throws InterruptedException {
		Set<DevicePrivilegedAccess> accessors = new HashSet<DevicePrivilegedAccess>();
		
		try {
			synchronized (deviceAccess) {
				accessors.addAll(deviceAccess.values());
			}
		
		    for (DevicePrivilegedAccess device : accessors) {
		    	try {
		    		ScriptStepDescriptor step = deviceSteps.get(device.getWrappedObject());
		    		// Each device reports the return code of this context's result for the step
		    		// recorded at start.
		    		if (step != null) device.reportStepEnd(step, result.getScriptReturnCode().value(), deviceHelper);
		    	}
		    	catch (DeviceExecutionException exception) {
		    		// A failure on one device is logged, and the loop goes on to report the
		    		// others.
		    		try {
						exception.throwCause();
					} catch (AsynchronousUserException userException) {
						Log.error(userException);
					}
		    	}
		    }
	    
			synchronized(this) {
				// The helper may have been cleared since start, so it is recreated before the
				// finish notification.
				setCallbackHelper();
				callbackHelper.scriptFinished(this);
			
				control.stop(false);
			}
	   
		}
		finally {
			untrackContext(this);
			if(control.getCallingScript() == null)
				releaseDeviceControl();
		}
		cleanup();
	}
	
	final void checkForUserExceptions() throws AsynchronousUserException {
		
		// Snapshots the accessors so user-exception checks run without holding the deviceAccess
		// lock.
		Set<DevicePrivilegedAccess> accessors = new HashSet<DevicePrivilegedAccess>();
		synchronized (deviceAccess) {
			accessors.addAll(deviceAccess.values());
		}
		
	    for (DevicePrivilegedAccess device : accessors) {
	    	device.checkForUserException();
		}
	}
	
	/**
	 * Relinquishes control of every granted device, then removes TEST and MONITOR locks only from
	 * devices that had no TEST lock before validateDevices. It keeps the ensemble connection.
	 * Example: a device already TEST-locked before the run records true and stays locked.
	 */
	final void releaseDeviceControl() {
		
		Set<DevicePrivilegedAccess> accessors = new HashSet<DevicePrivilegedAccess>();
		synchronized (deviceAccess) {
			accessors.addAll(deviceAccess.values());
		}
		UnlockHelper helper = new UnlockHelper();
		helper.addLockType(LockType.TEST);
		helper.addLockType(LockType.MONITOR);
		helper.setDisconnectFromEnsemble(false);

	    for (DevicePrivilegedAccess device : accessors) {
			device.relinquishControl(true);
			if(!hadTestLock.get(device.getWrappedObject()))
				device.getWrappedObject().unlock(helper);
	    }
	}	
	
	final synchronized void setInterpreter(ScriptInterpreterHelper interpreter) {
		setCallbackHelper();
		// A null interpreter is ignored, but the helper is still created.
		if (interpreter != null) callbackHelper.setRuntimeInterpreter(interpreter); 
	}
	
	final synchronized ScriptBase getCallingScript(){
		return control.getCallingScript();
	}
	

	
	/**
	 * Nested scripts pass the check up until the outermost script handles it, so a session keeps
	 * one TimerConsistency. The check runs only when TEST_CASE_DIR is set and MOMT equals 0 or the
	 * studio flags are set. The first such call creates the TimerConsistency. In every other case
	 * the result is 0.
	 */
	int checkTimerConsistency(String transaction, int isStart){
		ScriptBase callingScript =  getCallingScript();
		int reurnVal = 0;
		/**If a script is called from another script recursively get main script. */
		if(callingScript != null){
			Log.info("timerconsistency :callingScript avbl");
			reurnVal = callingScript.context.get().checkTimerConsistency(transaction, isStart);
		}else{
			Log.info("timerconsistency : testdir name from context : " + get("TEST_CASE_DIR"));
			String testCaseDir = get("TEST_CASE_DIR");
			if(testCaseDir != null){
				// The check runs when MOMT is set to 0 or the timer check is enabled for a studio run.
				
				if(((get("MOMT") != null && Integer.parseInt(get("MOMT")) == 0) || isTimerCheckEnabledInStudio()) ){
					/**Main script of the session.*/
					if(!isTimerCheckActive()){
						Log.info("timerconsistency :timer check not active");
						activateTimerConsistencyCheck(testCaseDir);
						
						// A newly activated check is used for this same call, so the first
						// transaction is counted too.
						return timerConsistency.checkConsistency(transaction, isStart);
					}else{
						Log.info("timerconsistency :timer check active already");
						return timerConsistency.checkConsistency(transaction, isStart);
					}
				}
			}

		}
		return reurnVal;
	}
	
	
	/**
	 * Both entries must exist and parse as true. Boolean.parseBoolean ignores case, so "TRUE"
	 * counts and a missing value counts as false.
	 */
	boolean isTimerCheckEnabledInStudio(){
		
		String studioScriptRun = get("STUDIO_SCRIPT_RUN");
		String timerEnabled = get("TIMER_ENABLED");
	
		if(studioScriptRun != null && Boolean.parseBoolean(studioScriptRun) && timerEnabled != null && Boolean.parseBoolean(timerEnabled)){
			Log.info("isTimerCheckEnabledInStudio is set");
			return true;
		}
		Log.info("isTimerCheckEnabledInStudio is not set");
		return false;
	}

	
	/**
	 * Only the outermost context stores evaluations, so every nested script gets the same
	 * evaluation object for an equal Transaction key. The first request stores
	 * transaction.getEvaluation(). Later ones reuse that stored evaluation.
	 */
	final TransactionEvaluation trackTransaction(Transaction transaction) {
		TransactionEvaluation evaluation = null;
		ScriptBase callingScript =  getCallingScript();
		/**If a script is called from another script recursively get main script.*/
		if(callingScript != null){
			evaluation = callingScript.context.get().trackTransaction(transaction);
		}else{
			/**Main script of the session.*/
			synchronized (this.transactions) {
				
				evaluation = this.transactions.get(transaction);
				
				if (evaluation == null) {
					evaluation = transaction.getEvaluation();
					this.transactions.put(transaction, evaluation);
				}
			}
		}

		return evaluation;
	}
	
	public final Collection<TransactionEvaluation> getTransactions() {
		synchronized (transactions) {
			// Returns a copy of the evaluations, so callers do not hold the map lock.
			return new HashSet<TransactionEvaluation>(transactions.values()); 
		}
	}
	
	/**
	 * Builds the text under the context lock so the devices and calling script are read together.
	 */
	public final synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(script + " [" + control.getCallingScript());
		sb.append("] called from " + control.getMainThread());
		sb.append(" " + primaryDevice + " " + secondaryDevices + " ");
		sb.append(super.toString());
		return sb.toString();
	}
	
	/**
	 * When this context is the main script, its result is added as a callback before the others
	 * are notified, so it also receives scriptStarted. A throwing callback is logged and the
	 * remaining callbacks still run.
	 */
	final void notifyScriptStarted(IScriptContext context) {
		synchronized (scriptCallbacks) {
			
			// If this context is for a main script then add this as the result callback
			if (this == context) addCallback(result);
			
			// Perform the callbacks
			for (ScriptCallback callback : scriptCallbacks) {
				try {
					if (callback != null) callback.scriptStarted(context);
				}
				catch (Throwable t) {
					Log.error("Unexpected Callback Error", t);
				}
			}
		}
	}
	
	/**
	 * The result callback is removed only after every callback has seen scriptFinished.
	 */
	final void notifyScriptFinished(IScriptContext context) {
		synchronized (scriptCallbacks) {
			for (ScriptCallback callback : scriptCallbacks) {
				try {
					if (callback != null) callback.scriptFinished(context);
				}
				catch (Throwable t) {
					Log.error("Unexpected Callback Error", t);
				}
			}
			
			// If this context is for a main script then remove this as the result callback
			if (this == context) removeCallback(result);
		}
	}
	
	final void notifyStepStarted(IScriptContext context, ScriptStepDescriptor step) {
		// Makes sure a result exists before any callback can read it during the step.
		growResult();
		synchronized (scriptCallbacks) {
			for (ScriptCallback callback : scriptCallbacks) {
				try {
					if (callback != null) callback.stepStarted(context, step);
				}
				catch (Throwable t) {
					Log.error("Unexpected Callback Error", t);
				}
			}
		}
	}
	
	final void notifyStepFinished(IScriptContext context, ScriptStepDescriptor step, ScriptReturnCode status) {
		// Same guarantee as notifyStepStarted: a result exists before callbacks see the finished
		// step.
		growResult();
		synchronized (scriptCallbacks) {
			for (ScriptCallback callback : scriptCallbacks) {
				try {
					if (callback != null) callback.stepFinished(context, step, status);
				}
				catch (Throwable t) {
					Log.error("Unexpected Callback Error", t);
				}
			}
		}
	}
	@Override
	public final StackTraceElement[] processStackTrace(StackTraceElement[] stackTrace) {
		// With no script, the trace is returned unchanged.
		if (script != null) return script.processStackTrace(stackTrace);
		else return stackTrace;
	}
	
	public final synchronized ScriptBase getScript() {
		return script;
	}
	
	public final synchronized ScriptResultCaptureDescriptor getCaptureDescriptor() {
		return capture;
	}
	
	public final synchronized Point getRunFromHere() {
		return runFromHere;
	}
	
	public final synchronized Device getPrimaryDevice() {
		return this.primaryDevice;
	}
	
	public final synchronized Map<String, Device> getSecondaryDevices() {
		// Returns a copy, so changes by callers do not reach the slots.
		return new HashMap<String, Device>(this.secondaryDevices);
	}
	
	/**
	 * A fresh set joining the primary with every secondary value. getCurrentContext uses it to
	 * match devices.
	 */
	public final synchronized Set<Device> getDevices() {
		Set<Device> devices = new HashSet<Device>();
		if (primaryDevice != null) devices.add(primaryDevice);
		devices.addAll(secondaryDevices.values());
		return devices;
	}
	
	public void put(Project project, String variableName, String variableValue) {
		// The key comes from ProjectVariableParser, so put and get with the same project and name
		// reach the same entry.
		String key  = ProjectVariableParser.createVariableName(project, variableName);
		super.put(key, variableValue);
	}
	
	@Override
	public String get(Project project, String variableName) {
		String key  = ProjectVariableParser.createVariableName(project, variableName);
		return super.get(key);
	}
	
	/**
	 * Null and non-device accessors are ignored. A later grant for the same device replaces the
	 * earlier one. The local variable hides the field, which is why this.deviceAccess is written
	 * out.
	 */
	public final void grantPrivilegedAccess(PrivilegedAccess<Device> access) {
		if (access != null && access instanceof DevicePrivilegedAccess) {
			synchronized (deviceAccess) {
				DevicePrivilegedAccess deviceAccess = ((DevicePrivilegedAccess)access);
				this.deviceAccess.put(deviceAccess.getWrappedObject(), deviceAccess);
			}
		}	
	}
	
	public final void addCallback(ScriptCallback callback) {
		synchronized (scriptCallbacks) {
			scriptCallbacks.add(callback);
		}
	}
	
	public final void removeCallback(ScriptCallback callback) {
		synchronized (scriptCallbacks) {
			scriptCallbacks.remove(callback);
		}
	}
	
	public final void clearCallbacks() {
		synchronized (scriptCallbacks) {
			scriptCallbacks.clear();
		}
	}
	
	/**
	 * Rejects null arguments and unassociated devices. It then trims the calling thread's captured
	 * stack to start at the first non-internal frame and registers a delegate through the device's
	 * granted access. Example: [internal, internal, user.a, user.b] keeps [user.a, user.b]. A
	 * trace of only internal frames is kept whole.
	 */
	public final void addStateListener(Device device, com.mc.api.state.State state, 
			StateListener listener) throws AsynchronousUserException, InterruptedException {
		
		if (device == null ) throw new IllegalArgumentException("No device specified");
		if (state == null) throw new IllegalArgumentException("No state specified");
		if (listener == null) throw new IllegalArgumentException("No state listener specified");
		
		assertDeviceAssociated(device);
		
		StackTraceElement[] stackTrace = control.getCurrentStackTraces().get(Thread.currentThread());
		if (stackTrace != null) {
			for (int i = 0; i < stackTrace.length; i++) {
				if (!isInternalClassName(stackTrace[i].getClassName())) {
					StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.length - i];
					System.arraycopy(stackTrace, i, newStackTrace, 0, stackTrace.length - i);
					stackTrace = newStackTrace;
					break;
				}
			}
		}

		synchronized (stateListeners) {
			StateListenerDelegate delegatedListener = new StateListenerDelegate(listener, device, state, stackTrace);
			try {
				deviceAccess.get(device).registerStateListener(delegatedListener.getState(), delegatedListener);
			} catch (DeviceExecutionException exception) {
				exception.throwCause();
			}
			
			// Recorded only after registration with the device succeeds, so clearStateListeners
			// unregisters only delegates the device accepted.
			stateListeners.add(delegatedListener);
		}
	}
	
	public final void addStateListener(Device device,
			StateListener listener) throws AsynchronousUserException, InterruptedException {
		// Registers against GlobalState.instance.
		addStateListener(device, GlobalState.instance, listener);
	}
	
	/**
	 * Removes every delegate wrapping the same listener instance on the device, whatever its
	 * state. It iterates a copy so entries can be removed during the loop.
	 */
	public final void removeStateListener(Device device,
			StateListener listener) {
		
		if (device == null) throw new IllegalArgumentException("No device specified");
		if (listener == null) throw new IllegalArgumentException("No state listener specified");
		
		assertDeviceAssociated(device);
		
		synchronized (stateListeners) {
			for (StateListenerDelegate delegate : new HashSet<StateListenerDelegate>(stateListeners)) {
				if (delegate.listener == listener && delegate.getDevice() == device) {
					deviceAccess.get(delegate.getDevice()).unregisterStateListener(delegate);
					stateListeners.remove(delegate);
				}
			}
		}
	}
	
	public final void clearStateListeners() {
		synchronized (stateListeners) {
			// Each delegate's device must still have a grant in deviceAccess, which is why cleanup
			// calls this before clearing that map.
			for (StateListenerDelegate listener : stateListeners) {
				deviceAccess.get(listener.getDevice()).unregisterStateListener(listener);
			}
			stateListeners.clear();
		}
	}

	public final void setResultProcessor(
			ScriptResultProcessor processor) {
		this.processor = processor;
	}
	
	final ScriptResultProcessor getResultProcessor() {
		return processor;
	}
	
	void clearResultProcessor() {
		this.processor = null;
	}
	
	public final void addInterruptedCallback(ScriptInterruptedCallback callback) {
		synchronized (interruptedCallbacks) {
			interruptedCallbacks.add(callback);
		}
	}
	
	public final void removeInterruptedCallback(ScriptInterruptedCallback callback) {
		synchronized (interruptedCallbacks) {
			interruptedCallbacks.remove(callback);
		}
	}
	
	public final void clearInterruptedCallbacks() {
		synchronized (interruptedCallbacks) {
			interruptedCallbacks.clear();
		}
	}

	/**
	 * Each interrupted callback runs in turn. A throwing callback is logged so the rest still run.
	 */
	final void scriptInterrupted() {
		synchronized (interruptedCallbacks) {
			for (ScriptInterruptedCallback callback : interruptedCallbacks) {
				try {
					if (callback != null)  callback.scriptInterrupted();
				}
				catch (Throwable t) {
					Log.error("Unexpected Callback Error", t);
				}
			}
		}
	}
	
	public final void addResultCallback(ScriptResultCallback callback) {
		synchronized (resultCallbacks) {
			resultCallbacks.add(callback);
		}
	}
	
	public final void removeResultCallback(ScriptResultCallback callback) {
		synchronized (resultCallbacks) {
			resultCallbacks.remove(callback);
		}
	}
	
	public final void clearResultCallbacks() {
		synchronized (resultCallbacks) {
			resultCallbacks.clear();
		}
	}
	
	public boolean isPaused() {
		return control.isPaused();
	}
	
	public boolean isRestarting() {
		return control.isRestarting();
	}
	
	public boolean isRunning() {
		return control.isRunning();
	}
	
	public boolean isStarted() {
		return control.isStarted();
	}
	
	public boolean isStepping() {
		return control.isStepping();
	}
	
	public boolean isStopped() {
		return control.isStopped();
	}

	public boolean isStopping() {
		return control.isStopping();
	}
	
	public void pause() {
		control.pause();
	}
	
	public void restart() {
		control.restart();
	}
	
	public void resume() {
		control.resume();
	}
	
	public void stepInto(ScriptStepCallback callback) {
		control.stepInto(callback);
	}
	
	public void stepOver(ScriptStepCallback callback) {
		control.stepOver(callback);
	}
	
	/**
	 * Asks the primary device to stop its current operation before the control stops. Needs a
	 * primary device.
	 */
	public void stop() {
		getPrimaryDevice().stopOperationFacade();
		control.stop();
	}

	
	/**
	 * Stops the context currently running on the primary device.
	 */
	public void intertupExecution(){
		// Stops whichever running context holds the primary device, which may not be this context.
		ScriptContext context = ScriptContext.getCurrentContext(getPrimaryDevice());
		if(context!= null)
			context.stop();
		else
			Log.error("No active context to stop for:" + this);	
	}
	
	/**
	 * Short-circuits in order. An unlocked device returns false without waiting, and the helper is
	 * consulted only when one is set.
	 */
	public boolean waitForDevice(Device device) {
		return device.isLocked() && control.waitForDevice(device) && 
		(deviceHelper == null || deviceHelper.waitForDevice(device));
	}
	
	public void waitForControl(boolean doPause, boolean throwUserExceptions) 
		throws AsynchronousUserException, InterruptedException {
		control.waitForControl(doPause, throwUserExceptions);
	}
	
	public void stepStarted(IScriptContext context, StepDescriptor step) {
		ScriptStepDescriptor scriptStep = getScriptStepDescriptor(step);
		setCallbackHelper();
		callbackHelper.stepStarted(context, scriptStep);
	}
	
	void stepFinished(IScriptContext context, ScriptStepDescriptor step, ScriptReturnCode status) {
		
		// Only FAIL marks the step-failure flag, and only if configuration allows.
		if (status.compareTo(ScriptReturnCode.FAIL) == 0){
			setStepFailStatus(true);
		}	
		setCallbackHelper();
		callbackHelper.stepFinished(context, step, status);
	}
	
	/**
	 * Converts the device-level descriptor and code before taking the shared path that marks
	 * failures and notifies.
	 */
	public void stepFinished(IScriptContext context, StepDescriptor step, ReturnCode status) {
		ScriptStepDescriptor scriptStep = getScriptStepDescriptor(step);
		ScriptReturnCode scriptReturnCode = getScriptReturnCode(status);
		stepFinished(context, scriptStep, scriptReturnCode);
	}

	private ScriptReturnCode getScriptReturnCode(ReturnCode status) {
		if (status == null) return null;
		// Maps by constant name. Enum.valueOf throws IllegalArgumentException for a name
		// ScriptReturnCode lacks.
		return ScriptReturnCode.valueOf(status.toString());
	}

	private ScriptStepDescriptor getScriptStepDescriptor(StepDescriptor step) {
		if (step == null) return null;
		// Reuses a descriptor that is already a script descriptor. Other descriptors are wrapped.
		if (step instanceof ScriptStepDescriptor) return ((ScriptStepDescriptor)step);
		else return new ScriptStepDescriptor(step);
	}

	void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	
	/**
	 * Interpreted scripts lose their file extension. Without a script, the session name or the
	 * literal "API Session" is used.
	 */
	public final String getScriptName() {
		if (script != null) {
			if (script instanceof IObjectInterpreterBase) return NameUtils.stripExtension(script.getName());
			else return script.getName();
		}
		else if (sessionName != null) return sessionName;
		else return "API Session";
	}

	public final String getScriptClassName() {
		if (script != null) return script.getClass().getName();
		else return getScriptName();
	}
	
	/**
	 * Flushes the control first, then cleans up while deviceAccess still holds grants for
	 * unregistering listeners. After that it drops devices, detaches the result and clears the
	 * stored entries.
	 */
	synchronized void flush() {
		control.flush();
		cleanup();
		clearDevices();
		clearResult();
		clear();
	}
	
	private synchronized void setCallbackHelper() {
		if (callbackHelper == null) callbackHelper = ScriptCallbackHelper.factory(this);
	}
	
	/**
	 * Drops the helper, unregisters state listeners before deviceAccess is cleared, then empties
	 * the per-device maps, every callback set and the result processor. It also sets the
	 * run-from-here point to null.
	 */
	private synchronized void cleanup() {
		callbackHelper = null;
		clearStateListeners();
		
		synchronized (deviceAccess) {
			deviceAccess.clear();
		}
		synchronized (deviceSteps) {
			deviceSteps.clear();
		}
		synchronized (hadTestLock) {
			hadTestLock.clear();
		}
		
		clearCallbacks();
		clearInterruptedCallbacks();
		clearResultCallbacks();
		clearResultProcessor();
		clearRunFromHere();
	}
}
