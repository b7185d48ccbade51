package com.mc.test.script;

import com.mc.common.Log;
import com.mc.common.Stringtable;
import com.mc.common.dos.ResourceUtil;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.util.VariableUtil;
import com.mc.common.util.file.CSVFileReader;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.ResourceBundleParameter;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptDevice;
import com.mc.obmodel.TestEnvironment;
import com.mc.obmodel.TestEnvironmentVar;
import com.mc.obmodel.TestEnvironmentVarValue;
import com.mc.obmodel.comparator.ScriptDeviceAlphaComparator;
import com.mc.test.common.AbstractTestManager;
import com.mc.test.common.DeviceInterface;
import com.mc.test.common.NewDeviceInterface;
import com.mc.test.common.exception.InvalidParamException;
import com.mc.test.script.exception.TestComplete;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TestManager runs scripts against a set of devices and reports
 * their progress to a test callback.  It also offers helper methods
 * that scripts written in Java can use.
 */
public class TestManager extends AbstractTestManager
{
   // Member variables
   private TestScript m_testScript = null;
   private TimerHelper m_timerHelper = null;
   private ConcurrentHashMap<String,Object> m_repository = new ConcurrentHashMap<String, Object>();


   /**
    * Constructor
    *
    * @param dataAccess Object
    * @param ensembleManager Object
    * @param testCallback Object
    * @param testScript Object
    * @param devices Object[]
    */
   public TestManager(DataAccess dataAccess, EnsembleManager ensembleManager, ITestCallback testCallback,
         TestScript testScript, Device[] devices)
   {
      super(dataAccess, ensembleManager, testCallback, devices, 0);

      m_testScript = testScript;
   }


   /**
    * Constructor
    *
    * @param dataAccess Object
    * @param ensembleManager Object
    * @param testCallback Object
    * @param testScript Object
    * @param devices Object[]
    * @param previewUserID int
    */
   public TestManager(DataAccess dataAccess, EnsembleManager ensembleManager, ITestCallback testCallback,
         TestScript testScript, Device[] devices, int previewUserID)
   {
      super(dataAccess, ensembleManager, testCallback, devices, previewUserID);

      m_testScript = testScript;
   }


   /**
    * Constructor
    *
    * @param dataAccess Object
    * @param ensembleManager Object
    * @param testCallback Object
    * @param testScript Object
    * @param deviceInterfaces Object[]
    */
   public TestManager(DataAccess dataAccess, EnsembleManager ensembleManager, ITestCallback testCallback,
         TestScript testScript, DeviceInterface[] deviceInterfaces)
   {
      super(dataAccess, ensembleManager, testCallback, deviceInterfaces);

      m_testScript = testScript;
   }


   /**
    * Constructor
    * This constructor is used when we execute scripts from the console.
    *
    * @param consoleMode int
    */
   public TestManager(int consoleMode)
   {
      super(consoleMode);

      // A negative console mode builds no console, and the callback stays as the base constructor
      // left it.
      if (consoleMode >= 0)
      {
         m_testConsole = new TestConsole(this, consoleMode);
         m_testCallback = m_testConsole;
      }
   }


   // !
   // ! PUBLIC METHODS
   // !

   /**
    * This method copies the values of the active test environment
    * variables from the nested variables into the original variables.
    * @param origVars map against which the macro is being run
    * @param nestedVars map of variables within the macro
    */

   public void copyEnvVars(Map<String,String> origVars , Map<String,String> nestedVars )
   {
      if(null != m_activeEnvironment){
         TestEnvironmentVarValue[] varValues = m_activeEnvironment.getTestEnvironmentVarValues();
         for (int varIndex = 0; varIndex < varValues.length; ++varIndex)
         {
            TestEnvironmentVar variable = varValues[varIndex].getTestEnvironmentVar();
            // A name absent from nestedVars is copied as whatever get returns for it, which is
            // null for a HashMap.
            origVars.put(variable.getName(), nestedVars.get(variable.getName()));
         }
      }
   }//end copyEnvVars
   /**
    * This method is used to execute the active script.  It runs the
    * script in a TestRunner thread and does not return until the
    * script is complete.
    *
    * @return TestResult Object
    */
   @Override
   public TestResult execute()
   {
      TestResult testResult = null;
      Map<String,String> testEnvVars = new HashMap<String,String>();

      m_startTime = System.nanoTime();

      // Get the test environment variables.
      if (m_activeEnvironment != null)
      {
         TestEnvironmentVarValue[] varValues = m_activeEnvironment.getTestEnvironmentVarValues();
         for (int varIndex = 0; varIndex < varValues.length; ++varIndex)
         {
            TestEnvironmentVar variable = varValues[varIndex].getTestEnvironmentVar();
            // Later puts overwrite earlier ones. Environment values go in first, then global
            // string table entries, then macro parameter defaults. For example, if X=1 in the
            // environment and X=2 in the global table, the script sees 2; a macro parameter X
            // would replace that with its default.
            testEnvVars.put(variable.getName(), varValues[varIndex].getVarValue());
         }
      }

      if (getGlobalStringTable() != null)
      {
         String[] globalKeys = getGlobalStringTable().keys();
         for (String key : globalKeys)
         {
            testEnvVars.put(key, getGlobalStringTable().get(key));
         }
      }

      // If the active scriptset is a macro, we need to obtain the
      // declared input parameters for that macro.
      if (m_activeScriptset != null && ResourceUtil.isMacro(m_activeScriptset) == true)
      {
         List<ResourceBundleParameter> params = ResourceUtil.getResourceBundleParameters(m_activeScriptset);
         for (ResourceBundleParameter param : params)
         {
            testEnvVars.put(param.getName(), param.getDefaultValue());
         }
      }

      try
      {
         // Lock all devices in the test.
         if(m_executedFromTestSuite==false){

            // A non-null result here means locking produced the outcome. The runner below is then
            // skipped, and this result is what gets reported and returned.
            testResult = lockAllDevices(m_deviceInterfaces);
         }

         // Prepare all the devices by adding event listeners for
         // incoming message.
         if (m_deviceInterfaces != null && m_deviceInterfaces.length > 0)
         {
            for (DeviceInterface di : m_deviceInterfaces)
            {
               if (di != null)
               {
                  // Listeners are added before the runner starts so that no device message during
                  // the script is missed. The finally block removes them again on every path.
                  di.getDeviceIF().addMessageListener(di);
               }
            }
         }

         // Start the test.
         if (m_testCallback != null)
         {
            if (m_activeScript != null)
            {
               // This branch reads m_activeScriptset whenever m_activeScript is set, so both must
               // be set together.
               m_testCallback.eventTestStarted(m_activeScript.getID(), m_activeScriptset.getName());
            }
            else
            if (m_testScript != null)
            {
               m_testCallback.eventTestStarted(m_testScript.getID(), m_testScript.getName());
            }
         }

         if (testResult == null)
         {
            // Create a test runner that will execute the test.  After
            // the thread completes, the test result can then be pulled
            // from this object.
            m_testRunner = new TestRunner(this, m_testScript, m_deviceInterfaces, testEnvVars);
            try
            {
               // Blocks until the script thread finishes. If the join is interrupted, the result
               // read next may still be null.
               m_testRunner.join();
            }
            catch (Exception ex)
            {
               Log.error("TestManager, Error: ", ex);
               ex.printStackTrace();
            }
            // This can be null when the script's execute returns null. That null is passed to
            // eventTestCompleted and returned.
            testResult = m_testRunner.getTestResult();
            m_testRunner = null;
         }

         // Finish the test.
         if (m_testCallback != null)
         {
            Log.info("++++TestManager->execute(), call eventTestCompleted.");

            if (m_activeScript != null)
            {
               m_testCallback.eventTestCompleted(m_activeScript.getID(), m_activeScriptset.getName(), testResult);
            }
            else
            if (m_testScript != null)
            {
               m_testCallback.eventTestCompleted(m_testScript.getID(), m_testScript.getName(), testResult);
            }
         }
      }
      catch (Exception ex)
      {
         Log.error("TestManager, Error: ", ex);
         ex.printStackTrace();
      }
      finally
      {
         // Important.  We must unlock all the devices.
         if(m_executedFromTestSuite==false){
            unlockAllDevices();
         }

         // Release the appropriate devices from the test.
         if (m_deviceInterfaces != null && m_deviceInterfaces.length > 0)
         {
            for (DeviceInterface di : m_deviceInterfaces)
            {
               if (di != null)
               {
                  di.getDeviceIF().removeMessageListener(di);
               }
            }
         }

         removeFromQueue();

         try
         {
            // Waits about five seconds after devices are released and before the callback is
            // woken. An interrupt only ends the wait early.
            Thread.sleep(5000);
         }
         catch (InterruptedException ie)
         { }

         if (m_testCallback != null)
         {
            m_testCallback.wakeup();
         }
      }

      return (testResult);
   }


   /**
    * This method is used by the test console to execute scripts.
    *
    * @param testScript TestScript
    * @param deviceGroups String[]
    * @param environment String
    *
    * @return TestResult Object
    */
   public TestResult execute(TestScript testScript, String[] deviceGroups, String environment)
   {
      if (testScript == null)
      {
         throw (new InvalidParamException("Error: Invalid test script parameter, cannot be null."));
      }
      if (deviceGroups == null)
      {
         throw (new InvalidParamException("Error: Invalid device name parameter, cannot be null."));
      }

      m_testScript = testScript;

      // The following code sets up the device interfaces for the script.

      Script script = findScript(testScript.getID());
      setActiveScript(script);

      // Sort the script devices so that their order matches the
      // device array that will be created below.
      ScriptDevice[] scriptDevices = m_activeScript.getScriptDevices();
      // The sort puts script devices in the same order as the array built below, so index N refers
      // to the same device in both.
      Arrays.sort(scriptDevices, new ScriptDeviceAlphaComparator());

      Device[] inputDevices = new Device[scriptDevices.length];
      for (int cntr = 0, length = scriptDevices.length; cntr < length; cntr++)
      {
         inputDevices[cntr] = scriptDevices[cntr].getDevice();
      }
      Device[] devices = createDeviceArray(inputDevices, deviceGroups);

      // The slot array always holds 10 entries, the same maximum printDeviceInfo reports. It is
      // filled from the last device index down, and null devices leave null slots.
      m_deviceInterfaces = new DeviceInterface[10];
      for (int deviceIndex = devices.length; --deviceIndex >= 0; )
      {
         m_deviceInterfaces[deviceIndex] = devices[deviceIndex] != null ?
            new NewDeviceInterface(this, m_ensembleManager, devices[deviceIndex], deviceIndex) : null;
      }

      TestEnvironment testEnvironment = findTestEnvironment(environment);
      // The active environment is replaced only when the name resolves; otherwise any earlier
      // environment stays active.
      if (testEnvironment != null)
      {
         m_activeEnvironment = findTestEnvironment(environment);
      }


      if(m_testConsole!=null ){
         m_testConsole.setDatabaseLoggingObjects(m_dataAccess,m_ensembleManager,script,devices);
      }
      return (execute());
   }



   /**
    * This method will cause a script to exit immediately.
    *
    * @param successflag boolean
    * @param successMsg String
    * @param message String
    */
   public void exitScript(boolean successflag, String successMsg, String message)
   {
      // This never returns. TestRunner.run catches TestComplete as the normal end of a script and
      // uses its result.
      TestResult res = new TestResult(m_testScript.getName(), successflag, successMsg, true, message);
      throw new TestComplete(res);
   }


   /**
    * This method will cause a script in a script set to exit.
    *
    * @param title String
    * @param successflag boolean
    * @param successMsg String
    * @param message String
    */
   public void exitScript(String title, boolean successflag, String successMsg, String message)
   {
      // Same as the form above, except the caller supplies the title instead of the running
      // script's name.
      TestResult res = new TestResult(title, successflag, successMsg, true, message);
      throw new TestComplete(res);
   }

   /**
    * Method to retrieve KPI values for the script run.  No values are
    * collected, so this returns null.
    * @return HashMap
    */

   public HashMap getKpiValues(  )
   {
      Log.debug3( "TestManager", "Calling to get KPI values for this script run" );
      // This method always returns null.
      HashMap allKpiValues = null;
      return allKpiValues;
   }


   /**
    * This method is used by the test console to return the Timer Helper.
    *
    * @return TimerHelper Object
    */
   @Override
   public TimerHelper getTimerHelper()
   {
      if (m_timerHelper != null)
      {
         return (m_timerHelper);
      }
      // When no helper is cached, each call builds a new one. A helper keeps no state of its own
      // and sends all timing to the callback.
      return (new TimerHelper(m_testCallback));
   }


   /**
    * This method retrieves device information for a given script.
    *
    * @param testScript TestScript Object
    */
   public void printDeviceInfo(TestScript testScript)
   {
      if (testScript == null)
      {
         throw (new InvalidParamException("Error: Invalid test script parameter, cannot be null."));
      }

      Script script = findScript(testScript.getID());
      setActiveScript(script);
      ScriptDevice[] scriptDevices = m_activeScript.getScriptDevices();
      Arrays.sort(scriptDevices, new ScriptDeviceAlphaComparator());

      Log.info("Device Information for script \"" + m_activeScriptset.getName() + "\":");
      Log.info("--------------------------------------------------------------------");
      for (int cntr = 0; cntr < scriptDevices.length; cntr++)
      {
         // Indexes are shown starting at 1, so the first sorted device is printed as index 1.
         Log.info("Device Index (" + (cntr + 1) + "), Name: " + scriptDevices[cntr].getDevice().getName());
      }
      Log.info("--------------------------------------------------------------------");
      Log.info("Max slots supported: " + 10);
   }


   /**
    * This is a convenience method used by the script and java API
    * to replace a variable in the passed in string with a variable
    * that already exists in the passed in map object.
    *
    * @param orig String Object
    * @param variables Map Object
    *
    * @return String
    */
   public String replace(String orig, Map<String,String> variables)
   {
      VariableUtil util = new VariableUtil(orig);
      return (util.replaceVariables(variables));
   }


   /**
    * This is a convenience method used by the script and java API
    * to replace a variable in the passed in string with a variable
    * that already exists in the passed in Stringtable object.
    *
    * @param orig String Object
    * @param variables Stringtable Object
    *
    * @return String
    */
   public String replace(String orig, Stringtable variables)
   {
      VariableUtil util = new VariableUtil(orig);
      return (util.replaceVariables(variables));
   }


   /**
    * This method is called at the completion of every step.
    *
    * @param deviceIF DeviceIF Object
    * @param stepID int
    * @param stepDesc String
    * @param variables Map Object
    * @param originalPosition int
    */
   @Override
   public void reportStatusAtStepEnd(DeviceIF deviceIF, int stepID, String stepDesc, Map<String,String>
         variables, int originalPosition)
   {
      if (m_testCallback != null)
      {
         if (m_activeScript != null)
         {
            m_testCallback.eventTestStatusAtStepEnd(deviceIF, m_activeScript.getID(), stepID, stepDesc, variables,
                  originalPosition);
         }
         else
         if (m_testScript != null)
         {
            m_testCallback.eventTestStatusAtStepEnd(deviceIF, m_testScript.getID(), stepID, stepDesc, variables,
                  originalPosition);
         }
      }
      // The device display is cleared after every step, even when no callback is set.
      deviceIF.sendDeviceDisplay("");
   }


   /**
    * This method is called at the beginning of every step.
    *
    * @param deviceIF DeviceIF Object
    * @param stepID int
    * @param stepDesc String
    * @param variables Map Object
    * @param originalPosition int
    */
   @Override
   public void reportStatusAtStepStart(DeviceIF deviceIF, int stepID, String stepDesc, Map<String,String>
         variables, int originalPosition)
   {
      if (m_testCallback != null)
      {
         if (m_activeScript != null)
         {
            m_testCallback.eventTestStatusAtStepStart(deviceIF, m_activeScript.getID(), stepID, stepDesc, variables,
                  originalPosition);
         }
         else
         if (m_testScript != null)
         {
            m_testCallback.eventTestStatusAtStepStart(deviceIF, m_testScript.getID(), stepID, stepDesc, variables,
                  originalPosition);
         }
      }
      // Shows the step text on the device, then pauses about 100 ms at every step start. An
      // interruption only cuts the pause short.
      deviceIF.sendDeviceDisplay(stepDesc);
      try
      {
         Thread.sleep(100);
      }
      catch (Exception ex) {}
   }

   /**
    * This method is used to read the CSV datafile and parse the contents.The field headers
    * are the CSV parameter names. By default, the first line of the CSV file contains the field names,
    * (these are the column headers in Excel).
    *
    * @param dataSetFileName String
    * @return CSVFileReader
    */
   public Object parseCSVFileAndInitScriptVariables(String dataSetFileName){

      // The result is null both for a null file name and for any failure while reading.
      // setScriptVariables treats null as "no data".
      CSVFileReader csvFileReader = null;
      try{

         if(dataSetFileName != null)
         {
            File file = new File(dataSetFileName);
            csvFileReader = new CSVFileReader(file.getAbsolutePath());
            csvFileReader.processCSVFile();
         }
      }catch (Exception e){
         return null;
      }
      return csvFileReader;
   }


   /**
    * This method is used to initialize the script variables using the parsed CSV file data.The initialization
    * is done prior to set each script variable in every loop in the setScriptVariables method.
    * The purpose of this method is to make sure every script variable exists.
    *
    * @param csvFileReader Object
    * @param scriptVariables Stringtable
    */
   public void initDataSetScriptVariables(CSVFileReader csvFileReader, Stringtable scriptVariables){

      // Unlike setScriptVariables, this requires a non-null reader.
      String[] headers = csvFileReader.getHeaders();
      for(String h : headers){
         // Each header starts as a single space, not an empty string, so every column name exists
         // as a variable before the first loop.
         scriptVariables.put(h," ",true);
      }
   }

   /**
    * This method is used to set the script variables using the parsed CSV file data if any.
    * A header without a value for the given loop is set to blank.
    *
    * @param parsedCSVData object
    * @param scriptVariables Map
    */
   public void setScriptVariables(Object parsedCSVData, Map<String,String> scriptVariables, int loopCntr){

      if(parsedCSVData != null) {

         CSVFileReader csvFileReader = (CSVFileReader) parsedCSVData;

         String[] headers = csvFileReader.getHeaders();
         for(String h : headers){
            ArrayList<String> vals = csvFileReader.getCSVValues(h);
            // loopCntr is a 0-based row index. For example, a column with 3 values gives its third
            // value at loopCntr 2, and a single space at loopCntr 3 or later.
            if(vals.size() > loopCntr){
               scriptVariables.put(h,vals.get(loopCntr));
            }else{
               scriptVariables.put(h," ");
            }
         }
      }
   }

   /**
    * This method is used to add an object to the reposotory which is a ConcurrentHashMap.
    * The object can later be retrieved from any other iteration of the running script.
    *
    * @param name String
    * @param obj Object
    */
   public void putObjectIntoRepository(String name, Object obj){
      // ConcurrentHashMap rejects null keys and null values with a NullPointerException. A put on
      // an existing name replaces the earlier object.
      m_repository.put(name,obj);
   }

   /**
    * This method is used to retrieve an object from the repository which is a ConcurrentHashMap.
    *
    * @param name String
    */
   public Object getObjectFromRepository(String name){
      // Returns null for an unknown name. A null name throws NullPointerException.
      return m_repository.get(name);
   }

   /**
    * This method is used to remove an object from the repository which is a ConcurrentHashMap.
    *
    * @param name String
    */
   public void removeObjectFromRepository(String name){
      m_repository.remove(name);
   }

   /**
    * This method is used to clear the repository.
    */
   public void clearRepository(){
      m_repository.clear();
   }
}
