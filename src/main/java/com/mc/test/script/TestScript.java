package com.mc.test.script;

import com.mc.codegen.CompoundString;
import com.mc.common.ParserException;
import com.mc.test.common.DeviceInterface;
import com.mc.test.script.exception.VariableNotFoundException;

import java.util.Map;

/**
 * This class is the overall class that represents a script or a piece
 * of script.
 * It is required by TestManager.
 */
public class TestScript
{
   /**
    * This method obtains the Script's ID.
    *
    * @return int
    */
   public int getID()
   {
      // TestManager reports this ID to the callback whenever no active script is set.
      return (0);
   }


   /**
    * This method returns the Script's name.
    *
    * @return String
    */
   public String getName()
   {
      // With this null name, TestRunner names its thread "null Thread".
      return (null);
   }


   /**
    * This method returns the number of devices required to
    * execute the script.
    *
    * @return int
    */
   public int getNumDevices()
   {
      return (1);
   }


   /**
    * This method returns a boolean that suggests whether or
    * not certain matching devices are allowed to execute this
    * test.
    *
    * @param deviceInterface DeviceInterface Object
    *
    * @return boolean
    */
   public boolean getSupportsDevice(DeviceInterface deviceInterface)
   {
      return (false);
   }


   public String replaceVars( String original , Map<String,String> envVars )
   {
      CompoundString compoundString = null;
      String finalResult = original;

      //Main process starts
      try{
         // A badly formed variable reference such as an unclosed $( fails here. A literal $ must
         // be written as $$.
         compoundString = new CompoundString(original);
      }
      //On parse exception we need to throw exception with appropriate message
      catch (ParserException ex)
      {
           throw new VariableNotFoundException("The text \""+original+"\" seems to contain variables, "+
                      "but it is not formatted properly.  Variables should always be "+
                      "formatted with the following syntax: $(my_variable).  To place "+
                      "a single $ character in text, use $$.");
      }

      try
      {
         // A reference to a name missing from envVars fails here rather than being left in the
         // text.
         finalResult= compoundString.evaluate(envVars, 0);
      }


      // if variable not found in the string table then we should throw an Exception
      catch (ParserException ex)
      {
          // Only the parser's message is kept in the new exception.
          throw new VariableNotFoundException( ex.getMessage() );
      }
    return finalResult;
    }//end replaceVars()

   /**
    * This method is called to run this script.
    *
    * @param testManager TestManager Object
    * @param deviceInterfaces DeviceInterface[]
    * @param scriptVariables Map Object
    *
    * @return TestResult Object
    */
   public TestResult execute(TestManager testManager, DeviceInterface[] deviceInterfaces,
         Map<String,String> scriptVariables)
   {
      // A null return passes through TestRunner and TestManager unchanged, and becomes the
      // reported test result.
      return (null);
   }
}//ends TestScript
