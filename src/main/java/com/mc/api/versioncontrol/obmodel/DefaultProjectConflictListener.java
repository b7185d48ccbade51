/*
 * Fixed-policy conflict listener that logs every callback and decides without asking anyone. It
 * accepts every add and update, answers REMOVE to each undelete and declines every subscription
 * upgrade. The warn and notify methods only log, with warnings written at error level.
 */
package com.mc.api.versioncontrol.obmodel;

import com.mc.api.versioncontrol.callback.ProjectConflictListener;
import com.mc.common.Log;
import com.mc.obmodel.FileVersion;
import com.mc.obmodel.ProjectPublish;

import java.io.File;

public class DefaultProjectConflictListener implements ProjectConflictListener {
	@Override
	public boolean confirmAdd(int projectID, String path, File nativePath) {
		Log.debug2("ProjectConflictListener", "Found file " + path + "; adding to version control");
		
		// Returning true accepts every newly found file, whatever the path.
		return true;
	}
	
	@Override
	public boolean confirmUpdate(int projectID, String path, File nativePath, FileVersion version) {
		Log.debug2("ProjectConflictListener", "Update conflict in file " + path + "; replacing contents from version control");
		
		// Always true, so the local file is replaced with the version-control contents, as the log
		// line states.
		return true;
	}

	@Override
	public ProjectConflictListener.Undelete confirmUndelete(int projectID, String path, File nativePath) {
		Log.error("Deleting conflicting file " + path);
		
		// Always REMOVE, never RESTORE_PREVIOUS or ADD_NEW. The message matches warnDelete's.
		return Undelete.REMOVE;
	}
	
	@Override
	public boolean confirmUpgradeSubscription(int projectID, long currentVersion, ProjectPublish publish) {
		Log.debug2("notifyProjectPublished", "Detected publish of project " + projectID + " at " + publish.getTimestamp());
		
		// Declines every upgrade. publish must be non-null, because its timestamp is read for the
		// log.
		return false;
	}

	@Override
	public void notifyProjectPublished(int projectID, long currentVersion, long publishVersion) {
		Log.debug2("notifyProjectPublished", "Detected publish of project " + projectID + " at " + publishVersion);		
	}

	@Override
	public void warnUpgradeSubscription(int projectID, long currentVersion, ProjectPublish publish) {
		Log.error("Project " + projectID + " upgraded from version " + currentVersion + " to " + publish.getTimestamp());
	}

	@Override
	public void warnUpdate(int projectID, String path, File nativePath) {
		Log.error("Updating conflicting file " + path);
	}

	@Override
	public void warnDelete(int projectID, String path, File nativePath) {
		Log.error("Deleting conflicting file " + path);
	}
	
	@Override
	public void warnProjectDeleted(int projectID) {
		Log.error("Project " + projectID + " has been deleted");
	}
}
