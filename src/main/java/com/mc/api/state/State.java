/*
 * Named base state on top of StateBase. It keeps its own name apart from the name passed to the
 * superclass, and it forwards startWatching and stopWatching to the device's StateDetector
 * implementation. It also holds an in-progress flag. Subclasses decide through isCurrentState
 * whether the state is current for a device and context.
 */
package com.mc.api.state;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.StopInformer;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.state.helper.StateHelper;
import com.mc.script.commands.element.ElementHelper;

/**
 * Base class for all states whether pre-compiled or interpreted through scripts.
 */
public abstract class State extends StateBase {

    private final String name;
    private boolean m_isUnderProgress;

    protected State() {
        this(null);
    }

    protected State(String name) {
        this(name, true);
    }

    private State(String name, boolean waitForScript) {
        // Both non-private constructors pass true, so the superclass always gets
        // waitForScript(name), while this class keeps the raw name.
        super(waitForScript ? waitForScript(name) : name);
        if (name != null) {
            this.name = name;
        } else {
            // With a null name, as from the no-argument constructor, the concrete class name is
            // used, so getName never returns null.
            this.name = getClass().getName();
        }
        setisUnderProgress(false);
    }

    @Override
    public final State waitFor(StateHelper helper, StopInformer si) throws InterruptedException, AsynchronousUserException, StateNotFoundException,
            DeviceExecutionException {
        // Final, so subclasses cannot change how waiting works; it only forwards to StateBase.
        return super.waitFor(helper, si);
    }

    @Override
    public String toString() {
        // Shows both names, since the superclass name comes from waitForScript and can differ from
        // this one.
        return name + "[" + super.getName() + "]";
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    protected void startWatching(Device device) throws DeviceExecutionException {
        // Only a StateDetector implementation watches; null or any other state makes this call do
        // nothing.
        State stateImpl = get(device);
        if (stateImpl instanceof StateDetector) {
            ((StateDetector) stateImpl).startWatching();
        }
    }

    @Override
    protected void stopWatching(Device device) throws DeviceExecutionException {
        State stateImpl = get(device);
        if (stateImpl instanceof StateDetector) {
            ((StateDetector) stateImpl).stopWatching();
        }
    }

    protected abstract boolean isCurrentState(Device device, IStateContext context) throws Exception;

    public void setisUnderProgress(boolean m_isUnderProgress) {
        this.m_isUnderProgress = m_isUnderProgress;
    }

    public boolean isUnderProgress() {
        return m_isUnderProgress;
    }

    public ElementHelper getHelper(final Device device, boolean suppressErrors) throws Exception {
        return null;
    }
}
