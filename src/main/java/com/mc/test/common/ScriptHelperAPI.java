package com.mc.test.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class to manipulate the static script settings of each MessageCenterDevice
 *
 */
public class ScriptHelperAPI {
    /**
     * One helper per device ID, shared by all threads. Entries are created only by the setters
     * below and dropped only by removeScriptHelper.
     */
    private static ConcurrentHashMap<Integer, ScriptHelper> s_scriptHelpers = new ConcurrentHashMap<>();

    /**
     *  Utility class, hide the default constructor
     */
    private ScriptHelperAPI() {
        // Utility class, hide the default constructor
    }

    /**
     * Get the ScriptHelper associated with the specified MessageCenterDevice
     * @param mcdID the MessageCenterDevice's globally unique ID
     * @return the ScriptHelper associated with the specified MessageCenterDevice
     */
    public static ScriptHelper getScriptHelper(int mcdID) {
        // Null for a device whose setters have never run, or whose helper was removed.
        return s_scriptHelpers.get(mcdID);
    }

    /**
     * Remove the script helper associated with the specified MessageCenterDevice
     * @param mcdID the MessageCenter Device's globally unique ID
     */
    public static void removeScriptHelper(int mcdID) {
        // A later setter for the same ID starts over with a fresh helper holding default values.
        s_scriptHelpers.remove(mcdID);
    }

    /**
     * Add a scriptset ID to the ScriptHelper associated with the specified MessageCenterDevice
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param scriptsetID the script set ID
     */
    public static void setScriptsetID(int mcdID, int scriptsetID) {
        ScriptHelper scriptHelper = createScriptHelper(mcdID);
        if(scriptHelper != null) {
            scriptHelper.setScriptsetID(scriptsetID);
        }
    }

    /**
     * Add a script file path to the ScriptHelper associated with the specified MessageCenterDevice
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param scriptPath the path of a script file
     */
    public static void setScriptPath(int mcdID, String scriptPath) {
        ScriptHelper scriptHelper = createScriptHelper(mcdID);
        if(scriptHelper != null) {
            scriptHelper.setScriptPath(scriptPath);
        }
    }

    /**
     * Returns the existing helper or registers a new default one, so it never returns null.
     */
    private static ScriptHelper createScriptHelper(int mcdID) {
        ScriptHelper scriptHelper = s_scriptHelpers.get(mcdID);
        if(scriptHelper == null) {
            scriptHelper = new ScriptHelper();
            s_scriptHelpers.put(mcdID, scriptHelper);
        }

        return scriptHelper;
    }
 }
