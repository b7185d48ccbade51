/*
 * Runs the schedule executor through StandInRule: it triggers schedule "Nightly" of SampleProject
 * on phone 8428 and saves the result, then it checks the messages for unknown schedules and for a
 * missing operation. Each run must exit with 0.
 */
package com.mc.api.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import com.mc.stubs.StandInRule;

public class CmdLineScheduleExecutorTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	private String run(String... args) throws Exception {
		StandInRule.Run run = standIn.run(CmdLineScheduleExecutor.class, args);
		assertEquals(run.output, 0, run.exitCode);
		return run.output;
	}

	@Test
	public void triggersTheScheduleWaitsAndSavesItsResult() throws Exception {
		// -n and -p pick the schedule by name and project, -d gives the phone, -a passes text=Hi
		// and -r names the result file under the home folder.
		String output = run("-t", "-n", "Nightly", "-p", "SampleProject", "-d", "8428", "-a", "text=Hi", "-r", "result.xml");

		assertTrue(output, output.contains("Schedule 501: RESULT_AVAILABLE") && output.contains("Schedule 501: COMPLETE"));
		String result = new String(Files.readAllBytes(new File(standIn.getHome(), "result.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(result, result.contains("schedule_id=\"501\"") && result.contains("project_id=\"2001\"")
				&& result.contains("<device id=\"8428\""));
	}

	@Test
	public void reportsAScheduleNotFound() throws Exception {
		assertTrue(run("-t", "-i", "999", "-w").contains("Schedule with ID 999 not found"));
		assertTrue(run("-t", "-n", "Weekly", "-p", "SampleProject").contains("Schedule 'Weekly' in project 'SampleProject' not found"));
		// "ightly" is part of "Nightly" yet is not found, so a schedule name must match in full.
		assertTrue(run("-t", "-n", "ightly", "-p", "SampleProject").contains("Schedule 'ightly' in project 'SampleProject' not found"));
		// Without -t no operation is chosen, even when a schedule ID is given.
		assertTrue(run("-i", "501").contains("No operation specified"));
	}
}
