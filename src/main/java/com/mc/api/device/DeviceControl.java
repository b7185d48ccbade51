/*
 * Serializes use of one device among threads: one root thread owns it at a time, and child threads
 * act under the root they inherited control from. waitForControl grants control at once or queues
 * the root thread, blocking on this object's monitor until relinquishControl or another grant
 * calls notifyAll. reportStepStart and reportStepEnd bracket a device step, keeping a per-thread
 * stack of open steps and releasing control when the step that acquired it ends. Thread-local maps
 * record, per device, the root a thread acts for and its open steps. The queue, waiter sets and
 * owner are guarded by this object's monitor, since all methods touching them are synchronized.
 */
package com.mc.api.device;

import com.mc.api.common.ReturnCodeBase;
import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.device.exception.DeviceAsynchronousException;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.exception.DeviceInUseException;
import com.mc.api.device.exception.DeviceInterruptedException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.Script;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.util.ClonedInheritableThreadLocalMap;
import com.mc.api.util.HashList;
import com.mc.api.util.ReturnCodeWrapper;
import com.mc.api.util.ThreadUtils;
import com.mc.common.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

/**
 * Internal class to mutually exclude different threads from a device
 */
final class DeviceControl
{
    /**
     * While this constant is true, waitForControl writes the Taking control debug line whenever a
     * thread newly gains control outside the state tracker.
     */
    private static final boolean debugDeviceExecution = true;
    /**
     * Per thread, maps each device control to the root thread whose ownership the current thread
     * acts under. An entry here is what lets a child thread share its root's control.
     */
    private static final ThreadLocal<Map<DeviceControl, Thread>> rootThreadMap =
            new ClonedInheritableThreadLocalMap<DeviceControl, Thread>();
    /**
     * Per thread and device, the steps opened by reportStepStart and not yet closed, innermost on
     * top.
     */
    private static final ThreadLocal<Map<DeviceControl, Stack<DeviceControlCallback.StepDescriptor>>> stepMap =
            new ClonedInheritableThreadLocalMap<DeviceControl, Stack<DeviceControlCallback.StepDescriptor>>();
    private final Device.DevicePrivilegedAccess deviceAccess;
    /**
     * Root threads waiting for control, in arrival order; only the head may take control once the
     * owner is gone.
     */
    private final Queue<Thread> waitingThreads = new HashList<Thread>();
    /**
     * For each queued root thread, the actual threads now waiting on its behalf; the root leaves
     * the queue only when this set empties.
     */
    private final Map<Thread, Set<Thread>> waitingThreadMap = new HashMap<Thread, Set<Thread>>();
    /**
     * Root thread holding control, or null when the device is free.
     */
    private Thread ownerThread = null;

    DeviceControl(Device.DevicePrivilegedAccess deviceAccess)
    {
        this.deviceAccess = deviceAccess;
    }

    final synchronized boolean hasControl()
    {
        // A child thread whose inherited root entry names the owner also counts as having control.
        return ownerThread != null && rootThreadMap.get().get(this) == ownerThread;
    }

    final synchronized void relinquishControl(boolean clearWatchData)
    {
        // Does nothing unless the caller has control. Otherwise it drops this thread's root and
        // step entries, frees the device and wakes all threads in wait() so the queue head can
        // claim it.
        if (hasControl())
        {
            if (clearWatchData)
            {
                deviceAccess.clearInterestedStates();
            }
            rootThreadMap.get().remove(this);
            stepMap.get().remove(this);
            ownerThread = null;
            notifyAll();
            Log.debug2("DeviceControl", "Releasing control of device " + deviceAccess + " in thread " + Thread.currentThread()
                    + (rootThreadMap.get().get(this) != null ? " (inherited from thread " + rootThreadMap.get().get(this) + ")" : ""));
        }
    }

    final synchronized DeviceControlCallback.StepDescriptor reportStepStart(DeviceControlCallback callback) throws DeviceExecutionException
    {
        // Checked before waiting so the step records whether control was already held;
        // reportStepEnd uses that flag to decide whether to release.
        boolean hadControl = hasControl();
        waitForControl(callback, true, true);
        IScriptContext context = Script.getCurrentContext();
        StackTraceElement[] stackTrace = ThreadUtils.getCurrentStackTrace();
        DeviceControlCallback.StepDescriptor step =
                new DeviceControlCallback.StepDescriptor(context, stackTrace, deviceAccess.getWrappedObject(), hadControl);
        // Steps on the state tracker thread are returned but never pushed or reported to the
        // callback.
        if (!deviceAccess.isStateTrackerThread())
        {
            // The stack exists because waitForControl creates one when this thread first records a
            // root, and it is removed only on relinquish.
            stepMap.get().get(this).push(step);
            if (callback != null)
            {
                callback.stepStarted(context, step);
            }
        }
        return step;
    }

    final synchronized void reportStepEnd(DeviceControlCallback.StepDescriptor step, ReturnCodeWrapper.ReturnCode status, DeviceControlCallback callback)
            throws DeviceExecutionException
    {
        boolean hadControl = step.hadDeviceControl();
        try
        {
            // The step bookkeeping below runs in finally blocks, so the step is closed even when
            // this wait throws.
            waitForControl(callback, true, true);
        }
        finally
        {
            try
            {
                if (!deviceAccess.isStateTrackerThread())
                {
                    Stack<DeviceControlCallback.StepDescriptor> stepStack = stepMap.get().get(this);
                    if (stepStack != null)
                    {
                        // Steps opened after this one and still open are closed first, innermost
                        // first, each as NOT_COMPLETED through a recursive call that pops it. With
                        // stack A, B, C, ending A closes C, then B, then pops A.
                        if (stepStack.contains(step))
                        {
                            while (!stepStack.isEmpty() && !stepStack.peek().equals(step))
                            {
                                reportStepEnd(stepStack.peek(), ReturnCodeBase.NOT_COMPLETED, callback);
                            }
                        }
                        if (!stepStack.isEmpty() && stepStack.peek().equals(step))
                        {
                            stepStack.pop();
                            if (callback != null)
                            {
                                callback.stepFinished(step.getScriptContext(), step, status);
                            }
                        }
                        else
                        {
                            // Reached when the step is not on top after unwinding, for example
                            // when it was already popped.
                            Log.error("Step " + step + " not found in active call stack");
                        }
                    }
                    else if (callback != null && step != null)
                    {
                        // With no stack for this thread the callback still hears the step
                        // finished, but nothing is popped.
                        callback.stepFinished(step.getScriptContext(), step, status);
                    }
                }
            }
            finally
            {
                // Only the step that acquired control gives it back, so nested steps leave the
                // device owned until the outermost one ends.
                if (!hadControl)
                {
                    relinquishControl(false);
                }
            }
        }
    }

    /**
     * Blocks until the current thread, or the root it inherited control from, owns the device. It
     * then runs the callback's wait and, if asked, raises pending user exceptions. The device must
     * already be locked, as assertLocked checks.
     */
    final synchronized void waitForControl(DeviceControlCallback callback, boolean doPause, boolean throwUserExceptions) throws DeviceExecutionException
    {
        deviceAccess.getWrappedObject().assertLocked();

        Thread waitingThread = Thread.currentThread();
        boolean hadControl = hasControl();
        if (hadControl)
        {
            // We already own control of the device
            waitingThread = null;
        }
        else if (deviceAccess.isStateTrackerThread())
        {
            // No wait for state tracker
            waitingThread = null;
        }
        else if (waitingThreads.isEmpty() && ownerThread == null)
        {
            // No one else is waiting; we get control unless we are interrupted
            if (Thread.currentThread().isInterrupted())
            {
                throw new DeviceInterruptedException(deviceAccess.getWrappedObject(), new InterruptedException());
            }
            // A child whose root entry was inherited makes that root the owner and gets its own
            // fresh step stack, because the registration further down is skipped when a root entry
            // already exists.
            if (rootThreadMap.get().get(this) != null)
            {
                // this is a child thread and the parent inherited control;
                // we won't be enforcing a queue, so skip adding the parent to
                // the list
                waitingThread = rootThreadMap.get().get(this);
                stepMap.get().put(this, new Stack<DeviceControlCallback.StepDescriptor>());
            }
            ownerThread = waitingThread;
        }
        else
        {
            // The root thread is queued, so a parent and its children share one queue slot.
            if (rootThreadMap.get().get(this) != null)
            {
                // this is a child thread; we'll enqueue the parent
                waitingThread = rootThreadMap.get().get(this);
            }
        }

        try
        {
            // Ends when the awaited root becomes owner, whether this thread grants it or a thread
            // sharing the same root did so during wait().
            while (waitingThread != null && waitingThread != ownerThread)
            {
                if (!waitingThreads.contains(waitingThread))
                {
                    waitingThreads.add(waitingThread);
                    waitingThreadMap.put(waitingThread, new HashSet<Thread>());
                }
                if (!waitingThreadMap.get(waitingThread).contains(Thread.currentThread()))
                {
                    waitingThreadMap.get(waitingThread).add(Thread.currentThread());
                }

                // A dead owner counts as no owner, so a thread that ended without relinquishing
                // does not block the queue. Only the queue head may take over, and an interrupted
                // head throws instead.
                if (ownerThread == null || !ownerThread.isAlive())
                {
                    // No current owner, or the owner is dead
                    if (waitingThreads.peek() == waitingThread)
                    {
                        // We are the first waiting thread
                        if (Thread.currentThread().isInterrupted())
                        {
                            throw new DeviceInterruptedException(deviceAccess.getWrappedObject(),
                                    new InterruptedException());
                        }
                        ownerThread = waitingThread;
                        break;
                    }
                }

                // We can't go now; check with the callback, if it is available
                if (callback == null || callback.waitForDevice(deviceAccess.getWrappedObject()))
                {
                    try
                    {
                        // wait() releases this object's monitor until a notifyAll, then the loop
                        // re-checks the owner and queue head.
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        throw new DeviceInterruptedException(deviceAccess.getWrappedObject(), e);
                    }
                }
                else
                {
                    throw new DeviceInUseException(deviceAccess.getWrappedObject(), Script.getCurrentContext(deviceAccess.getWrappedObject()));
                }
            }
        }
        finally
        {
            // Runs on success and on every exception: this thread leaves its root's waiter set,
            // and the root leaves the queue once no thread waits for it, so a failed waiter cannot
            // stay at the head.
            if (waitingThread != null)
            {
                if (waitingThreadMap.containsKey(waitingThread))
                {
                    waitingThreadMap.get(waitingThread).remove(Thread.currentThread());
                    if (waitingThreadMap.get(waitingThread).isEmpty())
                    {
                        // Either we are going to acquire control, or have an exception;
                        // we must remove this thread from the queue
                        waitingThreadMap.remove(waitingThread);
                        waitingThreads.remove(waitingThread);
                    }
                }
                else if (waitingThreads.contains(waitingThread))
                {
                    // Last thread interested in waiting for this thread gave up
                    waitingThreads.remove(waitingThread);
                }
            }
        }
        if (debugDeviceExecution && !hadControl && !deviceAccess.isStateTrackerThread())
        {
            Log.debug2("DeviceControl", "Taking control of device " + deviceAccess + " in thread " + Thread.currentThread()
                    + (rootThreadMap.get().get(this) != null ? " (inherited from thread " + rootThreadMap.get().get(this) + ")" : ""));
        }

        // A thread's first acquisition records its root and a new step stack; an existing entry,
        // such as an inherited one, is kept.
        if (!rootThreadMap.get().containsKey(this) && waitingThread != null)
        {
            rootThreadMap.get().put(this, waitingThread);
            stepMap.get().put(this, new Stack<DeviceControlCallback.StepDescriptor>());
        }

        // If the callback's wait fails, control gained in this call is released; control held
        // before the call is kept.
        if (callback != null)
        {
            boolean gotControl = false;
            try
            {
                callback.waitForControl(doPause, throwUserExceptions);
                gotControl = true;
            }
            catch (InterruptedException e)
            {
                throw new DeviceInterruptedException(deviceAccess.getWrappedObject(), e);
            }
            catch (AsynchronousUserException e)
            {
                throw new DeviceAsynchronousException(deviceAccess.getWrappedObject(), e);
            }
            finally
            {
                if (!gotControl && !hadControl)
                {
                    relinquishControl(false);
                }
            }
        }
        // Wakes waiters to re-check the queue head, which may have changed when this thread left
        // the queue above.
        notifyAll();

        // Pending asynchronous user exceptions become DeviceAsynchronousException, with the same
        // release rule as the callback step.
        if (throwUserExceptions)
        {
            boolean gotControl = false;
            try
            {
                deviceAccess.checkForUserException();
                gotControl = true;
            }
            catch (AsynchronousUserException e)
            {
                throw new DeviceAsynchronousException(deviceAccess.getWrappedObject(), e);
            }
            finally
            {
                if (!gotControl && !hadControl)
                {
                    relinquishControl(false);
                }
            }
        }
    }
}
