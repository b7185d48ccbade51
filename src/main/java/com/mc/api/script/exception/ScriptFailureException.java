package com.mc.api.script.exception;

import com.mc.api.script.IScriptContext;

/**
 * Superclass exception for script failures.
 */
public class ScriptFailureException extends Exception {

    private static final long serialVersionUID = -709979436521527839L;

    /**
     * May be null, since none of the constructors check it.
     */
    private final IScriptContext context;

    /**
     * @param ctx the context of the failed script (or step)
     * @param cause the exception that caused the failure
     */
    public ScriptFailureException(IScriptContext ctx, Throwable cause) {
        // With no message given, getMessage returns the cause's toString, or null when the cause
        // is null.
        super(cause);
        context = ctx;
    }

    /**
     * @param ctx the context of the failed script (or step)
     * @param message User-friendly error message
     * @param cause the exception that caused the failure
     */
    public ScriptFailureException(IScriptContext ctx, String message, Throwable cause) {
        super(message, cause);
        context = ctx;
    }

    /**
     * @param ctx the context of the failed script (or step)
     * @param message User-friendly error message
     */
    public ScriptFailureException(IScriptContext ctx, String message) {
        super(message);
        context = ctx;
    }

    /**
     * Accesses the script context associated with this exception
     * @return the script context
     */
    public final IScriptContext getScriptContext() {
        return context;
    }
}
