package com.mc.test.script;

import com.mc.test.common.AbstractTestResult;

/**
 * This class holds the result of a script or macro run.
 */
public class TestResult extends AbstractTestResult
{
   // Member variables
   protected boolean m_isMacro;
   protected String m_resultMessage = null;


   /**
    * Default constructor.
    */
   public TestResult()
   {
   }


   /**
    * Constructor
    * This constructor is called when an exception occurs during test
    * execution.
    *
    * @param ex Object
    */
   public TestResult(Exception ex)
   {
      // This form leaves m_isMacro false and m_resultMessage null, so getScriptName gives the
      // "Script " prefix.
      super(ex);
   }


   /**
    * Constructor
    * The script message is also kept as the result message.
    *
    * @param scriptName String
    * @param scriptSuccess boolean
    * @param scriptReturnCode String
    * @param isReturnCodeGlobal boolean
    * @param scriptMessage String
    */
   public TestResult(String scriptName, boolean scriptSuccess, String scriptReturnCode, boolean isReturnCodeGlobal,
         String scriptMessage)
   {
      super(scriptName, scriptSuccess, scriptReturnCode, isReturnCodeGlobal, scriptMessage);
      m_isMacro = false;
      // The script message doubles as the result message in this form.
      m_resultMessage = scriptMessage;
   }


   /**
    * Constructor
    *
    * @param scriptName String
    * @param scriptSuccess boolean
    * @param scriptReturnCode String
    * @param isReturnCodeGlobal boolean
    * @param scriptMessage String
    * @param isMacro boolean
    */
   public TestResult(String scriptName, boolean scriptSuccess, String scriptReturnCode, boolean isReturnCodeGlobal,
         String scriptMessage, boolean isMacro)
   {
      super(scriptName, scriptSuccess, scriptReturnCode, isReturnCodeGlobal, scriptMessage);
      m_isMacro = isMacro;
      m_resultMessage = scriptMessage;
   }


   /**
    * Constructor
    *
    * @param scriptName String
    * @param scriptSuccess boolean
    * @param scriptReturnCode String
    * @param isReturnCodeGlobal boolean
    * @param scriptMessage String
    * @param resultMessage String
    */
   public TestResult(String scriptName, boolean scriptSuccess, String scriptReturnCode, boolean isReturnCodeGlobal,
         String scriptMessage, String resultMessage)
   {
      super(scriptName, scriptSuccess, scriptReturnCode, isReturnCodeGlobal, scriptMessage);
      m_isMacro = false;
      // Here the result message is kept separately from the script message passed to the
      // superclass.
      m_resultMessage = resultMessage;
   }


   // !
   // ! PUBLIC METHODS
   // !

   /**
    * This method returns the test script name.
    *
    * @return String
    */
   @Override
   public String getScriptName()
   {
      // For example, a macro named Login reports "Macro Login", and the same name as a script
      // reports "Script Login".
      return (m_isMacro == true ? "Macro " + m_scriptName : "Script " + m_scriptName);
   }


   /**
    * This method returns the string message returned by the Script or Macro.
    *
    * @return String
    */
   public String getResultMessage()
   {
      return (m_resultMessage);
   }
}
