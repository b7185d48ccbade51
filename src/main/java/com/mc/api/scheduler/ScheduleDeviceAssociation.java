/*
 * Maps each primary device MCD to its secondary devices, given as slot name to MCD. Both
 * constructors reject null, and the second one gives each primary an empty slot map. Getters
 * return fresh copies, so callers cannot change the stored map through them. filterOutMCDs narrows
 * the map in place.
 */
package com.mc.api.scheduler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ScheduleDeviceAssociation {

    public static final ScheduleDeviceAssociation NO_DEVICE_ASSOCIATION = new ScheduleDeviceAssociation(Collections.<Integer, Map<String, Integer>>emptyMap());

    private final Map<Integer, Map<String, Integer>> deviceMap = new HashMap<>();

    public ScheduleDeviceAssociation(Map<Integer, Map<String, Integer>> deviceMap) {
        if (deviceMap == null) {
            throw new IllegalArgumentException("No device map specified");
        }

        // Only the outer map is copied. The inner slot maps are the caller's own objects, so
        // filterOutMCDs changes them too.
        this.deviceMap.putAll(deviceMap);
    }

    public ScheduleDeviceAssociation(Collection<Integer> primaryDeviceMcds) {
        if (primaryDeviceMcds == null) {
            throw new IllegalArgumentException("No primary devices specified");
        }

        for (Integer mcd : primaryDeviceMcds) {
            deviceMap.put(mcd, new HashMap<String, Integer>());
        }
    }

    public Collection<Integer> getPrimaryDeviceMCDs() {
        return new HashSet<>(deviceMap.keySet());
    }

    public Map<String, Integer> getSecondaryDeviceSlotAssignment(int primaryDeviceMCD) {
        Map<String, Integer> secondaryDevices = deviceMap.get(primaryDeviceMCD);
        return secondaryDevices != null ? new HashMap<>(secondaryDevices) : new HashMap<String, Integer>();
    }

    public void filterOutMCDs(Collection<Integer> MCDs) {
        // Example: {5: {a=7, b=9}} filtered by [5, 7] keeps primary 5 with only slot a.
        deviceMap.keySet().retainAll(MCDs);

        for (Map<String, Integer> map : deviceMap.values()) {
            map.values().retainAll(MCDs);
        }

    }

}
