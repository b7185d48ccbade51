/*
 * Triggers one run of a test schedule over the data network and gathers its result IDs and its
 * outcome. Callers set parameters and devices first, then call start, which registers this object
 * as a message listener and sends a ScheduleTrigger. waitForCompletion blocks until the run ends
 * or the timeout passes, and it always removes the listener. netMessageCompleteEvent records the
 * trigger ID from the matching response, then collects statuses for that run. It releases the
 * latch on a failed trigger, an error or completion.
 */
package com.mc.api.scheduler;

import com.mc.common.Log;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.DeviceSlotAssignment;
import com.mc.netobjects.NameValuePair;
import com.mc.netobjects.ScheduleExecutionStatus;
import com.mc.netobjects.ScheduleTrigger;
import com.mc.netobjects.ScheduleTriggerResponse;
import com.mc.obmodel.TestSchedule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ScheduleRemoteExecutor implements INetMessageEvent {

    private final TestSchedule schedule;
    /**
     * Filled by network callbacks while the caller may be reading it, hence a concurrent queue.
     */
    private final Collection<String> results = new ConcurrentLinkedQueue<>();
    private final CountDownLatch complete = new CountDownLatch(1);
    private final AtomicReference<String> error = new AtomicReference<>();
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, Integer> secondaryDeviceMCDs = new HashMap<>();

    /**
     * 0 means no primary device; start sends a primary device only when the value is above 0.
     */
    private volatile int primaryDeviceMCD = 0;
    private volatile long runID;

    public ScheduleRemoteExecutor(TestSchedule schedule) {
        this.schedule = schedule;
    }

    public void setParameters(Map<String, String> params) {
        this.params.putAll(params);
    }

    public void setPrimaryDevice(int mcd) {
        primaryDeviceMCD = mcd;
    }

    public void setSecondaryDevices(Map<String, Integer> secondaryDevices) {
        secondaryDeviceMCDs.putAll(secondaryDevices);
    }

    public void start() {
        // The listener is added before the trigger is sent, so the response cannot arrive unheard.
        schedule.getDataAccess().getDataNetwork().addMessageListener(this);

        ScheduleTrigger trigger = new ScheduleTrigger();
        trigger.setScheduleID(schedule.getID());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            NameValuePair pair = trigger.growNameValuePair();
            pair.setName(entry.getKey());
            pair.setValue(entry.getValue());
        }
        if (primaryDeviceMCD > 0) {
            trigger.setPrimaryDeviceMCD(primaryDeviceMCD);
        }
        for (Map.Entry<String, Integer> entry : secondaryDeviceMCDs.entrySet()) {
            DeviceSlotAssignment slot = trigger.growDeviceSlotAssignment();
            slot.setName(entry.getKey());
            slot.setMCD(entry.getValue());
        }

        trigger.send(schedule.getDataAccess().getDataNetwork());
    }

    public void waitForCompletion(long timeout, TimeUnit unit) throws InterruptedException {
        try {
            // The result of await is ignored, so a timeout also returns normally; callers check
            // isComplete to tell the two cases apart. The listener is removed even on
            // interruption.
            complete.await(timeout, unit);
        } finally {
            schedule.getDataAccess().getDataNetwork().removeMessageListener(this);
        }
    }

    public boolean isComplete() {
        return complete.getCount() == 0;
    }

    public boolean isSuccessful() {
        // Also true while the run is still going, since error is set only on failure.
        return error.get() == null;
    }

    public String getErrorMessage() {
        return error.get();
    }

    public Collection<String> getResultIDs() {
        return Collections.unmodifiableCollection(results);
    }

    @Override
    public void netMessageCompleteEvent(NetSession session, NetMessage message) {
        ScheduleTriggerResponse response = ScheduleTriggerResponse.factory(message);
        // The response's trigger ID becomes runID, which the status check below requires. A failed
        // response ends the wait at once with its error message.
        if (response != null && response.getScheduleID() == schedule.getID()) {
            runID = response.getTriggerID();
            if (!response.getSuccess()) {
                error.set(response.getErrorMessage());
                complete.countDown();
            }
        }

        ScheduleExecutionStatus status = ScheduleExecutionStatus.factory(message);
        if (status != null && status.getScheduleID() == schedule.getID() && status.getTriggerID() == runID) {
            try {
                // A status string that names no constant makes valueOf throw, and the catch logs
                // the exception and drops the message. STARTING and RUNNING match no case and are
                // only logged.
                ScheduleRunStatus runStatus = ScheduleRunStatus.valueOf(status.getStatus());
                switch (runStatus) {
                    case RESULT_AVAILABLE:
                        String resultID = status.getDetails();
                        results.add(resultID);
                        break;
                    case ERROR:
                        error.set(status.getDetails());
                        // an error also completes the run
                    case COMPLETE:
                        complete.countDown();
                }
                Log.info("Schedule " + status.getScheduleID() + ": " + runStatus.toString());
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

}
