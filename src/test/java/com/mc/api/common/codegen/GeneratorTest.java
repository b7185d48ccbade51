/*
 * Checks that Generator.create writes a generated test case both into the project's local folder
 * and onto the server as a first check-in, and that a second create of the same file fails. Before
 * each test, the first project the logged-in user tracks is loaded through an AFSProjectManager
 * over the workspace folder. An InterpretedTestCaseGenerator for "Login" is then built on that
 * project's test-case directory, and After shuts the manager down.
 */
package com.mc.api.common.codegen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.mc.afsclient.AFSDirectory.AFS_DIRECTORY_TYPE;
import com.mc.afsclient.AFSException;
import com.mc.afsclient.AFSFile;
import com.mc.afsclient.AFSProjectManager;
import com.mc.afsclient.AFSReadWriteProject;
import com.mc.afsclient.callback.AFSNotificationTypes.NotificationReason;
import com.mc.api.script.ScriptParameter;
import com.mc.api.testcase.codegen.InterpretedTestCaseGenerator;
import com.mc.api.util.NameUtils;
import com.mc.common.defines.Defines;
import com.mc.netobjects.AFSFileHistory;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;
import com.mc.stubs.StandInRule;

public class GeneratorTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	private AFSProjectManager manager;
	private AFSReadWriteProject project;
	private Generator generator;

	@Before
	public void loadSampleProject() {
		DataAccess dataAccess = standIn.login().getDataAccess();
		Project sample = dataAccess.getTrackingObjects(Project.class)[0];
		manager = new AFSProjectManager(dataAccess.getDataNetwork(), dataAccess.getMuser().getLastName(),
				NameUtils.getWorkspaceFolder(dataAccess).getAbsolutePath());
		// The project must finish its initial load, with waitForProjectLoad returning true, before
		// findDirectory can give the test-case directory the generator writes into.
		project = manager.initReadWriteProject(sample.getID(), dataAccess.getMuser().getID(), sample.getName());
		project.startProjectLoad(NotificationReason.PROJECT_INITIAL_LOAD);
		assertTrue(project.waitForProjectLoad());
		// One script parameter, retries = 3; the remaining arguments are passed as they stand.
		generator = new InterpretedTestCaseGenerator(project.findDirectory(AFS_DIRECTORY_TYPE.SPECIAL_DIR_TEST_CASE), "Login",
				InterpretedTestCaseGenerator.INTERPRETED_TEST_CASE_FILENAME,
				Arrays.<ScriptParameter<?>>asList(ScriptParameter.create("retries", 3)), false, null, null, null, "guid-3");
	}

	@After
	public void shutdown() {
		manager.shutdown();
	}

	@Test
	public void createWritesTheGeneratedFileInItsFolderAndOnTheServer() throws Exception {
		AFSFile file = generator.create();

		assertEquals("/src/com/internal_mc/sampleproject/test_cases/Login/Login.java", file.getFullPath());
		// generate is called again to get the expected text, so it must give the same output on
		// each call.
		byte[] generated = generator.generate().getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(generated, Files.readAllBytes(file.getFileHandle().toPath()));
		AFSFileHistory[] history = file.getCheckinHistory();
		assertEquals(1, history.length);
		assertEquals(Defines.CHECKIN_INITIAL_COMMENTS, history[0].getCheckinComment());
		// Reads the stored version back from the server by entry and version ID, so the check
		// covers what was uploaded and not only the local file.
		assertArrayEquals(generated, project.getFileHistoryData(file.getFileEntryID(), file.getFileVersionID()).getAFSFileBinary()
				.getFileData());
	}

	@Test
	public void createOfAFileThatExistsFails() throws Exception {
		generator.create();
		try {
			// The second create must throw an IOException whose cause is an AFSException.
			generator.create();
			fail("Created a file twice");
		} catch (IOException expected) {
			assertTrue(expected.getCause() instanceof AFSException);
		}
	}
}
