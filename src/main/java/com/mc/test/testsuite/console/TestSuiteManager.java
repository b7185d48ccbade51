/*
 * Runs one test suite pass against a set of locked devices, taking script entities one at a time
 * in the order the XMLTestSuitePass chooses from each run's return code. The public
 * execute(String[], String) looks up the suite's script record, builds the device array and one
 * interface per device slot with a customer package instance ID, and picks the test environment;
 * it then calls execute(). execute() locks the devices and walks the pass. For each entity it may
 * loop over CSV data records, run the script and any cleanup macro through a fresh TestManager,
 * add each outcome to four shared counters, and report progress through the callback. It turns the
 * counters into a summary TestSuiteResult, then always unlocks the devices, leaves the queue and
 * waits five seconds.
 */
package com.mc.test.testsuite.console;

import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.Stringtable;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.util.file.CSVFileReader;
import com.mc.obmodel.CustomerPackageInstance;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.PackageInstanceDevice;
import com.mc.obmodel.Script;
import com.mc.obmodel.TestEnvironment;
import com.mc.script.CodeGenException;
import com.mc.script.ScriptGen;
import com.mc.test.common.AbstractTestManager;
import com.mc.test.common.DeviceInterface;
import com.mc.test.common.NewDeviceInterface;
import com.mc.test.common.exception.InvalidParamException;
import com.mc.test.common.exception.ScriptNotFoundException;
import com.mc.test.script.TestManager;
import com.mc.test.script.TestResult;
import com.mc.test.script.TestScript;
import com.mc.test.script.TimerHelper;
import com.mc.test.testsuite.ITestSuiteCallback;
import com.mc.test.testsuite.TestSuiteResult;
import com.mc.test.testsuite.model.AbstractTestSuitePass;
import com.mc.test.testsuite.model.ITestSuiteScriptEntity;
import com.mc.test.testsuite.model.TestSuiteContext;
import com.mc.test.testsuite.model.TestSuiteScriptPath;
import com.mc.test.testsuite.xml.XMLTestSuitePass;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Relies on fields it inherits from AbstractTestManager (data access, ensemble manager, console,
 * devices, device interfaces, shutdown flag, active script and environment), which the constructor
 * and execute(String[], String) fill in before execute() reads them.
 */
public class TestSuiteManager extends AbstractTestManager
{
    /**
     * Always the same console object given to the constructor, so every start, status and
     * completion event goes to that console.
     */
    private ITestSuiteCallback m_testSuiteCallback = null; //Callback for Test Suite Run implementation.
    /**
     * The four outcome counters are bumped once for every main script run and once for every
     * cleanup run. Their sum is the total in the summary, so a script with a cleanup macro counts
     * twice.
     */
    private int m_scriptExceptionCount;
    private int m_scriptFailureCount;
    private int m_scriptInterruptedCount;
    private int m_scriptSuccessCount;
    /**
     * Holds the timer helper of the TestManager created most recently, so getTimerHelper follows
     * whichever script is running or ran last.
     */
    private TimerHelper m_timerHelper;
    /**
     * Decides which script entity comes next from the previous return code. It also owns the
     * shared TestSuiteContext and the pass-wide current return code.
     */
    private XMLTestSuitePass m_xmlTestSuitePass;
    
    /**
     * Compared with each customer package instance's package instance ID when choosing the ID to
     * attach to a device interface; a match with a positive trial ID is preferred over
     * device-based matches.
     */
    public static final int DA_PRO_TRIAL_PACKAGE_ID = 93;

    /**
     * Wires the console both ways: the console gets this manager through setTestManager, and it
     * also serves as the suite callback.
     */
    public TestSuiteManager(DataAccess dataAccess, EnsembleManager ensembleManager, TestSuiteConsole testSuiteConsole, XMLTestSuitePass xmlTestSuitePass)
    {
        // The console's mode goes to the superclass first, because the other fields can only be
        // set after the super call.
        super(testSuiteConsole.getConsoleMode());
        m_dataAccess = dataAccess;
        m_ensembleManager = ensembleManager;
        m_xmlTestSuitePass = xmlTestSuitePass;
        m_testConsole = testSuiteConsole;
        m_testConsole.setTestManager(this);
        m_testSuiteCallback = testSuiteConsole; //set the callback. 
    }
    
    /**
     * Returns a TestSuiteResult in every normal path: a lock failure, an interruption, a caught
     * exception or a completed pass each set it. The started and completed callbacks fire even
     * when locking fails.
     */
    @Override
    public TestSuiteResult execute()
    { 
        TestSuiteResult testSuiteResult = null;
        // Records the start time in nanoseconds so that elapsed time can be derived elsewhere.
        m_startTime = System.nanoTime();
        
        try
        {
            // A non-null TestResult from locking means the devices could not be taken. Wrapping it
            // here makes testSuiteResult non-null, which skips the whole script loop below.
            TestResult lockTestResult = lockAllDevices(m_deviceInterfaces);
            
            if (lockTestResult != null)
            {
                testSuiteResult = new TestSuiteResult(lockTestResult);
            }

            // Notify the client that the test suite has started.
            if (m_testSuiteCallback != null) {
               m_testSuiteCallback.eventTestSuiteStarted(m_activeScript.getID(), m_activeScriptset.getName());
            }
            
            if(testSuiteResult == null)
            {
                // The HashSet keeps each distinct Device once, even if two interfaces hold the
                // same device. Null slots in the fixed-size interface array are skipped.
                Set<Device> deviceSet = new HashSet<Device>();
                for(DeviceInterface deviceInterface : m_deviceInterfaces)
                {
                    if (deviceInterface != null)
                    {
                        deviceSet.add(deviceInterface.getDeviceIF().getDevice());
                    }
                }
                // Overwritten on every main script run, so only the last run's isAbort verdict
                // decides whether the summary says "Aborted".
                boolean abort = false;

                XMLTestSuitePass.TestSuiteScriptEntity scriptEntity = null;
                XMLTestSuitePass.TestSuiteScriptEntity previousScriptEntity = null;
                
                // Holds the return code of the most recent cleanup run, after Timeout has been
                // mapped to Failure.
                String returnCode = null;
                // Holds the return code of the most recent main script run. When a new entity
                // starts, that value becomes originalScriptReturnCode.
                String scriptReturnCode = null;
                // The code handed to getNextScriptEntity. It stays fixed while the pass runs an
                // alternate sequence, so that sequence is always judged against the code that
                // triggered it.
                String originalScriptReturnCode = null;
                
                //We need to start with the first scriptEntity in a Pass, but then
                //the Pass will handle accepting these in order or using an
                //alternate sequence. Start off with null -> goes to 1st entity.
                XMLTestSuitePass.TestSuiteScriptEntity currentScriptEntity = null;
                
                try                    
                {
                    
                    // The pass chooses each entity from the current anchor entity and the original
                    // return code; a null reply ends the pass. The cast is needed because the pass
                    // returns the more general entity type.
                    while((scriptEntity = (XMLTestSuitePass.TestSuiteScriptEntity) m_xmlTestSuitePass.getNextScriptEntity(currentScriptEntity, originalScriptReturnCode)) != null)
                    {
                        //If this is a new scriptEntity (we're not running an alternate sequence), then
                        //set the return code to the last script, so we can figure out what the ++ or --
                        //are to the original script entity.                        
                        if(currentScriptEntity == null || m_xmlTestSuitePass.getIsExecutingNext())
                        {
                            // The anchor moves only on the first entity or when the pass reports
                            // it is executing the next entity in order. Example: A returns
                            // Failure, the pass yields alternate entity B with getIsExecutingNext
                            // false, so the anchor stays A and the original code stays A's.
                            currentScriptEntity = scriptEntity;
                            originalScriptReturnCode = scriptReturnCode;
                        }
                
                        // Checked before each entity. Marking the pass INTERRUPTED makes the
                        // summary an empty TestSuiteResult rather than a count-based one.
                        if (m_shutdown)
                        {
                            m_xmlTestSuitePass.setCurrentReturnCode(AbstractTestSuitePass.ReturnCode.INTERRUPTED);
                            break;
                        }
                        
                        TestSuiteScriptPath scriptPath = scriptEntity.getScriptPath();                        
                        
                        // Skip script entities that have no script path and continue with the next one.
                        if (scriptPath == null){
                            // The continue also skips updating previousScriptEntity. Such an
                            // entity adds to no counter and sends no callbacks.
                            returnCode = "Success";
                            continue;
                        }
                                      
                        // One context is shared across every run. It carries the data set
                        // variables, the latest return code and the start and end context sent to
                        // the client.
                        TestSuiteContext testSuiteContext = m_xmlTestSuitePass.getTestSuiteContext();
                
                        // Without a data table the entity runs once. With record criteria 4 it
                        // runs once per line of the CSV file. Any other criteria runs once, using
                        // the single record chosen by getNextRecord.
                        int loopCount = 1;
                        //Record criteria 4 runs every record in the data file.
                        Stringtable globalStringTable = new Stringtable();
                        // Stays null when the entity has no data table, which also skips the
                        // per-row variable copy below.
                        CSVFileReader csvFileReader = null;
                        if (scriptPath.getDataTable() != null)
                        {
                            csvFileReader = scriptPath.getCsvData(scriptPath.getDataSetFileName());
                            if(scriptPath.getDataTable().getRecordCriteria() == 4)
                                loopCount = csvFileReader.getLinesInFile();
                        }
                        
                        TestScript testScript = null;
                        TestResult testResult = null;
                        TestScript cleanupTestScript = null;
                        String cleanupScriptName = null;
                        for(int iRow = 0; iRow < loopCount; iRow++)
                        {
                            if (csvFileReader != null)
                            {
                                // Maps the row counter, the record criteria and the selected
                                // record to the CSV record whose values this run receives.
                                int iRecordToUse =  getNextRecord(scriptPath.getDataTable().getRecordCriteria(),scriptPath.getDataTable().getSelectedRecord(),csvFileReader,iRow);
                                // values for the record we should pass to TS.
                                for(String key : csvFileReader.getHeaders())
                                {
                                    // A column with too few values still defines its key, as an
                                    // empty string. Example: column "user" holds 3 values and
                                    // record 5 is chosen, so "user" is put as "".
                                    ArrayList<String> vals = csvFileReader.getCSVValues(key);
                                    
                                    if(vals.size()>iRecordToUse)
                                        globalStringTable.put(key, vals.get(iRecordToUse),true);
                                    else
                                        globalStringTable.put(key, "",true);
                                }
                            }
                                // The row's variables go into the shared context before the start
                                // event, so the start context the client sees includes them.
                                if (globalStringTable != null)
                                    testSuiteContext.setDataSetVariables(globalStringTable);
                                
                                if (m_testSuiteCallback != null) {
                                    // Notify the client that the script has started.
                                    m_testSuiteCallback.eventTestSuiteStatusAtScriptStart(scriptPath.getScriptID(), scriptPath.getScriptName(), m_devices, scriptEntity.getScriptSequence(), testSuiteContext.getStartContext(previousScriptEntity));                                    
                                }
                            
                                // Load the script only on the first record.
                                if (iRow == 0)
                                {
                                    // The dotted script path becomes a file path, e.g. "a.b.C"
                                    // becomes "a/b/C" on a system using "/", and
                                    // Config.getFullPath resolves it.
                                    String fullPath = Config.getFullPath(scriptPath.getScriptPath().replace(".", File.separator));
                                    testScript = ScriptGen.loadScript(scriptPath.getScriptPath(), getClass().getClassLoader(), fullPath);                                
                                    // A null script is turned into a CodeGenException that is
                                    // caught right away, so it becomes this row's TestResult and
                                    // the suite continues. A CodeGenException thrown by loadScript
                                    // itself lies outside this try and reaches the outer handler,
                                    // which ends the pass.
                                    try
                                    {
                                        //Code generation may return no script without throwing,
                                        //so report that as a code gen failure.
                                        if (testScript == null)
                                            throw new CodeGenException("TestScript was null after code generation in TestSuiteManager", "Undetermined cause");
                                    }
                                    catch(CodeGenException codeEx1)
                                    {
                                        testResult = new TestResult(codeEx1);
                                    }
                                }                                        
                                
                                // Later rows reuse the script loaded on row 0.
                                if(testScript != null)
                                {
                                    testResult = executeScript(testScript,scriptPath,scriptEntity.isMacro(),scriptEntity.getMacroScriptSlotNum(), globalStringTable, deviceSet);
                                }
                                
                                // Get return code for this script run.
                                scriptReturnCode = testResult.getScriptReturnCode();
                                
                                // Timeout is treated as Failure for the counters, the context,
                                // abort and cleanup selection, and choosing the next entity.
                                if ((scriptReturnCode != null) && (scriptReturnCode.equalsIgnoreCase("Timeout")))
                                {
                                    scriptReturnCode = "Failure";
                                }
                                
                                // Only null on the first entity of the pass, so there the original
                                // code becomes the first script's own result.
                                if(originalScriptReturnCode == null)
                                {
                                    originalScriptReturnCode = scriptReturnCode;
                                }
                                
                                // The context keeps the main script's code until a cleanup run
                                // replaces it.
                                testSuiteContext.setReturnCode(scriptReturnCode);
                                
                                // Abort is decided from the main script's code; the cleanup result
                                // never changes it.
                                abort = scriptEntity.isAbort(scriptReturnCode);
                                
                                //For running the next script, or if we're running a login or cleanup script,
                                //then it is possible to hit this more than once, so we need to track +- differently.
                                switch(m_xmlTestSuitePass.getReturnCode(scriptReturnCode))
                                {
                                    // The pass maps the raw code to a category. Everything other
                                    // than SUCCESS_CONTINUE, EXCEPTION and INTERRUPTED, including
                                    // FAILURE, counts as a failure.
                                    case SUCCESS_CONTINUE:
                                        m_scriptSuccessCount++;
                                        break;
                                    case EXCEPTION:
                                        m_scriptExceptionCount++;
                                        break;
                                    case INTERRUPTED:
                                        m_scriptInterruptedCount++;
                                        break;                        
                                    default:
                                        m_scriptFailureCount++;
                                        break;
                                }
                              
                                // Leaves only the row loop, so the end event and cleanup for this
                                // run are skipped. The INTERRUPTED mark then yields the empty
                                // result once the entity loop stops.
                                if (m_shutdown)
                                {
                                    m_xmlTestSuitePass.setCurrentReturnCode(AbstractTestSuitePass.ReturnCode.INTERRUPTED);
                                    break;
                                }
                                
                                // Looks at the following entity without advancing the pass, so the
                                // end context can describe what runs next.
                                ITestSuiteScriptEntity nextScriptEntity = m_xmlTestSuitePass.peekNextScriptEntity(scriptEntity, scriptReturnCode);
                                
                                if (m_testSuiteCallback != null) {
                                    // Notify the client that the script has ended.
                                    m_testSuiteCallback.eventTestSuiteStatusAtScriptEnd(scriptPath.getScriptID(), scriptPath.getScriptName(), testResult, scriptEntity.getScriptSequence(), testSuiteContext.getEndContext(nextScriptEntity));                    
                                }
                                
                                // Check for cleanup code.
                                TestSuiteScriptPath cleanupMacroScriptPath = scriptEntity.getCleanupMacroScriptPath(scriptReturnCode);
                                // The cleanup macro is chosen from the main script's return code;
                                // a null path means this outcome has no cleanup.
                                if(cleanupMacroScriptPath != null)
                                {
                                    // The cleanup start event carries the main entity's sequence,
                                    // with a start context built for a cleanup macro.
                                    if (m_testSuiteCallback != null) {
                                        // Notify the client that the cleanup script has started.
                                        m_testSuiteCallback.eventTestSuiteStatusAtScriptStart(cleanupMacroScriptPath.getScriptID(), cleanupMacroScriptPath.getScriptName(), m_devices, scriptEntity.getScriptSequence(), testSuiteContext.getStartContextForCleanupMacro(scriptEntity));                                    
                                    }
                                    
                                    // Get script for this script run.
                                    if (cleanupTestScript == null || !cleanupMacroScriptPath.getScriptPath().equals(cleanupScriptName))
                                    {
                                        // The loaded cleanup script is cached by path and reloaded
                                        // only when a different cleanup path comes up, such as on
                                        // a later row with a different return code.
                                        String fullPath = Config.getFullPath(cleanupMacroScriptPath.getScriptPath().replace(".", File.separator));
                                        cleanupTestScript = ScriptGen.loadScript(cleanupMacroScriptPath.getScriptPath(), getClass().getClassLoader(), fullPath);                                
                                        cleanupScriptName = cleanupMacroScriptPath.getScriptPath();
                                    }

                                    // Execute script.
                                    testResult = executeScript(cleanupTestScript, cleanupMacroScriptPath, true, scriptEntity.getCleanupMacroScriptSlotNum(scriptReturnCode), globalStringTable, deviceSet);
                                    // Get return code for this cleanup script run.
                                    returnCode = testResult.getScriptReturnCode();

                                    // Cleanup uses the same Timeout-to-Failure rule. From here
                                    // testResult holds the cleanup result, which the second end
                                    // event reports.
                                    if ((returnCode != null) && (returnCode.equalsIgnoreCase("Timeout")))
                                    {
                                        returnCode = "Failure";
                                    }
                                    
                                    // The context now shows the cleanup's code. The next entity
                                    // was already peeked using the main script's code.
                                    testSuiteContext.setReturnCode(returnCode);
                                    
                                    //For running the next script, or if we're running a logon or cleanup script,
                                    //then it is possible to hit this more than once, so we need to track +- differently.
                                    switch(m_xmlTestSuitePass.getReturnCode(returnCode))
                                    {
                                        // Cleanup runs go into the same counters. Example: three
                                        // scripts, one with a cleanup macro, give a total of 4 in
                                        // the summary.
                                        case SUCCESS_CONTINUE:
                                            m_scriptSuccessCount++;
                                            break;
                                        case EXCEPTION:
                                            m_scriptExceptionCount++;
                                            break;
                                        case INTERRUPTED:
                                            m_scriptInterruptedCount++;
                                            break;                        
                                        default:
                                            m_scriptFailureCount++;
                                            break;
                                    }
                                }
                                
                                // A second shutdown check after cleanup skips the final end event
                                // and any remaining rows.
                                if(m_shutdown)
                                {
                                    m_xmlTestSuitePass.setCurrentReturnCode(AbstractTestSuitePass.ReturnCode.INTERRUPTED);
                                    break;
                                }
                                                
                                // Sent for every run, with or without cleanup, so the client
                                // receives two end events per run. This one uses the end context
                                // built for a cleanup macro.
                                if (m_testSuiteCallback != null) {
                                    // Notify the client that the script and its cleanup have ended.
                                    m_testSuiteCallback.eventTestSuiteStatusAtScriptEnd(scriptPath.getScriptID(), scriptPath.getScriptName(), testResult, scriptEntity.getScriptSequence(), testSuiteContext.getEndContextForCleanupMacro(nextScriptEntity));                    
                                }
                           
                                // Only for criteria 4 with continue-on-failure not set to 1: a
                                // main script the pass classes as FAILURE stops the remaining
                                // records. Cleanup results and EXCEPTION codes do not stop them.
                                if (m_xmlTestSuitePass.getReturnCode(scriptReturnCode)==AbstractTestSuitePass.ReturnCode.FAILURE && 
                                        scriptPath.getDataTable() != null && 
                                        scriptPath.getDataTable().getRecordCriteria() == 4 && 
                                        scriptPath.getDataTable().getContinueOnFailure() != 1)
                                    break; //If failed, and we need to run all records, get out.

                        }  //end main forloop
                        // Set only after all rows finish or break, and used by the next entity's
                        // start context.
                        previousScriptEntity = scriptEntity;
                    } //end scripts loop

                    // An INTERRUPTED pass gives an empty TestSuiteResult and no count summary.
                    if (m_xmlTestSuitePass.getCurrentReturnCode() == AbstractTestSuitePass.ReturnCode.INTERRUPTED)
                    {
                        testSuiteResult = new TestSuiteResult();
                    }
                    else
                    {
                        // Interrupted runs count toward the total but not toward the failure
                        // status.
                        int totalCount = m_scriptSuccessCount + m_scriptFailureCount + m_scriptInterruptedCount + m_scriptExceptionCount;
                        String status = m_scriptFailureCount + m_scriptExceptionCount > 0 ? "Failure" : "Success";

                        // Example: 3 successes, 1 failure and no abort give "Completed | Failure |
                        // 3 of 4 successful<BR>Individual script results:<BR>Successful:
                        // 3<BR>Failed: 1<BR>".
                        String message = abort ? "Aborted" : "Completed";

                        message += (" | " + status + " | " + m_scriptSuccessCount + " of " + totalCount + " successful" + "<BR>");

                        // Append result of all individual scripts.
                        message += ("Individual script results:" + "<BR>");
                        // Each category line is added only when its count is above zero.
                        if (m_scriptSuccessCount > 0)
                        {
                            message += ("Successful: " + m_scriptSuccessCount + "<BR>");
                        }
                        if (m_scriptFailureCount > 0)
                        {
                            message += ("Failed: " + m_scriptFailureCount + "<BR>");
                        }
                        if (m_scriptInterruptedCount > 0)
                        {
                            message += ("Interrupted: " + m_scriptInterruptedCount + "<BR>");
                        }
                        if (m_scriptExceptionCount > 0)
                        {
                            message += ("Exceptions: " + m_scriptExceptionCount + "<BR>");
                        }

                        // Passes only with no failures or exceptions and no abort on the last run.
                        // Example: 4 successes and 1 interrupted with no abort still pass.
                        testSuiteResult = new TestSuiteResult(m_xmlTestSuitePass.getTestSuiteName(), (m_scriptFailureCount + m_scriptExceptionCount == 0) && (!abort), status, true, message);
                    }
                }
                catch(CodeGenException codeEx)
                {
                    // A CodeGenException that escapes the entity loop ends the pass and becomes
                    // the suite result.
                    codeEx.printStackTrace();
                    testSuiteResult = new TestSuiteResult(codeEx);
                }
                catch(Exception ex)
                {
                    // Any other exception from the loop becomes the suite result; counts gathered
                    // so far are not reported.
                    ex.printStackTrace();
                    testSuiteResult = new TestSuiteResult(ex);
                }
            }

            // Notify the client that the test suite has completed.
            if (m_testSuiteCallback != null) {
               // Fires after the lock-failure path as well as the normal one, carrying whatever
               // result was produced.
               m_testSuiteCallback.eventTestSuiteCompleted(m_activeScript.getID(), m_activeScriptset.getName(), testSuiteResult);
            }
        }
        finally
        {
            // Runs even if execution throws, so devices are always unlocked and the entry is taken
            // off the queue.
            unlockAllDevices();

            removeFromQueue();

            // Give the sponsor a chance to clean-up the device(s).
            try {
                // The five-second wait also runs when locking failed. An interruption during the
                // wait is caught and the method still returns.
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
            }
        }

        return testSuiteResult;
    }
    
    /**
     * Prepares devices, interfaces and environment for the pass, then runs it through execute().
     * Only a null device group array is rejected up front.
     */
    public TestSuiteResult execute(String[] deviceGroups, String environment)
    {
        if (deviceGroups == null)
        {
            throw new InvalidParamException("Error: Invalid device name parameter, cannot be null.");
        }

        Script script = null;
        try
        {
            // A suite missing from the database is logged and run anyway, with script left null.
            script = findScript(m_xmlTestSuitePass.getTestSuiteScriptID());
        }
        catch(ScriptNotFoundException ex)  //Allow TestSuites to be run without an existing TestSuite, but log it.
        {
            Log.info("Test suite - " + m_xmlTestSuitePass.getTestSuiteName() + " - not found in the database.");
        }
        //Make sure active script is set before attempting to create the device interface (it needs this information).
        CustomerPackageInstance [] customerPackageInstances = (CustomerPackageInstance[])m_dataAccess.getTrackingObjects(CustomerPackageInstance.class);
                      
        // When no script record exists, the active script set before this call is kept.
        if(script != null)
            setActiveScript(script);
        
        // The pass's device map values, in the map's iteration order, form the input to
        // createDeviceArray.
        Device [] inputDevices = m_xmlTestSuitePass.getDeviceMap().values().toArray(new Device[m_xmlTestSuitePass.getDeviceMap().size()]);
        
        // Builds the device array from the pass's devices and the requested groups; this array
        // decides the interface slots.
        m_devices = createDeviceArray(inputDevices, deviceGroups);
        
        // Ten slots are allocated; each index of m_devices fills the slot of the same index, from
        // last to first.
        m_deviceInterfaces = new DeviceInterface[10];
        for(int deviceIndex = m_devices.length; --deviceIndex >= 0;)
        {
            // An empty device slot gets a null interface, and null interfaces are skipped by
            // locking's device set and the package lookup.
            m_deviceInterfaces[deviceIndex] = (m_devices[deviceIndex] != null) ? new NewDeviceInterface(this, m_ensembleManager, m_devices[deviceIndex], deviceIndex) : null;
            
            if (m_deviceInterfaces[deviceIndex] != null)
            {
                //Find the CustomerPackageInstanceID
                boolean bFound = false;
                // Stays -1 when nothing matches, and -1 is still stored on the interface.
                int customerPackageInstanceId = -1;
                // The first instance in array order with a positive trial ID and the
                // DA_PRO_TRIAL_PACKAGE_ID package is picked without looking at the device, so
                // every device gets the same ID when one exists.
                if(customerPackageInstances != null && customerPackageInstances.length > 0)
                {
                    for(int i=0;i<customerPackageInstances.length;i++)
                    {
                        if(customerPackageInstances[i].getCustomerTrialID() > 0 && customerPackageInstances[i].getPackageInstanceID() == DA_PRO_TRIAL_PACKAGE_ID)
                        {
                            customerPackageInstanceId = customerPackageInstances[i].getID();
                            break; //prefer DA Pro Trial
                        }
                    }
                }
                
                // Fallback for each device: instances are tried in array order. Within each, an
                // entry for this device whose package instance has a sponsor is preferred, then
                // any entry for the device. The first instance with either match wins, even if a
                // later one has a sponsored match.
                if(customerPackageInstanceId == -1 && customerPackageInstances != null && m_devices[deviceIndex] != null)
                {
                    for(CustomerPackageInstance cpi : customerPackageInstances)
                    {
                        PackageInstanceDevice [] pids = cpi.getPackageInstance().getPackageInstanceDevices();
                        for(PackageInstanceDevice d : pids)
                        {
                            //First loop (looking for a device that has an associated sponsor)
                            if(d.getDeviceID() == m_devices[deviceIndex].getID() && d.getPackageInstance().getSponsorID() > 0)
                            {
                                customerPackageInstanceId = cpi.getID();
                                bFound = true;
                                break; 
                            }
                        }
                        // The unsponsored search runs only when this instance gave no sponsored
                        // match.
                        if(customerPackageInstanceId == -1)
                        {
                            //If we aren't using a DA Pro Trial, and we can't find an associated sponsor, look for our device without an associated sponsor.
                            for(PackageInstanceDevice d : pids)
                            {
                                if(d.getDeviceID() == m_devices[deviceIndex].getID())
                                {
                                    customerPackageInstanceId = cpi.getID();
                                    bFound = true;
                                    break;
                                }
                            }
                        }
                        
                        // Ends the search over instances once this device has an ID.
                        if(bFound)
                        {
                            bFound = false;
                            break;
                        }
                    }
                }
                
                // Every non-null interface gets an ID, possibly -1.
                m_deviceInterfaces[deviceIndex].setCustomerPackageInstanceId(customerPackageInstanceId);
            }

        }       
        
        // An unknown environment name leaves the current active environment in place.
        TestEnvironment testEnvironment = findTestEnvironment(environment);
        if(testEnvironment != null)
            m_activeEnvironment = testEnvironment;

        if (m_testConsole != null)
        {
            // The console receives the script, which may be null, and the devices for database
            // logging before the mode check below.
            m_testConsole.setDatabaseLoggingObjects(m_dataAccess, m_ensembleManager, script, m_devices);

            //Default to verbose mode if we don't end up running from the DB.
            if (script == null && m_testConsole.getConsoleMode() == TestSuiteConsole.MODE_DATABASE)
            {
                // With no script record, database mode is replaced by verbose mode for this run.
                Log.info("Test suite - " + m_xmlTestSuitePass.getTestSuiteName() + " setting mode to verbose");
                m_testConsole.setConsoleMode(TestSuiteConsole.MODE_VERBOSE); 
            }
        }

        // All device, interface and environment fields are set before execute() reads them.
        return execute();        
    }

    /**
     * Each run gets a new TestManager. A macro run sees only the device in its slot; any other run
     * sees every interface.
     */
    private TestResult executeScript(TestScript testScript, TestSuiteScriptPath scriptPath, boolean isMacro, int slotNum, Stringtable globalStringTable, Set<Device> deviceSet)
    {
        // Initialize an instance of the test manager.
        TestManager testManager = new TestManager(m_dataAccess, m_ensembleManager, m_testSuiteCallback, testScript, isMacro?getMacroDeviceInterfaces(slotNum):m_deviceInterfaces);
        // The SIM slots, row variables and environment are passed in before execute, so the script
        // runs with this row's data.
        testManager.setDeviceSimSlots(m_deviceSimSlots);
        testManager.setGlobalStringTable(globalStringTable);
        // The active script ID is switched to this script's ID before it runs.
        setActiveScriptID(scriptPath.getScriptID());
        // Also pass in the active test environment.
        testManager.setTestEnvironment(m_activeEnvironment);
        
        // Captured before execute, so getTimerHelper returns this run's timer helper while the
        // script is running.
        m_timerHelper = testManager.getTimerHelper();
        
        TestResult testResult = testManager.execute();
        
        return testResult;
    }
    
    /**
     * Returns an array as long as the full interface array with only index 0 filled. Example:
     * slotNum 2 gives [interface 2, null, null, ...]; a slotNum outside the array raises
     * ArrayIndexOutOfBoundsException.
     */
    private DeviceInterface[] getMacroDeviceInterfaces(int slotNum)
    {
        DeviceInterface[] deviceInterfaces = new DeviceInterface[m_deviceInterfaces.length];
        deviceInterfaces[0] = m_deviceInterfaces[slotNum];
        return deviceInterfaces;
    }

    /**
     * Returns null until the first script has started.
     */
    @Override
    public TimerHelper getTimerHelper()
    {
        return m_timerHelper;
    }
}
