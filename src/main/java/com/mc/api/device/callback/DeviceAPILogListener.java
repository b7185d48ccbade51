/*
 * Accumulates every received device log message into one buffer, in arrival order and without
 * separators; toString returns the collected text and clear empties it.
 */
package com.mc.api.device.callback;

import com.mc.common.util.tunnel.deviceLog.DeviceLogListener;

public class DeviceAPILogListener implements DeviceLogListener {

    private final StringBuilder logData = new StringBuilder();

    @Override
    public void deviceLogMessageReceived(String message) {
        logData.append(message);
    }

    public void clear() {
        logData.setLength(0);
    }

    @Override
    public String toString() {
        return logData.toString();
    }
}
