/*
 * Holds the settings for one script run: a primary device, secondary devices keyed by slot name,
 * string parameters, a capture descriptor, a device control helper, a timeout, flags, a dataset
 * variable and two callback sets. Almost every member is a plain setter or getter over a private
 * field. resetToDefault is the only place that creates the maps and sets, so it has to run before
 * any put, add or remove call. Getters hand out the live collections rather than copies, so
 * whatever a caller changes through them is the state this helper keeps.
 */
package com.mc.api.script.helper;

import com.mc.api.common.HelperBase;
import com.mc.api.device.Device;
import com.mc.api.device.helper.DeviceControlHelper;
import com.mc.api.script.DatasetVariable;
import com.mc.api.script.callback.ScriptCallback;
import com.mc.api.script.result.ScriptResultCallback;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;

import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class ScriptHelper extends HelperBase {
    
    private Device primaryDevice;
    private ScriptResultCaptureDescriptor captureDescriptor;
    private DeviceControlHelper deviceHelper;
    private Point runFromHere;
    private boolean incrementalResults;
    private boolean deviceNotLocked;
    private long timeout;
    private long projectVersion;
    /**
     * Which of the two values a run has is stored in the public isSubscript field, and
     * resetToDefault sets it to NOT_SUBSCRIPT.
     */
    public enum IsSubscriptType{ IS_SUBSCRIPT, NOT_SUBSCRIPT};
    public IsSubscriptType isSubscript;
    public String getDataSetVariableName() {
		return dataSetVariableName;
	}

	public void setDataSetVariableName(String dataSetVariableName) {
		this.dataSetVariableName = dataSetVariableName;
	}

	/**
	 * Keyed by slot name, so a second device put under the same slot replaces the first; null
	 * until resetToDefault has run.
	 */
	private Map<String,Device> secondaryDevices;
   
    private Map<String,String> parameters;
    private Collection<ScriptCallback> callbacks;
    private Collection<ScriptResultCallback> resultCallbacks;
    private String dataSetVariableName;
    private DatasetVariable dataSetvariable;
    /**
     * Clears most settings, but primaryDevice, projectVersion, dataSetVariableName and
     * dataSetvariable keep their current values across a reset.
     */
    @Override
    public void resetToDefault(){    
    	
        captureDescriptor = null;
        deviceHelper = null;
        runFromHere = null;
        incrementalResults = false;
        // A timeout of 0 is the reset value; nothing in this class reads or interprets it.
        timeout = 0L;
        this.isSubscript = IsSubscriptType.NOT_SUBSCRIPT;
        this.deviceNotLocked = false;
        // New instances are assigned instead of clearing the old ones, so a caller still holding a
        // collection from an earlier getter keeps its old contents while this helper starts empty.
        secondaryDevices = new HashMap<String, Device>();
        parameters = new HashMap<String,String>();
        callbacks = new HashSet<ScriptCallback>();
        resultCallbacks = new HashSet<ScriptResultCallback>();
    }
    protected void setSaveIncrementalResults(boolean incrementalResults) {
        this.incrementalResults = incrementalResults;
    }
    protected boolean getSaveIncrementalResults() {
        return incrementalResults;
    }
    
    public final void setPrimaryDevice(Device primaryDevice){
        this.primaryDevice = primaryDevice;
    }
    
    /**
     * Left non-final here so that MultiDeviceScriptHelper can seal it.
     */
    public void setSecondaryDevice(String slotName,Device device){
        secondaryDevices.put(slotName,device);
    }
    
    /**
     * A repeated name overwrites the earlier value.
     */
    public final void setParameter(String name, String value){
        parameters.put(name, value);
    }
    
    public final void setDeviceControlHelper(DeviceControlHelper helper){
        deviceHelper = helper;
    }
    
    public final void setCaptureDescriptor(ScriptResultCaptureDescriptor captureDescriptor){
        this.captureDescriptor = captureDescriptor;
    }
    
    public final void setTimeout(long timeout){
        this.timeout = timeout;
    }
    
    public final Device getPrimaryDevice(){
        return primaryDevice;
    }
    
    /**
     * Returns the live map, so changes made through it also change the helper's secondary devices.
     */
    public Map<String,Device> getSecondaryDevices(){
        return secondaryDevices;
    }
    
    public final Map<String,String> getParameters(){
        return parameters;
    }
    
    public DeviceControlHelper getDeviceControlHelper(){
        return deviceHelper;
    }
    
    public final ScriptResultCaptureDescriptor getCaptureDescriptor(){
        return captureDescriptor;
    }
    
    public final long getTimeout(){
        return timeout;
    }
    
    /**
     * Callbacks sit in a HashSet, so adding an equal callback twice keeps one copy and iteration
     * order is not defined.
     */
    public final void addCallback(ScriptCallback callback){
        callbacks.add(callback);
    }
    
    /**
     * Removing a callback that was never added leaves the set unchanged.
     */
    public final void removeCallback(ScriptCallback callback){
        callbacks.remove(callback);
    }
    
    public final Collection<ScriptCallback> getCallbacks(){
        return callbacks;
    }
    
    /**
     * Same HashSet rules as the script callbacks: equal callbacks are stored once and order is not
     * kept.
     */
    public final void addResultCallback(ScriptResultCallback callback){
        resultCallbacks.add(callback);
    }
    
    public final void removeResultCallback(ScriptResultCallback callback){
        resultCallbacks.remove(callback);
    }
    
    public final Collection<ScriptResultCallback> getResultCallbacks(){
        return resultCallbacks;
    }
    
    public final void setRunFromHere(Point runFromHere) {
        this.runFromHere = runFromHere;
    }
    
    public final Point getRunFromHere() {
        return runFromHere;
    }
    
    public void setProjectVersion(long version) {
        projectVersion = version;
    }
    
    public long getProjectVersion() {
        return projectVersion;
    }
    
    public void setDeviceNotLocked(boolean deviceNotLocked) {
        this.deviceNotLocked = deviceNotLocked;
    }

    public boolean getDeviceNotLocked() {
        return this.deviceNotLocked;
    }
	public DatasetVariable getDataSetvariable() {
		return dataSetvariable;
	}
	public void setDataSetvariable(DatasetVariable dataSetvariable) {
		this.dataSetvariable = dataSetvariable;
	}

}
