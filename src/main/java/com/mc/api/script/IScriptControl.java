package com.mc.api.script;

import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.script.callback.ScriptStepCallback;
import com.mc.api.script.exception.AsynchronousUserException;

/**
 * Interface for classes that allow script control during execution.
 */
public interface IScriptControl extends DeviceControlCallback
{
    /**
     * Pauses script execution at the line it's currently executing.
     */
    void pause();
    
    /**
     * Steps into the next script step.
     */
    void stepInto(ScriptStepCallback callback);
    
    /**
     * Steps over the next script step.
     */
    void stepOver(ScriptStepCallback callback);
    
    /**
     * Resumes script execution after a pause.
     */
    void resume();
    
    /**
     * Restarts the script.
     */
    void restart();
    
    /**
     * Signals a request to stop execution to the script.
     * 
     * @see #isStopped()
     */
    void stop();
    
    /**
     * @see #isRunning()
     * @see #isPaused()
     * @see #isRestarting()
     * @see #isStopped()
     */
    boolean isStarted();
    
    /**
     * Returns "true", if the context is currently running.
     * 
     * @see #isStarted()
     * @see #isPaused()
     * @see #isRestarting()
     * @see #isStopped()
     */
    boolean isRunning();
    
    /**
     * Returns "true", if the context is currently paused.
     * 
     * @see #isStarted()
     * @see #isRunning()
     * @see #isRestarting()
     * @see #isStopped()
     */
    boolean isPaused();
    
    /**
     * Returns "true", if the context is currently stepping through the script.
     * 
     * @see #isStarted()
     * @see #isRunning()
     * @see #isPaused()
     * @see #isRestarting()
     * @see #isStopped()
     */
    boolean isStepping();
    
    /**
     * Returns "true", if the script has been set to restart mode.
     * 
     * @see #isStarted()
     * @see #isRunning()
     * @see #isPaused()
     * @see #isStopped()
     */
    boolean isRestarting();
    
    /**
     * Returns "true", if the script has been set to stop mode.
     * 
     * @see #isStarted()
     * @see #isRunning()
     * @see #isPaused()
     * @see #isRestarting()
     */
    boolean isStopped();
    
    /**
     * Waits for the control state of the context.
     * 
     * @throws AsynchronousUserException
     *             Thrown by the context, if the user hits "stop".
     * @throws InterruptedException
     *             Thrown by the context, if the script has been aborted.
     */
    @Override
    void waitForControl(boolean checkStop, boolean checkInterrupt) throws AsynchronousUserException, InterruptedException;
}
