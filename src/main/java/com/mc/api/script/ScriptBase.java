package com.mc.api.script;

import com.mc.api.common.GlobalContext;
import com.mc.api.common.ScriptingObjectBase;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.project.Project;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.callback.ScriptResultProcessor;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.helper.ScriptHelper;
import com.mc.api.script.result.ResultManager;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCallback;
import com.mc.api.state.GlobalState;
import com.mc.api.testcycle.helper.TestCycleHelper;
import com.mc.api.util.ThreadUtils;
import com.mc.common.Log;
import com.mc.common.util.BrowserControl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class of all scripts. It runs a script in a {@link ScriptContext}: reports its start and end to
 * the devices and callbacks, turns what the script returns or throws into its {@link ScriptResult},
 * and hands the result to the result processor and callbacks.
 * <p>
 * Each thread that runs a script has its own context for it; a thread started from a script thread
 * begins with a copy of that context.
 * <p>
 * Scripts run from the command line read their arguments with the <code>...FromArgs</code> methods:
 * the primary device as a plain number (its MCD), secondary devices as <code>slot=MCD</code>,
 * parameters as <code>-Dname=value</code> and where to save the result as <code>-save=db</code> or
 * <code>-save=xml[:file]</code>.
 */
public abstract class ScriptBase extends ScriptingObjectBase implements IScript {

	/**
	 * Where a script run from the command line saves its result.
	 */
	public enum SaveType {
		SAVE_TO_DB, SAVE_XML;

		private volatile String filename;

		/**
		 * @return the file named on the command line for {@link #SAVE_XML}, or null
		 */
		public String getFilename() {
			return filename;
		}
	}

	private static final String SAVE_ARGUMENT = "-save=";
	private static final String PARAMETER_ARGUMENT = "-D";

	/** The context of code that runs outside of any script */
	static final ScriptContext NO_SCRIPT = new ScriptContext((ScriptBase) null);

	private static final ScheduledExecutorService timeoutTimer = createTimeoutTimer();

	/** The context of this script in the current thread */
	final InheritableThreadLocal<ScriptContext> context = new InheritableThreadLocal<ScriptContext>() {
		@Override
		protected ScriptContext initialValue() {
			return new ScriptContext(ScriptBase.this);
		}

		@Override
		protected ScriptContext childValue(ScriptContext parentValue) {
			return new ScriptContext(parentValue);
		}
	};

	/** The state that every device is in */
	protected final com.mc.api.state.State GlobalState_2 = GlobalState.instance;

	private volatile Project project;

	protected ScriptBase() {
	}

	/**
	 * Creates a script that runs on the given primary device.
	 */
	protected ScriptBase(Device device) {
		context.get().setPrimaryDevice(device);
	}

	/**
	 * Creates a script that runs on the given primary and secondary devices.
	 */
	protected ScriptBase(Device primaryDevice, Map<String, Device> secondaryDevices) {
		context.get().setPrimaryDevice(primaryDevice);
		context.get().setSecondaryDevices(secondaryDevices);
	}

	/**
	 * @return the context of the script running in the current thread, or the context of code that
	 *         runs outside of any script
	 */
	public static IScriptContext getCurrentContext() {
		ScriptContext current = ScriptControl.getCurrentContext();
		return current != null ? current : NO_SCRIPT;
	}

	/**
	 * @return the context of the script running on the device, or the context of code that runs outside
	 *         of any script
	 */
	public static IScriptContext getCurrentContext(Device device) {
		ScriptContext current = ScriptContext.getCurrentContext(device);
		return current != null ? current : NO_SCRIPT;
	}

	/**
	 * Stops and forgets the scripts running in the current thread.
	 */
	public static void flushContext() {
		ScriptContext current = ScriptControl.getCurrentContext();
		if (current != null)
			current.flush();
	}

	/**
	 * @return a successful return in the current context
	 */
	public static ScriptReturn SUCCESS() {
		return new ScriptReturn(getCurrentContext(), ScriptReturn.SUCCESS);
	}

	/**
	 * @return the address of the web page that shows the result
	 */
	public static String getResultURL(ScriptResult result) {
		return BrowserControl.buildScriptResultURL(GlobalContext.getGlobalContext().getDataAccess(), 0,
				result.getTestResultID());
	}

	/**
	 * @return the device whose MCD is the first plain number among the arguments, or null if there is
	 *         none
	 * @throws ScriptFailureException if there is no such device
	 */
	protected static Device getPrimaryDeviceFromArgs(String[] args) throws ScriptFailureException {
		if (args != null) {
			for (String arg : args) {
				int mcd;
				try {
					mcd = Integer.parseInt(arg.trim());
				} catch (RuntimeException e) {
					continue; // not a device number
				}
				try {
					return Device.get(mcd);
				} catch (NoSuchDeviceException e) {
					throw new ScriptFailureException(null, e);
				}
			}
		}
		return null;
	}

	/**
	 * Sets the parameters given as <code>-Dname=value</code> on the helper.
	 */
	protected static void populateParametersFromArgs(ScriptHelper helper, String[] args) {
		if (args != null) {
			for (String arg : args) {
				int equals = arg != null && arg.startsWith(PARAMETER_ARGUMENT) ? arg.indexOf('=') : -1;
				if (equals > PARAMETER_ARGUMENT.length())
					helper.setParameter(arg.substring(PARAMETER_ARGUMENT.length(), equals), arg.substring(equals + 1));
			}
		}
	}

	/**
	 * @return where to save the result as given by <code>-save=db</code> or
	 *         <code>-save=xml[:file]</code>, or null if not given
	 */
	protected static SaveType getResultSaveTypeFromArgs(String[] args) {
		if (args != null) {
			for (String arg : args) {
				if (arg == null || !arg.startsWith(SAVE_ARGUMENT))
					continue;
				String value = arg.substring(SAVE_ARGUMENT.length());
				if (value.equalsIgnoreCase("db"))
					return SaveType.SAVE_TO_DB;
				if (value.toLowerCase().startsWith("xml")) {
					int colon = value.indexOf(':');
					SaveType.SAVE_XML.filename = colon > 0 && colon < value.length() - 1 ? value.substring(colon + 1) : null;
					return SaveType.SAVE_XML;
				}
				Log.error("Unknown argument " + arg + "; use " + SAVE_ARGUMENT + "db or " + SAVE_ARGUMENT + "xml[:file]");
			}
		}
		return null;
	}

	/**
	 * @return a callback that saves the result as the arguments ask (see
	 *         {@link #getResultSaveTypeFromArgs(String[])}), or null if they do not ask for it
	 */
	protected static ScriptResultCallback getResultCallbackFromArgs(String[] args) {
		final SaveType save = getResultSaveTypeFromArgs(args);
		if (save == null)
			return null;
		final String filename = save.getFilename();
		return new ScriptResultCallback() {
			@Override
			public void resultAvailable(ScriptResult result) {
				ResultManager manager = new ResultManager(GlobalContext.getGlobalContext());
				if (save == SaveType.SAVE_TO_DB) {
					manager.saveToDatabase(result, false);
					return;
				}
				File file = new File(filename != null ? filename : "result-" + result.getScriptPath() + "-"
						+ result.getStartTimestamp() + ".xml");
				try {
					manager.saveToFile(result, file);
				} catch (IOException e) {
					Log.error("Unable to save the result to " + file, e);
				}
			}
		};
	}

	/**
	 * Runs the script with the devices, parameters, callbacks and options of the helper.
	 * 
	 * @return the result; its return is NOT_COMPLETED if the helper's time-out passed first
	 * @throws ScriptFailureException if the script could not start, or an asynchronous user exception
	 *             ended it
	 */
	@Override
	public ScriptResult execute(ScriptHelper helper) throws ScriptFailureException, InterruptedException {
		if (helper == null)
			throw new IllegalArgumentException("No helper specified for " + this);

		ScriptContext ctx = context.get();
		ctx.setPrimaryDevice(helper.getPrimaryDevice());
		ctx.setSecondaryDevices(helper.getSecondaryDevices());
		ctx.putAll(helper.getParameters());
		for (ScriptCallback callback : helper.getCallbacks())
			ctx.addCallback(callback);
		for (ScriptResultCallback callback : helper.getResultCallbacks())
			ctx.addResultCallback(callback);
		ctx.setCaptureDescriptor(helper.getCaptureDescriptor());
		ctx.setDeviceControlHelper(helper.getDeviceControlHelper());
		ctx.setRunFromHere(helper.getRunFromHere());
		ctx.setProjectVersion(helper.getProjectVersion());
		ctx.setDeviceNotLocked(helper.getDeviceNotLocked());
		ctx.isSubscript = helper.isSubscript;
		ctx.setCurrentDatasetVariableName(helper.getDataSetVariableName());
		ctx.setCurrentDatasetVariable(helper.getDataSetvariable());
		if (helper instanceof TestCycleHelper) {
			TestCycleHelper cycle = (TestCycleHelper) helper;
			ctx.setSaveIncrementalResults(cycle.getSaveIncrementalResults());
			ctx.setAppendResult(cycle.getAppendToLastResult());
			ctx.setRunID(cycle.getRunID());
			ctx.setExclusions(cycle.getExclusions());
			ctx.setTestScheduleID(cycle.getTestScheduleID());
			ctx.setTriggerID(cycle.getTriggerID());
		}
		return execute(helper.getTimeout());
	}

	/**
	 * Runs the script with the devices and settings its context holds for this thread.
	 */
	final ScriptResult execute() throws ScriptFailureException {
		return execute(0L);
	}

	/**
	 * Runs the script in its context for this thread, stopping it once the time-out (in milliseconds, 0
	 * for none) passes.
	 */
	private ScriptResult execute(long timeout) throws ScriptFailureException {
		final ScriptContext ctx = context.get();
		final Collection<ScriptResultCallback> resultCallbacks = ctx.getResultCallbacks();
		final ScriptResultProcessor processor = ctx.getResultProcessor();
		final AtomicBoolean timedOut = new AtomicBoolean();
		ScheduledFuture<?> watchdog = null;
		ScriptReturn scriptReturn = null;
		AsynchronousUserException userException = null;
		ScriptResult result;
		try {
			try {
				ctx.reportScriptStart();
				if (timeout > 0)
					watchdog = timeoutTimer.schedule(stopper(ctx, timedOut), timeout, TimeUnit.MILLISECONDS);
				scriptReturn = execute(ctx);
				if (scriptReturn == null)
					scriptReturn = new ScriptReturn(ctx, ScriptReturnCode.NO_RESULT, "Script " + getName()
							+ " returned no result");
			} catch (ScriptReturn r) {
				scriptReturn = r;
			} catch (AsynchronousUserException e) {
				userException = e;
				scriptReturn = new ScriptReturn(ctx, e);
			} catch (ScriptFailureException e) {
				if (!ctx.isStarted())
					throw e;
				scriptReturn = new ScriptReturn(ctx, e);
			} catch (InterruptedException e) {
				if (!timedOut.get())
					Thread.currentThread().interrupt();
				scriptReturn = new ScriptReturn(ctx, ScriptReturnCode.INTERRUPTED, "Script " + getName() + " interrupted");
			} catch (DeviceExecutionException e) {
				scriptReturn = new ScriptReturn(ctx, e);
			} catch (RuntimeException e) {
				if (!ctx.isStarted())
					throw e;
				Log.error("Unexpected error in script " + getName(), e);
				scriptReturn = new ScriptReturn(ctx, e);
			} finally {
				if (watchdog != null)
					watchdog.cancel(false);
			}
			if (timedOut.get() && !scriptReturn.isSuccess())
				scriptReturn = new ScriptReturn(ctx, ScriptReturnCode.NOT_COMPLETED, "Script " + getName()
						+ " did not complete within " + timeout + " ms");

			result = ctx.growResult();
			result.setReturn(scriptReturn);
			result.setDuration(System.currentTimeMillis() - result.getStartTimestamp());
			if (ctx.isStarted()) {
				try {
					ctx.reportScriptEnd();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// scripts stopped from another thread stay on this thread's call stack: once the script that
				// started the stack has ended, nothing may remain on it
				if (ctx.getCallingScript() == null && ScriptControl.getCurrentContext() != null)
					ctx.getControl().flush();
			}
			result = ctx.clearResult();
		} finally {
			context.remove();
		}

		if (processor != null)
			result = processor.processResult(result);
		for (ScriptResultCallback callback : resultCallbacks) {
			try {
				callback.resultAvailable(result);
			} catch (Throwable t) {
				Log.error("Unexpected Callback Error", t);
			}
		}
		if (userException != null)
			throw userException;
		return result;
	}

	/**
	 * Runs the script in the given context.
	 */
	abstract ScriptReturn execute(ScriptContext context) throws ScriptFailureException, InterruptedException,
			DeviceExecutionException;

	@Override
	public Project getProject() {
		if (project == null)
			project = findProject();
		return project;
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public String getID() {
		return getName();
	}

	/**
	 * @return the parameters the script expects; none by default
	 */
	@Override
	public Collection<ScriptParameter<?>> getExpectedParameters() {
		return new ArrayList<ScriptParameter<?>>();
	}

	/**
	 * Registers this script under the name with the manager of its kind; plain scripts are not
	 * registered.
	 */
	protected void trackInternal(String name) {
	}

	/**
	 * Removes this script from the manager of its kind.
	 * 
	 * @return whether it was registered
	 */
	protected boolean untrackInternal() {
		return false;
	}

	/**
	 * @return the stack trace as shown in results: without the frames of the API that called the user's
	 *         code
	 */
	protected StackTraceElement[] processStackTrace(StackTraceElement[] stackTrace) {
		return ThreadUtils.filterStackTrace(stackTrace);
	}

	private static ScheduledExecutorService createTimeoutTimer() {
		ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "Script Timeout");
				thread.setDaemon(true);
				return thread;
			}
		});
		timer.setRemoveOnCancelPolicy(true);
		// started now, so that the thread does not inherit the contexts of a running script
		timer.prestartCoreThread();
		return timer;
	}

	/**
	 * @return a task that stops the script of the context, unless it has stopped already
	 */
	private static Runnable stopper(final ScriptContext ctx, final AtomicBoolean timedOut) {
		return new Runnable() {
			@Override
			public void run() {
				if (!ctx.isStopped()) {
					timedOut.set(true);
					Log.info("Stopping script " + ctx.getScriptName() + " after its time-out");
					ctx.stop();
				}
			}
		};
	}
}
