/*
 * Follows a sample-data schedule through ScheduleRemoteExecutor. start triggers the run,
 * waitForCompletion blocks for at most the given time, and then the completion flag, success flag,
 * error message and result IDs are read. One test tracks a successful run to its stored
 * TestResult. The other shows a trigger refused because of an unknown secondary device, and a wait
 * that is shorter than the 2-second run.
 */
package com.mc.api.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.TestResult;
import com.mc.obmodel.TestSchedule;
import com.mc.stubs.StandInRule;

public class ScheduleRemoteExecutorTest {

	/** The sample project's schedule of the data folder: a triggered run takes 2 seconds */
	private static final int SCHEDULE = 501;

	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void triggeredScheduleIsFollowedToCompletionWithItsResult() throws Exception {
		DataAccess dataAccess = standIn.login().getDataAccess();
		ScheduleRemoteExecutor executor = new ScheduleRemoteExecutor(dataAccess.findObject(TestSchedule.class, SCHEDULE));
		// The primary device is chosen before start, so the trigger carries it.
		executor.setPrimaryDevice(8428);
		executor.start();
		executor.waitForCompletion(10, TimeUnit.SECONDS);

		assertTrue(executor.isComplete());
		assertTrue(executor.getErrorMessage(), executor.isSuccessful());
		// One run gives exactly one result ID. Loading that ID through the same DataAccess proves
		// the result was stored.
		assertEquals(1, executor.getResultIDs().size());
		String resultID = executor.getResultIDs().iterator().next();
		assertTrue(dataAccess.loadCollection(TestResult.class, resultID));
		assertNotNull(dataAccess.findObject(TestResult.class, resultID));
	}

	@Test
	public void refusedTriggerEndsTheRunWithTheReasonAndAShortWaitLeavesItRunning() throws Exception {
		TestSchedule schedule = standIn.login().getDataAccess().findObject(TestSchedule.class, SCHEDULE);
		ScheduleRemoteExecutor refused = new ScheduleRemoteExecutor(schedule);
		// No device 9999 exists in slot Callee. The trigger is refused, and the executor completes
		// without success and keeps the reason as its error message.
		refused.setSecondaryDevices(Collections.singletonMap("Callee", 9999));
		refused.start();
		refused.waitForCompletion(10, TimeUnit.SECONDS);
		assertTrue(refused.isComplete());
		assertFalse(refused.isSuccessful());
		assertEquals("Device 9999 of slot Callee not found", refused.getErrorMessage());

		ScheduleRemoteExecutor running = new ScheduleRemoteExecutor(schedule);
		running.start();
		// 100 ms is far less than the 2-second run. The executor is still running and has
		// collected no result IDs yet.
		running.waitForCompletion(100, TimeUnit.MILLISECONDS);
		assertFalse(running.isComplete());
		assertTrue(running.getResultIDs().isEmpty());
	}
}
