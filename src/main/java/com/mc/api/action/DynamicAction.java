package com.mc.api.action;

import com.mc.api.project.Project;
import com.mc.api.script.ScriptParameter;
import com.mc.api.state.DynamicState;

import java.util.Collection;
import java.util.HashSet;

/**
 * A dynamic action is an action created at runtime whose start state is the
 * dynamic state that lists it.
 */
public abstract class DynamicAction extends Action
{

    private final Collection<ScriptParameter<?>> params;

    /**
     * Creates a named {@code DynamicAction}
     * 
     * @param name the base name of the dynamic action
     * @param uniqueID the unique ID that extends the base name
     * @param p a collection of the parameters for the action
     */
    protected DynamicAction(final String name, final String uniqueID,
            final Collection<ScriptParameter<?>> p)
    {
        // The registered name is the base name, "$" and the ID; for example "Open" with 3 gives
        // "Open$3". A new instance under the same name replaces the registered one.
        super(name + "$" + uniqueID);
        // Kept by reference. getExpectedParameters copies it on each call, so a null p fails there
        // with NullPointerException.
        params = p;
    }

    /**
     * Creates a named {@code DynamicAction}
     * 
     * @param name the base name of the dynamic action
     * @param uniqueID the unique ID that extends the base name
     * @param p a collection of the parameters for the action
     */
    protected DynamicAction(final String name, final int uniqueID,
            final Collection<ScriptParameter<?>> p)
    {
        this(name, Integer.toString(uniqueID), p);
    }

    /**
     * Creates a named {@code DynamicAction} without parameters
     * 
     * @param name the base name of the dynamic action
     * @param uniqueID the unique ID that extends the base name
     */
    protected DynamicAction(final String name, final String uniqueID)
    {
        this(name, uniqueID, new HashSet<ScriptParameter<?>>());
    }

    /**
     * Creates a named {@code DynamicAction} without parameters
     * 
     * @param name the base name of the dynamic action
     * @param uniqueID the unique ID that extends the base name
     */
    protected DynamicAction(final String name, final int uniqueID)
    {
        this(name, Integer.toString(uniqueID));
    }

    @Override
    public final DynamicState getStartState()
    {
        // The first DynamicState whose listed actions contain this action wins; membership uses ID
        // equality. With no match this returns null, and execution then falls back to
        // GlobalState_2.
        for (final com.mc.api.state.State state : com.mc.api.state.State.getAll())
        {
            if (state instanceof DynamicState)
            {
                final DynamicState dynamicState = (DynamicState) state;
                if (dynamicState.listActions().contains(this))
                {
                    return dynamicState;
                }
            }
        }
        return null;
    }

    @Override
    protected Project findProject()
    {
        // Dynamic actions have no project, so partition lookups that need a ProjectInterpreter do
        // not apply to them.
        return null;
    }

    @Override
    public final Collection<ScriptParameter<?>> getExpectedParameters()
    {
        return new HashSet<ScriptParameter<?>>(params);
    }
}
