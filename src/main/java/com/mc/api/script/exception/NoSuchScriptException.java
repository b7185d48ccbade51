package com.mc.api.script.exception;

import com.mc.api.script.IScriptContext;

/**
 * Exception thrown when the specified script cannot be accessed.
 */
public class NoSuchScriptException extends ScriptFailureException {

    private static final long serialVersionUID = 316280981871565323L;

    /**
     * Public constructor
     *
     * @param context the script context
     * @param message the detail message
     */
    public NoSuchScriptException(IScriptContext context, String message) {
        // Carries only a message, with no underlying cause.
        super(context, message);
    }
}
