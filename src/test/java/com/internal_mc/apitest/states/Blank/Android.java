/*
 * Detects the Blank state on Android: the screen counts as empty when its extracted text is only
 * whitespace. The detector lists no actions from that state.
 */
package com.internal_mc.apitest.states.Blank;

import java.util.Collections;
import java.util.List;

import com.mc.api.action.Action;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.state.StateDetector;

/**
 * Detects on one Android phone that its screen is empty.
 */
public class Android extends StateDetector {

	public Android(Device device) {
		super(device);
	}

	@Override
	protected List<Action> listActions() {
		return Collections.emptyList();
	}

	@Override
	protected boolean isCurrentState() {
		try {
			return getDevice().extractText().trim().isEmpty();
		} catch (DeviceExecutionException e) {
			// When the device cannot give its text, the state is reported absent instead of the
			// error being thrown.
			return false;
		}
	}
}
