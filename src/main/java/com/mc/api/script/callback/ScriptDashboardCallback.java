/*
 * Turns script and step callbacks into DashboardStepStart and DashboardStepEnd network messages,
 * sent through each device's DeviceIF. scriptStarted pushes a start entry on activeSteps and
 * requests privileged access for the script's devices. Step callbacks push and pop their own
 * entries on the same stack, and scriptFinished pops the last one. A step start or end is sent
 * only when its entry differs from the one beneath it, so directly nested identical steps yield a
 * single start/end pair. Messages go only to devices whose access is found in deviceAccess.
 */
package com.mc.api.script.callback;

import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.Device;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.result.ScriptResult;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.netobjects.DashboardStepEnd;
import com.mc.netobjects.DashboardStepStart;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A callback implementation that broadcasts script status via network messages.
 */
public class ScriptDashboardCallback implements ScriptCallback, PrivilegedAccess.PrivilegedAccessor<Device> {

    /**
     * Shared by every instance, so message IDs are unique across all callbacks in the JVM;
     * incrementAndGet makes the first ID 1.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private static final boolean debugCallbacks = true;

    private final String testName;

    /**
     * Holds the starts pushed for the script and for each step, innermost on top; an end message
     * reuses the ID of the entry popped for it.
     */
    private final Stack<DashboardStepStart> activeSteps = new Stack<DashboardStepStart>();

    // filled by grantPrivilegedAccess
    private final Map<Device, Device.DevicePrivilegedAccess> deviceAccess = new HashMap<Device, Device.DevicePrivilegedAccess>();

    public ScriptDashboardCallback(String testName) {
        this.testName = testName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + testName;
    }

    @Override
    public void scriptStarted(IScriptContext context) {
        DashboardStepStart start = new DashboardStepStart();
        start.setID(counter.incrementAndGet());
        start.setTestName(testName);
        start.setScriptPath(context.getScriptName());
        start.setStepName(context.getScriptName());
        activeSteps.push(start);

        Collection<Device> devices = new LinkedList<Device>();
        devices.add(context.getPrimaryDevice());
        devices.addAll(context.getSecondaryDevices().values());

        // Access is looked up right after it is requested; a device with no entry in deviceAccess
        // by then, or with a null DeviceIF, is skipped.
        for (Device device : devices) {
            device.requestPrivilegedAccess(this);
            Device.DevicePrivilegedAccess access = deviceAccess.get(device);
            DeviceIF deviceIF = access != null ? access.getDeviceInterface().getDeviceIF() : null;
            if (deviceIF != null) sendMessage(start, deviceIF);
        }
    }

    @Override
    public void stepStarted(IScriptContext context, ScriptStepDescriptor step) {
        DashboardStepStart start = new DashboardStepStart();
        start.setID(counter.incrementAndGet());
        start.setTestName(testName);
        start.setScriptPath(step.getContext().getScriptName());
        start.setStepName(step.getName());
        start.setDescription(step.getDescription());

        // Entries are compared by test name, script path, step name and description. An equal top
        // entry means the same step was reported twice in a row, so only the outer one is
        // announced. The start is pushed either way so that stepFinished can pop it.
        boolean fireCallback = activeSteps.isEmpty() || !equals(start, activeSteps.peek());
        activeSteps.push(start);

        if (fireCallback) try {
            // Unlike scriptStarted, only the step's own device receives the message; an unknown
            // device ID is logged and nothing is sent.
            Device device = Device.get(step.getDeviceMCD());
            Device.DevicePrivilegedAccess access = deviceAccess.get(device);
            DeviceIF deviceIF = access != null ? access.getDeviceInterface().getDeviceIF() : null;
            if (deviceIF != null) sendMessage(start, deviceIF);
        } catch (NoSuchDeviceException e) {
            Log.error(e);
        }
    }

    @Override
    public void stepFinished(IScriptContext context, ScriptStepDescriptor step, ScriptReturn.ScriptReturnCode status) {
        // A finish whose name doesn't match the top entry is ignored and leaves the stack
        // untouched.
        if (activeSteps.isEmpty() || !activeSteps.peek().getStepName().equals(step.getName())) return;
        final DashboardStepStart start = activeSteps.pop();

        // Mirrors stepStarted. With two equal entries A and A' stacked, finishing A' finds A below
        // it and sends nothing. Finishing A then sends the end, carrying the ID of A, which is the
        // start that was actually sent.
        boolean fireCallback = activeSteps.isEmpty() || !equals(start, activeSteps.peek());

        if (fireCallback) {
            // Elapsed milliseconds run from the descriptor's timestamp to now and are cast to int.
            long startTime = step.getTimestamp();
            long endTime = System.currentTimeMillis();

            DashboardStepEnd end = new DashboardStepEnd();
            end.setID(start.getID());
            end.setReturnCode(status.toString());
            end.setElapsedTime((int) (endTime - startTime));

            try {
                Device device = Device.get(step.getDeviceMCD());
                Device.DevicePrivilegedAccess access = deviceAccess.get(device);
                DeviceIF deviceIF = access != null ? access.getDeviceInterface().getDeviceIF() : null;
                if (deviceIF != null) sendMessage(end, deviceIF);
            } catch (NoSuchDeviceException e) {
                Log.error(e);
            }
        }
    }

    @Override
    public void scriptFinished(IScriptContext context) {
        // Ends whatever entry is on top; when every step finish matched its start, this is the
        // script's own entry. The duration comes from the script result, not from the stack.
        if (activeSteps.isEmpty()) return;
        final DashboardStepStart start = activeSteps.pop();

        ScriptResult result = context.getScriptResult();

        DashboardStepEnd end = new DashboardStepEnd();
        end.setID(start.getID());
        end.setReturnCode(result.getScriptReturnCode().toString());
        end.setElapsedTime((int) result.getDuration());

        Collection<Device> devices = new LinkedList<Device>();
        devices.add(context.getPrimaryDevice());
        devices.addAll(context.getSecondaryDevices().values());

        // No access is requested here, so only devices granted access earlier receive the end.
        for (Device device : devices) {
            Device.DevicePrivilegedAccess access = deviceAccess.get(device);
            DeviceIF deviceIF = access != null ? access.getDeviceInterface().getDeviceIF() : null;
            if (deviceIF != null) sendMessage(end, deviceIF);
        }
    }

    @Override
    public void grantPrivilegedAccess(PrivilegedAccess<Device> access) {
        // Other kinds of access are ignored; a new grant for the same device replaces the earlier
        // one.
        if (access instanceof Device.DevicePrivilegedAccess) {
            deviceAccess.put(access.getWrappedObject(), (Device.DevicePrivilegedAccess) access);
        }
    }

    private void sendMessage(DashboardStepStart msg, DeviceIF deviceIF) {
        if (debugCallbacks) Log.debug2(toString(), "Starting " + msg.getStepName() + " " + msg.getID());
        // The message is flushed straight after each send.
        msg.send(deviceIF);
        msg.flushNetMessage();
    }

    private void sendMessage(DashboardStepEnd msg, DeviceIF deviceIF) {
        if (debugCallbacks) Log.debug2(toString(), "Ending " + msg.getID());
        msg.send(deviceIF);
        msg.flushNetMessage();
    }

    private static boolean equals(final DashboardStepStart step1, final DashboardStepStart step2) {
        // Null-safe: two nulls or the same object count as equal, and a single null does not.
        if (step1 == null || step2 == null || step1 == step2) return (step1 == step2);
        return equals(step1.getTestName(), step2.getTestName()) &&
                equals(step1.getScriptPath(), step2.getScriptPath()) &&
                equals(step1.getStepName(), step2.getStepName()) &&
                equals(step1.getDescription(), step2.getDescription());
    }

    private static boolean equals(final Object o1, final Object o2) {
        if (o1 == null || o2 == null || o1 == o2) return (o1 == o2);
        return o1.equals(o2);
    }
}
