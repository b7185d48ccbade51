package com.mc.stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mc.afsclient.AFSProjectManager;
import com.mc.afsutils.AFSReadOnlyProjectLoader;
import com.mc.api.common.GlobalContext;
import com.mc.api.util.NameUtils;
import com.mc.common.Config;
import com.mc.common.crypto.Crypto;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;

public class AccessRoleTest {

	/**
	 * Every property these tests set. All of them are cleared after each test, so the next test
	 * starts without them.
	 */
	private static final String[] KEYS = { "access.ip", "access.port", "access.uname", "access.encPassword", Config.HOME_PROPERTY };
	private static final String TEST_CASE = "src/com/internal_mc/sampleproject/test_cases/Hello/Hello.java";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private StandIn standIn;

	@Before
	public void start() throws Exception {
		// The zeros let StandIn take free ports, so the access port is read back from it below.
		standIn = new StandIn(new File("stubs/data"), 0, 0, 0);
		System.setProperty("access.ip", "127.0.0.1");
		System.setProperty("access.port", Integer.toString(standIn.getAccess().getPort()));
		System.setProperty(Config.HOME_PROPERTY, home.getRoot().getAbsolutePath());
	}

	@After
	public void stop() {
		GlobalContext.getGlobalContext().shutdown();
		standIn.shutdown();
		for (String key : KEYS)
			System.clearProperty(key);
		// The reload makes later reads see the cleared settings.
		Config.reload();
	}

	private GlobalContext login(String user, String password) throws Exception {
		System.setProperty("access.uname", user);
		// The property holds the password in the form Crypto.encryptString gives. The reload makes
		// the new user and password take effect before the context is fetched.
		System.setProperty("access.encPassword", Crypto.encryptString(password));
		Config.reload();
		return GlobalContext.getGlobalContext();
	}

	@Test
	public void signsInAsDataFolderUser() throws Exception {
		DataAccess dataAccess = login("demo", "demo123").getDataAccess();
		assertEquals("demo", dataAccess.getMuser().getLastName());
		assertEquals("demo", standIn.getAccess().findSession(dataAccess.getDataNetwork().getSessionID()));
		assertEquals(1, dataAccess.getTrackingObjects(Project.class).length);
	}

	@Test
	public void refusesWrongPassword() throws Exception {
		// A wrong password leaves no live data access, and login returns normally.
		assertFalse(login("demo", "wrong").isDataAccessAlive());
	}

	@Test
	public void loadsSampleProjectFromAfs() throws Exception {
		DataAccess dataAccess = login("demo", "demo123").getDataAccess();
		Project project = dataAccess.getTrackingObjects(Project.class)[0];
		AFSProjectManager manager = new AFSProjectManager(dataAccess.getDataNetwork(), dataAccess.getMuser().getLastName(),
				NameUtils.getWorkspaceFolder(dataAccess).getAbsolutePath());
		try {
			manager.registerInterestInPublishEvents();
			// Waits at most about 5 seconds (100 tries of 50 ms) for the project's first publish
			// notice. The load is tried even if no notice came.
			for (int i = 0; i < 100 && manager.getLatestPublishNotify(project.getID()) == null; i++)
				Thread.sleep(50);
			AFSReadOnlyProjectLoader loader = new AFSReadOnlyProjectLoader(manager, project.getID(), "default", 0);
			assertTrue(loader.loadProjectAndDependencies());
			File loaded = new File(loader.getRootProject().getBaseFilePath(), TEST_CASE);
			// The file the loader fetched must match the data folder's copy byte for byte.
			assertArrayEquals(Files.readAllBytes(new File("stubs/data/projects/SampleProject", TEST_CASE).toPath()),
					Files.readAllBytes(loaded.toPath()));
		} finally {
			// The manager is shut down even when an assert fails.
			manager.shutdown();
		}
	}
}
