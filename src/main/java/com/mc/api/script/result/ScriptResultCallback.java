/*
 * Single-method listener for a ScriptResult; ScriptHelper keeps a set of them through
 * addResultCallback.
 */
package com.mc.api.script.result;

public interface ScriptResultCallback {
    void resultAvailable(ScriptResult result);
}
