/*
 * Builds the XML text describing one schedule from values fixed at construction. The constructor
 * hands the folder and the file name with ".xml" appended to GeneratorBase and keeps the rest in
 * final fields. generate builds a "root" DataNode holding one "schedule" node with scalar settings
 * and then adds "devices", "recurrences" and "excludedItems" children, each only when its source
 * is non-null (excluded items must also be non-empty), and returns rootNode.toXML(). Recurrences
 * are written according to their concrete type, and an unrecognized type stops generation with a
 * RuntimeException.
 */
package com.mc.api.scheduler.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.api.scheduler.ScheduleDeviceAssociation;
import com.mc.api.scheduler.ScheduleExcludedItem;
import com.mc.api.scheduler.ScheduleTime;
import com.mc.api.scheduler.recurrence.ScheduleRecurrence;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunContinuous;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunContinuousFiltered;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunDaily;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunOnce;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunTriggered;
import com.mc.common.DataNode;

import java.util.Collection;
import java.util.Map;

public class ScheduleGenerator extends GeneratorBase {
	
	private final String m_location;
	private final int m_obTestScheduleID;
	private final long m_maxRunTime;
	private final long m_deviceLockTimeout;
	private final String m_targetScript;
	private final ScheduleDeviceAssociation m_scheduleDevices;
	private final ScheduleTime m_scheduleTime; 
	private final String m_scheduleDescription;
	private final Collection<ScheduleExcludedItem> m_excludedItems;
	private final boolean m_isMonitorSchedule;
	private final int m_monitorType;
	private final String m_alertEMail;


	
	public ScheduleGenerator(
			final AFSDirectory folder,
			final String fileName,
			final String location,
			final int obTestScheduleID,
			final long maxRunTime,
			final long deviceLockTimeout,
			final String targetScript,
			final ScheduleDeviceAssociation scheduleDevices,		
			final ScheduleTime scheduleTime,
			final String scheduleDescription,
			final Collection<ScheduleExcludedItem> excludedItems,
			final boolean isMonitor,
			final int monitorType,
			final String alertEmail
	) {
		// The file name gets the ".xml" suffix here, so "nightly" becomes "nightly.xml".
		super(folder, null, fileName + ".xml");
		m_location = location;
		m_obTestScheduleID = obTestScheduleID;
		m_targetScript = targetScript;
		m_scheduleDevices = scheduleDevices;
		m_scheduleTime = scheduleTime;
		m_maxRunTime = maxRunTime;
		m_deviceLockTimeout = deviceLockTimeout;
		m_scheduleDescription = scheduleDescription;
		// The field keeps the caller's collection reference, so changes the caller makes to it
		// before generate runs show up in the output.
		m_excludedItems = excludedItems;
		m_isMonitorSchedule = isMonitor;
		m_monitorType = monitorType;
		m_alertEMail = alertEmail;

	}
	

	@Override
	public String generate() throws GeneratorException {
		
		
		// "root" wraps the single schedule node that holds everything else.
		final DataNode rootNode = new DataNode("root");
		
		final DataNode scheduleNode = new DataNode("schedule");
		// These scalar values are written on every call, whatever the optional sections below
		// contain.
		scheduleNode.putInt("id", m_obTestScheduleID);
		scheduleNode.putString("script", m_targetScript);
		scheduleNode.putString("location", m_location);
		scheduleNode.putString("description", m_scheduleDescription);
		scheduleNode.putLong("maximumRunTime", m_maxRunTime);
		scheduleNode.putLong("deviceLockTimeout", m_deviceLockTimeout);
		scheduleNode.putBool("isMonitorSchedule", m_isMonitorSchedule);
		scheduleNode.putInt("MonitorType", m_monitorType);
		scheduleNode.putString("alertEMail", m_alertEMail);
		
		if (m_scheduleDevices != null) {
			final DataNode devicesNode = new DataNode("devices");
	
			// Each primary device becomes a "primaryDevice" node with its mcd, and each of its
			// secondary slot assignments becomes a "slot" child named by the slot key with the
			// secondary mcd. Example: primary 101 with {"A": 202} gives primaryDevice mcd=101
			// holding slot "A" with mcd=202.
			for (final int primaryDeviceMCD : m_scheduleDevices.getPrimaryDeviceMCDs()) {
				final DataNode deviceNode = new DataNode("primaryDevice");
				deviceNode.putInt("mcd", primaryDeviceMCD);
	
	
				
				for (final Map.Entry<String, Integer> secondarySlot : m_scheduleDevices.getSecondaryDeviceSlotAssignment(primaryDeviceMCD).entrySet()) {
					final DataNode slotNode = new DataNode("slot", secondarySlot.getKey());
					slotNode.putInt("mcd", secondarySlot.getValue());
					deviceNode.addChild(slotNode);
				}
				
				devicesNode.addChild(deviceNode);
			}
			
			scheduleNode.addChild(devicesNode);
		}
		
		if (m_scheduleTime != null) {
			
			// "mode" holds the active recurrence type in the same String.valueOf form that names
			// each recurrence node below.
			scheduleNode.putString("mode", String.valueOf(m_scheduleTime.getActiveRecurrenceType()));
			
			final DataNode recurrencesNode = new DataNode("recurrences");
			
			for (final ScheduleRecurrence recurrence : m_scheduleTime.getRecurrences()) {
				final DataNode recurrenceNode = new DataNode("recurrence");
				recurrenceNode.setName(String.valueOf(recurrence.getRecurrenceType()));
				
				// ContinuousFiltered is tested before Continuous, so if it is a subtype it still
				// gets its filtered fields rather than only start time and interval.
				if (recurrence instanceof ScheduleRecurrenceRunOnce) {
					final ScheduleRecurrenceRunOnce runOnce = (ScheduleRecurrenceRunOnce)recurrence;
					// Times are written as the long that getTime() returns.
					recurrenceNode.putLong("runTime", runOnce.getRunTime().getTime());
				}
				else if (recurrence instanceof ScheduleRecurrenceRunDaily) {
					final ScheduleRecurrenceRunDaily runDaily = (ScheduleRecurrenceRunDaily)recurrence;
					recurrenceNode.putLong("startTime", runDaily.getStartTime().getTime());
					
					final DataNode daysNode = new DataNode("days");
					
					final boolean daysOfWeek[] = runDaily.getDaysOfWeek();
					
					// One child per array entry, created as "days" and then renamed to its index.
					// Example: a seven-entry array with true only at 0 and 6 gives children "0" to
					// "6" with run=true only on "0" and "6".
					for (int i = 0; i < daysOfWeek.length; i++) {
						final DataNode dayNode = new DataNode("days");
						dayNode.setName(String.valueOf(i));
						dayNode.putBool("run", daysOfWeek[i]);
						daysNode.addChild(dayNode);
					}
					
					recurrenceNode.addChild(daysNode);
				}
				else if (recurrence instanceof ScheduleRecurrenceRunContinuousFiltered) {
					final ScheduleRecurrenceRunContinuousFiltered runFiltered = (ScheduleRecurrenceRunContinuousFiltered)recurrence;
					
					recurrenceNode.putLong("startTime", runFiltered.getStartTime().getTime());
					recurrenceNode.putLong("endTime", runFiltered.getEndTime().getTime());
					recurrenceNode.putLong("interval", runFiltered.getInterval());
					recurrenceNode.putLong("dayStartTime", runFiltered.getDayStartTime().getTime());
					recurrenceNode.putLong("dayEndTime", runFiltered.getDayEndTime().getTime());
					recurrenceNode.putInt("TimeZoneID", runFiltered.getTimeZoneID());
					
					final DataNode daysNode = new DataNode("days");

                    final boolean daysOfWeek[] = runFiltered.getDaysOfWeek();

                    // Same day encoding as the daily recurrence, so readers can decode both the
                    // same way.
                    for (int i = 0; i < daysOfWeek.length; i++) {
                        final DataNode dayNode = new DataNode("days");
                        dayNode.setName(String.valueOf(i));
                        dayNode.putBool("run", daysOfWeek[i]);
                        daysNode.addChild(dayNode);
                    }
					
					recurrenceNode.addChild(daysNode);
				}
				else if (recurrence instanceof ScheduleRecurrenceRunContinuous) {
					final ScheduleRecurrenceRunContinuous runContinuous = (ScheduleRecurrenceRunContinuous)recurrence;
					recurrenceNode.putLong("startTime", runContinuous.getStartTime().getTime());
					recurrenceNode.putLong("interval", runContinuous.getInterval());
				}
				else if (recurrence instanceof ScheduleRecurrenceRunTriggered) {
					// A triggered recurrence carries no time of its own, so a fixed runTime of 0
					// is written.
					recurrenceNode.putLong("runTime", 0L);
				} else {
					// Throwing here discards the partly built tree, so no XML is returned for a
					// schedule that contains an unhandled recurrence type.
					throw new RuntimeException("Programming error: unknown recurrence type: " + recurrence);
				}
				
				
				
				recurrencesNode.addChild(recurrenceNode);
			}
			
			scheduleNode.addChild(recurrencesNode);
		}
		// An empty collection is treated like null, so no empty "excludedItems" element is
		// written.
		if (m_excludedItems != null && !m_excludedItems.isEmpty()) {
            
            final DataNode excludedItems = new DataNode("excludedItems");
            for (ScheduleExcludedItem excludedItem :  m_excludedItems) {
                DataNode excludedItemNode = new DataNode("excludedItem");
                // The script goes in through the generic put, and the mcd through putInt.
                excludedItemNode.put("script", excludedItem.getScript());
                excludedItemNode.putInt("mcd", excludedItem.getMcd());
                excludedItems.addChild(excludedItemNode);
            }
            scheduleNode.addChild(excludedItems);
		}
		rootNode.addChild(scheduleNode);
		

		// Only the XML string is returned.
		return rootNode.toXML();
	}
	


}
