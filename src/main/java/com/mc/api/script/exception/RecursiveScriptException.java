package com.mc.api.script.exception;

import com.mc.api.script.IScript;
import com.mc.api.script.IScriptContext;
import com.mc.api.util.NameUtils;

/**
 * Exception thrown when a script calls another script in a recursive loop.
 */
public class RecursiveScriptException extends ScriptFailureException {

    private static final long serialVersionUID = 1263733212901819063L;

    /**
     * @param ctx the context of the script attempting to call back to the caller script
     * @param callingScript the script which spawned the recursive call
     */
    public RecursiveScriptException(IScriptContext ctx, IScript callingScript) {
        // A null calling script is shown as "null" in the message; ctx must not be null, since its
        // script name is read.
        super(ctx, "Recursive action calls are not allowed; script " +
                   (callingScript != null ? NameUtils.toUserFriendlyPath(callingScript.getName()) : callingScript) +
                   " cannot call " + NameUtils.toUserFriendlyPath(ctx.getScriptName()) + ".");
    }
}
