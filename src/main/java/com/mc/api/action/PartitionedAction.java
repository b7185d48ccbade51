package com.mc.api.action;

import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectInterpreter;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class allows a single action definition to be partitioned for
 * different device types. The implementing {@link ActionScript} for a
 * {@link Device} is either already registered for the device or is resolved
 * from the device attribute values held by the {@link ProjectInterpreter}.
 */
public abstract class PartitionedAction extends Action
{

    /**
     * The device script's run(context) is called directly, skipping its own device check and
     * registry lookup.
     */
    @Override
    protected ScriptReturn run(final Device d,
            final IScriptContext context) throws Exception
    {
        // Run the device specific script if it exists
        final ActionScript script = getActionScript(d);
        if (script != null)
        {
            return script.run(context);
        }
        // No implementation was found for the given device so throw a
        // NoSuchScriptException
        final String name = getName();
        throw new NoSuchScriptException(context, "Action ["
                + (name != null && name.length() > 0 ? NameUtils.toUserFriendlyPath(name) : name)
                + "] not found for device " + d);
    }

    /*
     * Get the ActionScript implementation for the specified device
     */
    private ActionScript getActionScript(final Device d)
    {

        // Use an already registered device script if one exists, otherwise
        // look up and load the implementing class
        Action carbonCopy = get(d);
        if (carbonCopy == null || carbonCopy == this
                || !(carbonCopy instanceof ActionScript))
        {
            final Project project = getProject();
            if (project != null && project instanceof ProjectInterpreter)
            {
                final String key = getDeviceAttribute();

                Collection<String> implementingClasses = new ArrayList<String>();
                if (key != null)
                {
                    implementingClasses = ((ProjectInterpreter) project)
                            .getDeviceImplementations(d.getID(), key);
                }
                else
                {
                    Log.error("No attribute key found for interpreted action " + this);
                }

                // get the first classname from the above list, if there is
                // one
                String classname = null;
                for (final String implementingClass : implementingClasses)
                {
                    // The value returned here is used as a fully qualified class name to load.
                    classname = getActionScriptFilename(implementingClass);
                    if (classname != null)
                    {
                        break;
                    }
                }

                // A script already made for this class and device is reused. Constructing a second
                // one would fail, since ActionScript rejects a duplicate name and device pair.
                if (classname != null && ActionManager.factory().get(classname, d) != null)
                {
                    // made for the device before
                    carbonCopy = ActionManager.factory().get(classname, d);
                }
                else if (classname != null)
                {
                    try
                    {
                        // The thread's context class loader is preferred, with Class.forName used
                        // when the thread has none.
                        final ClassLoader loader = Thread.currentThread()
                                .getContextClassLoader();
                        Class<? extends ActionScript> type = null;
                        if (loader != null)
                        {
                            // The cast is unchecked, so nothing here verifies that the loaded
                            // class extends ActionScript.
                            type = (Class<? extends ActionScript>) loader
                                    .loadClass(classname);
                        }
                        else
                        {
                            type = (Class<? extends ActionScript>) Class
                                    .forName(classname);
                        }
                        // This is null if the class lacks a public Device constructor or
                        // construction fails.
                        carbonCopy = ActionManager.factory().get(type, d);
                    }
                    catch (final ClassNotFoundException e)
                    {
                        Log.error(e);
                    }
                }
                else
                {
                    Log.error("No implementing class found for device " + d
                            + ", attributes " + key + " : " + implementingClasses);
                }
            }
            else
            {
                Log.error("No project found for partitioned action " + this);
            }
        }
        // Only an ActionScript other than this action is returned. Anything else yields null, and
        // run then throws NoSuchScriptException.
        if (carbonCopy != null && carbonCopy != this
                && carbonCopy instanceof ActionScript)
        {
            return (ActionScript) carbonCopy;
        }
        return null;
    }

    /**
     * Returns the device attribute corresponding to the {@link Action} partition
     * 
     * @return the device attribute corresponding to the partition
     */
    public abstract String getDeviceAttribute();

    /**
     * Returns the implementing {@link ActionScript} source code filename
     * 
     * @param className the device attribute value to resolve
     * @return the implementing {@code ActionScript} source code filename
     */
    public abstract String getActionScriptFilename(final String className);
}
