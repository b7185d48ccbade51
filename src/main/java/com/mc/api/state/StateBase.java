package com.mc.api.state;

import com.mc.api.action.Action;
import com.mc.api.common.IScriptingJavaObjectBase;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.common.ReturnCodeBase;
import com.mc.api.common.ScriptingObjectBase;
import com.mc.api.device.Device;
import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.project.Project;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.MAMErrorList;
import com.mc.api.script.Script;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.api.script.ScriptParameter;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.StopInformer;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.state.exception.NoSuchStateException;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.state.helper.StateHelper;
import com.mc.api.util.HashList;
import com.mc.api.util.ThreadWrapper;
import com.mc.common.Log;
import com.mc.common.util.CommonUtils;
import com.mc.script.commands.element.ElementHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base for states that are tracked by name in StateManager and checked on devices. Device handles
 * are granted through grantPrivilegedAccess and kept one per device. Equality and ordering use
 * getID(), which defaults to the class name.
 */
abstract class StateBase extends ScriptingObjectBase implements IScriptingJavaObjectBase, Comparable<StateBase>, PrivilegedAccess.PrivilegedAccessor<Device>, PrivilegedAccess<State> {

    public static final long DEFAULT_TIMEOUT = 5000;
    private static final boolean debugExecution = true;
    /**
     * Interval between consecutive isCurrentState() checks on the same device
     */
    private static final long POLL_INTERVAL = 250;
    
    static IScriptContext getScriptContext() {
        return Script.getCurrentContext();
    }
    /**
     * Synchronized on the class, so concurrent lookups of a path are serialized before reaching
     * the factory.
     */
    public static synchronized State get(String statePath) {
        return StateManager.factory().factory(statePath);
    }
    public static synchronized Collection<State> getAll() {
        return StateManager.factory().getAll();
    }
    /**
     * Blocks until the current script context hands back control, then returns the name unchanged.
     * A user exception is only logged, and an interrupt only restores the flag, so the name is
     * returned in every case.
     */
    static final String waitForScript(String name) {
        IScriptContext currentContext = getScriptContext();
        if (currentContext != null) {
            try {
                currentContext.waitForControl(true, false);
            } catch (AsynchronousUserException e) {
                Log.error(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return name;
    }

    private final Project project;
    private final StatePrivilegedAccessBase<?> privilegedAccess = createPrivilegedAccess();
    /**
     * Stores device access objects which represent "handles" to underlying concrete Device objects that we have been granted access to.
     */
    final ConcurrentMap<Device, Device.DevicePrivilegedAccess> deviceAccess = new ConcurrentHashMap<>();

    /**
     * Order matters: the project is initialized before this state is tracked. A DynamicState
     * replaces any state already tracked under the same name. A StateDetector skips global
     * tracking when the name is already taken, so detectors of one class can exist for several
     * devices; each one is tracked per device in its own constructor.
     */
    StateBase(String name) {
        project = findProject();
        if (project != null) project.initialize();
        if (name == null) name = getClass().getName();
        if (this instanceof DynamicState && StateManager.factory().get(name) != null) {
            StateManager.factory().get(name).untrackInternal();
        }
        if (!(this instanceof StateDetector && StateManager.factory().get(name) != null)) {
            trackInternal(name);
        }
    }
    StatePrivilegedAccessBase<?> createPrivilegedAccess() {
        return new StatePrivilegedAccess((State)this);
    }
    /**
     * Fails if another state is already tracked under this name.
     */
    final void trackInternal(String name) {
        if (!StateManager.factory().track(name, (State)this)){
            throw new IllegalStateException("An instance of " + name + " (" + this + ") already exists");
        }
    }
    /**
     * Interest is withdrawn on every device this state holds a handle for before it is untracked.
     * A failing device is logged and does not stop the others.
     */
    final boolean untrackInternal() {
        for (Device.DevicePrivilegedAccess device : deviceAccess.values()) {
            try {
                device.unregisterInterest((State) this);
            } catch (DeviceExecutionException e) {
                Log.error(e);
            }
        }
        return StateManager.factory().untrack(this);
    }

    /**
     * The default behavior simply looks up this class in {@link Project} and returns the enclosing Project object, if any.
     * 
     * @return Project containing this State
     */
    protected Project findProject() {
        return Project.get(getClass());
    }
    /**
     * The deviceAccess lookup relies on the access request having stored this device's handle
     * through grantPrivilegedAccess. Callers must handle a null step, which is returned only if
     * throwCause returns normally.
     */
    final DeviceControlCallback.StepDescriptor reportStepStart(Device device) throws InterruptedException, AsynchronousUserException {
        device.requestPrivilegedAccess(this);
        Device.DevicePrivilegedAccess access = deviceAccess.get(device);
        try {
            return access.reportStepStart(getScriptContext());
        } catch (DeviceExecutionException e) {
            e.throwCause();
            return null;
        }
    }
    /**
     * The step is always reported as SUCCESS. Control is given back only when the caller did not
     * hold it before the step started, so nested calls do not release a caller's control.
     */
    final void reportStepEnd(Device device, DeviceControlCallback.StepDescriptor step, boolean hadControl) throws AsynchronousUserException {
        try {
            device.requestPrivilegedAccess(this);
            Device.DevicePrivilegedAccess access = deviceAccess.get(device);
            access.reportStepEnd(step, ReturnCodeBase.SUCCESS,step.getScriptContext());
        } catch (DeviceExecutionException e) {
            try {
                // An interrupt raised while rethrowing cannot leave this method, so only the
                // thread's interrupt flag is restored.
                e.throwCause();
            } catch (InterruptedException ex) {
                // restore status
                Thread.currentThread().interrupt();
            }
        } finally {
            if (!hadControl) {
                relinquishControl(device);
            }
        }
    }
    final void waitForControl(Device device, DeviceControlCallback callback, boolean doPause) throws InterruptedException, AsynchronousUserException {
        device.requestPrivilegedAccess(StateBase.this);
        Device.DevicePrivilegedAccess access = deviceAccess.get(device);
        try {
            access.waitForControl(callback, doPause, true);
        } catch (DeviceExecutionException e) {
            e.throwCause();
        }
    }
    /**
     * A null device counts as not controlled, so callers can pass it without a check.
     */
    final boolean hasControl(Device device) {
        if (device == null) {
            return false;
        }
        device.requestPrivilegedAccess(this);
        Device.DevicePrivilegedAccess access = deviceAccess.get(device);
        return access.hasControl();
    }
    final void relinquishControl(Device device) {
        device.requestPrivilegedAccess(this);
        Device.DevicePrivilegedAccess access = deviceAccess.get(device);
        access.relinquishControl(true);
    }
    /**
     * Checks once whether the given state is active on the device.
     * Uses StepDescriptors when pausing.
     * User exceptions are thrown or stored on the device access, depending on throwUserExceptions.
     */
    final boolean isCurrentState(Device device, State state, boolean throwUserExceptions, boolean doPause) throws AsynchronousUserException, InterruptedException {
        // Control is sampled before it is taken, so the finally block releases only control
        // acquired here.
        boolean myEffectiveControl = hasControl(device);
        DeviceControlCallback.StepDescriptor step = null;
        boolean stateActive = false;
        try {
            if(doPause) {
                step = reportStepStart(device);
            } else {
                waitForControl(device, getScriptContext(), doPause);
            }
            // The flag is set only around the check and is always cleared in the finally block.
            state.setisUnderProgress(true);
            stateActive = state.isCurrentState(device, null);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            AsynchronousUserException userException = new AsynchronousUserException(getScriptContext(), e);
            if (throwUserExceptions) {
                throw userException;
            } else {
                deviceAccess.get(device).setUserException(userException);
            }
        } finally {
            if (step != null) {
                reportStepEnd(device, step, myEffectiveControl);
            } else if (!myEffectiveControl){
                relinquishControl(device);
            }
            state.setisUnderProgress(false);
        }
        return stateActive;
    }
    /**
     * Watch a State.
     * Uses StepDescriptors.
     * Throws user exceptions immediately
     */
    State waitForInternal(Device device, boolean doPause) throws InterruptedException, AsynchronousUserException, DeviceExecutionException {
        boolean throwUserExceptions = true;
        // This may be a different instance already registered for this device under the same name.
        State state = get(device);
        Log.debug2("StateBase", "Waiting for state " + state);
        boolean myEffectiveControl = hasControl(device);
        DeviceControlCallback.StepDescriptor step = null;

        try {
            if(doPause) {
                step = reportStepStart(device);
            } else {
                waitForControl(device, getScriptContext(), doPause);
            }
            // Register interest in this state on the device before polling it.

            Device.DevicePrivilegedAccess access = deviceAccess.get(device);
            // Interest is registered before polling, so the device is watching the state from the
            // first check onward.
            access.registerInterest(state);

            boolean stateFound = false;
            while (!stateFound) {
                // Exceptions are thrown here rather than stored, so a failing check ends the wait.
                stateFound = isCurrentState(device, state, throwUserExceptions, doPause);
                // Take control of the device again after each check.
                waitForControl(device, getScriptContext(), doPause);

                if (stateFound) { // if the state is actually found no need to wait
                    break;
                }
                // Pause before polling again
                Thread.sleep(POLL_INTERVAL);
            }
            if (stateFound) {
                Log.debug2("StateBase", "Awaited state " + state + " found on device " + device);
            } else {
                Log.error("StateBase", "Awaited state " + state + " not found on device " + device + ". Wait interrupted");
            }
            return state;
        } finally {
            // If we got an exception make sure we end the step and free the control.
            if (step != null) {
                reportStepEnd(device, step, myEffectiveControl);
            } else if (!myEffectiveControl) {
                relinquishControl(device);
            }
        }
    }

    /**
     * Watch a State, waiting on a separate thread for at most the given timeout.
     * Throws user exceptions immediately
     */
    State waitForInternal(final Device device, long timeout, boolean doPause, StopInformer si) throws InterruptedException, AsynchronousUserException,
            StateNotFoundException, DeviceExecutionException {
        State state = get(device);
        if (timeout <= 0) {
            // no timer specified
            return waitForInternal(device, doPause);
        }
        boolean myEffectiveControl = hasControl(device);
        // take control before making the waiting thread: it inherits the control
        waitForControl(device, getScriptContext(), false);
        ThreadWrapper waitThread = new ThreadWrapper("Waiting for " + this + " on device " + device) {
            @Override
            public void run() {
                try {
                    // An interrupt or a DeviceExecutionException leaves returnValue null, so the
                    // caller reports it as a timeout.
                    returnValue = waitForInternal(device, doPause);
                    scriptReturn = new ScriptReturn(getScriptContext(), ScriptReturn.SUCCESS);
                } catch (AsynchronousUserException e) {
                    Log.debug2("StateBase", "User exception " + e + " while waiting for " + StateBase.this);
                    if (CommonUtils.isMAMMode()) {
                        scriptReturn = new ScriptReturn(e.getScriptContext(), e, MAMErrorList.ASYNCHRONOUS_USER);
                    } else {
                        scriptReturn = new ScriptReturn(e.getScriptContext(), e);
                    }
                } catch (DeviceExecutionException e) {
                    Log.error("Unable to start watching state " + this + " on device " + device, e);
                } catch (InterruptedException e) {
                    Log.debug2("StateBase", "Interrupted waiting for " + StateBase.this);
                } catch (ScriptReturn e) {
                    Log.debug2("StateBase", "Throwing immediate result " + e + " while waiting for " + StateBase.this);
                    // We may have received an early result in either the device call of the waitFor call
                    scriptReturn = e;
                }
            }
        };
        try {
            waitThread.start();
            // After the timeout the thread is interrupted and joined again, so its result fields
            // are final before they are read.
            waitThread.join(timeout);
            if (waitThread.isAlive()) {
                waitThread.interrupt();
                waitThread.join();
            }
            // Control is taken again because the waiting thread may have released it.
            waitForControl(device, getScriptContext(), false);
            // thread either joined within timeout or was interrupted
            // in any case, the return value is null if timeout expired
            ScriptReturn r = waitThread.getReturn();
            Exception e = r != null ? r.getScriptException() : null;
            // The thread's user exception is rethrown before any other non-success result.
            if (e != null && e instanceof AsynchronousUserException) {
                throw (AsynchronousUserException) e;
            }
            if (r != null && r.getReturnCode().value() != ReturnCodeBase.SUCCESS) {
                throw r;
            }
            if (waitThread.getReturnValue() == null) { // A null return value means "Timeout waiting for state"
                throw new StateNotFoundException(getScriptContext(), state);
            }
            return (State) waitThread.getReturnValue();
        } finally {
            if (!myEffectiveControl) {
                relinquishControl(device);
            }
        }
    }
    /**
     * List all the possible actions from the current state
     */
    private final List<Action> listActions(Device device, State state, boolean throwUserExceptions) throws AsynchronousUserException {
        List<Action> myActions = new HashList<>();
        try {
            for (Action action : Action.getAll()) {
                // return all the actions that starts from this state
                if (this.equals(action.getStartState())) {
                    myActions.add(action);
                }
            }
        } catch (Exception e) {
            AsynchronousUserException userException = new AsynchronousUserException(getScriptContext(), e);
            if (throwUserExceptions) {
                throw userException;
            } else {
                deviceAccess.get(device).setUserException(userException);
            }
        }
        return myActions;
    }

    /**
     * The check and the registration are atomic under the factory lock. The first instance
     * registered for a (name, device) pair wins and is returned to every later caller.
     */
    protected final State get(Device d) {
        StateManager factory = StateManager.factory();
        synchronized (factory) {
            String name = getName();
            if (factory.get(name, d) != null) {
                return factory.get(name, d);
            }
            State key = (State) this;
            factory.track(name, d, key);
            return key;
        }
    }

    /**
     * The method called from ScriptInterpreter, to wait till the expected state is reached within a state loop or statement.
     * 
     * @param helper the StateHelper
     * @param si stop informer passed on to the timed wait
     * @return the current state (this state) once reached.
     * @throws InterruptedException
     * @throws AsynchronousUserException
     * @throws StateNotFoundException if the State is not reached in the defined timeout period
     * @throws DeviceExecutionException
     */
    protected State waitFor(StateHelper helper, StopInformer si) throws InterruptedException, AsynchronousUserException, StateNotFoundException, DeviceExecutionException {
        Device d = helper.getDevice();
        IScriptContext scriptContext = getScriptContext();
        // Helper parameters are merged into the script context before any device work.
        scriptContext.putAll(helper.getParameters());
        DeviceControlCallback callback = helper.getDeviceControlHelper();
        // Starts as true, so without a callback this method never releases control.
        boolean hadControl = true;
        try {
            // Take control of the device through the helper's callback, if any.
            if (callback != null) {
                hadControl = hasControl(d);
                waitForControl(d, callback, false);
            }
            // If this is a timed wait (not forever)
            if (helper.getTimeout() > 0) {
                // Timed and untimed waits both go through the pausing (doPause = true) path.
                return waitFor(d, helper.getTimeout(), si);
            } else {
                return waitFor(d);
            }
        } finally {
            if (!hadControl) {
                relinquishControl(d);
            }
        }
    }
    final State waitFor(Device device, long timeout, boolean doPause, StopInformer si) throws InterruptedException, AsynchronousUserException,
            StateNotFoundException, DeviceExecutionException {
        return waitForInternal(device, timeout, doPause, si);
    }
    final boolean getIsCurrentState(Device device, boolean registerInterest, boolean throwUserExceptions, boolean doPause) throws AsynchronousUserException,
            InterruptedException, DeviceExecutionException {
        device.requestPrivilegedAccess(this);
        State state = get(device);
        // If the state has an object helper, ask the interpreter helper whether the object state is found.
        // Otherwise use isCurrentState()
        ElementHelper helper = null;
        // A failing helper lookup is ignored and falls back to the polling check below.
        try {
            helper = state.getHelper(device, true);
        } catch (Exception e1) {
        }

        ScriptInterpreterHelper interpreterHelper = new ScriptInterpreterHelper();
        if (helper != null && interpreterHelper.isObjectHelper(helper)) {
            // The object-helper path skips interest registration and isCurrentState. Any non-null
            // result counts as found.
            return null != interpreterHelper.isObjectStateFound(deviceAccess.get(device).getDeviceInterface().getDeviceIF(), device, helper, 30L);
        } else {
            if (registerInterest) {
                deviceAccess.get(device).registerInterest(state);
            }
            return isCurrentState(device, state, throwUserExceptions, doPause);
        }
    }

    @Override
    public final void grantPrivilegedAccess(PrivilegedAccess<Device> access) {
        // Handles of other types are ignored, and putIfAbsent keeps the first handle granted for a
        // device.
        if (access != null && access instanceof Device.DevicePrivilegedAccess) {
            Device.DevicePrivilegedAccess deviceAccess = (Device.DevicePrivilegedAccess) access;
            this.deviceAccess.putIfAbsent(deviceAccess.getWrappedObject(), deviceAccess);
        }
    }
    @Override
    public final void requestPrivilegedAccess(PrivilegedAccess.PrivilegedAccessor accessor) {
        privilegedAccess.requestPrivilegedAccess(accessor);
    }
    @Override
    public final State getWrappedObject() {
        return (State) this;
    }
    /**
     * This method is used to wait for specific state.
     * 
     * @param device - Device to detect the state on.
     * @return The state we were waiting for.
     * @throws InterruptedException
     * @throws AsynchronousUserException
     * @throws DeviceExecutionException
     */
    public final State waitFor(Device device) throws InterruptedException, AsynchronousUserException, DeviceExecutionException {
        return waitForInternal(device, true);
    }

    /**
     * This method is used to wait for specific state.
     * 
     * @param device - Device to detect the state on
     * @param timeout - Time to wait for the Device to get in the current state. After timeout value the API will be timed out.
     * @param si stop informer
     * @return The state we were waiting for.
     * @throws InterruptedException
     * @throws AsynchronousUserException
     * @throws StateNotFoundException if timed out
     * @throws DeviceExecutionException
     */
    public final State waitFor(Device device, long timeout, StopInformer si) throws InterruptedException, AsynchronousUserException, StateNotFoundException, DeviceExecutionException {
        return waitForInternal(device, timeout, true, si);
    }

    /**
     * List all the possible actions from the current state
     * @throws AsynchronousUserException 
     */
    public final List<Action> getActions(Device device) throws AsynchronousUserException {
        boolean hadControl = false;
        DeviceControlCallback.StepDescriptor step = null;
        // If interrupted before the step starts, the flag is restored and an empty list is
        // returned, with no step to end.
        try {
            hadControl = hasControl(device);
            step = reportStepStart(device);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ArrayList<>();
        }
        try {
            State state = get(device);
            List<Action> actions = listActions(device, state, true);
            return actions;
        } catch (NoSuchStateException e) {
            Log.error(e);
            return new ArrayList<>();
        } finally {
            if (step != null) {
                reportStepEnd(device, step, hadControl);
            } else if (!hadControl) {
                relinquishControl(device);
            }
        }
    }

    public final boolean getIsCurrentState(Device device) throws InterruptedException, AsynchronousUserException, DeviceExecutionException {
        boolean hadControl = hasControl(device);
        // Runs inside a pausing step, registers interest and throws user exceptions.
        DeviceControlCallback.StepDescriptor step = reportStepStart(device);
        try {
            return getIsCurrentState(device, true, true, true);
        } finally {
            if (step != null) {
                reportStepEnd(device, step, hadControl);
            } else if (!hadControl) {
                relinquishControl(device);
            }
        }
    }

    @Override
    public Collection<ScriptParameter<?>> getExpectedParameters() {
        return Collections.emptySet();
    }

    /**
     * Starts this state watching a device
     * 
     *
     * @param device to start watching the state on. Must not be null.
     *
     * @throws DeviceExecutionException
     */
    protected abstract void startWatching(Device device) throws DeviceExecutionException;
    /**
     * Stops watching this state against a device
     * 
     *
     * @param device to stop watching the state on. Must not be null.
     *
     * @throws DeviceExecutionException
     */
    protected abstract void stopWatching(Device device) throws DeviceExecutionException;
    /*
     * @see com.mc.api.common.IScriptingJavaObjectBase#getProject()
     */
    @Override
    public final Project getProject() {
        return project;
    }
    @Override
    public String getName() {
        return getClass().getName();
    }
    @Override
    public final String getID() {
        return getName();
    }
    public final String getDisplayName() {
        return getID();
    }
    @Override
    public String toString() {
        return getDisplayName();
    }
    @Override
    public boolean equals(Object object) {
        if (object instanceof StateBase) {
            return equals((StateBase) object);
        } else {
            return false;
        }
    }
    /**
     * Two states are equal when they have the same ID.
     */
    public final boolean equals(StateBase state) {
        if (state == null) {
            return false;
        } else {
            return getID().equals(state.getID());
        }
    }
    @Override
    public final int compareTo(StateBase state) {
        if (state == null) {
            return -1;
        } else {
            return getID().compareTo(state.getID());
        }
    }
}
