package com.mc.api.device;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.Script;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.state.GlobalState;
import com.mc.api.state.StateInterpreter;
import com.mc.api.state.StateListener;
import com.mc.api.state.StatePrivilegedAccessBase;
import com.mc.common.Log;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Class to manage registered state listeners for a Device.</p>
 * <p>User code uses the registerStateListener method on a Device
 * to register a StateListener that will be notified whenever a given
 * state becomes active on that Device.</p>
 * 
 * <p>In order not to unduly slow down the running of tests, the Device
 * instance spawns a separate Thread to check whether individual
 * states are considered active, and to pass this information on to
 * registered listeners if the state is changing.</p>
 * 
 * <p>Special handling is provided here for registered State objects
 * which implement the StateInterpreter marker interface. Privileged
 * access to the states in use by a given Device is held as a map of
 * weak references.</p>
 * 
 * <p>Note that in the case of a StateInterpreter, since it is assumed that
 * such a registered State will check the current state of a given Device on 
 * demand, there is no need to use a separate state detector Thread as the
 * matching state is evaluated using the same asynchronous handler Thread.</p>
 * 
 * <p>See also {@link com.mc.api.state.State}.</p>
 * 
 * @see com.mc.api.state.State
 * @see com.mc.api.state.StatePrivilegedAccessBase
 * @see com.mc.api.device.Device.DevicePrivilegedAccess
 *
 */
final class DeviceStateTracker
{
	private static final boolean debugListeners = true;
	
	/**
	 * <p>Reference to a DevicePrivilegedAccess interface that allows
	 * this tracker to bypass locking of underlying monitor object.</p>
	 */
	private final Device.DevicePrivilegedAccess deviceAccess;
	
	/**
	 * <p>Map of device states to weak references to
	 * StatePrivilegedAccessBase implementation that may be
	 * used to identify whether a given state is currently active
	 * without requiring full locking of the state.</p>
	 */
	private final Map<com.mc.api.state.State, WeakReference<StatePrivilegedAccessBase<?>>> stateAccess;

	/**
	 * <p>Reference to Device object for which this tracker has
	 * been instantiated.</p>
	 */
	private final Device device;

	/**
	 * <p>Map of device states to lists of registered StateListener
	 * instances that require notification if activation state
	 * changes.</p>
	 */
	private final ConcurrentMap<com.mc.api.state.State, List<StateListenerWrapper>>
			stateListeners = new ConcurrentHashMap<com.mc.api.state.State, List<StateListenerWrapper>>();
	
	/**
	 * <p>Map of device states newly registered by user code
	 * that require evaluation of current activation state.</p>
	 */
	private final Map<com.mc.api.state.State, List<StateListenerWrapper>> newListeners =
			new HashMap<com.mc.api.state.State, List<StateListenerWrapper>>();
	
	/**
	 * <p>Current handler thread.</p>
	 * 
	 * @see com.mc.api.device.DeviceStateTracker.AsynchronousStateHandler
	 */
	private AsynchronousStateHandler asyncStateHandler;
	
	/**
	 * <p>Map from user threads to state listener exceptions that
	 * have occurred previously; this can then be checked
	 * when a user thread is next active on the same Device
	 * instance, and an exception thrown to the user thread
	 * if present.</p>
	 */
	private final Map<Thread, AsynchronousUserException> asyncException =
			new HashMap<Thread, AsynchronousUserException>();
	
	/**
	 * <p>Constructor that initialises the cross-package references
	 * to the Device object associated with this state tracker, the
	 * Device.DevicePrivilegedAccess object to bypass locking on 
	 * the underlying Device, and the map of state to state access
	 * privileged interface.</p>
	 * 
	 * @param deviceAccess Device.DevicePrivilegedAccess interface
	 * 			associated with the Device for which this tracker
	 * 			is being created
	 * @param stateAccess Map of State objects to privileged access
	 * 			interfaces
	 */
	DeviceStateTracker(Device.DevicePrivilegedAccess deviceAccess,
			Map<com.mc.api.state.State, WeakReference<StatePrivilegedAccessBase<?>>> stateAccess)
	{
		super();
		
		this.deviceAccess = deviceAccess;
		this.stateAccess = stateAccess;
		this.device = deviceAccess.getWrappedObject();
	}
	/**
	 * <p>Overridden toString method that provides the string
	 * value of the Device object associated with this state
	 * tracker.</p>
	 * 
	 * @return String value associated with this state tracker
	 */
	public final String toString()
	{
		return "DeviceStateTracker [" + device + "]";
	}
	
	/**
	 * <p>Method to determine whether the current Thread is
	 * the state handler Thread or one of its detector Threads.</p>
	 * 
	 * @return boolean true if the current Thread is the state
	 * 				handler Thread or a detector Thread; false otherwise
	 */
	final boolean isStateTrackerThread()
	{
		// With no handler, the first test is false because the current thread is never null.
		// Interpreter states map to the handler itself, so the first test covers them.
		return (asyncStateHandler == Thread.currentThread() ||
				(asyncStateHandler != null && asyncStateHandler.stateDetectorThreads.containsValue(Thread.currentThread())));
	}
	
	/**
	 * <p>Method to register a StateListener for the
	 * GlobalState.instance state &ndash; i.e. receive
	 * notification when any state on the associated 
	 * Device changes.</p>
	 * 
	 * @see com.mc.api.state.GlobalState
	 * 
	 * @param listener StateListener instance that
	 * 			will be notified when a relevant
	 * 			state changes
	 * 
	 * @throws DeviceExecutionException if a device
	 * 			exception occurs when checking
	 * 			other current states
	 */
	final void registerStateListener(StateListener listener)
		throws DeviceExecutionException
	{
		registerStateListener(GlobalState.instance, listener);
	}
	
	/**
	 * <p>Method to register a StateListener for a
	 * given State on the associated Device.</p>
	 * 
	 * <p>If the supplied state currently holds, the handler
	 * Thread for this tracker object is started as necessary
	 * and the listener is notified that the state is now
	 * active.</p>
	 * 
	 * @param state State instance that if active on
	 * 			this Device will cause the registered
	 * 			listener to be notified.
	 * @param listener StateListener to be notified
	 * 			when state becomes active/inactive
	 * 
	 * @throws DeviceExecutionException if a device
	 * 			exception occurs when checking
	 * 			other current states
	 */
	final void registerStateListener(com.mc.api.state.State state, StateListener listener)
		throws DeviceExecutionException
	{
		// Both arguments are checked before registerInterest, so invalid calls register nothing.
		if (listener == null)
			throw new IllegalArgumentException("No state listener specified");
		
		if (state == null)
			throw new IllegalArgumentException("No state specified");
		
		// Register interest in this state
		deviceAccess.registerInterest(state);
		
		// Create wrapper object
		StateListenerWrapper wrapper = new StateListenerWrapper(listener);
		
		// Create a new pool of listeners
		List<StateListenerWrapper> newListenerList = new CopyOnWriteArrayList<StateListenerWrapper>();
		
		// Store these in the map of state to listeners
		List<StateListenerWrapper> existingListenerList = stateListeners.putIfAbsent(state, newListenerList);
		Log.debug2("DeviceStateTracker", "Adding listener " + listener + " for state " + state);
		
		// Now add the listener to the relevant list
		if (existingListenerList != null)
		{
			// putIfAbsent returns the list another registration stored first; the new list is then
			// discarded. Duplicates are wrapper-equal: same listener and same registering thread.
			// The same listener from another thread gets its own wrapper.
			if (!existingListenerList.contains(wrapper))
				existingListenerList.add(wrapper);
		}
		else if (!newListenerList.contains(wrapper))
		{
			newListenerList.add(wrapper);
		}
		
		// Check if the supplied state currently holds
		if (device.isCurrentState(state))
		{
			// Start the state handler with this new state
			handlerFactory();
			// The handler waits on its own monitor, so this notify wakes its polling wait.
			synchronized (asyncStateHandler)
			{
				// Add immediately to a separate list of just listeners
				if (!newListeners.containsKey(state))
					newListeners.put(state, new LinkedList<StateListenerWrapper>());
				// Pending listeners are drained by the handler and sent stateActive even when the
				// state's detection result has not changed.
				newListeners.get(state).add(wrapper);
				
				// Wake up the thread to notify user
				asyncStateHandler.notify();
			}
		}
	}
	
	/**
	 * <p>Method to unregister a given StateListener from notification
	 * of state changes on the associated Device.</p>
	 * 
	 * @param listener StateListener to unregister
	 */
	final void unregisterStateListener(StateListener listener)
	{
		if (listener != null)
		{
			for (Map.Entry<com.mc.api.state.State, List<StateListenerWrapper>> listenerEntry : stateListeners.entrySet())
			{
				List<StateListenerWrapper> listenerList = listenerEntry.getValue();
				
				if (listenerList == null)
					continue;
				
				// Could have multiple wrappers for the same listener - remove each of them
				for (StateListenerWrapper wrapper : listenerList)
				{
					// Compared with a bare listener, equals checks only the wrapped instance, so
					// wrappers from every registering thread are removed. Removing during the loop
					// works because CopyOnWriteArrayList iterates over a snapshot.
					if (wrapper.equals(listener))
					{
						Log.debug2("DeviceStateTracker", "Removing listener " + listener + " for state " + listenerEntry.getKey());
						listenerList.remove(wrapper);
					}
				}
			}
		}
	}
	
	/**
	 * <p>Method to check whether the user Thread cached
	 * an exception from a previous call execution of 
	 * a StateListener notification.</p>
	 * 
	 * <p>If an AsynchronousUserException is identified, this is
	 * rethrown but only as far as the current call
	 * execution on the target Device.</p>
	 * 
	 * @see com.mc.api.device.Device.DevicePrivilegedAccess
	 * 
	 * @throws AsynchronousUserException if present
	 */
	final void checkForUserException()
			throws AsynchronousUserException
	{
		// The entry is removed before rethrowing, so each stashed exception is thrown once.
		AsynchronousUserException e = asyncException.get(Thread.currentThread());
		
		// Rethrow if stored for current Thread
		if (e != null)
		{
			// Clear the stored exception before rethrowing
			asyncException.remove(Thread.currentThread());
			throw e;
		}
	}
	
	/**
	 * <p>Method to stash an exception to be rethrown the next
	 * time that this Thread is active for this Device.</p>
	 * 
	 * @param e AsynchronousUserException to be rethrown in
	 * 			current thread, if it is active for this
	 * 			device again even if it is just to retrieve
	 * 			locks for this device <i>after</i> any nested
	 * 			call operations
	 */
	final void setUserException(AsynchronousUserException e)
	{
		// Only the latest exception per thread is kept; an earlier unreported one is replaced.
		asyncException.put(Thread.currentThread(), e);
	}
	
	/**
	 * <p>Factory method to instantiate the 
	 * DeviceStateTracker.AsynchronousStateHandler Thread
	 * for this tracker object as necessary.</p>
	 * 
	 * <p>If there is no handler or a previous handler has
	 * died off, a new Thread is instantiated; the handler
	 * Thread is then started if it is not already alive.</p>
	 * 
	 * @see com.mc.api.device.DeviceStateTracker.AsynchronousStateHandler
	 * 
	 * @return AsynchronousStateHandler instance
	 */
	final synchronized AsynchronousStateHandler handlerFactory()
	{
		// A terminated Thread cannot be restarted, so a dead handler is replaced with a new
		// instance. The method is synchronized so concurrent callers do not start two handlers.
		if (asyncStateHandler == null || !asyncStateHandler.isAlive())
			asyncStateHandler = new AsynchronousStateHandler(device);
		
		if (!asyncStateHandler.isAlive())
			asyncStateHandler.start();
		
		return asyncStateHandler;
	}
	
	/**
	 * <p>Method to notify the detector Thread associated
	 * with a given registered State on the associated Device.</p>
	 * 
	 * @param state State instance to signal as changed state
	 */
	final void notifyStateHandler(com.mc.api.state.State state)
	{
		if (asyncStateHandler != null)
			asyncStateHandler.notifyStateDetectorThread(state);
	}
	
	/**
	 * <p>Method to shut down the state tracker Thread
	 * for this Device instance &mdash; by interrupting
	 * it.</p>
	 */
	final void shutdown()
	{
		if (asyncStateHandler != null)
			asyncStateHandler.interrupt();
	}

	/**
	 * <p>Class to represent StateListener implementations
	 * as identified for a Device.</p>
	 * 
	 * <p>This wrapper records the Thread that this listener
	 * was registered on, in order that the same Thread
	 * will be notified if, when notifying the listener,
	 * an exception (i.e. AsynchronousUserException)
	 * occurs.</p>
	 * 
	 * <p>The Device is then notified, and on the next
	 * access to the Device by the user Thread the
	 * exception will be rethrown.</p>
	 * 
	 * @see com.mc.api.state.StateListener
	 * 
	 * @see com.mc.api.device.Device
	 * @see com.mc.api.device.DeviceStateTracker.AsynchronousStateHandler
	 * 
	 *
	 */
	private final class StateListenerWrapper
		implements StateListener
	{
		private final StateListener wrappedObject;
		private final Thread activeThread;
		
		private StateListenerWrapper(StateListener listener)
		{
			wrappedObject = listener;
			// This records the registering thread, which later receives any
			// AsynchronousUserException this listener throws.
			activeThread = Thread.currentThread();
		}
		
		private final Thread getActiveThread()
		{
			return activeThread;
		}
		
		public boolean equals(Object obj)
		{
			if (obj instanceof StateListenerWrapper)
			{
				// Two wrappers are equal only for the same listener instance registered from the
				// same thread.
				StateListenerWrapper wrapper = (StateListenerWrapper)obj;
				return (wrapper.wrappedObject == this.wrappedObject &&
						wrapper.activeThread == this.activeThread);
			}
			else if (obj instanceof StateListener)
			{
				StateListener listener = (StateListener)obj;
				return (listener == wrappedObject);
			}
			
			return super.equals(obj);
		}

		public void stateActive(Device device, com.mc.api.state.State changedState,
				Collection<com.mc.api.state.State> activeStates) throws Exception
		{
			wrappedObject.stateActive(device, changedState, activeStates);
		}

		public void stateInactive(Device device, com.mc.api.state.State changedState,
				Collection<com.mc.api.state.State> activeStates) throws Exception
		{
			wrappedObject.stateInactive(device, changedState, activeStates);
		}
	}
	
	/**
	 * <p>A class that extends Thread that manages the state
	 * of all the registered states and state listeners for
	 * a given Device.</p>
	 * 
	 * <p>Individual detector Thread instances identify whether 
	 * a given state is currently active and maintain a record of
	 * its last-known activation status, and a flag indicating
	 * whether the state has changed on the device since it was
	 * last reported.</p>
	 * 
	 * <p>The handler Thread is responsible for reporting
	 * reported state changes to the registered listeners,
	 * i.e. calling either the stateActive or stateInactive method
	 * as appropriate.</p>
	 * 
	 *
	 */
	private final class AsynchronousStateHandler
		extends Thread
	{
		/**
		 * <p>Minimum period, in milliseconds, of one iteration
		 * of the handler loop.</p>
		 */
		private static final int pollingInterval = 50;
		
		/**
		 * isChanged starts true so a new helper is reported on the handler's next pass.
		 */
		private final class StateDetectionHelper
		{
			private boolean matched = false;
			private boolean isChanged = true;
			
			private StateDetectionHelper(boolean matched)
			{
				this.matched = matched;
			}
		}
		
		/**
		 * <p>Map of device states to their last-known match
		 * status and whether that status has changed since
		 * it was last reported.</p>
		 */
		private final Map<com.mc.api.state.State, StateDetectionHelper> states =
				new HashMap<com.mc.api.state.State, StateDetectionHelper>();
		
		/**
		 * <p>Map of device states to their associated detector
		 * Thread instances.</p>
		 */
		private final Map<com.mc.api.state.State, Thread> stateDetectorThreads =
				new HashMap<com.mc.api.state.State, Thread>();
		
		/**
		 * <p>A Thread instance used to wake up the detector
		 * Thread currently registered for notification.</p>
		 */
		private final Thread notificationThread;
		
		/**
		 * <p>Detector Thread instance currently registered for
		 * notification by the notification Thread.&nbsp;
		 * If this is null, no detector Thread is waiting
		 * to be notified.</p>
		 */
		private Thread threadToNotify = null;
		
		/**
		 * <p>Reference to the current Script context,
		 * used to determine when the script is stopped.</p>
		 */
		private IScriptContext context = Script.getCurrentContext();
		
		/**
		 * Field initialisers run after the Thread super call and before this body. So context is
		 * the script context of the thread that creates the handler.
		 */
		private AsynchronousStateHandler(Device device)
		{
			super("StateTracker " + device);
			
			// Seeding happens only while the device is locked and the script is running. States
			// under progress start unmatched without being queried. Because isChanged starts true,
			// each seeded state is reported on the first pass, unmatched ones as stateInactive.
			if (device.isLocked() && !context.isStopped())
			{
				try
				{
					for (com.mc.api.state.State state : deviceAccess.getInterestedStates())
					{
						if (state.isUnderProgress())
							states.put(state, new StateDetectionHelper(false));
						else
							states.put(state, new StateDetectionHelper(deviceAccess.isCurrentState(state, false, false))); 
					}
				}
				catch (Exception e)
				{
					Log.error(e);
				}
			}
			
			// Initialise the notification thread
			notificationThread = new Thread("Notification Thread " + device)
			{
				public void run()
				{
					// Check that device is locked and script not stopped,
					// and also that data access is still alive
					while (device.isLocked() && !context.isStopped() &&
							GlobalContext.getGlobalContext().isDataAccessAlive())
					{
						// Here this is notificationThread, matching the monitor in
						// notifyStateDetectorThread. threadToNotify is never cleared, so the last
						// target is also woken on every one-second timeout.
						synchronized (this)
						{
							if (threadToNotify != null)
							{
								synchronized (threadToNotify)
								{
									threadToNotify.notify();
								}
							}
							
							try
							{
								// The one-second bound also limits how long it takes to notice the
								// device unlocking or the script stopping.
								this.wait(1000);
							}
							catch (InterruptedException e)
							{
								return;
							} 
						}
					}
				}
			};
		}
		
		// Perform handler service
		public void run() 
		{
			// loopTime - start time of the current iteration, used to
			// poll states at most once per polling interval
			long loopTime = 0;
			
			// Start the thread used to wake up detector threads
			notificationThread.start();
			
			Map<com.mc.api.state.State, List<StateListenerWrapper>> newListeners =
					new HashMap<com.mc.api.state.State, List<StateListenerWrapper>>();
			
			// Reused each pass: the list is built from the last detected matched flags before any
			// reporting, so listeners get a consistent snapshot.
			List<com.mc.api.state.State> currentStates =
					new LinkedList<com.mc.api.state.State>();
			
			// Check that device is locked and script not stopped,
			// and also that data access is still alive
			while (device.isLocked() && !context.isStopped() &&
					GlobalContext.getGlobalContext().isDataAccessAlive())
			{
				// Example: loopTime 1000 and detection ending at 1030 gives a 20 ms wait; ending
				// at 1060 gives -10, so there is no wait. The wait releases the monitor so
				// registration and detection can enter and notify.
				loopTime = System.currentTimeMillis();
				
				try
				{
					// We have to check for new listeners as well as changes of state
					synchronized (this)
					{
						// Generate a list of current matched states
						for (Map.Entry<com.mc.api.state.State, StateDetectionHelper> entry : states.entrySet())
						{
							if (entry.getValue().matched)
								currentStates.add(entry.getKey());
						}
						
						// A changed state notifies every registered listener, including newly
						// queued ones, since they are already in stateListeners. The continue
						// skips their separate alert so they are not notified twice.
						for (Map.Entry<com.mc.api.state.State, StateDetectionHelper> entry : states.entrySet())
						{
							com.mc.api.state.State state = entry.getKey();
							
							// Get result of last detection of status of state on device and see if it has
							// changed since then - note that this will also be triggered in the
							// case of a new State/listener registration as the isChanged var will
							// only be reset below
							StateDetectionHelper helper = entry.getValue();
							
							if (helper.isChanged)
							{
								// Notify listeners of the state change
								handleStateChange(state, helper.matched, currentStates);
								
								// If we notified listeners of state change we do not need to do anything
								// else
								helper.isChanged = false;
								continue;
							}
							// If this is a newly registered state, we have to notify listeners
							else if (newListeners.containsKey(state))
							{
								// Queued listeners are told the state is active regardless of
								// helper.matched, because they were queued only when the state
								// held at registration.
								for (StateListenerWrapper listener : newListeners.get(state))
									alertListener(listener, true, state, currentStates);
							}
						}
						
						// Re-initialise our list of states for the new iteration
						currentStates.clear();
						
						// Now reset the new listener pool
						newListeners.clear();
						// Pending listeners move into the local map under the same monitor that
						// registerStateListener uses. They are alerted on the next pass, after
						// currentStates has been rebuilt.
						newListeners.putAll(DeviceStateTracker.this.newListeners);
						DeviceStateTracker.this.newListeners.clear();
						
						// Now look for states (if necessary)
						boolean pollImmediately = detectStates();
						
						// We either have to wait
						// for the prescribed time before we continue checking or until
						// notified from a relevant activity on the device
						long waitTime = ((loopTime + pollingInterval) - System.currentTimeMillis());
						
						// Check for too little time remaining for quick wait
						if (waitTime > 0 && !pollImmediately)
							this.wait(waitTime);
					}
				}
				catch (InterruptedException e)
				{
					// The interrupt flag is restored before leaving the loop.
					Thread.currentThread().interrupt();
					break;
				}
				catch (ScriptReturn e)
				{
					break;
				}
				catch (Throwable t)
				{
					// Any other failure ends the handler. handlerFactory creates a fresh one on
					// its next call because this thread is no longer alive.
					Log.error("Exception in state tracker thread", t);
					break;
				}
			}
			
			Log.debug2("StateDetector", this.getName() + " exiting...");
			// With the field cleared, notifyStateHandler and isStateTrackerThread behave as if no
			// handler exists.
			asyncStateHandler = null;
		}
		
		/**
		 * This is already called with the handler's monitor held from run(); the reentrant lock
		 * just makes the guard explicit.
		 */
		private final synchronized boolean detectStates()
			throws InterruptedException
		{
			boolean stateChanged = false;
			
			// Check interested states
			try
			{
				// Retrieve states that are currently of interest
				Collection<com.mc.api.state.State> interestedStates = deviceAccess.getInterestedStates();
				
				// Start polling threads for all interested states
				for (com.mc.api.state.State state : interestedStates)
				{
					// A StateInterpreter maps to the handler thread itself, which is alive, so
					// from the second pass on it takes this branch. On the pass that registers it,
					// it is not evaluated yet.
					if (stateDetectorThreads.containsKey(state) && stateDetectorThreads.get(state).isAlive())
					{
						// Skip states that are no longer of interest
						if (!deviceAccess.getInterestedStates().contains(state))
							continue;
						
						// Handle states differently if we have a dedicated polling thread for them
						if (stateDetectorThreads.get(state) == this)
						{
							// State interpreters are evaluated on this thread
							StateDetectionHelper result = lookForState(state);
							// This stays true once any interpreter reports a change, so run()
							// skips its wait and reports at once.
							stateChanged = stateChanged || result.isChanged;
						}
						else
						{
							// Other detectors are woken through the notification thread, so the
							// handler never takes a detector's monitor.
							notifyStateDetectorThread(state);
						}
					}
					else
					{
						// Privileged access is requested only when stateAccess has no entry, so
						// restarting a dead detector does not request it again.
						if (!stateAccess.containsKey(state))
							state.requestPrivilegedAccess(device);
						
						Thread detectorThread = null;
						
						// Retrieve thread for a state detector
						if (state instanceof StateInterpreter)
						{
							// An interpreter is evaluated on the handler thread, so no thread is
							// started for it.
							detectorThread = this;
						}
						else
						{
							detectorThread = new Thread("StateDetector " + state + " on " + device)
							{
								public void run()
								{
									StateDetectionHelper helper = null;
									
									do
									{
										try
										{
											helper = lookForState(state);
											
											synchronized (this)
											{
												// The detector sleeps in one-second slices until the
												// handler has reported and cleared isChanged. This
												// stops it re-evaluating, and so overwriting an
												// unreported result. Wake-ups from the notification
												// thread end a slice early.
												do
												{
													wait(1000);
												}
												while (helper.isChanged);
											}
										}
										catch (InterruptedException e)
										{
											Thread.currentThread().interrupt();
											break;
										}
										catch (ScriptReturn e)
										{
											break;
										}
										catch (Throwable t)
										{
											Log.error("Exception in state tracker thread", t);
											break;
										}
									}
									// Check that device is locked and script not stopped
									while (device.isLocked() && !context.isStopped() && 
											deviceAccess.getInterestedStates().contains(state));
									
									Log.debug2("StateDetector", this.getName() + " exiting...");
									
									// Remove from map
									if (stateDetectorThreads.containsKey(state) &&
											stateDetectorThreads.get(state) == this)
										stateDetectorThreads.remove(state);
								}
							};
						}
						
						// This replaces any entry for a detector that has died.
						stateDetectorThreads.put(state, detectorThread);
	
						if (detectorThread != this)
							detectorThread.start();
					}
				}
				
				// Now stop detectors for states no longer of interest
				Set<com.mc.api.state.State> deadThreads = new HashSet<com.mc.api.state.State>(stateDetectorThreads.keySet());
				for (com.mc.api.state.State state : deadThreads)
				{
					// This compares against the snapshot taken at the start of the pass. The
					// handler's own entry is never interrupted. Removing the helper from states
					// stops further reports for the state.
					if (!interestedStates.contains(state))
					{
						Thread detectorThread = stateDetectorThreads.get(state);
						if (detectorThread != null && detectorThread != Thread.currentThread())
							detectorThread.interrupt();
						states.remove(state);
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt is rethrown so run() exits. Other exceptions are logged, and the
				// pass returns whatever it collected.
				throw e;
			}
			catch (Exception e)
			{
				Log.error(e);
			}
			
			return stateChanged;
		}
		
		private final StateDetectionHelper lookForState(com.mc.api.state.State state)
			throws InterruptedException
		{
			StateDetectionHelper helper = states.get(state);
			
			// With no helper yet, isChanged defaults to true and matched to false. So the first
			// evaluation of a state always creates a helper and is always reported.
			boolean isChanged = true;
			boolean matched = false;
			
			if (helper != null)
			{
				isChanged = helper.isChanged;
				matched = helper.matched;
			}
			
			// Check state - do not request privileged access if
			// this state is under progress
			if (stateAccess.containsKey(state) && !state.isUnderProgress())
			{
				// Remember the current context classloader
				ClassLoader oldLoader = getContextClassLoader();
				
				try
				{
					// Use the classloader of the state's class while
					// the state is evaluated
					setContextClassLoader(state.getClass().getClassLoader());
					
					// Retrieve the associated privileged state access
					WeakReference<StatePrivilegedAccessBase<?>> access = stateAccess.get(state);
					
					// A missing access entry counts as not matched rather than being an error.
					boolean matchedNow = (access != null && access.get().getIsCurrentState(device, false, false, false));
					
					isChanged = isChanged || (matched != matchedNow);
					matched = matchedNow;
				}
				catch (AsynchronousUserException e)
				{
					// Evaluation failures are logged and the previous values are kept.
					Log.error(e);
				}
				catch (DeviceExecutionException e)
				{
					Log.error(e);
				}
				finally
				{
					// Reset classloader to original
					setContextClassLoader(oldLoader);
				}
			}
			
			// isChanged stays set until the handler clears it after reporting. A change that flips
			// back before being reported is still reported once, with the latest matched value.
			if (isChanged)
			{
				// This locks the monitor the handler loop holds while it reads helpers, so a
				// detector thread blocks here until the handler is waiting. The notify wakes the
				// handler's wait so the change is reported without waiting out the polling
				// interval.
				synchronized (this)
				{
					if (helper == null)
					{
						helper = new StateDetectionHelper(matched);
						states.put(state, helper);
					}
					
					helper.isChanged = isChanged;
					helper.matched = matched;
					
					this.notify();
				}
			}
			
			return helper;
		}
		
		private final void notifyStateDetectorThread(com.mc.api.state.State state)
		{
			Thread detectorThread = stateDetectorThreads.get(state);

            if (detectorThread != null) 
            {
                synchronized (notificationThread) 
                {
                	// Only one target is pending at a time; a second call before the notification
                	// thread runs replaces the first. Detector waits still time out after one
                	// second.
                	threadToNotify = detectorThread;
                    notificationThread.notify();
                }
            }
		}
		
		private final void handleStateChange(com.mc.api.state.State state,
				boolean stateActive, Collection<com.mc.api.state.State> currentStates)
		{
			// Outside a locked device or running script, nothing is sent. The caller still clears
			// isChanged, so that change is not reported later.
			if (device.isLocked() && !context.isStopped())
			{
				// Global listeners are added for every state except GlobalState.instance itself,
				// whose own list is already added above.
				Collection<StateListenerWrapper> interestedListeners =
						new HashSet<StateListenerWrapper>();
				
				// Check for directly relevant listeners
				if (stateListeners.get(state) != null)
					interestedListeners.addAll(stateListeners.get(state));
				
				// Also check for global listeners
				if (!state.equals(GlobalState.instance) && stateListeners.get(GlobalState.instance) != null)
					interestedListeners.addAll(stateListeners.get(GlobalState.instance));
				
				Iterator<StateListenerWrapper> iter = interestedListeners.iterator();
				
				while (iter.hasNext())
				{
					StateListenerWrapper listener = iter.next();
					alertListener(listener, stateActive, state, currentStates);
				}
			}
		}
		
		private final void alertListener(StateListenerWrapper listener, boolean stateActive,
				com.mc.api.state.State state, Collection<com.mc.api.state.State> currentStates)
		{
			try
			{
				if (stateActive)
					listener.stateActive(device, state, currentStates);
				else
					listener.stateInactive(device, state, currentStates);
			}
			catch (AsynchronousUserException e)
			{
				// The exception is kept for the thread that registered the listener and rethrown
				// on that thread's next device access. Other exceptions are only logged, so one
				// listener cannot stop the rest.
				asyncException.put(listener.getActiveThread(), e);
				deviceAccess.notifyControl();
			}
			catch (Exception e)
			{
				Log.error(e);
			}
		}
	}
}
