/*
 * Writes scheduler objects with their generators as XML files into a temporary folder, puts that
 * folder on the thread's context class loader, and reads the objects back through each type's
 * static get by resource path. Setup and teardown bracket every test: the class loader is swapped
 * and the global context initialised before any object is read, then the context is shut down and
 * the loader restored afterwards. One test checks a schedule's fields and when its daily
 * recurrence runs next. The other follows a policy to its alert, transaction and transaction
 * group, and drives the transaction's timer evaluation.
 */
package com.mc.api.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.GlobalContext;
import com.mc.api.common.codegen.Generator;
import com.mc.api.scheduler.codegen.AlertGenerator;
import com.mc.api.scheduler.codegen.AlertParser;
import com.mc.api.scheduler.codegen.PolicyGenerator;
import com.mc.api.scheduler.codegen.ScheduleGenerator;
import com.mc.api.scheduler.codegen.TransactionGenerator;
import com.mc.api.scheduler.codegen.TransactionGroupGenerator;
import com.mc.api.scheduler.codegen.TransactionGroupParser;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.api.scheduler.recurrence.ScheduleRecurrence;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunDaily;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceRunOnce;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceType;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Schedules and the objects their monitoring uses, written by their generators and read from the
 * class path as a project's compiled resources are.
 */
public class SchedulerObjectsTest {

	/**
	 * Resource path of the project. write strips the leading slash to place files under the
	 * temporary folder, while the get methods receive the path whole with ".xml" added.
	 */
	private static final String PROJECT = "/com/acme/demo/";
	/**
	 * The same directory object is handed to every generator.
	 */
	private static final AFSDirectory FOLDER = new AFSDirectory();

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so files written by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The context class loader in place before the test, kept so that restore can put it back.
	 */
	private ClassLoader loader;

	@Before
	public void useResources() throws Exception {
		loader = Thread.currentThread().getContextClassLoader();
		// The new loader delegates to the saved one and also finds resources under the temporary
		// folder root, which is where write puts the XML files.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, loader));
		// Initialised after the loader swap and shut down in restore, once per test.
		GlobalContext.initContext(null, null);
	}

	@After
	public void restore() {
		GlobalContext.getGlobalContext().shutdown();
		// Restored only after shutdown, so later tests use the original loader again.
		Thread.currentThread().setContextClassLoader(loader);
	}

	private void write(String path, Generator generator) throws Exception {
		// For example, PROJECT + "schedules/Nightly" lands under the folder root as the project's
		// folders followed by schedules/Nightly.xml.
		File file = new File(folder.getRoot(), path.substring(1) + ".xml");
		// The temporary folder starts empty, so the project and object folders must be created
		// before the file is written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), generator.generate().getBytes(StandardCharsets.UTF_8));
	}

	/** 1 January 2024 is a Monday */
	private static Date date(int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the seconds and milliseconds of the current time, so dates built from the
		// same arguments compare equal in the assertions; the local time zone is used.
		calendar.clear();
		calendar.set(2024, Calendar.JANUARY, day, hour, minute);
		return calendar.getTime();
	}

	@Test
	public void scheduleIsReadBackAndRunsOnItsDays() throws Exception {
		// Indexed with 0 as Sunday: with the 1st a Monday, the assertions below expect indexes 3
		// and 5 to fall on the 3rd and the 5th.
		boolean[] wednesdayAndFriday = { false, false, false, true, false, true, false };
		// The daily recurrence is listed first, and a run-once recurrence is added so that two are
		// read back.
		List<ScheduleRecurrence> recurrences = Arrays.<ScheduleRecurrence>asList(
				new ScheduleRecurrenceRunDaily(date(1, 8, 30), wednesdayAndFriday), new ScheduleRecurrenceRunOnce(date(2, 9, 0)));
		// Device 5 is the primary device, with device 6 assigned to the slot "Callee"; the
		// assertions below read back both.
		Map<Integer, Map<String, Integer>> devices = Collections.singletonMap(5, Collections.singletonMap("Callee", 6));
		write(PROJECT + "schedules/Nightly", new ScheduleGenerator(FOLDER, "Nightly", "Boston", 42, 600000L, 30000L,
				"com.acme.demo.test_cases.Login", new ScheduleDeviceAssociation(devices),
				new ScheduleTime(ScheduleRecurrenceType.DAILY, recurrences), "every night",
				Collections.singleton(new ScheduleExcludedItem("com.acme.demo.test_cases.Call", 5)), true, 1, "ops@acme.com"));

		// Read through the class path by its resource path, which names the file with its
		// extension.
		Schedule schedule = Schedule.get(PROJECT + "schedules/Nightly.xml");
		assertEquals(42, schedule.getScheduleID());
		assertEquals("com.acme.demo.test_cases.Login", schedule.getScriptPath());
		assertEquals("Boston", schedule.getLocation());
		assertEquals(600000L, schedule.getMaxScriptTime());
		assertEquals(30000L, schedule.getDeviceLockTimeout());
		assertTrue(schedule.isMonitorSchedule());
		assertFalse(schedule.isDevelopmentMode());
		assertEquals("ops@acme.com", schedule.getAlertEmail());
		assertEquals(Collections.singleton(5), schedule.getScheduleDevices().getPrimaryDeviceMCDs());
		assertEquals(devices.get(5), schedule.getScheduleDevices().getSecondaryDeviceSlotAssignment(5));
		assertEquals("com.acme.demo.test_cases.Call", schedule.getExcludedItems().iterator().next().getScript());
		assertEquals(2, schedule.getScheduleTime().getRecurrences().size());
		// Of the two recurrences, the daily one is the active one; the next-run assertions hold
		// only for it.
		ScheduleRecurrence daily = schedule.getScheduleTime().getActiveRecurrence();
		// From noon on the 1st, a Monday and not a run day, the next run is Wednesday the 3rd at
		// 8:30.
		assertEquals(date(3, 8, 30), daily.getNextRuntime(date(1, 12, 0)));
		// One minute after the run on the 3rd, Wednesday has passed, so the next run is Friday the
		// 5th at 8:30.
		assertEquals(date(5, 8, 30), daily.getNextRuntime(date(3, 8, 31)));

		// a schedule file may list only the days on which it runs
		File nightly = new File(folder.getRoot(), PROJECT.substring(1) + "schedules/Nightly.xml");
		// Drops every days element whose run value is false, leaving only the Wednesday and Friday
		// entries.
		String runDays = new String(Files.readAllBytes(nightly.toPath()), StandardCharsets.UTF_8)
				.replaceAll("<days name=\"\\d\">\\s*<run>false</run>\\s*</days>", "");
		// Written beside Nightly.xml, so it is on the class path under the same folder.
		Files.write(new File(nightly.getParentFile(), "RunDays.xml").toPath(), runDays.getBytes(StandardCharsets.UTF_8));
		daily = Schedule.get(PROJECT + "schedules/RunDays.xml").getScheduleTime().getActiveRecurrence();
		// The next run matches the earlier one, which shows that an absent day is read as a day on
		// which the schedule does not run.
		assertEquals(date(5, 8, 30), daily.getNextRuntime(date(3, 8, 31)));
	}

	@Test
	public void policyLeadsToItsAlertAndTransactionsWhoseTimersAreEvaluated() throws Exception {
		// A single escalation level that points at the alert written below, by its path without
		// extension.
		PolicyDetail escalation = new PolicyDetail();
		escalation.setEscalationLevel(1);
		escalation.setConditionRuns(2);
		escalation.setTotalRuns(3);
		escalation.setAlertPath(PROJECT + "alerts/Page");
		// The policy names the transaction Checkout/Pay and its group folder Checkout. The objects
		// it names are written afterwards, which works because nothing is read until all the
		// writes are done.
		write(PROJECT + "transaction_policies/Slow", new PolicyGenerator(FOLDER, "Slow", "checkout too slow", 5, 2, 11,
				"Transaction", Collections.singletonList(escalation), Collections.<String>emptyList(),
				Collections.singletonList(PROJECT + "transactions/Checkout/Pay"),
				Collections.singletonList(PROJECT + "transactions/Checkout"),
				Collections.<String, Map<String, List<String>>>emptyMap(), false));
		write(PROJECT + "alerts/Page", new AlertGenerator(FOLDER, "Page", "ops@acme.com", "late", AlertParser.EMAIL_FREQUENCY_EVERY_TIME, "Checkout",
				3, true, false, true, false, "", 0));
		// the average of the timed intervals must stay below 2 seconds
		write(PROJECT + "transactions/Checkout/Pay", new TransactionGenerator(FOLDER, "Pay", 0, "Timer", 2, "Ave",
				TransactionEvaluation.THRESHOLD_BELOW, 500, "payment too slow"));
		// Kept in a variable so that its XML can be parsed again directly at the end.
		TransactionGroupGenerator group = new TransactionGroupGenerator(FOLDER, "Checkout", 1, 1, 10, 1);
		// The group file takes the folder's name and sits inside that folder with the transaction.
		write(PROJECT + "transactions/Checkout/Checkout", group);

		Policy policy = Policy.get(PROJECT + "transaction_policies/Slow.xml");
		assertEquals("checkout too slow", policy.getPolicyDescription());
		assertEquals(5, policy.getOverriddenFrequency());
		assertEquals(2, policy.getPolicyPriority());
		assertEquals("Transaction", policy.getType());
		PolicyDetail detail = policy.getPolicyDetail().iterator().next();
		assertEquals(3, detail.getTotalRuns());

		// Alert.get receives the alert path as it was read back from the policy detail.
		Alert alert = Alert.get(detail.getAlertPath());
		assertEquals("ops@acme.com", alert.getEmailAddresses());
		assertEquals("Checkout", alert.getEmailSubject());
		assertEquals(3, alert.getSeverity());
		assertTrue(alert.shouldSendEmail());
		assertTrue(alert.getSendEveryTimeUntilResolved());

		// The transaction is loaded from the first path that the policy lists.
		Transaction transaction = Transaction.get(policy.getTransactions().iterator().next());
		assertEquals(500, transaction.getTransactionErrorCode());
		assertEquals("payment too slow", transaction.getTransactionErrorCodeDesc());
		TransactionEvaluation timer = transaction.getEvaluation();
		// Before start and stop there is no timed interval, so the evaluation does not pass.
		assertFalse(timer.isPassed()); // not timed yet
		timer.start();
		// An immediate stop gives an interval far below the 2 second limit, so the evaluation
		// passes.
		timer.stop();
		assertTrue(timer.isPassed());
		// fail() marks the evaluation failed even though the time passed.
		timer.fail();
		assertFalse(timer.isPassed());
		// The group is found from the transaction, in the file Checkout.xml written beside it.
		assertEquals(PROJECT + "transactions/Checkout/Checkout.xml", TransactionGroup.get(transaction).getPath());
		TransactionGroupParser groupParser = new TransactionGroupParser();
		// Parses the generator's output directly, without the class path, to check the group type
		// it wrote.
		groupParser.parse(group.generate());
		assertEquals(1, groupParser.getGroupType());
	}
}
