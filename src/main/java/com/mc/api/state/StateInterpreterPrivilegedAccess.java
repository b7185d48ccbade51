/*
 * Gives privileged callers the package-private operations of a StateInterpreter: uploading and
 * clearing its watch, and reading the upload ID, current and last watch status and helper. Each
 * method forwards to the wrapped interpreter, which routes the call to its detector for the given
 * device.
 */
package com.mc.api.state;

import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.common.ensemble.WatchWrapper;
import com.mc.script.commands.element.ElementHelper;

/**
 * Privileged access for {@link StateInterpreter}.
 */
public final class StateInterpreterPrivilegedAccess 
        extends StatePrivilegedAccessBase<StateInterpreter> {
    private final StateInterpreter wrappedObject;
    
    StateInterpreterPrivilegedAccess(StateInterpreter wrappedObject) {
        super(wrappedObject);
        this.wrappedObject = wrappedObject;
    }

    @Override
    public final StateInterpreter getWrappedObject() {
        return wrappedObject;
    }
    
    @Override
    public final void requestPrivilegedAccess(PrivilegedAccess.PrivilegedAccessor<StateInterpreter> accessor) {
        // ScriptInterpreterHelper accessors are granted access here directly; any other accessor
        // goes through the base class rule.
        if (accessor instanceof ScriptInterpreterHelper)
            accessor.grantPrivilegedAccess(this);
        else
            super.requestPrivilegedAccess(accessor);
    }
    
    public final void uploadState(Device device, ElementHelper helper, boolean enable) {
        // Passes addReference true, so the detector's reference count rises even when no new
        // upload is needed; pair each call with clearState, which removes the watch only once the
        // count drops to zero.
        wrappedObject.uploadState(device, helper, enable, true);
    }

    @Override
    public void clearState(Device device) {
        wrappedObject.clearState(device);
    }

    public final int getUploadID(Device device) {
        return wrappedObject.getUploadID(device);
    }    

    /**
     * Null until a watch match message arrives after enabling, and reset to null when watching
     * stops.
     */
    public final WatchWrapper getCurrentStatus(Device device) {
        return wrappedObject.getCurrentStatus(device);
    }

    public final WatchWrapper getLastStatus(Device device) {
        return wrappedObject.getLastStatus(device);
    }

    /**
     * Fetches the helper implementation for this device and state without
     * logging a missing implementation.
     * @param device a device
     * @return an {@link ElementHelper}, or null if the implementation is not available
     */
    public final ElementHelper getHelper(Device device) { 
        return wrappedObject.getHelper(device, true); 
    }
}
