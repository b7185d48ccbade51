package com.mc.test.script;

import com.mc.common.ensemble.DeviceIF;

import java.util.Map;

/**
 * The Interface ITestCallback.
 */
public interface ITestCallback
{
    
    /**
     * Event test started. Called before the test starts.
     * 
     * @param uploadID
     *        the upload id of the test
     * @param desc
     *        the test description
     */
    public void eventTestStarted(int uploadID, String desc);
    
    /**
     * Event test status at step start. Called before each script component is executed.
     * 
     * @param device
     *        the device
     * @param uploadID
     *        the upload id
     * @param scrIdx
     *        the scr_idx
     * @param step
     *        the step
     * @param params
     *        the params
     * @param totalSteps
     *        the total_steps
     */
    public void eventTestStatusAtStepStart(DeviceIF device, int uploadID, int scrIdx, String step, Map<String, String> params, int totalSteps);
    
    /**
     * Event test status at step end. Called after each script component is executed.
     * 
     * @param device
     *        the device
     * @param uploadID
     *        the upload id
     * @param scrIdx
     *        the scr_idx
     * @param step
     *        the step
     * @param params
     *        the params
     * @param totalSteps
     *        the total_steps
     */
    public void eventTestStatusAtStepEnd(DeviceIF device, int uploadID, int scrIdx, String step, Map<String, String> params, int totalSteps);
    
    /**
     * Event test completed. Called at end of script execution. testResult Is a TestResult object giving the details of the test
     * results.
     * 
     * @param uploadID
     *        the upload id
     * @param desc
     *        the desc
     * @param testResult
     *        the test result
     */
    public void eventTestCompleted(int uploadID, String desc, TestResult testResult);
    
    /**
     * Sets the time in milliseconds.
     * 
     * @param watchStr
     *        the str
     * @param milliseconds
     *        the milliseconds
     */
    public void setTimeInMilliseconds(String watchStr, int milliseconds);
    
    /**
     * Sets the start now.
     * 
     * @param watchStr
     *        the watch str
     */
    public void setStartNow(String watchStr);
    
    /**
     * Sets the end now.
     * 
     * @param watchStr
     *        the watch str
     */
    public void setEndNow(String watchStr);
    
    /**
     * Gets the time in milliseconds.
     * 
     * @param watchStr
     *        the str
     * 
     * @return the time in milliseconds
     */
    public int getTimeInMilliseconds(String watchStr);
    
    /**
     * Notify the client that we are ready to process instructions
     * 
     */
    public void wakeup(); 
}
