package com.mc.api.script;

import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.callback.ScriptInterruptedCallback;
import com.mc.api.script.callback.ScriptResultProcessor;
import com.mc.api.script.exception.AsynchronousUserException;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCallback;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.state.State;
import com.mc.api.state.StateListener;

import java.awt.Point;
import java.util.Collection;
import java.util.Map;

/**
 * Execution state of a running script. It is itself a String-to-String map, so the plain Map get
 * and put work alongside the project-scoped put and get overloads declared here. Through
 * IScriptControl it also carries run control: pause, step, resume, restart and stop. Several
 * getters document null as a normal answer: the script, its name, class name and result when
 * nothing is running; the capture descriptor when the run captures no data; the dataset and its
 * name when the script does not come from a dataset; and the run-from point when the run starts at
 * the beginning. Only one result processor is held at a time, and passing null disables
 * processing. Stack-trace processing may return the same array it was given. State listeners are
 * added per device and may throw AsynchronousUserException or InterruptedException, while removal
 * declares no checked exceptions. The stop() redeclared here limits the stop signal to a context
 * that has not been stopped yet.
 */
public interface IScriptContext extends Map<String,String>, IScriptControl
{
    /**
     * Gets the currently executing script.
     * 
     * @return The script being executed under this context, or null if there is none.
     */
    IScript getScript();
    
    /**
     * Gets the name of the currently executing script.
     * 
     * @return The name of the script under this context, or null if there is none.
     */
    String getScriptName();
    
    /**
     * Gets the class name of the currently executing script.
     * 
     * @return The class name of the script under this context, or null if there is none.
     */
    String getScriptClassName();
    
    /**
     * Gets the script result object.
     * 
     * @return The result of the currently running script, or null if none is running/configured.
     */
    ScriptResult getScriptResult();
    
    /**
     * Sets a value within the map for storage and retrieval during the execution of a test.
     * 
     * @param project
     *            The project the value belongs to.
     * @param key
     *            The key to assign the entry to.
     * @param value
     *            The entry's new value.
     */
    void put(Project project, String key, String value);
    
    /**
     * Gets a value from the map.
     * 
     * @param project
     *            The project to fetch the value from.
     * @param key
     *            The key to fetch the entry from.
     * @return The entry's value.
     */
    String get(Project project, String key);
    
    /**
     * Gets the primary device to be used inside of this script.
     * 
     * @return The primary device instance.
     */
    Device getPrimaryDevice();
    
    /**
     * Gets a map of the different secondary devices to be used inside of this script. The key of the map is the names of the device slots defined within the script. The value is the device assigned to that slot.
     * 
     * @return A map of secondary devices used within the script.
     */
    Map<String, Device> getSecondaryDevices();
    
    /**
     * Gets a collection of all devices assigned by this context, regardless whether primary or secondary.
     * @return The collection of all device instances.
     */
    Collection<Device> getDevices();
    
    /**
     * Gets the value of the transactions executed so far during the execution of the script.
     * 
     * @return The executed transactions.
     */
    Collection<TransactionEvaluation> getTransactions();
    
    /**
     * Gets the descriptor required for capturing data. This will return null, if this run is not setup to capture any data.
     * 
     * @return The descriptor object or null.
     */
    ScriptResultCaptureDescriptor getCaptureDescriptor();
    
    /**
     * Gets the current dataset object, used for variable value substitution for the opened row. The method returns null if the script does not come from a dataset.
     * 
     * @return The current dataset. May be null.
     */
    DatasetVariable getCurrentDatasetVariable();
    
    /**
     * Gets the name of the dataset variable used with the current script context (if any).
     * 
     * @return The dataset variable name or null.
     */
    String getCurrentDatasetVariableName();
    
    /**
     * Gets a point in the script, where the run must start from, i.e. not the normal starting point of the script.
     * 
     * @return The point to start from, or null if it must start from the beginning.
     */
    Point getRunFromHere();
    
    /**
     * Tells, if all the steps from this point in the run are checkpoints.
     * 
     * @return True if all steps are checkpoints.
     */
    boolean areStepsCheckPoint();
    
    /**
     * Set to "true", if all the steps from this point in the run are checkpoints.
     */
    void setAllStepsCheckPoint(boolean allStepsCheckPoint);
    
    /**
     * Adds a new script callback to the context to be notified of test events as they occur.
     * 
     * @param callback
     *            The new callback to register.
     */
    void addCallback(ScriptCallback callback);
    
    /**
     * Removes an existing script callback to the context to be notified of test events as they occur.
     * 
     * @param callback
     *            The callback to remove.
     */
    void removeCallback(ScriptCallback callback);
    
    /**
     * Removes ALL script callbacks registered on this context for test events.
     */
    void clearCallbacks();
    
    /**
     * Adds a single state listener to the state machine associated with the device.
     * 
     * @param device
     *            The device whose state machine to listen to.
     * @param state
     *            The state to listen for on the device. When the state is definitely reached, the listener is notified of it.
     * @param listener
     *            The listener to register.
     */
    void addStateListener(Device device, State state, StateListener listener) throws AsynchronousUserException, InterruptedException;
    
    /**
     * Adds a single state listener to the state machine associated with the device.
     * 
     * @param device
     *            The device whose state machine to listen to.
     * @param listener
     *            The listener to register.
     */
    void addStateListener(Device device, StateListener listener) throws AsynchronousUserException, InterruptedException;
    
    /**
     * Removes the provided listener from the device's state machine.
     * 
     * @param device
     *            The device whose state machine the listener is registered on.
     * @param listener
     *            The listener to remove from listening on the device state machine.
     */
    void removeStateListener(Device device, StateListener listener);
    
    /**
     * Clears all registered state listeners.
     */
    void clearStateListeners();
    
    /**
     * Adds a new callback to the test object for when the run is interrupted.
     * 
     * @param listener
     */
    void addInterruptedCallback(ScriptInterruptedCallback listener);
    
    /**
     * Removes a callback from the test object for when the run is interrupted.
     * 
     * @param listener
     */
    void removeInterruptedCallback(ScriptInterruptedCallback listener);
    
    /**
     * Removes all callbacks from the test object for when the run is interrupted.
     */
    void clearInterruptedCallbacks();
    
    /**
     * Adds a new callback to the test object for when the final result is returned from the test execution.
     * 
     * @param listener
     */
    void addResultCallback(ScriptResultCallback listener);
    
    /**
     * Removes a callback from the test object for when the final result is returned from the test execution.
     * 
     * @param listener
     */
    void removeResultCallback(ScriptResultCallback listener);
    
    /**
     * Removes all callbacks from the test object for when the final result is returned from the test execution.
     */
    void clearResultCallbacks();
    
    /**
     * Sets a new result processor for the final result returned from the test execution. There can only be one at a time. Setting it to null sets no processor.
     * 
     * @param processor The processor to post process the result through, null to disable.
     */
    void setResultProcessor(ScriptResultProcessor processor);

    /**
     * Processes a stack trace to be reported. This is meant to allow processing of the elements to feed
     * into more acceptable information.
     *
     * @param stackTrace The stack trace to process.
     *
     * @return The processed stack trace (may return same trace object as passed).
     */
    StackTraceElement[] processStackTrace(StackTraceElement[] stackTrace);
    
    /**
     * Gets the context's version number to differentiate between different versions of the script.
     * 
     * @return The context version.
     */
    long getProjectVersion();
    
    /**
     * Gets the flag signaling the last step failure status.
     * 
     * @return True if the step failed, false if not.
     */
    boolean getStepFailStatus();
    
    /**
     * Sets the flag signaling the last step failure status.
     */
    void setStepFailStatus(boolean fail);
    
    /**
     * Signals the context to stop, if it has not been stopped yet.
     */
    @Override
    void stop();
}
