package com.mc.test.script;

/**
 * The purpose of TimerHelper is to facilitate scripts that have
 * timed sections.  At the beginning and end of a timed section,
 * setStartNow() and setEndNow() methods are called to calculate
 * the total time elapsed.  These values can also be overridden by
 * manually calling setTimeInMilliseconds().
 */
public class TimerHelper
{
   // Member variables
   protected ITestCallback m_testCallBack = null;


   /**
    * Constructor
    */
   public TimerHelper(ITestCallback testCallBack)
   {
      // Every method forwards to this callback, and none checks it for null.
      m_testCallBack = testCallBack;
   }


   // !
   // ! PUBLIC METHODS
   // !

   /**
    * This method sets the start time of the passed in timer name.
    *
    * @param timerName String
    */   
   public void setStartNow(String timerName)
   {
      m_testCallBack.setStartNow(timerName);      
   }


   /**
    * This method sets the end time of the passed in timer name.
    *
    * @param timerName String
    */
   public void setEndNow(String timerName)
   {
      m_testCallBack.setEndNow(timerName);
   }


   /**
    * This method sets the time of the passed in timer name
    * in milliseconds.
    *
    * @param timerName String
    * @param value int
    */  
   public void setTimeInMilliseconds(String timerName, int value)
   {
      // The value given here replaces whatever setStartNow and setEndNow measured for this timer
      // name.
      m_testCallBack.setTimeInMilliseconds(timerName, value);
   }


   /**
    * This method returns the time of the passed in timer name
    * in milliseconds.
    *
    * @param timerName String
    *
    * @return int
    */
   public int getTimeInMilliseconds(String timerName)
   {
      return (m_testCallBack.getTimeInMilliseconds(timerName));
   }
}
