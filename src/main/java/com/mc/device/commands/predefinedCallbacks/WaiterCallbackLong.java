package com.mc.device.commands.predefinedCallbacks;

import com.mc.api.script.StopInformer;
import com.mc.common.Log;
import com.mc.device.commands.DeviceResultCallbackLong;
import com.mc.device.commands.service.OnDeviceLayoutService;

/*
This Callback waits for a result to occur, a stop request, or a timeout to occur.
 */
public class WaiterCallbackLong implements DeviceResultCallbackLong {

    Thread waitingThread = null;
    volatile boolean shouldReturn=false;
    String param1=null;
    String param2=null;
    String param3=null;
    String param4=null;
    String errorMessage=null;
    boolean result=false;
    long m_maxWaitTime;  // ms
    public WaiterCallbackLong() {
        this(OnDeviceLayoutService.DEFAULT_COMMAND_TIMEOUT_SEC);
    }

    public WaiterCallbackLong(long waitTimeoutSec) {
        // Values below 1 fall back to the default command timeout.
        if (waitTimeoutSec < 1)
            waitTimeoutSec = OnDeviceLayoutService.DEFAULT_COMMAND_TIMEOUT_SEC;
        // Converts seconds to ms with 30 s of slack, e.g. a 60 s timeout gives 1000 * (60 + 30) =
        // 90000 ms.
        m_maxWaitTime = 1000 * (waitTimeoutSec+30); // add a little extra on top of the command timeout
        waitingThread = Thread.currentThread();
    }

    @Override
    public void callback(boolean result_, String errorMessage_, String param1_, String param2_, String param3_, String param4_) {
        errorMessage = errorMessage_;
        param1 = param1_;
        param2 = param2_;
        param3 = param3_;
        param4 = param4_;
        result = result_;

        // Written last and volatile, so a waiter that sees true also sees the fields written
        // above.
        shouldReturn = true;
    }

    /*
     Blocks until the callback delivers a result, the stop informer signals a stop, or the timeout passes.
     The received error message and parameters are appended to the given builders, where not null.
     */
    public boolean waitForResult(StringBuilder errorMessage_, StringBuilder param1_, StringBuilder param2_, StringBuilder param3_, StringBuilder param4_, StopInformer si) {
        long startTime = System.currentTimeMillis();
        while (!shouldReturn) {
            try {
                // Polls once a second, so a result, stop or timeout is noticed up to a second
                // late.
                Thread.sleep(1000);

                // A stop or timeout only adds a message; the loop still falls through and returns
                // result, which stays false unless the callback set it.
                if(si!=null && si.isStopping() ) {
                    errorMessage_.append("Stop signal from client ");
                    shouldReturn = true;
                    continue;
                }

                if(System.currentTimeMillis() > (startTime + m_maxWaitTime)) {
                    errorMessage_.append("Timeout waiting for command ");
                    shouldReturn = true;
                }
            } catch (InterruptedException e) {
                // An interrupt after the result is in is ignored and the result is still returned.
                if (shouldReturn) {
                    break;
                }
                Log.error(e.getMessage());
                errorMessage_.append("Thread interrupted while waiting for message (waiterCallbackLong.java)");

                // Restore interrupted state...
                Thread.currentThread().interrupt();
                return false;
            }
        }

        if(errorMessage_!=null && errorMessage!=null) {
            errorMessage_.append(errorMessage);
        }
        if(param1_ != null)
            param1_.append(param1);
        if(param2_ != null)
            param2_.append(param2);
        if(param3_ != null)
            param3_.append(param3);
        if(param4_ != null)
            param4_.append(param4);
        return result;
    }
}
