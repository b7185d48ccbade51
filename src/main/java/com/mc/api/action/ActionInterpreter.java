/*
 * Makes a partitioned action whose run step is interpreted rather than coded. run hands this
 * action and its context to a ScriptInterpreterHelper, and getDataNode finds the script file
 * behind the action for a device. It asks the project interpreter for the device's implementations
 * under the action's device attribute, then takes the first one that getActionScriptFilename maps
 * to a filename.
 */
package com.mc.api.action;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectInterpreter;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.IScriptDeviceInterpreter;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.api.script.ScriptReturn;
import com.mc.api.util.InterpreterUtils;
import com.mc.common.DataNode;
import com.mc.common.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IScriptDeviceInterpreter} of an {@link Action} This class
 * should always be subclassed to define individual actions
 */
public abstract class ActionInterpreter extends PartitionedAction implements
        IScriptDeviceInterpreter
{

    @Override
    protected final ScriptReturn run(final Device device,
            final IScriptContext context) throws DeviceExecutionException,
            InterruptedException
    {

        // Let an interpreter helper interpret this action in the given context
        final ScriptInterpreterHelper helper = new ScriptInterpreterHelper(
                this, context);
        return helper.interpretAction();
    }

    @Override
    public final DataNode getDataNode(final Device d)
    {
        final Project project = getProject();
        // Starts empty so that with no interpreter project or no attribute key the loop below
        // finds nothing. actionFilename then stays null and is still passed on to
        // InterpreterUtils.
        Collection<String> implementingClasses = new ArrayList<String>();
        String actionFilename = null;

        if (project != null && project instanceof ProjectInterpreter)
        {
            final String key = getDeviceAttribute();
            if (key != null)
            {
                implementingClasses = ((ProjectInterpreter) project)
                        .getDeviceImplementations(d.getID(), key);
            }
            else
            {
                Log.error("No attribute key found for interpreted action " + this);
            }
        }
        else
        {
            Log.error("No project found for interpreted action " + this);
        }

        // use the first action filename found
        for (String implementingClass : implementingClasses)
        {
            // Implementations whose filename resolves to null are skipped, so the order returned
            // by the project interpreter decides which file wins.
            actionFilename = getActionScriptFilename(implementingClass);
            if (actionFilename != null)
            {
                // this is a stop on first return
                break;
            }
        }
        return InterpreterUtils.getDataNode(this, actionFilename, false);
    }

}
