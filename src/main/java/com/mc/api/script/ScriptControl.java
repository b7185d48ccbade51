/*
 * Tracks one script run through the states NOT_STARTED, PLAYING, PAUSED, STEPPING, RESTARTING and
 * FINISHED, and coordinates pausing, stepping, restarting and stopping across threads. Each thread
 * keeps a stack of active controls. start pushes this control and links it as a child of the
 * calling script's control. stop pops it, hands step callbacks back to the parent and copies
 * shared context values back. Script threads call waitForControl at checkpoints; it registers the
 * thread, fires or cancels step callbacks and blocks on this object's monitor while paused or
 * stepping, and every state change calls notifyAll to wake them.
 */
package com.mc.api.script;

import com.mc.api.device.Device;
import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.script.callback.ScriptStepCallback;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.exception.RecursiveScriptException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.util.ClonedInheritableThreadLocalStack;
import com.mc.api.util.HashList;
import com.mc.api.util.NameUtils;
import com.mc.api.util.ReturnCodeWrapper;
import com.mc.api.util.ThreadUtils;
import com.mc.common.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <code>ScriptControl</code> is responsible for keeping track of which scripts
 * are running and controlling their execution.
 * 
 */

final class ScriptControl implements IScriptControl {
	
    /**
     * Per-thread stack of active controls whose top is the innermost running script;
     * getCurrentContext reads it, and start, stop and waitForControl check that this control is on
     * top.
     */
    private static final ThreadLocal<Stack<ScriptControl>> callStack = 
      new ClonedInheritableThreadLocalStack<>();
	
	/**
	 * start uses this to find the caller: a null result means the new script is top-level and gets
	 * no parent link.
	 */
	static final ScriptContext getCurrentContext() {
		if(!callStack.get().isEmpty()) {
			Log.trace(ScriptControl.class, "ScriptControl", 
				"Script " + callStack.get().peek().script + " is active on thread " + Thread.currentThread());
			return callStack.get().peek().context;
		}
		
		Log.trace(ScriptControl.class, "ScriptControl", 
			"No script active on thread " + Thread.currentThread());
		return null;
	}

	public enum Status {
		NOT_STARTED, PLAYING, PAUSED, STEPPING, RESTARTING, FINISHED
	};

	/**
	 * Every thread that has passed through waitForControl for this script; stop interrupts the
	 * live ones that the calling script does not also own.
	 */
	private final Set<Thread> scriptThreads;
	/**
	 * Pending step callbacks, oldest first; a child takes them over in start and returns them to
	 * the front of its parent's list in stop.
	 */
	private final List<ScriptStepCallback> stepCallbacks;
	private final ScriptBase script;
	private final ScriptContext context;
	/**
	 * Null for a top-level script; set in start from the context on top of the call stack.
	 */
	private ScriptControl callingControl;
	private Thread mainThread;
	private Status currentStatus;
	/**
	 * Set when stop runs on a thread whose call stack is empty, that is, from outside any script;
	 * thread cleanup and the stack pop are then skipped, and checkStatus calls stop again from the
	 * script's own thread.
	 */
	private boolean stoppedExternally;
	/**
	 * A copy-on-write set lets pause, resume and stop loop over children while a child removes
	 * itself from its parent in its own stop.
	 */
	private final Set<ScriptControl> childControls;
	/**
	 * FIFO of threads blocked in waitForControl; only the thread at the head may complete a step
	 * callback.
	 */
	private final Queue<Thread> waitingThreads;

	ScriptControl(ScriptContext context) {
		scriptThreads = new HashSet<>();
		stepCallbacks = new HashList<>();
		
		childControls = new CopyOnWriteArraySet<>();
		waitingThreads = new HashList<>();
		this.context = context;
		this.script = context.getScript();
		currentStatus = Status.NOT_STARTED;
		stoppedExternally = false;
	}

	/**
	 * Only the first call records the thread; that call then waits while paused or stepping and
	 * raises pending user exceptions.
	 */
	final synchronized void setMainThread() throws AsynchronousUserException,
			InterruptedException {
		if (mainThread == null) {
			mainThread = Thread.currentThread();
			waitForControl(true, true);
		}
	}

	final synchronized Thread getMainThread() {
		return mainThread;
	}

	/**
	 * Runs when the control has not started, is restarting or has finished, and otherwise only
	 * checks the call stack. On a restart the push and the parent link are skipped because this
	 * control is still on the stack. Example: script A calls B, so B finds A's context on top,
	 * links to A's control and is pushed above it; if A is paused, B starts paused.
	 */
	final synchronized void start() throws InterruptedException,
	    ScriptFailureException {
		if (!isStarted() || isRestarting() || isStopped()) {
			if (!isRestarting()) {
				ScriptContext callingContext = getCurrentContext();
				context.growResult();
				if(callingContext != null) {
					// Starting the same script instance that is already on top of the stack would
					// make it its own parent.
					if (callingContext.getScript() == script) {
						throw new IllegalStateException("A script instance cannot call itself recursively");
					} else {
						callingControl = callingContext.getControl();						
						context.fromCallingContext(callingContext);
						
						callingControl.childControls.add(this);
					}
				}
				
				callStack.get().push(this);
			}

			Log.debug2(ScriptControl.class, "ScriptControl", "Starting script " + script);

			currentStatus = Status.PLAYING;
			
			// Callbacks present before start mean a step was requested on this control, so it
			// begins in STEPPING rather than PLAYING.
			if (!stepCallbacks.isEmpty()) {
				step();
			} else if(callingControl != null) {
				if (callingControl.isPaused()) 
					pause();
				else if (callingControl.isStepping()) 
					step();
				else if (callingControl.isStopped() || callingControl.isRestarting()) 
					stop();
				
				// A step issued on the parent is carried into the child, so it completes at the
				// child's next checkpoint; stop hands any that remain back.
				stepCallbacks.addAll(callingControl.stepCallbacks);
				callingControl.stepCallbacks.clear();
				if(!stepCallbacks.isEmpty())
					Log.trace(ScriptControl.class, "ScriptControl", 
						"Inherited step listeners from parent: " + stepCallbacks);
			}
			
			if (mainThread == null) {
				mainThread = Thread.currentThread();
				// doPause false: the first start records the main thread and checks status without
				// blocking.
				waitForControl(false, true);
			}
			
			notifyAll();
		} else {
			// An already started control must be on top of the current thread's stack; if another
			// script is above it, it is being re-entered from a nested script.
			if (!callStack.get().contains(this)) {
				throw new IllegalStateException("Active call stack does not contain "
						+ NameUtils.toUserFriendlyPath(script.getName()) + "; found " + callStack.get());
			}
			if (callStack.get().peek() != this) {
				throw new RecursiveScriptException(context, callStack.get().peek().script);
			}
			Log.error("Script " + script + " is already started");
		}
	}

	@Override
	public final synchronized void pause() {
		if (!isStopped()) {
			if(!isPaused())
				Log.debug2(ScriptControl.class, "ScriptControl", 
					"Pausing script " + script);

			currentStatus = Status.PAUSED;
			// Only children that have started and not finished are paused; the rest are skipped.
			for (ScriptControl control : childControls) {
				if (control.isStarted() && !control.isStopped())
					control.pause();
			}

			notifyAll();
		} else {
			Log.error("Script " + script + " has finished");
		}
	}

	@Override
	public final synchronized void stepInto(ScriptStepCallback callback) {
		if(!isStopped()) {
			if (isRunning() || isRestarting()) {
				pause();
			}

			boolean childStepped = false;
			// Only the first active child, in insertion order, receives the step, and it recurses
			// the same way, so the step lands in the innermost running script.
			for(ScriptControl control : childControls) {
				if(control.isStarted() && !control.isStopped()) {
					control.stepInto(callback);
					childStepped = true;
					break;
				}
			}

			if (!childStepped) {
				step();
				stepCallbacks.add(callback);
			}

			notifyAll();
		} else {
			Log.error("Script " + script + " has finished");
		}
	}

	@Override
	public final synchronized void stepOver(ScriptStepCallback callback) {
		if (!isStopped()) {
			if (isRunning() || isRestarting()) {
				pause();
			}

			// Unlike stepInto, this steps only this script and lets active children run freely, so
			// a called script finishes before the next pause.
			step();
			stepCallbacks.add(callback);
			for (ScriptControl control : childControls) {
				if (control.isStarted() && !control.isStopped())
					control.resume();
			}

			notifyAll();
		} else {
			Log.error("Script " + script + " has finished");
		}
	}

	private final synchronized void step() {
		if (!isStopped()) {
			// Pausing first also pauses active children before the status switches to STEPPING.
			if (isRunning() || isRestarting()) {
				pause();
			}

			Log.trace(ScriptControl.class, "ScriptControl", "Stepping through script " + script);

			currentStatus = Status.STEPPING;

			notifyAll();
		}
	}

	@Override
	public final synchronized void resume() {
		if (!isStopped()) {
			if (!isRunning()) {
				Log.trace(ScriptControl.class, "ScriptControl", "Resuming script " + script);
			}
			for (ScriptControl control : childControls) {
				if (control.isStarted() && !control.isStopped()) {
					control.resume();
				}
			}
			currentStatus = Status.PLAYING;
			notifyAll();
		} else {
			Log.error("Script " + script + " has finished");
		}
	}

	@Override
	public final synchronized void restart() {
		if (!isStopped()) {
			Log.debug2(ScriptControl.class, "ScriptControl", 
				"Restarting script " + script);

			currentStatus = Status.RESTARTING;
			
			// Children are stopped rather than restarted; the RESTARTING status makes checkStatus
			// throw a ScriptReturn with RESTART on the script thread.
			for (ScriptControl childControl : childControls) {
				if (!childControl.isStopped())
					childControl.stop();
			}
			
			notifyAll();
		} else {
			Log.error("Script " + script + " has finished");
		}
	}
	
	@Override
	public final void stop() {
		try {
			stop(true);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * With true, each active child is stopped recursively; with false, this thread waits on each
	 * child's monitor until the child stops itself. An interrupt ends the wait, and the finally
	 * block still cleans up before the exception is rethrown.
	 */
	final void stop(boolean terminateChildScripts) throws InterruptedException {
		try {
			boolean activeChildren;
			InterruptedException interrupted;
			
			synchronized(this) {
				if (!isStopped()) {
					Log.trace(ScriptControl.class, "ScriptControl", "Stopping script " + script);
					
					// An empty stack means no script is running on this thread, so the stop came
					// from outside.
					stoppedExternally = callStack.get().isEmpty();
					
					if(stoppedExternally) {
						context.scriptInterrupted();
					}

					currentStatus = Status.FINISHED;
					
					interrupted = null;
					activeChildren = true;
				} else {
					Log.error("Script " + script + " is already stopped");
					return;
				}
			}

			// Loops until a pass finds no active child, and each pass sleeps 500 ms, including the
			// last one that finds none.
			while (activeChildren) {
				activeChildren = false;
				for (ScriptControl control : childControls) {
					if (!control.isStopped()) {
						activeChildren = true;
						try {
							if (terminateChildScripts) {
								control.stop(terminateChildScripts);
							} else {
								synchronized (control) {
									/* Wait for the child control to be stopped */
									if (!control.isStopped())
										control.wait();
								}
							}
						} catch (InterruptedException e) {
							interrupted = e;
							activeChildren = false;
						}
					}
				}

				try {
					// Sleep and check again periodically
					Thread.sleep(500);
				} catch (InterruptedException e) {
					interrupted = e;
				}
			}
			
			if (interrupted != null) {
				throw interrupted; // Should still stop threads
			}

		} finally {
			synchronized(this) {
				if (!stoppedExternally) {
					for (Thread thread : scriptThreads) {
						// The current thread and threads shared with the calling script are left
						// alone, so stopping a child never interrupts its parent's threads.
						if(thread.isAlive() && thread != Thread.currentThread() &&
							 (callingControl == null || !callingControl.scriptThreads.contains(thread))) {
							Log.trace(ScriptControl.class, "ScriptControl", "Thread " + thread + " is still alive while stopping script " + script);
	
							thread.interrupt();
							// Waits at most one second per thread; a thread still alive after that
							// is only logged.
							thread.join(1000);
							if (thread.isAlive()) {
								Log.trace(ScriptControl.class, "ScriptControl",
									"Thread " + thread + " couldn't stop while stopping script " + script);
							}
						}
					}
					
					if(callingControl != null) {
						callingControl.childControls.remove(this);
						// Inserted at index 0 so the child's callbacks come before those the
						// parent gained later.
						callingControl.stepCallbacks.addAll(0, stepCallbacks);
						if(!stepCallbacks.isEmpty())
							Log.trace(ScriptControl.class, "ScriptControl", "Passed step listeners to parent: " + stepCallbacks);
						stepCallbacks.clear();
	
						// Map values back into the calling context
						ScriptContext callingContext = callingControl.context;
						// Only keys the parent context already has are copied back; keys created
						// only in the child are not passed up.
						for(String key : context.keySet()) {
							if(callingContext.containsKey(key)) {
								callingContext.put(key, context.get(key));
							}
						}
					}
	
					// The pop happens only when this control is on top; a mismatch is logged and
					// the stack is left unchanged.
					if (!callStack.get().isEmpty()) {
						if (callStack.get().peek() != this) {
							Log.error("Call stack while stopping script " + script + " has " + callStack.get().peek());
						} else {
							callStack.get().pop();
							if (callingControl == null && !callStack.get().isEmpty()) {
								Log.error("Call stack still contains " + callStack.get().peek()
									+ " after stopping script " + script);
							}
						}
					}
				}
	
				scriptThreads.clear();
				notifyAll();
			}
		}
	}

	/**
	 * Stops this script, then flushes each calling control up the chain and resets to NOT_STARTED.
	 * It clears the current thread's whole call stack, not only this entry.
	 */
	final void flush() {
		try { 
			stop(); 
		} catch(Exception e) {
			Log.error(e);
		}
		synchronized(this) {
			if(callingControl != null) {
				callingControl.flush();
				callingControl = null;
			}
			scriptThreads.clear();
			childControls.clear();
			stepCallbacks.clear();
			callStack.get().clear();
	
			mainThread = null;
			stoppedExternally = false;
	
			currentStatus = Status.NOT_STARTED;			
		}
	}
	
	final synchronized ScriptBase getCallingScript() {
		if(callingControl != null)
			return callingControl.script;
		
		return null;
	}
	
	final synchronized Map<Thread, StackTraceElement[]> getCurrentStackTraces() {
		Map<Thread, StackTraceElement[]> stackTraces = new HashMap<Thread, StackTraceElement[]>();
		
		Set<Thread> threads = new HashSet<Thread>();
		// Iterates over a copy and checks membership again before taking each trace.
		threads.addAll(scriptThreads);
		for(Thread thread : threads) {
			if(scriptThreads.contains(thread) && thread.isAlive()) {
				StackTraceElement[] stack = ThreadUtils.getCurrentStackTrace(thread);
				stackTraces.put(thread, stack);
			}
		}
		
		return stackTraces;
	}
	
	final synchronized StackTraceElement[] getCurrentStackTrace() {
		// Returns null when the calling thread never passed through waitForControl for this
		// script.
		if(scriptThreads.contains(Thread.currentThread()))
			return ThreadUtils.getCurrentStackTrace();
		else return null;
	}

	@Override
	public final boolean isStarted() {
		return currentStatus != Status.NOT_STARTED;
	}

	@Override
	public final boolean isRunning() {
		return currentStatus == Status.PLAYING;
	}

	@Override
	public final boolean isPaused() {
		return currentStatus == Status.PAUSED;
	}

	@Override
	public final boolean isStepping() {
		return currentStatus == Status.STEPPING;
	}

	@Override
	public final boolean isRestarting() {
		return currentStatus == Status.RESTARTING;
	}

	@Override
	public final boolean isStopped() {
		return currentStatus == Status.FINISHED;
	}

	@Override
	public final String toString() {
		return currentStatus.toString() + ": {" + NameUtils.getTestType(script)
				+ "} " + NameUtils.getUserFriendlyNameFromPath(script.getName());
	}

	/**
	 * Returns whether this script has not yet finished.
	 */
	@Override
	public final synchronized boolean waitForDevice(Device device) {
		return !isStopped();
	}

	/**
	 * Blocks the calling thread while this script is paused or stepping.
	 * 
	 * @throws InterruptedException
	 *             If the thread is interrupted.
	 * @throws AsynchronousUserException
	 *             If another thread experiences an error.
	 */
	@Override
	public final void waitForControl(boolean doPause, boolean throwUserExceptions) 
			throws AsynchronousUserException, InterruptedException {
		
		if(throwUserExceptions) 
			checkStatus();
		
		// For the NO_SCRIPT context the thread is not registered and never blocks; only the status
		// check above runs.
		if(context == Script.NO_SCRIPT)
			return; // not part of a script -- do NOT pause
		
		synchronized (this) {
			scriptThreads.add(Thread.currentThread());

			// Script checkpoints must run with this control on top of the current thread's stack.
			if(callStack.get().isEmpty()) {
				throw new IllegalStateException("Call stack is empty while waiting for control in script " + script);
			}
			if(callStack.get().peek() != this) {
				throw new IllegalStateException("Script " + script + 
						" is not the current script; found " + callStack.get().peek().script);
			}
			
			// Callbacks left over while running normally, for example after a resume, are
			// cancelled with stepCompleted false and dropped.
			if (!isPaused() && !isStepping() && !stepCallbacks.isEmpty()) {
				for (ScriptStepCallback callback : stepCallbacks) {
					notifyStepCallback(callback, false);
				}
				stepCallbacks.clear();
			}

			try {
				// doPause false skips blocking entirely; each pass reads status again because
				// pause, resume and stepping change it under this monitor.
				while ((isPaused() || isStepping()) && doPause) {
					if(!waitingThreads.contains(Thread.currentThread()))
						waitingThreads.add(Thread.currentThread());
					
					// When paused, the head thread completes pending callbacks one per pass before
					// it blocks.
					if(isPaused() && waitingThreads.peek() == Thread.currentThread()) {
						if(!stepCallbacks.isEmpty()) { // a step is completed, notify and continue
							notifyStepCallback(stepCallbacks.remove(0), true);
							continue;
						}
					} 
					
					// Stepping with no callbacks is a single step, so the script pauses here. With
					// callbacks, only the head thread acts: if one callback is left it is the
					// top-level step, so the script pauses, and the thread still breaks out and
					// runs to its next checkpoint, where the paused branch fires that callback.
					// With more than one, the oldest callback fires and the thread carries on.
					if (isStepping()) {
						if (stepCallbacks.isEmpty()) {
							pause();
						// callbacks are FIFO -- only callbacks registered when this 
						// thread is at the front of the queue can get triggered
						} else if(waitingThreads.peek() == Thread.currentThread()) {
							if(stepCallbacks.size() == 1) {
								 /* top level step is complete, pause */
								pause();
							} else {
								notifyStepCallback(stepCallbacks.remove(0), true);
							} 
							waitingThreads.poll();
							break; // keep running this script -- we're only stepping over or into a child
						}
					}

					// wait releases this monitor until a state change calls notifyAll; checkStatus
					// afterwards turns a stop or restart into a thrown ScriptReturn.
					wait(); // this releases the lock on the ScriptControl object
					
					if(throwUserExceptions) 
						checkStatus();
				}
			} finally {
				// The finally block runs even when checkStatus throws, so a leaving thread never
				// stays at the head of the queue and blocks the others.
				waitingThreads.remove(Thread.currentThread());
				notifyAll();
			}
		}
		
		if(throwUserExceptions) 
			checkStatus();
	}

	@Override
	public final void stepStarted(IScriptContext context, DeviceControlCallback.StepDescriptor step) {
		this.context.stepStarted(context, step);
	}
	
	@Override
	public final void stepFinished(IScriptContext context, DeviceControlCallback.StepDescriptor step,
			ReturnCodeWrapper.ReturnCode status) {
		this.context.stepFinished(context, step, status);
	}

	/**
	 * Each callback runs on a new thread, so listener code never holds this monitor. The stack
	 * trace is passed only for a completed step, and only when the current thread is a registered
	 * script thread.
	 */
	private final synchronized void notifyStepCallback(final ScriptStepCallback callback, 
		final boolean stepCompleted) {
		final StackTraceElement[] stackTrace = getCurrentStackTrace();
		Log.debug2(ScriptControl.class, "ScriptControl",
			"Step " + (stepCompleted ? "completed" : "canceled" ) + " : notifying " + callback);
		if (callback != null) {
			Thread callbackThread;
			callbackThread = new Thread("Step Callback Thread") {
				@Override
				public void run() {
					callback.stepFinished(stepCompleted, stepCompleted ? stackTrace : null);
				}
			};
			callbackThread.start();
		}
	}

	/**
	 * User exceptions are raised first; a stop made from outside is then applied on this thread;
	 * last, a stopped or restarting context is thrown as a ScriptReturn with NOT_COMPLETED or
	 * RESTART.
	 */
	private final void checkStatus() throws AsynchronousUserException, ScriptReturn {
		context.checkForUserExceptions();
		
		if(stoppedExternally)
			stop();
		
		synchronized(this) {
			if(context.isStopped()) {
				Log.debug2(ScriptControl.class, "ScriptControl",
					"Script " + script + " has been stopped!");
				throw new ScriptReturn(context, ScriptReturn.NOT_COMPLETED);
			} 
	
			if(context.isRestarting()) {
				Log.debug2(ScriptControl.class, "ScriptControl", 
					"Script " + script + " has been restarted!");
				throw new ScriptReturn(context, ScriptReturn.RESTART);
			}
		}
	} 
	
	/**
	 * Reads the flag and the context status without taking the monitor, unlike checkStatus.
	 */
	public boolean isStopping() {
		
		if (stoppedExternally 
				|| context.isStopped()
				|| context.isRestarting()) {
				return true;
		}
		return false; 
	}
}
