/*
 * Records the outcome of a project load. Every error, cancel and dependent-project failure
 * callback sets hasErrors and logs, and notifyCompleted sets completed. getSuccess reports success
 * only when both flags agree. The flags are volatile so another thread polling getSuccess sees the
 * updates.
 */
package com.mc.api.versioncontrol.callback;

import com.mc.common.Log;
import com.mc.obmodel.Project;

public class DefaultProjectLoadListener implements ProjectLoadListener {
	private final Project project;
	private volatile boolean completed = false;
	private volatile boolean hasErrors = false;

	public DefaultProjectLoadListener(Project project) {
		this.project = project;
	}

	@Override
	public void notifyErrorLoadingDependentProject(int projectID, String message) {
		logError();

		Log.error("Unable to load dependent project " + projectID + ": " + message);
	}

	@Override
	public void notifyCanceled() {
		logError();

		Log.error("Project load canceled");
	}

	@Override
	public void notifyError(String message) {
		logError();

		Log.error("Project load error message: " + message);
	}
	
	/**
	 * Holds the previous percent so a repeated value is not traced again. Starting at -1 means the
	 * first report, even 0, is logged.
	 */
	int last=-1;
	@Override
	public void notifyProgress(int percent) {
		if (last!=percent)
			Log.trace(getClass(), "ProjectLoadListener", "Loading " + project + "  at " + percent);
		last=percent;
	}

	@Override
	public void notifyCompleted() {
		completed = true;
	}

	public boolean getSuccess() {
		// Example: notifyError followed by notifyCompleted still yields false.
		return completed && !hasErrors;
	}

	private void logError() {
		hasErrors = true;

		// A null project is logged as "null" instead of its ID and name.
		Log.error("Error while loading project " + (project != null ? project.getID() + " (" + project.getName() + ")" : project));
	}
}
