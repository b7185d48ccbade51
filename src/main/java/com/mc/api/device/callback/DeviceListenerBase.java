/*
 * Empty marker interface shared by the device audio and image listeners.
 */
package com.mc.api.device.callback;

public interface DeviceListenerBase
{
}
