package com.mc.api.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A java.lang.Thread can be started only once, so each start() after a finished run creates a
 * fresh Thread. A start() during a run starts nothing. It waits until that run has begun and then
 * calls update().
 */
public class RestartableThread implements Runnable {

	private final Runnable runnable;
	/*
	 * Set to false while a thread is running (or after shutdown); reset to true
	 * once a run has completed
	 */
	private final AtomicBoolean newFlag = new AtomicBoolean(true);
	private final ThreadGroup group;
	private volatile String defaultName;
	private final long stackSize;

	/*
	 * Released once the current thread has begun running; a fresh latch is
	 * installed at each start so that later callers wait again.
	 */
	private volatile CountDownLatch initialized = new CountDownLatch(1);
	/*
	 * This is also a volatile variable; this gives us happens-before relation
	 * between the startup of the thread and its start() call
	 */
	private volatile Thread thread;

	public RestartableThread() {
		this(null, null, null, 0);
	}

	public RestartableThread(String name) {
		this(null, null, name, 0);
	}

	public RestartableThread(ThreadGroup group, String name) {
		this(group, null, name, 0);
	}

	public RestartableThread(Runnable target, String name) {
		this(null, target, name, 0);
	}

	public RestartableThread(ThreadGroup group, Runnable target) {
		this(group, target, null, 0);
	}

	public RestartableThread(ThreadGroup group, Runnable target, String name) {
		this(group, target, name, 0);
	}

	/**
	 * No Thread exists until the first start(). Until then setName is kept in defaultName, while
	 * setDaemon, setPriority and the other setters have no effect. A null target means this
	 * object's own run() is executed.
	 */
	public RestartableThread(ThreadGroup g, Runnable target, String name, long stackSize) {
		group = g;
		defaultName = name;
		this.stackSize = stackSize;

		// The latch is released before the body runs, so waiting start() callers proceed while the
		// run is still in progress. The flag is reset in finally, so a body that throws still
		// permits a restart.
		runnable = new Runnable() {

			@Override
			public void run() {
				/*
				 * Frees callers of start() waiting for this run to begin
				 */
				initialized.countDown();
				try {
					if (target != null) {
						target.run();
					} else {
						RestartableThread.this.run();
					}
				} finally {
					/*
					 * Allows restart of the thread after full execution
					 */
					newFlag.set(true);
				}
			}
		};
	}

	public void start() {
		// compareAndSet lets exactly one of several concurrent callers launch the thread.
		if (newFlag.compareAndSet(true, false)) {
			// The new latch is installed before the new thread starts, so the new run releases
			// this latch and not the previous one.
			initialized = new CountDownLatch(1);

			Thread old = thread;
			/*
			 * This extended thread allows us to override toString
			 */
			thread = new Thread(group, runnable, defaultName != null ? defaultName : "RestartableThread", stackSize) {
				@Override
				public String toString() {
					return RestartableThread.this.toString();
				}
			};

			// These setters act on the field thread, which already refers to the new thread. They
			// must run before thread.start(), because setDaemon throws on a live thread. The old
			// name overrides defaultName.
			if (old != null) {
				setContextClassLoader(old.getContextClassLoader());
				setUncaughtExceptionHandler(old.getUncaughtExceptionHandler());
				setName(old.getName());
				setPriority(old.getPriority());
				setDaemon(old.isDaemon());
			}

			/*
			 * Actual execution of thread will not happen until thread is
			 * started
			 */
			thread.start();
		} else {
			// This branch runs while a run is in progress or after shutdown. After a shutdown from
			// another thread the flag stays false, so start() never launches again and calls
			// update() at once, because the latch is already released.
			try {
				/*
				 * Wait for the current run to begin before issuing an update.
				 */
				initialized.await();

				// Update the parameters of the update
				update();
			} catch (InterruptedException e) {
				// The interrupt status is restored and update() is skipped.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Override this function to supply a setup method needed every time the
	 * thread is started.
	 */
	protected void update() {
	}

	/**
	 * Override but do not call directly; the actual method that programmer will
	 * fill in
	 *
	 */
	@Override
	public void run() {
	}

	/**
	 * Interrupts the current run and waits for it to end. The wait is skipped when called from the
	 * run's own thread, since joining itself would never return. Later start() calls are then
	 * blocked from launching, and blocked waiters are released.
	 */
	public void shutdown() {
		final Thread t = thread;

		if (t != null) {
			t.interrupt();

			if (!Thread.currentThread().equals(t))
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}
		// This is set after the join, so it overrides the reset made by the finished run's finally
		// block.
		newFlag.set(false);
		initialized.countDown();
	}

	/**
	 * Tests if this thread is alive. A thread is alive if it has been started
	 * and has not yet died.
	 *
	 * @return <code>true</code> if this thread is alive; <code>false</code>
	 *         otherwise.
	 */
	public final boolean isAlive() {
		Thread t = thread;
		if (t != null)
			return t.isAlive();
		else
			return false;
	}

	/**
	 * Waits for this thread to die.
	 *
	 * @throws InterruptedException
	 *             if any thread has interrupted the current thread. The
	 *             <i>interrupted status</i> of the current thread is cleared
	 *             when this exception is thrown.
	 */
	public final void join() throws InterruptedException {
		Thread t = thread;
		if (t != null)
			t.join();
	}

	/**
	 * Waits at most {@code millis} milliseconds for this thread to die. A
	 * timeout of {@code 0} means to wait forever.
	 *
	 * @param millis
	 *            the time to wait in milliseconds.
	 *
	 * @throws IllegalArgumentException
	 *             if the value of {@code millis} is negative
	 *
	 * @throws InterruptedException
	 *             if any thread has interrupted the current thread. The
	 *             <i>interrupted status</i> of the current thread is cleared
	 *             when this exception is thrown.
	 */
	public final void join(long millis) throws InterruptedException {
		Thread t = thread;
		if (t != null)
			t.join(millis);

	}

	/**
	 * Waits at most {@code millis} milliseconds plus {@code nanos} nanoseconds
	 * for this thread to die.
	 *
	 * @param millis
	 *            the time to wait in milliseconds.
	 *
	 * @param nanos
	 *            <code>0-999999</code> additional nanoseconds to wait.
	 *
	 * @throws IllegalArgumentException
	 *             if the value of {@code millis} is negative, or the value of
	 *             {@code nanos} is not in the range {@code 0-999999}.
	 *
	 * @throws InterruptedException
	 *             if any thread has interrupted the current thread. The
	 *             <i>interrupted status</i> of the current thread is cleared
	 *             when this exception is thrown.
	 */
	public final void join(long millis, int nanos) throws InterruptedException {
		Thread t = thread;
		if (t != null)
			t.join(millis, nanos);
	}

	/**
	 * Interrupts this thread.
	 *
	 * <p>
	 * Unless the current thread is interrupting itself, which is always
	 * permitted, the method
	 * {@link java.lang.Thread#checkAccess() checkAccess} method of this thread
	 * is invoked, which may cause a {@link java.lang.SecurityException
	 * SecurityException} to be thrown.
	 *
	 * @throws SecurityException
	 *             if the current thread cannot modify this thread
	 *
	 */
	public void interrupt() {
		Thread t = thread;
		if (t != null)
			t.interrupt();
	}

	/**
	 * Tests whether this thread has been interrupted. The
	 * <i>interrupted status</i> of the thread is unaffected by this method.
	 *
	 * <p>
	 * A thread interruption ignored because a thread was not alive at the time
	 * of the interrupt will be reflected by this method returning false.
	 *
	 * @return <code>true</code> if this thread has been interrupted;
	 *         <code>false</code> otherwise.
	 */
	public boolean isInterrupted() {
		Thread t = thread;
		if (t != null)
			return t.isInterrupted();
		else
			return false;
	}

	/**
	 * Returns the thread group to which this thread belongs. This method
	 * returns null if the thread has terminated.
	 *
	 * @return this thread's thread group.
	 */
	public final ThreadGroup getThreadGroup() {
		// Before the first start the constructor's group is returned. After a run ends, this and
		// the other accessors report on the finished thread.
		Thread t = thread;
		if (t != null)
			return t.getThreadGroup();
		else
			return group;
	}

	/**
	 * Returns this thread's name.
	 *
	 * @return this thread's name.
	 */
	public final String getName() {
		Thread t = thread;
		if (t != null)
			return t.getName();
		else
			return defaultName;
	}

	/**
	 * Changes the name of this thread to be equal to the argument {@code name}.
	 *
	 * @param name
	 *            the new name for this thread.
	 */
	public final void setName(String name) {
		// After a start the new name goes to the current thread, and the next start() carries it
		// over by copying the old thread's name.
		Thread t = thread;
		if (t != null)
			t.setName(name);
		else
			defaultName = name;
	}

	/**
	 * Returns a string representation of this thread, including the thread's
	 * name, priority, and thread group.
	 *
	 * @return a string representation of this thread.
	 */
	@Override
	public String toString() {
		Thread t = thread;
		if (t != null)
			return t.toString();
		else
			return "RestartableThread [" + defaultName + "]";
	}

	/**
	 * Returns the identifier of this thread. The thread ID is a positive
	 * <tt>long</tt> number generated when this thread was created. The thread
	 * ID is unique and remains unchanged during its lifetime. When a thread is
	 * terminated this thread ID may be reused.
	 *
	 * @return this thread's ID.
	 */
	public long getId() {
		// Returns 0 when the thread has never been started.
		Thread t = thread;
		if (t != null)
			return t.getId();
		else
			return 0;
	}

	/**
	 * Determines if the currently running thread has permission to modify this
	 * thread.
	 * <p>
	 * If there is a security manager, its <code>checkAccess</code> method is
	 * called with this thread as its argument. This may result in throwing a
	 * <code>SecurityException</code>.
	 *
	 * @exception SecurityException
	 *                if the current thread is not allowed to access this thread.
	 * 
	 */
	public final void checkAccess() {
		Thread t = thread;
		if (t != null)
			t.checkAccess();

	}

	/**
	 * Marks this thread as either a {@linkplain #isDaemon daemon} thread or a
	 * user thread. The Java Virtual Machine exits when the only threads running
	 * are all daemon threads.
	 *
	 * <p>
	 * This method must be invoked before the thread is started.
	 *
	 * @param on
	 *            if {@code true}, marks this thread as a daemon thread
	 *
	 */
	public final void setDaemon(boolean on) {
		// Has no effect before the first start. On a live thread, Thread.setDaemon throws
		// IllegalThreadStateException.
		Thread t = thread;
		if (t != null)
			t.setDaemon(on);
	}

	/**
	 * Tests if this thread is a daemon thread.
	 *
	 * @return <code>true</code> if this thread is a daemon thread;
	 *         <code>false</code> otherwise.
	 * @see #setDaemon(boolean)
	 */
	public final boolean isDaemon() {
		Thread t = thread;
		if (t != null)
			return t.isDaemon();
		else
			return false;
	}

	/**
	 * Changes the priority of this thread.
	 * <p>
	 * First the <code>checkAccess</code> method of this thread is called with
	 * no arguments. This may result in throwing a
	 * <code>SecurityException</code>.
	 * <p>
	 * Otherwise, the priority of this thread is set to the smaller of the
	 * specified <code>newPriority</code> and the maximum permitted priority of
	 * the thread's thread group.
	 *
	 * @exception SecurityException
	 *                if the current thread is not allowed to access this
	 *                thread.
	 */
	public final void setPriority(int newPriority) {
		Thread t = thread;
		if (t != null)
			t.setPriority(newPriority);
	}

	/**
	 * Returns this thread's priority.
	 *
	 * @return this thread's priority.
	 * 
	 * @see #setPriority
	 */
	public final int getPriority() {
		Thread t = thread;
		if (t != null)
			return t.getPriority();
		else
			return Thread.NORM_PRIORITY;
	}

	public ClassLoader getContextClassLoader() {
		Thread t = thread;
		if (t != null)
			return t.getContextClassLoader();
		else
			return null;
	}

	public void setContextClassLoader(ClassLoader cl) {
		Thread t = thread;
		if (t != null)
			t.setContextClassLoader(cl);
	}

	public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
		Thread t = thread;
		if (t != null)
			return t.getUncaughtExceptionHandler();

		return null;
	}

	public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler eh) {
		Thread t = thread;
		if (t != null)
			t.setUncaughtExceptionHandler(eh);
	}

	public StackTraceElement[] getStackTrace() {
		Thread t = thread;
		if (t != null)
			return t.getStackTrace();
		return null;

	}

	public Thread.State getState() {
		Thread t = thread;
		if (t != null)
			return t.getState();
		return Thread.State.NEW;
	}
}
