package com.mc.test.common;

/**
 * Client side audio callbacks. Audio callbacks are not synchronized with other
 * callbacks.
 */
public interface IAudioListener {
	/**
	 * The suggested work for this callback is to fork a worker and return. If
	 * that is not done the sampling during the callback are not guaranteed to
	 * be accurate.
	 * 
	 * @param byteBuffer
	 *            Bytes pursuant to the format provided in the factory call.
	 */
	public void audioDataReceived(byte[] byteBuffer);

}
