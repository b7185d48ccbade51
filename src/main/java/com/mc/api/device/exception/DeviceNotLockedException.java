/*
 * Runtime error whose message says offline unless the device status is known and online, in which
 * case it says not locked.
 */
package com.mc.api.device.exception;

import com.mc.api.device.Device;

public class DeviceNotLockedException extends DeviceRuntimeException
{
    private static final long serialVersionUID = -7085909875025157648L;

    public DeviceNotLockedException(Device device)
    {
        super(device, device.getDeviceStatus() != null && device.getDeviceStatus().isOnline() ? "Device \"" + device + "\" not locked" : "Device \"" + device
            + "\" offline");
    }
}
