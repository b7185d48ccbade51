package com.mc.api.script.exception;

import com.mc.api.script.IScriptContext;

/**
 * Exception thrown when a user executes a script on a thread other than the development
 * environment's event queue.
 */
@SuppressWarnings("javadoc")
public final class AsynchronousUserException extends ScriptFailureException {

    private static final long serialVersionUID = 1L;

    public AsynchronousUserException(IScriptContext context, Exception cause) {
        super(context, cause);
    }

    /**
     * The only constructor takes an Exception, and a cause can be set only once, so this cast
     * holds.
     */
    public final @Override Exception getCause() {
        return (Exception) super.getCause();
    }
}
