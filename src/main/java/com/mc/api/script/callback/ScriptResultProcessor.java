package com.mc.api.script.callback;

import com.mc.api.script.result.ScriptResult;

/**
 * Script result processor which can be executed on any result before it is returned to the caller.
 * Once processed, the result will be passed to the next registered processor.
 */
public interface ScriptResultProcessor {

    /**
     * Process the given result before passing it to the next processor.
     *
     * @param result the result from the previous processor (if any)
     * @return the updated result
     */
    public ScriptResult processResult(ScriptResult result);
}
