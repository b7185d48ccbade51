/*
 * Builds and updates the result tree for one script run. Acting as a script callback, it pushes
 * this result onto a stack of active steps when the script starts, pushes and pops child steps as
 * steps start and finish, and at script finish unwinds the stack, copies variables and
 * transactions, and attaches the configured end-of-run captures. Each growProof overload sends a
 * new proof to the step on top of that stack, so proofs land in the innermost step running at that
 * moment. Results rebuilt from a stored test result step or from a server XML report have no
 * context, so they ignore callbacks, and they start out marked uploaded when they carry a result
 * ID. The inner interval thread records device frame indexes while the script runs and turns them
 * into image sequence proofs when it stops.
 */
package com.mc.api.script.result;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.exception.DeviceInterruptedException;
import com.mc.api.device.exception.DeviceNotLockedException;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.device.helper.VideoHelper;
import com.mc.api.project.Project;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.api.script.IScript;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.result.ScriptResultCaptureDescriptor.ScriptResultCaptureType;
import com.mc.api.script.result.ScriptResultProof.CaptureProof;
import com.mc.api.script.result.ScriptResultProof.ProofType;
import com.mc.api.testcase.ITestCase;
import com.mc.api.util.NameUtils;
import com.mc.api.util.ThreadUtils;
import com.mc.api.util.XYPosition;
import com.mc.common.Log;
import com.mc.obmodel.TestResult;
import com.mc.obmodel.TestResultStep;
import com.mc.obmodel.TestResultStepSecondaryDevice;

import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import org.w3c.dom.Element;

/**
 * Records of script results which are generated while the script is running.
 */
@SuppressWarnings("serial")
public final class ScriptResult extends ScriptResultStep implements ScriptCallback {

    /**
     * Static, so every ScriptResult in the process shares one value, and the instance getter
     * returns whatever any caller set last.
     */
    private static String signalStrength = null;
    /**
     * Static like signalStrength: one value shared by all instances, written through setQid and
     * read back through getQid.
     */
    private static String Qid = null;

    //CHECKPOINT
    private static final String CHECKPOINT_IMAGE = "Checkpoint image";

    public static void setSignalStrength (String signalStrength) {
        // Writes the shared static field, so the change shows on every instance, including results
        // that already exist.
        ScriptResult.signalStrength = signalStrength;
    }

    public String getSignalStrength() {
        return signalStrength;
    }


    public static void setQid (String qid) {
        // Writes the shared static field, so getQid on any instance returns this value from now
        // on.
        Qid = qid;
    }

    public String getQid() {
        return Qid;
    }

    /**
     * Thread that wakes up at an interval and captures images (for each locked Device) for a ScriptContext.  When interrupted, the thread takes a snapshot and quits.  This is the capture type ScriptResultCaptureDescriptor.ScriptResultCaptureType.INTERVAL_IMAGE.
     */
    private final class ImageIntervalThread extends Thread {

        /**
         * Gives the thread its device list at construction and the stopped flag that is checked
         * after each capture pass.
         */
        private final IScriptContext context;
        private final long sleepTime;
        /**
         * Read once from the context in the constructor, so devices added to the context later are
         * never polled.
         */
        private final Collection<Device> devices;
        /**
         * These frame IDs are 60 Hz tick sequences.  Do not adjust them to different refresh rates.
         */
        private final Map<Device, List<Integer>> frameIDs = new HashMap<Device, List<Integer>>();
        /**
         * Volatile flag that captureImages clears once a device is unlocked or the context has
         * stopped; the loop in run tests it after each wait.
         */
        private volatile boolean keepRunning = true;

        private ImageIntervalThread(IScriptContext context, long sleepTime) {
            this.context = context;
            this.devices = context.getDevices();
            this.sleepTime = sleepTime;
        }

        @Override
        public synchronized void run() {
            // run holds this thread object's monitor for its whole length, except while inside
            // wait. interrupt is synchronized on the same monitor, so an interrupt sent from
            // scriptFinished can only arrive during a wait and never in the middle of a capture
            // pass. One capture is taken before the first wait, so the state at the start of the
            // run is always part of the sequence.
            try {
                this.captureImages();

                while (this.keepRunning) {
                    this.wait(this.sleepTime);
                    this.captureImages();
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that the InterruptedException cleared, then takes
                // one last sample of every device before the thread ends.
                Thread.currentThread().interrupt();
                this.captureImages();
            }
            finally {
                // Runs on every exit, whether the loop ended because keepRunning went false or
                // because of the interrupt. For each device it turns the collected frame indexes
                // into server images and adds them as one image sequence proof. The call goes
                // through ScriptResult.super, so the proof is stored on the ScriptResult itself
                // and is not routed to the active step.
                for (Device device : this.frameIDs.keySet()) {
                    ScriptResult.super.growProof(device.getID(), device.getServerImages(this.frameIDs.get(device)), ProofType.IMAGE_SEQUENCE, "Image sequence for device " + device, null, new Date().getTime());
                }
            }
        }

        private synchronized void captureImages() {
            for (Device device : this.devices) {
                // Only locked devices are sampled. A device that is never locked gets no list
                // entry, so it gets no proof in run's finally block.
                if (device.isLocked()) {
                    List<Integer> deviceImageIDs = this.frameIDs.get(device);

                    if (deviceImageIDs == null) {
                        // A device's list is created when that device is first sampled and is
                        // reused on every later pass.
                        this.frameIDs.put(device, deviceImageIDs = new ArrayList<Integer>());
                    }

                    try {
                        // Records the device's current 60 Hz frame index, not an image; the images
                        // for all indexes are fetched at once when the thread ends. A failed read
                        // is logged and that one sample is skipped.
                        deviceImageIDs.add(device.getCurrentFrameIndex());
                    }
                    catch (DeviceExecutionException e) {
                        Log.error(e);
                    }
                }

                // Combined with &=, so once a pass finds any device unlocked or the context
                // stopped, the flag stays false. For example, with two devices where the second is
                // unlocked, that pass still samples the first device, and the loop then ends after
                // the pass.
                this.keepRunning &= (device.isLocked() && !this.context.isStopped());
            }
        }

        @Override
        public synchronized void interrupt() {
            // Synchronized only so that the caller waits for the monitor, which run releases
            // inside wait; this keeps interrupts out of a running capture pass.
            super.interrupt();
        }
    }

    private final int projectID;
    private final long projectVersion;
    private final String scriptPath;
    private final String testType;
    /**
     * Slot name mapped to device MCD for each device other than the primary one. Readers get a
     * copy taken while this map's lock is held.
     */
    private final Map<String, Integer> secondaryDevices = new HashMap<String, Integer>();
    /**
     * Filled only in scriptFinished from the context's entries; it stays empty until then.
     */
    private final Map<String, String> variables = new HashMap<String, String>();
    private final Collection<TransactionEvaluation> transactions = new HashSet<TransactionEvaluation>();
    private String testResultID;
    private int testScheduleID;
    private long triggerID;
    private String testcaseGuid;
    private long runID;
    /**
     * Written together with incidentLevels for the same policy path, but each map is guarded by
     * its own lock.
     */
    private final Map<String, String> incidents = new HashMap<String, String>(0);//key = monitor policy path; value = incident ID
    private final Map<String, Integer> incidentLevels = new HashMap<String, Integer>(0);//key = monitor policy path; value = incident level
    private final ScriptResultCaptureDescriptor captureDescriptor;
    /**
     * Frame index per device, recorded in scriptStarted; scriptFinished uses it as the first frame
     * for first/last image, video and audio captures.
     */
    private final Map<Device, Integer> startFrameIDs = new HashMap<Device, Integer>();
    /**
     * Null for results rebuilt from a stored step, parsed from XML or created in memory. Callbacks
     * compare their context against this field by identity, so such results ignore every callback.
     */
    private final IScriptContext context;
    /**
     * Created by scriptStarted only for INTERVAL_IMAGE capture, and interrupted and joined by
     * scriptFinished.
     */
    private ImageIntervalThread imageThread;

    /**
     * Once scriptStarted runs, this result sits at the bottom and each running step is pushed
     * above its parent; the top receives new proofs and appended child results. Every change after
     * scriptStarted is made while holding the lock on the stack itself.
     */
    private Stack<ScriptResultStep> activeSteps = new Stack<ScriptResultStep>();
    /**
     * Volatile so that a return set on the script's thread is visible to readers on other threads;
     * it is null until the script returns, unless a constructor sets it.
     */
    private volatile ScriptReturn scriptReturn;
    /**
     * True once the result is known to be stored on the server. It is set by the stored-step
     * constructor, by the XML constructor when a result ID is present, and by setTestResult.
     */
    private volatile boolean uploaded = false;

    ScriptResult(TestResultStep sourceStep) {
        // Rebuilds a result from a stored test result step, with no context, no capture and the
        // uploaded flag set. primaryDeviceMCD, returnCode and description are inherited fields, so
        // the return built at the end uses whatever values the parent constructor left in them.
        super(sourceStep);

        for (TestResultStepSecondaryDevice secondaryDevice : sourceStep.getTestResultStepSecondaryDevices()) {
            // Secondary slots that have no device are skipped and do not appear in
            // getSecondaryDevices.
            if (secondaryDevice.getDevice() != null) {
                this.secondaryDevices.put(secondaryDevice.getSlotName(), secondaryDevice.getDevice().getJumperPosition());
            }
        }

        this.context = null;
        this.projectID = sourceStep.getTestResult().getProjectID();
        this.projectVersion = sourceStep.getTestResult().getProjectVersion();
        // Each constructor uses the start timestamp as the run ID; setRunID can replace it later.
        this.runID = getStartTimestamp();
        this.scriptPath = sourceStep.getScriptPath();
        this.captureDescriptor = ScriptResultCaptureDescriptor.NO_CAPTURE;
        this.uploaded = true;
        this.testType = NameUtils.getTestType(sourceStep);

        if (sourceStep.getPrimaryDevice() != null) {
            this.primaryDeviceMCD = sourceStep.getPrimaryDevice().getJumperPosition();
        }
        else {
            // With no primary device the MCD is 0, the value getPrimaryDeviceMCD documents for
            // scripts that need no device.
            this.primaryDeviceMCD = 0;
        }

        // The return has no context and carries the inherited return code and description.
        this.scriptReturn = new ScriptReturn(null, returnCode, description);
    }

    /**
     * Create from XML which was obtained from a server's report.
     *
     * @param scriptElement The XML parent element for this Script Result.
     * @param scriptPath Path to the script on the server (used to locate the script locally).
     * @param primaryDeviceMCD Position of the primary Device to which this script result corresponds.
     */
    ScriptResult(Element scriptElement, String scriptPath, int primaryDeviceMCD) {
        super(scriptElement, scriptPath, primaryDeviceMCD);

        this.context = null;
        // The primary MCD comes from the caller, not from the device elements parsed below.
        this.primaryDeviceMCD = primaryDeviceMCD;
        this.scriptPath = scriptPath;
        this.testType = ResultParseUtils.defaultString(scriptElement.getAttribute("test_type"), " ");

        // Each device element gives a slot and an MCD; the PRIMARY slot is left out because the
        // primary MCD is passed in separately.
        for (Element child : ResultParseUtils.findChildElementsByTagName(scriptElement, "device")) {
            final String slot = child.getAttribute("slot");
            final int mcd = ResultParseUtils.parseInt(child.getAttribute("id"));

            if (slot != null && !slot.equals("PRIMARY")) {
                this.secondaryDevices.put(slot,mcd);
            }
        }

        synchronized (this.transactions) {
            for (Element child : ResultParseUtils.findChildElementsByTagName(scriptElement, "transaction")) {
                // Transaction elements for which createFromXML returns null are dropped.
                final TransactionEvaluation transaction = TransactionEvaluation.createFromXML(child);


                if (transaction != null) {
                    this.transactions.add(transaction);
                }
            }
        }

        synchronized (this.incidents) {
            // Stores one incident ID and one level per policy path, so if a policy_path repeats,
            // the values from the last element win.
            for (Element child : ResultParseUtils.findChildElementsByTagName(scriptElement, "incident")) {
                final String policyPath = child.getAttribute("policy_path");
                final String incidentID = child.getAttribute("incident_id");
                int incidentLevel = ResultParseUtils.parseInt(child.getAttribute("incident_level"));
                this.incidents.put(policyPath, incidentID);
                this.incidentLevels.put(policyPath,incidentLevel);
            }
        }


        this.projectID = ResultParseUtils.parseInt(scriptElement.getAttribute("project_id"));
        this.projectVersion = ResultParseUtils.parseLong(scriptElement.getAttribute("project_version"));
        this.runID = getStartTimestamp();
        this.testResultID = scriptElement.getAttribute("result_id");
        this.testScheduleID = ResultParseUtils.parseInt(scriptElement.getAttribute("schedule_id"));
        // The status attribute becomes the inherited return code, which the ScriptReturn built
        // below also carries.
        this.returnCode = ResultParseUtils.parseReturnCode(scriptElement.getAttribute("status"));

        this.description = ResultParseUtils.parseTextNode(scriptElement, "description");
        this.captureDescriptor = ScriptResultCaptureDescriptor.NO_CAPTURE;
        this.testcaseGuid = ResultParseUtils.parseTextNode(scriptElement, "testcase_guid");
        String errorCategory = scriptElement.getAttribute("error_category");
        String errorCode = scriptElement.getAttribute("error_code");
        // If an error category or an error code is present and non-empty, the ScriptReturn
        // constructor that carries them is used; otherwise only the return code and the
        // description are kept.
        if ((errorCategory != null && !errorCategory.isEmpty()) || (errorCode != null && !errorCode.isEmpty()))
            this.scriptReturn = new ScriptReturn(null, this.returnCode, errorCategory, errorCode, this.description);
        else
            this.scriptReturn = new ScriptReturn(null, this.returnCode, this.description);

        // A report counts as uploaded only when it has a result ID.
        this.uploaded = (this.testResultID != null);
    }

    /**
     * Create a ScriptResult in memory.
     *
     * @param scriptPath Path to the script on the server (used to locate the script locally).
     * @param projectID Project ID.
     * @param projectVersion Project version.
     * @param primaryDeviceMCD Position of the primary Device to which this script result corresponds.
     * @param secondaryDevices Secondary devices, keyed by their slot names, values are MCDs.
     */
    public ScriptResult(String scriptPath, int projectID, long projectVersion, int primaryDeviceMCD, Map<String, Integer> secondaryDevices) {
        // Built in memory with no context and NO_CAPTURE, so callbacks ignore it and no end-of-run
        // capture is taken.
        super(scriptPath, scriptPath, primaryDeviceMCD, new XYPosition(0,0), "", "", "", "", new Date().getTime());
        this.scriptPath = scriptPath;
        this.projectID = projectID;
        this.projectVersion = projectVersion;
        this.runID = this.getStartTimestamp();
        // putAll copies the caller's entries into this result's own map, so later changes to the
        // caller's map do not show here.
        this.secondaryDevices.putAll(secondaryDevices);
        this.captureDescriptor = ScriptResultCaptureDescriptor.NO_CAPTURE;
        this.context = null;
        this.testType = " ";
    }

    /**
     * Create a script result from a script context.
     *
     * @param context Script context from which to initialize the script result.
     */
    public ScriptResult(IScriptContext context) {
        // The primary device's ID becomes the primary MCD, or 0 when the context has no primary
        // device.
        super(context.getScriptClassName(), context.getScriptName(), (context.getPrimaryDevice() != null ? context.getPrimaryDevice().getID() : 0), new XYPosition(0, 0), "", "", "", "", new Date().getTime());

        this.scriptPath = context.getScriptClassName();
        // Secondary devices are stored by slot as device IDs, not as Device objects.
        this.secondaryDevices.putAll(ScriptResult.buildDeviceMap(context.getSecondaryDevices()));
        this.captureDescriptor = context.getCaptureDescriptor();
        this.context = context;
        this.runID = this.getStartTimestamp();

        IScript script = context.getScript();
        Project project = null;

        if (script != null) {
            // The test type and the project come from the script, and the GUID is read only when
            // the script is an ITestCase.
            this.testType = NameUtils.getTestType(script);
            project = script.getProject();

            if (script instanceof ITestCase) {
                this.testcaseGuid = ((ITestCase)script).getGuid();
            }
        }
        else {
            // With no script, the API test type is used, the GUID stays null and the project ID
            // below falls back to 0.
            this.testType = NameUtils.getAPITestType();
            Log.debug1(getClass(), "ScriptResult", "WARNING: The script is null for the context of :"+context.getScriptName());
        }

        if (project != null) {
            this.projectID = project.getID();
        }
        else {
            this.projectID = 0;
        }

        // A version of 0 or less is replaced by Long.MAX_VALUE. For example, a context version of
        // 0 records Long.MAX_VALUE, while 7 is kept as 7.
        if (context.getProjectVersion() > 0) {
            this.projectVersion = context.getProjectVersion();
        }
        else {
            this.projectVersion = Long.MAX_VALUE;
        }
    }

    private static Map<String, Integer> buildDeviceMap(Map<String, Device> devices) {
        // Maps each slot name to the ID of its device; an empty input map gives an empty result.
        Map<String, Integer> deviceMap = new HashMap<String, Integer>();

        for (Entry<String, Device> entry : devices.entrySet()) {
            deviceMap.put(entry.getKey(), entry.getValue().getID());
        }

        return deviceMap;
    }

    public final boolean isUploaded(){
        return this.uploaded;
    }

    /**
     * @return The first proof associated with this result
     */
    public final ScriptResultProof getProof() {
        // Returns the first proof in the proof collection's iteration order, or null when there
        // are none; the loop returns on its first pass.
        synchronized (proofs) {
            for (ScriptResultProof firstProof : proofs) {
                return firstProof;
            }

            return null;
        }
    }

    /**
     * @return A list of secondary devices used by this script, keyed by the slot name with the MCD being the value.
     */
    public Map<String, Integer> getSecondaryDevices() {
        synchronized (this.secondaryDevices) {
            // Returns a copy, so callers can change it without affecting this result or needing
            // the lock.
            return new HashMap<String, Integer>(this.secondaryDevices);
        }
    }

    /**
     * @return The return of the script. May be null if the script has not returned.
     */
    public final ScriptReturn getReturn() {
        return this.scriptReturn;
    }

    /**
     * Set the return value of the script and other attributes associated with it.
     */
    public final void setReturn(ScriptReturn scriptReturn) {
        // Marks the result modified, then copies the return's code and message into the step's own
        // status and description, so readers at step level see the same values.
        markModified();
        this.scriptReturn = scriptReturn;
        this.setScriptReturnCode(scriptReturn.getReturnCode());
        this.setDescription(scriptReturn.getMessage());
    }

    /**
     * Get the ID of the project against which this Script Result was verified.
     *
     * @return Project ID.
     */
    public final int getProjectID() {
        return projectID;
    }

    public long getProjectVersion() {
        return this.projectVersion;
    }

    /**
     * Get the path to the script which this result tracks.
     *
     * @return Script path.
     */
    @Override
    public final String getScriptPath() {
        return scriptPath;
    }

    /**
     * Get the return value of the script.
     *
     * @return The return code of the script's return.
     */
    @Override
    public final ScriptReturnCode getScriptReturnCode() {
        // Reads the volatile field once into a local so that the null check and the call use the
        // same object. When no return is set, it falls back to the inherited return code.
        final ScriptReturn currentReturn = this.scriptReturn;
        return (currentReturn != null ? currentReturn.getReturnCode() : this.returnCode);
    }

    /**
     * Get the position of the primary Device device which was used by the script which this result represents.
     *
     * @return Position of the primary Device; 0 is possible if the script does not require a Device.
     */
    @Override
    public int getPrimaryDeviceMCD() {
        return primaryDeviceMCD;
    }

    /**
     * Get a descriptor which directs the Script Result how to capture information at the end of the script.
     *
     * @return A Script Result Capture Descriptor.
     */
    public ScriptResultCaptureDescriptor getCaptureDescriptor() {
        return captureDescriptor;
    }

    /**
     * Get the result ID associated with this results.
     *
     * @return Test Result ID, otherwise null.
     */
    public String getTestResultID() {
        return testResultID;
    }

    /**
     * Get the ID of the test schedule ID associated with this result.
     *
     * @return Test Schedule ID, otherwise 0.
     */
    public int getTestScheduleID() {
        return testScheduleID;
    }

    /**
     * Set the schedule ID corresponding to this result.
     *
     * @param scheduleID A schedule ID.
     */
    public void setTestScheduleID(int scheduleID) {
        this.testScheduleID = scheduleID;
    }

    /**
     * Get the schedule trigger ID associated with this result.
     *
     * @return Trigger ID, otherwise 0.
     */
    public long getScheduleTriggerID() {
        return triggerID;
    }

    /**
     * Set the trigger id associated with the script result
     * @param triggerID Trigger associated with the script result.
     */
    public void setScheduleTriggerID(long triggerID) {
        this.triggerID = triggerID;
    }

    /**
     * Get the run ID assigned to this result.
     *
     * @return Run ID.
     */
    public long getRunID() {
        return runID;
    }

    /**
     * Set the run ID associated with this result.
     *
     * @param runID Run ID.
     */
    public void setRunID(long runID) {
        this.runID = runID;
    }

    /**
     * Get the incident ID associated with a specific policy.
     *
     * @param policyPath Path of the monitor policy.
     * @return Incident ID, or otherwise null
     */
    public String getMonitorIncidentID(String policyPath) {
        synchronized (this.incidents) {
            // A policy path that is not present gives null.
            if (this.incidents.containsKey(policyPath)) {
                return this.incidents.get(policyPath);
            }
            else {
                return null;
            }
        }
    }

    public int getMonitorIncidentLevel(String policyPath) {
        synchronized (this.incidentLevels) {
            // A policy path that is not present gives level 0, because the method returns an int
            // and cannot return null.
            if(this.incidentLevels.containsKey(policyPath)) {
                return this.incidentLevels.get(policyPath);
            } else{
                return 0;
            }
        }
    }

    /**
     * Get a map of monitor policy IDs. Map is keyed by the policy setting paths to the IDs.
     *
     * @return A map of policy paths to monitor IDs.
     */
    public Map<String, String> getMonitorIncidentIDs(){
        synchronized (this.incidents) {
            // Returns a copy taken under the lock, so callers may iterate it while incidents are
            // still being added.
            return new HashMap<String, String>(this.incidents);
        }
    }

    public Map<String, Integer> getMonitorIncidentLevels(){
        synchronized (this.incidentLevels) {
            return new HashMap<String, Integer>(this.incidentLevels);
        }
    }

    /**
     * Set the incident ID associated with a specific policy.
     *
     * @param policyPath Path of the monitor policy.
     * @param id Incident ID.
     * @param level Incident severity level
     */
    public void setMonitorIncidentID(String policyPath, String id, int level) {
        synchronized (this.incidents) {
            // The two maps are locked one after the other, so a reader may briefly see the new ID
            // together with the old level.
            this.incidents.put(policyPath, id);
        }
        synchronized (this.incidentLevels) {
            this.incidentLevels.put(policyPath, level);
        }
    }

    /**
     * @return a map of variable names and values associated with the Script Result at return.
     */
    public Map<String, String> getVariablesAtFinish() {
        // Empty until scriptFinished copies the context's variables into it.
        synchronized (this.variables) {
            return new HashMap<String, String>(this.variables);
        }
    }

    public String getTestcaseGuid() {
        return this.testcaseGuid;
    }

    public void setTestcaseGuid(String guid) {
        this.testcaseGuid = guid;
    }

    public Collection<TransactionEvaluation> getTransactionsEvaluated() {
        synchronized (this.transactions) {
            return new HashSet<TransactionEvaluation>(this.transactions);
        }
    }

    /**
     * Replace any contents of the script result with the contents of a given script result.
     *
     * @param result Result to copy from.
     */
    public void fromResult(ScriptResult result) {
        // A null source leaves this result unchanged. Only the return, the child steps and the
        // proofs are replaced; IDs, devices, variables, transactions and incidents keep their
        // current values.
        if (result != null) {
            this.markModified();
            this.scriptReturn = result.scriptReturn;

            this.childSteps.clear();
            this.childSteps.addAll(result.getChildSteps());

            this.proofs.clear();
            this.proofs.addAll(result.getProofs());
        }
    }

    @Override
    public final String toString() {
        // Shows "Unknown" until a return is set.
        return this.scriptPath + ": " + (this.scriptReturn != null ? this.scriptReturn.toString() : "Unknown");
    }

    @Override
    public void scriptStarted(IScriptContext context) {
        // Callbacks for any other context are ignored through an identity comparison, so a result
        // without a context reacts to none of them.
        if (this.context == context) {
            markModified();
            // This result becomes the bottom of the active step stack; later steps are pushed
            // above it and scriptFinished unwinds back down to it.
            this.activeSteps.push(this);

            // Get the starting frame IDs so we can capture audio and video later
            for (Device device : context.getDevices()) {
                try {
                    // Recorded before any capture starts, so scriptFinished has the first frame
                    // for first/last image, video and audio captures.
                    this.startFrameIDs.put(device, device.getCurrentFrameIndex());

                    // The thread is started at most once, on the first device whose frame index
                    // could be read without error.
                    if ((this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.INTERVAL_IMAGE) && (this.imageThread == null)) {
                        this.imageThread = new ImageIntervalThread(context, this.captureDescriptor.getCaptureTime());
                        this.imageThread.start();
                    }
                }
                catch (DeviceInterruptedException e) {
                    // Restores the interrupt flag and moves on to the next device; that device
                    // gets no start frame.
                    Thread.currentThread().interrupt();
                }
                catch (DeviceExecutionException e) {
                    Log.error(e);
                }
            }
        }
    }

    @Override
    public void scriptFinished(IScriptContext context) {
        if (this.context == context) {
            // Steps still open above this result are discarded with an error log, which leaves
            // this result on top. If this result is not on the stack, the loop empties the stack
            // completely.
            synchronized (this.activeSteps) {
                markModified();
                if (this.activeSteps.isEmpty()) {
                    Log.error(this.getClass(), "Active step stack empty at script finish!"+this.getDescription());
                }
                while (!this.activeSteps.isEmpty() && this.activeSteps.peek() != this) {
                    ScriptResultStep command = this.activeSteps.pop();
                    Log.error(this.getClass(), "Throw out steps: " + command);
                }
            }

            synchronized (this.variables) {
                // The context is itself the map of variables, so its entries at finish are copied
                // in.
                this.variables.putAll(context);
            }

            synchronized (this.transactions) {
                this.transactions.addAll(context.getTransactions());
            }

            // For interval capture, the interrupt makes the thread take a last sample and add its
            // image sequence proofs, and join waits so those proofs exist before this method
            // returns. All other capture types are handled per device in the branch below.
            if (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.INTERVAL_IMAGE && this.imageThread != null) {
                this.imageThread.interrupt();

                try {
                    this.imageThread.join();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.error(e);
                }
            }
            else {
                for (Device device : context.getDevices()) {
                    try {
                        if (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.FIRST_LAST_IMAGE) {
                            // A two-frame sequence made of the frame index recorded at script
                            // start and the current frame index.
                            List<Integer> frameIDs = new ArrayList<Integer>();
                            frameIDs.add(this.startFrameIDs.get(device));
                            frameIDs.add(device.getCurrentFrameIndex());

                            List<String> captures = device.getServerImages(frameIDs);
                            super.growProof(device.getID(), captures, ProofType.IMAGE_SEQUENCE, "First and last images for device " + device, null, new Date().getTime());

                            continue;
                        }
                        else if (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.LAST_IMAGE) {
                            // LAST_IMAGE takes a new capture now instead of using a recorded frame
                            // index.
                            String captureID = device.captureServerImage();
                            super.growProof(device.getID(), captureID, ProofType.IMAGE, "Last image for device " + device, null, new Date().getTime());

                            continue;
                        }
                        else if (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.SCROLLING_IMAGE) {
                            // Copied into a new list and stored as a scrolling proof, with
                            // isScrolling set to true.
                            List<RenderedImage> images = new ArrayList<RenderedImage>(device.getScrollingImages());
                            super.growProof(device.getID(), images, "Scrolling image for device " + device, null, new Date().getTime(), true);

                            continue;
                        }
                        else if ((this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.VIDEO) || (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.AUDIO)) {
                            /**
                             * These frame IDs are 60 Hz tick sequences.  Do not adjust them to different refresh rates.
                             */
                            int startFrameID = this.startFrameIDs.get(device);
                            int endFrameID = device.getCurrentFrameIndex();
                            int frameRate = this.captureDescriptor.getFrameRate();
                            // Capture time is in milliseconds, as the conversion below multiplies
                            // by 60 ticks per second and divides by 1000.
                            long captureTime = this.captureDescriptor.getCaptureTime();
                            ProofType proofType = null;

                            if (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.VIDEO) {
                                proofType = ProofType.VIDEO;
                            }
                            else if (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.AUDIO) {
                                proofType = ProofType.AUDIO;
                            }

                            // Trims the clip to the last captureTime milliseconds when the run is
                            // longer. For example, captureTime 5000 is 300 ticks, so start 100 and
                            // end 1000 give a new start of 700; with end 350 the trimmed start
                            // would be 50, which is not after 100, so the whole run is kept. A
                            // captureTime of 0 or less always keeps the whole run.
                            if (captureTime > 0 && ((endFrameID - (captureTime * 60L / 1000L)) > startFrameID)) {
                                /**
                                 * Convert the capture time to 60 Hz ticks and adjust the start frame ID to account for it.
                                 */
                                startFrameID = endFrameID - (int)(captureTime * 60L / 1000L);
                            }

                            String referenceID = null;
                            String description = "";

                            if (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.VIDEO) {
                                // A frame rate of 0 or less defaults to 2 frames per second for
                                // the video helper.
                                if (frameRate <= 0) {
                                    frameRate = 2;
                                }

                                VideoHelper helper = new VideoHelper(frameRate, this.captureDescriptor.getVideoFormat());
                                // The video is not awaited for upload here, so scriptFinished does
                                // not block on it.
                                helper.setWaitForUpload(false);
                                helper.setIncludeAudio(this.captureDescriptor.getIncludeAudio());

                                referenceID = device.captureVideo(startFrameID, endFrameID, helper);
                                description = "Video for device " + device;
                            }
                            else if (this.captureDescriptor.getCaptureType() == ScriptResultCaptureType.AUDIO) {
                                referenceID = device.captureAudio(startFrameID, endFrameID);
                                description = "Audio for device " + device;
                            }

                            // Stored through the parent class directly, so the proof goes on this
                            // result and not on an active step.
                            super.growProof(device.getID(), referenceID, proofType, description, null, new Date().getTime());

                            continue;
                        }
                    }
                    catch (DeviceExecutionException e) {
                        // A device error is logged and the loop still handles the remaining
                        // devices.
                        Log.error(e);
                    }
                }
            }
        }
    }

    @Override
    public void stepStarted(IScriptContext context, final ScriptStepDescriptor step) {
        if (this.context == context) {
            final ScriptResultStep lastStep = this.getLastStep();
            // Used only for the delay printed in the debug log below; with no previous step it is
            // the current time, which gives a delay near zero.
            final long lastStepFinishTime = (lastStep != null ? lastStep.getDuration() + lastStep.getStartTimestamp() : System.currentTimeMillis());

            synchronized (this.activeSteps) {
                this.markModified();
                // Expects scriptStarted to have pushed this result already, since peek on an empty
                // Stack throws EmptyStackException. When the top already is this step instance,
                // nothing is pushed, so a repeated start of the running step is ignored.
                if (!this.activeSteps.peek().matchesInstance(step)) {
                    ScriptResultStep thisStep;

                    // The most recent step is reused when it is the same instance, so a restarted
                    // step continues in the same record; any other step is created as a child of
                    // the current top.
                    if (lastStep == null || !lastStep.matchesInstance(step)) {
                        thisStep = this.createScriptResultStep(this.activeSteps.peek(), step);
                    }
                    else {
                        thisStep = lastStep;
                    }

                    this.activeSteps.push(thisStep);
                    Log.debug1(this.getClass(),"Time","New Step ["+thisStep.getStepPath()+"] Delay - "+(thisStep.getStartTimestamp()-lastStepFinishTime));
                }
            }
        }
    }

    @Override
    public void stepFinished(IScriptContext context, final ScriptStepDescriptor step, ScriptReturnCode status) {
        // Start time for the completion time written to the info log at the end.
        long time = System.currentTimeMillis();
        if (this.context == context) {
            Log.debug3(getClass(), "Step", "Finalizing step:" + step + " status:" + status);
            // Looked up before the lock is taken, so a finished step that is no longer on the
            // stack can still be found among the recorded children.
            final ScriptResultStep childStep = this.findChildStepRecurse(step);

            synchronized (this.activeSteps) {
                this.markModified();

                boolean stepActive = false;

                for (ScriptResultStep compareStep : this.activeSteps) {
                    if (compareStep.matchesInstance(step)) {
                        stepActive = true;
                        break;
                    }
                }

                // A step that finishes without being on the stack is pushed back so that the code
                // below can close it like any other step.
                if (!stepActive && childStep != null) {
                    this.activeSteps.push(childStep);
                }

                if (this.activeSteps.isEmpty()) {
                    Log.error("ScriptResult::stepFinished", "Unexpected empty list of steps; results may be incomplete");
                }
                else if (this.activeSteps.peek().matchesInstance(step)) {
                    // Update the step status and remove it from the stack
                    final ScriptResultStep thisStep = this.activeSteps.pop();
                    thisStep.setScriptReturnCode(status);
                    // Measured from the step's start timestamp to now.
                    long duration = new Date().getTime() - thisStep.getStartTimestamp();
                    Log.debug3(this.getClass(), "ScriptResult Duration","ScriptResult duration for step "+thisStep.getStepPath()+" ["+System.identityHashCode(thisStep)+"] was updated as " +duration+" ("+duration+" - "+thisStep.getDuration()+" = "+(duration-thisStep.getDuration())+")");
                    // Example: start 1000 and now 1500 give 500. If 700 was already set, 700 is
                    // kept; if 300 was set, 500 replaces it.
                    if(thisStep.getDuration() == 0){
                        //Only set duration if it wasn't already set
                        thisStep.setDuration(duration);
                    }
                    else{
                        //If duration is set, use the greater of the measured and the already set duration.
                        thisStep.setDuration(Math.max(duration, thisStep.getDuration()));
                    }

                    //CHECKPOINT
                    if (step != null) {
                        // Nested script results never get a checkpoint image; only plain steps
                        // marked as checkpoints do, and only when the context has checkpoints
                        // turned on.
                        boolean scriptCall = thisStep instanceof ScriptResult;
                        if (!scriptCall && step.isCheckpoint() && context != null && context.areStepsCheckPoint()){
                            try {
                                // The device comes from the step descriptor's MCD; an unknown MCD
                                // raises NoSuchDeviceException, which is logged below.
                                final Device device = Device.get(step.getDeviceMCD());
                                List<String> captureIDs = new LinkedList<String>();
                                List<ScriptResultProof> proofs = thisStep.getProofs();

                                // Keep only the first capture of earlier checkpoint proofs, flush the rest and remove those proofs.
                                for (ScriptResultProof proof : proofs) {
                                    // Merges earlier checkpoint proofs: the first capture of the
                                    // first such proof is kept, that proof's later captures are
                                    // flushed on the device, and the proof is removed. For
                                    // example, one earlier proof with captures a, b and c keeps a,
                                    // flushes b and c, and removes the proof.
                                    if (proof instanceof CaptureProof && proof.getDescription().equals(CHECKPOINT_IMAGE)) {
                                        CaptureProof capture = (CaptureProof)proof;
                                        String[] captures = capture.getCaptureIDs();

                                        if (captures.length > 0) {
                                            if (captureIDs.isEmpty()) {
                                                captureIDs.add(captures[0]);
                                            }
                                        }

                                        if (captures.length > 1) {
                                            captures = Arrays.copyOfRange(captures, 1, captures.length);
                                            device.flushCaptures(captures);
                                        }
                                        thisStep.removeProof(proof, false);
                                    }
                                }

                                Integer finalFrameID = null;
                                try {
                                    // If the read fails, there is no final frame, and the sequence
                                    // below holds only the earlier image.
                                    finalFrameID = device.getCurrentFrameIndex();
                                } catch (DeviceExecutionException e) {
                                    Log.error(e);
                                }

                                List<Integer> frameIDs = new ArrayList<Integer>();
                                //if there was not a previous checkpoint, then get the initial step image
                                if (captureIDs.isEmpty()) {
                                    Integer initialFrameID = thisStep.getInitialImage(device.getID());
                                    if (initialFrameID != null)
                                        frameIDs.add(initialFrameID);
                                }
                                //add the final frame
                                if (finalFrameID != null)
                                    frameIDs.add(finalFrameID);
                                captureIDs.addAll(device.getServerImages(frameIDs));
                                // Added to this step directly, with the descriptor's stack trace,
                                // not routed through the active stack.
                                thisStep.growProof(device.getID(), captureIDs, ProofType.IMAGE_SEQUENCE, CHECKPOINT_IMAGE, step.getStackTrace(), new Date().getTime());
                                //Clear the initial frame ID now that it's been added as a proof.
                                thisStep.clearInitialImage(device.getID());
                            } catch (NoSuchDeviceException e) {
                                //Cannot find this device; log the error.
                                Log.error(e);
                            } catch (DeviceNotLockedException ex) {
                                // Logged like the missing-device case, so the step is closed
                                // without a checkpoint image.
                                Log.error(ex);
                            }
                        }
                    }
                    else {
                        final ScriptResultStep activeStep = this.activeSteps.peek();
                        final String activeStepStr = (activeStep == null ? "Unknown" : activeStep.toString());
                        final String stepStr = (step == null ? "Unknown" : step.toString());

                        Log.error("ScriptResult::stepFinished", "Unrecognized step: expected " + activeStepStr + "; got " + stepStr);
                    }
                }
            }
        }
        time = System.currentTimeMillis() - time;
        Log.info(this.getClass(),"Complete step:" + step + " status:" + status + " finilized in:" + time + " msec.");
    }

    @SuppressWarnings("unchecked")
    @Override
    public ScriptResultProof growProof(int deviceMCD, RenderedImage image, String description, StackTraceElement[] stackTrace, long timestamp) {
        // All overloads route the same way while holding the stack lock: the stack trace is passed
        // through the context, then the proof goes to the top step if a step other than this
        // result is active, and otherwise the parent class stores it on this result.
        synchronized (this.activeSteps) {
            this.markModified();
            stackTrace = processStackTrace(stackTrace);
            if (!this.activeSteps.isEmpty() && this.activeSteps.peek() != this) {
                return this.activeSteps.peek().growProof(deviceMCD, image, description, stackTrace, timestamp);
            }
            else {
                return super.growProof(deviceMCD, image, description, stackTrace, timestamp);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ScriptResultProof growProof(int deviceMCD, List<? extends RenderedImage> images, String description, StackTraceElement[] stackTrace, long timestamp) {
        // Same as the scrolling overload with isScrolling set to false.
        return growProof(deviceMCD, images, description, stackTrace, timestamp, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ScriptResultProof growProof(int deviceMCD, List<? extends RenderedImage> images, String description, StackTraceElement[] stackTrace, long timestamp, boolean isScrolling) {
        // Routes like the single-image overload, and passes isScrolling on to the step that stores
        // the proof.
        synchronized (this.activeSteps) {
            this.markModified();
            stackTrace = processStackTrace(stackTrace);
            if (!this.activeSteps.isEmpty() && this.activeSteps.peek() != this) {
                return this.activeSteps.peek().growProof(deviceMCD, images, description, stackTrace, timestamp, isScrolling);
            }
            else {
                return super.growProof(deviceMCD, images, description, stackTrace, timestamp, isScrolling);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ScriptResultProof growProof(int deviceMCD, String text, String description, StackTraceElement[] stackTrace, long timestamp) {
        // Text proofs follow the same routing to the innermost active step or to this result.
        synchronized (this.activeSteps) {
            this.markModified();
            stackTrace = processStackTrace(stackTrace);
            if (!this.activeSteps.isEmpty() && this.activeSteps.peek() != this) {
                return this.activeSteps.peek().growProof(deviceMCD, text, description, stackTrace, timestamp);
            }
            else {
                return super.growProof(deviceMCD, text, description, stackTrace, timestamp);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ScriptResultProof growProof(int deviceMCD, String key, String value, String description, StackTraceElement[] stackTrace, long timestamp) {
        // Key and value proofs follow the same routing to the innermost active step or to this
        // result.
        synchronized (this.activeSteps) {
            this.markModified();
            stackTrace = processStackTrace(stackTrace);
            if (!this.activeSteps.isEmpty() && this.activeSteps.peek() != this) {
                return this.activeSteps.peek().growProof(deviceMCD, key, value, description, stackTrace, timestamp);
            }
            else {
                return super.growProof(deviceMCD, key, value, description, stackTrace, timestamp);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ScriptResultProof growProof(int deviceMCD, String captureID, ProofType proofType, String description, StackTraceElement[] stackTrace, long timestamp) {
        // A single capture ID follows the same routing; scriptFinished calls the parent class
        // directly instead, so its end-of-run proofs skip this routing.
        synchronized (this.activeSteps) {
            this.markModified();
            stackTrace = processStackTrace(stackTrace);
            if (!this.activeSteps.isEmpty() && this.activeSteps.peek() != this) {
                return this.activeSteps.peek().growProof(deviceMCD, captureID, proofType, description, stackTrace, timestamp);
            }
            else {
                return super.growProof(deviceMCD, captureID, proofType, description, stackTrace, timestamp);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ScriptResultProof growProof(int deviceMCD, List<String> captureIDs, ProofType proofType, String description, StackTraceElement[] stackTrace, long timestamp) {
        // A list of capture IDs follows the same routing; the interval thread and scriptFinished
        // call the parent class directly instead.
        synchronized (this.activeSteps) {
            this.markModified();
            stackTrace = processStackTrace(stackTrace);
            if (!this.activeSteps.isEmpty() && this.activeSteps.peek() != this) {
                return this.activeSteps.peek().growProof(deviceMCD, captureIDs, proofType, description, stackTrace, timestamp);
            }
            else {
                return super.growProof(deviceMCD, captureIDs, proofType, description, stackTrace, timestamp);
            }
        }
    }

    /**
     * You can override StepPath by appending using appendChildResult(scriptResult, "stepPath")
     */
    @SuppressWarnings("unchecked")
    @Override
    public ScriptResult appendChildResult(ScriptResult scriptResult) {
        synchronized (this.activeSteps) {
            this.markModified();
            // When a step is active, the child result takes that step's place: it copies the
            // step's path, timing and texts, is swapped in through replaceChildStep, and becomes
            // the top of the stack, so later proofs and steps go into it.
            if (!this.activeSteps.isEmpty() && this.activeSteps.peek() != this) {
                final ScriptResultStep activeStep = this.activeSteps.pop();
                scriptResult.fromStep(activeStep);
                this.replaceChildStep(activeStep, scriptResult);
                this.activeSteps.push(scriptResult);
                return scriptResult;
            }
            else {
                // With no active step, the step path is named from a descriptor built on the
                // current stack trace and the primary device, and then the parent class appends
                // the result.
                final ScriptStepDescriptor step = new ScriptStepDescriptor(context, ThreadUtils.getCurrentStackTrace(), context.getPrimaryDevice());
                scriptResult.setStepPath(step.getName());
                return super.appendChildResult(scriptResult);
            }
        }
    }

    public ScriptResult appendChildResult(ScriptResult scriptResult, String stepPath) {
        ScriptResult result = this.appendChildResult(scriptResult);
        // Sets the given path after the append, so it overrides the path set by either branch of
        // the one-argument version.
        scriptResult.setStepPath(stepPath);
        return result;
    }

    public final ScriptResultStep getActiveStep(){
        ScriptResultStep activeStep = null;

        synchronized (activeSteps){
            // Returns null both when no step is running and when only this result is on the stack.
            if(!activeSteps.isEmpty() && activeSteps.peek() != this){
                activeStep = activeSteps.peek();
            }
        }

        return activeStep;
    }

    @Override
    ScriptResultStep getLastStep() {
        // Hides this result so it never counts as its own last step; stepStarted then treats the
        // null as having no previous step.
        ScriptResultStep lastStep = super.getLastStep();
        return (lastStep != this ? lastStep : null);
    }

    private void fromStep(ScriptResultStep step) {
        // Copies the replaced step's path, timing, position and texts onto this result.
        this.setStepPath(step.getStepPath());
        this.setStartTimestamp(step.getStartTimestamp());
        this.setPosition(step.getPosition());
        this.setDescription(step.getDescription());
        this.setInstructions(step.getInstructions());
        this.setNote(step.getNote());
        this.setTestStepType(step.getTestStepType());

        // Moves each device's initial frame from the replaced step to this result and clears it on
        // the step, so a later checkpoint finds it here. The devices come from this result's
        // context.
        for (Device device : this.context.getDevices()) {
            Integer initialFrameID = step.getInitialImage(device.getID());
            if (initialFrameID != null)
                this.setInitialImage(device.getID(), initialFrameID);
            step.clearInitialImage(device.getID());
        }
    }

    private ScriptResultStep createScriptResultStep(ScriptResultStep parentStep, ScriptStepDescriptor step) {
        // The script path comes from the step's own context when it has one, otherwise from this
        // result.
        final String scriptPath = (step.getContext() != null ? step.getContext().getScriptClassName() : this.getScriptPath());
        // The new step is attached under the given parent, normally the current top of the active
        // stack.
        ScriptResultStep newStep = parentStep.growChildStep(scriptPath, step);

        newStep.setPosition(step.getPosition());
        newStep.setDescription(step.getDescription());
        newStep.setInstructions(step.getInstructions());
        newStep.setNote(step.getNote());
        newStep.setStartTimestamp(step.getTimestamp());
        newStep.setToggleTransactionStepPath(step.getToggleTransactionStepPath());

        // CHECKPOINT
        if (step.isCheckpoint() && this.context != null && this.context.areStepsCheckPoint() ) {
            try {
                final Device device = Device.get(newStep.getPrimaryDeviceMCD());
                try {
                    newStep.setInitialImage(device.getID(), device.getCurrentFrameIndex());
                } catch (DeviceExecutionException e) {
                    Log.error(e);
                }
            } catch (NoSuchDeviceException e) {
                Log.error(e);
            }
        }

        newStep.setStepDescriptor(step);

        return newStep;
    }

    private StackTraceElement[] processStackTrace(StackTraceElement[] stackTrace) {
        // Passes the trace to the context given at construction.
        return this.context.processStackTrace(stackTrace);
    }

    void setTestSchedule(int testScheduleID) {
        this.testScheduleID = testScheduleID;
    }

    void setTestResult(TestResult testResult) {
        // Waits on the test result with the argument 30 before reading its ID. An interrupt
        // restores the flag, other errors are logged, and the ID is read in every case.
        if (testResult != null) {
            try {
                testResult.waitAvailable(30);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            catch (Exception e) {
                Log.error(e);
            }
        }

        // A null test result clears the ID, yet the result is still marked uploaded below.
        this.testResultID = (testResult != null ? testResult.getID() : null);
        this.setUploaded(true);
    }

    /**
     * Changes the status of the upload.
     *
     * @param uploaded Whether or not the result was uploaded.
     */
    void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * Get the type of test that was executed for the script result.
     *
     * @return Test type.
     */
    public String getTestType() {
        // Returns an empty string in place of null.
        return (this.testType != null ? this.testType : "");
    }

    /**
     *
     * @return The latest image proof associated with this script result
     */
   public ScriptResultProof getLastImageProof(){
        // The search starts at the top-level child steps, so proofs stored directly on this result
        // are not checked.
        return getLastImageProof(this.getChildSteps());
   }

    /**
     * Recursively searches the given steps, starting from the last one, for an image proof.
     *
     * @param scriptResultSteps The list of step to be checked for image proofs.
     * @return Script result proof containing either a image,image sequence, scrolling image sequence, or null if not found
     */
    private ScriptResultProof getLastImageProof(List<ScriptResultStep> scriptResultSteps) {
        ScriptResultProof lastProof = null;
        if(scriptResultSteps != null) {
            // Walks the steps from last to first. Within one step the proofs are checked in list
            // order, so the first image-type proof of the latest step that has one wins. A step's
            // own proofs are checked before its children, and its children before any earlier
            // sibling. For example, with steps A and B, where B has no image proof but B's child C
            // has one, C's proof is returned without looking at A.
            for (int i = scriptResultSteps.size() - 1; i >= 0; i--) {
                ScriptResultStep resultStep = scriptResultSteps.get(i);
                List<ScriptResultProof> resultProofs = resultStep.getProofs();
                for (ScriptResultProof proof : resultProofs) {
                    ProofType proofType = proof.getProofType();
                    if (proofType != null &&
                            (proofType.equals(ProofType.IMAGE)
                                    || proofType.equals(ProofType.IMAGE_SEQUENCE)
                                    || proofType.equals(ProofType.SCROLLING_IMAGE_SEQUENCE))) {
                        return proof;
                    }
                }
                lastProof = getLastImageProof(resultStep.getChildSteps());
                if(lastProof != null) {
                    Log.info("Last proof" + lastProof);
                    return lastProof;
                }
            }
        }
        return null;
    }
}
