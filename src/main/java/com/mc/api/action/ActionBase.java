package com.mc.api.action;

import com.mc.api.action.exception.ActionNotCompletedException;
import com.mc.api.action.exception.InvalidActionException;
import com.mc.api.action.helper.ActionHelper;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.project.Project;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.MAMErrorList;
import com.mc.api.script.Script;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.state.StatePrivilegedAccessBase;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;
import com.mc.common.util.CommonUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

abstract class ActionBase extends Script implements Comparable<ActionBase>,
        PrivilegedAccess.PrivilegedAccessor
{

    private static final boolean debugExecution = true;

    /**
     * Searches for a registered {@code ActionBase}
     * 
     * @param name the name of the action to return
     * @return an instance of the {@code ActionBase}, if one exists
     * @throws NoSuchScriptException if no matching action is found
     */
    public static synchronized Action get(final String name)
            throws NoSuchScriptException
    {
        return ActionManager.factory().factory(name);
    }

    /**
     * Returns a collection of all existing {@code Action}s
     * 
     * @return a collection of all existing {@code Action}s
     */
    public static synchronized Collection<Action> getAll()
    {
        return ActionManager.factory().getAll();
    }

    private final Map<Device, Device.DevicePrivilegedAccess> deviceAccess = new HashMap<Device, Device.DevicePrivilegedAccess>();
    private final Map<com.mc.api.state.State, StatePrivilegedAccessBase<?>> stateAccess = new HashMap<com.mc.api.state.State, StatePrivilegedAccessBase<?>>();

    ActionBase(String name)
    {
        if (name == null)
        {
            name = getClass().getName();
        }
        if (this instanceof DynamicAction
                && ActionManager.factory().get(name) != null)
        {
            ActionManager.factory().get(name).untrackInternal();
        }
        if (!(this instanceof ActionScript)
                || ActionManager.factory().get(name) == null)
        {
            trackInternal(name);
        }
    }

    ActionBase()
    {
        this(null);
    }

    @Override
    protected Project findProject()
    {
        return super.findProject();
    }

    @Override
    protected final void trackInternal(String name)
    {
        if (!ActionManager.factory().track(name, (Action) this))
        {
            throw new IllegalStateException("An instance of " + name + " (" + this
                    + ") already exists");
        }
    }

    @Override
    protected final boolean untrackInternal()
    {
        return ActionManager.factory().untrack(this);
    }

    @Override
    protected final StackTraceElement[] processStackTrace(
            final StackTraceElement[] trace)
    {
        return super.processStackTrace(trace);
    }

    /*
     * Returns the action registered for the given device, registering this
     * action for the device if none exists. Serialized on the action manager so
     * that concurrent lookups for different devices cannot race.
     */
    protected final Action get(final Device device)
    {
        final ActionManager manager = ActionManager.factory();
        synchronized(manager)
        {
            final String name = getName();
            if (manager.get(name, device) != null)
            {
                return manager.get(name, device);
            }
            final Action action = (Action) this;
            manager.track(name, device, action);
            return action;
        }
    }

    static final String waitForScript(final String name)
    {
        // Waits for control of the current script context, if any, before the
        // action is defined
        final IScriptContext context = Script.getCurrentContext();
        if (context != null)
        {
            try
            {
                context.waitForControl(true, false);
            }
            catch (AsynchronousUserException e)
            {
                Log.error(e);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return name;
    }

    final com.mc.api.state.State getStartStateInternal()
    {
        final com.mc.api.state.State start = getStartState();
        if (start != null)
        {
            return start;
        }
        return GlobalState_2;
    }

    final com.mc.api.state.State getEndStateInternal()
    {
        final com.mc.api.state.State end = getEndState();
        if (end != null)
        {
            return end;
        }
        return GlobalState_2;
    }

    @Override
    protected final ScriptReturn execute(final Device device,
            final IScriptContext context) throws InvalidActionException,
            AsynchronousUserException, InterruptedException,
            DeviceExecutionException
    {
        // Request privileged access
        device.requestPrivilegedAccess(this);

        // Get a reference to the privileged device access object
        final Device.DevicePrivilegedAccess dpa = deviceAccess.get(device);
        final com.mc.api.state.State inState = getStartStateInternal();
        final com.mc.api.state.State outState = getEndStateInternal();

        // Remember whether the device was already interested in the start state
        final boolean alreadyInterested = inState != GlobalState_2
                && dpa.getInterestedStates().contains(inState);
        try
        {
            // If the initial state is specified
            if (inState != GlobalState_2)
            {
                // Request privileged access
                inState.requestPrivilegedAccess(this);

                // Wait for the initial state to become active
                stateAccess.get(inState).waitFor(device, 5000L, false, null);
            }
        }
        catch (final StateNotFoundException e)
        {
            throw new InvalidActionException(context, "Action ["
                    + NameUtils.toUserFriendlyPath(getName())
                    + "] cannot be executed because device is not in state ["
                    + NameUtils.toUserFriendlyPath(inState.getName()) + "]");
        }
        finally
        {
            if (!alreadyInterested)
            {
                dpa.unregisterInterest(inState);
            }
        }

        // Get a reference to the actual action - this is to support the use case
        // where there is a specialized implementation for a specific device (e.g.
        // for partitioned or dynamic actions)
        final Action action = get(device);

        // We have reached the state in which this action can be executed so lets
        // run the action script and get the result
        Log.debug2("ActionBase", "Executing action " + this + " on device "
                + device);

        ScriptReturn result = null;
        try
        {
            result = action.run(device, context);
        }

        // Let user interrupt pass through
        catch (final AsynchronousUserException e)
        {
            throw e;
        }

        // Restore the interrupted state of this thread before rethrowing
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw e;
        }

        // Script failures become the result of the action
        catch (final ScriptFailureException e)
        {
            result = new ScriptReturn(context, e);
        }

        // Script return propagates straight through
        catch (final ScriptReturn e)
        {
            throw e;
        }

        // Any other error is wrapped as a script failure and logged
        catch (final Throwable t)
        {
            result = new ScriptReturn(context, new ScriptFailureException(context, t));
            Log.error("Unexpected Action Error", t);
        }
        finally
        {
            if (!alreadyInterested && inState != GlobalState_2)
            {
                dpa.unregisterInterest(inState);
            }
        }

        // If the action succeeded, check the end state too
        if (result.isSuccess())
        {
            final boolean alreadyInterestedInEndState = dpa.getInterestedStates().contains(outState);
            try
            {
                // If the final state was specified
                if (outState != GlobalState_2)
                {
                    // Request privileged access
                    outState.requestPrivilegedAccess(this);

                    // Wait for the end state to become active - if it doesn't
                    // within
                    // 5 seconds it is a fail
                    stateAccess.get(outState).waitFor(device, 5000L, false, null);
                }
            }
            catch (final StateNotFoundException e)
            {
                if (CommonUtils.isMAMMode())
                {
                    result = new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL, "Action ["
                            + NameUtils.toUserFriendlyPath(getName())
                            + "] did not end in state ["
                            + NameUtils.toUserFriendlyPath(outState.getName()) + "]",
                            1002);
                }
                else
                {
                    result = new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL, "Action ["
                            + NameUtils.toUserFriendlyPath(getName())
                            + "] did not end in state ["
                            + NameUtils.toUserFriendlyPath(outState.getName()) + "]");
                }
            }
            finally
            {
                if (!alreadyInterestedInEndState)
                {
                    dpa.unregisterInterest(outState);
                }
            }
        }

        // Return the overall result of state and action success (or the
        // original fail)
        return result;
    }

    /**
     * Executes the action on the helper specified target (single or multiple
     * devices)
     * 
     * @param helper the execution helper handling the targets for execution
     * @return the result of running the action on all target devices, including
     * any deadlocks (@see ScriptResult)
     * @throws InvalidActionException - one or more of the target devices is not
     * in a valid state for this action to run
     * @throws AsynchronousUserException- an exception from an asynchronous thread
     * was noticed in this calling code
     * @throws InterruptedException if this action was interrupted while waiting
     * for other scripts to complete (or by another thread from an asynchronous
     * execution context)
     * @throws ActionNotCompletedException if the targeted devices did not reach
     * the end states and the helper was set with a positive time-out for
     * completion
     */
    public ScriptResult execute(final ActionHelper helper)
            throws InvalidActionException, InterruptedException,
            ActionNotCompletedException, AsynchronousUserException
    {

        ScriptResult result = null;

        /*
         * Execute the action on the helper targets
         */
        try
        {
            result = super.execute(helper);

            // If the action has not completed and there was a time-out set
            if (result.getReturn().isNotCompleted() && helper.getTimeout() > 0)
            {
                throw new ActionNotCompletedException(result.getReturn()
                        .getScriptContext(), (Action) this);
            }

            /*
             * Invalid actions thrown on target devices are propagated to caller
             */
        }
        catch (InvalidActionException e)
        {
            throw e;
            /*
             * Asynchronous exceptions thrown on asynchronous threads are propagated
             * to caller
             */
        }
        catch (AsynchronousUserException e)
        {
            throw e;
            /*
             * Script failures are not propagated to caller, but are stored as the
             * result - with a MAM error code when in MAM mode
             */
        }
        catch (ScriptFailureException e)
        {
            if (result == null)
            {
                result = new ScriptResult(e.getScriptContext());
            }
            if (CommonUtils.isMAMMode())
            {
                result.setReturn(new ScriptReturn(e.getScriptContext(), e,
                        MAMErrorList.ACTION_NOT_COMPLETED));
            }
            else
            {
                result.setReturn(new ScriptReturn(e.getScriptContext(), e));
            }
        }

        return result;
    }

    /**
     * Executes the action on the helper specified target (single or multiple
     * devices) <br>
     * 
     * @param helper the execution helper handling the targets for execution
     * @return the result of running the action on all target devices, including
     * any deadlocks (@see ScriptResult)
     * @throws InvalidActionException - one or more of the target devices is not
     * in a valid state for this action to run
     * @throws AsynchronousUserException - if the calling code is running in an
     * asynchronous thread and an exception occurred or was requested on the
     * calling thread
     * @throws InterruptedException if this action was interrupted while waiting
     * for other scripts to complete (or by another thread from an asynchronous
     * execution context)
     * @throws IllegalArgumentException if the helper specified is not of the
     * {@link ActionHelper} type
     */
    @Override
    public final ScriptResult execute(final ScriptHelper helper)
            throws ScriptFailureException, InterruptedException
    {

        if (helper instanceof ActionHelper)
        {
            return execute((ActionHelper) helper);
        }

        throw new IllegalArgumentException(helper + " is not a valid helper for "
                + this);
    }

    /*
     * Used to obtain an instance of privileged access to the device to request
     * device interest
     */
    @Override
    public final void grantPrivilegedAccess(final PrivilegedAccess access)
    {
        if (access != null)
        {
            if (access instanceof Device.DevicePrivilegedAccess)
            {
                deviceAccess.put((Device) access.getWrappedObject(),
                        (Device.DevicePrivilegedAccess) access);
            }
            else if (access instanceof StatePrivilegedAccessBase)
            {
                stateAccess.put((com.mc.api.state.State) access.getWrappedObject(),
                        (StatePrivilegedAccessBase<?>) access);
            }
        }
    }

    /**
     * Returns the start {@code State} for this action
     * 
     * @return the start state
     */
    public abstract com.mc.api.state.State getStartState();

    /**
     * Returns the end {@code State} for this action
     * 
     * @return the end state
     */
    public abstract com.mc.api.state.State getEndState();

    /**
     * Returns the name for this action
     * 
     * @return the name for this action
     */
    @Override
    public String getName()
    {
        return getClass().getName();
    }

    /**
     * Returns the ID for this action
     * 
     * @return the ID for this action
     */
    @Override
    public final String getID()
    {
        return getName();
    }

    /**
     * Returns the readable display name for this action
     * 
     * @return the readable display name for this action
     */
    public final String getDisplayName()
    {
        return getID();
    }

    /**
     * Returns the name for this action
     * 
     * @return the name for this action
     */
    @Override
    public String toString()
    {
        return getDisplayName();
    }

    /**
     * Returns true if the objects are the same, false otherwise
     * 
     * @param object the object being compared with this action
     */
    @Override
    public boolean equals(final Object object)
    {
        if (object instanceof ActionBase)
        {
            return equals((ActionBase) object);
        }
        return super.equals(object);
    }

    /**
     * Returns true if the actions are the same, false otherwise
     * 
     * @param action the action being compared with this action
     */
    public final boolean equals(final ActionBase action)
    {
        if (action == null)
        {
            return false;
        }
        return getID().equals(action.getID());
    }

    /**
     * Compares the actions
     * 
     * @param action the action being compared with this action
     * @return the comparison index based on the IDs
     */
    @Override
    public final int compareTo(final ActionBase action)
    {
        if (action == null)
        {
            return -1;
        }
        return getID().compareTo(action.getID());
    }

    /*
     * Returns the state specified by the class
     * 
     * @param The state class
     * 
     * @return The actual state
     */
    public final com.mc.api.state.State retrieveState(final Class<?> clazz)
    {
        if (clazz != null)
        {
            return com.mc.api.state.State.get(clazz.getName());
        }
        return null;
    }
}
