/*
 * Runs TestSuiteConsoleLauncher in a child JVM whose working folder is the install folder, so the
 * relative path xml/testsuite.xml resolves there. copySuite puts the sample suite in place first.
 * A further test reads an edited suite in process with XMLTestSuiteReader and checks its
 * data-table setting.
 */
package com.mc.test.testsuite.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import com.mc.stubs.StandInRule;
import com.mc.test.testsuite.xml.XMLTestSuitePass;
import com.mc.test.testsuite.xml.XMLTestSuiteReader;

public class TestSuiteConsoleLauncherTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/** Puts the data folder's sample suite where the launcher reads it */
	private void copySuite() throws Exception {
		File xml = new File(standIn.getHome(), "xml");
		xml.mkdirs();
		Files.copy(new File("stubs/data/testsuite.xml").toPath(), new File(xml, "testsuite.xml").toPath());
	}

	@Test
	public void listsTheDevicesAndStopsAtTheVuserLicenceCheck() throws Exception {
		copySuite();
		// Run without arguments, the launcher prints the devices with their indexes.
		StandInRule.Run list = standIn.run(TestSuiteConsoleLauncher.class);
		assertTrue(list.output, list.output.contains("Device Index (1), Name: Android-8428"));

		// The two arguments are passed as given. The run must end with exit code 0 even though
		// locking the device fails on the licence, and no script may start.
		StandInRule.Run run = standIn.run(TestSuiteConsoleLauncher.class, "1=1", "2");

		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Trying to acquire Android-8428...")
				&& run.output.contains("lockAllDevices(), failed to acquire license."));
		assertFalse(run.output, run.output.contains("Script 'Hello' started"));
	}

	@Test
	public void refusesBadArgumentsAndAMissingSuite() throws Exception {
		StandInRule.Run oneArgument = standIn.run(TestSuiteConsoleLauncher.class, "1=1");
		// Both error cases give exit code 255, unlike the licence failure above, which exits with
		// 0.
		assertEquals(oneArgument.output, 255, oneArgument.exitCode);
		assertTrue(oneArgument.output, oneArgument.output.contains("Error incorrect arguments"));

		// These are the same arguments as above, but copySuite is not called, so the suite file is
		// missing from the new install folder.
		StandInRule.Run noSuite = standIn.run(TestSuiteConsoleLauncher.class, "1=1", "2");
		assertEquals(noSuite.output, 255, noSuite.exitCode);
		assertTrue(noSuite.output, noSuite.output.contains("Could not load test suite from: xml" + File.separator + "testsuite.xml"));
	}

	@Test
	public void aSuiteThatDoesNotContinueOnFailureIsReadSo() throws Exception {
		File suite = new File(standIn.getHome(), "suite.xml");
		// The file is read and written as ISO-8859-1, so every byte round-trips unchanged apart
		// from the replacement. The replacement adds data-set attributes, including
		// ContinueOnFailure false, after ScriptDataSet.
		String xml = new String(Files.readAllBytes(new File("stubs/data/testsuite.xml").toPath()), "ISO-8859-1").replace("ScriptDataSet=\"false\"",
				"ScriptDataSet=\"true\" DataSetFilePath=\"d.csv\" DataSetExecutionOption=\"All Records\" ContinueOnFailure=\"false\"");
		Files.write(suite.toPath(), xml.getBytes("ISO-8859-1"));

		XMLTestSuitePass pass = XMLTestSuiteReader.readTestSuiteXML(standIn.login().getDataAccess(), suite.getPath());

		// The false attribute is read into the data table of script 602 as 0.
		assertEquals(0, pass.getScriptPathMap().get(602).getDataTable().getContinueOnFailure());
	}
}
