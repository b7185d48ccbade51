package com.mc.api.state;

import com.mc.api.common.ReturnCodeBase;
import com.mc.api.device.Device;
import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.AudioDTMFHelper;
import com.mc.api.device.helper.AudioHelper;
import com.mc.api.device.helper.AudioReferenceHelper;
import com.mc.api.device.helper.AudioThresholdHelper;
import com.mc.api.device.helper.ImageDataHelper;
import com.mc.api.device.helper.ImageHelper;
import com.mc.api.device.helper.ImageReferenceHelper;
import com.mc.api.device.helper.TextHelper;
import com.mc.api.device.helper.WaitMatch;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectInterpreter;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.IScriptDeviceInterpreter;
import com.mc.api.script.Script;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.StopInformer;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.util.InterpreterUtils;
import com.mc.api.util.NameUtils;
import com.mc.api.util.TextUtils;
import com.mc.common.DataNode;
import com.mc.common.ImageUtil;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.WatchWrapper;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.WatchMatch;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.HelperWaitAgent;
import com.mc.script.commands.element.HelperWaitAudio;
import com.mc.script.commands.element.HelperWaitImage;
import com.mc.script.commands.element.HelperWaitObject;
import com.mc.script.commands.element.HelperWaitObjectBase;
import com.mc.script.commands.element.HelperWaitState;
import com.mc.script.commands.element.HelperWaitText;
import com.mc.script.commands.element.HelperWaitTextObject;
import com.mc.script.commands.element.HelperWebWait;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * <p>A {@link State} detected through a device watch built from an interpreted
 * wait command (text, image, audio and others).</p>
 */  
public abstract class StateInterpreter extends PartitionedState implements IScriptDeviceInterpreter {
	/**
	 * Each wait on the upload latch in isCurrentState is capped at 10 seconds. Two such waits can
	 * happen, so a query may block for up to 20 seconds.
	 */
	private static final long WATCH_TIMEOUT = 10000L;
    /**
     * The minimum interval between uploading state data (images or audio files).
     * State data is generally uploaded once at most every 30 seconds.
     */
    private static final long MIN_UPLOAD_INTERVAL = 30000L;
    
    /**
     * Used to track upload status for each device.
     */
    private final class StateInterpreterDetector implements INetMessageEvent {
        private final Device device;
        private final DeviceIF deviceIF;
        private final ReentrantLock uploadLock=new ReentrantLock();
        
        /**
         * The number of upload attempts since the last reset.
         */
        private final AtomicInteger uploadCount=new AtomicInteger();
        /**
         * The number of references to the uploaded watch.
         */
        private final AtomicInteger refCount=new AtomicInteger();
        /**
         * Starts at count 0, so awaits return at once until an upload arms a new latch of 1. Any
         * watch result or stopWatching releases it.
         */
        private volatile CountDownLatch uploadLatch = new CountDownLatch(0);
        private volatile int uploadID;
        private volatile WatchWrapper currentStatus, lastStatus;
        private volatile long lastUploadAttempt=0;
        private volatile boolean enable=false;
        private volatile String lastUploadText="";
        
        private StateInterpreterDetector(String name, Device device) {
            this.device=device; 
            // The device must already have granted privileged access (see detectorFactory), since
            // deviceAccess.get(device) is used here.
            deviceIF = deviceAccess.get(device).getDeviceInterface().getDeviceIF();
        }
        private int getUploadID() { return uploadID; }
        /**
         * Blocks until a result arrives or the timeouts pass. With no status still known, it
         * reports false.
         */
        private final boolean isCurrentState() {
            try {
            	boolean isDebugExecution=isDebugexecution();
            	// No result yet. When enabled, wait for a pending upload, then try a (re)upload
            	// without logging a missing implementation and wait again.
            	if (currentStatus==null) {
            		if(enable) {
            			uploadLatch.await(WATCH_TIMEOUT, TimeUnit.MILLISECONDS);
            		}
            		else {
            			Log.trace(getClass(), "StateInterpreter", "Skipping wait for upload since with not enabled");
            		}
            		if(enableStateDetector(false)) {
	                    if(isDebugExecution) Log.debug2("StateInterpreter", uploadID + " State uploaded, current status is " + currentStatus);
	                    if (uploadLatch.await(WATCH_TIMEOUT, TimeUnit.MILLISECONDS)) {
	                    	if(isDebugExecution)  Log.debug2("StateInterpreter", uploadID + " Latch decremented; current status is "+ currentStatus);
	                    } else {
	                    	if(isDebugExecution) Log.debug2("StateInterpreter", uploadID + " Latch timed out");
	                    }
            		} else if(enable && isDebugExecution) {
            			Log.debug2("StateInterpreter", uploadID + " Failed to upload state");            			
            		}
            	} else if(isDebugExecution)
					Log.debug2("StateInterpreter", uploadID + " Current status is " + currentStatus);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
        	// Reports false when no watch result has been received.
        	return currentStatus != null ? currentStatus.isMatched() : false;
        }

        public final void netMessageCompleteEvent(NetSession netSession, NetMessage newMessage) {
            WatchMatch watchMatch = WatchMatch.factory(newMessage);
            if(watchMatch == null) return;
            // Results for other watches, or arriving after stopWatching, are dropped so a stale
            // match can't mark this state current.
            if(watchMatch.getUploadID() == uploadID && enable) {
                currentStatus = WatchWrapper.factory(watchMatch);
                lastStatus = currentStatus;
                Log.debug2("StateInterpreter", uploadID + " " + StateInterpreter.this + (watchMatch.getMatched() ? " matched" : " not matched"));
                // Wake the thread blocked in isCurrentState before notifying listeners of the
                // change.
                uploadLatch.countDown();
                deviceAccess.get(device).alertStateChanged(StateInterpreter.this);
            }
        }
        
        private final void startWatching() {
        	try {
        		uploadLock.lock();
	            enable = true;
	            // Clear old results so isCurrentState waits for a fresh one instead of reusing a
	            // match from a previous watch.
	            currentStatus = null;
	            lastStatus=null;
	            // firstTime=true lets getHelper log a missing implementation.
	            enableStateDetector(true);
        	}
        	finally {
        		uploadLock.unlock();
        	}
        }

        private final void stopWatching(boolean disableOnServer) {
        	try {
        		uploadLock.lock();
                if (disableOnServer){
                	Log.debug2("StateInterpreter", uploadID + " Disabling state " + StateInterpreter.this);
	                try { device.disableWatch(getUploadID()); }
	                catch (DeviceExecutionException e) { Log.error(e); }
                }
	            // The finally block runs even if unregistering fails. Watching is then always
	            // disabled and any waiter released.
	            deviceIF.removeMessageListener(this);
	            deviceAccess.get(device).unregisterInterest(StateInterpreter.this);                
            } catch (DeviceExecutionException e) { Log.error(e); } 
        	finally {
            	enable = false;
                currentStatus=null;   
                // Releases threads blocked in isCurrentState; they then see a null status and
                // return false.
                uploadLatch.countDown();
                uploadLock.unlock();
            }
        }
        
        /**
         * Enables the state detector in the interpreted state by uploading watches
         * and starting the state detectors.
         * @param firstTime controls when helper data may be retrieved
         * @return true if the watch was uploaded or a current status is already known
         */
        private final boolean enableStateDetector(boolean firstTime) {
        	boolean uploaded=false;
            ElementHelper helper;
        	try {
        		uploadLock.lock();
        		boolean isDebugExecution=isDebugexecution();
                // Clearing the status when disabled keeps isCurrentState from reporting an old
                // match.
                if (enable) {
                	if ( currentStatus == null) {
                		// Errors are logged only on the first enable (suppressErrors =
                		// !firstTime).
                		helper = getHelper(device, !firstTime);
                		if (helper != null && uploadState(helper, true, false))
                			uploaded=true;
                		else
                			if(isDebugExecution) Log.debug2("StateInterpreter", uploadID + " State not uploaded; helper is " + helper);
                	}
                	else {
                		if(isDebugExecution) 
                			Log.debug2("StateInterpreter",  uploadID + " State already uploaded; current status is " + currentStatus + " lastStatus:" + lastStatus);
                		uploaded=true;
                	}
                } else {
                	if(isDebugExecution) 
            			Log.debug2("StateInterpreter",  uploadID + " State is disabled, currentStatus=" + currentStatus + " lastStatus:" + lastStatus);
                    currentStatus = null;
                }
        	}
        	finally {
        		uploadLock.unlock();
        	}
        	return uploaded;  
        }
        
        /**
         * Uploads the state to the device.  A new upload is only made if the state
         * was not uploaded yet (uploadID &lt;= 0) and fewer than four upload attempts
         * were made, or if the text to wait for has changed; and it has been more than
         * {@link #MIN_UPLOAD_INTERVAL} milliseconds since the last upload attempt.
         * If the upload succeeds and enable is set, register this instance to listen
         * for watches of the state.
         * @param helper contains the data for this state
         * @return true if the upload succeeded
         */
        private final boolean uploadState(ElementHelper helper, boolean enable, boolean addReference) {
        	// A HelperWaitState stands for another state. Resolve it to this state's own helper,
        	// and reject it if it resolves to a HelperWaitState again.
        	if (helper instanceof HelperWaitState) {
        		helper=getHelper(device, false);
        	}
        	if (helper==null) {
        		Log.error(StateInterpreter.this + "helper is null");
        		return false;
        	}
        	else if (helper instanceof HelperWaitState) {
        		Log.error("HelperWaitState is invalid for " + StateInterpreter.this);
        		return false;
        	}          	
        	boolean success=false;
        	try {
        		uploadLock.lock();
                // Retries are capped while nothing is uploaded. getAndIncrement returns 0..3 for
                // the first four attempts, and the fifth sees 4 and is refused. The counter is not
                // touched once uploadID > 0.
                boolean upload = uploadID <= 0 && uploadCount.getAndIncrement() <= 3;
                Device.DevicePrivilegedAccess access = deviceAccess.get(device);
                IScriptContext context=Script.getCurrentContext();
                // If the device no longer holds the watch, re-upload it and reset both the retry
                // count and the 30 s throttle.
                if (uploadID > 0 && access != null && !access.getDeviceInterface().isWatchUploaded(uploadID)) {
                	// a wait cleared the watch: upload it again
                	upload=true;
                	uploadCount.set(0); lastUploadAttempt=0;
                }
                if (helper instanceof HelperWaitText) {
                    HelperWaitText command = (HelperWaitText) helper;
                    String textToWait=TextUtils.replaceVariables(command.getTextToWait(), context);
                    // Variables are substituted before comparing. If the resolved text differs
                    // from the last uploaded text, the watch is updated immediately, bypassing the
                    // throttle.
                    if ( textToWait != null && !textToWait.equals(lastUploadText) ) {
                    	upload=true;
                    	uploadCount.set(0); lastUploadAttempt=0;
                    }
                }
                boolean isDebugExecution=isDebugexecution();
            	// Already uploaded, so only count an extra reference when the caller asked for
            	// one.
            	if (!upload) {
                    if(addReference) refCount.incrementAndGet();
                    success=true;
                } else if (System.currentTimeMillis() - lastUploadAttempt > MIN_UPLOAD_INTERVAL) {
                    ImageHelper imageHelper;
                    AudioReferenceHelper audioReferenceHelper;
                    lastUploadAttempt = System.currentTimeMillis();
                    if(helper instanceof HelperWaitImage) {
                        HelperWaitImage command = (HelperWaitImage) helper;
                        String rawImageData = command.getRawImageData();
                        imageHelper=null;
                        
                        // Non-empty raw data is sent as the image itself. Otherwise the device
                        // gets a reference by header id and version.
                        if (rawImageData != null && rawImageData.length() >= 1) {
                            imageHelper = new ImageDataHelper(ImageUtil.getBufferedImage(ImageUtil.rawStringToImage(rawImageData, command.getImageWidth(), command.getImageHeight())));
                        } else {
                            imageHelper = new ImageReferenceHelper(
                                    command.getImageHeaderId(), command.getImageVersion(), command.getImageFormat(), command.getImageWidth(), command.getImageHeight());
                        }
                        imageHelper.setSecondaryDisplay(command.getSecondaryDisplay());
                        imageHelper.setFixed(command.getFixedImage());
                        if (command.getIncludeSelection())
                            imageHelper.setRegion(command.getSelectX(), command.getSelectY(), command.getSelectW(), command.getSelectH());
                        else
                            imageHelper.setRegion(0, 0, command.getImageWidth(), command.getImageHeight());
                        imageHelper.setAreaThreshold(command.getAreaThreshold());
                        imageHelper.setColorThreshold(command.getColorThreshold());
                        imageHelper.setPixelThreshold(command.getPixelThreshold());
                        try {
                            uploadID = device.addImageWatch(imageHelper);
                            success=true;
                        } catch (DeviceExecutionException e) {
                            Log.error(e); success=false; }
                    } else if(helper instanceof HelperWaitAudio) {
                        HelperWaitAudio command = (HelperWaitAudio) helper;
                        AudioHelper audioHelper=null;
                        
                        // 0: audio spike, 1: audio reference, 2: DTMF tones
                        switch(command.getAudioType()) {
                        case 0: 
                            audioHelper = new AudioThresholdHelper(command.getMinimumAudioDetectThreshold()); break;
                        case 1:
                            audioReferenceHelper = new AudioReferenceHelper(command.getAudioHeaderId(), command.getAudioEncoding());
                            audioHelper = audioReferenceHelper;
                            break;
                        case 2: 
                            audioHelper = new AudioDTMFHelper(command.getDTMFToneSequence(), 
                                command.getMinimumDTMFToneWait(), command.getMaximumDTMFToneWait()); 
                            break;
                        }
                        try {
                            uploadID = device.addAudioWatch(audioHelper);
                            success=true;
                        } catch (DeviceExecutionException e) {
                            Log.error(e); success=false; }
                    } else if(helper instanceof HelperWaitText) {
                    	HelperWaitText command = (HelperWaitText) helper;
                    	String textToWait;
                    	TextHelper textHelper=null;
                        
                        textHelper = TextUtils.createTextHelper(command);                        
                        textToWait = TextUtils.replaceVariables(command.getTextToWait(), context);
                        if (textToWait!=null)
                        	lastUploadText=textToWait;
                        try {
                        	// An existing text watch is updated in place so its upload ID stays
                        	// the same for listeners and waiters.
                        	if (uploadID > 0 && access != null) {
                        		access.updateTextWatch(textToWait, textHelper, uploadID);
                        	}
                        	else
                        		uploadID = device.addTextWatch(textToWait, textHelper);
                            success=true;
                        } catch (DeviceExecutionException e) {
                            Log.error(e); success=false; }
                    } else if(helper instanceof HelperWebWait) {
                        // Web and object waits are never sent to the device. They only get a
                        // locally generated watch ID.
                        success=true; uploadID=ScriptInterpreterHelper.generateWatchID(); 
                    } else if(helper instanceof HelperWaitObject || helper instanceof HelperWaitTextObject || helper instanceof HelperWaitObjectBase) {
                        success=true; uploadID=ScriptInterpreterHelper.generateWatchID(); 
                    } else if(helper instanceof HelperWaitAgent) {
                        HelperWaitAgent command = (HelperWaitAgent) helper;
                        throw new UnsupportedOperationException(command.getClass().getSimpleName() + " command not supported");
                    } else 
                        throw new UnsupportedOperationException("Unrecognized command: " + helper.getClass().getSimpleName());
                    // A fresh upload holds one reference, regardless of addReference.
                    if(success) {
                        refCount.incrementAndGet();
                        Log.debug2("StateInterpreter", uploadID + " Uploaded state " + StateInterpreter.this);
                        // Arm a new latch only if none is pending and no result is known.
                        // Replacing a pending latch would strand threads already waiting on it.
                        if(uploadLatch.getCount()==0 && currentStatus==null) {
                            uploadLatch = new CountDownLatch(1);
                            if(isDebugExecution) Log.debug2("StateInterpreter", uploadID + " State uploaded; Set countdown latch");
                        } else if(isDebugExecution)
                        	Log.debug2("StateInterpreter", uploadID + " State uploaded, no latch set; current status is " + currentStatus);
                    }
                    else {
                    	uploadID=0;
                    	Log.debug2("StateInterpreter", uploadID + " Failed to upload state " + StateInterpreter.this + " " + currentStatus);
                    }
                } else if(isDebugExecution)
                	Log.debug2("StateInterpreter", uploadID + " State not uploaded; uploaded " + (System.currentTimeMillis() - lastUploadAttempt) + " ms ago");
                // This also runs when no new upload was needed (success from the reference-only
                // path), so an existing watch is enabled again.
                if (success && enable) {
                    deviceIF.addMessageListener(this);
                    if(uploadLatch.getCount()==0 && currentStatus==null) {
                        uploadLatch = new CountDownLatch(1);
                        if(isDebugExecution) Log.debug2("StateInterpreter", uploadID + " State enabled; set countdown latch");
                    }
                    Log.debug2("StateInterpreter", uploadID + " Enabling state " + StateInterpreter.this);
                    try { device.enableWatch(uploadID); }
                    catch (DeviceExecutionException e) { Log.error(e); }
                }
        	}
        	finally {
        		uploadLock.unlock();
        	}            
            return success;
        }
        
        /**
         * Clears the watch on the engine and removes the upload ID.
         */
        private void clearState() {
        	try {
        		uploadLock.lock();
	            if (uploadID > 0) {
	            	if (refCount.decrementAndGet() <= 0) {
		                stopWatching(true);
		                Log.debug2("StateInterpreter", uploadID + " Clearing state " + StateInterpreter.this);
	                    deviceAccess.get(device).getDeviceInterface().clearWatches(new int[] {uploadID});
	                    // Resetting the ID, counters and throttle lets the next uploadState start
	                    // a fresh upload immediately.
	                    uploadID=0;           
	                    uploadCount.set(0);
	                    refCount.set(0);
	                    lastUploadAttempt=0;
	            	}            	
	            }
        	}
        	finally {
        		uploadLock.unlock();
        	}                
        }
    }

    /**
     * The detectors that run for individual devices.  
     * We assume this state refers to the same state in each case.
     */
    private final Map<Device, StateInterpreterDetector> detectors=new HashMap<Device, StateInterpreterDetector>();

    
    protected StateInterpreter() {
    }

    protected StateInterpreter(String name) {
        super(name);
    }

    /**
     * Creates the base for privileged access to accessor methods associated with this class.
     *
     * @return privileged access to accessor methods from this class
     */
    @Override
    StatePrivilegedAccessBase<?> createPrivilegedAccess() {
        return new StateInterpreterPrivilegedAccess(this);
    }
    
    /**
     * Creates an appropriate detector for the given device.
     * @param device a device
     * @return a state interpreter detector
     */
    private final StateInterpreterDetector detectorFactory(Device device) {
        StateInterpreterDetector detector;
        synchronized (detectors) {
            detector = detectors.get(device);
            if(detector == null) {
                // Requested before the detector is built, because its constructor reads the device
                // interface through deviceAccess.
                device.requestPrivilegedAccess(this);
                detector = new StateInterpreterDetector(getName(), device);
                detectors.put(device, detector);  
            }
        }
        return detector;
    }

    @Override
    protected final boolean isCurrentState(Device device, IStateContext context) {
        return detectorFactory(device).isCurrentState();
    }

    /**
     * Waits for the state (without throwing an exception if not matched). 
     * @param device 
     *            the device to wait for the state to become true
     * @param doPause 
     *            true (PlayScript commands) if the wait should start 
     *            with a pause, an unpause and a relinquish,
     *            false (assertions) if the wait keeps control
     * @return
     *            a reference to this state
     * @throws InterruptedException 
     *            if the script was stopped while waiting
     * @throws AsynchronousUserException
     *            if an asynchronous exception occurred because of user actions
     * @throws DeviceExecutionException
     *            if the device failed to execute a request
     */
    @Override
    final com.mc.api.state.State waitForInternal(Device device, boolean doPause) throws InterruptedException, AsynchronousUserException, DeviceExecutionException {
        // Waits without a time limit. A missed match is logged and returned as null instead of
        // thrown.
        try {
            return waitForInternal(device, Long.MAX_VALUE, doPause, null);
        } catch(StateNotFoundException e) {
            Log.error(e);
            return null;
        }
    }
    
    /**
     * Waits for the state (throwing an exception if not matched).
     * 
     * @param device the device to wait for the state to become true
     * @param timeout
     *            the time to wait for the state; zero or less waits indefinitely
     * @param doPause
     *            true (PlayScript commands) if the wait should start 
     *            with a pause, an unpause and a relinquish, 
     *            false (assertions) if the wait keeps control
     * @param si
     *            the StopInformer for this script so that the wait can be interrupted
     * @return a reference to this state
     * @throws AsynchronousUserException
     *             if an asynchronous exception occurred because of user actions
     * @throws InterruptedException
     *             if the script was stopped while waiting
     * @throws StateNotFoundException
     *             if the state wasn't matched in the expected time or has no
     *             implementation for the device
     * @throws DeviceExecutionException if the device failed to execute a request
     */
    @Override
    final com.mc.api.state.State waitForInternal(Device device, long timeout, boolean doPause, StopInformer si) throws AsynchronousUserException, InterruptedException, StateNotFoundException, DeviceExecutionException {
        com.mc.api.state.State state = this.get(device);
        ElementHelper helper = getHelper(device, false);
        boolean isDebugExecution=isDebugexecution();
        if(isDebugExecution) Log.debug2("StateBase", "Waiting for state " + this);
        
        if (helper==null) {
            String errorMsg = "State " + NameUtils.getUserFriendlyNameFromPath(state.getName()) +
                    " not implemented for device " + "" + device.getDisplayName();
            throw new StateNotFoundException(Script.getCurrentContext(), this, errorMsg);
        }
        
        long waitTime;
        
        // Zero or a negative timeout means wait without limit.
        if(timeout <= 0) waitTime = Long.MAX_VALUE;
        else waitTime = timeout;
        
        DeviceControlCallback.StepDescriptor step = null;
        // Remember if we had control so we can relinquish at the end if we need to
        boolean hadControl = hasControl(device);
        
        try {
            if(doPause)
                step = reportStepStart(device);
            else
                waitForControl(device, Script.getCurrentContext(), doPause);
            
            ScriptReturn scriptReturn = null;
            WaitMatch match = null;
            
            // Enable the watch.
            try {
                // enable=false skips the message listener and enableWatch. addReference=false
                // leaves the reference count unchanged for an already uploaded watch. The match
                // comes only from waitEvent.
                if(uploadState(device, helper, false, false)) {
                    int uploadID = getUploadID(device);
                    
                    // Wait for watch on the device.
                    match = device.waitEvent(uploadID, waitTime, si);
                    
                    scriptReturn = new ScriptReturn(Script.getCurrentContext(), ScriptReturn.SUCCESS);
                    if(Log.getInstance(getClass()).isTraceEnabled())
                    		Log.trace(getClass(), "StateInterpreter", uploadID + " - WaitEvent completed with returnValue=" + 
                                    ToStringBuilder.reflectionToString(match) +
                                    ", lastStatus=" + ToStringBuilder.reflectionToString(detectorFactory(device).lastStatus));
                    // Keeps the outcome of this wait visible through getLastStatus.
                    detectorFactory(device).lastStatus=match;
                } else {
                    Log.error("Unable to upload state " + this + " to device " + device);
                }
            } catch(DeviceExecutionException e) {
                // A device failure leaves match null, so it surfaces below as
                // StateNotFoundException.
                if(isDebugExecution) Log.error("Unable to wait for state " + this + " on device " + device, e);
            } catch(ScriptReturn e){
                if(isDebugExecution) Log.debug2("StateBase", "Throwing immediate result "+  e + " while waiting for "+ this);
                // A ScriptReturn raised during the wait is kept and rethrown after control is
                // regained.
                scriptReturn=e;
            }
            
            // Control is regained before any result is thrown.
            waitForControl(device, Script.getCurrentContext(), doPause);
            
            // Throw StateNotFoundException if state wasn't matched (or some other ScriptReturn event occurred)
            Exception exception = (scriptReturn != null ? scriptReturn.getScriptException() : null);
            
            // Order matters: user exceptions first, then a non-success script return, and only
            // then a missing match.
            if (exception != null && exception instanceof AsynchronousUserException)
                throw (AsynchronousUserException)exception;
            else if(scriptReturn != null && scriptReturn.getReturnCode().value() != ReturnCodeBase.SUCCESS)
                throw scriptReturn;
            else if(match==null || !match.isMatched())
                throw new StateNotFoundException(Script.getCurrentContext(), state);
                
            return state;
        } finally {
            if(step != null)
                reportStepEnd(device, step, hadControl);
            else if(!hadControl)
                relinquishControl(device);
        }
    }
    
    @Override
    protected final void startWatching(Device device) throws DeviceExecutionException {
        // The detector resets its status before the base class starts watching.
        detectorFactory(device).startWatching();
        super.startWatching(device);
    }

    @Override
    protected final void stopWatching(Device device) throws DeviceExecutionException {
        // Also disables the watch on the device.
        detectorFactory(device).stopWatching(true);
        super.stopWatching(device);
    }
    
    /**
     * Fetches the helper implementation for this state and device.  
     * @param device a device
     * @param suppressErrors true to skip logging a missing implementation
     * @return an {@link ElementHelper} or null if the implementation is not available
     */
    @Override
    public ElementHelper getHelper(Device device, boolean suppressErrors) {
        // Only the first "command" child of the data node is used. A node in category "root"
        // counts as no implementation.
        ElementHelper helper=null;
        DataNode dataNode=getDataNode(device);
        if (dataNode !=null && dataNode.findChildren("command").length > 0) 
				dataNode=dataNode.findChildren("command")[0];
        else dataNode=null;
        if (dataNode!=null && !"root".equals(dataNode.getCategory())) {
            ElementInstance elementInstance=ElementInstance.elementFactory(dataNode);
            helper = InterpreterUtils.findHelper(elementInstance);
        } else {
            if (!suppressErrors) Log.error("State implementation for " + StateInterpreter.this + " not found");
        }       
        return helper;
    }
    
    /**
     * Since interpreted states may be stored in multiple files, we hide this
     * logic here.

     * @return the data node of the state implementation for the device
     */
    @Override
    public DataNode getDataNode(Device device) {
        // With no project or no attribute key, the list stays empty and a null filename is passed
        // on.
        Project project = getProject();
        Collection<String> attribValues=new ArrayList<String>();
        String stateDetectorFilename=null;
        String attrib;
        if (project!=null && project instanceof ProjectInterpreter) {
            attrib=getDeviceAttribute();
            if (attrib!=null) attribValues=((ProjectInterpreter) project).getDeviceImplementations(device.getID(), attrib); 
            else Log.error("No attribute key found for interpreted state " + this);            
        } else Log.error("No project found for interpreted state " + this); 
        
        
        // The first device implementation that names a state detector file wins.
        for (String attribValue : attribValues) {           
            stateDetectorFilename=getStateDetectorFilename(attribValue);
            if (stateDetectorFilename!=null) break;
        }
        return InterpreterUtils.getDataNode(this, stateDetectorFilename, false);
    }
    
    final boolean uploadState(Device device, ElementHelper helper, boolean enable, boolean addReference) {
        return detectorFactory(device).uploadState(helper,  enable, addReference);
    }
    
    final void clearState(Device device) {
        detectorFactory(device).clearState();
    }
    
    final int getUploadID(Device device) {
        return detectorFactory(device).getUploadID();
    }
    
    final WatchWrapper getCurrentStatus(Device device) {
        return detectorFactory(device).currentStatus;
    }

	/**
	 * Trace level on this class enables the detailed debug2 messages.
	 */
	private static boolean isDebugexecution() {
		return Log.getInstance(StateInterpreter.class).isTraceEnabled();
	}

	
	public WatchWrapper getLastStatus(Device device) {
		return detectorFactory(device).lastStatus;
	}
	    
}
