/*
 * Keeps one shared registry of Device objects on top of ObjectManagerBase, keyed by the decimal
 * string of the device id.
 */
package com.mc.api.device;

import com.mc.api.common.ObjectManagerBase;
import com.mc.api.device.exception.NoSuchDeviceException;

final class DeviceManager extends ObjectManagerBase<Device, NoSuchDeviceException>
{
    private static final DeviceManager instance = new DeviceManager();

    static DeviceManager factory()
    {
        return instance;
    }

    private DeviceManager()
    {
    }

    /**
     * Returns the tracked Device for the id, or else a new Device, which this method does not
     * register.
     */
    public final synchronized Device factory(int mcd) throws NoSuchDeviceException
    {
        Device instance = super.get(Integer.toString(mcd));
        if (instance == null)
        {
            instance = new Device(mcd);
        }
        return instance;
    }

    /**
     * Keys are Integer.toString of the id, so mcd 42 is stored under "42".
     */
    protected final boolean track(int mcd, Device device)
    {
        return super.track(Integer.toString(mcd), device);
    }

    @Override
    protected final boolean untrack(Device device)
    {
        // Finds the entry only if getID returns the id the device was tracked with.
        return super.untrack(Integer.toString(device.getID()), device);
    }
}
