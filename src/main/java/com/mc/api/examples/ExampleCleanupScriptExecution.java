/*
 * Loads a project through the AFS client and then runs one test case on one device, releasing the
 * device with an UnlockHelper whose run-cleanup-scripts flag is set to false. main finds the
 * project through the global context's DataAccess and builds an AFSProjectManager rooted at the
 * folder from retrieveProjectFolder. It then starts the project's initial load, waits for it and
 * hands everything to test. test rebinds the global context to the project's data access, then
 * gets and locks the device and executes the test case, and its finally block unlocks the device.
 */
package com.mc.api.examples;

import com.mc.afsclient.AFSProject;
import com.mc.afsclient.AFSProjectManager;
import com.mc.afsclient.AFSReadWriteProject;
import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.device.helper.UnlockHelper;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.testcase.TestCase;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;

import java.io.File;

public class ExampleCleanupScriptExecution {


	public static void main(String[] args) {
		// set these to values of local systems
		int projectID = 118;
		int deviceMCD = 4292;
		String testCasePath = "com.example.tester.test_cases.tc.tc";

		GlobalContext context = GlobalContext.getGlobalContext();
		DataAccess dataAccess = context.getDataAccess();
		EnsembleManager ensemble = context.getEnsembleManager();
		
		Project project = (Project)dataAccess.findObject(Project.class, projectID);

		try {
			AFSProjectManager afsProjectManager = new AFSProjectManager(project.getDataAccess().getDataNetwork(), 
					project.getDataAccess().getUserDisplayName(), retrieveProjectFolder(project).getAbsolutePath());
			AFSReadWriteProject afsReadWriteProject = afsProjectManager.initReadWriteProject(project.getID(), 
					project.getDataAccess().getMuser().getID(), project.getName());
			afsReadWriteProject.startProjectLoad(AFSNotificationTypes.NotificationReason.PROJECT_INITIAL_LOAD);
			// test is reached only after this wait returns for the initial load started on the
			// line above.
			afsReadWriteProject.waitForProjectLoad();

			test(project, ensemble, testCasePath, deviceMCD, afsReadWriteProject);
			
		} catch (Exception e) {
			// Any exception from building the AFS project or from test is logged here, and main
			// then returns normally.
			Log.error(e);
		} 
	}

	public static void test(Project project, EnsembleManager ensemble,  String testCasePath, int deviceMCD, AFSProject afsProject) {
		DataAccess dataAccess = project.getDataAccess();
		// Rebinds the global context to this project's data access before Device.get and
		// TestCase.get use it.
		GlobalContext.initContext(dataAccess, ensemble, false);

		Device device = null;
		UnlockHelper unlock = new UnlockHelper();
		unlock.setRunCleanupScripts(false);
		
		try {
			device = Device.get(deviceMCD);
			device.lock();

			TestCase testCase = TestCase.get(testCasePath);
			testCase.execute(device);
			
		} catch (NoSuchDeviceException e) {
			Log.error(e);
		} catch (NoSuchScriptException e) {
			Log.error(e);
		} catch (ScriptFailureException e) {
			// the test case failed but continue...
			Log.error(e);
		} finally {
			// device is still null when Device.get throws, so the null check skips unlock;
			// isLocked keeps a device whose lock did not take from being unlocked.
			if(device != null && device.isLocked())
				device.unlock(unlock);
		}
	}
	
	/**
	 * Only builds the path from the workspace folder and the converted name; new File does not
	 * check that the folder exists.
	 */
	public static File retrieveProjectFolder(Project project) {
		File workspaceHome = NameUtils.getWorkspaceFolder(project.getDataAccess());

		// doesn't matter how original name was, converting it to lower case 
		// as it comes from DB without 'name to folder' conversion
		String projectFolderName = NameUtils.toPackageName(project.getName().toLowerCase());
		File projectFolder = new File(workspaceHome, projectFolderName);

		return projectFolder;
	}

}
