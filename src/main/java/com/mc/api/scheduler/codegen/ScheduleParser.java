/*
 * Turns a schedule XML document into typed values: scalar settings read from the schedule node, a
 * ScheduleTime built from one recurrence object per recurrence child, a primary-to-slot device
 * map, and a list of excluded script/MCD pairs. The string overload converts the text to a
 * DataNode tree and hands it to the tree overload, which fills every field in a single pass. Both
 * overloads are synchronized on the instance, but the getters are not, so readers see whatever the
 * last parse left. Getters return null or defaults until a parse has run, and filterOutMCDs needs
 * the device association that parse builds.
 */
package com.mc.api.scheduler.codegen;

import com.mc.api.scheduler.ScheduleDeviceAssociation;
import com.mc.api.scheduler.ScheduleExcludedItem;
import com.mc.api.scheduler.ScheduleTime;
import com.mc.api.scheduler.recurrence.ScheduleRecurrence;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunContinuous;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunContinuousFiltered;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunDaily;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunOnce;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunTriggered;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceType;
import com.mc.common.DataNode;
import com.mc.common.ParserException;
import com.mc.common.util.StringUtil;
import com.mc.common.util.xml.DataNodeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser for Schedule input XML file. It initializes and
 * exposes all values parsed from the file to interested parties.
 */
public class ScheduleParser
{
    /** Root node */
    public static final String ROOT_NODE = "root";

    /** Schedule node */
    public static final String SCHEDULE_NODE = "schedule";

    /**
     * Text under the schedule node that becomes the schedule ID; blank text yields 0.
     */
    public static final String ID = "id";
    
    public static final String LOCATION = "location";

    public static final String DEVICES_NODE = "devices";

    public static final String PRIMARY_DEVICE_NODE = "primaryDevice";

    /**
     * Path used under each primary device node; each node returned supplies its slot name through
     * its own node name, not through a child value.
     */
    public static final String SECONDARY_DEVICE_NODE = "slot";
    
    public static final String DEVICE_MCD = "mcd";
    
    /**
     * Its text must match a ScheduleRecurrenceType constant name exactly, because parse passes it
     * to Enum.valueOf; any other text throws IllegalArgumentException and a missing value throws
     * NullPointerException.
     */
    public static final String ACTIVE_RECURRENCE_TYPE = "mode";

    public static final String RECCURENCS_NODE = "recurrences";

    public static final String RECURRENCE_NODE = "recurrence";

    public static final String MAXIMUM_RUN_TIME = "maximumRunTime";
    
    public static final String DEVICE_LOCK_TIMEOUT = "deviceLockTimeout";

    /** run once */
    public static final String RECURRENCE_RUN_TIME = "runTime";

    public static final String DESCRIPTION = "description";    
    
    /** continuous  */
    public static final String RECURRENCE_START_TIME = "startTime";

    /** continuous */
    public static final String RECURRENCE_END_TIME = "endTime";

    /** continuous */
    public static final String RECURRENCE_DAY_START_TIME = "dayStartTime";

    /** continuous */
    public static final String RECURRENCE_DAY_END_TIME = "dayEndTime";
    
    /** continuous */
    public static final String RECURRENCE_INTERVAL = "interval";

    /** continuous filtered, daily */
    public static final String DAYS_NODE = "days";

    /** continuous filtered, daily */
    public static final String DAY_NODE = "days";

    /** continuous filtered, daily */
    public static final String RUN_ENABLED = "run";

    public static final String EXCULDED_ITEMS_NODE = "excludedItems";

    public static final String EXCULDED_ITEM_NODE = "excludedItem";

    public static final String SCRIPT = "script";

    public static final String MCD = "mcd";

    public static final String IS_MONITOR_SCHEDULE = "isMonitorSchedule";
    
    public static final String TIMEZONE_ID = "TimeZoneID";   
    
    public static final String MONITOR_TYPE = "MonitorType";
    
    public static final String ALERT_EMAIL = "alertEMail";  
    
    
    
    /**
     * The name of the schedule.
     */
    public static final String SCHEDULE_NAME = "Schedule";

    /**
     * The name of the schedule file.
     */
    public static final String SCHEDULE_FILE = "Schedule.xml";

    /**
     * Zero means no ID was given or the parser has not run.
     */
    private int m_obTestScheduleID = 0;
    
    private long m_maxRunTime = 0;

    private long m_deviceLockTimeout = 0;
    
    private String m_targetScript = null;

    private String m_location = null;
    
    private ScheduleDeviceAssociation m_scheduleDevices = null;

    private ScheduleTime m_scheduleTime = null;

    private String m_description = "";
    
    /**
     * Starts as an immutable empty set; parse swaps in a new ArrayList.
     */
    private Collection<ScheduleExcludedItem> m_excludedItems = Collections.emptySet();
    
    /**
     * True only when the isMonitorSchedule text is exactly "true".
     */
    private boolean m_isMonitorSchedule = false;
    
    /**
     * Zero when the MonitorType element is absent, which isDevelopmentMode treats as development
     * mode.
     */
    private int m_monitorType = 0;
    
    private String m_alertEMail = "";
    
    /**
     * Creates instance of schedule parser.
     */
    public ScheduleParser()
    {
        return;
    }

    /**
     * Parses input XML file and exposes parsed values.
     * 
     * @param content Schedule input XML file's content
     * @throws ParserException If input file cannot be parsed
     */
    synchronized public void parse(final String content) throws ParserException
    {
        // If DataNode.fromXML throws, these five fields stay at their defaults, while location,
        // description, run-time and monitor fields keep the values from any earlier parse.
        m_obTestScheduleID = 0;
        m_targetScript = null;
        m_scheduleDevices = null;
        m_scheduleTime = null;
        m_excludedItems = Collections.emptySet();
        DataNode dataNode = DataNode.fromXML(content);
        parse(dataNode);
        return;
    }

    /**
     * Parses input XML file and exposes parsed values.
     * 
     * @param tree Root data node extracted from the input XML file
     */
    synchronized public void parse(DataNode tree)
    {
        // parsing nodes
        String testScheduleID = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, ID}));
        // Blank or missing text gives 0; other text must be a decimal int, otherwise
        // NumberFormatException propagates, e.g. "42" gives 42.
        m_obTestScheduleID = StringUtil.isBlank(testScheduleID) ? 0 : Integer.parseInt(testScheduleID);

        // location
        m_location = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, LOCATION}));
        
        // max run time
        String maxRunTimeStr = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, MAXIMUM_RUN_TIME}));
        // Parsed as an int and then widened, so the text must fit the int range even though the
        // field is a long.
        m_maxRunTime = StringUtil.isBlank(maxRunTimeStr) ? 0 : Integer.parseInt(maxRunTimeStr);

        // MCD lock timeout
        String deviceLockTimeout = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, DEVICE_LOCK_TIMEOUT}));
        m_deviceLockTimeout = StringUtil.isBlank(deviceLockTimeout) ? 0 : Integer.parseInt(deviceLockTimeout);

        // description
        m_description = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, DESCRIPTION}));

        // script
        m_targetScript = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, SCRIPT}));

        // recurrence type
        String activeRecurrenceTypeStr = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, ACTIVE_RECURRENCE_TYPE}));
        // Invalid mode text throws before any recurrence, device or exclusion is read, so those
        // fields keep their earlier values.
        ScheduleRecurrenceType activeRecurrenceType = ScheduleRecurrenceType.valueOf(activeRecurrenceTypeStr);

        // is monitor schedule
        String isMonitor = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, IS_MONITOR_SCHEDULE}));
        // The comparison is case-sensitive: "True" or "TRUE" gives false.
        m_isMonitorSchedule = (isMonitor != null && isMonitor.equals("true"));
        
        // monitor type
        String type = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, MONITOR_TYPE}));
        // Only a null value defaults to 0; any present text, including empty text, goes to
        // parseInt and must be an integer.
        m_monitorType = (type != null) ? Integer.parseInt(type) : 0;
        
        // alertEMail
        m_alertEMail = DataNodeUtils.getValue(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, ALERT_EMAIL}));        
        
        // Five is only the starting capacity; any number of recurrences is accepted, in document
        // order.
        Collection<ScheduleRecurrence> recurrences = new ArrayList<ScheduleRecurrence>(5);
        for (DataNode recurrenceNode : DataNodeUtils.getChildren(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, RECCURENCS_NODE, RECURRENCE_NODE})))
        {
            // The node's own name picks the recurrence kind, e.g. a node named ONCE takes the
            // first branch; an unknown name throws IllegalArgumentException.
            ScheduleRecurrenceType recurrenceType = ScheduleRecurrenceType.valueOf(recurrenceNode.getName());
            if (recurrenceType == ScheduleRecurrenceType.ONCE)
            {
                // The value is taken as milliseconds since the epoch, which is what the Date(long)
                // constructor expects.
                long runTime = recurrenceNode.getLong(RECURRENCE_RUN_TIME);
                recurrences.add(new ScheduleRecurrenceRunOnce(new Date(runTime)));
            }
            else if (recurrenceType == ScheduleRecurrenceType.CONTINUOUS_FILTERED)
            {
                long startTime = recurrenceNode.getLong(RECURRENCE_START_TIME);
                long endTime = recurrenceNode.getLong(RECURRENCE_END_TIME);
                long runInterval = recurrenceNode.getLong(RECURRENCE_INTERVAL);
                long dayStartTime = recurrenceNode.getLong(RECURRENCE_DAY_START_TIME);
                long dayEndTime = recurrenceNode.getLong(RECURRENCE_DAY_END_TIME);
                Collection<DataNode> days = DataNodeUtils.getChildren(recurrenceNode, DataNodeUtils.buildPath(new String[] {DAYS_NODE, DAY_NODE}));
                int timeZoneID = recurrenceNode.getInt(TIMEZONE_ID);
                // Day numbers are indices 0 to 6 taken from each node's name; a name outside that
                // range throws ArrayIndexOutOfBoundsException, and days that are not listed stay
                // false.
                boolean[] daysToRun = new boolean[7];
                for (DataNode day : days)
                {
                    String dayNoStr = day.getName();
                    int dayNo = Integer.parseInt(dayNoStr);
                    daysToRun[dayNo] = day.getBool(RUN_ENABLED);
                }
                ScheduleRecurrenceRunContinuousFiltered runFiltered;
                // Both values at 0 mean no daily window, so the shorter constructor is used; a
                // dayEndTime of 3600000 with a dayStartTime of 0 selects the windowed constructor
                // instead.
                if (dayStartTime == 0 && dayEndTime == 0)
                {
                    runFiltered = new ScheduleRecurrenceRunContinuousFiltered(new Date(startTime), new Date(endTime), 
                                                                              runInterval, daysToRun, timeZoneID);
                }
                else
                {
                    runFiltered = new ScheduleRecurrenceRunContinuousFiltered(new Date(startTime), new Date(endTime), 
                                                                              runInterval, daysToRun, timeZoneID, new Date(dayStartTime), new Date(dayEndTime));
                }
                recurrences.add(runFiltered);
            }
            else if (recurrenceType == ScheduleRecurrenceType.CONTINUOUS)
            {
                long startTime = recurrenceNode.getLong(RECURRENCE_START_TIME);
                long runInterval = recurrenceNode.getLong(RECURRENCE_INTERVAL);
                recurrences.add(new ScheduleRecurrenceRunContinuous(new Date(startTime), runInterval));
            }
            else if (recurrenceType == ScheduleRecurrenceType.DAILY)
            {
                // Daily recurrences read only the start time and the day flags; interval and end
                // times are ignored for this kind.
                long startTime = recurrenceNode.getLong(RECURRENCE_START_TIME);
                Collection<DataNode> days = DataNodeUtils.getChildren(recurrenceNode, DataNodeUtils.buildPath(new String[] {DAYS_NODE, DAY_NODE}));
                boolean[] daysToRun = new boolean[7];
                for (DataNode day : days)
                {
                    String dayNoStr = day.getName();
                    int dayNo = Integer.parseInt(dayNoStr);
                    daysToRun[dayNo] = day.getBool(RUN_ENABLED);
                }
                recurrences.add(new ScheduleRecurrenceRunDaily(new Date(startTime), daysToRun));
            }
            else if (recurrenceType == ScheduleRecurrenceType.TRIGGERED)
            {
                recurrences.add(new ScheduleRecurrenceRunTriggered());
            }
            else
            {
                // Reached only for an enum constant that none of the branches above handle.
                throw new RuntimeException("Programming error: unknown recurrence type: " + recurrenceType);
            }
        }
        // The mode read earlier and the parsed list are stored together, so the active type need
        // not appear among the recurrences.
        m_scheduleTime = new ScheduleTime(activeRecurrenceType, recurrences);

          // Maps each primary device MCD to a map from slot name to secondary MCD; a primary MCD
          // that appears twice keeps only its last slot map.
          Map<Integer, Map<String, Integer>> deviceMap = new HashMap<Integer, Map<String, Integer>>(); 

          for (DataNode deviceNode : DataNodeUtils.getChildren(tree, DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, DEVICES_NODE, PRIMARY_DEVICE_NODE})))
          {
              // Primary Device MCD
              int primaryMCD = deviceNode.getInt(DEVICE_MCD);
              // zero MCD means the device is not set
              if (primaryMCD > 0)
              {
                  Map<String, Integer> secondaryDevices = new HashMap<String, Integer>(); 
                  for (DataNode secondaryDeviceNode : DataNodeUtils.getChildren(deviceNode, DataNodeUtils.buildPath(new String[] {SECONDARY_DEVICE_NODE})))
                  {
                      // secondary device's name - slot name
                      String slotName = secondaryDeviceNode.getName();
                      // secondary Device MCD
                      int secondaryMCD = secondaryDeviceNode.getInt(DEVICE_MCD);
                      // Slots with a null or empty name are dropped; a repeated slot name keeps
                      // the last MCD read.
                      if (slotName != null && !slotName.isEmpty())
                      {
                          secondaryDevices.put(slotName, secondaryMCD);
                      }
                  }
                  
                  // adding primary device mcd and set of secondary devices to the deviceMap
                  deviceMap.put(primaryMCD, secondaryDevices);
              } 
          }
          // Built even when no primary device qualifies, in which case the association wraps an
          // empty map.
          m_scheduleDevices = new ScheduleDeviceAssociation(deviceMap);
          
          
        // the list of excluded scripts/MCDs
        m_excludedItems = new ArrayList<ScheduleExcludedItem>(20);
        // Each exclusion pairs a script with an MCD, in document order; duplicates are kept.
        for (DataNode exlusionsNode : DataNodeUtils.getChildren(tree, 
                                      DataNodeUtils.buildPath(new String[] {SCHEDULE_NODE, EXCULDED_ITEMS_NODE, EXCULDED_ITEM_NODE})))
        {
            int mcd = exlusionsNode.getInt(MCD);
            String script = exlusionsNode.getString(SCRIPT);
            m_excludedItems.add(new ScheduleExcludedItem(script, mcd));
        }
    }

    /**
     * Returns ScheduleID for this schedule.
     * 
     * @return ScheduleID
     */
    public int getObTestScheduleID()
    {
        return m_obTestScheduleID;
    }

    /**
     * Returns Target script for this schedule.
     * 
     * @return Target script
     */
    public String getTargetScript()
    {
        return m_targetScript;
    }

    /**
     * Returns location for this schedule.
     * 
     * @return location
     */
    public String getLocation()
    {
        return m_location;
    }

    /**
     * Returns the schedule's description
     * 
     * @return Description
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * Returns the list of devices associated with the schedule.
     * 
     * @return Devices (MCDs)
     */
    public ScheduleDeviceAssociation getScheduleDevices()
    {
        return m_scheduleDevices;
    }

    /**
     * Returns the schedule's time.
     * 
     * @return Holder of recurrence data.
     */
    public ScheduleTime getScheduleTime()
    {
        return m_scheduleTime;
    }

    /**
     * Returns the set of excluded scripts/MCDs.
     * 
     * @return Excluded items
     */
    public Collection<ScheduleExcludedItem> getExcludedItems()
    {
        // Returns the stored collection itself, not a copy, so changes the caller makes are seen
        // by this parser.
        return m_excludedItems;
    }

    /**
     * Returns the schedule's maximum run time
     * 
     * @return Maximum run time
     */
    public long getMaximumRunTime()
    {
        return m_maxRunTime;
    }

    /**
     * Returns the device lock timeout of the schedule.
     * 
     * @return Timeout
     */
    public long getDeviceLockTimeout()
    {
        return m_deviceLockTimeout;
    }

    /**
     * True whenever the monitor type is 0, which includes a schedule with no MonitorType element.
     */
    public boolean isDevelopmentMode()
    {
        return (m_monitorType == 0);
    }

    
    /**
     * 
     * @return True if the schedule is a monitor and all other false
     */
    public boolean isMonitorSchedule()
    {
        return m_isMonitorSchedule;
    }    
    
    /**
     * Returns the schedule's monitor type.
     * 
     * @return Monitor type
     */
    public int getMonitorType()
    {
        return m_monitorType;
    }    
    
    /**
     * Returns the email address where alert notifications are sent.
     * 
     * @return Email address
     */
    public String getAlertEMail()
    {
        return m_alertEMail;
    }    
    
    /**
     * Filters the schedule's devices by the given MCDs.
     * @param devices Set of MCDs
     */
    public void filterOutMCDs(final Collection<Integer> devices)
    {
        // Changes the stored device association in place, so later calls to getScheduleDevices see
        // the filtered result; throws NullPointerException if no parse has run yet.
        m_scheduleDevices.filterOutMCDs(devices);
    }
    
   
}
