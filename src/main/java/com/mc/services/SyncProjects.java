/*
 * Rebuilds every tracked project that is marked 50-compatible and not deleted, and logs one result
 * line per project. An AFSProjectManager is created for the current user's workspace folder and
 * registered for publish events. Each project is then given a read-only loader, and the loop waits
 * for a publish notification for that project. Only a project with a notification is loaded with
 * its dependencies and compiled.
 */
package com.mc.services;

import com.mc.afsclient.AFSException;
import com.mc.afsclient.AFSProjectManager;
import com.mc.afsutils.AFSBuildProject;
import com.mc.afsutils.AFSReadOnlyProjectLoader;
import com.mc.api.common.GlobalContext;
import com.mc.api.project.compile.CompilationOutput;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;

import java.util.Collection;

public class SyncProjects {

	public static void main(String[] args) throws InterruptedException {
		GlobalContext context = GlobalContext.getGlobalContext();
		DataAccess dataAccess = context.getDataAccess();

		AFSProjectManager afsProjectManager = new AFSProjectManager(dataAccess.getDataNetwork(), dataAccess.getMuser()
				.getLastName(), NameUtils.getWorkspaceFolder(dataAccess).getAbsolutePath());
		// Registration happens before the project loop because the polling below reads the latest
		// publish notification for each project.
		afsProjectManager.registerInterestInPublishEvents();

		Project[] projects = (Project[]) dataAccess.getTrackingObjects(Project.class);

		for (Project project : projects) {
			if (!project.getIs50Compatible() || project.getIsDeleted())
				continue;
			AFSReadOnlyProjectLoader readOnlyProjectLoader = new AFSReadOnlyProjectLoader(afsProjectManager, project
					.getID(), "default", 0);

			// Polls at most 100 times with a 50 ms sleep, so a project that never gets a
			// notification costs about 5 seconds before it is reported as missing.
			for (int i = 0; i < 100 && afsProjectManager.getLatestPublishNotify(project.getID()) == null; i++)
				Thread.sleep(50);
			if (afsProjectManager.getLatestPublishNotify(project.getID()) != null) {
				try {
					if (readOnlyProjectLoader.loadProjectAndDependencies()) {
						Collection<CompilationOutput> result = AFSBuildProject.compileProject(readOnlyProjectLoader
								.getRootProject(), null, null);
						// Compilation outputs are treated as errors: any non-empty collection
						// counts as a failed build, and its contents are logged.
						if (!result.isEmpty()) {							
							Log.error("Unable to build project " + project.getName() +" :"+ result);
						} else {
							Log.info("Build successful for project " + project.getName());
						}
					} else {
						Log.error("Unable to load project " + project.getName());
					}
				} catch (AFSException afsException) {
					// Load failures are logged for this project only, and the loop moves on to the
					// next project.
					Log.error("Unable to load project " + project.getName(), afsException);
				}
			} else {
				Log.error("Unable to find project repository for project " + project.getName());
			}
		}
	}
}
