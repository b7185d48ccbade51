package com.mc.api.action;

import com.mc.api.device.Device;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.util.NameUtils;

/**
 * The class to extend for to define device specific action implementations
 * within a state or that implement another action
 */
public abstract class ActionScript extends Action
{

    private Device device;

    /**
     * Creates a named {@code ActionScript} on the given device
     * 
     * @param name the name of the action
     * @param d the device the script runs on
     */
    protected ActionScript(final String name, final Device d)
    {
        // ActionBase skips name registration when the name is already tracked, so several device
        // scripts can share a name. Registration per name and device must still be unique.
        super(name);
        if (d == null)
        {
            throw new IllegalArgumentException("Device cannot be null");
        }
        if (!ActionManager.factory().track(getName(), d, this))
        {
            throw new IllegalStateException("An instance of " + this + " for state "
                    + getStartStateInternal() + " and device " + d + " already exists");
        }
        // The device is set only after registration succeeds, so getDevice() is null until this
        // line.
        setDevice(d);
    }

    void setDevice(final Device device)
    {
        this.device = device;
    }

    /**
     * Returns the device the script runs on
     * 
     * @return the device the script runs on
     */
    protected Device getDevice()
    {
        return device;
    }

    /**
     * Creates an {@code ActionScript} on the given device
     * 
     * @param d the device the script runs on
     */
    protected ActionScript(final Device d)
    {
        this(null, d);
    }

    /**
     * A call for this script's own device runs run(context) directly. For another device, get(d)
     * returns the script registered there, or registers this one for d and returns this.
     */
    @Override
    protected final ScriptReturn run(final Device d,
            final IScriptContext context) throws Exception
    {
        // Run directly when called for this script's own device
        if (getDevice().equals(d))
        {
            return run(context);
        }
        final Action carbonCopy = get(d);
        // Getting this back means no other script exists for d. Because get(d) has just registered
        // this for d, later calls for d also fail here.
        if (carbonCopy == this)
        {
            final String name = getName();
            throw new NoSuchScriptException(context, "Action ["
                    + (name != null && name.length() > 0 ? NameUtils.toUserFriendlyPath(name) : name)
                    + "] not found for device " + d);
        }
        // Delegate to the action registered for the other device
        return carbonCopy.run(d, context);
    }

    /**
     * Runs the script
     * 
     * @param context the script context
     * @return the result of running the script
     * @throws Exception if the script fails
     */
    protected abstract ScriptReturn run(IScriptContext context) throws Exception;

}
