/*
 * Supplies helper types for the script interpreter: a value holder that copies wait and failure
 * settings out of many element command types, recorders that capture device activity between a
 * start and a stop call, and comparators that order branch objects by position. HelperWait is
 * filled once in a constructor, with the timeout converted from seconds to milliseconds, and is
 * then read through getters. The recorders share one protocol: construct with a device and the
 * command that started recording, call startRecording, later call stopRecording, and only then
 * read the captured frame indices, log or frame list. ImageIntervalRecording adds a background
 * thread that samples the device's current frame index until stopRecording interrupts it.
 */
package com.mc.api.script;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.common.Log;
import com.mc.script.commands.branch.BranchDefault;
import com.mc.script.commands.branch.BranchObject;
import com.mc.script.commands.element.AdvancedFindAndTouch;
import com.mc.script.commands.element.ClickText;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.EnterText;
import com.mc.script.commands.element.ExecuteAction;
import com.mc.script.commands.element.ExtractTextObject;
import com.mc.script.commands.element.FindAndTouch;
import com.mc.script.commands.element.FindStateAndTouch;
import com.mc.script.commands.element.FindTextAndTouch;
import com.mc.script.commands.element.HelperExtractVideo;
import com.mc.script.commands.element.PickData;
import com.mc.script.commands.element.SendKeys;
import com.mc.script.commands.element.SimpleWaitEvent;
import com.mc.script.commands.element.StartRecording;
import com.mc.script.commands.element.ToggleRecording;
import com.mc.script.commands.element.WaitAudio;
import com.mc.script.commands.element.WaitImage;
import com.mc.script.commands.element.WaitState;
import com.mc.script.commands.element.WaitText;
import com.mc.script.commands.element.WebFindAndClick;
import com.mc.script.commands.element.WebWaitText;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A helper class for {@code ScriptInterpreter}.
 *
 */

class ScriptInterpreterUtils
{
    /**
     * Milliseconds per second; command timeouts and recording intervals are held in seconds and
     * multiplied by this before use as milliseconds.
     */
    static final long ONE_SECOND = 1000;

    /**
     * Snapshot of one command's timeout and failure settings, so callers can treat every supported
     * command kind through one type. Each constructor copies the same seven values from its
     * command, with the fail message stored as errorMessage; supporting another command kind means
     * adding one more constructor of the same form.
     */
    static final class HelperWait
    {
        /**
         * The command itself, kept so callers can still reach it after its settings have been
         * copied out.
         */
        private final ElementInstance elementInstance;
        /**
         * Wait limit in milliseconds, not the seconds value the command stores.
         */
        private final long timeout;
        private final boolean failOnTimeout;
        private final String mainCategory;
        private final String errorType;
        private final String errorMessage;
        private final int errorCodeValue;
        
        HelperWait(final WaitImage command)
        {
            elementInstance = command;
            // The product is computed in long arithmetic, so a command timeout of 30 becomes 30000
            // milliseconds.
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }
        
        HelperWait(final SendKeys command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }
        
        HelperWait(final FindAndTouch command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }
        
        HelperWait(final FindTextAndTouch command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }
        
        HelperWait(final AdvancedFindAndTouch command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }
        
        HelperWait(final FindStateAndTouch command) 
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }
        
        HelperWait(final WaitText command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }

        HelperWait(final SimpleWaitEvent command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }

        HelperWait(final WaitAudio command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }

        HelperWait(final WaitState command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }
        
        HelperWait(final WebFindAndClick command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }
        
        HelperWait(final WebWaitText command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }

        HelperWait(final ClickText command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }

        HelperWait(final EnterText command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }

        HelperWait(final PickData command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }

        HelperWait(final ExtractTextObject command)
        {
            elementInstance = command;
            timeout = (long) command.getTimeout() * ONE_SECOND;
            failOnTimeout = command.getFailOnTimeout();
            mainCategory = command.getMainCategory();
            errorType = command.getErrorType();
            errorMessage = command.getFailMessage();
            errorCodeValue = command.getErrorCodeValue();
        }

        final ElementInstance getElementInstance()
        {
            return elementInstance;
        }

        final long getTimeout()
        {
            return timeout;
        }

        final boolean isFailOnTimeout()
        {
            return failOnTimeout;
        }

        final String getMainCategory()
        {
            return mainCategory;
        }

        final String getErrorType()
        {
            return errorType;
        }

        final String getErrorMessage()
        {
            return errorMessage;
        }

        final int getErrorCodeValue()
        {
            return errorCodeValue;
        }
    }

    /**
     * Used as a helper class for execution commands that need to record some of the phone activity during execution.
     *
     */

    static class HelperRecording
    {
        /**
         * Shared with subclasses, which sample frames or collect the log from the same device.
         */
        protected final Device device;

        /**
         * The command that began recording; ImageIntervalRecording reads its sampling interval
         * from it.
         */
        protected final ElementInstance startCommand;

        /**
         * Both stay 0 until the matching start or stop call runs, and subclasses that override
         * those calls without calling super leave them at 0.
         */
        private int startFrame;
        private int endFrame;

        HelperRecording(final Device device, final ElementInstance startCommand)
        {
            this.device = device;
            this.startCommand = startCommand;
        }

        /**
         * Stores the device's frame index at this moment; call it before stopRecording so the two
         * indices bracket the recorded span.
         */
        void startRecording() throws DeviceExecutionException
        {
            startFrame = device.getCurrentFrameIndex();
        }

        /**
         * After both calls the recorded span runs from getStartFrameIndex to getEndFrameIndex.
         */
        void stopRecording() throws DeviceExecutionException
        {
            endFrame = device.getCurrentFrameIndex();
        }

        int getStartFrameIndex()
        {
            return startFrame;
        }

        int getEndFrameIndex()
        {
            return endFrame;
        }

        ElementInstance getStartCommand()
        {
            return startCommand;
        }
    }

    /**
     * Captures the device log between start and stop instead of frame indices; neither override
     * calls super, so the inherited frame indices stay 0.
     */
    static class LogRecording extends HelperRecording
    {
        /**
         * Null until stopRecording stores the text returned by the device.
         */
        String log;

        LogRecording(final Device device, final ElementInstance startCommand)
        {
            super(device, startCommand);
        }

        @Override
        void startRecording() throws DeviceExecutionException
        {
            device.startLogging();
        }

        @Override
        void stopRecording() throws DeviceExecutionException
        {
            log = device.stopLogging();
        }

        String getLog()
        {
            return log;
        }
    }

    /**
     * Samples the device's current frame index at a fixed interval on a background thread, and
     * also records the start and end frames through the base class. The thread is created once in
     * the constructor and a Java thread can be started only once, so each instance records a
     * single span.
     */
    static class ImageIntervalRecording extends HelperRecording
    {
        private final Thread intervalThread;
        /**
         * Written only by the sampling thread; stopRecording joins that thread, so reads made
         * after it returns see every sample.
         */
        private final List<Integer> frameIDs = new LinkedList<Integer>();

        ImageIntervalRecording(final Device device, final ElementInstance startCommand)
        {
            super(device, startCommand);
            intervalThread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        while (true)
                        {
                            // Samples first and sleeps afterwards, so the first entry is taken as
                            // soon as the thread starts.
                            frameIDs.add(ImageIntervalRecording.this.device.getCurrentFrameIndex());
                            // The interval is looked up from the start command on every pass and
                            // treated as seconds; an interval of 2 gives a pause of 2000
                            // milliseconds between samples.
                            sleep(findFrameRate(startCommand) * ONE_SECOND);
                        }
                    }
                    catch (final DeviceExecutionException e)
                    {
                        // A device failure ends sampling for good; the entries taken so far stay
                        // in the list.
                        Log.error(e);
                    }
                    catch (final InterruptedException e)
                    {
                        // Interruption from stopRecording normally lands here during sleep; the
                        // flag is set again, one final sample is added, and the thread ends.
                        Thread.currentThread().interrupt();
                        // take one more frame simulating the stopRecording() event
                        try
                        {
                            frameIDs.add(ImageIntervalRecording.this.device.getCurrentFrameIndex());
                        }
                        catch (final DeviceExecutionException e1)
                        {
                            Log.error(e1);
                        }
                    }
                }

                // Chooses the sampling interval by command kind: StartRecording gives its frame
                // rate, while ToggleRecording and ExecuteAction give their image interval when
                // their capture or proof type names INTERVAL_IMAGE and their frame rate otherwise.
                private long findFrameRate(final ElementInstance command)
                {
                    if (command instanceof StartRecording)
                    {
                        return ((StartRecording) command).getFrameRate();
                    }
                    else if (command instanceof ToggleRecording)
                    {
                        HelperExtractVideo video = ((ToggleRecording) command).getAlwaysHelperExtractVideo();
                        // Enum valueOf throws IllegalArgumentException when the capture type
                        // string matches no ScriptResultCaptureType constant.
                        if (ScriptResultCaptureDescriptor.ScriptResultCaptureType.valueOf(video.getCaptureType())
                                == ScriptResultCaptureDescriptor.ScriptResultCaptureType.INTERVAL_IMAGE)
                        {
                            return video.getImageInterval();
                        }
                        else
                        {
                            return video.getFrameRate();
                        }
                    }
                    else if (command instanceof ExecuteAction)
                    {
                        ExecuteAction execute = (ExecuteAction) command;
                        // Same choice as above, keyed on the proof type string instead of a
                        // capture type.
                        if (ScriptResultCaptureDescriptor.ScriptResultCaptureType.valueOf(execute.getProofType())
                                == ScriptResultCaptureDescriptor.ScriptResultCaptureType.INTERVAL_IMAGE)
                        {
                            return execute.getImageInterval();
                        }
                        else
                        {
                            return execute.getAudioVideoProofFrameRate();
                        }
                    }
                    else
                    {
                        // Any other command kind is rejected with IllegalArgumentException.
                        throw new IllegalArgumentException("Unknown command: " + command);
                    }
                }
            };
        }

        @Override
        void startRecording() throws DeviceExecutionException
        {
            // Sampling begins before the base class reads the start frame.
            intervalThread.start();
            super.startRecording();
        }

        @Override
        void stopRecording() throws DeviceExecutionException
        {
            try
            {
                // The interrupt wakes the thread from its sleep; join then waits until its final
                // sample is added, so the list is complete when this method returns.
                intervalThread.interrupt();
                intervalThread.join();
            }
            catch (final InterruptedException e)
            {
                // If the calling thread is itself interrupted while waiting, its flag is restored
                // and the end frame is still recorded below.
                Thread.currentThread().interrupt();
                Log.error(e);
            }
            super.stopRecording();
        }

        /**
         * Returns the live list rather than a copy; read it only after stopRecording.
         */
        List<Integer> getFrameIDs()
        {
            return frameIDs;
        }
    }

    /**
     * Sorts branches by ascending position; Integer.compareTo avoids the overflow that subtracting
     * two positions could cause. Positions 3 and 1 compare as positive, so the branch at 1 comes
     * first.
     */
    static final Comparator<BranchObject> branchComparator = new Comparator<BranchObject>()
    {
        @Override
        public int compare(final BranchObject o1, final BranchObject o2)
        {
            return new Integer(o1.getPosition()).compareTo(o2.getPosition());
        }
    };

    /**
     * Same position order, except that BranchDefault instances are placed after every other
     * branch. For a default branch and branches at positions 2 and 1 the sorted order is 1, 2,
     * default.
     */
    static final Comparator<BranchObject> branchCommandBranchComparator = new Comparator<BranchObject>()
    {
        @Override
        public int compare(final BranchObject o1, final BranchObject o2)
        {
            // The identity check makes an object compare equal to itself, including a default
            // branch.
            if (o1 == o2)
            {
                return 0;
            }

            if (o1 instanceof BranchDefault)
            {
                return 1;
            }

            if (o2 instanceof BranchDefault)
            {
                return -1;
            }

            // Neither object is a default branch here, so plain position order decides.
            return new Integer(o1.getPosition()).compareTo(o2.getPosition());
        }
    };
}
