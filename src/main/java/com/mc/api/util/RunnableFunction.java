package com.mc.api.util;

import com.mc.common.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs runFunction on whatever thread calls run() and hands its result or throwable to other
 * threads. It is single use, because the latch is never reset.
 */
public abstract class RunnableFunction<R, T extends Throwable> implements Runnable {

	protected final AtomicReference<Throwable> error;
	protected final AtomicReference<R> result;
	protected final CountDownLatch latch;

	public RunnableFunction() {
		error = new AtomicReference<Throwable>();
		result = new AtomicReference<R>();
		latch = new CountDownLatch(1);
	}

	/*
	 * Timeout using two methods: 1) Wait 30 seconds and then check
	 * information. 2) If check does not return, issue interrupt which may
	 * (but does not guarantee) break the task.
	 */
	protected volatile Thread execution;

	/**
	 * Waits at most 30 seconds. On timeout the executing thread is interrupted if it has started,
	 * and a RuntimeException is thrown. If the waiting thread is interrupted, this returns early
	 * with its interrupt status set, so getResult may return null.
	 */
	protected void awaitExecutionComplete() {
		try {
			if (!latch.await(30, TimeUnit.SECONDS)) {
				/*
				 * If there's an issue with the execution taking too long...
				 */
				if (execution == null) {
					Log.error(getClass(), "The process never runs.");
				} else {
					execution.interrupt();
				}
				throw new RuntimeException("Execution stuck, interrupting " + this);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public R getResult() {
		awaitExecutionComplete();

		return result.get();
	}

	public void setResult(R val) {
		result.set(val);
	}

	/**
	 * Rethrows whatever runFunction threw, keeping its original type.
	 */
	public void checkException()
			throws T, RuntimeException, Error {

		awaitExecutionComplete();

		Throwable t = error.get();
		if (t != null) {
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else if (t instanceof Error) {
				throw (Error) t;
			} else {
				/*
				 * This type is not checked by compiler, but compiler knows that
				 * if throws is happening, this type of exception is one that
				 * must be propogated. This can be handled by a nonfunctional
				 * throws and using a final variable exception.
				 */
				@SuppressWarnings("unchecked")
				T tt = (T) t;
				throw tt;
			}
		}
	}

	@Override
	public void run() {
		// This is recorded before the work starts, so a timed-out waiter can interrupt this
		// thread.
		execution = Thread.currentThread();
		try {
			setResult(runFunction());
		} catch (Throwable t) {
			error.set(t);
		} finally {
			// The latch is released in finally, so waiters are freed even when runFunction throws
			// an Error.
			latch.countDown();
		}
	}

	protected abstract R runFunction()
			throws T;
}
