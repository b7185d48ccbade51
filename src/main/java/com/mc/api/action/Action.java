package com.mc.api.action;

import com.mc.api.device.Device;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.state.StateListener;

import java.util.Collection;

/**
 * This class is the basis for all device actions. Typical user actions are:
 * 
 * <pre>
 * new Action(&quot;my script description&quot;) {
 * 	protected ScriptReturn run(Device device, IScriptContext context) {
 * 		// script code
 * 		return complete(context);
 * 	}
 * }.execute();
 * </pre>
 * 
 */
public abstract class Action extends ActionBase implements StateListener
{

    private final String name;

    protected Action()
    {
        this(null);
    }

    protected Action(final String name)
    {
        this(name, true);
    }

    /**
     * Every shown constructor passes true, so waitForScript runs before ActionBase registers the
     * action. It returns the name unchanged, so a null name still reaches ActionBase, which falls
     * back to the class name.
     */
    private Action(final String name, final boolean isNewAction)
    {
        super(isNewAction ? waitForScript(name) : name);
        // Uses the same class-name fallback as ActionBase, so the stored name matches the name the
        // action was registered under.
        if (name != null)
        {
            this.name = name;
        }
        else
        {
            this.name = getClass().getName();
        }
    }

    @Override
    public String toString()
    {
        // super.getName() is ActionBase's version and always yields the class name. For example, a
        // named action prints as "name[class name]".
        return name + "[" + super.getName() + "]";
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final void stateActive(final Device device, final com.mc.api.state.State changedState,
            final Collection<com.mc.api.state.State> activeStates) throws ScriptFailureException
    {
        // Running the action is how this listener reacts to the state. A failure is rethrown so
        // the state machinery sees it, which is why stateInactive has nothing to report.
        final ScriptReturn result = execute(device).getReturn();
        if (result.getScriptException() != null)
        {
            throw result.getScriptException();
        }
    }

    @Override
    public final void stateInactive(final Device device, final com.mc.api.state.State changedState,
            final Collection<com.mc.api.state.State> activeStates)
    {
        // Nothing to do here as any failures are reported in stateActive
    }

    @Override
    public com.mc.api.state.State getStartState()
    {
        final StartState start = getClass().getAnnotation(StartState.class);
        // A missing annotation, or an annotated class that resolves to no state, falls back to
        // GlobalState_2.
        final com.mc.api.state.State annotationState = start != null ? retrieveState(start.value())
                : null;
        return annotationState != null ? annotationState : GlobalState_2;
    }

    @Override
    public com.mc.api.state.State getEndState()
    {
        final EndState end = getClass().getAnnotation(EndState.class);
        final com.mc.api.state.State annotationState = end != null ? retrieveState(end.value())
                : null;
        return annotationState != null ? annotationState : GlobalState_2;
    }

    /**
     * Run this action on the given device
     * 
     * @param device The device to run the action on
     * @param context The script context
     */
    protected abstract ScriptReturn run(Device device, IScriptContext context)
            throws Exception;
}
