/*
 * Runs one test-suite script from start to end. Unless a parent suite already holds the device
 * interfaces, it locks them, then asks a TestSuitePass for one sub-script entity after another,
 * each picked from the current flow entity and an exit code. Each entity's sub-script is generated
 * through ScriptLink and ScriptGen on its first data row and run in a new TestManager once per
 * data-sheet row. Any cleanup macro the entity names for the return code runs after it. Counters
 * shared across every run become the summary TestSuiteResult. The callback hears of suite start,
 * each script's start and end, and suite completion, and the finally block unlocks devices and
 * leaves the queue.
 */
package com.mc.test.testsuite.client;

import com.mc.common.Log;
import com.mc.common.Stringtable;
import com.mc.common.dos.ResourceUtil;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.util.file.CSVFileReader;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.script.CodeGenException;
import com.mc.script.ScriptGen;
import com.mc.script.ScriptLink;
import com.mc.script.ScriptLinkDefaults;
import com.mc.test.common.AbstractTestManager;
import com.mc.test.common.DeviceInterface;
import com.mc.test.script.TestManager;
import com.mc.test.script.TestResult;
import com.mc.test.script.TestScript;
import com.mc.test.script.TimerHelper;
import com.mc.test.testsuite.ITestSuiteCallback;
import com.mc.test.testsuite.TestSuiteResult;
import com.mc.test.testsuite.model.AbstractTestSuitePass;
import com.mc.test.testsuite.model.ITestSuiteScriptEntity;
import com.mc.test.testsuite.model.TestSuiteContext;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Manages the execution of a TestSuite script.
 * Executes each individual sub-script in sequence and keeps the DeviceInterfaces
 * locked for the whole suite.
 */
public class TestSuiteManager extends AbstractTestManager implements Runnable
{
    /**
     * May be null; every notification below is guarded by a null check, so a suite can run without
     * anyone listening.
     */
    private ITestSuiteCallback m_testSuiteCallback = null;
    /**
     * Each sub-script run and each cleanup-macro run adds one to exactly one of these four
     * counters. Within this class they are only incremented, so the summary covers every run this
     * instance has made.
     */
    private int m_scriptExceptionCount = 0;
    private int m_scriptFailureCount = 0;
    private int m_scriptInterruptedCount = 0;
    private int m_scriptSuccessCount = 0;
    /**
     * Set by executeScript to the timer helper of the most recent TestManager, and null until the
     * first sub-script starts.
     */
    private TimerHelper m_timerHelper;
    /**
     * Handed unchanged to every ScriptGen built for sub-scripts and cleanup macros.
     */
    private HashMap<Integer, Device> m_slotDeviceMap;
    /**
     * Default link, replaced by setScriptLink. Before each generation execute reassigns it from
     * updateScriptLink.
     */
    protected ScriptLink m_scriptLink = new ScriptLink(ScriptLinkDefaults.getElementVisualLinkFactory());
    
    /**
     * Passes the callback both to the base class and to this class's own field. The script given
     * here becomes the suite whose entities execute walks.
     */
    public TestSuiteManager(DataAccess dataAccess, EnsembleManager ensembleManager, ITestSuiteCallback testSuiteCallback, Script testSuiteScript, Device[] devices, HashMap<Integer,Device> slotMap)
    {
        super(dataAccess, ensembleManager, testSuiteCallback, devices);
        m_slotDeviceMap = slotMap;
        m_testSuiteCallback = testSuiteCallback;
        setActiveScript(testSuiteScript);
    }
    
    /**
     * Same as the other constructor, with previewUserID forwarded to the base class.
     */
    public TestSuiteManager(DataAccess dataAccess, EnsembleManager ensembleManager, ITestSuiteCallback testSuiteCallback, Script testSuiteScript, Device[] devices, int previewUserID, HashMap<Integer,Device> slotMap) 
    {
        super(dataAccess, ensembleManager, testSuiteCallback, devices, previewUserID);
        m_testSuiteCallback = testSuiteCallback;
        m_slotDeviceMap = slotMap;
        setActiveScript(testSuiteScript);
    }
    
    /**
     * Because the default updateScriptLink returns the current field unchanged, a link injected
     * here is used for every sub-script and cleanup macro.
     */
    public void setScriptLink(ScriptLink scriptLink)
    {
    	m_scriptLink = scriptLink;
    }
    
    @Override
    public TestSuiteResult execute()
    {
        TestSuiteResult result = null;
        // Taken before the lock attempt, so the measured time includes locking.
        m_startTime = System.nanoTime();
        try
        {
            //This lock may fail, in which case the testSuiteResult will be set.  Only
            // lock if we aren't already locked by the parent testsuite
            TestResult lockResult = null;
            if(!m_executedFromTestSuite)
            	lockResult = lockAllDevices(m_deviceInterfaces);
            // A non-null lockResult means locking failed. Setting result here skips the whole
            // suite body at the check below, yet started and completed events are still sent with
            // that failure result.
            if(lockResult!=null)
                result = new TestSuiteResult(lockResult);
            
            if (m_testSuiteCallback != null)
            {
                m_testSuiteCallback.eventTestSuiteStarted(m_activeScript.getID(), m_activeScriptset.getName());
            }
            if (result == null)
            {
                // Distinct devices behind the non-null interfaces; the Set keeps one entry when
                // two slots share a device. It is passed to ScriptGen and to every executeScript
                // call.
                Set<Device> deviceSet = new HashSet<Device>();
                for(DeviceInterface deviceInterface : m_deviceInterfaces)
                {
                    if(deviceInterface != null)
                        deviceSet.add(deviceInterface.getDeviceIF().getDevice());
                }
                
                // Holds the suite's flow state, the shared TestSuiteContext and the current return
                // code read after the loop.
                TestSuitePass suitePass = new TestSuitePass(getActiveScript(), getActiveScript().getScriptset(), m_deviceInterfaces);

                boolean isAbort = false;
                TestSuitePass.TestSuiteScriptEntity currentEntity = null;
                TestSuitePass.TestSuiteScriptEntity flowEntity = null;
                // Last entity that actually had a script; used only to build the start context of
                // the next sub-script.
                TestSuitePass.TestSuiteScriptEntity previousEntity = null;
                // Latest outcome of a sub-script or its cleanup macro, with Timeout already turned
                // into Failure.
                String scriptReturnCode = null;
                // Exit code handed to getNextScriptEntity together with flowEntity to choose the
                // following entity.
                String exitCode = null;
                try 
                {
                    //flowEntity and exitCode only move on when the pass advances to the next entity
                    while ((currentEntity = (TestSuitePass.TestSuiteScriptEntity)suitePass.getNextScriptEntity(flowEntity, exitCode)) != null)
                    {
                    	// On the first pass flowEntity is null, so it is always taken. Later the
                    	// pair moves on only when the pass reports it is executing the next
                    	// entity; otherwise the same flowEntity and exitCode are passed back in.
                    	// Example: the first entity returns Failure, so exitCode goes from null to
                    	// Failure below, and the next call gets (first entity, Failure).
                    	if(flowEntity == null || suitePass.getIsExecutingNext())
                    	{
                    		flowEntity = currentEntity;
                    		exitCode = scriptReturnCode;
                    	}
                        // A shutdown seen before an entity starts marks the pass INTERRUPTED and
                        // stops the loop without running it.
                        if (!m_shutdown)
                        {
                        	Script currentScript = currentEntity.getScript();
                        	// An entity with no script counts as Success for flow only. No
                        	// counter, callback or previousEntity update happens for it.
                        	if(currentScript == null)
                        		scriptReturnCode = "Success";
                        	else
                        	{
	                            // One context object serves every row and the cleanup macro, so
	                            // return codes and data-set variables set on it carry across them.
	                            TestSuiteContext context = suitePass.getTestSuiteContext();
	                            //Check for a data sheet and loop through its records if present.  Each loop of execution here represents
	                            //a single execution of the sub-script
	                            int iRowCount = 1;
	                            // Created once per entity and refilled for each row, so a later
	                            // row overwrites the previous row's values under the same headers.
	                            Stringtable globalStringTable = new Stringtable();
	                            CSVFileReader csvReader = null;
	                            if(currentScript.getDataTable()!=null)
	                            {
	                                // The whole CSV text is parsed before the row count is read.
	                                // Any record criteria other than 4 keeps the single run.
	                                String csvData = currentScript.getDataTable().getCsvData();
	                                csvReader = new CSVFileReader(new StringReader(csvData));
	                                csvReader.processCSVFile();
	                                //Record criteria 4 runs once per data row, criteria 3 runs a single time
	                                if(currentScript.getDataTable().getRecordCriteria() == 4)
	                                    iRowCount = csvReader.getLinesInFile();
	                                else if(currentScript.getDataTable().getRecordCriteria() == 3)
	                                    iRowCount = 1;
	                            }
	                            // testResult, testScript and the cleanup fields live outside the
	                            // row loop, so the script generated on row 0 is reused by every
	                            // later row.
	                            TestResult testResult = null;
	                            //The sub-script and, if one is defined, its cleanup macro
	                            TestScript testScript = null;
	                            TestScript cleanupScript = null;
	                            // ID of the cleanup macro that cleanupScript was last generated
	                            // for, so a macro is regenerated only when a different one is
	                            // chosen.
	                            int cleanupScriptID = 0;
	                            for(int iRow=0; iRow<iRowCount; iRow++)
	                            {
	                                if(csvReader != null)
	                                {
	                                    // getNextRecord chooses which CSV record feeds this row. A
	                                    // header whose column is shorter than that index gets "".
	                                    // Example: three values and record index 5 gives "".
	                                    int iRecordToUse = getNextRecord(currentScript.getDataTable(), csvReader, iRow);
	                                    for(String header : csvReader.getHeaders())
	                                    {
	                                        ArrayList<String> tableData = csvReader.getCSVValues(header);
	                                        if(tableData.size() > iRecordToUse)
	                                            globalStringTable.put(header, tableData.get(iRecordToUse), true);
	                                        else
	                                            globalStringTable.put(header, "", true);
	                                    }
	                                }
	                                if(globalStringTable!=null)
	                                    context.setDataSetVariables(globalStringTable);

	                                //Notify the callback we're starting this loop
	                                if (m_testSuiteCallback != null)
	                                {
	                                    // The start context is built from the previous entity that
	                                    // ran a script, which is null for the first one.
	                                    m_testSuiteCallback.eventTestSuiteStatusAtScriptStart(currentScript.getID(), currentScript.getScriptset().getName(),
	                                                                                          m_devices, currentEntity.getScriptSequence(), context.getStartContext(previousEntity));
	                                }

	                                //If this is the first pass, build the test script
	                                if(iRow==0)
	                                {
	                                	// updateScriptLink may swap in another link before
	                                	// linking; the default keeps the current one.
	                                	m_scriptLink = updateScriptLink(currentScript);
	                                	m_scriptLink.linkScript(currentScript);

	                                    try
	                                    {
	                                    	// Only non-null devices are passed to runtime
	                                    	// validation.
	                                    	Vector<Device> devs = new Vector<Device>();
	                                    	for(Device d : m_devices)
	                                    	{
	                                    		if(d != null)
	                                    			devs.add(d);
	                                    	}
	                                    	ScriptLinkDefaults.runRuntimeValidation(m_scriptLink, m_dataAccess.getMuser(), devs);
	                                    	
	                                        if(currentScript.getScriptset().getResourceInstance() != null && currentScript.getScriptset().getResourceInstance() != null)
	                                            ResourceUtil.isMacro(currentScript.getScriptset().getResourceInstance().getResourceBundle());
	                                    	ScriptGen sg = new ScriptGen(m_scriptLink, m_dataAccess.getMuser(), null, true, deviceSet, m_slotDeviceMap);
	                                        // For a macro resource, the top-level device is the
	                                        // first script device of the scriptset's latest
	                                        // script.
	                                        if(currentScript.getScriptset().getResourceInstance() != null && currentScript.getScriptset().getResourceInstance() != null && ResourceUtil.isMacro(currentScript.getScriptset().getResourceInstance().getResourceBundle()))
	                                        {
	                                            sg.setTopLevelDevice(currentScript.getScriptset().getLatestScript().getScriptDevices()[0].getDevice());
	                                        }
	                                        testScript = sg.generateScript();
	                                        
	                                        // A null script is handled the same way as a
	                                        // generation failure.
	                                        if(testScript == null)
	                                            throw new CodeGenException("TestScript was null after code generation in TestSuiteManager", "Undetermined cause");
	                                    }
	                                    catch(CodeGenException cgEx)
	                                    {
	                                        // The failure becomes this row's result and testScript
	                                        // stays null. Later rows therefore skip execution,
	                                        // reuse this result and count it again, unless the
	                                        // failure break below ends the rows.
	                                        testResult = new TestResult(cgEx);
	                                    }
	                                }
	                                //Run the generated sub-script
	                                if(testScript != null)
	                                {
	                                	// Macro entities run against the interface of their own
	                                	// slot; other entities get the full interface array.
	                                	testResult = executeScript(testScript, currentScript, currentEntity.isMacro(), currentEntity.getMacroScriptSlotNum(), globalStringTable, deviceSet);
	                                }
	                                if(testResult != null)
	                                    scriptReturnCode =  testResult.getScriptReturnCode();
	                                // Timeout is folded into Failure, so it is counted and drives
	                                // flow exactly like a failure.
	                                if(scriptReturnCode != null && scriptReturnCode.equalsIgnoreCase("Timeout"))
	                                    scriptReturnCode = "Failure";
	                                //exitCode takes the first result if none has been set yet; it is used
	                                //to choose the next sub-script
	                                if(exitCode == null)
	                                    exitCode = scriptReturnCode;

	                                // Overwritten on every run, so only the last run's abort
	                                // decision reaches the summary.
	                                isAbort = currentEntity.isAbort(scriptReturnCode);
	                                context.setReturnCode(scriptReturnCode);
	                                // Any code not mapped to SUCCESS_CONTINUE, INTERRUPTED or
	                                // EXCEPTION, including FAILURE, is counted as a failure.
	                                switch (suitePass.getReturnCode(scriptReturnCode))
	                                {
	                                    case SUCCESS_CONTINUE: 
	                                        m_scriptSuccessCount++;
	                                        break;
	                                    case INTERRUPTED:
	                                        m_scriptInterruptedCount++;
	                                        break;
	                                    case EXCEPTION:
	                                        m_scriptExceptionCount++;
	                                        break;
	                                    default:
	                                        m_scriptFailureCount++;
	                                        break;
	                                }

	                                //Check for shutdown after the sub-script has run
	                                if (m_shutdown)
	                                {
	                                    suitePass.setCurrentReturnCode(AbstractTestSuitePass.ReturnCode.INTERRUPTED);
	                                    // This break only leaves the row loop. With another entity
	                                    // to run, the outer loop then stops at its own shutdown
	                                    // check.
	                                    break;
	                                }

	                                //Get the next script
	                                ITestSuiteScriptEntity nextEntity = suitePass.peekNextScriptEntity(currentEntity, scriptReturnCode);

	                                //Send off the post-script alert to the callback
	                                if (m_testSuiteCallback != null)
	                                {
	                                    m_testSuiteCallback.eventTestSuiteStatusAtScriptEnd(currentScript.getID(), currentScript.getScriptset().getName(),
	                                                                                        testResult, currentEntity.getScriptSequence(), context.getEndContext(nextEntity));
	                                }

	                                //Execute the cleanup macro for this loop pass
	                                Script cleanupMacroScript = currentEntity.getCleanupMacroScript(scriptReturnCode);
	                                if (cleanupMacroScript != null)
	                                {
	                                    //Notify the callback that we are about to start the cleanup macro
	                                    if (m_testSuiteCallback != null)
	                                    {
	                                        m_testSuiteCallback.eventTestSuiteStatusAtScriptStart(cleanupMacroScript.getID(), 
	                                        		cleanupMacroScript.getScriptset().getName(), m_devices, currentEntity.getScriptSequence(), 
	                                        		context.getStartContextForCleanupMacro(currentEntity));
	                                    }
	
	                                    //If this is the first pass for this cleanup macro, build the test script
	                                    if(cleanupMacroScript.getID() != cleanupScriptID)
	                                    {
	                                        cleanupScriptID = cleanupMacroScript.getID();
	                                        // Cleared first so that, if generation fails, the
	                                        // previous macro's script is not run for this one.
	                                        cleanupScript = null;
	                                    	m_scriptLink = updateScriptLink(cleanupMacroScript);
	                                    	m_scriptLink.linkScript(cleanupMacroScript);

	                                        try
	                                        {
	                                        	// Unlike the sub-script, validation here is given no
	                                        	// device list.
	                                        	ScriptLinkDefaults.runRuntimeValidation(m_scriptLink, m_dataAccess.getMuser(), null);
	                                        	
		                                        ScriptGen sg = new ScriptGen(m_scriptLink, m_dataAccess.getMuser(), null, true, deviceSet, m_slotDeviceMap);
		                                        if(currentScript.getScriptset().getResourceInstance() != null && currentScript.getScriptset().getResourceInstance() != null && ResourceUtil.isMacro(currentScript.getScriptset().getResourceInstance().getResourceBundle()))
		                                        {
		                                            sg.setTopLevelDevice(currentScript.getScriptset().getLatestScript().getScriptDevices()[0].getDevice());
		                                        }
		                                        cleanupScript = sg.generateScript();
	                                            if(cleanupScript == null)
	                                                throw new CodeGenException("TestScript was null after code generation in TestSuiteManager", "Undetermined cause");
	                                        }
	                                        catch(CodeGenException cgEx)
	                                        {
	                                            // The cleanup macro's generation failure replaces
	                                            // the sub-script's result, and that failure is what
	                                            // gets counted and reported.
	                                            testResult = new TestResult(cgEx);
	                                        }
	                                    }
	
	                                    //Run the cleanup script
	                                    if(cleanupScript != null)
	                                        testResult = executeScript(cleanupScript, cleanupMacroScript, true, currentEntity.getCleanupMacroScriptSlotNum(scriptReturnCode), globalStringTable, deviceSet);
	                                    // From here on the cleanup macro's code replaces the
	                                    // sub-script's. The row-break check and the next flow
	                                    // decision see it, though nextEntity was already chosen
	                                    // from the earlier code.
	                                    if(testResult != null)
	                                        scriptReturnCode =  testResult.getScriptReturnCode();
	                                    if(scriptReturnCode != null && scriptReturnCode.equalsIgnoreCase("Timeout"))
	                                        scriptReturnCode = "Failure";
	                                    context.setReturnCode(scriptReturnCode);
	                                    // A cleanup run is counted as a separate script, so the
	                                    // total can exceed the number of entities run.
	                                    switch (suitePass.getReturnCode(scriptReturnCode))
	                                    {
	                                        case SUCCESS_CONTINUE: 
	                                            m_scriptSuccessCount++;
	                                            break;
	                                        case INTERRUPTED:
	                                            m_scriptInterruptedCount++;
	                                            break;
	                                        case EXCEPTION:
	                                            m_scriptExceptionCount++;
	                                            break;
	                                        default:
	                                            m_scriptFailureCount++;
	                                            break;
	                                    }
	
	                                    //Check for shutdown after the cleanup macro has run
	                                    if (m_shutdown)
	                                    {
	                                        // Leaves the row loop before the cleanup end event is
	                                        // sent.
	                                        suitePass.setCurrentReturnCode(AbstractTestSuitePass.ReturnCode.INTERRUPTED);
	                                        break;
	                                    }
	
	                                    if (m_testSuiteCallback != null)
	                                    {
	                                        // The end context for the cleanup macro still points
	                                        // at the entity chosen from the sub-script's code.
	                                        m_testSuiteCallback.eventTestSuiteStatusAtScriptEnd(cleanupMacroScript.getID(), cleanupMacroScript.getScriptset().getName(), testResult, currentEntity.getScriptSequence(),
	                                                                                            context.getEndContextForCleanupMacro(nextEntity));
	                                    }
                                    }

                                    //A failure on a data sheet with record criteria 4 ends the row loop
                                    //unless continue-on-failure is set
                                    if(suitePass.getReturnCode(scriptReturnCode) == AbstractTestSuitePass.ReturnCode.FAILURE && currentScript.getDataTable()!=null &&
                                        currentScript.getDataTable().getRecordCriteria() == 4 && currentScript.getDataTable().getContinueOnFailure() != 1)
                                    {
                                        // Only an exact FAILURE mapping stops the rows; EXCEPTION
                                        // or INTERRUPTED codes do not. Example: ten rows, criteria
                                        // 4, continue-on-failure not 1, and a failure on row 3
                                        // means rows 4 to 10 are skipped.
                                        break;
                                    }
                                }
                            	// Set once after all rows, so the next entity's start context
                            	// refers to this one.
                            	previousEntity = currentEntity;
                            }
                        }
                        else
                        {
                            // The interrupted code set here or inside the rows makes the summary
                            // below be skipped.
                            suitePass.setCurrentReturnCode(AbstractTestSuitePass.ReturnCode.INTERRUPTED);
                            break;
                        }
                    }
                    if (suitePass.getCurrentReturnCode() == AbstractTestSuitePass.ReturnCode.INTERRUPTED)
                    {
                        // An interrupted suite returns an empty result with no counts or message.
                        result = new TestSuiteResult();
                    }
                    else
                    {
                        // Total runs of sub-scripts and cleanup macros across all rows and
                        // entities.
                        int scriptCount = (m_scriptSuccessCount + m_scriptFailureCount + m_scriptInterruptedCount + m_scriptExceptionCount);
                        // If every run succeeded, an abort flagged by the last entity is ignored
                        // and the suite reads as Completed.
                        if (scriptCount == m_scriptSuccessCount)
                        {
                            isAbort = false;
                        }
                        // Interrupted runs alone do not make the suite fail; only failures and
                        // exceptions do.
                        String returnCode = (m_scriptFailureCount + m_scriptExceptionCount > 0) ? "Failure" : "Success";
                        String resultMessage = (isAbort) ? "Aborted" : "Completed";
                        // Lines are separated with HTML <BR> breaks.
                        resultMessage += " | " + returnCode + " | " + m_scriptSuccessCount + " of " + scriptCount + " successful" + "<BR>";
                        resultMessage += "Individual script results:<BR>";
                        if (m_scriptSuccessCount > 0)
                        {
                            resultMessage += "Successful: " + m_scriptSuccessCount + "<BR>";
                        }
                        if (m_scriptFailureCount > 0)
                        {
                            resultMessage += "Failed: " + m_scriptFailureCount + "<BR>";
                        }
                        if (m_scriptInterruptedCount > 0)
                        {
                            resultMessage += "Interrupted: " + m_scriptInterruptedCount + "<BR>";
                        }
                        if (m_scriptExceptionCount > 0)
                        {
                            resultMessage += "Exceptions: " + m_scriptExceptionCount + "<BR>";
                        }
                        // Passes only with no failures, no exceptions and no abort. Example: two
                        // successes and one failure give Failure, not passed, and "Completed |
                        // Failure | 2 of 3 successful<BR>Individual script results:<BR>Successful:
                        // 2<BR>Failed: 1<BR>".
                        result = new TestSuiteResult(m_activeScriptset.getName(),(m_scriptFailureCount + m_scriptExceptionCount > 0) || (isAbort) ? false : true,returnCode,true,resultMessage);
                    }
                }
                catch (CodeGenException cgEx)
                {
                    // Handles generation exceptions thrown in the pass loop that the per-script
                    // catches did not handle; the completed event still carries this result.
                    cgEx.printStackTrace();
                    result = new TestSuiteResult(cgEx);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Any other exception from the loop becomes the suite result instead of
                    // escaping execute.
                    result = new TestSuiteResult(ex);
                }
            }
            if (m_testSuiteCallback != null)
            {
                // Sent on both the lock-failure path and the normal path, carrying whichever
                // result was built.
                m_testSuiteCallback.eventTestSuiteCompleted(m_activeScript.getID(), m_activeScriptset.getName(), result);
            }
        }
        catch (Exception ex)
        {
            // Reached if a callback or setup step throws. If result was not set first, execute
            // returns null.
            Log.error("TestManager, Error: " + ex);
            ex.printStackTrace();
        }
        finally
        {
            //Unlock the devices before removing this suite from the queue
            unlockAllDevices();
            // Runs on every exit path, after the devices are unlocked.
            removeFromQueue();
            try
            {
                // Holds the calling thread for five seconds after cleanup before the result is
                // returned; an interruption ends the wait early and is ignored.
                Thread.sleep(5000);
            }
            catch (InterruptedException ie)
            {
            }
        }
        return result;

    }
    
    
    /**
     * Each run uses a new TestManager. The global string table is shared so that data-row values
     * are visible to the script, and the timer helper is stored before execution so getTimerHelper
     * refers to the script while it runs.
     */
    private TestResult executeScript(TestScript testScript, Script script, boolean isMacro, int macroScriptSlotNum, Stringtable globalStringTable, Set<Device> deviceSet)
    {
        //Set the globalStringTable of variables in the TestManager so it can access all variables
        TestManager tm = new TestManager(m_dataAccess, m_ensembleManager, m_testSuiteCallback, testScript, (isMacro ? getMacroDeviceInterfaces(macroScriptSlotNum) : m_deviceInterfaces));
        tm.setGlobalStringTable(globalStringTable);
        tm.setDeviceSimSlots(m_deviceSimSlots);
    	tm.setActiveScript(script);
    	// The test environment comes from the suite's scriptset, not from the sub-script's.
    	tm.setTestEnvironment(getActiveScript().getScriptset().getTestEnvironment());
        m_timerHelper = tm.getTimerHelper();
        TestResult result = tm.execute();
        return result;
    }

    //Using the slot number, create an array of the same length whose first element is the device interface of that slot
    private DeviceInterface[] getMacroDeviceInterfaces(int slotNum)
    {
        // Example: four interfaces and slot 2 give [interface 2, null, null, null]. slotNum must
        // be between 0 and length minus 1.
        DeviceInterface[] deviceInterfaces = new DeviceInterface[m_deviceInterfaces.length];
        deviceInterfaces[0] = m_deviceInterfaces[slotNum];
        return deviceInterfaces;
    }
    
    /**
     * Hook called before each script is linked. Being protected, it can be overridden to return a
     * different link; this version returns the current field unchanged.
     */
    protected ScriptLink updateScriptLink(Script testSuiteScript)
    {
    	return m_scriptLink;
    }
    
    @Override
    public TimerHelper getTimerHelper()
    {
        // Null until the first sub-script starts. After that it belongs to the most recent
        // sub-script or cleanup macro.
        return m_timerHelper;
    }
}
