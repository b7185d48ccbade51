package com.mc.device.commands.predefinedCallbacks;

import com.mc.device.commands.DeviceResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/*
 Collects the results of a batch of commands and invokes the wrapped callback
 once the expected number of commands have reported back, with the combined
 result and the collected error messages.
 */
public class WaiterCallbackBatch implements DeviceResultCallback {

    final int waitForTotal;
    AtomicInteger doneWaitingForTotal = new AtomicInteger(0);
    AtomicBoolean result = new AtomicBoolean(true);          // overall result, true means all success
    final DeviceResultCallback callback;
    StringBuffer errMsg = new StringBuffer(1000);

    public WaiterCallbackBatch(DeviceResultCallback cb, int totalCommands ) {
        waitForTotal = totalCommands;
        callback = cb;

    }

    @Override
    public void callback(boolean result_, String errorMessage_) {

        doneWaitingForTotal.incrementAndGet();
        if(!result_) {
            result.set(false);
            // Any failure makes the combined result false; failure messages are appended in
            // arrival order with no separator between them.
            errMsg.append(errorMessage_);
        }

        // With totalCommands of 3, the third report fires the wrapped callback; a total of 0 or
        // less fires it on the first report.
        if(doneWaitingForTotal.get() >= waitForTotal ) {
            if(callback!=null) {
                callback.callback(result.get(),errMsg.toString()) ;
            }
        }
    }
}
