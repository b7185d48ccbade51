package com.mc.api.state;

import com.mc.api.action.Action;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.StopInformer;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.state.exception.StateNotFoundException;

import java.util.List;

/**
 * A state bound to a single device.
 */
public abstract class StateDetector extends State {

    /**
     * The device this detector is bound to.
     */
    private final Device device;

    /**
     * The StateDetector class comment belongs here: a state bound to one device and tracked per
     * (name, device) pair. In the constructor, super(name) runs first and tracks the name globally
     * only if it is free. Per-device tracking uses getName(), not the name argument. A second
     * detector of the same name for the same device is rejected.
     */
    protected StateDetector(String name, Device device) {
        super(name);
        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null");
        } else {
            if (!StateManager.factory().track(getName(), device, this)) {
                throw new IllegalStateException("An instance of " + this + " for device " + device + " already exists");
            }
            this.device = device;
        }
    }

    /**
     * A null name falls back to the class name in StateBase.
     */
    protected StateDetector(Device device) {
        this(null, device);
    }

    /**
     * Lists the actions for the given device. For the bound device the subclass's own list is used.
     */
    protected final List<Action> listActions(Device device) throws AsynchronousUserException {
        // Other devices go through the inherited getActions, which runs a pausing step. The bound
        // device uses the subclass's own list.
        if (!this.device.equals(device)) {
            return super.getActions(device);
        } else {
            return listActions();
        }
    }

    /**
     * For the bound device, returns the subclass's own check. Otherwise the device's own state object is called. If that is the
     * same as this object, an infinite loop is created.
     */
    @Override
    protected final boolean isCurrentState(Device device, IStateContext context) throws Exception {
        if (!this.device.equals(device)) {
            // get(device) registers this object for the device when none is registered yet, which
            // is the case that loops.
            return get(device).isCurrentState(device, context);
        } else {
            return isCurrentState();
        }
    }

    /**
     * Wait for this state to occur on device this was instantiated for.
     * 
     * @return This state object.
     * @throws InterruptedException
     * @throws AsynchronousUserException
     * @throws DeviceExecutionException
     */
    public final State waitFor() throws InterruptedException, AsynchronousUserException, DeviceExecutionException {
        // Uses the pausing wait on the bound device with no timeout.
        return super.waitFor(device);
    }

    /**
     * Wait for this state to occur on device this was instantiated for, or fail with timeout.
     * 
     * @param timeout - the timeout after which the waiting will be terminated
     * @param si - stop informer
     * @return This state object if occurred.
     * @throws InterruptedException
     * @throws AsynchronousUserException
     * @throws StateNotFoundException if timed out
     * @throws DeviceExecutionException
     */
    public final State waitFor(long timeout, StopInformer si) throws InterruptedException, AsynchronousUserException, StateNotFoundException,
            DeviceExecutionException {
        return super.waitFor(device, timeout, si);
    }

    /**
     * Called when somebody wants to know the valid Actions we will execute from this state.
     * 
     * @return this States Actions
     * @throws AsynchronousUserException
     */
    public final List<Action> getActions() throws AsynchronousUserException {
        return super.getActions(device);
    }

    /**
     * Check if this state is the current one on the bound device
     * 
     * @return true, if the bound device's state matches this state, false otherwise
     * @throws AsynchronousUserException
     * @throws InterruptedException
     * @throws DeviceExecutionException
     */
    public final boolean getIsCurrentState() throws InterruptedException, AsynchronousUserException, DeviceExecutionException {
        return super.getIsCurrentState(device);
    }

    public final Device getDevice() {
        return device;
    }

    /**
     * Optional hooks that do nothing by default.
     */
    protected void startWatching() throws DeviceExecutionException {
    }

    protected void stopWatching() throws DeviceExecutionException {
    };

    /**
     * Consulted only for the bound device.
     */
    protected abstract List<Action> listActions();

    /**
     * Consulted only for the bound device. Exceptions here are wrapped as user exceptions by the
     * caller.
     */
    protected abstract boolean isCurrentState();
}
