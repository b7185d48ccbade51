package com.mc.api.device.helper;

/**
 * Container class for characteristics of an application that is part of an
 * ensemble
 */
public class OnDeviceApplicationInformation {
    public final String humanReadableName;
    public final String computerReadableName;

    public OnDeviceApplicationInformation(String humanReadable,
            String computerReadable) {
        this.humanReadableName = humanReadable;
        this.computerReadableName = computerReadable;
    }

    @Override
    public String toString() {
        // The result reads "human - computer"; a null name prints as "null" through string
        // concatenation.
        return humanReadableName + " - " + computerReadableName;
    }
}
