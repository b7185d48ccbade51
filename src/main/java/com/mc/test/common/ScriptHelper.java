/*
 * Holds one set of script settings (scriptset ID, script path, callback, device-lock flag) as
 * plain mutable fields, which ScriptHelperAPI keeps one of per ID and fills through these setters.
 */
package com.mc.test.common;

import com.mc.test.script.ITestCallback;

public class ScriptHelper {
    private int m_scriptsetID;
    private String m_scriptPath;
    private ITestCallback m_callback;
    private boolean m_lockDevices;

    public ScriptHelper() {
        resetToDefault();
    }

    /**
     * The constructor calls this too, so a new instance and a reset one start from identical
     * defaults.
     */
    public void resetToDefault() {
        // -1 is the value before any setScriptsetID call; the setter stores any int unchecked.
        m_scriptsetID = -1;
        m_scriptPath = null;
        m_callback = null;
        m_lockDevices = false;
    }

    public int getScriptsetID() {
        return m_scriptsetID;
    }

    public void setScriptsetID(int scriptsetid) {
        m_scriptsetID = scriptsetid;
    }

    public String getScriptPath() {
        return m_scriptPath;
    }

    public void setScriptPath(String scriptPath) {
        m_scriptPath = scriptPath;
    }

    public ITestCallback getCallback() {
        return m_callback;
    }

    public void setCallback(ITestCallback callback) {
        m_callback = callback;
    }

    public boolean isLockDevices() {
        return m_lockDevices;
    }

    public void setLockDevices(boolean lockDevices) {
        m_lockDevices = lockDevices;
    }
}
