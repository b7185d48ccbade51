/*
 * Static helpers that copy settings from a resource bundle into the DataNode of a script command,
 * choosing the resource instance that matches the command's device type. Each resolve method finds
 * the device type (from the element's slot or the macro device), loads the bundle by id through
 * getResourceBundle, picks the instance for that device, parses its XML and copies named values
 * either onto incoming itself or onto one of its Helper children. Overloads that take a
 * ScriptElement send any failure to handleException, which logs it and throws CodeGenException
 * naming the script and command. Overloads that take a DataAccess only log, so incoming may be
 * left partly filled.
 */
package com.mc.script;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.dos.ResourceFinder;
import com.mc.common.dos.ResourceUtil;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.ResourceBundle;
import com.mc.obmodel.ResourceInstance;
import com.mc.obmodel.ScriptDevice;
import com.mc.obmodel.ScriptElement;

public class ResourceResolve {
    // this method is used to fill datanode with the resource values
    public static void setVariableResolve(DataNode incoming, ScriptElement scriptElement, Device macroDevice, int resBunlId) {
        try {
            DataAccess dataAccess = scriptElement.getDataAccess();
            int deviceType = getDeviceTypeId(scriptElement, macroDevice);
            DataNode dtNode = ResourceResolve.getInstanceXML(ResourceResolve.getResourceBundle(
                    dataAccess, resBunlId), deviceType);
            incoming.putString("VariableValue", dtNode.getString("VariableValue"));
            // incoming must already hold a Helper child of type HelperVariable, and so must the
            // resource XML; only the first match of each is used, and an empty result makes the
            // [0] index throw, which also ends in handleException.
            DataNode help = incoming.findChildren("Helper", "HelperVariable")[0];
            DataNode helpRes = dtNode.findChildren("Helper", "HelperVariable")[0];
            help.putString("BooleanValue", helpRes.getString("BooleanValue"));
            help.putString("NumericValue", helpRes.getString("NumericValue"));
            help.putString("TextValue", helpRes.getString("TextValue"));
            help.putString("BooleanTrue", helpRes.getString("BooleanTrue"));
            help.putString("ColorValue", helpRes.getString("ColorValue"));
        } catch (Exception ex) {
            handleException(scriptElement, ex);
        }
    }

    // this method is used to fill datanode with the resource values
    public static void sendKeysResolve(DataNode incoming, ScriptElement scriptElement, Device macroDevice, int resBunlId) {
        try {
            DataAccess dataAccess = scriptElement.getDataAccess();
            int deviceType = getDeviceTypeId(scriptElement, macroDevice);
            DataNode dtNode = ResourceResolve.getInstanceXML(ResourceResolve.getResourceBundle(
                    dataAccess, resBunlId), deviceType);
            // The resource stores the key sequence under VkeyString but the command expects it
            // under keydata; the other five keys are copied under the same names.
            incoming.putString("keydata", dtNode.getString("VkeyString"));
            incoming.putString("KeyMode", dtNode.getString("KeyMode"));
            incoming.putString("HoldTime", dtNode.getString("HoldTime"));
            incoming.putString("DelayTime", dtNode.getString("DelayTime"));
            incoming.putString("TotalWait", dtNode.getString("TotalWait"));
            incoming.putString("NoWaitForKeyPresses", dtNode.getString("NoWaitForKeyPresses"));
        } catch (Exception ex) {
            handleException(scriptElement, ex);
        }
    }

    // this method is used to fill datanode with the resource values
    public static void waitImageResolve(DataNode incoming, ScriptElement scriptElement, Device macroDevice, int resBunlId) {
        try {
            DataAccess dataAccess = scriptElement.getDataAccess();
            int deviceType = getDeviceTypeId(scriptElement, macroDevice);
            ResourceBundle rBundl = ResourceResolve.getResourceBundle(dataAccess, resBunlId);
            ResourceInstance resInst = ResourceResolve.getResourceInstance(rBundl, deviceType);
            DataNode datNode = null;
            datNode = DataNode.fromXML(resInst.getXmlData());
            // The image header id, version and format are written twice, here on incoming itself
            // and below on the HelperWaitImage child, so readers of either node see the same
            // image.
            incoming.put("ImageHeaderId", resInst.getImageHeaderID());
            incoming.putInt("ImageVersion", resInst.getImageHeader().getVersion());
            incoming.putString("ImageFormat", resInst.getImageHeader().getImageFormat());

            DataNode help = incoming.findChildren("Helper", "HelperWaitImage")[0];
            DataNode helpRes = datNode.findChildren("Helper", "HelperWaitImage")[0];
            help.putBool("IncludeSelection", helpRes.getBool("IncludeSelection"));
            help.putInt("SelectX", helpRes.getInt("SelectX"));
            help.putInt("SelectY", helpRes.getInt("SelectY"));
            help.putInt("SelectW", helpRes.getInt("SelectW"));
            help.putInt("SelectH", helpRes.getInt("SelectH"));
            help.putInt("ImageWidth", helpRes.getInt("ImageWidth"));
            help.putInt("ImageHeight", helpRes.getInt("ImageHeight"));
            help.putBool("FixedImage", helpRes.getBool("FixedImage"));

            help.put("ImageHeaderId", resInst.getImageHeaderID());
            help.putInt("ImageVersion", resInst.getImageHeader().getVersion());
            help.putString("ImageFormat", resInst.getImageHeader().getImageFormat());
            // Each of the three thresholds falls back to 100 when the stored value is zero or
            // negative; for example a stored PixelThreshold of 0 becomes 100, while 75 is kept as
            // 75.
            int i = helpRes.getInt("PixelThreshold");
            if(i <= 0) {
                help.putInt("PixelThreshold", 100);
            } else {
                help.putInt("PixelThreshold", i);
            }
            i = helpRes.getInt("ColorThreshold");
            if(i <= 0) {
                help.putInt("ColorThreshold", 100);
            } else {
                help.putInt("ColorThreshold", i);
            }
            i = helpRes.getInt("AreaThreshold");
            if(i <= 0) {
                help.putInt("AreaThreshold", 100);
            } else {
                help.putInt("AreaThreshold", i);
            }
        } catch (Exception ex) {
            handleException(scriptElement, ex);
        }
    }

    // variant without a script element; errors are only logged
    public static void waitImageResolve(DataNode incoming, DataAccess dataAccess, Device macroDevice, int resBunlId) {
        try {
            // The device type comes straight from macroDevice with no slot lookup, so macroDevice
            // must not be null here or the call fails and is only logged.
            int deviceType = macroDevice.getDeviceTypeID();
            ResourceBundle rBundl = ResourceResolve.getResourceBundle(dataAccess, resBunlId);
            ResourceInstance resInst = ResourceResolve.getResourceInstance(rBundl, deviceType);
            DataNode datNode = null;
            datNode = DataNode.fromXML(resInst.getXmlData());
            incoming.put("ImageHeaderId", resInst.getImageHeaderID());
            incoming.putInt("ImageVersion", resInst.getImageHeader().getVersion());
            incoming.putString("ImageFormat", resInst.getImageHeader().getImageFormat());

            DataNode help = incoming.findChildren("Helper", "HelperWaitImage")[0];
            DataNode helpRes = datNode.findChildren("Helper", "HelperWaitImage")[0];
            help.putBool("IncludeSelection", helpRes.getBool("IncludeSelection"));
            help.putInt("SelectX", helpRes.getInt("SelectX"));
            help.putInt("SelectY", helpRes.getInt("SelectY"));
            help.putInt("SelectW", helpRes.getInt("SelectW"));
            help.putInt("SelectH", helpRes.getInt("SelectH"));
            help.putInt("ImageWidth", helpRes.getInt("ImageWidth"));
            help.putInt("ImageHeight", helpRes.getInt("ImageHeight"));
            help.putBool("FixedImage", helpRes.getBool("FixedImage"));

            help.put("ImageHeaderId", resInst.getImageHeaderID());
            help.putInt("ImageVersion", resInst.getImageHeader().getVersion());
            help.putString("ImageFormat", resInst.getImageHeader().getImageFormat());
            int i = helpRes.getInt("PixelThreshold");
            if(i <= 0) {
                help.putInt("PixelThreshold", 100);
            } else {
                help.putInt("PixelThreshold", i);
            }
            i = helpRes.getInt("ColorThreshold");
            if(i <= 0) {
                help.putInt("ColorThreshold", 100);
            } else {
                help.putInt("ColorThreshold", i);
            }
            i = helpRes.getInt("AreaThreshold");
            if (i <= 0) {
                help.putInt("AreaThreshold", 100);
            } else {
                help.putInt("AreaThreshold", i);
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    // this method is used to fill datanode with the resource values
    public static void waitTextResolve(DataNode incoming, ScriptElement scriptElement, Device macroDevice, int resBunlId) {
        try {
            DataAccess dataAccess = scriptElement.getDataAccess();
            int deviceType = getDeviceTypeId(scriptElement, macroDevice);
            ResourceBundle rBundl = ResourceResolve.getResourceBundle(dataAccess, resBunlId);
            ResourceInstance resInst = ResourceResolve.getResourceInstance(rBundl, deviceType);
            DataNode datNode = null;
            datNode = DataNode.fromXML(resInst.getXmlData());

            DataNode help = incoming.findChildren("Helper", "HelperWaitText")[0];
            DataNode helpRes = datNode.findChildren("Helper", "HelperWaitText")[0];
            help.putString("TextToWait", helpRes.getString("TextToWait"));
            help.putInt("SelectedColor", helpRes.getInt("SelectedColor"));
            help.putInt("TextBackground", helpRes.getInt("TextBackground"));
            help.putInt("TextForeground", helpRes.getInt("TextForeground"));
            // A missing language falls back to English; an empty string is not null and is kept as
            // it is.
            String textToWaitLanguage = helpRes.getString("TextToWaitLanguage");
            if (textToWaitLanguage == null) {
                textToWaitLanguage = "English";
            }
            help.putString("TextToWaitLanguage", textToWaitLanguage);
        } catch (ParserException parserEx) {
            handleException(scriptElement, parserEx);
        } catch (Exception ex) {
            handleException(scriptElement, ex);
        }
    }

    // this method is used to fill datanode with the resource values
    public static void waitTextResolve(DataNode incoming, DataAccess dataAccess, Device macroDevice, int resBunlId) {
        try {
            int deviceType = macroDevice.getDeviceTypeID();
            ResourceBundle rBundl = ResourceResolve.getResourceBundle(dataAccess, resBunlId);
            ResourceInstance resInst = ResourceResolve.getResourceInstance(rBundl, deviceType);
            DataNode datNode = null;
            datNode = DataNode.fromXML(resInst.getXmlData());

            DataNode help = incoming.findChildren("Helper", "HelperWaitText")[0];
            DataNode helpRes = datNode.findChildren("Helper", "HelperWaitText")[0];
            help.putString("TextToWait", helpRes.getString("TextToWait"));
            help.putInt("SelectedColor", helpRes.getInt("SelectedColor"));
            help.putInt("TextBackground", helpRes.getInt("TextBackground"));
            help.putInt("TextForeground", helpRes.getInt("TextForeground"));
            String textToWaitLanguage = helpRes.getString("TextToWaitLanguage");
            if (textToWaitLanguage == null) {
                textToWaitLanguage = "English";
            }
            help.putString("TextToWaitLanguage", textToWaitLanguage);
        } catch (ParserException parserEx) {
            Log.error(parserEx);
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    // this method is used to fill datanode with the resource values
    public static void branchWaitImageResolve(DataNode incoming, ScriptElement scriptElement, Device macroDevice, int resBunlId) {
        try {
            DataAccess dataAccess = scriptElement.getDataAccess();
            int deviceType = getDeviceTypeId(scriptElement, macroDevice);
            ResourceBundle rBundl = ResourceResolve.getResourceBundle(dataAccess, resBunlId);
            ResourceInstance resInst = ResourceResolve.getResourceInstance(rBundl, deviceType);
            DataNode datNode = null;
            datNode = DataNode.fromXML(resInst.getXmlData());
            incoming.put("ImageHeaderId", resInst.getImageHeaderID());
            incoming.putInt("ImageVersion", resInst.getImageHeader().getVersion());
            incoming.putString("ImageFormat", resInst.getImageHeader().getImageFormat());

            DataNode helpRes = datNode.findChildren("Helper", "HelperWaitImage")[0];
            incoming.putBool("IncludeSelection", helpRes.getBool("IncludeSelection"));
            incoming.putInt("SelectX", helpRes.getInt("SelectX"));
            incoming.putInt("SelectY", helpRes.getInt("SelectY"));
            incoming.putInt("SelectW", helpRes.getInt("SelectW"));
            incoming.putInt("SelectH", helpRes.getInt("SelectH"));
            incoming.putInt("ImageWidth", helpRes.getInt("ImageWidth"));
            incoming.putInt("ImageHeight", helpRes.getInt("ImageHeight"));
            incoming.putBool("FixedImage", helpRes.getBool("FixedImage"));
            // Same fallback as in waitImageResolve: a threshold of zero or less is stored as 100.
            int i = helpRes.getInt("PixelThreshold");
            if(i <= 0) {
                incoming.putInt("PixelThreshold", 100);
            } else {
                incoming.putInt("PixelThreshold", i);
            }
            i = helpRes.getInt("ColorThreshold");
            if(i <= 0) {
                incoming.putInt("ColorThreshold", 100);
            } else {
                incoming.putInt("ColorThreshold", i);
            }
            i = helpRes.getInt("AreaThreshold");
            if(i <= 0) {
                incoming.putInt("AreaThreshold", 100);
            } else {
                incoming.putInt("AreaThreshold", i);
            }
        } catch (ParserException parserEx) {
            handleException(scriptElement, parserEx);
        } catch (Exception ex) {
            handleException(scriptElement, ex);
        }
    }

    // this method is used to fill datanode with the resource values
    public static void branchWaitTextResolve(DataNode incoming, ScriptElement scriptElement, Device macroDevice, int resBunlId) {
        try {
            DataAccess dataAccess = scriptElement.getDataAccess();
            int deviceType = getDeviceTypeId(scriptElement, macroDevice);
            ResourceBundle rBundl = ResourceResolve.getResourceBundle(dataAccess, resBunlId);
            ResourceInstance resInst = ResourceResolve.getResourceInstance(rBundl, deviceType);
            DataNode datNode = null;
            datNode = DataNode.fromXML(resInst.getXmlData());

            DataNode helpRes = datNode.findChildren("Helper", "HelperWaitText")[0];
            incoming.putString("TextToWait", helpRes.getString("TextToWait"));
            incoming.putInt("SelectedColor", helpRes.getInt("SelectedColor"));
            incoming.putInt("TextBackground", helpRes.getInt("TextBackground"));
            incoming.putInt("TextForeground", helpRes.getInt("TextForeground"));
            String textToWaitLanguage = helpRes.getString("TextToWaitLanguage");
            if (textToWaitLanguage == null) {
                textToWaitLanguage = "English";
            }
            incoming.putString("TextToWaitLanguage", textToWaitLanguage);
        } catch (ParserException parserEx) {
            handleException(scriptElement, parserEx);
        } catch (Exception ex) {
            handleException(scriptElement, ex);
        }
    }

    public static void branchWaitAudioResolve(DataNode incoming, ScriptElement scriptElement, Device macroDevice, int resBunlId) {
    }

    // this method is used to fill datanode with the resource values
    public static void macroResolve(DataNode incoming, ScriptElement scriptElement, Device macroDevice, int resBunlId) {
        try {
            DataAccess dataAccess = scriptElement.getDataAccess();
            int deviceType = getDeviceTypeId(scriptElement, macroDevice);
            DataNode dtNode = ResourceResolve.getInstanceXML(ResourceResolve.getResourceBundle(dataAccess, resBunlId), deviceType);
            String macroName = dtNode.getString("MacroName");
            ResourceBundle macroBundle = null;
            // Only bundles already tracked by dataAccess are searched, and the first macro bundle
            // whose name matches case-insensitively wins.
            ResourceBundle[] resBundles = (ResourceBundle[]) dataAccess.getTrackingObjects(ResourceBundle.class);
            for (ResourceBundle resBundle : resBundles) {
                if (ResourceUtil.isMacro(resBundle)) {
                    if (resBundle.getName().equalsIgnoreCase(macroName)) {
                        macroBundle = resBundle;
                        break;
                    }
                }
            }
            // A missing macro is only logged at debug level; the element then receives a null
            // bundle rather than an exception.
            if (macroBundle == null) {
                Log.debug3("Resource Resolve Error", "Macro is not implenented");
            }
            scriptElement.setResourceBundle(macroBundle);
            // Each HelperScriptParam helper from the resource is added to incoming as a child,
            // after any children it already had.
            DataNode[] scripParams = dtNode.findChildren("Helper", "HelperScriptParam");
            for (DataNode dtHlp : scripParams) {
                incoming.addChild(dtHlp);
            }
            return;
        } catch (Exception ex) {
            handleException(scriptElement, ex);
        }
    }

    /**
     * Slot 0 with a macro device yields that device's type. Otherwise script devices are scanned
     * for the element's slot, and the last match with a device wins; with none the result is 0.
     * Example: slot 2 with devices on slots 1 and 2 returns the slot-2 device's type, while slot 0
     * with a null macroDevice looks for a script device on slot 0.
     */
    public static int getDeviceTypeId(ScriptElement scriptElement, Device macroDevice) {

        int slot = scriptElement.getSlotNum();
        if (slot == 0) {
            // no slot in element; use the macro device when one is given
            if (macroDevice != null) {
                return macroDevice.getDeviceTypeID();
            }
        }
        int deviceType = (int)0;
        for (ScriptDevice scrptDev : scriptElement.getScript().getScriptDevices()) {
            if (scrptDev.getDevice() != null && scrptDev.getSlotNum() == scriptElement.getSlotNum()) {
                deviceType = scrptDev.getDevice().getDeviceTypeID();
            }
        }
        return deviceType;
    }

    /**
     * Returns a loaded bundle for the id, or null. A tracked bundle is used if found; otherwise,
     * for a non-zero id, a new bundle is created and loaded, and kept only if loading succeeds. Id
     * 0 is never loaded, so the result is whatever findObject returns for it.
     */
    public static ResourceBundle getResourceBundle(DataAccess dataAccess, int resBunlId) {
        ResourceBundle resBundle = (ResourceBundle) dataAccess.findObject(
                ResourceBundle.class, resBunlId);
        if (resBundle == null && resBunlId != 0) {
            resBundle = new ResourceBundle(dataAccess, false);
            resBundle.setID(resBunlId);
            // On success the bundle is also tracked by the library of its category, when that
            // library exists, so later lookups through the library can find it.
            if (resBundle.loadCollectionIfExists()) {
                if (resBundle.getResourceCategory().getResourceLibrary() != null) {
                    resBundle.getResourceCategory().getResourceLibrary().trackObject(resBundle);
                }
            } else {
                // When nothing exists for this id the new bundle is passed to unTrackObject and
                // the method returns null, so callers see the bundle as missing.
                dataAccess.unTrackObject(resBundle);
                resBundle = null;
            }
        } else if (resBunlId != 0 && !resBundle.getIsLoaded()) {
            resBundle.loadCollection();
        }
        return resBundle;
    }

    /**
     * resBundle must not be null, since its DataAccess is read before the lookup; a null bundle
     * from getResourceBundle makes this throw.
     */
    public static ResourceInstance getResourceInstance(ResourceBundle resBundle, int deviceType) {
        return ResourceFinder.findResourceInstanceHavingDevice(resBundle, deviceType, resBundle.getDataAccess());
    }

    /**
     * Null means no instance for the device type, an instance marked not implemented, or XML that
     * failed to parse; parse errors are only logged at debug level, so callers must handle the
     * null.
     */
    public static DataNode getInstanceXML(ResourceBundle resBundle, int devicetype) {
        DataNode datNode = null;
        ResourceInstance resInst = getResourceInstance(resBundle, devicetype);
		if (resInst != null && resInst.getIsImplemented()) {
            String xmlData = resInst.getXmlData();
            try {
                datNode = DataNode.fromXML(xmlData);
            } catch (ParserException parserEx) {
                Log.debug3("ResourceGetInstance", parserEx.toString());
            }
        }
        return datNode;
    }

    /**
     * False when the bundle cannot be found, no instance exists for the device type, or the
     * instance is not implemented; otherwise the instance's implemented flag.
     */
    public static boolean isResourceImplemented(DataAccess dataAccess, int deviceType, int resId) {
        ResourceBundle resBun = getResourceBundle(dataAccess, resId);
        if (resBun != null) {
            ResourceInstance resInst = getResourceInstance(resBun, deviceType);
            if (resInst != null) {
                return resInst.getIsImplemented();
            }
        }
        return false;
    }

    /**
     * Never returns normally: after logging it throws CodeGenException, which must be unchecked
     * since no throws clause is declared, so callers' catch blocks pass the failure upward. The
     * detail text names the macro when the scriptset is a macro, else the script, followed by the
     * command, each ending in CRLF, e.g. "Script: Main\r\nCommand: Wait\r\n".
     */
    static void handleException(ScriptElement scriptElement, Exception ex) {
        Log.debug3(scriptElement.getScriptCommandID(), "Resource not found");
        Log.error(ex);
        String errorString = "";
        // For a macro, the name shown is that of the bundle owning the scriptset's resource
        // instance rather than the scriptset's own name.
        if (ResourceUtil.isMacro(scriptElement.getScript().getScriptset())) {
            errorString = "Macro: " + scriptElement.getScript().getScriptset().getResourceInstance().
                    getResourceBundle().getName() + "\r\n";
        } else {
            errorString = "Script: " + scriptElement.getScript().getScriptset().getName() + "\r\n";
        }
        errorString += "Command: " + scriptElement.getName() + "\r\n";
        throw new CodeGenException("Resource not found", errorString);
    }
}
