/*
 * Callback for a state becoming active or inactive on a device, given the states active at that
 * moment.
 */
package com.mc.api.state;

import com.mc.api.device.Device;

import java.util.Collection;

public interface StateListener {
    
    public void stateActive(Device device, State state, Collection<State> activeStates) throws Exception;
    
    public void stateInactive(Device device, State state, Collection<State> activeStates) throws Exception;
}
