/*
 * Checks a Schedule after the base validation: the script path, the location, devices for monitor
 * schedules, alert email addresses and the active recurrence. Monitor schedules need a development
 * alert email only in development mode. Other schedules have their optional execution summary
 * email checked for format. The recurrence is cast to the subclass matching its type, and only
 * CONTINUOUS_FILTERED, DAILY and ONCE are checked, mostly producing errors such as a past end
 * time.
 */
package com.mc.api.scheduler.validation;

import com.mc.api.common.codegen.XMLParser;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.common.validate.XMLValidatorBase;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.scheduler.Schedule;
import com.mc.api.scheduler.ScheduleTime;
import com.mc.api.scheduler.recurrence.ScheduleRecurrence;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunContinuousFiltered;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunDaily;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunOnce;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceType;
import com.mc.api.script.ScriptStep;
import com.mc.api.util.Position;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

public class ScheduleValidator extends XMLValidatorBase<Schedule> {

	/**
	 * Same address pattern as AlertValidator; entries are split on bare semicolons, so a space
	 * after a semicolon makes the next entry fail.
	 */
	private static final String VALID_EMAIL_PATTERN = "^[a-zA-Z0-9][a-zA-Z0-9_~`{}!#%/='\\$\\-\\.\\^\\&\\*\\?\\+\\|]*@(?:(?:\\[?(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))\\.){3}(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\]?)|(?:[a-zA-Z0-9-]+\\.)+(?:[a-zA-Z]){2,}\\.?)$";

	public ScheduleValidator(Schedule schedule, Project project, XMLParser parser, Device primaryDevice, Map<String, Device> secondaryDevices, boolean validateProjectReferences) {
		super(schedule, project, parser, primaryDevice, secondaryDevices, validateProjectReferences);
	}
	
	public ScheduleValidator(Schedule schedule, Project project, XMLParser parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean validateProjectReferences) {
		super(schedule, project, parser, primaryDevice, possibleSecondaryDevices, validateProjectReferences);
	}
	
	@Override
	public Collection<ValidationOutput> validate(ProgressListener listener) {
		super.validate(listener);
		// Read once because it decides both the device check and which email rule applies.
		boolean isMonitorSchedule = obj.isMonitorSchedule();

		if (obj.getScriptPath() == null || obj.getScriptPath().trim().isEmpty()) {
			ScriptStep step = new ScriptStep(getFilePath(), Messages.MSG_COMPONENT_MONITOR_SCRIPT, new Position(0));
			addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, Messages.MSG_COMPONENT_NO_TEST_CASE_SELECTED);			
		}
		
		if (obj.getLocation() == null || obj.getLocation().trim().isEmpty()) {
			ScriptStep step = new ScriptStep(getFilePath(), "Live Monitor", new Position(0));	
			addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No location found");
		}
		
		// For monitor schedules, a missing device container, a null list or an empty list of
		// primary devices each give the same warning.
		if (isMonitorSchedule && (obj.getScheduleDevices() == null || obj.getScheduleDevices().getPrimaryDeviceMCDs() == null || obj.getScheduleDevices().getPrimaryDeviceMCDs().size() == 0)) {
			ScriptStep step = new ScriptStep(getFilePath(), Messages.MSG_COMPONENT_DEVICES, new Position(0));	
			addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, Messages.MSG_COMPONENT_THERE_ARE_NO_VALID_DEVICE_BUNDLES_2);			
		}
		
		if (isMonitorSchedule) {	
			if (obj.isDevelopmentMode()) {
				if (obj.getAlertEmail() == null || obj.getAlertEmail().trim().isEmpty()) {
					ScriptStep step = new ScriptStep(getFilePath(), "Developement Alert Email", new Position(0));	
					addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No developement alert email found");		
				} else {
					boolean isValidEmail = true;
					// Only the first invalid address is reported, through the break below.
					String[] emails = obj.getAlertEmail().split(";");
					for (String email : emails) {
						isValidEmail = Pattern.matches(VALID_EMAIL_PATTERN, email);
						if (!isValidEmail) {
							ScriptStep step = new ScriptStep(getFilePath(), "Developement Alert Email", new Position(0));	
							addValidationWarning(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND, "Invalid developement alert email address");
							break;
						}
					}
				}
			}
		} else {
			// For non-monitor schedules the email is optional: a blank value skips the check, but
			// every entry given must match the pattern.
			if (obj.getAlertEmail() != null && !obj.getAlertEmail().trim().isEmpty()) {
				String[] emails = obj.getAlertEmail().split(";");
				for (String email : emails) {
					boolean isValidEmail = Pattern.matches(VALID_EMAIL_PATTERN, email);
					if (!isValidEmail) {
						ScriptStep step = new ScriptStep(getFilePath(), "Execution Summary Email", new Position(0));	
						addValidationWarning(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND, "Execution Summary Email");
						break;
					}
				}

			}
		} 
		
		ScheduleTime scheduleTime = obj.getScheduleTime();
		// Without a schedule time or an active recurrence there is nothing to check, so one error
		// is added and the recurrence checks are skipped.
		if (scheduleTime == null || scheduleTime.getActiveRecurrence() == null) {
			ScriptStep step = new ScriptStep(getFilePath(), "Schedule", new Position(0));	
			addValidationError(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No schedule data found");
		} else {
			ScheduleRecurrence activeRecurrence = scheduleTime.getActiveRecurrence();
			ScheduleRecurrenceType recurrenceType = activeRecurrence.getRecurrenceType();
			// Each case casts the recurrence to the class matching its type, so
			// getRecurrenceType() must agree with the object's actual class.
			switch (recurrenceType) {
			case CONTINUOUS_FILTERED:
				ScheduleRecurrenceRunContinuousFiltered continuousFilteredExec = (ScheduleRecurrenceRunContinuousFiltered) activeRecurrence;
				// A time zone ID of zero or below counts as not selected.
				if (continuousFilteredExec.getTimeZoneID() <= 0) {
					ScriptStep step = new ScriptStep(getFilePath(), "Schedule Timezone", new Position(0));	
					addValidationError(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "Time zone not selected");
				}
				
				// at least one day of the week is selected. 
				boolean isValidOneDay = false;
				// Stops at the first day flagged true; an all-false or empty array leaves the flag
				// false.
				for (boolean runsOnDay : continuousFilteredExec.getDaysOfWeek()) {
					isValidOneDay = isValidOneDay | runsOnDay;
					if (isValidOneDay) {
						break;
					}
				}
				
				if (!isValidOneDay) {
					ScriptStep step = new ScriptStep(getFilePath(), "Schedule", new Position(0));	
					addValidationError(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND, "Schedule should run at least one day a week");
					// Leaves the switch at once, so a schedule with no active day gets no
					// start-time or end-time errors.
					break;
				}
				
				// The first run is taken as the start plus one interval, so the window must leave
				// room for it. Example: start 10:00, interval 900000 ms (15 minutes), end 10:10
				// gives a negative span and the start-after-end error.
				long startTimeMills = continuousFilteredExec.getStartTime().getTime() + continuousFilteredExec.getInterval();
				long endTimeMills = continuousFilteredExec.getEndTime().getTime();
				long millsForExecution  = endTimeMills - startTimeMills;
				
				// An end time already in the past is an error even when the window itself is
				// valid, and both errors can be added together.
				if (endTimeMills < System.currentTimeMillis()) {
					ScriptStep step = new ScriptStep(getFilePath(), "Schedule", new Position(0));	
					addValidationError(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND, "Schedule end time is before current time");
				}
				
				if (millsForExecution > 0) {
					Calendar calDailyStart = Calendar.getInstance();
					calDailyStart.setTime(continuousFilteredExec.getDayStartTime());
					Calendar calDailyEnd = Calendar.getInstance();
					calDailyEnd.setTime(continuousFilteredExec.getDayEndTime());

					continuousFilteredExec.getDaysOfWeek();
				} else {
					ScriptStep step = new ScriptStep(getFilePath(), "Schedule", new Position(0));	
					addValidationError(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND, "Schedule start time is after schedule end time");
				}
				
				break;
			case DAILY:
				ScheduleRecurrenceRunDaily dailyExec = (ScheduleRecurrenceRunDaily) activeRecurrence;
				// Must be reassigned here: the variable declared in the CONTINUOUS_FILTERED case
				// is in scope for this case, but its initializer does not run when the switch
				// jumps straight to DAILY.
				isValidOneDay = false;
				for (boolean runsOnDay : dailyExec.getDaysOfWeek()) {
					isValidOneDay = isValidOneDay | runsOnDay;
					if (isValidOneDay) {
						break;
					}
				}
				
				if (!isValidOneDay) {
					ScriptStep step = new ScriptStep(getFilePath(), "Schedule", new Position(0));	
					addValidationError(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND, "No schedule should run at least one day a week");
				}
				break;
			case ONCE:
				ScheduleRecurrenceRunOnce onceExec = (ScheduleRecurrenceRunOnce) activeRecurrence;
				Date currentDate = new Date();
				// A run time earlier than now is an error; a run time exactly equal to now passes
				// because after() is strict.
				if (currentDate.after(onceExec.getRunTime())) {
					ScriptStep step = new ScriptStep(getFilePath(), "Schedule", new Position(0));	
					addValidationError(step, ValidationCode.INVALID_VALUE, ValidationSolution.EDIT_COMMAND, "No schedule is in the past");
				}
				break;
			// CONTINUOUS and TRIGGERED recurrences, and any other type, get no checks here.
			default:
				// Other types of schedule not handled here
				break;
			}
		}
		
		return getResults();
	}
		
	@Override
	protected Collection<String> getReferences() {
		// The script path is the only reference, returned as a one-element fixed-size list even
		// when it is null or blank.
		return Arrays.asList(obj.getScriptPath());
	}
	
	@Override
	protected boolean isXmlReference(String referenceName) {
		// Answers false for every reference name.
		return false;
	}

}
