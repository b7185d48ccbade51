package com.mc.api.script.callback;

/**
 * Interface whose instances can receive callbacks when a script is interrupted.
 */
public interface ScriptInterruptedCallback {

    /**
     * Called when the script is interrupted.
     */
    public void scriptInterrupted();
}
