package com.mc.test.script;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.netobjects.ContextMessage;
import com.mc.test.common.DeviceInterface;
import com.mc.test.common.exception.UserInterrupt;
import com.mc.test.script.exception.TestComplete;

import java.util.HashMap;
import java.util.Map;

/**
 * The purpose of the TestRunner is to execute the script within a thread.
 */
public class TestRunner extends Thread
{
   protected TestManager m_testManager;
   protected TestScript m_testScript;
   protected DeviceInterface[] m_deviceInterfaces;
   protected Map<String,String> m_testVariables = new HashMap<String,String>();
   protected TestResult m_testResult = null;

   /**
    * Constructor.
    *
    * @param testManager TestManager Object
    * @param testScript TestScript Object
    * @param deviceInterfaces DeviceInterface[]
    * @param testEnvVars Map Object
    */
   public TestRunner(TestManager testManager, TestScript testScript, DeviceInterface[] deviceInterfaces,
         Map<String,String> testEnvVars)
   {
      m_testManager = testManager;
      m_testScript = testScript;
      m_deviceInterfaces = deviceInterfaces;
      // The entries are copied into this runner's own map, so a script that changes its variables
      // does not alter the caller's map.
      for (String key : testEnvVars.keySet())
      {
         m_testVariables.put(key, testEnvVars.get(key));
      }

      // Set thread name.
      setName(testScript.getName() + " Thread");

      Log.info("TestScript type: " + testScript.getClass().getName());

      // The thread starts from the constructor, so every field must be assigned before this line.
      // Start makes those assignments visible to the new thread.
      start();
   }


   /**
    * This method will set context_message for every device
    * so that any message received by device interface can be
    * tagged with the context_message.
    */
   private void setContextMessageForDevices() {
      // m_deviceInterfaces must be non-null. Null slots are skipped.
      for(int i=0; i<m_deviceInterfaces.length;i++) {
         if (m_deviceInterfaces[i] != null) {
            setContextMessageForDevice(m_deviceInterfaces[i].getDeviceIF(), m_testManager.getContextMessage());
         }
      }
   }

   /**
    * This method removes the context_message for every device
    * after script execution is finished so that any message
    * received by device interface wont be tagged with context
    * message.
    */
   private void unsetContextMessageForDevices() {
      for(int i=0; i<m_deviceInterfaces.length;i++) {
         if (m_deviceInterfaces[i] != null) {
            setContextMessageForDevice(m_deviceInterfaces[i].getDeviceIF(), null);
         }
      }
   }


   /**
    * This method sends the context message to deviceInterface.
    *
    * @param deviceInterface    DeviceIF
    * @param message            String
    */
   private void setContextMessageForDevice(DeviceIF deviceInterface, String message) {
      ContextMessage contextMessage = new ContextMessage();
      contextMessage.setcontextMessage(message);
      contextMessage.send(deviceInterface);
   }


   // !
   // ! Methods implemented from Thread
   // !

   /**
    * The run method of the thread.
    */
   @Override
   public void run()
   {
      try
      {
         // The script will run here.
         setContextMessageForDevices();
         m_testResult = m_testScript.execute(m_testManager, m_deviceInterfaces, m_testVariables);
      }
      catch (TestComplete complete)
      {
         // Normally, this is how the test completes.
         m_testResult = complete.getTestResult();
      }
      catch (Exception ex)
      {
         // This is for abnormal completion, such as when a test is
         // aborted in the middle.
         // We still print the exception message if the exception
         // is not a UserInterrupt.
         if (!(ex instanceof UserInterrupt)) {
            Log.error("TestRunner, Error: " + ex);
            Log.error(ex);
         }

         m_testResult = new TestResult(ex);
      }

      // We must clear any watches that may have been executed.
      for (int cntr = m_deviceInterfaces.length; --cntr >= 0; )
      {
         if (m_deviceInterfaces[cntr] != null)
         {
            m_deviceInterfaces[cntr].clearWatches();
         }
      }
      unsetContextMessageForDevices();
   }


   // !
   // ! PUBLIC METHODS
   // !

   /**
    * This method is called to obtain the test results.
    *
    * @return TestResult Object
    */
   public TestResult getTestResult()
   {
      return (m_testResult);
   }
}
