/*
 * Keeps the single registry of actions by name and by name plus device, built on
 * ScriptManagerBase. Lookups by name reject anything that is not an Action. Removing an action
 * also clears its entries for every device, and device scripts are built reflectively through
 * their Device constructor.
 */
package com.mc.api.action;

import com.mc.api.device.Device;
import com.mc.api.script.Script;
import com.mc.api.script.ScriptManagerBase;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

final class ActionManager extends ScriptManagerBase<Action>
{

    static synchronized ActionManager factory()
    {
        final ActionManager instance = instance(ActionManager.class);
        if (instance != null)
        {
            return instance;
        }
        return new ActionManager();
    }

    private ActionManager()
    {
        // Empty - singleton class
    }

    @Override
    public final Action factory(final String name) throws NoSuchScriptException
    {
        Action action = null;
        // The base factory signals a name bound to a script of another kind with a
        // ClassCastException. It is dropped so that it ends, like an unknown name, in the
        // NoSuchScriptException below.
        try
        {
            action = super.factory(name);
        }
        catch (final ClassCastException e)
        {
            // Not an action - reported below as not found
        }
        if (action == null)
        {
            // Null or empty names are shown as given, since only non-empty names are turned into a
            // user-friendly path.
            throw new NoSuchScriptException(Script.getCurrentContext(), "Action ["
                    + (name != null && name.length() > 0 ? NameUtils.toUserFriendlyPath(name) : name)
                    + "] not found");
        }
        return action;
    }

    @Override
    protected final boolean untrack(final Action script)
    {
        // untrackInternal calls back into untrack with an ActionBase argument, so the overload
        // below does the actual removal.
        return script.untrackInternal();
    }

    final boolean untrack(final ActionBase script)
    {
        final String name = script.getName();
        // An action may be tracked under its name for any number of devices, so each device entry
        // is removed before the name entry.
        for (final Device device : Device.getAll())
        {
            untrack(name, device, (Action) script);
        }
        return super.untrack((Action) script);
    }

    /*
     * Creates the ActionScript from the given implementation class using its
     * device constructor.
     */
    public ActionScript get(final Class<? extends ActionScript> implementation,
            final Device device)
    {
        try
        {
            // Get the device constructor
            final Constructor<? extends ActionScript> constructor = implementation
                    .getConstructor(Device.class);
            constructor.setAccessible(true);
            // The ActionScript constructor registers the new script for this device itself. A
            // duplicate registration there throws IllegalStateException, which arrives here
            // wrapped in InvocationTargetException.
            return constructor.newInstance(device);
        }
        catch (final SecurityException e)
        {
            Log.error(e);
        }
        catch (final NoSuchMethodException e)
        {
            Log.error(e);
        }
        catch (final IllegalArgumentException e)
        {
            Log.error(e);
        }
        catch (final InstantiationException e)
        {
            Log.error(e);
        }
        catch (final IllegalAccessException e)
        {
            Log.error(e);
        }
        catch (final InvocationTargetException e)
        {
            Log.error(e);
        }
        // Every reflective failure is logged and returned as null, which PartitionedAction treats
        // as no implementation for the device.
        return null;
    }
}
