package com.mc.common.event.callback;

/**
 * Receives the audio a device sends while its audio is enabled.
 */
public interface IAudioEvent {

	/**
	 * @param audioData
	 *            a chunk of the device's audio, as the ensemble server sends it
	 * @param newData
	 *            true for data not handed out before
	 */
	void eventAudioData(byte[] audioData, boolean newData);

	/**
	 * Handles a chunk of audio taken from the listener's own buffer
	 */
	void handleAudioData(byte[] audioData);
}
