/*
 * Adapts the short result callback onto a WaiterCallbackLong, so a caller can block in
 * waitForResult until a device command reports back, is stopped or times out.
 */
package com.mc.device.commands.predefinedCallbacks;

import com.mc.api.script.StopInformer;
import com.mc.device.commands.DeviceResultCallback;

/*
DeviceResultCallback that encapsulates a WaiterCallbackLong
 */
public class WaiterCallback implements DeviceResultCallback {
    WaiterCallbackLong wc = new WaiterCallbackLong();
    StopInformer m_stopCallBack;

    public WaiterCallback() {
        m_stopCallBack = null;
    }

    public WaiterCallback(StopInformer si) {
        m_stopCallBack = si;
    }

    public boolean waitForResult(StringBuilder errorMessage) {
        // The null builders mean only the error message is copied out, while the long waiter's
        // timeout and stop checks still apply.
        return wc.waitForResult(errorMessage,null,null,null,null,m_stopCallBack);
    }

    @Override
    public void callback(boolean result, String errorMessage) {
        wc.callback(result, errorMessage, "", "", "", "");
    }
}
