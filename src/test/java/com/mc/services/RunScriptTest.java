/*
 * Runs RunScript in a separate JVM through the StandInRule and then checks the report file it
 * writes and the text it prints. Each run is given a test-case path and an output file name. The
 * path string carries devices after a [DEVICES] marker and, optionally, parameters after a
 * [PARAMETERS] marker. Before each test the projects are built with SyncProjectsTest.sync, because
 * the test cases must exist as classes before RunScript can load them.
 */
package com.mc.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.mc.stubs.StandInRule;

public class RunScriptTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	@Before
	public void sync() throws Exception {
		// The rule gives every test a new install folder, so the build has to happen before each
		// test and cannot be done once per class.
		SyncProjectsTest.sync(standIn);
	}

	private String read(String name) throws Exception {
		// Files are resolved against the install folder, which is also the working directory of
		// the child JVM, so a report name passed to run ends up here.
		return new String(Files.readAllBytes(new File(standIn.getHome(), name).toPath()), StandardCharsets.UTF_8);
	}

	private static boolean matches(String regex, String text) {
		// Uses find rather than matches, so the pattern may occur anywhere in the text.
		return Pattern.compile(regex).matcher(text).find();
	}

	private static int[] pixels(BufferedImage image) {
		// Packs every pixel into one ARGB int, row by row, with a scanline stride equal to the
		// width. Two images therefore compare equal only with the same size and the same colours.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	public void runsTheTestCaseOnThePhoneAndWritesStepsAndProofs() throws Exception {
		// The run waits for the child process for up to 120 seconds, so the report is complete
		// when it is read on the next line.
		StandInRule.Run run = standIn.run(RunScript.class, "sampleproject/test cases/Hello/Hello[DEVICES]-1=8428",
				"ScriptRun.xml");
		String result = read("ScriptRun.xml");
		// The [^>]* allows other attributes to come before status on the script element.
		assertTrue(result, matches("<script\\s[^>]*status=\"PASSED\"", result));
		assertTrue(result, result.contains("<description>Send Keys</description>"));
		assertTrue(result, result.contains("<description>Wait Text</description>"));
		// Captures the file attribute of the first IMAGE proof; the name is resolved against the
		// install folder below.
		Matcher proof = Pattern.compile("<proof [^>]*type=\"IMAGE\">\\s*<capture file=\"([^\"]+)\"/>").matcher(result);
		assertTrue(result, proof.find());
		// the proof is the screen the phone shows
		assertArrayEquals(pixels(standIn.getStandIn().getEnsemble().getPhone(8428).current().image),
				pixels(ImageIO.read(new File(standIn.getHome(), proof.group(1)))));
		// The device lock taken for the run must have been released by the time the run ends.
		assertTrue(run.output, run.output.contains("lock on Device: [Android-8428] has been released"));
	}

	@Test
	public void failuresAndErrorsAreReported() throws Exception {
		// waits for a text the phone doesn't show (ResultManager format)
		standIn.run(RunScript.class, "sampleproject/test cases/Goodbye/Goodbye[DEVICES]-1=8428[PARAMETERS]text=String|Bye",
				"result.xml", "true");
		// Goodbye receives text=Bye, so it waits for Bye, does not find it and returns FAIL with
		// the message built from that text.
		String result = read("result.xml");
		assertTrue(result, matches("<script\\s[^>]*status=\"FAIL\"", result));
		assertTrue(result, result.contains("The screen does not show Bye"));

		// an unknown phone and an unknown test case
		StandInRule.Run run = standIn.run(RunScript.class, "sampleproject/test cases/Nope/Nope[DEVICES]-1=9999", "nope.xml");
		assertTrue(run.output, run.output.contains("Invalid device: 9999"));
		assertTrue(run.output, run.output.contains("Could not locate class."));
		// Both errors are printed, but no report is written, so the output file must not exist.
		assertFalse(new File(standIn.getHome(), "nope.xml").exists());

		// no phone given, and none in a project that isn't there
		run = standIn.run(RunScript.class, "nosuch/test cases/Nope/Nope", "nope.xml");
		// With no [DEVICES] part and a project that does not exist, the run still ends with the
		// class lookup error.
		assertTrue(run.output, run.output.contains("Could not locate class."));
	}
}
