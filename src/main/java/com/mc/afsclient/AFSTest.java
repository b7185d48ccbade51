/*
 * Runs hand-driven scenarios of the AFS client against a live access server, chosen by the first
 * command-line argument. Each scenario opens a connection, sends a fake login and builds an
 * AFSProjectManager through initSingleClient. It then runs one scenario step: create, read-only
 * load, resync, checkout/checkin or delete. Finally it calls shutdown. Scenarios that load a
 * project register the same instance as its callback, so library notifications come back into the
 * afsEvent methods, which log them with a label from one of the two getReason overloads. Any
 * failure in a step logs and ends the process with status -1.
 */
package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.afsclient.callback.IAFSDirectoryChangeEvent;
import com.mc.afsclient.callback.IAFSFileChangeEvent;
import com.mc.afsclient.callback.IAFSProjectLoadEvent;
import com.mc.afsclient.callback.IAFSProjectPublishEvent;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.net.NetClient;
import com.mc.netobjects.AFSFileHistory;
import com.mc.netobjects.AFSTestDeleteProject;
import com.mc.netobjects.AFSTestFakeLogin;

import java.io.File;

/**
 * One instance is one logged-in client: it holds that client's connection, manager, current
 * project and directory handles, and it also listens for that project's events.
 */
public class AFSTest implements IAFSProjectLoadEvent, IAFSProjectPublishEvent, IAFSDirectoryChangeEvent, IAFSFileChangeEvent {
	/**
	 * Project and user IDs and names used by the scenarios in main; the default "aricent" scenario
	 * passes its own literal values instead of these.
	 */
	final static int TEST_PROJECT_ID1 = 1000;
	final static int TEST_PROJECT_ID2 = 1001;
	final static int TEST_USER_ID1 = 1000;
	final static int TEST_USER_ID2 = 1001;
	final static String NAME_PROJECT_ID1 = "Project1";
	final static String NAME_PROJECT_ID2 = "Project2";
	final static String NAME_USER_ID1 = "User1";
	final static String NAME_USER_ID2 = "User2";
	/**
	 * Sent with every fake login as its validation string.
	 */
	final static String VALIDATION = "AFSValidClient";
	/**
	 * Assigned only by initSingleClient, together with m_accessConnection; every other method
	 * dereferences one or both, so initSingleClient must run first on each instance.
	 */
	AFSProjectManager m_singleClientManager;
	NetClient m_accessConnection;
	/**
	 * Replaced by each read-write scenario, so it always points at the project most recently
	 * created or loaded on this instance.
	 */
	AFSReadWriteProject m_readWriteProject;
	AFSReadOnlyProject m_readOnlyProject;
	/**
	 * Set only by createTestProject; the load-based scenarios reach their folders through
	 * findDirectory and leave this untouched.
	 */
	AFSDirectory m_projectDir;
	AFSDirectory m_actionDir;
	AFSDirectory m_stateDir;

	/**
	 * With no argument the "aricent" scenario runs; an argument matching none of the branches
	 * makes main return without connecting at all.
	 */
	public static void main(String[] args) throws AFSException {
		String testType = "aricent";
		
		if (args.length > 0)
		{
			testType = args[0];
		}
		
		if (testType.equals("create")) {
			AFSTest test = new AFSTest();
			test.initSingleClient(NAME_USER_ID1);
			test.createTestProject(TEST_PROJECT_ID1, TEST_USER_ID1, NAME_PROJECT_ID1);
			test.shutdown();
		}
		
		else if (testType.equals("load")) {
			AFSTest test = new AFSTest();
			test.initSingleClient(NAME_USER_ID1);
			test.testProjectReadOnlyLoad("ReadOnly1", TEST_PROJECT_ID1, NAME_PROJECT_ID1);
			test.shutdown();
		}

		else if (testType.equals("aricent")) {
			AFSTest test = new AFSTest();
			test.initSingleClient(NAME_USER_ID1);
			// Uses project 1, user 5 and the name "Aricent" rather than the class constants.
			test.testSecondUser(1, 5, "Aricent");
			test.shutdown();
		}

		else if (testType.equals("checkout")) {
			AFSTest test = new AFSTest();
			test.initSingleClient(NAME_USER_ID1);
			test.testCheckoutCheckin(TEST_PROJECT_ID1, TEST_USER_ID1, NAME_PROJECT_ID1);
			test.shutdown();
		}

		else if (testType.equals("twoUsers")) {
			// Each user gets its own instance, so each has a separate connection, login and
			// manager, all rooted at the same local path c:/AFSTest.
			AFSTest user1 = new AFSTest();
			AFSTest user2 = new AFSTest();
			user1.initSingleClient(NAME_USER_ID1);
			user2.initSingleClient(NAME_USER_ID2);
			// Calls run one after another on the main thread, so user2's initial load and resync
			// finish before user1 starts checking files out and in.
			user2.testSecondUser(TEST_PROJECT_ID1, TEST_USER_ID2, NAME_PROJECT_ID1);
			user1.testCheckoutCheckin(TEST_PROJECT_ID1, TEST_USER_ID1, NAME_PROJECT_ID1);
			user1.shutdown();
			user2.shutdown();
		}
		
		else if (testType.equals("twoUserDelete")) {
			AFSTest user1 = new AFSTest();
			AFSTest user2 = new AFSTest();
			user1.initSingleClient(NAME_USER_ID1);
			user2.initSingleClient(NAME_USER_ID2);
			user2.testSecondUser(TEST_PROJECT_ID1, TEST_USER_ID2, NAME_PROJECT_ID1);
			user1.testCreateDelete(TEST_PROJECT_ID1, TEST_USER_ID1, NAME_PROJECT_ID1);
			user1.shutdown();
			user2.shutdown();
		}

	}

	protected void AFSTest() {
	}

	/**
	 * The manager is shut down before the connection it was built with; a call on an instance that
	 * never ran initSingleClient throws NullPointerException here.
	 */
	protected void shutdown() {

		m_singleClientManager.shutdown();
		m_accessConnection.shutdown();
	}

	protected void initSingleClient(String userName) {
		// Open a connection to the access server and login.
		m_accessConnection = new NetClient("Access Server", Config.get("access.ip", ""), Config.get("access.port", 0), false);
		try {
			// Null is passed for both proxy arguments.
			m_accessConnection.connectThroughProxy(null, null);
		} catch (Exception ex) {
			Log.error("Cannot connect to Access, aborting test", ex);
			// Exiting here stops the fake login and manager setup from running against a
			// connection that never opened.
			System.exit(-1);
		}
		
		AFSTestFakeLogin fakeLogin = new AFSTestFakeLogin();
		fakeLogin.setUserName(userName);
		fakeLogin.setValidation(VALIDATION);
		// The login is sent before the manager is built, so the manager's first use of the
		// connection follows this login.
		fakeLogin.send(m_accessConnection);

		// The local root "c:/AFSTest" is also the root passed for read-only loads, and the
		// directory-added callback mirrors folders beneath it under "Notify".
		m_singleClientManager = new AFSProjectManager(m_accessConnection, userName, "c:/AFSTest");

	}
	
	/**
	 * Lays down the tree that the "load", "checkout" and "twoUserDelete" scenarios later look up
	 * by name: Action1, Folder1/FolderAction1 and State1.
	 */
	protected void createTestProject(int projectID, int userID, String projectName) throws AFSException {
		// An AFSTestDeleteProject message for the same project ID is sent before
		// createNewReadWriteProject is called for that ID.
		AFSTestDeleteProject deleteProject = new AFSTestDeleteProject();
		deleteProject.setProjectID(projectID);
		deleteProject.send(m_accessConnection);

		m_readWriteProject = m_singleClientManager.createNewReadWriteProject(projectID, userID, projectName);

		AFSDirectory rootDir = m_readWriteProject.getRootDirectory();
		try {

			// Resulting layout: lib and src/com/internal_mc/<projectName> under the root, with
			// actions and states folders inside the project folder.
			AFSDirectory srcDir = rootDir.createRootDirectories("src");
			rootDir.createRootDirectories("lib");
			AFSDirectory comDir = srcDir.createRootDirectories("com");
			AFSDirectory mcDir = comDir.createRootDirectories("internal_mc");
			m_projectDir = mcDir.createRootDirectories(projectName);
			m_actionDir = m_projectDir.createRootDirectories("actions");
			m_stateDir = m_projectDir.createRootDirectories("states");

			// Each group folder gets a .java file and an iphone.xml of 1024 bytes; a different
			// digit per file lets the printed contents show which file was read.
			AFSDirectory action1 = m_actionDir.createFileGroupDirectory("Action1");
			byte[] file1bytes = genFakeFile('1', 1024);
			byte[] file2bytes = genFakeFile('2', 1024);
			action1.createNewFile("Action1.java", "Creating Action1", file1bytes);
			action1.createNewFile("iphone.xml", "Creating XML 2", file2bytes);

			AFSDirectory state1 = m_stateDir.createFileGroupDirectory("State1");
			byte[] file3bytes = genFakeFile('3', 1024);
			byte[] file4bytes = genFakeFile('4', 1024);
			state1.createNewFile("State1.java", "Creating State1", file3bytes);
			state1.createNewFile("iphone.xml", "Creating XML 4", file4bytes);

			// Folder1 is created with createUserFolder rather than createFileGroupDirectory, and
			// FolderAction1 is a group nested inside it.
			AFSDirectory folder = m_actionDir.createUserFolder("Folder1");
			AFSDirectory folderaction1 = folder.createFileGroupDirectory("FolderAction1");
			byte[] file5bytes = genFakeFile('5', 1024);
			byte[] file6bytes = genFakeFile('6', 1024);
			folderaction1.createNewFile("FolderAction1.java", "Creating FolderAction1", file5bytes);
			folderaction1.createNewFile("iphone.xml", "Creating XML 2", file6bytes);
			
			m_readWriteProject.publishProject("My First Publish", projectName, false);
			// The fixed 3-second pause comes after the publish call and before control returns to
			// main, which shuts the client down next.
			Thread.sleep(3000);

		} catch (Exception ex) {
			// The log entry always names "User1", whichever user actually ran the step.
			m_singleClientManager.getLog().afsException(projectID, "User1", "Cannot create initial project structure.", ex);
			System.exit(-1);
		}
	}

	protected void testCheckoutCheckin(int projectID, int userID, String projectName) {
		try {
			
			
			// Same preamble in each read-write scenario: init the project, register this instance
			// for project, directory and file events, start the load, then block until it ends; a
			// false result becomes an AFSException that the catch below turns into exit(-1).
			m_readWriteProject=m_singleClientManager.initReadWriteProject(projectID, userID, projectName);
			m_readWriteProject.registerProjectCallback(this);
			m_readWriteProject.registerDirectoryCallback(this);
			m_readWriteProject.registerFileCallback(this);
			m_readWriteProject.startProjectLoad(AFSNotificationTypes.NotificationReason.PROJECT_INITIAL_LOAD);
			if (!m_readWriteProject.waitForProjectLoad()) {
				throw new AFSException("Project did not load");
			}

			// The action and state folders are found by their special type, not by walking the
			// src/com/... path.
			m_actionDir = m_readWriteProject.findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_ACTION);
			m_stateDir = m_readWriteProject.findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_STATES);

			// These lookups expect the tree from createTestProject, including Folder1 and
			// FolderAction1.
			AFSDirectory action1 = m_actionDir.findSubDirectory("Action1");
			AFSDirectory actionFolder = m_actionDir.findSubDirectory("Folder1");
			// UserFolder1 exists only for this run; it is deleted again just before the second
			// publish.
			AFSDirectory userFolder = m_actionDir.createUserFolder("UserFolder1");
			AFSDirectory folderaction1 = actionFolder.findSubDirectory("FolderAction1");
			AFSDirectory state1 = m_stateDir.findSubDirectory("State1");

			// Some lookups here have their results discarded.
			action1.findDirectoryFile("Action1.java");
			AFSFile action1XML = action1.findDirectoryFile("iphone.xml");
			AFSFile state1Java = state1.findDirectoryFile("State1.java");
			state1.findDirectoryFile("iphone.xml");
			folderaction1.findDirectoryFile("FolderAction1.java");
			folderaction1.findDirectoryFile("iphone.xml");
			byte[] file7bytes = genFakeFile('7', 1024);
			// Three checkout, write, checkin rounds with contents of digits 7, 8 and 9 each add a
			// checkin to iphone.xml's history.
			action1XML.checkoutFile();
			action1XML.writeFileData(file7bytes);
			action1XML.checkinFile("Checkin Version 7");
			byte[] file8bytes = genFakeFile('8', 1024);
			action1XML.checkoutFile();
			action1XML.writeFileData(file8bytes);
			action1XML.checkinFile("Checkin Version 8");
			byte[] file9bytes = genFakeFile('9', 1024);
			action1XML.checkoutFile();
			action1XML.writeFileData(file9bytes);
			action1XML.checkinFile("Checkin Version 9");
			// The State1.java file is checked out only if this user does not already hold it. It
			// is written, the checkout is undone with uncheckoutFile(false), and then it is
			// checked out and checked in again with no write in between.
			if (state1Java!=null) {
				if(!state1Java.getIsCheckedOutToUser())
					state1Java.checkoutFile();
				state1Java.writeFileData(file9bytes);
				state1Java.uncheckoutFile(false);
				state1Java.checkoutFile();
				state1Java.checkinFile("No change file");
			}
			// History is read before the next checkout. Index 1 below needs at least two entries,
			// else ArrayIndexOutOfBoundsException reaches the catch and exits. Which version index
			// 1 holds depends on the order getCheckinHistory returns.
			AFSFileHistory[] fileHistories=action1XML.getCheckinHistory();
			// The file is checked out here so the restore from history and the checkin that
			// follows run while this user holds it.
			action1XML.checkoutFile();
			for (AFSFileHistory oneHistory:fileHistories) {
				m_singleClientManager.getLog().afsResponse(projectID, "User1", "History: " + oneHistory.getCheckinFileDate() + " " + oneHistory.getCheckinUser() + " " + oneHistory.getCheckinComment() + " " + oneHistory.getFilePath() + ".");
			}
			action1XML.updateFileFromHistory(fileHistories[1].getFileVersionID());
			action1XML.checkinFile("Checkin From History");
			userFolder.deleteUserFolder();
			// The second publish is followed by a 6-second pause before main shuts the client
			// down.
			m_readWriteProject.publishProject("My Second Publish",projectName,false);
			Thread.sleep(6000);

		} catch (Exception ex) {
			m_singleClientManager.getLog().afsException(projectID, "User1", "Cannot create initial project structure.", ex);
			System.exit(-1);
		}
	}
	
	protected void testCreateDelete(int projectID, int userID, String projectName) {
		try {
			
			// Same init, register, load and wait preamble as testCheckoutCheckin.
			m_readWriteProject=m_singleClientManager.initReadWriteProject(projectID, userID, projectName);
			m_readWriteProject.registerProjectCallback(this);
			m_readWriteProject.registerDirectoryCallback(this);
			m_readWriteProject.registerFileCallback(this);
			m_readWriteProject.startProjectLoad(AFSNotificationTypes.NotificationReason.PROJECT_INITIAL_LOAD);
			if (!m_readWriteProject.waitForProjectLoad()) {
				throw new AFSException("Project did not load");
			}
			m_actionDir = m_readWriteProject.findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_ACTION);
			m_stateDir = m_readWriteProject.findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_STATES);

			AFSDirectory action1 = m_actionDir.findSubDirectory("Action1");
			AFSFile action1XML = action1.findDirectoryFile("iphone.xml");
			// If iphone.xml is gone, for example after an earlier delete run, it is created again
			// with 1024 bytes of digit 9 so the delete below always has a target.
			if (action1XML==null) {
				byte[] file9bytes = genFakeFile('9', 1024);
				action1XML = action1.createNewFile("iphone.xml", "Creating XML 2", file9bytes);
			}
			genFakeFile('9', 1024);
			if (action1XML!=null) {
				// Checked out first only when not already held; the delete is then committed by
				// checkinFile.
				if(!action1XML.getIsCheckedOutToUser())
					action1XML.checkoutFile();
				action1XML.deleteFile();
				action1XML.checkinFile("deleting file");
			}
			Thread.sleep(6000);

		} catch (Exception ex) {
			m_singleClientManager.getLog().afsException(projectID, "User1", "Cannot create initial project structure.", ex);
			System.exit(-1);
		}
	}
	
	/**
	 * Loads the project twice without modifying anything: once with reason PROJECT_INITIAL_LOAD,
	 * then after a 3-second pause with PROJECT_OUT_OF_SYNC, waiting for each load to finish.
	 */
	protected void testSecondUser(int projectID, int userID, String projectName) {
		try {
			m_readWriteProject=m_singleClientManager.initReadWriteProject(projectID, userID, projectName);
			m_readWriteProject.registerProjectCallback(this);
			m_readWriteProject.registerDirectoryCallback(this);
			m_readWriteProject.registerFileCallback(this);
			m_readWriteProject.startProjectLoad(AFSNotificationTypes.NotificationReason.PROJECT_INITIAL_LOAD);
			if (!m_readWriteProject.waitForProjectLoad()) {
				throw new AFSException("Project did not load");
			}
			Thread.sleep(3000);
			m_readWriteProject.startProjectLoad(AFSNotificationTypes.NotificationReason.PROJECT_OUT_OF_SYNC);
			if (!m_readWriteProject.waitForProjectLoad()) {
				throw new AFSException("Project did not load");
			}
			
		} catch (Exception ex) {
			m_singleClientManager.getLog().afsException(projectID, "User1", "Cannot create initial project structure.", ex);
			System.exit(-1);
		}

	}
	protected void testProjectReadOnlyLoad(String dirName, int projectID, String projectName) {
		try {
			// A read-only project gets its own local root argument, here the same c:/AFSTest used
			// by the manager.
			m_readOnlyProject = m_singleClientManager.initReadOnlyProject(projectID, projectID, projectName, "c:/AFSTest");
			m_readOnlyProject.registerProjectCallback(this);
			// Only the read-only scenario registers for publish events, so afsEventProjectPublish
			// is reached only from here.
			m_readOnlyProject.registerPublishCallback(this);
			m_readOnlyProject.registerDirectoryCallback(this);
			m_readOnlyProject.registerFileCallback(this);
			m_readOnlyProject.startProjectLoad(AFSNotificationTypes.NotificationReason.PROJECT_INITIAL_LOAD);
			if (!m_readOnlyProject.waitForProjectLoad()) {
				throw new AFSException("Project did not load");
			}
			
			m_actionDir = m_readOnlyProject.findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_ACTION);
			m_stateDir = m_readOnlyProject.findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE.SPECIAL_DIR_STATES);

			AFSDirectory action1 = m_actionDir.findSubDirectory("Action1");
			AFSDirectory actionFolder = m_actionDir.findSubDirectory("Folder1");
			AFSDirectory folderaction1 = actionFolder.findSubDirectory("FolderAction1");
			AFSDirectory state1 = m_stateDir.findSubDirectory("State1");
			
			AFSFile action1Java=null;
			AFSFile action1XML=null;
			AFSFile state1Java=null;
			
			
			action1Java = action1.findDirectoryFile("Action1.java");
			action1XML = action1.findDirectoryFile("iphone.xml");
			state1Java = state1.findDirectoryFile("State1.java");
			state1.findDirectoryFile("iphone.xml");
			folderaction1.findDirectoryFile("FolderAction1.java");
			folderaction1.findDirectoryFile("iphone.xml");
			
			// The bytes are decoded with the platform default charset and printed with print, not
			// println; the separation comes from the trailing CR/LF that genFakeFile puts in every
			// file.
			byte[] file1bytes= action1Java.readFileData();
			System.out.print("Action1Java :" + new String(file1bytes));
			byte[] file2bytes= action1XML.readFileData();
			System.out.print("Action1XML :" + new String(file2bytes));
			byte[] file3bytes= state1Java.readFileData();
			System.out.print("State1Java :" + new String(file3bytes));

			
		} catch (AFSException ex) {
			// Only AFSException is caught here, unlike the other scenarios, which catch every
			// Exception.
			m_singleClientManager.getLog().afsException(projectID, "User1", "Cannot load project.", ex);
			System.exit(-1);
		}

	}

	/**
	 * Returns size bytes of fake data, broken into lines by CR/LF every 80
	 * bytes and ending with CR/LF.
	 * 
	 * @param oneChar
	 *            One character to repeat in the data. This allows generating
	 *            different data.
	 */
	protected byte[] genFakeFile(char oneChar, int size) {
		// For size 1024: indexes 0 and 1 are CR and LF, 2 to 79 hold the character, and the
		// pattern repeats every 80 bytes. The last block starts at 960, and 1022 and 1023 become
		// CR and LF. Size must be at least 2 or the final writes index below zero.
		byte[] fakeData = new byte[size];
		for (int i = 0; i < size; i++) {
			if ((i % 80) == 0) {
				fakeData[i] = (byte) 13;
			}

			else if (((i - 1) % 80) == 0) {
				fakeData[i] = (byte) 10;
			}

			else {
				// The cast keeps only the low 8 bits of the char, which for the digits used here
				// is their ASCII code.
				fakeData[i] = (byte) oneChar;
			}
		}

		// Forces the closing CR/LF wherever the 80-byte pattern happens to end.
		fakeData[size - 2] = (byte) 13;
		fakeData[size - 1] = (byte) 10;
		return fakeData;
	}
	@Override
	public void afsEventDirectoryAdded(AFSProject rootProject, AFSDirectory directoryInitialized, AFSNotificationTypes.NotificationReason reason) {
		// Logs, then mirrors the directory under c:/AFSTest/Notify on local disk using its full
		// project path.
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "Directory Added : " + directoryInitialized.getDirectoryName() + " - " + getReason(reason));
		StringBuilder fullPath=new StringBuilder();
		directoryInitialized.getFullPath(fullPath);
		try {
			// The path built by getFullPath is appended to the prefix as it stands; mkdirs also
			// creates any missing parents, and its boolean result is ignored.
			File baseDir=new File("c:/AFSTest/Notify"+fullPath);
			baseDir.mkdirs();
			for(AFSFile oneFile:directoryInitialized.getSubFiles()) {
			}
		} catch (Exception ex) {
			// Exceptions are printed and swallowed, so nothing thrown here goes back into the
			// library's notification call.
			ex.printStackTrace();
		}
	}

	@Override
	public void afsEventSubDirectoryAdded(AFSProject rootProject, AFSDirectory directoryParent, AFSDirectory directoryInitialized, AFSNotificationTypes.NotificationReason reason) {
	}

	@Override
	public void afsEventDirectoryDeleted(AFSProject rootProject, AFSDirectory directoryDeleted, AFSNotificationTypes.NotificationReason reason) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "Directory Deleted : " + directoryDeleted.getDirectoryName() + " - " + getReason(reason));

	}

	@Override
	public void afsEventDirectoryRenamed(AFSProject rootProject, AFSDirectory directoryRenamed, AFSNotificationTypes.NotificationReason reason) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "Directory Renamed : " + directoryRenamed.getDirectoryName() + " - " + getReason(reason));

	}

	@Override
	public void afsEventDirectoryFileAdded(AFSProject rootProject, AFSDirectory directoryParent, AFSFile newFileAdded, AFSNotificationTypes.NotificationReason reason) {
		// Directory-level file events name both the file and its parent folder; the file-level
		// ones below name only the file.
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "File Added : " + newFileAdded.getFileName() + " in Directory : " + directoryParent.getDirectoryName() + " - " + getReason(reason));

	}

	@Override
	public void afsEventDirectoryFileDeleted(AFSProject rootProject, AFSDirectory directoryParent, AFSFile oldFileDeleted, AFSNotificationTypes.NotificationReason reason) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "File Deleted : " + oldFileDeleted.getFileName() + " in Directory : " + directoryParent.getDirectoryName() + " - " + getReason(reason));

	}

	@Override
	public void afsEventDirectoryFileRenamed(AFSProject rootProject, AFSDirectory directoryParent, AFSFile fileRenamed, AFSNotificationTypes.NotificationReason reason) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "File Renamed : " + fileRenamed.getFileName() + " in Directory : " + directoryParent.getDirectoryName() + " - " + getReason(reason));

	}

	@Override
	public void afsEventFileDeleted(AFSProject rootProject, AFSFile oldFileDeleted, AFSNotificationTypes.NotificationReason reason) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "File Deleted : " + oldFileDeleted.getFileName() + " - " + getReason(reason));

	}

	@Override
	public void afsEventFileRenamed(AFSProject rootProject, AFSFile fileRenamed, AFSNotificationTypes.NotificationReason reason) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "File Renamed : " + fileRenamed.getFileName() + " - " + getReason(reason));

	}

	@Override
	public void afsEventFileStateChanged(AFSProject rootProject, AFSFile fileRenamed, FileChangeReasons reason) {
		// FileChangeReasons selects the second getReason overload, whose labels differ from the
		// project-level NotificationReason ones.
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "File Changed : " + fileRenamed.getFileName() + " - " + getReason(reason));

	}

	@Override
	public void afsEventProjectLoadStarted(AFSProject rootProject, AFSNotificationTypes.NotificationReason loadReason) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "Project Load Started - " + getReason(loadReason));

	}

	@Override
	public void afsEventProjectLoadStatus(AFSProject rootProject, int totalFiles, int percentComplete, AFSNotificationTypes.NotificationReason loadReason) {
		// percentComplete and totalFiles are logged as received.
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "Project Load Status : " + percentComplete + "% complete of " + totalFiles+ " files - "+getReason(loadReason));

	}

	@Override
	public void afsEventProjectLoadCompleted(AFSProject rootProject, AFSNotificationTypes.NotificationReason loadReason) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "Project Load Completed - " + getReason(loadReason));

	}

	@Override
	public void afsEventProjectLoadError(AFSProject rootProject, LoadError loadError, String errorDetail, AFSNotificationTypes.NotificationReason loadReason) {
		// Only the detail string and the reason go into the message; the loadError argument is not
		// logged.
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "Project Load Error : " + errorDetail + " - " + getReason(loadReason));

	}

	@Override
	public boolean afsEventProjectOutOfSync(AFSProject rootProject) {
		rootProject.getLog().afsNotification(rootProject.getProjectID(),rootProject.getUserName(), "Project Out Of Sync Error.");
		// After logging, false is returned for every project.
		return false;
	}

	@Override
	public void afsEventAsyncProjectError(AFSProject rootProject, Exception backgroundException) {
		// Background exceptions go to the log's afsException entry, with the exception itself,
		// rather than to afsNotification.
		rootProject.getLog().afsException(rootProject.getProjectID(),rootProject.getUserName(), "Project Background Exception.", backgroundException);

	}

	@Override
	public void afsEventProjectPublish(AFSReadOnlyProject readOnlyProject, String publishName, boolean isCleanup, long publishTimestamp ) {
		// publishTimestamp is received but not included in the message.
		readOnlyProject.getLog().afsNotification(readOnlyProject.getProjectID(),readOnlyProject.getUserName(), "Project Published : " + publishName + " isCleanup=" + isCleanup);
		
	}
	/**
	 * Maps each project-level reason to a fixed label; a value not listed, including null, since
	 * == comparison with null is allowed, yields "Unknown".
	 */
	private String getReason(AFSNotificationTypes.NotificationReason reason) {
		if (reason == AFSNotificationTypes.NotificationReason.CHANGED_BY_CURRENT_USER) {
			return "Changed Current User";
		}


		else if (reason == AFSNotificationTypes.NotificationReason.CHANGED_BY_OTHER_USER) {
			return "Changed Other User";
		}


		else if (reason == AFSNotificationTypes.NotificationReason.PROJECT_INITIAL_LOAD) {
			return "Project Initial Load";
		}

		else if (reason == AFSNotificationTypes.NotificationReason.PROJECT_OUT_OF_SYNC) {
			return "Project Re-Sync";
		}

		else if (reason == AFSNotificationTypes.NotificationReason.PROJECT_PUBLISH_UPDATE) {
			return "Project Publish";
		}
		
		else if (reason == AFSNotificationTypes.NotificationReason.PROJECT_SCHEDULE_UPDATE) {
			return "Scheduled Project Load";
		}
		else {
			return "Unknown";
		}
	}

	/**
	 * Maps file-change reasons to labels. CONTENT_CHANGED_OTHER gets the same "Changed Other User"
	 * text as CHANGED_BY_OTHER_USER above, and unlisted or null values give "Unknown".
	 */
	private String getReason(FileChangeReasons reason) {
		if (reason == FileChangeReasons.CONTENT_CHANGED_ON_DISK) {
			return "Changed On Disk";
		}

		else if (reason == FileChangeReasons.CONTENT_CHANGED_USER) {
			return "Changed By User";
		}

		else if (reason == FileChangeReasons.CONTENT_CHANGED_OTHER) {
			return "Changed Other User";
		}

		else if (reason == FileChangeReasons.FILE_CHECKED_IN_OTHER) {
			return "Checked In Other";
		}

		else if (reason == FileChangeReasons.FILE_DELETED_OTHER) {
			return "Deleted Other User";
		}

		else if (reason == FileChangeReasons.FILE_UNCHECKED_OUT_OTHER) {
			return "Unchecked Out Other";
		}

		else if (reason == FileChangeReasons.FILE_UNCHECKED_OUT_USER) {
			return "Unchecked Out By User";
		}

		else if (reason == FileChangeReasons.FILE_CHECKED_IN_USER) {
			return "File Checked In By User";
		}

		else if (reason == FileChangeReasons.FILE_CHECKED_OUT_OTHER) {
			return "File Checked Out Other";
		}

		else if (reason == FileChangeReasons.FILE_DELETED_ON_DISK) {
			return "File Deleted On Disk";
		}

		else if (reason == FileChangeReasons.FILE_CHECKED_OUT_USER) {
			return "File Checked Out By User";
		}

		else if (reason == FileChangeReasons.FILE_DELETED_USER) {
			return "File Deleted By User";
		}

		else {
			return "Unknown";
		}
	}

};
