/*
 * Represents one test device, identified by its MCD number, and gives scripts a single object for
 * locking it, watching its screen and audio, driving its keys, touch and hardware, managing
 * applications, and recording captured proof. Construction loads or finds the device's data
 * object, builds a DeviceInterface from it, and then registers the instance with DeviceManager, so
 * at most one Device exists per MCD. Most device-changing calls are wrapped in a DeviceOperation
 * step built with the privileged access object, and capture calls add proof to the script result
 * inside a capture step. The inner DevicePrivilegedAccess holds the control, state-tracking and
 * state-interest helpers, and grants itself only to states, actions and script components. Watch,
 * image and capture calls first check or escalate the device locks, so a device must be locked
 * before they are used.
 */
package com.mc.api.device;

import com.mc.api.action.Action;
import com.mc.api.action.helper.ActionHelper;
import com.mc.api.application.AppRepositoryManager;
import com.mc.api.common.GlobalContext;
import com.mc.api.common.ObjectBase;
import com.mc.api.common.PrivilegedAccess;
import com.mc.api.device.callback.DeviceAPILogListener;
import com.mc.api.device.callback.DeviceAudioListener;
import com.mc.api.device.callback.DeviceControlCallback;
import com.mc.api.device.callback.DeviceImageListener;
import com.mc.api.device.exception.DeviceAsynchronousException;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.exception.DeviceInterruptedException;
import com.mc.api.device.exception.DeviceNotLockedException;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.device.helper.AddAndUploadApplicationHelper;
import com.mc.api.device.helper.AddApplicationHelper;
import com.mc.api.device.helper.ApplicationInformationHelper;
import com.mc.api.device.helper.AudioHelper;
import com.mc.api.device.helper.HardwareHelper;
import com.mc.api.device.helper.ImageHelper;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.KeysHelper;
import com.mc.api.device.helper.LockHelper;
import com.mc.api.device.helper.OnDeviceApplicationInformation;
import com.mc.api.device.helper.SMSHelper;
import com.mc.api.device.helper.ScrollingCaptureHelper;
import com.mc.api.device.helper.TextForegroundHelper;
import com.mc.api.device.helper.TextHelper;
import com.mc.api.device.helper.UnlockHelper;
import com.mc.api.device.helper.UploadApplicationHelper;
import com.mc.api.device.helper.VideoHelper;
import com.mc.api.device.helper.WaitMatch;
import com.mc.api.project.Project;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.Script;
import com.mc.api.script.ScriptDeviceAccess;
import com.mc.api.script.ScriptInterpreterHelper;
import com.mc.api.script.StopInformer;
import com.mc.api.script.callback.ScriptDashboardCallback;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultProof;
import com.mc.api.script.validate.InterpretedScriptValidator;
import com.mc.api.state.GlobalState;
import com.mc.api.state.State;
import com.mc.api.state.StateListener;
import com.mc.api.state.StatePrivilegedAccessBase;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.state.helper.StateHelper;
import com.mc.api.util.ApplicationDescriptorUtils;
import com.mc.api.util.ReturnCodeWrapper;
import com.mc.api.util.ThreadUtils;
import com.mc.api.webtest.OperationFacade;
import com.mc.api.webtest.OperationFacadeFactory;
import com.mc.api.webtest.WebTestNotSupportedException;
import com.mc.common.Config;
import com.mc.common.DeviceCapability;
import com.mc.common.ImageUtil;
import com.mc.common.Log;
import com.mc.common.device_bridge.AndroidOnDeviceCommand;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.FrameData;
import com.mc.common.ensemble.IImageManager;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.event.callback.IAudioEvent;
import com.mc.common.event.callback.IImageEvent;
import com.mc.common.image.stitch.IStitcher;
import com.mc.common.image.stitch.OverlappingStitcher;
import com.mc.common.image.stitch.ScrollingStitcher;
import com.mc.common.util.CustomerPackageUtils;
import com.mc.common.util.DeviceCapabilityUtils;
import com.mc.common.util.concurrency.FractionedProgressListener;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.common.util.line.SwipeCommandParser;
import com.mc.common.util.tunnel.TunnelInitInfo;
import com.mc.common.util.tunnel.deviceLog.DeviceLogSupport;
import com.mc.device.commands.DeviceCommandList;
import com.mc.netobjects.ApplicationDescriptor;
import com.mc.netobjects.DeviceLoadRequest;
import com.mc.netobjects.DeviceLoadResponse;
import com.mc.netobjects.FrameID;
import com.mc.netobjects.OnDeviceCommandResponseMsg;
import com.mc.netobjects.ScrollingImageRequest;
import com.mc.netobjects.ScrollingImageResponse;
import com.mc.netobjects.SendDeviceUpdate;
import com.mc.netobjects.TraceResponse;
import com.mc.netobjects.VideoCaptureParams;
import com.mc.obmodel.CustomerPackageInstance;
import com.mc.obmodel.DataAccess;
import com.mc.test.common.DeviceInterface;
import com.mc.test.common.NewDeviceInterface;
import com.mc.test.common.WatchResult;
import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.scroll.GetExtentsAction;
import com.mc.webtest.action.scroll.ScrollAction;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationFactory;
import com.mc.webtest.operation.OperationResults;
import com.mc.webtest.operation.OperationStatusEnum;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/** Obtain instances via {@link DeviceManager#factory()}. */
public final class Device extends ObjectBase implements Comparable<Device>, PrivilegedAccess<Device>, PrivilegedAccess.PrivilegedAccessor<State> {

    /**
     * Constant flag; no code below reads it.
     */
    private static final boolean debugState = false;

    /**
     * MCD number of this device; it is the identity used by equals, hashCode, compareTo, getID and
     * DeviceManager tracking.
     */
    private final int mcd;

    /**
     * Rejects non-positive MCDs before asking the DeviceManager factory, so get(0) or get(-3)
     * throws IllegalArgumentException rather than NoSuchDeviceException.
     */
    public static synchronized Device get(int deviceMCD) throws NoSuchDeviceException {
        if(deviceMCD <= 0){ throw new IllegalArgumentException("Illegal device MCD: " + deviceMCD); }
        return DeviceManager.factory().factory(deviceMCD);
    }

    /**
     * Returns whatever the DeviceManager factory currently tracks; unlockAll iterates this
     * collection.
     */
    public static synchronized Collection<Device> getAll() {
        return DeviceManager.factory().getAll();
    }

    /**
     * Builds one UnlockHelper that always names the TEST and MONITOR locks and adds PRIMARY only
     * on request, then hands that same helper to each tracked device in turn.
     */
    public static synchronized void unlockAll(boolean releasePrimaryLock) {
        UnlockHelper helper = new UnlockHelper();
        helper.addLockType(LockHelper.LockType.TEST);
        helper.addLockType(LockHelper.LockType.MONITOR);

        if(releasePrimaryLock){
            helper.addLockType(LockHelper.LockType.PRIMARY);
        }

        for(Device device : getAll()) {
            device.unlock(helper);
        }
    }

    /**
     * Same as Device.unlockAll(true).
     */
    public static void unlockAll(){
    	// Releases test, monitor and primary locks on every tracked device.
    	unlockAll(true);
    }

    /**
     * Filled only by grantPrivilegedAccess and read by isCurrentState; keys are weakly held, so
     * entries for states that are no longer referenced can disappear. This field must stay
     * declared before privilegedAccess, because that object's initializers pass it to the state
     * tracker and interest manager during construction.
     */
    private final Map<State, WeakReference<StatePrivilegedAccessBase<?>>> stateAccess = new WeakHashMap<>();
    /**
     * The single privileged-access object of this device; its constructor throws if this field is
     * already set, which enforces one per Device.
     */
    private final DevicePrivilegedAccess privilegedAccess = new DevicePrivilegedAccess();
    /**
     * Data-model object for the device, found or loaded by initializeDevice; name, phone number,
     * COM port and screen size are read from it.
     */
    private final com.mc.obmodel.Device device;
    /**
     * Gateway for every device command; built by initializeDeviceInterface from the data object
     * and the resolved customer package instance.
     */
    private final DeviceInterface deviceInterface;

    /**
     * Maps each caller's image listener to the IImageEvent wrapper registered on the device, so
     * removeImageListener can find and remove the right wrapper.
     */
    private final ConcurrentMap<DeviceImageListener, IImageEvent> imageListeners = new ConcurrentHashMap<>(0);
    /**
     * Same mapping as imageListeners but for audio listeners and their IAudioEvent wrappers.
     */
    private final ConcurrentMap<DeviceAudioListener, IAudioEvent> audioListeners = new ConcurrentHashMap<>(0);

    /**
     * Starts at -1 meaning unresolved; initializeDevice and initializeDeviceInterface each fill it
     * only while it is still -1.
     */
    private int customerPackageInstanceID = -1;

    /**
     * Public mutable aliases for the closed orientations; setOrientation compares RIGHT and LEFT
     * by reference, so reassigning them changes which values it maps.
     */
    public static Orientation VERTICAL = Orientation.CLOSED_VERTICAL;
    public static Orientation LEFT = Orientation.CLOSED_LEFT;
    public static Orientation RIGHT = Orientation.CLOSED_RIGHT;

    /**
     * Created lazily by getOperationFacade; volatile so the double-checked creation publishes a
     * fully built facade to other threads.
     */
    private volatile OperationFacade operationFacade;

    /**
     * Collects device log lines between startLogging and stopLogging; stopLogging turns its text
     * into proof.
     */
    private final DeviceAPILogListener logListener = new DeviceAPILogListener();

    /**
     * Registers this instance with DeviceManager and throws if another instance for the same MCD
     * is already tracked, which keeps one Device per MCD.
     */
    final void track() {
        if(!DeviceManager.factory().track(mcd, this)){
            throw new IllegalStateException("An instance of " + mcd + " (" + this + ") already exists");
        }
    }

    /**
     * Removes this instance from DeviceManager tracking, undoing track.
     */
    final void untrack() {
        DeviceManager.factory().untrack(this);
    }

    /**
     * The order matters: the data object must be assigned before initializeDeviceInterface reads
     * it, and track runs last so a device that fails to load is never registered.
     */
    Device(int mcd) throws NoSuchDeviceException {
        this.mcd = mcd;
        this.device = initializeDevice();
        this.deviceInterface = initializeDeviceInterface();
        Config.get("webtest.baseUrl", "http://webproxy.example/da");
        this.track();
    }

    /**
     * Resolves the data object for this MCD: it first tries to set customerPackageInstanceID from
     * the running script's project, then looks for an already loaded device whose jumper position
     * equals the MCD, and only if none is found sends a load request and waits for the resulting
     * object.
     */
    private synchronized com.mc.obmodel.Device initializeDevice() throws NoSuchDeviceException {
        DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
        com.mc.obmodel.Device foundDevice = null;

        //Try to set the customerPackageInstanceID if running in a thread context
        IScriptContext context = Script.getCurrentContext();
        // Outside a script thread there is no context, and the package instance stays unresolved
        // here.
        if(context != null && context.getScript() != null) {
            Project project = context.getScript().getProject();
            if(project != null){
                // The project's package instance ID is matched against tracked
                // CustomerPackageInstance objects, and the matching object's own ID is stored; if
                // none matches, the field stays -1.
                int packageInstanceID = project.getPackageInstanceID(this.mcd);

                for(CustomerPackageInstance cpi : dataAccess.getTrackingObjects(CustomerPackageInstance.class)) {
                    if(cpi.getPackageInstanceID() == packageInstanceID) {
                        customerPackageInstanceID = cpi.getID();
                        break;
                    }
                }
            }
        }

        //if the device is already loaded in the IDE use that device
        for(com.mc.obmodel.Device device : dataAccess.getTrackingObjects(com.mc.obmodel.Device.class)) {
            // The loop has no break, so if several tracked devices share this jumper position the
            // last one found is used.
            if(device.getJumperPosition() == mcd) {
                foundDevice = device;
            }
        }

        //if its not already loaded in the IDE load the device
        if(foundDevice == null) {
            DeviceLoadRequest request = new DeviceLoadRequest();
            request.setMCD(mcd);
            // A null or unsuccessful response means the server could not load this MCD, which is
            // reported as NoSuchDeviceException.
            DeviceLoadResponse response = DeviceLoadResponse.factory(request.sendSync(dataAccess.getDataNetwork()));
            if(response == null || !response.getSuccess()) {
                throw new NoSuchDeviceException("Device with MCD " + mcd + " not found");
            }

            // Waits for the device object named in the load response to appear in the local data
            // access cache.
            foundDevice = (com.mc.obmodel.Device)dataAccess.findObjectWait(com.mc.obmodel.Device.class, response.getDeviceID(), 30);

            // The response's package instance is used only when the script project did not already
            // supply one.
            if(customerPackageInstanceID == -1){
                customerPackageInstanceID = response.getCustomerPackageInstanceID();
            }

            //force a update of information such as device status
            GlobalContext.getGlobalContext().requestDeviceStatusUpdate();
        }

        // Returns the tracked or newly loaded data object; a failed load has already thrown.
        return foundDevice;
    }

    /**
     * Builds the DeviceInterface and stamps it with billing identifiers: the customer package
     * instance (looked up from the device ID if still -1), and the customer usage, user usage and
     * billing code IDs derived from it.
     */
    private synchronized DeviceInterface initializeDeviceInterface() throws NoSuchDeviceException {
        DeviceInterface deviceInterface;
        if(device != null){
            DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();

            if(customerPackageInstanceID == -1){
                customerPackageInstanceID = CustomerPackageUtils.findCustomerPackageID(dataAccess, device.getID());
            }
            int customerUsageID = CustomerPackageUtils.findCustomerUsageID(dataAccess, customerPackageInstanceID);
            int userUsageID = CustomerPackageUtils.findUserUsageID(dataAccess, customerPackageInstanceID);
            int userCustomerBillingCodeId = CustomerPackageUtils.findBillingCodeID(dataAccess);

            deviceInterface = new NewDeviceInterface(null, GlobalContext.getGlobalContext().getEnsembleManager(), device, 0);
            deviceInterface.setCustomerPackageInstanceId(customerPackageInstanceID);
            deviceInterface.setCustomerUsageId(customerUsageID);
            deviceInterface.setUserUsageId(userUsageID);
            deviceInterface.setUserCustomerBillingCodeId(userCustomerBillingCodeId);
        } else {
            // Reached only when no data object was assigned.
            throw new NoSuchDeviceException("Device " + mcd + " not found");
        }
        return deviceInterface;
    }

    /**
     * Only devices with an accelerometer can be turned; others return false at once. The
     * orientation is mapped to a key string and a flip-closed flag and sent as one orientation
     * hardware change, and any failure is logged and reported as false.
     */
    public final boolean setOrientation(Orientation orientation) {
        DeviceIF deviceIF = deviceInterface.getDeviceIF();
        if(deviceIF.getDevice().getIsAccelerometer()) {
            HardwareHelper.OrientationHelper helper = new HardwareHelper.OrientationHelper();
            helper.setOrientation(orientation.getNetID());

            String sendString = "";
            boolean enableFlipClosed = false;

            // CLOSED_VERTICAL sets the flip-closed flag only when the device's accelerometer image
            // overwrite setting equals this exact text, compared without regard to case; otherwise
            // the flag is false.
            if(orientation == Orientation.CLOSED_VERTICAL){
                sendString = "[TurnVertical]";
                if(deviceIF != null
                    && deviceIF.getDevice() != null
                    && deviceIF.getDevice().getAccelImageOverwrite() != null
                    && deviceIF.getDevice().getAccelImageOverwrite().equalsIgnoreCase("ClosedVerticalClosed;ClosedLSourceV270;ClosedRSourceL180")){
                    enableFlipClosed =  true;
                } else {
                    enableFlipClosed =  false;
                }
            }
            else if(orientation == RIGHT){
                sendString = "[TurnRight]";
                enableFlipClosed =  true;
            }
            else if(orientation == LEFT){
                sendString = "[TurnLeft]";
                enableFlipClosed =  true;
            }

            // The orientation helper carries the send string and flag into setHardwareState, whose
            // ORIENTATION branch updates the hardware state and then sends this string to the key
            // manager.
            helper.setSendString(sendString);
            helper.setState(enableFlipClosed);
            try {
                setHardwareState(helper);
                return true;
            } catch (Exception e) {
                Log.error(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Exposes the data-model device object this instance was built on.
     */
    public final com.mc.obmodel.Device getDataObject() {
        return this.device;
    }

    /**
     * Forwards an activity notice to the device's DeviceIF.
     */
    public final void setActivity() {
        this.deviceInterface.getDeviceIF().setActivity();
    }

    /**
     * Delegates to the inner privileged-access object, which grants access only to the accessor
     * kinds it lists.
     */
    @Override
    public final void requestPrivilegedAccess(PrivilegedAccess.PrivilegedAccessor<Device> accessor) {
        privilegedAccess.requestPrivilegedAccess(accessor);
    }

    /**
     * Called back when a State grants its privileged access to this device; only
     * StatePrivilegedAccessBase objects are stored, keyed by their wrapped State and held weakly,
     * and any other kind is ignored.
     */
    @Override
    public final synchronized void grantPrivilegedAccess(PrivilegedAccess<State> access) {
        if(access instanceof StatePrivilegedAccessBase) {
            stateAccess.put(access.getWrappedObject(), new WeakReference<StatePrivilegedAccessBase<?>>((StatePrivilegedAccessBase<?>)access));
        }
    }

    /**
     * A Device is its own wrapped object.
     */
    @Override
    public final Device getWrappedObject() {
        return this;
    }

    /**
     * Holds the control, state-tracking and interest helpers and exposes device internals only to
     * the components that requestPrivilegedAccess lets through. Its methods mostly forward to
     * those helpers or to the enclosing device's DeviceInterface.
     */
    public final class DevicePrivilegedAccess implements PrivilegedAccess<Device> {

        /**
         * Owns the device control monitor; notifyControl wakes threads waiting on this same
         * object.
         */
        private final DeviceControl deviceControl = new DeviceControl(this);
        /**
         * Both helpers receive the enclosing device's stateAccess map, which is already set
         * because it is declared before the privilegedAccess field.
         */
        private final DeviceStateTracker asyncStateTracker = new DeviceStateTracker(this, stateAccess);
        private final DeviceStateInterestManager interestManager = new DeviceStateInterestManager(this, stateAccess);

        /**
         * During the Device's own field initialization privilegedAccess is still null, so the
         * first construction succeeds and any later attempt throws.
         */
        private DevicePrivilegedAccess() {
            if(privilegedAccess != null){
                throw new IllegalStateException("Only one PrivilegedAccess object can exist per Device");
            }
        }

        /**
         * Wakes every thread waiting on the deviceControl monitor; it must hold that monitor to
         * call notifyAll.
         */
        public final void notifyControl() {
            synchronized(this.deviceControl){
                this.deviceControl.notifyAll();
            }
        }

        public final boolean hasControl() { return this.deviceControl.hasControl(); }

        /**
         * Blocks through DeviceControl until this caller may drive the device; the flags are
         * passed on to it as given.
         */
        public final void waitForControl(DeviceControlCallback callback, boolean doPause, boolean throwUserExceptions) throws DeviceExecutionException {
            deviceControl.waitForControl(callback, doPause, throwUserExceptions);
        }

        /**
         * Step start and end are reported through DeviceControl, which returns the descriptor that
         * reportStepEnd later takes back.
         */
        public final DeviceControlCallback.StepDescriptor reportStepStart(DeviceControlCallback callback) throws DeviceExecutionException {
            return deviceControl.reportStepStart(callback);
        }

        public final void reportStepEnd(DeviceControlCallback.StepDescriptor step, ReturnCodeWrapper.ReturnCode status, DeviceControlCallback callback) throws DeviceExecutionException {
            deviceControl.reportStepEnd(step, status, callback);
        }

        /**
         * Gives up control of the device, optionally clearing watch data.
         */
        public final void relinquishControl(boolean clearWatchData) {
            deviceControl.relinquishControl(clearWatchData);
        }

        @Override
        public String toString() {
            return "PrivilegedDeviceAccess [" + Device.this + "]";
        }

        @Override
        public final Device getWrappedObject(){
            return Device.this;
        }

        /**
         * Lets privileged callers pass doPause, which the public getCurrentStates always sets to
         * true.
         */
        public final List<State> getCurrentStates(boolean doPause) throws DeviceExecutionException {
            return Device.this.getCurrentStates(doPause);
        }

        /**
         * Exposes the private isCurrentState overload with its registerInterest and doPause flags.
         */
        public final boolean isCurrentState(State state, boolean registerInterest, boolean doPause) throws DeviceExecutionException {
            return Device.this.isCurrentState(state, registerInterest, doPause);
        }

        /**
         * Requests the state's privileged access first, so the state can grant it back and
         * stateAccess holds an entry before the interest manager starts using it.
         */
        public final void registerInterest(State state) throws DeviceExecutionException {
            state.requestPrivilegedAccess(Device.this);
            interestManager.registerInterest(state);
        }

        public final void unregisterInterest(State state) throws DeviceExecutionException {
            interestManager.unregisterInterest(state);
        }

        /**
         * These are the states that getCurrentState and getCurrentStates test in order.
         */
        public final List<State> getInterestedStates() {
            return interestManager.getInterestedStates();
        }

        /**
         * Besides dropping every registered state interest, this clears all watches on the device
         * interface; unlock calls it before releasing locks.
         */
        public final void clearInterestedStates() {
        	Log.trace(this.getClass(), "Device", "Clearing states for:" + this);
            interestManager.clearInterestedStates();
            deviceInterface.clearWatches();
        }

        /**
         * Adds the text watch under the caller's watch ID and uploads it to the device at once.
         */
        public void updateTextWatch(String text, TextHelper helper, int watchID) {
            deviceInterface.addTextWatch(watchID, text, helper);
            deviceInterface.uploadWatch(watchID);
        }

        /**
         * Stores an exception raised asynchronously by a user state handler; checkForUserException
         * rethrows it on the caller's thread.
         */
        public final void setUserException(AsynchronousUserException e) {
            asyncStateTracker.setUserException(e);
        }

        public final void checkForUserException() throws AsynchronousUserException {
            asyncStateTracker.checkForUserException();
        }

        /**
         * The state tracker runs listeners when it is told a state changed, through
         * alertStateChanged.
         */
        public final void registerStateListener(State state, StateListener listener) throws DeviceExecutionException {
            asyncStateTracker.registerStateListener(state, listener);
        }

        public final void registerStateListener(StateListener listener) throws DeviceExecutionException {
            asyncStateTracker.registerStateListener(listener);
        }

        public final void unregisterStateListener(StateListener listener) {
            asyncStateTracker.unregisterStateListener(listener);
        }

        /**
         * Reports whether the calling thread is the state tracker's own thread.
         */
        public final boolean isStateTrackerThread(){
            return asyncStateTracker.isStateTrackerThread();
        }

        /**
         * Grants this object only to states, actions, script device access, the interpreter
         * helper, the interpreted script validator and the dashboard callback; any other accessor
         * is ignored without error.
         */
        @Override
        @SuppressWarnings("unchecked")
        public final void requestPrivilegedAccess(PrivilegedAccessor<Device> accessor) {
            if(accessor instanceof State
                || accessor instanceof Action
                || accessor instanceof ScriptDeviceAccess
                || accessor instanceof ScriptInterpreterHelper
                || accessor instanceof InterpretedScriptValidator
                || accessor instanceof ScriptDashboardCallback) {
                accessor.grantPrivilegedAccess((PrivilegedAccess<Device>)privilegedAccess);
            }
        }

        /**
         * Gives privileged callers the raw DeviceInterface, which the public API otherwise keeps
         * hidden.
         */
        public final DeviceInterface getDeviceInterface() {
            return deviceInterface;
        }

        /**
         * Hands the changed state to the asynchronous state tracker for its listeners.
         */
        public final void alertStateChanged(State state) {
            asyncStateTracker.notifyStateHandler(state);
        }

        /**
         * Requires a primary or test lock, as the enclosing assertLocked does.
         */
        public final void assertLocked() throws DeviceExecutionException {
            Device.this.assertLocked();
        }

        /**
         * Forwards the three strings unchanged to the device interface's vqmCommand.
         */
        public void vqmCommand (String action, String kpiGroupID, String frameRate) {
            Device.this.deviceInterface.vqmCommand (action, kpiGroupID, frameRate);
        }

        /**
         * Runs a shell command through the device interface, waiting for it only when asked to.
         */
        public void shellCommand(String path, String arguments, boolean wait) {
            Device.this.deviceInterface.executeCommand(path, arguments, wait);
        }
    }

    /**
     * Sets this device as the helper's primary device before running the action, so the caller's
     * helper is changed by this call.
     */
    public final ScriptResult execute(Action action, ActionHelper helper) throws InterruptedException, ScriptFailureException {
        helper.setPrimaryDevice(Device.this);
        return action.execute(helper);
    }

    /**
     * Runs the action with this device as its only argument.
     */
    public final ScriptResult execute(Action action) throws ScriptFailureException {
        return action.execute(Device.this);
    }

    /**
     * The helper must have been built for this very instance; since only one Device exists per
     * MCD, an identity check is enough.
     */
    @SuppressWarnings("unchecked")
    public final <T extends State> T waitFor(T state, StateHelper helper, StopInformer si) throws InterruptedException,
            AsynchronousUserException, StateNotFoundException, DeviceExecutionException {
        if (helper.getDevice() != this)
            throw new IllegalArgumentException("StateHelper(" + helper.getDevice() + ") not valid for device " + this);
        return (T) state.waitFor(helper, si);
    }

    /**
     * Waits for the state on this device with a timeout and an optional stop informer.
     */
    @SuppressWarnings("unchecked")
    public final <T extends State> T waitFor(T state, long timeout, StopInformer si) throws InterruptedException,
            AsynchronousUserException, StateNotFoundException, DeviceExecutionException {
        return (T) state.waitFor(Device.this, timeout, si);
    }

    /**
     * Waits for the state on this device with the state's own default waiting.
     */
    @SuppressWarnings("unchecked")
    public final <T extends State> T waitFor(T state) throws InterruptedException, AsynchronousUserException,
            DeviceExecutionException {
        return (T) state.waitFor(Device.this);
    }

    /**
     * Collects actions from each current state, including the global state, in order; an
     * asynchronous user exception from any state becomes a DeviceAsynchronousException and
     * discards what was collected.
     */
    public final List<Action> getCurrentAvailableActions() throws DeviceExecutionException {
        List<Action> actions = new LinkedList<Action>();
        for (State state : getCurrentStates()) {
            try {
                actions.addAll(state.getActions(Device.this));
            } catch (AsynchronousUserException e) {
                throw new DeviceAsynchronousException(Device.this, e);
            }
        }
        return actions;
    }

    /**
     * Returns the device interface's command list.
     */
    public DeviceCommandList getCommandList() {
        return deviceInterface.getCommandList();
    }

    /**
     * Public form that always allows a pause on the first state check.
     */
    public final List<State> getCurrentStates() throws DeviceExecutionException {
        return getCurrentStates(true);
    }

    /**
     * Returns the first interested state that is current, checked without registering interest, or
     * the global state when none is; unlike getCurrentStates it stops at the first hit.
     */
    public final State getCurrentState() throws DeviceExecutionException {
        State currentState = GlobalState.instance;
        for (State state : privilegedAccess.getInterestedStates()) {
            if (isCurrentState(state, false, true)) {
                currentState = state;
                break;
            }
        }
        return currentState;
    }

    /**
     * The public form always registers interest in the state and allows a pause.
     */
    public final boolean isCurrentState(State state) throws DeviceExecutionException {
        return isCurrentState(state, true, true);
    }

    /**
     * Requests the state's privileged access so it can grant it back into stateAccess, then asks
     * that access whether the state is current on this device. With no stored access the answer is
     * false; interruptions and asynchronous user exceptions become device exceptions.
     */
    private final boolean isCurrentState(State state, boolean registerInterest, boolean doPause) throws DeviceExecutionException {

        if (registerInterest) { privilegedAccess.registerInterest(state); }
        state.requestPrivilegedAccess(Device.this);

        @SuppressWarnings("unchecked")
        WeakReference<StatePrivilegedAccessBase<?>> access = (WeakReference<StatePrivilegedAccessBase<?>>)stateAccess.get(state);
        try{
            if(access != null){
                return access.get().getIsCurrentState(Device.this, registerInterest, true, doPause);
            } else {
                return false;
            }
        } catch(AsynchronousUserException e) {
            throw new DeviceAsynchronousException(Device.this, e);
        } catch(InterruptedException e) {
            throw new DeviceInterruptedException(Device.this, e);
        }
    }

    /**
     * Starts with the global state and adds each interested state that is current, skipping any
     * already in the list. doPause is cleared after the first pass, so only the first check may
     * pause; for interested states A, B and C, A is checked with the caller's flag and B and C
     * with false.
     */
    private final List<State> getCurrentStates(boolean doPause) throws DeviceExecutionException {
        List<State> currentStates = new LinkedList<State>();
        currentStates.add(GlobalState.instance);
        for (State state : privilegedAccess.getInterestedStates()) {
            if (!currentStates.contains(state)) {
                if (privilegedAccess.isCurrentState(state, false, doPause))
                    currentStates.add(state);
            }
            doPause = false;
        }
        return currentStates;
    }

    /**
     * Inside a script, the listener is registered through the script context; outside one it goes
     * straight to this device's state tracker. Both state and listener must be non-null.
     */
    public final void addStateListener(State state, StateListener listener) throws DeviceExecutionException {
        if (state == null) { throw new IllegalArgumentException("No state specifed"); }
        if (listener == null) { throw new IllegalArgumentException("No listener specifed"); }

        IScriptContext context = Script.getCurrentContext();
        try{
            if(context != null) {
                context.addStateListener(Device.this, state, listener);
            } else {
                privilegedAccess.registerStateListener(state, listener);
            }
        } catch(AsynchronousUserException e) {
            throw new DeviceAsynchronousException(Device.this, e);
        } catch(InterruptedException e) {
            throw new DeviceInterruptedException(Device.this, e);
        }
    }

    /**
     * Listens on the global state.
     */
    public final void addStateListener(StateListener listener) throws DeviceExecutionException {
        addStateListener(GlobalState.instance, listener);
    }

    /**
     * Sets the zoom of the device's video quality manager; does nothing when the device interface
     * or its DeviceIF is missing.
     */
    public final void setScale(int zoom){
        if(deviceInterface != null && deviceInterface.getDeviceIF() !=  null){
            deviceInterface.getDeviceIF().getVideoQualityManager().setZoom(zoom);
        }
    }

    /**
     * Removes the listener the same way it was added: through the script context when one exists,
     * otherwise from the state tracker.
     */
    public final void removeStateListener(StateListener listener) {
        if (listener == null) { throw new IllegalArgumentException("No listener specifed"); }

        IScriptContext context = Script.getCurrentContext();
        if(context != null) {
            context.removeStateListener(Device.this, listener);
        } else {
            privilegedAccess.unregisterStateListener(listener);
        }
    }

    /**
     * Default lock is a TEST lock.
     */
    public final DeviceStatus lock(){
        return lock(new LockHelper(LockHelper.LockType.TEST));
    }

    /**
     * Requests the lock and, only when the returned status holds the requested lock type, runs the
     * state tracker's handlerFactory. An already created operation facade is started on every
     * call, whatever the outcome.
     */
    public final DeviceStatus lock(LockHelper helper){
       DeviceStatus status = deviceInterface.lock(helper);
       if(status.getLocks().contains(helper.getLockType())){
           privilegedAccess.asyncStateTracker.handlerFactory();
       }

       if(operationFacade != null) {
           this.operationFacade.start();
       }

       return status;
    }

    /**
     * Takes a SUBTEST lock instead of the default TEST lock.
     */
    public DeviceStatus lockSubscript() {
        return lock(new LockHelper(LockHelper.LockType.SUBTEST));
    }

    /**
     * Raises an existing lock to a MONITOR lock so live video is available: the device must be
     * locked (ensureTestLock throws otherwise), a connected device that already holds a monitor
     * lock returns its status at once, and otherwise a MONITOR lock is taken and the call blocks
     * until video arrives.
     */
    final DeviceStatus escalateTestLock() throws DeviceNotLockedException, DeviceInterruptedException {
        ensureTestLock();

        if(isConnected()){
            if(deviceInterface.getDeviceIF().getIsLockedMonitor()){
                return getDeviceStatus();
            }
        }

        // The image manager is fetched before locking, and its waitForVideo is what blocks the
        // caller.
        IImageManager imageManager = deviceInterface.getDeviceIF().getImageManager();
        DeviceStatus status = lock(new LockHelper(LockHelper.LockType.MONITOR));
        try {
            imageManager.waitForVideo();
            return status;
        } catch(InterruptedException e) {
            throw new DeviceInterruptedException(this, e);
        }
    }

    /**
     * Requires the device to be locked and connected; if it is locked but not test-locked, a TEST
     * lock is requested and its status returned, otherwise the current status is returned.
     */
    final DeviceStatus ensureTestLock() throws DeviceNotLockedException {
        if (isLocked()) {
            if (!deviceInterface.getDeviceIF().getIsLockedTest()) {
                return lock(new LockHelper(LockHelper.LockType.TEST));
            }
            return getDeviceStatus();
        } else {
            throw new DeviceNotLockedException(Device.this);
        }
    }

    /**
     * Connects to the ensemble first, then requires either a primary or a test lock; lacking both,
     * the lock flags are logged and DeviceNotLockedException is thrown.
     */
    final boolean assertLocked() throws DeviceNotLockedException {
        this.deviceInterface.getDeviceIF().connectToEnsemble(true);
        if(!this.deviceInterface.getDeviceIF().getIsLockedPrimary() && !this.deviceInterface.getDeviceIF().getIsLockedTest()) {
            Log.error("testLocked", "ERROR primary lock: " + this.deviceInterface.getDeviceIF().getIsLockedPrimary() + " secondary lock: " + this.deviceInterface.getDeviceIF().getIsLockedTest() + " device: " + this.deviceInterface.getDeviceIF() + " " + this.deviceInterface.getDeviceIF().getDeviceID());
            throw new DeviceNotLockedException(Device.this);
        } else {
            return true;
        }
    }

    /**
     * Reads the connection flag from the DeviceIF.
     */
    public final boolean isConnected() {
        return deviceInterface.getDeviceIF().getIsConnected();
    }

    /**
     * A device counts as locked only when its status reports a lock and it is also connected.
     */
    public final boolean isLocked() {
        return getDeviceStatus().isLocked() && isConnected();
    }

    /**
     * An UnlockHelper with no arguments decides which locks are released.
     */
    public void unlock(){
        unlock(new UnlockHelper());
    }

    /**
     * When the device holds any of the named locks, state interests and watches are cleared first
     * and then the unlock is sent; the loop then polls until none of the named locks remains in
     * the status. Afterwards, a device that is no longer locked and whose helper asks for it has
     * its state tracker shut down and is disconnected from the ensemble.
     */
    public void unlock(UnlockHelper helper){

        Collection<LockHelper.LockType> locks = helper.getLockTypes();
        if(!Collections.disjoint(getDeviceStatus().getLocks(), locks)){
            privilegedAccess.clearInterestedStates();
            deviceInterface.unlock(helper);

            //Wait for statuses to match up
            int count = 0;
            do{
                try {
                    // An interrupt ends the wait early and is restored on the thread, so later
                    // blocking calls still see it.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                DeviceStatus currentStatus = getDeviceStatus();
                // Shrinks the pending set to the locks still reported; this changes the collection
                // returned by getLockTypes.
                locks.retainAll(currentStatus.getLocks());
            } while (!locks.isEmpty() && count++ < 20);//poll every 500ms, about ten seconds at most
        }

        if(!isLocked() && helper.getDisconnectFromEnsemble()){
            privilegedAccess.asyncStateTracker.shutdown();
            deviceInterface.disconnect();
        }
	}
    
    /**
     * Sends a device update message over the data network and then requests the device status
     * through the web API.
     */
    public final void forceDeviceStatus(){
    	Log.debug2(Device.class, "forceDeviceStatus", "Force Device Status");
    	SendDeviceUpdate senddeviceUpdateRequest=new SendDeviceUpdate();
		senddeviceUpdateRequest.send(deviceInterface.getDeviceIF().getDataAccess().getDataNetwork());
        deviceInterface.getDeviceIF().requestDeviceStatusUsingWebAPI();
    }
    
    /**
     * Requests the device status through the web API with its flag set to true; does nothing
     * without a device interface or DeviceIF.
     */
    public final void DeviceStatusWebApi(){
        if(deviceInterface != null && deviceInterface.getDeviceIF() !=  null){
            deviceInterface.getDeviceIF().requestDeviceStatusUsingWebAPI(true);
        }
    }
    
	/**
	 * Delegates to the device interface; isLocked, unlock and disableWatch all read status through
	 * here.
	 */
	public final DeviceStatus getDeviceStatus() {
		return deviceInterface.getDeviceStatus();
	}

    /**
     * Sends an open-browser command for the URL as one device step.
     */
    public final void OpenBrowser(final String url) throws DeviceExecutionException {

        new DeviceOperation.DeviceStep<Void,RuntimeException>(privilegedAccess, "Open Browser") {
            public Void runFunction(){
                deviceInterface.sendOpenBrowserCommand(url);
                return null;
            }
        }.runStep();

    }

    /**
     * Uses a default KeysHelper.
     */
    public final void sendKeys(final String keys, final KeyMode mode) throws DeviceExecutionException {
        sendKeys(keys, mode, new KeysHelper());
    }

    /**
     * Sends the keys in the given mode as one device step; the second type argument of DeviceStep
     * names the exception type its runFunction may throw.
     */
    public final void sendKeys(final String keys, final KeyMode mode, final KeysHelper helper) throws DeviceExecutionException {

        new DeviceOperation.DeviceStep<Void,RuntimeException>(privilegedAccess, "Send Keys") {
            public Void runFunction(){
                deviceInterface.sendKeys(keys, mode, helper);
                return null;
            }
        }.runStep();

    }

    /**
     * Uses a default KeysHelper.
     */
    public final void sendTouchClick(Point coords) throws DeviceExecutionException {
        sendTouchClick(coords, new KeysHelper());
    }

    /**
     * Touch clicks are sent through the key path in ALPHA mode at the given point.
     */
    public final void sendTouchClick(final Point coords, final KeysHelper helper) throws DeviceExecutionException {

        new DeviceOperation.DeviceStep<Void,RuntimeException>(privilegedAccess, "Send TouchClick") {
            public Void runFunction(){
                deviceInterface.sendTouchClick(coords, KeyMode.ALPHA, helper);
                return null;
            }
        }.runStep();

    }

    /**
     * Forwards the trace start without a device step and returns the device interface's int
     * result.
     */
    public final int sendStartTrace(String outputFileName, String processName, String maxPacpSize, String timeout) {
        return deviceInterface.sendStartTrace(outputFileName,  processName,  maxPacpSize,  timeout);
    }

    /**
     * Stops the trace for the named process and returns its response, again without a device step.
     */
    public final TraceResponse sendStopTrace(String processName) {
        return deviceInterface.sendStopTrace(processName);
    }


    /**
     * A positive application ID takes priority and sends that application; otherwise the message
     * text is sent, and a null text throws IllegalArgumentException.
     */
    public final void sendSMS(final SMSHelper helper) throws DeviceExecutionException {
        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Send SMS") {
            public Void runFunction() {
                int applicationID = helper.getApplicationID();
                if (applicationID > 0) {
                    deviceInterface.sendSMS(applicationID);
                } else {
                    if (helper.getMessageText() == null)
                        throw new IllegalArgumentException("Nothing specified to send in SMS body");
                    deviceInterface.sendSMS(helper.getMessageText());
                }
                return null;
            }
        }.runStep();
    }

    /**
     * Looks up exactly one application descriptor by name, type and version and uploads it with
     * the helper's progress listener. Any failure, including the not-found case, is logged and
     * rethrown wrapped in a RuntimeException.
     */
    public final void uploadApplication(final UploadApplicationHelper helper) throws DeviceExecutionException {
        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Upload application") {
            public Void runFunction() {
                try {
                    DataAccess dataAccess = deviceInterface.getDeviceIF().getDataAccess();
                    ApplicationDescriptor applicationDescriptor = ApplicationDescriptorUtils.fetchUniqueApplication(helper.getApplicationName(), helper.getApplicationType(), helper.getApplicationVersion(), dataAccess);
                    if (applicationDescriptor == null) {
                        throw new IllegalArgumentException("Unable to find application: " + helper.getApplicationName() + " " + helper.getApplicationType() + " " + helper.getApplicationVersion());
                    }
                    DeviceApplicationDeliveryManager deliveryManager = new DeviceApplicationDeliveryManager(dataAccess);
                    deliveryManager.uploadApplication(applicationDescriptor, deviceInterface.getDeviceIF(), helper.getProgressListener());
                    return null;
                } catch (Exception e) {
                    Log.error("Unable to upload application: " + helper.getApplicationName() + " " + helper.getApplicationType() + " " + helper.getApplicationVersion(), e);
                    throw new RuntimeException("Unable to upload " + helper.getApplicationName() + " " + helper.getApplicationType() + " " + helper.getApplicationVersion(), e);
                }
            }
        }.runStep();
    }

    /**
     * Same lookup as uploadApplication, but delivers the application by SMS; progress is reported
     * as 20 before the lookup and 100 plus completion after delivery, and nothing further is
     * reported on failure.
     */
    public final void smsApplication(final UploadApplicationHelper helper) throws DeviceExecutionException {
        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Sms application") {
            public Void runFunction() {
                try {
                    ProgressListener progressListener = helper.getProgressListener();
                    if(progressListener != null){
                        progressListener.notifyProgress(20);
                    }
                    DataAccess dataAccess = deviceInterface.getDeviceIF().getDataAccess();
                    ApplicationDescriptor applicationDescriptor = ApplicationDescriptorUtils.fetchUniqueApplication(helper.getApplicationName(), helper.getApplicationType(), helper.getApplicationVersion(), dataAccess);
                    if (applicationDescriptor == null) {
                        throw new IllegalArgumentException("Unable to find application: " + helper.getApplicationName() + " " + helper.getApplicationType() + " " + helper.getApplicationVersion());
                    }
                    DeviceApplicationDeliveryManager deliveryManager = new DeviceApplicationDeliveryManager(dataAccess);
                    deliveryManager.smsApplication(applicationDescriptor, deviceInterface.getDeviceIF());
                    if(progressListener != null){
                        progressListener.notifyProgress(100);
                        progressListener.notifyCompleted();
                    }
                    return null;
                } catch (Exception e) {
                    Log.error("Unable to sms application: " + helper.getApplicationName() + " " + helper.getApplicationType() + " " + helper.getApplicationVersion(), e);
                    throw new RuntimeException("Unable to sms " + helper.getApplicationName() + " " + helper.getApplicationType() + " " + helper.getApplicationVersion(), e);
                }
            }
        }.runStep();
    }

    /**
     * Checks the repository for a duplicate first, then adds the application, uploads it to this
     * device and, if asked, removes it from the repository again. A non-positive application ID
     * means the add failed, and the text collected in errorOut becomes the exception message.
     */
    public final void addAndUploadApplication(final AddAndUploadApplicationHelper helper) throws DeviceExecutionException {
        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Add and upload application") {
            public Void runFunction() {

                ProgressListener userProgressListener = helper.getProgressListener();
                // The caller's listener is wrapped in a FractionedProgressListener with a count of
                // 2, and that same wrapper is passed to both the add and the upload calls; with no
                // caller listener, both receive null.
                ProgressListener progressListener = (userProgressListener != null?
                        new FractionedProgressListener(userProgressListener, 2):
                            null);

                try {

                    AppRepositoryManager.ensureNoDupApp(helper);

                    DataAccess dataAccess = deviceInterface.getDeviceIF().getDataAccess();
                    DeviceApplicationManager appManager = new DeviceApplicationManager(dataAccess);
                    StringBuilder errorOut = new StringBuilder();
                    int applicationID = appManager.addApplication(helper.getApplicationName(), helper.getApplicationType(),
                            helper.getApplicationFiles(), helper.getApplicationVersion(), progressListener, helper.getSigning(), helper.getEnabling(), errorOut);

                    if(applicationID <= 0){
                        throw new RuntimeException(errorOut.toString());
                    }

                    ApplicationDescriptor applicationDescriptor = ApplicationDescriptorUtils.createApplicationDescriptor(dataAccess, applicationID);
                    DeviceApplicationDeliveryManager deliveryManager = new DeviceApplicationDeliveryManager(dataAccess);
                    deliveryManager.uploadApplication(applicationDescriptor, deviceInterface.getDeviceIF(), progressListener);
                    // Removal happens only after a successful upload; an exception before it
                    // leaves the added application in place.
                    if(helper.isRemoveAfterUpload()){
                        appManager.removeApplication(applicationID);
                    }
                    return null;
                } catch (Exception e) {
                    Log.error("Unable to upload application: " + helper.getApplicationName(), e);
                    throw new RuntimeException("Unable to upload " + helper.getApplicationName(), e);
                }
            }
        }.runStep();
    }

    /**
     * Adds the application to the repository for this MCD and returns the string result of
     * AppRepositoryManager; any failure is wrapped in a RuntimeException.
     */
    public final String addApplication(final AddApplicationHelper helper) throws DeviceExecutionException {
         return new DeviceOperation.DeviceStep<String, RuntimeException>(privilegedAccess, "Add application") {
             public String runFunction() {
                 try {
                     return AppRepositoryManager.addApplication(mcd, helper);
                 } catch (Exception e) {
                     Log.error("Unable to upload application: " + helper.getApplicationName(), e);
                     throw new RuntimeException("Unable to upload " + helper.getApplicationName(), e);
                 }
             }
         }.runStep();
}

    /**
     * Removes every application from the device through the delivery manager; failures are logged
     * and wrapped.
     */
    public final void removeAllApplications() throws DeviceExecutionException {
        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Remove all apps") {
            public Void runFunction() {
                try {
                    DeviceApplicationDeliveryManager deliveryManager = new DeviceApplicationDeliveryManager(deviceInterface.getDeviceIF().getDataAccess());
                    deliveryManager.removeAllApplications(deviceInterface.getDeviceIF());
                    return null;
                } catch (Exception e) {
                    Log.error("Unable to remove all applications from " + device, e);
                    throw new RuntimeException("Unable to remove all applications", e);
                }
            }
        }.runStep();
    }

    /**
     * Returns the delivery manager's answer for the uninstall; failures are logged and wrapped
     * rather than returned as false.
     */
    public final boolean uninstallApplication(final String application) throws DeviceExecutionException {
        return new DeviceOperation.DeviceStep<Boolean, RuntimeException>(privilegedAccess, "Uninstall app") {
            public Boolean runFunction() {
                try {
                    DeviceApplicationDeliveryManager deliveryManager = new DeviceApplicationDeliveryManager(deviceInterface.getDeviceIF().getDataAccess());
                    return deliveryManager.uninstallApplication(application, deviceInterface.getDeviceIF());
                } catch (Exception e) {
                    Log.error("Unable to uninstall app " + application + " from " + device, e);
                    throw new RuntimeException("Unable to uninstall app", e);
                }
            }
        }.runStep();
    }

    /**
     * Lists the applications installed on the device, wrapping failures as the other application
     * calls do.
     */
    public final Collection<OnDeviceApplicationInformation> listApplicationsOnDevice() throws DeviceExecutionException {
        return new DeviceOperation.DeviceStep<Collection<OnDeviceApplicationInformation>, RuntimeException>(privilegedAccess, "List apps on device") {
            public Collection<OnDeviceApplicationInformation> runFunction() {
                try {
                    DeviceApplicationDeliveryManager deliveryManager = new DeviceApplicationDeliveryManager(deviceInterface.getDeviceIF().getDataAccess());
                    return deliveryManager.listAllApplications(deviceInterface.getDeviceIF());
                } catch (Exception e) {
                    Log.error("Unable to list all applications from " + device, e);
                    throw new RuntimeException("Unable to list all applications", e);
                }
            }
        }.runStep();
    }

    /**
     * Builds a new ObjectLevelApi on the DeviceIF on every call.
     */
    public final ObjectLevelApi getObjectLevelApi() throws ObjectException {
        return new ObjectLevelApi(deviceInterface.getDeviceIF());
    }

    /**
     * Lists the applications in the server repository inside a device step.
     */
    public final Collection<ApplicationInformationHelper> listApplicationsOnServer() throws DeviceExecutionException {
    	return new DeviceOperation.DeviceStep<Collection<ApplicationInformationHelper>, RuntimeException>(privilegedAccess, "List apps on server") {
    		public Collection<ApplicationInformationHelper> runFunction() {
    			try {
    				Collection<ApplicationInformationHelper> applications = AppRepositoryManager.listApplicationsOnServer();
    				return applications;
    			} catch (Exception e) {
    				Log.error("Unable to retrieve all applications from server" + device, e);
    				throw new RuntimeException("Unable to retrieve all applications from server", e);
    			}
    		}
    	}.runStep();
    }
    /**
     * Removes the application named by the helper from the server repository.
     */
    public final void removeApplicationOnServer(final UploadApplicationHelper helper) throws DeviceExecutionException {
        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Remove all apps") {
            public Void runFunction() {
                try {
                    AppRepositoryManager.removeApplicationOnServer(helper);
                    return null;
                } catch (Exception e) {
                    Log.error("Unable to remove application "  , e);
                    throw new RuntimeException("Unable to remove application", e);
                }
            }
        }.runStep();
    }



    /**
     * Default text extraction looks for black foreground text, with 0 as the helper's second
     * argument.
     */
    public String extractText() throws DeviceExecutionException {
        return extractText(new TextForegroundHelper(Color.BLACK, 0));
    }

    /**
     * Runs text extraction as a device step and returns the device interface's text.
     */
    public String extractText(final TextHelper helper) throws DeviceExecutionException {
        return new DeviceOperation.DeviceStep<String, RuntimeException>(privilegedAccess, "Extract Text") {
            public String runFunction() {
                return deviceInterface.extractText(helper);
            }
        }.runStep();
    }

    /**
     * Runs the webtest operation through the lazily created facade; a device without webtest
     * support fails with a wrapped RuntimeException, and the result is true only when the
     * operation's status is SUCCESS.
     */
    public final Boolean performWebtestOperation(final Operation operation) throws DeviceExecutionException {

        return new DeviceOperation.DeviceStep<Boolean, RuntimeException>(privilegedAccess, "Perform Webtest Operation") {
            public Boolean runFunction() {
                try {
					getOperationFacade().performOperation(operation);
				} catch (WebTestNotSupportedException e) {
					throw new RuntimeException(e);
				}

                return operation.getStatus() == OperationStatusEnum.SUCCESS;
            }
        }.runStep();

    }

    /**
     * Takes a test lock if needed, registers and uploads a text watch under a fresh ID and returns
     * that ID for use with waitEvent, enableWatch or disableWatch.
     */
    public int addTextWatch(final String text, final TextHelper helper) throws DeviceExecutionException {
        ensureTestLock();
        final int watchID = ScriptInterpreterHelper.generateWatchID();
        deviceInterface.addTextWatch(watchID, text, helper);
        deviceInterface.uploadWatch(watchID);
        return watchID;
    }

    /**
     * Blocks for one text match: a fresh watch is added and uploaded, waited on for up to the
     * timeout, and then cleared, so the ID cannot be reused afterwards.
     */
    public WaitMatch waitText(final String text, final long timeout, final TextHelper helper) throws DeviceExecutionException {
        ensureTestLock();

        return new DeviceOperation.DeviceStep<WaitMatch,RuntimeException>(privilegedAccess, "Wait Text") {
            public WaitMatch runFunction() throws RuntimeException {
                int watchID = ScriptInterpreterHelper.generateWatchID();
                deviceInterface.addTextWatch(watchID, text, helper);
                deviceInterface.uploadWatch(watchID);
                final WaitMatch match = deviceInterface.waitForWatch(timeout, watchID);
                // Only this watch is cleared, so other watches on the device stay active.
                device.getDeviceInterface().clearWatches(new int[] {watchID});
                return match;
            }
        }.runStep();
    }

    /**
     * Runs waitText as a step nested in this one and, on a match, touches the match location
     * shifted by the keys helper's X and Y offsets; a match at (100, 40) with offsets (5, -10) is
     * touched at (105, 30).
     */
    public WaitMatch findTextAndTouch(final String text, final long timeout, final TextHelper textHelper, final KeysHelper keysHelper) throws DeviceExecutionException {

        return new DeviceOperation.DeviceStep<WaitMatch, DeviceExecutionException>(privilegedAccess, "Wait Text") {
            public WaitMatch runFunction() throws DeviceExecutionException {
                final WaitMatch match = waitText(text, timeout, textHelper);
                if (match != null && match.isMatched()) {
                    Point coords = match.getMatchLocation();
                    coords.x += keysHelper.getTouchXOffset();
                    coords.y += keysHelper.getTouchYOffset();
                    sendTouchClick(coords, keysHelper);
                }
                return match;
            }
        }.runStep();
    }

    /**
     * Same as addTextWatch but for an image pattern.
     */
    public int addImageWatch(final ImageHelper image) throws DeviceExecutionException {
        ensureTestLock();
        final int watchID = ScriptInterpreterHelper.generateWatchID();
        deviceInterface.addImageWatch(watchID, image);
        deviceInterface.uploadWatch(watchID);
        return watchID;
    }

    /**
     * Adds an image watch (which ensures the test lock), waits on it, then clears only that watch.
     */
    public WaitMatch waitImage(final ImageHelper image, final long timeout) throws DeviceExecutionException {

        return new DeviceOperation.DeviceStep<WaitMatch, DeviceExecutionException>(privilegedAccess, "Wait Image") {
            public WaitMatch runFunction() throws DeviceExecutionException {
                int watchID = addImageWatch(image);
                WaitMatch match = deviceInterface.waitForWatch(timeout, watchID);
                device.getDeviceInterface().clearWatches(new int[] {watchID});

                return match;
            }
        }.runStep();
    }

    /**
     * Touches the image match location after adding the keys helper's offsets; with no match
     * nothing is touched and the unmatched result is still returned.
     */
    public WaitMatch findAndTouch(final ImageHelper image, final long timeout, final KeysHelper keysHelper) throws DeviceExecutionException {

        return new DeviceOperation.DeviceStep<WaitMatch, DeviceExecutionException>(privilegedAccess, "Wait Text") {
            public WaitMatch runFunction() throws DeviceExecutionException {
                final WaitMatch match = waitImage(image, timeout);
                if (match != null && match.isMatched()) {
                    Point coords = match.getMatchLocation();
                    coords.x += keysHelper.getTouchXOffset();
                    coords.y += keysHelper.getTouchYOffset();
                    sendTouchClick(coords, keysHelper);
                }
                return match;
            }
        }.runStep();
    }



    /**
     * Audio watches need audio capture, so audio hardware is switched on before the watch is added
     * and uploaded.
     */
    public int addAudioWatch(final AudioHelper audio) throws DeviceExecutionException {
        ensureTestLock();
        setHardwareState(HardwareHelper.HardwareCommand.AUDIO, true);
        final int watchID = ScriptInterpreterHelper.generateWatchID();
        deviceInterface.addAudioWatch(watchID, audio);
        deviceInterface.uploadWatch(watchID);
        return watchID;
    }

    /**
     * Adds an audio watch, waits up to the timeout, then clears only that watch.
     */
    public WaitMatch waitAudio(final AudioHelper audio, final long timeout) throws DeviceExecutionException {

        return new DeviceOperation.DeviceStep<WaitMatch, DeviceExecutionException>(privilegedAccess, "Wait Audio") {
            public WaitMatch runFunction() throws DeviceExecutionException {
                int watchID = addAudioWatch(audio);
                WaitMatch match = deviceInterface.waitForWatch(timeout, watchID);
                device.getDeviceInterface().clearWatches(new int[] {watchID});
                return match;
            }
        }.runStep();
    }

    /**
     * Plays the helper's audio on the device as one step.
     */
    public void playAudio(final AudioHelper audioHelper) throws DeviceExecutionException {

        new DeviceOperation.DeviceStep<Void,DeviceExecutionException>(privilegedAccess, "Play Audio") {
            public Void runFunction() throws DeviceExecutionException {
                deviceInterface.playAudio(audioHelper);
                return null;
            }
        }.runStep();
    }


    /**
     * Waits with no stop informer.
     */
    public WatchResult waitEvent(final int[] watchIDs, final long timeout) throws DeviceExecutionException {
       return waitEvent(watchIDs, timeout, null);

    }

    /**
     * Waits for whichever of the given watches fires and then clears all of them, whether or not
     * they matched.
     */
    public WatchResult waitEvent(final int[] watchIDs, final long timeout, final StopInformer si) throws DeviceExecutionException {
        ensureTestLock();
        return new DeviceOperation.DeviceStep<WatchResult,RuntimeException>(privilegedAccess, "Wait Event") {
            public WatchResult runFunction() throws RuntimeException {
                WatchResult result = deviceInterface.waitForResult(timeout, watchIDs, si);
                device.getDeviceInterface().clearWatches(watchIDs);
                return result;
            }
        }.runStep();
    }

    /**
     * Wraps the single ID in an array and returns its first match; when the result has no usable
     * match, a new WaitMatch for the ID is built as enabled and unmatched, so the caller never
     * gets null here.
     */
    public WaitMatch waitEvent(final int watchID, final long timeout, final StopInformer si) throws DeviceExecutionException {

        final WatchResult result = waitEvent(new int[] {watchID}, timeout,si);


        final WaitMatch[] matches = result.getMatches();
        if (matches != null && matches.length > 0 && matches[0] != null) {
            return matches[0];
        } else {
            final WaitMatch match = new WaitMatch(watchID);
            match.setEnabled(true);
            match.setMatched(false);
            return match;
        }
    }

    /**
     * Enabling needs a test lock, which is acquired if missing.
     */
    public void enableWatch(final int watchID) throws DeviceExecutionException {

        ensureTestLock();

        deviceInterface.enableWatch(watchID);
    }

    /**
     * Disabling is skipped silently when the device holds no TEST lock, unlike enableWatch, which
     * would acquire one.
     */
    public void disableWatch(final int watchID) throws DeviceExecutionException {

       if (getDeviceStatus().getLocks().contains(LockHelper.LockType.TEST)) {
            deviceInterface.disableWatch(watchID);
       }
    }

    /**
     * Needs a primary or test lock and then escalates to a monitor lock so video is flowing. The
     * visible image is cloned when present; otherwise a blank image sized to the device type's
     * image width and height is returned, so the result is never null.
     */
    public final BufferedImage getCurrentImage() throws DeviceExecutionException {

        assertLocked();
        escalateTestLock();

        BufferedImage image = null;
        IImageManager imageManager = deviceInterface.getDeviceIF().getImageManager();
        if(imageManager != null){
            ImageWrapper imageWrapper = imageManager.getVisibleImage();
            if (imageWrapper != null) {
                image = ImageUtil.cloneBufferedImage(imageWrapper.getBufferedImage());
            }
        }

        if(image == null){
            int width = device.getDeviceType().getImageWidth();
            int height = device.getDeviceType().getImageHeight();
            // A new TYPE_INT_RGB image starts with all pixels zero, which is black.
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        return image;
    }

    /**
     * Saves the given frames as server images with a null second argument and returns their
     * capture IDs.
     */
    public List<String> getServerImages(List<Integer> frameIndices) {
        return this.deviceInterface.getDeviceIF().saveServerImages(frameIndices, null);
    }

    /**
     * Single-frame form of getImages, with the same blank-image fallback.
     */
    public final BufferedImage getImage(int frameIndex) throws DeviceExecutionException {
        return getImages(Arrays.asList(frameIndex)).get(0);
    }

    /**
     * Each index is handled on its own: a found frame's image is cloned, and a missing frame or
     * image gives a blank image of the device type's size, so the result has one entry per index.
     * For indices 5 and 7 where only frame 5 exists, the result is its image followed by a blank
     * one.
     */
    public final List<BufferedImage> getImages(List<Integer> frameIndices) throws DeviceExecutionException {
        assertLocked();
        escalateTestLock();
        List<BufferedImage> images = new ArrayList<BufferedImage>(frameIndices.size());
        for(int frameIndex : frameIndices) {
            BufferedImage image = null;
            FrameData frame = deviceInterface.getDeviceIF().getFirstFrame(frameIndex, false);
            if(frame != null) {
                ImageWrapper imageWrapper = frame.getImage();
                if (imageWrapper != null) {
                    image = ImageUtil.cloneBufferedImage(imageWrapper.getBufferedImage());
                }
            }
            if(image == null){
                int width = device.getDeviceType().getImageWidth();
                int height = device.getDeviceType().getImageHeight();
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            }
            images.add(image);
        }
        return images;
    }



    /**
     * Performs one get-extents webtest operation and returns its result text, or null when the
     * operation fails or has no results.
     */
    private String getExtents(OperationFacade operationFacade) {

        final GetExtentsAction action = new GetExtentsAction();
        final Operation operation = OperationFactory.newInstance(action);
        if (operationFacade.performOperation(operation) == false) {
            return null;
        }

        OperationResults results = operation.getResults();
        return (results == null) ? null : results.getValue();
    }

    /**
     * Captures the screen, then scrolls the web page through the webtest facade, repeating until a
     * scroll fails, reports 0 or less, reports nothing, or reports text that is not a number. The
     * captured screens and the last scroll amount are then stitched into one image.
     */
    public BufferedImage getScrollingImage() throws DeviceExecutionException, WebTestNotSupportedException {
        final List<BufferedImage> images = new ArrayList<BufferedImage>();

        boolean doScroll = true;
        Integer lastScroll = 0;

        final OperationFacade operationFacade = getOperationFacade();
        Integer screenY = null;

        final String jsonString = getExtents(operationFacade);
        Log.debug2("StitchImage", jsonString);
        while (doScroll) {
            // Pauses two seconds before each capture; an interrupt is ignored and the loop goes
            // on.
            try { Thread.sleep(2000); } catch(InterruptedException ex) {
            }
            final BufferedImage currentImage = getCurrentImage();
            images.add(currentImage);
            final NodeAction action = new ScrollAction();

            final Operation operation = OperationFactory.newInstance(action);


            if (operationFacade.performOperation(operation) == false) {
                doScroll = false;

            } else {
                final String value = (operation.getResults() != null) ? operation.getResults().getValue() : null;
                try {
                    Log.debug2("StitchImage","scrolled = " + value);
                    // A null value counts as zero scroll and ends the loop; with results 300, 300
                    // and 0, three screens are captured and the stitcher receives a last scroll of
                    // 0.
                    lastScroll = value == null? 0 : Integer.parseInt(value);
                    doScroll = (lastScroll > 0);


                } catch (NumberFormatException ex) {

                    doScroll = false;
                }
            }
        }

        // The stitcher derives the scrolling region from the collected images and then stitches
        // within it.
        final IStitcher stitcher = new ScrollingStitcher(images, lastScroll);
        final Rectangle scrollingRegion = stitcher.calcScrollingRegion();
        return stitcher.stitch(scrollingRegion);
    }

     /**
      * Stitches the server-captured scrolling frames with overlap detection, within the region the
      * helper names.
      */
     public RenderedImage getScrollingImage(ScrollingCaptureHelper helper) throws DeviceExecutionException{
     	return new OverlappingStitcher(getScrollingImages(helper)).stitch(helper.getScrollingRegion());
     }

     /**
      * On touchscreen devices the scroll key is a swipe from the screen centre straight up to the
      * top edge at the same X; on a 480 by 800 screen that is (240, 400) to (240, 0). Other
      * devices use the helper's default scrolling key.
      */
     public List<BufferedImage> getScrollingImages() throws DeviceExecutionException{
     	ScrollingCaptureHelper scrollingCaptureHelper = new ScrollingCaptureHelper();
     	if(deviceInterface.getDeviceIF().getKeyManager().supportsTouchscreen()){
     		int screenCenterY = deviceInterface.getScreenHeight() / 2;
     		int screenCenterX = deviceInterface.getScreenWidth() / 2;
     		scrollingCaptureHelper.setScrollingKey(SwipeCommandParser.createFullSwipeString(new Point(screenCenterX, screenCenterY), new Point(screenCenterX, 0), 10, 1000), KeyMode.ALPHA, new KeysHelper());
     	}
     	return getScrollingImages(scrollingCaptureHelper);
     }


     /**
      * Asks the server to capture scrolling frames and fetches each returned frame by ID; frames
      * the server cannot find are logged and skipped. On a missing or failed response the result
      * is a single-element list holding the current image, built with Arrays.asList and so fixed
      * in size.
      */
     public List<BufferedImage> getScrollingImages(final ScrollingCaptureHelper helper) throws DeviceExecutionException{
         return new DeviceOperation.DeviceStep<List<BufferedImage>, DeviceExecutionException>(privilegedAccess, "Get Scrolling Image") {
             public List<BufferedImage> runFunction() throws DeviceExecutionException {

                 // Same lock rule as getCurrentImage: a primary or test lock is required, then
                 // escalated to a monitor lock.
                 assertLocked();
                 escalateTestLock();

                 ScrollingImageRequest request = new ScrollingImageRequest();
                 helper.populateScrollingImageRequest(request);
                 ScrollingImageResponse response = ScrollingImageResponse.factory(request.sendSync(deviceInterface.getDeviceIF()));



                 if(response == null || !response.getSuccess()){
                     Log.error("Invalid response received while waiting for scrolling image capture");
                     if(response != null){
                         Log.error(response.getErrorMessage());
                     }

                     return Arrays.asList(getCurrentImage());
                 }

                 List<BufferedImage> images = new LinkedList<BufferedImage>();
                 for(FrameID frameID : response.getFrameID()){
                     FrameData frame = deviceInterface.getDeviceIF().getFirstFrame(frameID.getFrameID(), false);
                     if(frame != null){
                         images.add(frame.getImage().getBufferedImage());
                     } else {
                         Log.error("Frame " + frameID + " not found on ES for scrolling image capture");
                     }
                 }
                 return images;
             }
         }.runStep();
     }



    /**
     * Requires a test lock and returns the DeviceIF's current video frame ID.
     */
    public final int getCurrentFrameIndex() throws DeviceExecutionException {
        ensureTestLock();

        return deviceInterface.getDeviceIF().getVideoFrameID();
    }

    /**
     * Saves the audio between the two frame indices first, then records the capture ID as AUDIO
     * proof with the current stack trace and time in a capture step.
     */
    public final String captureAudio(final int startFrameIndex, final int endFrameIndex) throws DeviceExecutionException {
        final String captureID = deviceInterface.getDeviceIF().saveAudio(startFrameIndex, endFrameIndex, false);
        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture audio") {
            protected void addProof(ScriptResult result) {
                result.growProof(mcd, captureID, ScriptResultProof.ProofType.AUDIO, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();

        return captureID;
    }

    /**
     * Uses an MPEG VideoHelper at the given frame rate.
     */
    public final String captureVideo(final int startFrameIndex, final int endFrameIndex, int frameRate) throws DeviceExecutionException {
        return captureVideo(startFrameIndex, endFrameIndex, new VideoHelper(frameRate, VideoHelper.VideoType.MPEG));
    }

    /**
     * A null helper keeps the default parameters, no progress listener and no upload wait. The
     * video is saved first, and its capture ID is then added as VIDEO proof.
     */
    public final String captureVideo(final int startFrameIndex, final int endFrameIndex, VideoHelper helper) throws DeviceExecutionException {

        VideoCaptureParams params = new VideoCaptureParams();
        ProgressListener listener = null;

        boolean waitForUpload = false;
        if(helper != null){
            helper.populateVideoParams(params);
            listener = helper.getProgressListener();
            waitForUpload = helper.waitForUpload();
        }

        final String captureID = deviceInterface.getDeviceIF().saveVideo(startFrameIndex, endFrameIndex, waitForUpload, params, listener);
        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture Video") {
            protected void addProof(ScriptResult result) {
                result.growProof(mcd, captureID, ScriptResultProof.ProofType.VIDEO, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();

        return captureID;
    }

    /**
     * Saves the frame range straight to a file and returns it; unlike captureVideo, no proof is
     * added and no device step is run.
     */
    public final File captureVideoToFile(final int startFrameIndex, final int endFrameIndex, VideoHelper helper) throws DeviceExecutionException {

        VideoCaptureParams params = new VideoCaptureParams();
        ProgressListener listener = null;

        if(helper != null){
            helper.populateVideoParams(params);
            listener = helper.getProgressListener();
        }

        return deviceInterface.getDeviceIF().saveVideoToFile(startFrameIndex, endFrameIndex, params, listener);
    }

    /**
     * Uses frame index 0.
     */
    public final String captureServerImage() throws DeviceExecutionException {
        return captureServerImage(0);
    }

    /**
     * Saves the frame as a server image with a null second argument and records its capture ID as
     * IMAGE proof.
     */
    public final String captureServerImage(int frameIndex) throws DeviceExecutionException {
        final String captureID = deviceInterface.getDeviceIF().saveServerImage(frameIndex, null);
        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture Image") {
            protected void addProof(ScriptResult result) {
                result.growProof(mcd, captureID, ScriptResultProof.ProofType.IMAGE, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();

        return captureID;
    }

    /**
     * Uses getCurrentImage, so the same locks are required and a blank image may be recorded.
     */
    public final RenderedImage captureImage() throws DeviceExecutionException{
        return captureImage(getCurrentImage());
    }

    /**
     * Adds the given image as proof and returns the same image object.
     */
    public final RenderedImage captureImage(final RenderedImage image) throws DeviceExecutionException{
        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture Image") {
            protected void addProof(ScriptResult result) {
                result.growProof(mcd, image, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();

        return image;
    }

    /**
     * Saves all frames first and then adds their capture IDs as one IMAGE_SEQUENCE proof.
     */
    public final List<String> captureServerImages(final List<Integer> frameIndices) throws DeviceExecutionException {
        final List<String> captureIDs = getServerImages(frameIndices);
        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture Image Sequence") {
            protected void addProof(ScriptResult result) {
                result.growProof(mcd, captureIDs, ScriptResultProof.ProofType.IMAGE_SEQUENCE, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();
        return captureIDs;
    }

    /**
     * Returns a new ArrayList holding the given images and adds image proof inside a capture step.
     */
    public final List<RenderedImage> captureImages(List<? extends RenderedImage> images) throws DeviceExecutionException{
        final List<RenderedImage> renderedImages = new ArrayList<RenderedImage>(images);
        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture Images") {
            protected void addProof(ScriptResult result) {
                result.growProof(mcd, images, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();
        return renderedImages;
    }

    /**
     * Records a scrolling image: the copied list is passed to growProof with a trailing true
     * argument.
     */
    public final List<RenderedImage> captureScrollingImages(List<? extends RenderedImage> images) throws DeviceExecutionException{
        final List<RenderedImage> renderedImages = new ArrayList<RenderedImage>(images);
        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture Scrolling Image") {
            protected void addProof(ScriptResult result) {
                result.growProof(mcd, renderedImages, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime(), true);
            }
        }.runStep();
        return renderedImages;
    }

    /**
     * Adds the text as proof and returns it unchanged.
     */
    public final String captureText(final String text) throws DeviceExecutionException {

        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture Text") {
            protected void addProof(ScriptResult result){
                result.growProof(mcd, text, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();

        return text;
    }

    /**
     * Adds the pair as proof and returns it joined with a colon and space, so key "battery" and
     * value "80" give "battery: 80".
     */
    public final String captureKeyValuePair(final String key, final String value) throws DeviceExecutionException {

        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Capture Key Value") {
            protected void addProof(ScriptResult result){
                result.growProof(mcd, key, value, "", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();

        return key + ": " + value;
    }

    /**
     * Clears earlier text from the log listener before attaching it, so stopLogging later returns
     * only lines gathered after this call.
     */
    public final void startLogging() throws DeviceExecutionException{
        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Start Logging") {
            public Void runFunction() {
                logListener.clear();
                DeviceLogSupport logSupport = device.getDeviceInterface().getDeviceIF().getLogSupport();
                logSupport.addLogListener(logListener);
                logSupport.startLogging();

                return null;
            }
        }.runStep();
    }

    /**
     * The log text is produced inside addProof, so an AtomicReference carries it out of the
     * anonymous class; if addProof never runs, the method returns null.
     */
    public final String stopLogging() throws DeviceExecutionException{

        final AtomicReference<String> logDataRef = new AtomicReference<String>();
        new DeviceOperation.DeviceCaptureStep(privilegedAccess, "Start Logging") {
            protected void addProof(ScriptResult result) {

                // Logging is stopped and the listener detached before its text is read, so the
                // proof holds the final log.
                DeviceLogSupport logSupport = device.getDeviceInterface().getDeviceIF().getLogSupport();
                logSupport.stopLogging();
                logSupport.removeLogListener(logListener);

                String logData = logListener.toString();
                logDataRef.set(logData);

                result.growProof(mcd, logData, "Device Log", ThreadUtils.getCurrentStackTrace(), new Date().getTime());
            }
        }.runStep();


        return logDataRef.get();
    }

    /**
     * Uploads the named captures through the DeviceIF.
     */
    public void uploadCaptures(String[] captureIDs) {
        deviceInterface.getDeviceIF().uploadCaptures(captureIDs);
    }

    /**
     * Flushes the named captures through the DeviceIF.
     */
    public void flushCaptures(String[] captureIDs) {
        deviceInterface.getDeviceIF().flushCaptures(captureIDs);
    }

    /**
     * Returns one byte array per capture ID, as the DeviceIF supplies them.
     */
    public byte[][] getPreviewCaptures(String[] captureIDs) {
        return deviceInterface.getDeviceIF().getCapturePreviewData(captureIDs);
    }

    /**
     * Requires a primary or test lock, escalated to monitor, so frames are flowing before the
     * listener is added. The caller's listener is wrapped so it receives this Device, the buffered
     * image and its frame index; null images are dropped.
     */
    public void addImageListener(final DeviceImageListener imageListener) throws DeviceExecutionException {
        assertLocked();
        escalateTestLock();

        IImageEvent listener = new IImageEvent() {
            public boolean isVirtualImageListener() {
                return false;
            }

            public void eventClearImage(){
                // no op
            }

            public void eventImageData(ImageWrapper image, boolean newData) {
                if (image != null) {
                    imageListener.eventImageData(Device.this,
                            image.getBufferedImage(),
                            image.getFrameIndex(),
                            false);
                }

            }
        };
        // The wrapper is stored before being registered, so removeImageListener can find it by the
        // caller's listener.
        imageListeners.put(imageListener, listener);

        deviceInterface.getDeviceIF().addImageListener(listener);
    }

    /**
     * Only wrappers created by addImageListener can be removed; an unknown listener is ignored.
     */
    public void removeImageListener(DeviceImageListener imageListener) {
        IImageEvent listener = imageListeners.remove(imageListener);
        if (listener != null) {
            deviceInterface.getDeviceIF().removeImageListener(listener);
        }
    }

    /**
     * Besides the lock checks, audio hardware is enabled so audio data arrives; the wrapper
     * forwards each data block with this Device as source.
     */
    public void addAudioListener(final DeviceAudioListener audioListener) throws DeviceExecutionException {
        assertLocked();
        escalateTestLock();
        setHardwareState(HardwareHelper.HardwareCommand.AUDIO, true);

        IAudioEvent listener = new IAudioEvent() {
            public void handleAudioData(byte[] audioData) {
                // no op
            }

            public void eventAudioData(byte[] audioData, boolean newData) {
                audioListener.eventAudioData(Device.this,
                        audioData);
            }
        };
        audioListeners.put(audioListener, listener);

        deviceInterface.getDeviceIF().addAudioListener(listener);
    }

    /**
     * Removes the wrapper stored for this listener; an unknown listener is ignored.
     */
    public void removeAudioListener(DeviceAudioListener audioListener) {
        IAudioEvent listener = audioListeners.remove(audioListener);
        if (listener != null) {
            deviceInterface.getDeviceIF().removeAudioListener(listener);
        }
    }

    /**
     * Sets one hardware switch in the DeviceIF's hardware state and then sends the whole state to
     * the device. FLIP maps true to OPEN and false to CLOSED_VERTICAL; BACKLIGHT and SIM_SWITCH
     * throw before anything is sent.
     */
    public void setHardwareState(final HardwareHelper.HardwareCommand command, final boolean enable) throws DeviceExecutionException {
        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Hardware Command") {
            public Void runFunction() throws RuntimeException {

                switch(command) {
                    case AUDIO:
                        // Audio is set directly on the DeviceIF rather than on its hardware state
                        // object, but the state is still sent below.
                        deviceInterface.getDeviceIF().setAudioEnabled(enable);
                        break;
                    case CHARGER:
                        deviceInterface.getDeviceIF().getHardwareState().setEnableWallPower(enable);
                        break;
                    case BATTERY:
                        deviceInterface.getDeviceIF().getHardwareState().setEnableBattery(enable);
                        break;
                    case FLIP:
                        if(enable) {
                            deviceInterface.getDeviceIF().getHardwareState().setOrientationState(Orientation.OPEN.getNetID());
                        } else {
                            deviceInterface.getDeviceIF().getHardwareState().setOrientationState(Orientation.CLOSED_VERTICAL.getNetID());
                        }
                        break;
                    case DATA_CABLE:
                        deviceInterface.getDeviceIF().getHardwareState().setEnableDataCable(enable);
                        break;
                    case CAMERA_LIGHT:
                        deviceInterface.getDeviceIF().getHardwareState().setEnableBrightLED(enable);
                        break;
                    case RF_SWITCH:
                        deviceInterface.getDeviceIF().getHardwareState().setEnableRfSwitch(enable);
                        break;
                    case LOW_BATTERY:
                        deviceInterface.getDeviceIF().getHardwareState().setEnableLowBattery(enable);
                        break;
                    case USB_POWER:
                        deviceInterface.getDeviceIF().getHardwareState().setEnableUSBPower(enable);
                        break;
                    case BACKLIGHT:
                        throw new UnsupportedOperationException("Cannot set backlight state");
                    case SIM_SWITCH:
                        throw new IllegalArgumentException("Sim switch command required sim card ID; use SimCardHelper instead");
                    default:
                        throw new UnsupportedOperationException("Unrecognized hardware command: " + command);

                }

                // Sent once after the switch, so one call changes exactly one switch.
                deviceInterface.getDeviceIF().sendHardwareState();

                return null;
            }
        }.runStep();
    }

    /**
     * AUDIO, SIM_SWITCH and ORIENTATION need the matching HardwareHelper subclass, since each is
     * cast before use; every other switch type goes to the command-based overload with the
     * helper's state.
     */
    public void setHardwareState(final HardwareHelper helper) throws DeviceExecutionException {
        switch(helper.getType()) {
            case AUDIO:
                final HardwareHelper.AudioHardwareHelper audioHelper = (HardwareHelper.AudioHardwareHelper)helper;
                new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Set Audio State") {
                    public Void runFunction() throws RuntimeException {
                        deviceInterface.getDeviceIF().setAudioEnabled(audioHelper.getAudioState());
                        deviceInterface.getDeviceIF().sendHardwareState();
                        return null;
                    }
                }.runStep();
                break;
            case CHARGER:
                // fall-through
            case BATTERY:
                // fall-through
            case FLIP:
                // fall-through
            case DATA_CABLE:
                // fall-through
            case CAMERA_LIGHT:
                // fall-through
            case RF_SWITCH:
                // fall-through
            case LOW_BATTERY:
                // fall-through
            case USB_POWER:
                // fall-through
            case BACKLIGHT:
                // BACKLIGHT also lands here and is then rejected with
                // UnsupportedOperationException by the overload.
                setHardwareState(helper.getType(), helper.getState());
                break;
            case SIM_SWITCH:
                final HardwareHelper.SimSwitchHelper simSwitchHelper = (HardwareHelper.SimSwitchHelper)helper;
                new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Sim Switch") {
                    public Void runFunction() throws RuntimeException {
                        // Connects or disconnects the SIM card named by the helper's ID, then
                        // sends the hardware state.
                        deviceInterface.connectSimcard(simSwitchHelper.getSimSwitchState(), simSwitchHelper.getSimSwitchID());
                        deviceInterface.getDeviceIF().sendHardwareState();
                        return null;
                    }
                }.runStep();
                break;
            case ORIENTATION:
                final HardwareHelper.OrientationHelper orientationHelper = (HardwareHelper.OrientationHelper)helper;
                new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Set Orientation") {
                    public Void runFunction() throws RuntimeException {
                        deviceInterface.getDeviceIF().getHardwareState().setOrientationState(orientationHelper.getOrientation());
                        deviceInterface.getDeviceIF().sendHardwareState();
                        // Any send string set on the helper is typed through the key manager after
                        // the orientation change is sent.
                        if(orientationHelper.getString() != null) {
                            deviceInterface.getDeviceIF().getKeyManager().sendString(orientationHelper.getString(), "Alpha", 200, 300);
                        }
                        return null;
                    }
                }.runStep();
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized hardware command: " + helper.getType());

        }
    }

    /**
     * Builds the helper type matching the command and fills it with the current state.
     */
    public HardwareHelper getHardwareState(HardwareHelper.HardwareCommand command) {
        HardwareHelper helper = HardwareHelper.factory(command);
        return getHardwareState(helper);
    }

    /**
     * Fills the helper with the DeviceIF's current value for its type and returns the same helper.
     * FLIP is true when the flip is open; ORIENTATION is true for every orientation except OPEN.
     */
    public HardwareHelper getHardwareState(HardwareHelper helper) {
        boolean state = false;
        switch(helper.getType()) {
            case AUDIO:
                final int audioBufferSize = deviceInterface.getDeviceIF().getAudioBufferSize();
                state = deviceInterface.getDeviceIF().getAudioEnabled();
                HardwareHelper.AudioHardwareHelper audioHelper = (HardwareHelper.AudioHardwareHelper)helper;
                // Audio reports both its enabled flag and the audio buffer size.
                audioHelper.setAudioState(state, audioBufferSize);
                break;

            case CHARGER:
                state = deviceInterface.getDeviceIF().getChargerConnected();
                helper.setState(state);
                break;
            case BATTERY:
                state = deviceInterface.getDeviceIF().getBatteryConnected();
                helper.setState(state);
                break;
            case FLIP:
                state = !deviceInterface.getDeviceIF().getFlipClosed();
                helper.setState(state);
                break;
            case DATA_CABLE:
                state = deviceInterface.getDeviceIF().getDataCableConnected();
                helper.setState(state);
                break;
            case CAMERA_LIGHT:
                state = deviceInterface.getDeviceIF().getBrightLEDEnabled();
                helper.setState(state);
                break;
            case RF_SWITCH:
                state = deviceInterface.getDeviceIF().getRfSwitch();
                helper.setState(state);
                break;
            case LOW_BATTERY:
                state = deviceInterface.getDeviceIF().getLowBattery();
                helper.setState(state);
                break;
            case USB_POWER:
                state = deviceInterface.getDeviceIF().getUSBPower();
                helper.setState(state);
                break;
            case BACKLIGHT:
                state = deviceInterface.getDeviceIF().isLcdLightOn();
                helper.setState(state);
                break;
            case SIM_SWITCH:
                int simCardPosition = deviceInterface.getDeviceIF().getSimcardConnectedPosition();
                // Position 0 reads as off; position 2, for example, gives a true state with
                // position 2.
                state = simCardPosition != 0;
                HardwareHelper.SimSwitchHelper simSwitchHelper = (HardwareHelper.SimSwitchHelper)helper;
                simSwitchHelper.setSimSwitchState(state, simCardPosition);
                break;
            case ORIENTATION:
                int orientation = deviceInterface.getDeviceIF().getOrientationState();
                HardwareHelper.OrientationHelper orientationHelper = (HardwareHelper.OrientationHelper)helper;
                orientationHelper.setOrientation(orientation);
                orientationHelper.setState(orientation != Orientation.OPEN.getNetID());
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized hardware command: " + helper.getType());

        }
        return helper;
    }


    /**
     * Returns the data object's device comm value.
     */
    public String getComPort() {
        return device.getDeviceComm();
    }

    /**
     * The screen size comes from the LCD image size of the data object.
     */
    public Dimension getScreenSize() {
    	return DeviceImageUtils.getLcdImageSize(device);
    }

    /**
     * Resets the device as one step.
     */
    public void reset() throws DeviceExecutionException{
    	new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Reset") {
    		public Void runFunction() throws RuntimeException{
    			deviceInterface.reset();
    			return null;
    		}
    	}.runStep();
    }

    /**
     * Waits until millis have passed since startTime, which is taken before the step runs, in
     * slices of at most one second; each slice tells the device interface the wait time, waits it,
     * and then lets the script context take control, so a pause or stop can act between slices.
     * For 2500 ms the slices are about 1000, 1000 and 500.
     */
    public void serverWait(final IScriptContext context, final long millis) throws DeviceExecutionException {
        final long ONE_SECOND = 1000L;
        final long startTime = System.currentTimeMillis();

        new DeviceOperation.DeviceStep<Void, RuntimeException>(privilegedAccess, "Wait") {
            public Void runFunction() throws RuntimeException{
                try {
                    // split the wait into chunks of at most one second
                    while(System.currentTimeMillis() < (startTime + millis)) {
                        final int nextSleep = (int)Math.min(ONE_SECOND, (startTime + millis) - System.currentTimeMillis());
    			        deviceInterface.serverWaitTime(nextSleep);
                        deviceInterface.waitTimeMillis(nextSleep);
                        context.waitForControl(true, true);
                    }
                } catch (Exception e) {
                    // Any failure, including one from waitForControl, ends the wait wrapped in a
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
    			return null;
    		}
    	}.runStep();

    }

    /**
     * The display name is the data object's name, and toString returns it too.
     */
    public final String getDisplayName(){
        return getName();
    }

    public final String getName(){
        return device.getName();
    }

    public final String getPhoneNumber(){
        return device.getPhoneNumber();
    }

    /**
     * The ID returned is the MCD, not the data object's ID.
     */
    public final int getID(){
        return this.mcd;
    }

    public String toString(){
        return getDisplayName();
    }

    /**
     * Hash, equality and ordering all use only the MCD, consistent with one instance per MCD.
     */
    public int hashCode(){
        return this.mcd;
    }

    public boolean equals(Object object){
        if(object instanceof Device) {
            return equals((Device)object);
        } else {
            return false;
        }
    }

    public final boolean equals(Device device){
        if(device == null){
            return false;
        } else {
            return this.mcd == device.mcd;
        }
    }

    /**
     * A null argument sorts after this device, giving -1.
     */
    public final int compareTo(Device device){
        if(device == null){
            return -1;
        } else {
            return new Integer(this.mcd).compareTo(device.mcd);
        }
    }

    /**
     * Runs the operation through the lazily created webtest facade, which throws when the device
     * has no webtest support.
     */
    public boolean performOperation(Operation operation, StopInformer stopInformer) throws WebTestNotSupportedException {
        return getOperationFacade().performOperation(operation, stopInformer);
    }


    /**
     * Passes the list, timeout and stop informer unchanged to the facade.
     */
    public boolean performAnyOperations(List<Operation> operations, long timeout, StopInformer stopInformer) throws WebTestNotSupportedException {
        return getOperationFacade().performAnyOperations(operations, timeout, stopInformer);
    }

    /**
     * Double-checked creation: the unlocked read avoids taking the lock once the facade exists,
     * and the second check inside the lock stops two threads from each creating one.
     */
    private OperationFacade getOperationFacade() throws WebTestNotSupportedException {
        if(operationFacade == null) {
            synchronized (this) {
                if(operationFacade == null) {
                    operationFacade = new OperationFacadeFactory(deviceInterface.getDeviceIF()).create();
                }
            }
        }
        return operationFacade;
    }

    /**
     * Stops the facade only if it was ever created.
     */
    public void stopOperationFacade() {
        if(operationFacade != null){ operationFacade.stop(); }
    }

    /**
     * Asks the device interface whether the feature ID is supported.
     */
    public boolean isFeatureSupported(String featureID) {
        return deviceInterface.isFeatureSupported(featureID);
    }

    /**
     * Parses the input into a command type and transformed arguments and runs it through the
     * DeviceIF. A non-null exception in the response becomes a RuntimeException with its text;
     * otherwise the result text is returned, or null when there is none.
     */
    public final String executeAdbCommand(final String inputArgs) throws RuntimeException{
        final AndroidOnDeviceCommand command = new AndroidOnDeviceCommand(inputArgs);


        final OnDeviceCommandResponseMsg response = deviceInterface.getDeviceIF().executeAdbCommand(command.type.getInputArgValue(), command.transformedArgs);
        if (response.getOnDeviceCommandResponseNetObj().getexception() != null) {
            throw new RuntimeException(new String (response.getOnDeviceCommandResponseNetObj().getexception()));
        }
        else if (response.getOnDeviceCommandResponseNetObj().getresult() != null) {
            return new String (response.getOnDeviceCommandResponseNetObj().getresult());
        }
        return null;
    }

    /**
     * Tunnel type used by connectAdbTunnel.
     */
    public TunnelInitInfo.Type getTypeADB() {
        return TunnelInitInfo.Type.ADB;
    }


    /**
     * Starts an ADB tunnel on the DeviceIF with a null second argument.
     */
    public void connectAdbTunnel() throws NoSuchDeviceException {

         	privilegedAccess.getDeviceInterface().getDeviceIF().initTunneling(getTypeADB(), null);
    }

    /**
     * Ends the tunnel, passing false.
     */
    public void terminateAdbTunnel() throws NoSuchDeviceException {
        privilegedAccess.getDeviceInterface().getDeviceIF().terminateTunnel(false);
    }

     /**
      * Reads the device's ID capability and runs adb from the install's versioned bin folder to
      * forward local tcp:8081 to device tcp:8080, waiting for the process to end. A missing
      * capability is logged and ends the call; every other failure is logged, not thrown.
      */
     public void forwardAdb(){
        try{

            DeviceCapability capability = DeviceCapabilityUtils.retrieveCapability("ID", device);
            String deviceID="";
            if(capability !=null)
                deviceID=capability.getValue();
            else
            {
                Log.error(Device.class.getSimpleName(), "forwardAdb:No Device ID found");
                return;
            }
            String installDir = Config.getInstallDir();
            String binFolder = Config.getVersionedFolder("bin", "bin");
            String inputArgs[] = new String[5];

            inputArgs[0]=  installDir + "/" + binFolder + "/" + "adb";
            inputArgs[1]= "-s " + deviceID;
            inputArgs[2]= "forward";
            inputArgs[3]= "tcp:8081";
            inputArgs[4]= "tcp:8080";

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append( installDir).append("/").append(binFolder).append("/").append("adb");
            stringBuilder.append(" ").append(inputArgs[1]);
            stringBuilder.append(" ").append(inputArgs[2]);
            stringBuilder.append(" ").append(inputArgs[3]);
            stringBuilder.append(" ").append(inputArgs[4]);
            // Runtime.exec with one string splits it on whitespace, so "-s ID" becomes two
            // arguments here.
            Process process = Runtime.getRuntime().exec(stringBuilder.toString());
            process.waitFor();
        }
        catch(Exception e){
            Log.error(e);
        }
    }

    /**
     * Same as forwardAdb() but with caller-chosen ports; ports 9000 and 9001 give "forward
     * tcp:9000 tcp:9001".
     */
    public void forwardAdb(int f_port,int t_port){
        try{

            DeviceCapability capability = DeviceCapabilityUtils.retrieveCapability("ID", device);
            String deviceID="";
            if(capability !=null)
                deviceID=capability.getValue();
            else
            {
                Log.error(Device.class.getSimpleName(), "forwardAdb:No Device ID found");
                return;
            }
            String installDir = Config.getInstallDir();
            String binFolder = Config.getVersionedFolder("bin", "bin");
            String inputArgs[] = new String[5];

            inputArgs[0]=  installDir + "/" + binFolder + "/" + "adb";
            inputArgs[1]= "-s " + deviceID;
            inputArgs[2]= "forward";
            inputArgs[3]= "tcp:"+f_port;
            inputArgs[4]= "tcp:"+t_port;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append( installDir).append("/").append(binFolder).append("/").append("adb");
            stringBuilder.append(" ").append(inputArgs[1]);
            stringBuilder.append(" ").append(inputArgs[2]);
            stringBuilder.append(" ").append(inputArgs[3]);
            stringBuilder.append(" ").append(inputArgs[4]);
            Process process = Runtime.getRuntime().exec(stringBuilder.toString());
            process.waitFor();
        }
        catch(Exception e){
            Log.error(e);
        }
    }

    /**
     * Uses the given device ID instead of the capability lookup and forwards tcp:8081 to tcp:8080;
     * errors are only logged.
     */
    public void forwardAdb(String deviceID){
        try {
            String installDir = Config.getInstallDir();
            String binFolder = Config.getVersionedFolder("bin", "bin");
            // each argument is passed on its own so the device ID cannot add further adb arguments
            String inputArgs[] = new String[6];

            inputArgs[0] = installDir + "/" + binFolder + "/" + "adb";
            inputArgs[1] = "-s";
            inputArgs[2] = deviceID;
            inputArgs[3] = "forward";
            inputArgs[4] = "tcp:8081";
            inputArgs[5] = "tcp:8080";
            // The array form of exec takes each element as one argument, with no whitespace
            // splitting.
            Process process = Runtime.getRuntime().exec(inputArgs);
            process.waitFor();
        }
        catch(Exception e){
            Log.error(e);
        }

    }

    /**
     * Array form with caller-chosen ports.
     */
    public void forwardAdb(String deviceID,int f_port,int t_port){
        try {
            String installDir = Config.getInstallDir();
            String binFolder = Config.getVersionedFolder("bin", "bin");
            // each argument is passed on its own so the device ID cannot add further adb arguments
            String inputArgs[] = new String[6];

            inputArgs[0] = installDir + "/" + binFolder + "/" + "adb";
            inputArgs[1] = "-s";
            inputArgs[2] = deviceID;
            inputArgs[3] = "forward";
            inputArgs[4] = "tcp:"+f_port;
            inputArgs[5] = "tcp:"+t_port;

            Process process = Runtime.getRuntime().exec(inputArgs);
            process.waitFor();
        }
        catch(Exception e){
            Log.error(e);
        }

    }

    /**
     * Removes the tcp:8081 forward for the device named by its ID capability.
     */
    public void disconnectforwardAdb(){
        try{

            DeviceCapability capability = DeviceCapabilityUtils.retrieveCapability("ID", device);
            String deviceID="";
            if(capability !=null)
                deviceID=capability.getValue();
            else
            {
                Log.error(Device.class.getSimpleName(), "forwardAdb:No Device ID found");
                return;
            }
            String installDir = Config.getInstallDir();
            String binFolder = Config.getVersionedFolder("bin", "bin");
            String inputArgs[] = new String[5];

            inputArgs[0]=  installDir + "/" + binFolder + "/" + "adb";
            inputArgs[1]= "-s " + deviceID;
            // The whitespace split of exec turns this element into the two arguments forward and
            // --remove.
            inputArgs[2]= "forward --remove ";
            inputArgs[3]= "tcp:8081";

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append( installDir).append("/").append(binFolder).append("/").append("adb");
            stringBuilder.append(" ").append(inputArgs[1]);
            stringBuilder.append(" ").append(inputArgs[2]);
            stringBuilder.append(" ").append(inputArgs[3]);
            Process process = Runtime.getRuntime().exec(stringBuilder.toString());
            process.waitFor();
        }
        catch(Exception e){
            Log.error(e);
        }
    }
    /**
     * Array form of the removal, for a given device ID.
     */
    public void disconnectforwardAdb(String deviceID){
        try {
            String installDir = Config.getInstallDir();
            String binFolder = Config.getVersionedFolder("bin", "bin");
            // each argument is passed on its own so the device ID cannot add further adb arguments
            String inputArgs[] = new String[6];

            inputArgs[0] = installDir + "/" + binFolder + "/" + "adb";
            inputArgs[1] = "-s";
            inputArgs[2] = deviceID;
            inputArgs[3] = "forward";
            inputArgs[4] = "--remove";
            inputArgs[5] = "tcp:8081";

            Process process = Runtime.getRuntime().exec(inputArgs);
            process.waitFor();
        }
        catch(Exception e){
            Log.error(e);
        }
    }

    /**
     * Refreshes the device status through the web API and reads it before asking the device
     * interface to cache the given image headers; returns false without a device interface.
     */
    public boolean cacheImageData(Collection<String> imageHeaderIDs) {
        if(deviceInterface != null){
            deviceInterface.getDeviceIF().requestDeviceStatusUsingWebAPI(true);
            getDeviceStatus();
            return deviceInterface.cacheImageData(imageHeaderIDs);
        }
        return false;
    }
    
}
