package com.mc.api.device.callback;

import com.mc.api.device.Device;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.util.Position;
import com.mc.api.util.ReturnCodeWrapper;
import com.mc.api.util.XYPosition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * This interface is implemented by objects that would like to control the waiting for control <br>
 * and script step progress for a script's Device.<br> These objects will be called whenever internal functions<br>
 * are being called to execute a step on a {@link Device}
 * <p>
 * Note that the methods will be called in the same Thread of the step.
 */
public interface DeviceControlCallback
{
    /**
     * Objects implementing this interface will be called before a script Step will execute.<br>
     * If it returns true, execution will continue and the device lock and connection to the
     * Ensemble Gateway will be re-acquired.
     * 
     * @param device 
     */
    boolean waitForDevice(Device device);

    /**
     * Objects implementing this interface will be called before a script Step will execute,<br>
     * to wait until control of the device is available.
     */
    void waitForControl(boolean notifyDeviceInterrupted, boolean notifyDeviceReleased) throws AsynchronousUserException, InterruptedException;

    /**
     * Notify the controller that a script step has started to execute.
     * 
     * @param context
     * @param stepDescriptor
     */
    void stepStarted(IScriptContext context, StepDescriptor stepDescriptor);

    /**
     * Notify the controller that a script step has finished to execute.
     * 
     * @param context
     * @param stepDescriptor
     * @param rc
     */
    void stepFinished(IScriptContext context, StepDescriptor stepDescriptor, ReturnCodeWrapper.ReturnCode rc);

    /** This class provides driver implementations information needed to perform the execution of a specific Step. */
    class StepDescriptor
    {
        /**
         * These identity fields are fixed at construction. The mutable display fields below are
         * pushed to every copy made with the copy constructor.
         */
        protected final IScriptContext context;
        protected final Device device;
        protected final StackTraceElement[] stackTrace;
        protected final long timestamp;
        /**
         * Copy-on-write lets copies register while a setter is iterating, without a
         * ConcurrentModificationException.
         */
        protected final List<StepDescriptor> clonedSteps = new CopyOnWriteArrayList<StepDescriptor>();
        protected final boolean hadDeviceControl;

        protected Position position;
        protected String description;
        protected String instructions;
        protected String note;
        protected String stepOutput;
        protected String toggleTransactionStepPath;

        /**
         * Taking the timestamp pauses the calling thread for about 2 ms. The position defaults
         * from the first stack frame.
         */
        public StepDescriptor(IScriptContext context, StackTraceElement[] stackTrace, Device device, boolean hadDeviceControl)
        {
            this.context = context;
            this.stackTrace = stackTrace;
            this.device = device;
            this.timestamp = getTimestampMillisec();
            this.hadDeviceControl = hadDeviceControl;

            setDefaultPosition();
        }

        /**
         * The copy shares every identity field, so it equals the original. It registers with the
         * original to follow later setter calls. Description, instructions, note and output are
         * not copied.
         */
        public StepDescriptor(StepDescriptor step)
        {
            this.context = step.context;
            this.stackTrace = step.stackTrace;
            this.device = step.device;
            this.timestamp = step.timestamp;
            this.hadDeviceControl = step.hadDeviceControl;

            // The position is recomputed from the shared trace, not copied, so a position set
            // earlier on the original is not inherited.
            setDefaultPosition();
            step.clonedSteps.add(this);
        }

        public final IScriptContext getScriptContext()
        {
            return context;
        }

        public final StackTraceElement[] getStackTrace()
        {
            return stackTrace;
        }

        public final long getTimestamp()
        {
            return this.timestamp;
        }

        /**
         * Get the MCD id of the device for this StepDescriptor
         * @return the MCD id
         */
        public int getDeviceMCD()
        {
            return this.device.getID();
        }

        public boolean hadDeviceControl()
        {
            return this.hadDeviceControl;
        }

        private void setDefaultPosition()
        {
            if (stackTrace != null && stackTrace.length > 0)
            {
                // Only the line number of element 0 is used.
                StackTraceElement lastElement = stackTrace[0];

                setPosition(new Position(lastElement.getLineNumber()));
            }
            else
            {
                // Without a stack trace, the position falls back to XYPosition(0, 0).
                setPosition(new XYPosition(0, 0));
            }
        }

        /**
         * Every setter propagates recursively, so copies of copies also receive the value.
         */
        public void setPosition(Position position)
        {
            this.position = position;

            for (StepDescriptor step : clonedSteps)
            {
                step.setPosition(position);
            }
        }

        public void setDescription(String description)
        {
            this.description = description;

            for (StepDescriptor step : clonedSteps)
            {
                step.setDescription(description);
            }
        }

        public void setInstructions(String instructions)
        {
            this.instructions = instructions;

            for (StepDescriptor step : clonedSteps)
            {
                step.setInstructions(instructions);
            }
        }

        public void setNote(String note)
        {
            this.note = note;

            for (StepDescriptor step : clonedSteps)
            {
                step.setNote(note);
            }
        }

        public void setStepOutput(String result)
        {
            this.stepOutput = result;

            for (StepDescriptor step : clonedSteps)
            {
                step.setStepOutput(result);
            }
        }

        public Position getPosition()
        {
            return position;
        }

        public String getDescription()
        {
            return description;
        }

        public String getInstructions()
        {
            return instructions;
        }

        public String getNote()
        {
            return note;
        }

        /**
         * No setter exists here. Only subclasses or classes in this package can assign this field.
         */
        public String getToggleTransactionStepPath()
        {
            return toggleTransactionStepPath;
        }

        public String getStepOutput()
        {
            return stepOutput;
        }

        public String getName()
        {
            if (stackTrace != null && stackTrace.length > 0)
            {
                StackTraceElement lastElement = stackTrace[0];

                // Uses StackTraceElement's format, e.g. "Class.method(File.java:42)".
                return lastElement.toString();
            }
            else
            {
                return "Unknown";
            }
        }

        public String getDisplayName()
        {
            return getName();
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == null)
            {
                return false;
            }

            if (o instanceof StepDescriptor)
            {
                StepDescriptor step = (StepDescriptor) o;

                // Steps are equal when timestamp, context and device match and this trace is a
                // prefix of the other's. If either trace is null, traces are not compared.
                if (timestamp != step.timestamp)
                {
                    return false;
                }
                if (context == null ? step.context != null : !context.equals(step.context))
                {
                    return false;
                }
                if (device == null ? step.device != null : !device.equals(step.device))
                {
                    return false;
                }
                if (stackTrace != null && step.stackTrace != null)
                {
                    for (int i = 0; i < stackTrace.length; i++)
                    {
                        if (step.stackTrace.length <= i || !step.stackTrace[i].equals(stackTrace[i]))
                        {
                            return false;
                        }
                    }
                }

                return true;
            }
            // This is Object.equals, so it is false for any non-StepDescriptor.
            return super.equals(o);
        }

        @Override
        public int hashCode()
        {
            // Hashes the low 32 bits of the timestamp, which equal steps always share.
            return (int) timestamp;
        }

        @Override
        public String toString()
        {
            return getName();
        }

        /**
         * We return system millisecond time and sleep 2 ms to ensure unique timestamps
         * For each stack trace. If they are not unique, they can be merged into the same block by the sequence
         * processor.
         * @return Unique time in milliseconds
         */
        private long getTimestampMillisec()
        {
            // The time is read before sleeping, so descriptors built one after another on one
            // thread differ by at least 2 ms, unless the sleep is interrupted.
            long timeStampMilliSec = System.currentTimeMillis();
            try
            {
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller. The timestamp is still returned.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            return timeStampMilliSec;
        }
    }
}
