/*
 * Holds the scheduling context of a test cycle run on top of the multi-device script helper: the
 * schedule, trigger and run IDs, whether to append to the last result, and a set of excluded
 * schedule items. The incremental-results accessors only pass through to the parent.
 */
package com.mc.api.testcycle.helper;

import com.mc.api.scheduler.ScheduleExcludedItem;
import com.mc.api.script.helper.MultiDeviceScriptHelper;

import java.util.Collection;
import java.util.HashSet;

public class TestCycleHelper extends MultiDeviceScriptHelper
{
   /**
    * Grows across calls to setExcludedItems. Being a HashSet, it merges items equal by equals and
    * keeps no order.
    */
   private final Collection<ScheduleExcludedItem> exclusions = new HashSet<ScheduleExcludedItem>();
   /**
    * Each scalar is volatile, so a value set on one thread is visible to readers on another. The
    * fields are still written one by one and never as a group.
    */
   private volatile int scheduleID;
   private volatile long triggerID;
   private volatile long runID;
   private volatile boolean appendResult;

   public void setSaveIncrementalResults(boolean b)
   {
      super.setSaveIncrementalResults(b);
   }

   public boolean getSaveIncrementalResults()
   {
      return super.getSaveIncrementalResults();
   }

   public void setAppendToLastResult(boolean value)
   {
      appendResult = value;
   }

   public boolean getAppendToLastResult()
   {
      return appendResult;
   }

   public void setRunID(long runID)
   {
      this.runID = runID;
   }

   public long getRunID()
   {
      return runID;
   }

   public void setExcludedItems(Collection<ScheduleExcludedItem> items)
   {
      // Adds to any earlier exclusions rather than replacing them. A null collection throws
      // NullPointerException from addAll.
      exclusions.addAll(items);
   }

   public Collection<ScheduleExcludedItem> getExclusions()
   {
      return new HashSet<ScheduleExcludedItem>(exclusions); // return a copy
   }

   public int getTestScheduleID() { return scheduleID; }

   public void setTestScheduleID(int scheduleID) { this.scheduleID = scheduleID; }

   public long getTriggerID() { return triggerID; }

   public void setTriggerID(long triggerID) { this.triggerID = triggerID; }
}
