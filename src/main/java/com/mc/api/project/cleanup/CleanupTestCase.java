/*
 * Stores, for one cleanup test identified by a path, a Status per device number, where a Status
 * bundles an executable flag, a visible flag, a script type and a display name. A device with no
 * entry reads as Status.DEFAULT, and setting a null status removes the entry. The flag setters
 * rebuild a Status by looking up the new flag combination in a table keyed by
 * "executable.visible.scriptType", which is built once when the enum loads. The query methods map
 * each requested device to a flag or Status and pass the results to
 * CollectionUtils.getCommonValue. Every multi-device method except subscriptType treats a null
 * device collection as every device that currently has an entry.
 */
package com.mc.api.project.cleanup;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.mc.common.util.CollectionUtils;
import com.sun.media.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CleanupTestCase
{
    public static final String SCRIPT_STRING     ="Cleanup Script";
    public static final String SCRIPT_OPEN_BROWSER ="Open Browser";

    public enum Status {
        
        /**
         * passive and openbrowser have the same two flags and differ only in scriptType, so
         * scriptType must be part of the lookup key or one would overwrite the other in lookupMap.
         */
        passive(false, false,0,SCRIPT_STRING),
        active(true, true,0,SCRIPT_STRING),
        hidden(true, false,0,SCRIPT_STRING),
        disabled(false, true,0,SCRIPT_STRING),
        openbrowser(false,false,1,SCRIPT_OPEN_BROWSER);
        

        public static final int  CLEANUP_SCRIPT_TYPE = 0;

        /**
         * Fallback for unknown names, unlisted devices and unmatched script types; it is a
         * non-final static, so reassigning it changes what all of those paths return.
         */
        public static Status DEFAULT = passive;
        
        boolean executable = true;
        boolean visible = true ;
        public int scriptType=0;
        public String humanReadableName ="";
        

        Status(boolean executable, boolean visible,int scriptType,String humanReadableName) {
            this.executable = executable;
            this.visible = visible;
            this.scriptType=scriptType;
            this.humanReadableName=humanReadableName;
            
        }

        /**
         * Lowercases the name before matching it against the constant names, so "ACTIVE" gives
         * active; a null name gives DEFAULT, and an unknown name is logged and gives DEFAULT.
         */
        public static Status value(String name) {
            Status ret = DEFAULT;
            if (name != null) {
                try {
                    ret = Enum.valueOf(Status.class, name.toLowerCase());
                } catch (IllegalArgumentException e) {
                    Log.error("Ignoring invalid CleanupTestCase.Status:" + name);
                }
            }
            return ret;
        }


        /**
         * Returns null when no constant has this exact combination, for example (true, true, 1);
         * with scriptType 0 all four flag combinations exist, so a constant is always found.
         */
        public static Status value(boolean executable, boolean visible,int scriptType) {
            return lookupMap.get(lookupKey(executable, visible,scriptType));
        }

        public boolean isExecutable() {
            return executable;
        }

        public boolean isVisible() {
            return visible;
        }

        String lookupKey() {
            return lookupKey(isExecutable(), isVisible(),scriptType);
        }


        /**
         * Example: active gives "true.true.0" and openbrowser gives "false.false.1".
         */
        static String lookupKey(boolean executable, boolean visible,int scriptType) {
            return executable + "." + visible+ "." + scriptType ;
        }

        /**
         * Filled from every constant by the static block below; it is declared before that block,
         * so the map already exists when the block runs.
         */
        static final Map<String, Status> lookupMap = new HashMap<String, Status>();

        static {
            for (Status s : Status.values()) {
                lookupMap.put(s.lookupKey(), s);
            }

        }

        /**
         * Script type 0 returns DEFAULT without scanning; any other value gives the first constant
         * in declaration order with that scriptType, so 1 gives openbrowser, and an unmatched
         * value gives DEFAULT.
         */
        public static Status setSubscriptType(int subscriptType)
        {

            if (subscriptType == CLEANUP_SCRIPT_TYPE)
                return DEFAULT;

            for(Status type : Status.values())
            {
                if(type.scriptType==subscriptType){
                    return type;
                }
            }
            return DEFAULT;

        }
        /**
         * DEFAULT's name is checked first, so "Cleanup Script" returns DEFAULT even though four
         * constants carry that name; "Open Browser" gives openbrowser, and any other text gives
         * DEFAULT.
         */
        public static Status setSubscriptString(String humanReadableString)
        {
            if(DEFAULT.humanReadableName.contentEquals(humanReadableString)){
                return DEFAULT;
            }
            for(Status type : Status.values())
            {
                if(type.humanReadableName.contentEquals(humanReadableString)){
                    return type;
                }
            }
            return DEFAULT;

        }
    }

    final String path;
    /**
     * Keyed by device number; the constructor copies the caller's entries into this map rather
     * than keeping the caller's map.
     */
    final Map<Integer, Status> statuses = new HashMap<Integer, Status>();
    int myInt =1;


    public CleanupTestCase(String path, Map<Integer, Status> statuses) {
        this.path = path;
        this.statuses.putAll(statuses);

    }

    public String getPath() {
        return path;
    }

    /**
     * Read-only view of the live map, so later setStatus calls show through it.
     */
    public Map<Integer, Status> getStatus() {
        return Collections.unmodifiableMap(statuses);
    }

    Status getStatus(int mcd) {
        if (statuses.containsKey(mcd)) {
            return statuses.get(mcd);
        }
        return Status.DEFAULT;
    }

    public void setStatus(int mcd, Status status) {
        if (status == null) {
            statuses.remove(mcd);
        } else {
            statuses.put(mcd, status);
        }
    }


    /**
     * With null, the key set of the read-only view stands for all devices that currently have an
     * entry; a device with no entry is left out, even though it would read as DEFAULT.
     */
    private Collection<Integer> getDeviceCollection(Collection<Integer> devices) {
        Collection<Integer> mcds;
        if (devices == null) {
            mcds = getStatus().keySet();
        } else {
            mcds = devices;
        }
        return mcds;
    }

    /**
     * Collections2.transform maps each device to its flag lazily, with unlisted devices giving
     * DEFAULT's flag (false); the result is whatever CollectionUtils.getCommonValue returns for
     * that collection.
     */
    public Boolean isVisible(Collection<Integer> devices) {

        Collection<Integer> mcds = getDeviceCollection(devices);
        return CollectionUtils.getCommonValue(Collections2.transform(mcds, new Function<Integer, Boolean>() {

            @Override
            public Boolean apply(Integer mcd) {
                return getStatus(mcd).isVisible();
            }
        }));
    }

    /**
     * Called with no arguments, this passes an empty list rather than null, so it does not fall
     * back to all devices.
     */
    public Boolean isVisible(Integer... devices) {
        return isVisible(Arrays.asList(devices));
    }

    public Boolean isExecutable(Collection<Integer> devices) {
        Collection<Integer> mcds = getDeviceCollection(devices);
        return CollectionUtils.getCommonValue(Collections2.transform(mcds, new Function<Integer, Boolean>() {
            @Override
            public Boolean apply(Integer mcd) {
                return getStatus(mcd).isExecutable();
            }
        }));
    }


    public Boolean isExecutable(Integer... devices) {
        return isExecutable(Arrays.asList(devices));
    }


    /**
     * Keeps each device's executable flag and swaps in the new visible flag. Because scriptType 0
     * is passed, an openbrowser device becomes one of the four cleanup-script constants:
     * setVisible(true) on openbrowser looks up (false, true, 0) and gives disabled.
     */
    public void setVisible(boolean visible, Collection<Integer> devices) {
        Collection<Integer> mcds = getDeviceCollection(devices);
        for (Integer mcd : mcds) {
            setStatus(mcd, Status.value(getStatus(mcd).isExecutable(), visible, 0));
        }
    }

    public void setVisible(boolean visible, Integer... devices) {
        setVisible(visible, Arrays.asList(devices));
    }

    /**
     * Mirror of setVisible: visibility is kept and the executable flag is replaced, again with
     * scriptType 0. For example, executable true on a passive device looks up (true, false, 0) and
     * gives hidden.
     */
    public void setExecutable(boolean executable, Collection<Integer> devices) {
        Collection<Integer> mcds = getDeviceCollection(devices);
        for (Integer mcd : mcds) {
            setStatus(mcd, Status.value(executable, getStatus(mcd).isVisible(), 0));
        }
    }

    public void setExecutable(boolean executable, Integer... devices) {
        setExecutable(executable, Arrays.asList(devices));
    }


    @Override
    public String toString() {
        return "CleanupTestCase [path=" + path + ", status=" + statuses + "]";
    }
    /**
     * Unlike the other multi-device methods, this one does not treat null as all devices. A null
     * common value is logged as a mismatch and replaced by DEFAULT.
     */
    public Status subscriptType(Collection<Integer> selectedMCDs){
        
        Status rv= CollectionUtils.getCommonValue(Collections2.transform(selectedMCDs, new Function<Integer,Status>()
        {
            @Override
            public Status apply(Integer mcd){
                return getStatus(mcd);
            }
        }));
        if (rv == null)
        {
            Log.error("Mismatched subscript types in CleanupTestCase.java");
            rv = Status.DEFAULT;
        }

        return rv;

    }
    public Status subscriptType(Integer... devices)
    {

        return subscriptType(Arrays.asList(devices));
    }

    /**
     * Every listed device gets the same Status from setSubscriptType, so its previous flags are
     * discarded; type 0 resets each device to DEFAULT.
     */
    public void setSubscript(int subscriptType, Collection<Integer> devices) {
        Collection<Integer> mcds = getDeviceCollection(devices);
        for (Integer mcd : mcds) {
            setStatus(mcd, Status.setSubscriptType(subscriptType));
        }
    }

}
