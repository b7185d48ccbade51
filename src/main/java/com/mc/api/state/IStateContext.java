/*
 * String key-value map that also names its state and device.
 */
package com.mc.api.state;

import com.mc.api.device.Device;

import java.util.Map;

public interface IStateContext extends Map<String, String> {

	public State getState();

	public Device getDevice();
}
