package com.mc.api.device.callback;

import com.mc.api.device.Device;

/**
 * Receives the contents of microphone audio buffers from a device.
 */
public interface DeviceAudioListener extends DeviceListenerBase
{
	/** Callback of the content of a microphone server audio buffer */
	public void eventAudioData(Device device, byte[] audioData);
}
