package com.mc.api.state;

import com.mc.api.action.DynamicAction;
import com.mc.api.project.Project;
import com.mc.api.script.ScriptParameter;

import java.util.Collection;
import java.util.HashSet;

/**
 * A state named by a path and a unique id, carrying a fixed set of expected parameters.
 */
public abstract class DynamicState extends State {

    private final Collection<ScriptParameter<?>> params;

    protected DynamicState(String path, String uniqueID, Collection<ScriptParameter<?>> params) {
        // The name joins path and id with "$", so path "a/b" with id 7 gives "a/b$7".
        super(path + "$" + uniqueID);
        // Stored as given. getExpectedParameters hands out copies.
        this.params = params;
    }

    protected DynamicState(String path, int uniqueID, Collection<ScriptParameter<?>> params) {
        this(path, Integer.toString(uniqueID), params);
    }

    protected DynamicState(String path, String uniqueID) {
        this(path, uniqueID, new HashSet<ScriptParameter<?>>());
    }

    protected DynamicState(String path, int uniqueID) {
        this(path, Integer.toString(uniqueID));
    }

    @Override
    protected Project findProject() {
        // Not tied to any project.
        return null;
    }

    @Override
    public final Collection<ScriptParameter<?>> getExpectedParameters() {
        // Returns a fresh copy, so callers cannot change the fixed set.
        return new HashSet<ScriptParameter<?>>(params);
    }

    // parameters are fixed at construction, nothing to reset
    public final void resetParameters() {
    }

    public abstract Collection<DynamicAction> listActions();
}
