package com.mc.api.state.helper;

import com.mc.api.common.HelperBase;
import com.mc.api.device.Device;
import com.mc.api.device.helper.DeviceControlHelper;

import java.util.HashMap;
import java.util.Map;

public class StateHelper extends HelperBase {
	
	private final Device device;

	private Map<String, String> parameters;
	private DeviceControlHelper deviceHelper;
	private long timeout;
	
	public StateHelper(final Device device) {
		// The device is fixed for the helper's life; resetToDefault leaves it alone.
		this.device = device;
	}
	
	/* (non-Javadoc)
	 * @see com.mc.api.common.HelperBase#resetToDefault()
	 */
	@Override
	public void resetToDefault() {
		// Each reset replaces the map rather than clearing it, so a map returned earlier by
		// getParameters keeps its old entries.
		parameters = new HashMap<String, String>();
		deviceHelper = null;
		timeout = 0;
	}

	/**
	 * Sets the value for the specified parameter data member.
	 * 
	 * @param parameter the parameter name
	 * @param value an unparsed String value
	 */
	public final void setParameter(String parameter, String value) { parameters.put(parameter, value); }
	
	/**
	 * Sets the timeout value.
	 * 
	 * @param timeout the timeout
	 */
	public final void setTimeout(long timeout) { this.timeout = timeout; }

	/**
	 * @param deviceHelper the device helper
	 */
	public void setDeviceControlHelper(DeviceControlHelper deviceHelper) { this.deviceHelper = deviceHelper; }

	/**
	 * @return the device we are helping
	 * @hidden
	 */
	public final Device getDevice() { return device; }
	
	/**
	 * @hidden
	 */
	public final Map<String, String> getParameters() { return parameters; }
	
	/**
	 * @hidden
	 */
	public final long getTimeout() { return timeout; }

	/**
	 * @return the device helper
	 */
	public DeviceControlHelper getDeviceControlHelper() { return deviceHelper; }

}
