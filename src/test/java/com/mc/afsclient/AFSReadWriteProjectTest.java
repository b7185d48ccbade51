/*
 * Integration tests of read-write projects held by two logged-in users, each loading the first
 * tracked project into its own folder under the test home. Before each test both users log in,
 * both copies load and the Hello test case's source is read. The tests act through the first
 * user's file and then check the second user's copy, the check-in history and a published
 * read-only copy. Every manager goes into a list, so the after step shuts them all down and then
 * closes the second connection.
 */
package com.mc.afsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.mc.afsclient.AFSDirectory.AFS_DIRECTORY_TYPE;
import com.mc.afsclient.callback.AFSNotificationTypes.NotificationReason;
import com.mc.afsutils.AFSReadOnlyProjectLoader;
import com.mc.api.versioncontrol.RevisionItem;
import com.mc.common.Config;
import com.mc.common.crypto.Crypto;
import com.mc.netobjects.AFSFileCheckoutResponse;
import com.mc.netobjects.AFSFileHistory;
import com.mc.netobjects.LoginRequest;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;
import com.mc.stubs.StandInRule;

/**
 * Two users of the customer hold the sample project loaded read-write, each in a folder of their own
 */
public class AFSReadWriteProjectTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	private final List<AFSProjectManager> managers = new ArrayList<AFSProjectManager>();
	private DataAccess demo;
	private DataAccess ann;
	private AFSReadWriteProject demoProject;
	private AFSFile demoHello;
	private AFSFile annHello;
	/**
	 * Hello.java's content as loaded, before any test changes it; the uncheckout test compares
	 * against it.
	 */
	private String original;

	@Before
	public void loadBoth() throws Exception {
		demo = standIn.login().getDataAccess();
		// The second user connects to the address and port from Config, whose defaults are empty
		// and zero, and logs in without loading devices.
		ann = new DataAccess(Config.get("access.ip", ""), Config.get("access.port", 0), null, null, null, false);
		LoginRequest login = new LoginRequest();
		login.setUsername("ann");
		login.setPassword(Crypto.encryptString("ann123"));
		login.setDontLoadDevices(true);
		assertTrue(ann.loadInitialData(login, true));
		demoProject = load(demo, new File(standIn.getHome(), "studio-demo"));
		demoHello = hello(demoProject);
		annHello = hello(load(ann, new File(standIn.getHome(), "studio-ann")));
		original = demoHello.readAsString();
	}

	@After
	public void shutdown() {
		for (AFSProjectManager manager : managers)
			manager.shutdown();
		ann.shutdown();
	}

	private AFSReadWriteProject load(DataAccess dataAccess, File root) {
		// Each user loads its first tracked Project; the manager is named by the user's last name
		// and rooted at the given folder.
		Project project = dataAccess.getTrackingObjects(Project.class)[0];
		AFSProjectManager manager = new AFSProjectManager(dataAccess.getDataNetwork(), dataAccess.getMuser().getLastName(),
				root.getAbsolutePath());
		managers.add(manager);
		AFSReadWriteProject afsProject = manager.initReadWriteProject(project.getID(), dataAccess.getMuser().getID(), project.getName());
		afsProject.startProjectLoad(NotificationReason.PROJECT_INITIAL_LOAD);
		assertTrue(afsProject.waitForProjectLoad());
		return afsProject;
	}

	private static AFSFile hello(AFSProject afsProject) {
		return afsProject.findDirectory(AFS_DIRECTORY_TYPE.SPECIAL_DIR_TEST_CASE).findSubDirectory("Hello").findDirectoryFile("Hello.java");
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about five seconds, then checks once more and fails
	 * with "No " plus the description.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean())
			fail("No " + what);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void checkedInChangeReachesTheOtherUserTheHistoryAndThePublish() throws Exception {
		assertTrue(demoHello.checkoutFile().getIsCheckoutGranted());
		// The second user's copy learns of the check-out asynchronously, so the test polls until
		// it records the first user's ID.
		waitFor("check-out notice", () -> annHello.getCheckedOutOtherID() == demo.getMuser().getID());

		String changed = original.replace("Hello", "Hullo");
		demoHello.writeFileData(changed);
		// Taken just before the check-in so that the newest history entry's time can be matched
		// against it below.
		long checkin = System.currentTimeMillis();
		assertTrue(demoHello.checkinFile("Greets differently").getIsCheckinGranted());
		assertFalse(demoHello.getIsCheckedOutToUser());
		waitFor("checked-in content at the other user", () -> {
			try {
				return annHello.getCheckedOutOtherID() == 0 && read(annHello.getFileHandle()).equals(changed);
			} catch (Exception e) {
				return false;
			}
		});

		AFSFileHistory[] history = demoHello.getCheckinHistory();
		// Two entries: this check-in, listed first, and the one already there, which the
		// uncheckout test sees alone.
		assertEquals(2, history.length);
		assertEquals("Greets differently", history[0].getCheckinComment());
		// A "latest" revision item carrying the check-in time and the first user's name must match
		// the newest entry.
		assertTrue(new RevisionItem("latest", checkin, "demo", false, null, 0).matched(history[0]));

		AFSProjectManager manager = demoProject.getProjectManager();
		int projectID = demoProject.getProjectID();
		manager.registerInterestInPublishEvents();
		long published = demoProject.publishProject("Release 2", demoProject.getProjectName(), false, 8428);
		// Interest is registered before publishing so the notice of this publish is not missed;
		// the wait matches on the timestamp that publishProject returned.
		waitFor("publish notice", () -> manager.getLatestPublishNotify(projectID) != null
				&& manager.getLatestPublishNotify(projectID).getPublishTimestamp() == published);
		// the published files, as a device's read-only copy (another listener index than the read-write project's)
		AFSReadOnlyProjectLoader loader = new AFSReadOnlyProjectLoader(manager, projectID, "default", 1);
		assertTrue(loader.loadProjectAndDependencies());
		assertEquals(changed, read(hello(loader.getRootProject()).getFileHandle()));
	}

	@Test
	public void checkoutIsRefusedWhileAnotherHoldsTheFileAndAnUncheckoutPutsBackTheServerVersion() throws Exception {
		assertTrue(demoHello.checkoutFile().getIsCheckoutGranted());
		AFSFileCheckoutResponse refused = annHello.checkoutFile();
		assertFalse(refused.getIsCheckoutGranted());
		assertTrue(refused.getCheckoutFailureReason(), refused.getCheckoutFailureReason().contains("checked out by demo"));
		assertFalse(annHello.getIsCheckedOutToUser());
		try {
			// Checking in a file that is not checked out must throw AFSException; the empty catch
			// accepts it.
			annHello.checkinFile("not mine");
			fail("Checked in a file not checked out");
		} catch (AFSException expected) {
		}

		demoHello.writeFileData("lost");
		// Uncheckout with false discards the local write of "lost", so the file reads back as the
		// original and no history entry is added.
		assertTrue(demoHello.uncheckoutFile(false).getIsUncheckoutGranted());
		assertEquals(original, demoHello.readAsString());
		assertFalse(demoHello.getIsCheckedOutToUser());
		assertEquals(1, demoHello.getCheckinHistory().length);
	}
}
