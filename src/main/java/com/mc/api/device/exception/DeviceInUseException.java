/*
 * Runtime error for a device already held by another script; the message names that script, and
 * its context is kept for callers.
 */
package com.mc.api.device.exception;

import com.mc.api.device.Device;
import com.mc.api.script.IScriptContext;
import com.mc.api.util.NameUtils;

public class DeviceInUseException extends DeviceRuntimeException
{
    private static final long serialVersionUID = -7085909875025157648L;

    private final IScriptContext context;

    public DeviceInUseException(Device device, IScriptContext context)
    {
        // context must not be null, because its script name is read before the field is set.
        super(device, "Device \"" + device + "\" already in use by script " + NameUtils.toUserFriendlyPath(context.getScriptName()));

        this.context = context;
    }

    public IScriptContext getContext()
    {
        return this.context;
    }
}
