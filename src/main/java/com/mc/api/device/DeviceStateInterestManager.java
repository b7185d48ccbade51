/*
 * Keeps a most-recent-first list of states a device is interested in, and starts or stops each
 * state's watching of the device as interest is added or removed. registerInterest moves an
 * existing entry to the front, or starts watching before adding a new one. unregisterInterest
 * stops watching and drops the state's access entry from the shared map. Each startWatching or
 * stopWatching call gets three attempts, and the last failure is thrown. clearInterestedStates
 * unregisters every listed state, clears its watch state, and empties both the list and the map.
 */
package com.mc.api.device;

import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.state.State;
import com.mc.api.state.StatePrivilegedAccessBase;
import com.mc.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maintains an ordered list of states that a device is interested in.
 * This list is used to start and stop interest with the watching functionality of each state
 * 
 */
final class DeviceStateInterestManager {
    private final CopyOnWriteArrayList<State> interestedStates = new CopyOnWriteArrayList<State>();
    private final Device.DevicePrivilegedAccess deviceAccess;
    /**
     * The constructor keeps the caller's map itself, not a copy, so removals and clear here change
     * it for the caller too.
     */
    private final Map<State, WeakReference<StatePrivilegedAccessBase<?>>> stateAccess;
    
    DeviceStateInterestManager(Device.DevicePrivilegedAccess deviceAccess, Map<State, WeakReference<StatePrivilegedAccessBase<?>>> stateAccess) {
        this.deviceAccess = deviceAccess;
        this.stateAccess = stateAccess;
    }
    
    public final String toString() {
        return "StateInterestManager [" + deviceAccess.getWrappedObject() + "]";
    }
    
    final void registerInterest(State state) throws DeviceExecutionException {
        boolean alreadyInterested = interestedStates.contains(state);
        WeakReference<StatePrivilegedAccessBase<?>> privilegedState = stateAccess.get(state);
        // A state already listed is only moved to the front, with no new startWatching; for
        // example [B, A] becomes [A, B] after registering A.
        if(alreadyInterested) {
            while (interestedStates.remove(state)) {}
        }
        else if(privilegedState != null) {
            DeviceExecutionException exception = null;
            for(int i = 0; i < 3; i++) {
                try {
                    privilegedState.get().startWatching(deviceAccess.getWrappedObject());
                    exception = null; //Succeeded, clear the exception
                    break;
                }
                catch(DeviceExecutionException e) {
                    exception = e;
                }
            }
            if(exception != null) throw exception;
        }
        interestedStates.add(0, state); //Add the most recent item first in the list
    }
    
    final void unregisterInterest(State state) throws DeviceExecutionException {
        WeakReference<StatePrivilegedAccessBase<?>> privilegedState = stateAccess.remove(state);
        DeviceExecutionException exception = null;
        // remove is evaluated first, so with no access entry one occurrence is removed and the
        // loop stops; otherwise each removed occurrence gets its own stopWatching attempts, and
        // only the last occurrence's outcome decides whether to throw.
        while(interestedStates.remove(state) && privilegedState != null) {
            for(int i = 0; i < 3; i++) {
                try {
                    privilegedState.get().stopWatching(deviceAccess.getWrappedObject());
                    exception = null; //Succeeded, clear the exception
                    break;
                }
                catch(DeviceExecutionException e) {
                    exception = e;
                }
            }
        }
        if(exception != null) throw exception;
    }
    
    final void clearInterestedStates() {
        for (State state : new HashSet<State>(interestedStates)) {
            // Access is fetched before unregisterInterest removes it from the map, so clearState
            // can still be called; a failure to stop watching is logged and the loop continues.
            WeakReference<StatePrivilegedAccessBase<?>> privilegedState = stateAccess.get(state);
            try {unregisterInterest(state);} catch (DeviceExecutionException e) {Log.error(e);}
            if(privilegedState != null) privilegedState.get().clearState(deviceAccess.getWrappedObject());
        }
        interestedStates.clear();
        stateAccess.clear();
    }
    
    final List<State> getInterestedStates() {
        return new ArrayList<State>(interestedStates);
    }
}
