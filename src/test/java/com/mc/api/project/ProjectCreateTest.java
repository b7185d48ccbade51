/*
 * Checks ProjectCreate in two cases. First, a new project gets a server ID, and the files
 * ProjectGenerator writes into it reach AFS, so a second manager working in another folder loads
 * them from the server. Second, a name already used by the customer is refused. named builds the
 * ProjectHelper for both tests, with only the name varying.
 */
package com.mc.api.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSProjectManager;
import com.mc.afsclient.AFSReadWriteProject;
import com.mc.afsclient.callback.AFSNotificationTypes.NotificationReason;
import com.mc.afsutils.AFSProjectParser;
import com.mc.api.common.codegen.Generator;
import com.mc.api.project.codegen.ProjectGenerator;
import com.mc.api.project.helper.ProjectHelper;
import com.mc.api.project.helper.ProjectResult;
import com.mc.common.DataNode;
import com.mc.obmodel.DataAccess;
import com.mc.stubs.StandInRule;

public class ProjectCreateTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	private static ProjectHelper named(String name) {
		// Every flag and count other than the name is passed as it stands, with an empty list
		// last.
		return new ProjectHelper(name, true, false, false, false, 0, false, 0, 0, Collections.<Integer>emptyList());
	}

	@Test
	public void createdProjectTakesItsGeneratedFilesIntoAfs() throws Exception {
		DataAccess dataAccess = standIn.login().getDataAccess();
		ProjectResult result = new ProjectCreate(named("Travel")).createProject(dataAccess, null);
		assertTrue(result.getMessage(), result.isSuccess());
		int id = result.getProject().getID();
		assertTrue("an ID the server gave", id > 0);

		// Two managers work over separate folders. Files that studio writes can reach other only
		// through the server, so finding them there shows they were uploaded.
		AFSProjectManager studio = new AFSProjectManager(dataAccess.getDataNetwork(), "demo", new File(standIn.getHome(), "studio").getPath());
		AFSProjectManager other = new AFSProjectManager(dataAccess.getDataNetwork(), "demo", new File(standIn.getHome(), "other").getPath());
		try {
			AFSReadWriteProject created = studio.createNewReadWriteProject(id, dataAccess.getMuser().getID(), "Travel");
			// Builds the src/com/internal_mc/travel folder chain, matching the content path given
			// to ProjectGenerator below.
			created.getRootDirectory().createRootDirectories("src").createRootDirectories("com").createRootDirectories("internal_mc")
					.createRootDirectories("travel");
			DataNode data = DataNode.fromXML("<root><project><id>" + id + "</id><customer_name>Acme</customer_name></project></root>");
			// Each generator's create writes its file locally and checks it in.
			for (Generator generator : new ProjectGenerator(created, "/com/internal_mc/travel", data).getGenerators())
				generator.create();

			AFSReadWriteProject loaded = other.initReadWriteProject(id, dataAccess.getMuser().getID(), "Travel");
			loaded.startProjectLoad(NotificationReason.PROJECT_INITIAL_LOAD);
			assertTrue(loaded.waitForProjectLoad());
			// The loaded copy must hold Project.java in its project directory and build.xml at its
			// root, and its parsed project ID must match the server's.
			assertNotNull(loaded.findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE.PROJECT_DIRCTORY).findDirectoryFile("Project.java"));
			assertNotNull(loaded.getRootDirectory().findDirectoryFile("build.xml"));
			AFSProjectParser parser = loaded.getProjectParser();
			assertEquals(id, parser.getParsedProject().getProjectID());
		} finally {
			studio.shutdown();
			other.shutdown();
		}
	}

	@Test
	public void nameOfAProjectOfTheCustomerIsRefused() throws Exception {
		ProjectResult result = new ProjectCreate(named("SAMPLEPROJECT")).createProject(standIn.login().getDataAccess(), null);
		assertFalse(result.isSuccess());
		// The refusal lists the conflicting name exactly as it was given.
		assertEquals(Collections.singletonList("SAMPLEPROJECT"), result.getConflictingProjectNames());
	}
}
