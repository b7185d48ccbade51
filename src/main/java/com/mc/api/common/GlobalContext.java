/*
 * Keeps the per-run context that holds a DataAccess, an EnsembleManager, tracked object managers
 * and per-project class loaders, and picks which of three variants serves the calling code.
 * Lookups check a process-wide stand-alone context first, then an inheritable thread-local one,
 * then a shared child context. If none is set, getGlobalContext builds a stand-alone context that
 * logs in by itself, prompting on the console when no credentials are configured. The stand-alone
 * variant also starts a watchdog that shuts everything down once the calling and main threads end,
 * and its JVM shutdown hook does the same. Callers that already hold a data access use
 * initContext, which creates or reuses a context and then flushes it.
 */
package com.mc.api.common;

import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectClassLoader;
import com.mc.api.script.Script;
import com.mc.api.util.NameUtils;
import com.mc.common.Config;
import com.mc.common.LicenseCheckException;
import com.mc.common.Log;
import com.mc.common.NetException;
import com.mc.common.ParserException;
import com.mc.common.crypto.Crypto;
import com.mc.common.crypto.CryptoException;
import com.mc.common.defines.Defines;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.util.StringUtil;
import com.mc.common.util.product.StaticCustomerModel;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.DeviceDataComplete;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.LogoutRequest;
import com.mc.netobjects.SendDeviceUpdate;
import com.mc.netobjects.TestScriptLoginConflict;
import com.mc.obmodel.DataAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <B>Description:</B><br>
 *   Holds reference for running in a single thread uses. References are typically static inside the specific classes.
 *   Any child threads <u>MUST</u> adopt the thread when created, not doing to will prevent the GC from cleaning up.
 *
 */
public abstract class GlobalContext {

	/**
	 * Config key; when true, the stand-alone login builds its EnsembleManager against the loopback
	 * address.
	 */
	private static final String KEY_USELOCAL_IP = "server[ensemble].useLocalIp";

	// Protected Members
	protected DataAccess dataAccess;
	protected EnsembleManager ensembleManager;
	
	/**
	 * Both getters throw IllegalStateException if the parent's objects are null or no longer
	 * alive, so the parent must still be running.
	 */
	public final static GlobalContext initContext(GlobalContext parentContext) {
		return initContext(parentContext.getDataAccess(),parentContext.getEnsembleManager(),true);
	}
	public final static GlobalContext initContext(DataAccess dataAccess, EnsembleManager ensembleManager) {
		return initContext(dataAccess,ensembleManager,true);
	}
	/**
	 * An existing context is always reused before a new one is made. A stand-alone context wins
	 * first; after that, adopt picks the inheritable thread slot (true) or the static child slot
	 * (false). The arguments only matter when a new context is created.
	 */
	public final static GlobalContext initContext(DataAccess dataAccess, EnsembleManager ensembleManager, boolean adopt) {
		GlobalContext context = StandAloneContext.getContext();
		if (context == null) {
			if (adopt) {
				context = ThreadContext.getContext();
			}
			else {
				context = ChildContext.getContext();
			}
		}
		if (context == null) {
			if (adopt) {
				context = ThreadContext.createContext(dataAccess,ensembleManager);
			} else {
				context = ChildContext.createContext(dataAccess,ensembleManager);
			}
		} 
		else {
			Log.error(GlobalContext.class,"GlobalContext","Use existing context:"+context);
		}
		// Runs on new and reused contexts alike, closing cached project loaders and flushing
		// non-device managers left from an earlier run.
		context.flush();
		return context;
	}
	/**
	 * A stand-alone context hides thread and child ones. When all three are empty, a new
	 * stand-alone context logs in here, which can block on prompts or throw.
	 */
	public final static GlobalContext getGlobalContext() {
		GlobalContext context  = StandAloneContext.getContext();
		if (context == null) {
			context = ThreadContext.getContext();
		} 
		if (context == null) { 
			context = ChildContext.getContext();
		} 
		if (context == null) {
			context = StandAloneContext.createContext();
		}
		return context;
	}
	/**
	 * Because ThreadContext extends ChildContext, a ThreadContext passes both of the last two
	 * checks and is stored in the thread slot and the static child slot.
	 */
	protected final static void setContext(GlobalContext context) {
		if (context instanceof StandAloneContext) {
			StandAloneContext.setContext((StandAloneContext) context);
		}
		if (context instanceof ThreadContext) {
			ThreadContext.setContext((ThreadContext) context);
		} 
		if (context instanceof ChildContext) {
			ChildContext.setContext((ChildContext)context);
		}
	}
	private final static class StandAloneContext extends GlobalContext {
		private volatile static StandAloneContext context = null;
		/**
		 * Static and kept outside objectManagers, so the base flush never reaches it, and it
		 * survives clearContext.
		 */
		private static ObjectManagerBase<?,?> deviceManager = null;
		private Thread                  watchdogThread;
		private static StandAloneContext getContext() {
			return context;
		}
		private static void setContext(StandAloneContext context) {
			StandAloneContext.context = context;
		}
		/**
		 * Double-checked creation on the volatile field; only getGlobalContext's fallback reaches
		 * this.
		 */
		private static GlobalContext createContext() {
			if (context == null) {
				synchronized (StandAloneContext.class) {
					if (context == null) {
						context = new StandAloneContext();
					}
				}
				Log.trace(StandAloneContext.class,"GlobalContext","Creating StandAloneContext, possible wrong Context initialization");
			}
			return context;
		}
		private static synchronized void clearContext() {
			context = null;
		}
		@SuppressWarnings("unused")
		private Thread shutdownHook = new Thread("ShutdownDataAccess") {
				public void run() {
					shutdown();
				}
		};
		
		@Override
		protected synchronized void shutdownDataAccess() {
			cleanupWatchdogThread();
			super.shutdownDataAccess();
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected <Mgr extends ObjectManagerBase<?,?>> Mgr findManager(Class<Mgr> clazz) {
			if ("DeviceManager".equals(clazz.getSimpleName())) {
				return (Mgr)clazz.cast(deviceManager);
			} else {
				return super.findManager(clazz);
			}
		}
		
		@Override
		protected void trackManager(ObjectManagerBase<?,?> manager) {
			if ("DeviceManager".equals(manager.getClass().getSimpleName())) {
				deviceManager = manager;
			} else {
				super.trackManager(manager);
			}
		}
		
		@Override
		protected synchronized void flush(boolean flushDevices) {
			super.flush(flushDevices);
			if (deviceManager != null && flushDevices) {
				deviceManager.flush();
			}
		}

		/**
		 * Login runs before the watchdog starts, so a RuntimeException from a failed connection
		 * leaves no watchdog or registered hook.
		 */
		private StandAloneContext() {
			initDataAccess();
			initWatchdogThread();
		}

		/**
		 * Returns an empty string on timeout or on any exception; otherwise it returns whatever
		 * the reader stored, which may be null.
		 */
		private String getUserInput(String displayMessage,boolean encryptPrompt) {
			String input = "";
			try {
				System.out.print(displayMessage);
				InputThread it = new InputThread(encryptPrompt);
				it.start();
				// The timeout is in seconds: with api.inputTimeout at 30, join waits up to 30000
				// ms. The reader is a daemon, so one still blocked does not keep the JVM alive.
				it.join(Config.get("api.inputTimeout",Defines.API_USER_INPUT_TIMEOUT) * 1000);
				if (!it.isAlive())
					input = it.getInputValue();
				else {
					it.interrupt();
					input = "";
				}

			}catch(Exception e) {
				input = "";
				System.out.println("No valid input found");
			}
			return input;
		}
		private void initDataAccess() {
			if (dataAccess == null) {
				String username =  Config.get("access.uname","");
				String password =  Config.get("access.encPassword","");
				boolean overrideSession = Config.get("api.overrideSession",true);
				boolean pooledLogin = Config.get("api.pooledLogin", false);
				// The configured api.overrideSession value is replaced, so every login request
				// asks to override an existing session.
				overrideSession = true;
				String accessIP = Config.get("access.ip","");
				int accessPort = Config.get("access.port",0);
				boolean useSSL = false;
				// access.sslPort is read only when access.port is 0, and SSL is used if it is
				// nonzero.
				if(accessPort == 0) {
					accessPort = Config.get("access.sslPort",0);
					if(accessPort != 0)
						useSSL = true;
				}
				// The count drops after each attempt, and the loop continues while it is still at
				// least 0. With api.loginTry at 3, up to four attempts run: 3 goes to 2, 1, 0, and
				// -1 stops.
				int tryCount =  Config.get("api.loginTry",Defines.API_USER_LOGIN_TRY);
				boolean isUserInput = false;
				boolean loadSuccess = false;

				// A rejected console login repeats the loop; any other outcome ends it after one
				// attempt.
				do {
					Log.debug3("StandAloneContext","Intializing data access for "+username+"...");
					dataAccess = new DataAccess(accessIP,accessPort,null,null,null,useSSL);
					String testName = null;

					// Attach as test script, named after the main thread's entry class
					StackTraceElement[] stackTraceElements = null; 

					Thread mainThread = getMainThread();

					if (mainThread != null) {
						stackTraceElements = mainThread.getStackTrace(); 
					}

					if (stackTraceElements != null && stackTraceElements.length > 0) {
						// The last stack element is the main thread's outermost frame; its class
						// names the test session.
						StackTraceElement caller = stackTraceElements[stackTraceElements.length -1];
						 testName = caller.getClassName();
					} 								
					// Username is prompted only when config and the username system property give
					// none. On retries it is no longer blank, so only the password is asked again.
					if (StringUtil.isBlank(username)) {
						username  = System.getProperty("username");
					}
					if (StringUtil.isBlank(username)) {
						username = getUserInput("Enter username : ",false);
					}

					if (StringUtil.isBlank(password)) {
						password = encryptSimple(System.getProperty("password"));
					}
					// After a rejected console password, this re-prompts even though a password is
					// already set.
					if (StringUtil.isBlank(password) || (isUserInput && !loadSuccess)) {
						password = encryptSimple(getUserInput("Enter password : ",true));
						isUserInput = true;
					}
					// An empty answer or a timeout clears isUserInput, so the loop stops instead
					// of retrying with nothing.
					if (StringUtil.isBlank(password)) {
						isUserInput = false;
					}
					LoginRequest loginRequest = new LoginRequest();

					loginRequest.setClientVersion(12);
					loginRequest.setUsername(username);
					loginRequest.setPassword(password);
					loginRequest.setTestScriptLogin(true);
					loginRequest.setScriptID(-1);
					loginRequest.setOverrideExistingSession(overrideSession);
					loginRequest.setPooledLogin(pooledLogin);
					loginRequest.setDontLoadDevices(true);
					loginRequest.setScriptID(0);

					try {
						InetAddress hostAddress = InetAddress.getLocalHost();
						loginRequest.setHostname(hostAddress.getHostName());
						if (testName==null) testName = hostAddress.getHostName();
					}
					catch (Exception ex) {
						loginRequest.setHostname("Unknown");
						if (testName==null) testName = "Unknown";
					}

					if (testName != null) {
						loginRequest.setTestSessionName(testName);
					}


					dataAccess.setDeviceSessionName(testName);

					try {
						// Network and license failures shut the DataAccess down and escape as
						// RuntimeException, aborting construction. A rejected login returns false
						// instead.
						loadSuccess = dataAccess.loadInitialData(loginRequest,true);
					} catch (NetException e) {
						dataAccess.shutdownJoin(10000L);
						throw new RuntimeException(e);					
					} catch (LicenseCheckException e) {
						dataAccess.shutdownJoin(10000L);
						throw new RuntimeException(e);					
					}

					if (loadSuccess) {
						// Registers the conflict and data-complete handler, requests device
						// status, then builds the EnsembleManager.
						addDataAccessListener();
						requestDeviceStatusUpdate();
						StaticCustomerModel.initialize(dataAccess);
						if (Config.get(KEY_USELOCAL_IP, false)) {
							ensembleManager = new EnsembleManager(dataAccess,"127.0.0.1", 0,false);
						}
						else {
							ensembleManager = new EnsembleManager(dataAccess,true,null);
						}
					}
					else {
						System.out.println("Invalid username password");
						// Only console logins discard the failed DataAccess, since only they loop
						// again.
						if(isUserInput) {
							dataAccess.shutdown();
							dataAccess = null;
						}
					}
					tryCount--;
				}
				while(isUserInput && (!loadSuccess && tryCount >= 0));
			}
		}
		/**
		 * Null passes through. If encryption fails, the message is printed and the text is
		 * returned unencrypted.
		 */
		private String encryptSimple(String strText) {
			if (strText != null) {
				try {
					strText = Crypto.encryptString(strText);
				} catch (CryptoException e) {
					System.out.println("Error encrypting password "+e.getMessage());
				}
			}
			return 	strText;		
		}

		/**
		 * A login conflict ends the whole JVM with status -1. A device-data-complete message sets
		 * deviceDataLoaded and wakes waitForDeviceData.
		 */
		private void addDataAccessListener() {
			dataAccess.getDataNetwork().addQueuedMessageListener(new INetMessageEvent() {
				public void netMessageCompleteEvent(NetSession netSession, NetMessage newMessage) {					
					TestScriptLoginConflict conflict = TestScriptLoginConflict.factory(newMessage);
					if (conflict != null) {
						Log.error("Session overridden by client on "+conflict.getHostname());
						System.exit(-1);						
					}
					DeviceDataComplete dataComplete = DeviceDataComplete.factory(newMessage);
					if (dataComplete != null) {
						// Setting and notifying under the flag's own monitor pairs with the wait
						// loop, so a waiter cannot miss the change between its check and its wait.
						synchronized (deviceDataLoaded) {
							deviceDataLoaded.set(true);
							deviceDataLoaded.notifyAll();
						}
					}
				}			
			});
		}
		/**
		 * Waits for the building thread, then for main, then calls shutdown, so a script that
		 * simply returns from main still logs out.
		 */
		private void initWatchdogThread() {
			if (watchdogThread == null) {
				final Thread callingThread = Thread.currentThread();
				final Thread mainThread = getMainThread();	           
				watchdogThread = new Thread("Watchdog") {
					public void run() {
						try {
							//Wait for calling thread to terminate
							if (callingThread.isAlive()) {
								callingThread.join();
							}
							//Wait for main to terminate
							if (mainThread != null && callingThread != mainThread) {
								if (mainThread.isAlive()) {
									mainThread.join();
								}
							}
							// Nulling the field first keeps the shutdown() below from interrupting
							// this thread. A replaced watchdog skips this step but still runs
							// shutdown.
							if (StandAloneContext.this.watchdogThread == this) {
								cleanupWatchdogThreadNoInterrupt();
							}
							shutdown();
						}
						catch (InterruptedException ie) {
						}
					}
				};
				watchdogThread.start();
				try {
					// addShutdownHook throws once the JVM is already shutting down; that failure
					// is ignored.
					Runtime.getRuntime().addShutdownHook(shutdownHook);
				}
				catch (Exception e) {
					//Might be in a shutdown state
				}
			}
		}
		/**
		 * Scans the caller's thread group and its subgroups for the first thread named main;
		 * returns null if none is found.
		 */
		private Thread getMainThread() {
			
			Thread[] tarray = new Thread[Thread.activeCount()];        
			Thread.enumerate(tarray);
			Thread mainThread = null;
			for (Thread thread : tarray) {
				if  (thread.getName().equals("main")) {
					mainThread = thread;
					break;
				}
			}
			return mainThread;
		}

		/**
		 * Takes the reference before it is nulled, so the old watchdog can still be interrupted,
		 * ending its join through the catch.
		 */
		private void cleanupWatchdogThread() {
			Thread watchdog = watchdogThread;
			cleanupWatchdogThreadNoInterrupt();
			if (watchdog != null) {
				watchdog.interrupt();
			}
		}
		private void cleanupWatchdogThreadNoInterrupt() {
			if (watchdogThread != null) {				
				watchdogThread = null;
				try {
					Runtime.getRuntime().removeShutdownHook(shutdownHook);
				}
				catch (Exception e) {
					//Might be in a shutdown state
				}
			}
		}
	}
	/**
	 * One context shared by every thread through a non-thread-local static field; it never logs in
	 * and only wraps the objects handed to it.
	 */
	private static class ChildContext extends GlobalContext {

		private static ChildContext context = null;

		private static GlobalContext getContext() {
			return context;
		}
		private static void setContext(ChildContext context) {
			ChildContext.context = context;
		}
		/**
		 * If a child context already exists, the arguments are ignored, an error with a stack
		 * trace is logged, and the existing context is returned.
		 */
		private static GlobalContext createContext(DataAccess dataAccess, EnsembleManager ensembleManager) {
			if (context == null) {
				synchronized (ChildContext.class) {
					if (context == null) {
						context = new ChildContext(dataAccess,ensembleManager);
						Log.debug2(ChildContext.class,"GlobalContext","Create new context:"+context);
					}
					else { 
						Log.error(ChildContext.class,"Use existing context:"+context,new RuntimeException("Reinitialise existing context."));
					}
				}
			} 
			else {
				Log.error(ChildContext.class,"Use existing context:"+context,new RuntimeException("Reinitialise existing context."));
			} 
			return context;
		}

		private static synchronized void clearContext() {
			context = null;
		}
		/**
		 * Marks device data as loaded at once, so waitForDeviceData never blocks on child or
		 * thread contexts.
		 */
		private ChildContext(DataAccess dataAccess, EnsembleManager ensembleManager) {
			this.dataAccess = dataAccess;
			this.ensembleManager = ensembleManager;
			synchronized (deviceDataLoaded) {
				deviceDataLoaded.set(true);
				deviceDataLoaded.notifyAll();
			}
		}
	}

	private final static class ThreadContext extends ChildContext {

		/**
		 * Inheritable, so threads started afterwards from the owning thread inherit the same
		 * context object.
		 */
		private static InheritableThreadLocal<ThreadContext> threadContext = new InheritableThreadLocal<ThreadContext>();

		private static GlobalContext getContext() {
			return threadContext.get();
		}
		private static void setContext(ThreadContext context) {
			threadContext.set(context);
		}
		private static GlobalContext createContext(DataAccess dataAccess, EnsembleManager ensembleManager) {
			if (threadContext.get() == null) {
				synchronized (ThreadContext.class) {
					if (threadContext.get() == null) {
						threadContext.set( new ThreadContext(dataAccess,ensembleManager));
						Log.debug2(ThreadContext.class,"GlobalContext","Create new context in the thread:"+threadContext);
					} 
					else { 
						Log.error(ThreadContext.class,"Use existing context from the thread:"+threadContext,new RuntimeException("Reinitialise existing context."));
					}
				}
			} 
			else {
				Log.error(GlobalContext.class,"Use existing context from the thread:"+threadContext,new RuntimeException("Reinitialise existing context."));
			} 
			return threadContext.get();
		}

		/**
		 * Clears only the calling thread's slot; threads that inherited the context keep it.
		 */
		private static synchronized void clearContext() {			
			threadContext.set(null);
		}

		private ThreadContext(DataAccess dataAccess, EnsembleManager ensembleManager) {
			super(dataAccess,ensembleManager);
		}
	}
	/**
	 * Copy-on-write, so flush can iterate while other threads add managers without
	 * ConcurrentModificationException.
	 */
	protected final Set<ObjectManagerBase<?,?>>        objectManagers = new CopyOnWriteArraySet<>();
	/**
	 * Plain HashMap; every method that touches it is synchronized on the context.
	 */
	protected final Map<String,ProjectClassLoader> projectClassLoaders = new HashMap<>();
	/**
	 * Serves as both the flag and the wait/notifyAll monitor; it starts false and is only ever set
	 * to true.
	 */
	protected final AtomicReference<Boolean> deviceDataLoaded = new AtomicReference<>(false);
	
	public final boolean isDataAccessAlive() {
		return (dataAccess != null && dataAccess.isAlive());
	}
	public final DataAccess getDataAccess() {
		if (dataAccess == null || !dataAccess.isAlive()) throw new IllegalStateException("DataAccess not initialized!");
		return dataAccess;
	}
	public final boolean isEnsembleManagerAlive() {
		return (ensembleManager != null && ensembleManager.isAlive());
	}
	public final EnsembleManager getEnsembleManager() {
		if (ensembleManager == null || !ensembleManager.isAlive()) throw new IllegalStateException("EnsembleManager not initialized!");
		return ensembleManager;
	}
	public final boolean isDeviceDataLoaded() {
		return deviceDataLoaded.get();
	}
	public synchronized void requestDeviceStatusUpdate() {
		if (dataAccess != null) {
			SendDeviceUpdate sendDeviceUpdate = new SendDeviceUpdate();
			sendDeviceUpdate.send(dataAccess.getDataNetwork());
		}
	}
	/**
	 * Rechecks after each wakeup. A stand-alone context waits here for the server's
	 * device-data-complete message.
	 */
	public final void waitForDeviceData() throws InterruptedException {
		synchronized (deviceDataLoaded) {
			while (!deviceDataLoaded.get()) {
				deviceDataLoaded.wait();
			}		
		}
	}
	/**
	 * A creation error is only logged, and null is returned. On success, the loader becomes the
	 * thread's context class loader, and the project is initialised again on every call, even when
	 * the loader was cached.
	 */
	public final synchronized ProjectClassLoader initProject(String projectName) {
		//get project from store
		if (projectName == null) throw new IllegalArgumentException("Project name cannot be null");
		ProjectClassLoader classLoader =  projectClassLoaders.get(projectName);
		if (classLoader == null) {
			try {
				classLoader = ProjectClassLoader.newInstance(getDataAccess(),projectName);
			} catch (IOException e) {
				Log.error(e);
			} catch (ParserException e) {
				Log.error(e);
			}
		}
		if (classLoader != null) {
			//change the thread's context
			Thread.currentThread().setContextClassLoader(classLoader);
			//store the classLoader.
			projectClassLoaders.put(projectName, classLoader);
			// A missing project is logged, but the loader is still returned.
			Project project = Project.get(NameUtils.toPackagePath(classLoader.getProjectContentPath()));
			if (project != null) {
				project.initialize();
			}
			else {
				Log.error("Project "+projectName+" not found in classpath");
			}
		}
		return classLoader;
	}
	public final synchronized void storeClassLoader(String projectName,ProjectClassLoader classLoader) {
		if (classLoader != null) {
			projectClassLoaders.put(projectName, classLoader);
		}
	}
	@SuppressWarnings("unchecked")
	protected <Mgr extends ObjectManagerBase<?,?>> Mgr findManager(Class<Mgr> clazz) {
		for (ObjectManagerBase<?,?> manager : objectManagers) {
			if (clazz.isInstance(manager)) {
				return (Mgr)clazz.cast(manager);
			}
		}
      
		return null;
	}
	protected void trackManager(ObjectManagerBase<?,?> manager) {
		objectManagers.add(manager);

	}
	protected synchronized void shutdownDataAccess() {
		if(ensembleManager != null && ensembleManager.isAlive()) {
			ensembleManager.shutdown();
		}
		ensembleManager = null;
		if (dataAccess != null && dataAccess.isAlive()) {
			try {
				// Polls every 500 ms until no transactions are pending, so the logout goes out
				// after them.
				while (dataAccess.hasReadyXacts()) {
					// ensure that all xacts has been sent and reply received
					Thread.sleep(500L);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and still proceeds to logout and disconnect.
				Thread.currentThread().interrupt();
				Log.error(e);
			}
			LogoutRequest logoutRequest = new LogoutRequest();
			logoutRequest.send(dataAccess.getDataNetwork());		
			dataAccess.getDataNetwork().plannedDisconnect();
			dataAccess.shutdownJoin(60L);
		}
		// Cleared even when the DataAccess was already dead.
		dataAccess = null;
	}
	public final synchronized void flush() {
		flush(false);
	}
	/**
	 * Script and loader failures are caught one by one so the rest still run; an exception from
	 * manager.flush is not caught.
	 */
	protected synchronized void flush(boolean flushDevices) {
		try {
			Script.flushContext();
		}
		catch (Exception e) {Log.error(e);}
		for (ProjectClassLoader classLoader:projectClassLoaders.values()) {
			try {
				classLoader.closeConnections();
			}
			catch (Exception e) {Log.error(e);}
		}
		// The next initProject builds a new loader instead of reusing a closed one.
		projectClassLoaders.clear();
		for (ObjectManagerBase<?,?> manager : objectManagers ) {
         // In thread and child contexts, the device manager is in this set and is skipped unless
         // flushDevices is true.
         if ("DeviceManager".equals(manager.getClass().getSimpleName()) &&
        		 !flushDevices) {
        	 continue;
         }
         manager.flush();
		}

	}
	/**
	 * Releases device locks, flushes every manager including devices, logs out, then empties all
	 * three slots. The thread slot is cleared only for the calling thread.
	 */
	public synchronized void shutdown(boolean releasePrimary) {
		Device.unlockAll(releasePrimary);
		flush(true);
		shutdownDataAccess();
		StandAloneContext.clearContext();
		ChildContext.clearContext();
		ThreadContext.clearContext();
	}
	/**
	 * Same sequence through the no-argument unlockAll; the watchdog and shutdown hook call this
	 * one.
	 */
	public synchronized void shutdown() {
		Device.unlockAll();
		flush(true);
		shutdownDataAccess();
		StandAloneContext.clearContext();
		ChildContext.clearContext();
		ThreadContext.clearContext();
	}

	/** Internal class to 
	 * create a separate thread and start for input asking to the user.
	 *  Thread get invoke by default after timeout period of {@value Defines#API_USER_INPUT_TIMEOUT}. 
	 *  Also looks for input, if user has changed the {@value Defines#API_USER_INPUT_TIMEOUT} to some more value.
	 *  @see Defines */
	private static class InputThread extends Thread {

		/**
		 * Written by the reader thread and read after join; it stays null if reading fails.
		 */
		private final AtomicReference<String> input = new AtomicReference<>();
		private final AtomicReference<Boolean> isEncrypted = new AtomicReference<>();

		public InputThread(Boolean isInputEncrypted) {

			super("Read Input");            
			this.setDaemon(true);
			isEncrypted.set(isInputEncrypted);

		}

		/**
		 * System.console() is null when input is redirected. Then, and for plain prompts, a line
		 * is read from System.in instead.
		 */
		@Override
		public void run() {
			// - If the password being read is not encrypted, this method falls back to input stream(screen). 
			// - We get console only if it is encrypted input (called for password).
			if(isEncrypted.get() && System.console() != null) {
				if (System.console() != null) {
					input.set(new String(System.console().readPassword()));
				}

			} else {

				BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
				try {
					input.set(br.readLine());
				} catch (IOException e) {
					e.printStackTrace();	
				}
			}
		}

		public String getInputValue() {
			return input.get();
		}
	}

}
