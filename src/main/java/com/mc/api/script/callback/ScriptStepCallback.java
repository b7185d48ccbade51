package com.mc.api.script.callback;

/**
 * Interface whose instances can be fired whenever a script step is completed (whether the script
 * is still running or not).
 */
public interface ScriptStepCallback {

    /**
     * Called when the step completes.
     *
     * @param success <code>false</code> if the step threw an exception or <code>true</code> otherwise
     * @param stackTrace a stack trace indicating the calling point (the exception, if one was thrown)
     */
    public void stepFinished(boolean success, StackTraceElement[] stackTrace);
}
