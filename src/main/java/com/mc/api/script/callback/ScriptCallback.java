package com.mc.api.script.callback;

import com.mc.api.device.Device;
import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.util.NameUtils;
import com.mc.api.util.Position;
import com.mc.api.util.XYPosition;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.ToggleTransaction;

import java.awt.Point;

/**
 * A callback interface for receiving status on the execution of a script or one of its steps.
 */
public interface ScriptCallback {
    /**
     * Called when the script or step begins executing.
     *
     * @param context the script context
     */
    public void scriptStarted(IScriptContext context);

    /**
     * Called when the script or step completes execution.
     *
     * @param context the script context
     */
    public void scriptFinished(IScriptContext context);

    /**
     * Called immediately before an action step
     * @param step Action step about to be executed
     */
    public void stepStarted(IScriptContext context, ScriptStepDescriptor step);

    /**
     * Called immediately after an action step
     * @param step Action step that was executed
     * @param status Success or failure status that step returned
     */
    public void stepFinished(IScriptContext context, ScriptStepDescriptor step, ScriptReturn.ScriptReturnCode status);

    /**
     * A top-level descriptor for a script step.
     */
    public class ScriptStepDescriptor extends DeviceControlCallback.StepDescriptor {

        /**
         * Null until setStep is called; the setters below copy values into it only once it is
         * attached.
         */
        protected ScriptResultStep step;

        public ScriptStepDescriptor(IScriptContext context, StackTraceElement[] stackTrace, Device primaryDevice) {
            super(context, stackTrace, primaryDevice, true);
        }

        public ScriptStepDescriptor(DeviceControlCallback.StepDescriptor step) {
            super(step);
        }

        /**
         * Checks if the script is paused on a checkpoint, indicating that the script can be paused
         * or stopped without leaving the DUT in an undesirable state.
         *
         * @return <code>true</code> if the script is paused on a checkpoint
         */
        public boolean isCheckpoint() {
            // Plain script steps are never checkpoints; the interpreted subclass takes the flag
            // from its element instead.
            return false;
        }

        /**
         * Sets the {@link ScriptResultStep} that this descriptor represents.
         * @param step the script result step
         */
        public void setStep(ScriptResultStep step) {
            // Values set on the descriptor before this call are not copied into the result step;
            // only later setter calls are.
            this.step = step;
        }

        /**
         * Returns the context of the script that spawned this step.
         *
         * @return the script context
         */
        public final IScriptContext getContext() {
            return getScriptContext();
        }

        @Override
        public void setDescription(String description) {
            super.setDescription(description);
            // The descriptor is always updated first; the result step only mirrors the change when
            // one is attached.
            if (step != null) step.setDescription(description);
        }

        @Override
        public void setPosition(Position position) {
            super.setPosition(position);
            if (step != null) step.setPosition(position);
        }

        @Override
        public void setInstructions(String instructions) {
            super.setInstructions(instructions);
            if (step != null) step.setInstructions(instructions);
        }

        @Override
        public void setNote(String note) {
            super.setNote(note);
            if (step != null) step.setNote(note);
        }

        @Override
        public void setStepOutput(String result) {
            super.setStepOutput(result);
            if (step != null) step.setStepOutput(result);
        }

        @Override
        public String getDisplayName() {
            // A description that has been set takes precedence; otherwise the name is built from
            // the script path.
            if (description != null) return description;
            else return "Script " + NameUtils.toUserFriendlyPath(context.getScriptName());
        }

        /**
         * Accesses the {@link ScriptResultStep} that this descriptor represents (if any)
         * @return the step, or <code>null</code> if unknown
         */
        public ScriptResultStep getScriptResultStep() {
            return step;
        }

        /**
         * Returns the type of this script step.
         * @return the step name
         */
        public String getStepType() {
            // Defaults to the step name; the interpreted subclass returns the element's class name
            // instead.
            return getName();
        }
    }

    /**
     * A variant of {@link ScriptStepDescriptor} for interpreted script steps.
     */
    public class InterpretedScriptStepDescriptor extends ScriptStepDescriptor {

        private final ElementInstance element;

        /**
         * Constructor that copies the calling thread and device info from the given step.
         * @param step the step to copy device info from
         * @param element the command element represented by this callback
         * @param instructions the step instructions
         */
        public InterpretedScriptStepDescriptor(DeviceControlCallback.StepDescriptor step, ElementInstance element, String instructions) {
            // The element must be non-null, since its position, description and comment are read
            // right away.
            super(step);
            this.element = element;
            // The inherited fields are assigned directly, so no result step receives these values;
            // none is attached yet.
            position = new XYPosition(element.getXPos(), element.getYPos());
            description = element.getDesc();
            note = element.getComment();
            this.instructions = instructions;
            // Only toggle transactions carry a transaction path; for other elements the field is
            // left unchanged.
            if (element instanceof ToggleTransaction) {
                toggleTransactionStepPath = ((ToggleTransaction) element).getTransactionPath();
            }
        }

        /**
         * Accesses the element instance represented by this callback descriptor.
         * @return the element instance
         */
        public final ElementInstance getElementInstance() {
            return element;
        }

        public Point getLocation() {
            // A new Point is built on every call, so callers can change it without touching the
            // element.
            return new Point(element.getXPos(), element.getYPos());
        }

        public final String getCommandName() {
            return element.getDesc();
        }

        /**
         * Checks if the script is paused on a checkpoint, indicating that the script can be paused
         * or stopped without leaving the DUT in an undesirable state.
         *
         * @return <code>true</code> if the script is paused on a checkpoint
         */
        public final boolean isCheckpoint() {
            return element.getCheckPoint();
        }

        /**
         * Returns the class name of the command.
         * @return the class name
         */
        public @Override String getStepType() {
            // For example, a toggle element reports "ToggleTransaction".
            return element.getClass().getSimpleName();
        }

        /**
         * @return the command name, or "{@code Unknown}" if unknown.
         */
        @Override
        public String getName() {
            String commandName = getCommandName();
            if (commandName != null) return commandName;
            else return "Unknown";
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof InterpretedScriptStepDescriptor) {
                InterpretedScriptStepDescriptor step = (InterpretedScriptStepDescriptor) o;
                // Two interpreted descriptors are equal when they share timestamp, context,
                // position and device instance; name and description are ignored.
                return timestamp == step.timestamp && context.equals(step.context)
                                                   && getPosition().equals(step.getPosition())
                                                   && device == step.device;
            } else {
                // Any other type is compared by the superclass rules.
                return super.equals(o);
            }
        }
    }
}
