package com.mc.api.project;

import com.mc.common.DataNode;
import com.mc.common.Log;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*
 * Class containing the different elements of an Alert Suppression.
 */
public class ProjectAlertSuppressionSupport {
	private String alertStartTime; // Starting time when to suppress the alerts
	private String alertEndTime; // Ending time when to suppress the alerts
	private int alertRecurrenceWeeks = 1; // number of weeks between occurrences
	private String alertStartDay;
	private String alertEndDay;
	/**
	 * 7*24*60*60*1000 = 604,800,000, which still fits in int arithmetic before being widened to
	 * long.
	 */
	public static long  MSECONDS_IN_A_WEEK = 7 * 24 * 60 * 60 * 1000;
	public static String DATE_FORMAT = "EEE, dd MMM yyyy";
	/**
	 * Stored in alertEndDay in place of a formatted date to mean the suppression recurs with no
	 * end day.
	 */
	private static String NO_END_DATE = "NoEndDate";

	private String alertTimeZone;
	private boolean isEnabled = false;

	public String getAlertEndTime() {
		return alertEndTime;
	}

	public void setAlertEndTime(String alertEndTime) {
		this.alertEndTime = alertEndTime;
	}

	public int getAlertRecurrenceWeeks() {
		return alertRecurrenceWeeks;
	}

	public void setAlertRecurrenceWeeks(int alertRecurrenceWeeks) {
		this.alertRecurrenceWeeks = alertRecurrenceWeeks;
	}

	public String getAlertStartDay() {
		return alertStartDay;
	}

	public void setAlertStartDay(String alertStartDay) {
		this.alertStartDay = alertStartDay;
	}

	public void setAlertStartDate(Date alertStartDate) {
		if (alertStartDate != null)
			this.alertStartDay = formatDate(alertStartDate);
	}

	public void setAlertEndDate(Date alertEndDate) {
		if (alertEndDate != null)
			this.alertEndDay = formatDate(alertEndDate);
	}

	/**
	 * Parses alertStartDay with DATE_FORMAT, giving midnight in the JVM default time zone; text
	 * that does not parse is reported as a NumberFormatException carrying the raw string.
	 */
	public Date getAlertConvertedStartDate() throws NumberFormatException {
		final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		final Date date = dateFormat.parse(getAlertStartDay(), new ParsePosition(0));
		if (date != null) {
			return date;
		} else {
			throw new NumberFormatException(getAlertStartDay());
		}
	}

	/**
	 * Also throws when the end day is the NoEndDate marker, so callers must check isNoEndDateSet
	 * first.
	 */
	public Date getAlertConvertedEndDate() throws NumberFormatException {
		if (!isNoEndDateSet()) {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			final Date date = dateFormat.parse(getAlertEndDay(), new ParsePosition(0));
			if (date != null) {
				return date;
			}
		}
		throw new NumberFormatException(getAlertEndDay());
	}

	public void setNoEndDate() {
		alertEndDay = NO_END_DATE;
	}

	/**
	 * alertEndDay must not be null here; setDefaults replaces a null end day with the marker.
	 */
	public boolean isNoEndDateSet() {
		return getAlertEndDay().equals(NO_END_DATE);
	}

	public String getAlertEndDay() {
		return alertEndDay;
	}

	public void setAlertEndDay(String alertEndDay) {
		this.alertEndDay = alertEndDay;
	}

	public String getAlertTimeZone() {
		return alertTimeZone;
	}

	public void setAlertTimeZone(String alertTimeZone) {
		this.alertTimeZone = alertTimeZone;
	}

	public String getAlertStartTime() {
		return alertStartTime;
	}

	public void setAlertStartTime(String alertStartTime) {
		this.alertStartTime = alertStartTime;
	}

	private String formatDate(Date date) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		return dateFormat.format(date);
	}

	public ProjectAlertSuppressionSupport() {
		setDefaults();
	}

	/**
	 * Fills only fields that are still null, empty or negative, so it can run after fromDataNode
	 * without overwriting loaded values. A recurrence of 0 is kept here and is treated as 1 by the
	 * weekly loop.
	 */
	private void setDefaults() {
		final Date date = new Date();
		if (alertStartDay == null) {
			alertStartDay = formatDate(date);
			if (alertStartDay == null) {
				alertStartDay = "Thu 11 Apr 2013";
			}
		}

		if ( alertTimeZone == null ) {
			alertTimeZone = "";
		}

		if (alertStartTime == null || alertStartTime.isEmpty()) {
			alertStartTime = "12:00 AM";
		}

		if (alertEndTime == null || alertEndTime.isEmpty()) {
			alertEndTime = "12:00 AM";
		}

		if (alertRecurrenceWeeks < 0) {
			alertRecurrenceWeeks = 1;
		}

		if (alertEndDay == null) {
			alertEndDay = NO_END_DATE;
		}
	}

	/* Boolean flag returns
	 * If the user has enabled Custom Alert suppression
	 */
	public boolean getAlertSuppressionEnabled() {
		return isEnabled;
	}

	/*
	 * Set the flag to enable the alert suppression
	 */
	public void setAlertEnabled(boolean b) {
		isEnabled = b;
	}

	/*
	 * Convert to a Data Node.
	 */
	public DataNode toDataNode() {
		final DataNode dataNode = new DataNode("alertSuppression");
		dataNode.put("alertStartTime", getAlertStartTime());
		dataNode.put("alertEndTime", getAlertEndTime());
		dataNode.put("alertRecurrenceEndDay", getAlertEndDay());
		dataNode.put("alertRecurrenceStartDay", getAlertStartDay());
		dataNode.putInt("alertRecurrenceInWeeks", getAlertRecurrenceWeeks());
		dataNode.put("alertRecurrenceTimeZone", getAlertTimeZone());
		dataNode.putBool("alertRecurrenceEnabled", getAlertSuppressionEnabled());
		return dataNode;
	}

	/**
	 * return a date in the user's time zone
	 * @param timeAndDate The date to format.
	 * @param timeZone The timezone to set the format in.
	 * @return return a date in the user's time zone
	 */
	private Date convertToUserTimeZone(String timeAndDate, TimeZone timeZone) {
		// Expects the time followed by the day, e.g. "12:00 AM Thu, 11 Apr 2013". Text that does
		// not parse is logged and yields the current time, so callers never receive null.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm a " + DATE_FORMAT);
		// Makes the wall-clock text be read in the user's zone rather than the JVM default.
		dateFormatter.setCalendar(Calendar.getInstance(timeZone));
		final Date alertStartDate = dateFormatter.parse(timeAndDate, new ParsePosition(0));
		if (alertStartDate != null) {
			return alertStartDate;
		} else {
			Log.error("Cannot generate date for " + timeAndDate);
			return new Date();
		}
	}

	/**
	 * Checks whether the current date falls on an occurrence of the alert suppression.
	 * @param currentDate The date and time when the processing is happening.
	 * @param allTimeZones Typically sent from the persist data model to translate TimeZone
	 * @return True if the current date falls on a suppression occurrence. False otherwise.
	 */
	public boolean shouldSendAlerts(Date currentDate, com.mc.obmodel.TimeZone[] allTimeZones) {
		// Despite its name, this returns true when currentDate falls on a suppression occurrence
		// inside the daily time window.
		final String startDay = getAlertStartDay();
		com.mc.obmodel.TimeZone t = null;
		TimeZone userTimeZone = null;

		// Matches by description. Once a match is found, later iterations keep converting it, so
		// the last matching entry wins. With no match, the JVM default zone is used.
		for (com.mc.obmodel.TimeZone t1 : allTimeZones) {
			if (t1.getDescription().equals(alertTimeZone)) {
				t = t1;
			}
			if (t != null) {
				userTimeZone = TimeZone.getTimeZone(t.getShortDesc());
			}
		}

		if (userTimeZone == null) {
			userTimeZone = TimeZone.getDefault();
		}

		String alertDate = alertStartTime + " " + startDay;
		Log.debug2(this.getClass().getSimpleName(), "Alert Start Date is " + alertDate);

		// Parse the start in the user's time zone
		Date alertStartDate = convertToUserTimeZone(alertDate, userTimeZone);
		Log.debug2(this.getClass().getSimpleName(), "Converted alert start date is " + alertStartDate.toString());
		Date alertEndDate = null;
		String endDate = alertEndTime;

		// If the End Date is not set, use the user specified end time on the current date.
		if (isNoEndDateSet()) {
			Log.debug2(this.getClass().getSimpleName(), "No End Date set ");

			final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			// Today's date is formatted in the JVM default time zone, not the user's.
			StringBuffer dateStr = dateFormat.format(new Date(), new StringBuffer(), new FieldPosition(0));

			// Get the current date, and throw that in, along with the user set time.
			endDate += " " + dateStr.toString();
			Log.debug2(this.getClass().getSimpleName(), "No End Date set. Generated End Date  is. " + endDate);
		} else {
			// When the end date is set, first check against 11:59 PM of that day.
			endDate = "11:59 PM " + alertEndDay;

			// Convert the endDate to the user's timezone. Use this for the date arithmetic.
			alertEndDate = convertToUserTimeZone(endDate,  userTimeZone);
			Log.debug2(this.getClass().getSimpleName(), " Alert End Date is set as " + alertEndDate.toString());

			// Once past 11:59 PM of the end day in the user's zone, there are no more occurrences.
			if ( currentDate.after(alertEndDate)) {
				Log.debug2(this.getClass().getSimpleName(), " Current day is after " + alertEndDate.toString());
				return false;
			}

			final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
			final StringBuffer dateStr = dateFormatter.format(currentDate, new StringBuffer(), new FieldPosition(0));

			// Get the current date, and throw that in, along with the user set time.
			endDate = alertEndTime + " " + dateStr.toString();

			Log.debug2(this.getClass().getSimpleName(), "End Date set. Generated End Date  is. " + endDate);
		}


		// Get the converted alert end date using User's TimeZone.
		alertEndDate = convertToUserTimeZone(endDate, userTimeZone);
		if (alertEndDate != null) {
			Log.debug2(this.getClass().getSimpleName(), "Alert End Date is " + alertEndDate.toString());
		}
		else {
			Log.error(" Alert end date is null ");
		}

		if (alertEndDate != null) {

			// If the time is in a sensible range, then verify everything.
			if ( currentDate.after(alertStartDate) && currentDate.before(alertEndDate)) {
				// Get the current calendar instance
				final Calendar alertStartCalendar = Calendar.getInstance();

				int i = 0 ;	// start at week 0, the start date itself.
				// Step through weekly occurrences from the start date, at most 1000 weeks.
				do {
					// The offset is computed in long because the constant is long; e.g. i=3 with a
					// recurrence of 2 weeks is 3,628,800,000 ms. Fixed milliseconds ignore DST
					// shifts, but matching compares calendar dates only.
					alertStartCalendar.setTime(new Date(alertStartDate.getTime() + i * Math.max(alertRecurrenceWeeks, 1) * MSECONDS_IN_A_WEEK));

					// Both dates are split into fields in the JVM default time zone.
					final int dayOfMonth = alertStartCalendar.get(Calendar.DAY_OF_MONTH);
					final int thisMonth  = alertStartCalendar.get(Calendar.MONTH);
					final int thisYear   = alertStartCalendar.get(Calendar.YEAR);

					final Calendar currentCalendar = Calendar.getInstance();
					currentCalendar.setTime(currentDate);

					final int todayDayOfMonth = currentCalendar.get(Calendar.DAY_OF_MONTH);
					final int todayMonth      = currentCalendar.get(Calendar.MONTH);
					final int todayYear       = currentCalendar.get(Calendar.YEAR);

					if ( dayOfMonth == todayDayOfMonth && thisMonth == todayMonth && thisYear == todayYear ) {
						Log.debug2(this.getClass().getSimpleName(), "Alert Suppression time. Number of weeks " + i + "Suppress Alert now");
						return true;
					}

					i++ ;
				} while(i < 1000 && alertStartCalendar.getTime().before(alertEndDate) && alertStartCalendar.getTime().before(currentDate));
				return false;
			}
		}
		return false;
	}

	/*
	 * Restore from the Data Node.
	 */
	public static ProjectAlertSuppressionSupport fromDataNode(DataNode dataNode) {
		final ProjectAlertSuppressionSupport alertSuppressionSupport = new ProjectAlertSuppressionSupport();
		alertSuppressionSupport.setAlertStartTime(dataNode.get("alertStartTime"));
		alertSuppressionSupport.setAlertEndTime(dataNode.get("alertEndTime"));
		alertSuppressionSupport.setAlertEndDay(dataNode.get("alertRecurrenceEndDay"));
		alertSuppressionSupport.setAlertStartDay(dataNode.get("alertRecurrenceStartDay"));
		alertSuppressionSupport.setAlertRecurrenceWeeks(dataNode.getInt("alertRecurrenceInWeeks"));
		alertSuppressionSupport.setAlertTimeZone(dataNode.get("alertRecurrenceTimeZone"));
		alertSuppressionSupport.setAlertEnabled(dataNode.getBool("alertRecurrenceEnabled"));
		// Keys missing from the node come back through the setters, so defaults are applied again
		// after loading.
		alertSuppressionSupport.setDefaults();

		return alertSuppressionSupport;
	}
}
