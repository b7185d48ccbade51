/*
 * Traces getNextRuntime for each kind of recurrence across January 2024, using fixed local times.
 * Each case places the query just before, at, or after a run time, and shows that a time equal to
 * a run time returns that run. A null result means no run is left.
 */
package com.mc.api.scheduler.recurrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ScheduleRecurrenceTest {

	/** 1 January 2024 is a Monday */
	private static Date date(int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2024, Calendar.JANUARY, day, hour, minute);
		return calendar.getTime();
	}

	/**
	 * Builds a seven-day mask with Sunday at index 0. Calling it with no indices leaves every day
	 * false.
	 */
	private static boolean[] days(int... indices) {
		boolean[] days = new boolean[7];
		for (int index : indices)
			days[index] = true;
		return days;
	}

	@Test
	public void runOnceRunsAtItsTimeUnlessPast() {
		ScheduleRecurrence once = new ScheduleRecurrenceRunOnce(date(2, 10, 0));
		assertEquals(date(2, 10, 0), once.getNextRuntime(date(1, 0, 0)));
		assertEquals(date(2, 10, 0), once.getNextRuntime(date(2, 10, 0)));
		// One minute after the single run time nothing is left, so the result is null.
		assertNull(once.getNextRuntime(date(2, 10, 1)));
	}

	@Test
	public void continuousRunsEveryIntervalFromItsStart() {
		ScheduleRecurrence continuous = new ScheduleRecurrenceRunContinuous(date(1, 10, 0), 15 * 60 * 1000L);
		assertEquals(date(1, 10, 0), continuous.getNextRuntime(date(1, 9, 0)));
		assertEquals(date(1, 10, 0), continuous.getNextRuntime(date(1, 10, 0)));
		// Runs are 15 minutes apart from 10:00. A query at 10:01 rounds up to 10:15, and a query
		// at 23:50 moves past 23:45 to midnight on the 2nd.
		assertEquals(date(1, 10, 15), continuous.getNextRuntime(date(1, 10, 1)));
		assertEquals(date(2, 0, 0), continuous.getNextRuntime(date(1, 23, 50)));
	}

	@Test
	public void dailyRunsAtTheStartTimeOfDayOnChosenDays() {
		// Wednesday and Friday (0 is Sunday), at 08:30
		ScheduleRecurrence daily = new ScheduleRecurrenceRunDaily(date(1, 8, 30), days(3, 5));
		assertEquals(date(3, 8, 30), daily.getNextRuntime(date(1, 12, 0)));
		assertEquals(date(3, 8, 30), daily.getNextRuntime(date(3, 8, 30)));
		assertEquals(date(5, 8, 30), daily.getNextRuntime(date(3, 8, 31)));
		// Friday at 09:00 is after that day's 08:30 run, so the next run is Wednesday the 10th.
		assertEquals(date(10, 8, 30), daily.getNextRuntime(date(5, 9, 0)));
		// A mask with no days chosen never runs.
		assertNull(new ScheduleRecurrenceRunDaily(date(1, 8, 30), days()).getNextRuntime(date(1, 0, 0)));
	}

	@Test
	public void continuousFilteredRunsOnlyOnChosenDaysWithinTheWindowAndPeriod() {
		// hourly in January, Monday to Friday, 09:00 to 17:00
		ScheduleRecurrence filtered = new ScheduleRecurrenceRunContinuousFiltered(date(1, 0, 0), date(31, 0, 0),
				60 * 60 * 1000L, days(1, 2, 3, 4, 5), 1, date(1, 9, 0), date(1, 17, 0));
		// Monday 00:30 is before the 09:00 window opens, so the first run is 09:00. The 17:00 end
		// of the window is still a valid run. Friday at 17:30 and Saturday both move to Monday the
		// 8th at 09:00. Tuesday the 30th at 18:00 would next run on the 31st at 09:00, but that is
		// after the period ends at 00:00 on the 31st, so the result is null.
		assertEquals(date(1, 9, 0), filtered.getNextRuntime(date(1, 0, 30)));
		assertEquals(date(5, 17, 0), filtered.getNextRuntime(date(5, 16, 30)));
		assertEquals(date(8, 9, 0), filtered.getNextRuntime(date(5, 17, 30)));
		assertEquals(date(8, 9, 0), filtered.getNextRuntime(date(6, 12, 0)));
		assertNull(filtered.getNextRuntime(date(30, 18, 0)));

		// without a daily window: any time of a chosen day
		ScheduleRecurrence weekdays = new ScheduleRecurrenceRunContinuousFiltered(date(1, 0, 0), date(31, 0, 0),
				60 * 60 * 1000L, days(1, 2, 3, 4, 5), 1);
		// Without a window the hourly grid still counts from midnight. 13:20 goes to 14:00, and
		// Friday at 23:30 skips the weekend to Monday 00:00.
		assertEquals(date(2, 14, 0), weekdays.getNextRuntime(date(2, 13, 20)));
		assertEquals(date(8, 0, 0), weekdays.getNextRuntime(date(5, 23, 30)));
	}
}
