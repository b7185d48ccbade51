/*
 * Runs work on a device while holding its control, and reports steps to a callback.
 * runDeviceOperation waits for control, runs the inherited RunnableFunction body, gives control
 * back if it was not held beforehand, then rethrows the first recorded error. Interrupts and
 * asynchronous user errors are wrapped in device exceptions. DeviceStep wraps that path: its
 * runStep calls DeviceOperation.run, so the operation runs inside a step that is reported as
 * started and then ended with a return code. Failures, including ones during cleanup, go into the
 * shared error slot, where only the first is kept and later ones are logged. DeviceCaptureStep
 * hands the current script's result to addProof.
 */
package com.mc.api.device;

import com.mc.api.common.ReturnCodeBase;
import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.device.exception.DeviceAsynchronousException;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.exception.DeviceInterruptedException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.Script;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.util.ReturnCodeWrapper;
import com.mc.api.util.RunnableFunction;
import com.mc.api.util.ThreadUtils;
import com.mc.common.Log;

abstract class DeviceOperation<R, T extends Throwable> extends RunnableFunction<R, T> {
	protected final Device.DevicePrivilegedAccess device;
	protected final DeviceControlCallback callback;

	public DeviceOperation(Device.DevicePrivilegedAccess device, DeviceControlCallback callback) {
		this.device = device;
		this.callback = callback;
	}
	
	public DeviceOperation(Device.DevicePrivilegedAccess device) {
	    // The current script context serves as the callback, and it is read on the constructing
	    // thread rather than when the operation runs.
	    this(device, Script.getCurrentContext());
	}

    @Override
    public void run() {
        try {
            runDeviceOperation();
        } catch (Throwable t) {
            // run cannot throw checked exceptions, so any failure, including a wrapped device
            // exception, is stored instead; compareAndSet keeps an earlier error rather than
            // replacing it.
            error.compareAndSet(null, t);
        }
    }
	
	public final void checkDeviceOperationException() throws T, AsynchronousUserException, InterruptedException {
        // The inherited check runs first, and any stored error it does not throw is then tested
        // for the two types this method declares.
        checkException();
        Throwable t = error.get();
        if (t != null) {
            if (t instanceof AsynchronousUserException) throw (AsynchronousUserException) t;
            if (t instanceof InterruptedException) throw (InterruptedException) t;
        }
	}
	
	public final R runDeviceOperation() throws T, DeviceExecutionException {
	    // Control is released afterwards only when this call acquired it, so a nested operation
	    // leaves an outer holder's control in place.
	    boolean hadControl = device.hasControl();
	    try {
	        device.waitForControl(callback, false, true);
	        super.run();
	    } finally {
	        if (!hadControl) {
	            try {
	                device.relinquishControl(false);
	            } catch (Throwable t) {
	                // A failed release becomes the error only if nothing failed earlier; otherwise
	                // it is logged, so the first cause is the one reported.
	                if (!error.compareAndSet(null, t)) Log.error("DeviceStep", t);
	            }
	        }
	    }
        // This runs after the finally block, so control is already released before any stored
        // error is rethrown.
        try {
            checkDeviceOperationException();
        } catch (InterruptedException e) {
            throw new DeviceInterruptedException(device.getWrappedObject(), e);
        } catch (AsynchronousUserException e) {
            throw new DeviceAsynchronousException(device.getWrappedObject(), e);
        }
	    return getResult();
	}
	
	/**
     * A step with a position, description, instructions and note that is reported
     * to callbacks
     */
    public static abstract class DeviceStep<R, T extends Throwable> extends
            DeviceOperation<R, T> {
        private DeviceControlCallback.StepDescriptor step;
        private String position;
        private String description;
        private ReturnCodeWrapper.ReturnCode returnCode = ReturnCodeBase.NOT_COMPLETED;
        private boolean returnCodeSet = false;

        public DeviceStep(Device.DevicePrivilegedAccess device, String description,
                DeviceControlCallback callback) {
            super(device, callback);
            this.description = description;
            setPosition();
        }
        
        public DeviceStep(Device.DevicePrivilegedAccess device, String description) {
            this(device, description, Script.getCurrentContext());
        }

        public String getPosition() {
            return position;
        }

        public String getDescription() {
            return description;
        }

        public String getInstructions() {
            return "";
        }

        public String getNote() {
            return "";
        }

        private void setPosition() {
            // The position is the file and line of the last frame in the captured trace, for
            // example Main.java:12; it is fixed at construction and needs a non-empty trace.
            StackTraceElement[] stackTrace = ThreadUtils.getCurrentStackTrace();
            StackTraceElement lastElement = stackTrace[stackTrace.length - 1];
            position = lastElement.getFileName() + ":" + lastElement.getLineNumber();
        }

        protected ReturnCodeWrapper.ReturnCode getReturnCode() {
            return returnCode;
        }

        protected void setReturnCode(ReturnCodeWrapper.ReturnCode returnCode) {
            this.returnCode = returnCode;
            this.returnCodeSet = true;
        }

        @Override
        public void run() {
            try {
                runStep();
            } catch (Throwable t) {
                error.compareAndSet(null, t);
            }
        }
        
        public final void checkStepException() throws T, AsynchronousUserException, InterruptedException {
            checkDeviceOperationException();
            Throwable t = error.get();
            if (t != null) {
                if (t instanceof AsynchronousUserException) throw (AsynchronousUserException) t;
                if (t instanceof InterruptedException) throw (InterruptedException) t;
            }
        }

        public final R runStep() throws T, DeviceExecutionException {
            // Steps must run with the device locked, and this is checked before control is sought.
            device.assertLocked();
            boolean hadControl = device.hasControl();
            try {
                device.waitForControl(callback, false, true);
                step = device.reportStepStart(callback);
                step.setDescription(getDescription());
                step.setInstructions(getInstructions());
                step.setNote(getNote());
                // super.run here is DeviceOperation.run, so runDeviceOperation runs inside the
                // step, waits for control again and catches its own failures into error.
                super.run();
                // A code set by a subclass through setReturnCode is kept; otherwise success is
                // recorded only when no error was stored.
                if (!returnCodeSet && error.get() == null) setReturnCode(ReturnCodeBase.SUCCESS);
            } finally {
                // Reached with no code set when an error was stored or an exception escaped, so
                // every reported step end carries an explicitly set code.
                if (!returnCodeSet) setReturnCode(ReturnCodeBase.ERROR);
                // On a first run step is still null if waiting for control or reporting the start
                // threw, so no end is reported for a step that never started.
                if (step != null) {
                    try {
                        // The step end is reported before control is released.
                        device.reportStepEnd(step, getReturnCode(), callback);
                    } catch (Throwable t) {
                        if (!error.compareAndSet(null, t)) Log.error("DeviceStep", t);
                    }
                }
                if (!hadControl) {
                    try {
                        device.relinquishControl(false);
                    } catch (Throwable t) {
                        if (!error.compareAndSet(null, t)) Log.error("DeviceStep", t);
                    }
                }
            }
            try {
                checkStepException();
            } catch (AsynchronousUserException e) {
                throw new DeviceAsynchronousException(device.getWrappedObject(), e);
            } catch (InterruptedException e) {
                throw new DeviceInterruptedException(device.getWrappedObject(), e);
            }
            return getResult();
        }
    }

	/**
	 * A step that adds proof to the result of the current script
	 */
	public static abstract class DeviceCaptureStep extends DeviceStep<Void, RuntimeException> {
	    private IScriptContext context;
	    private ScriptResult result;
	    
		public DeviceCaptureStep(Device.DevicePrivilegedAccess device, String description) {
			super(device, description, Script.getCurrentContext());
			// The context is captured on the constructing thread; a null context, or a context
			// whose result is null, makes the step add nothing.
			context = Script.getCurrentContext();
		}

		@Override
        public Void runFunction() {
		    if (context != null) result = context.getScriptResult();
		    if (result != null) addProof(result);
		    return null;
		}
		
		protected abstract void addProof(ScriptResult result);
	}
}
