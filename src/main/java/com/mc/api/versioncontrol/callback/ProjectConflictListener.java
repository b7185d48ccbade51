/*
 * Extends the publish callback with conflict-time questions and notices. The confirm methods
 * return a decision, either a boolean or an Undelete choice. The warn methods return nothing and
 * only report what happened to a path or project.
 */
package com.mc.api.versioncontrol.callback;

import com.mc.obmodel.FileVersion;
import com.mc.obmodel.ProjectPublish;

import java.io.File;

public interface ProjectConflictListener extends ProjectPublishListener {
	/**
	 * The three answers confirmUndelete can give for a path.
	 */
	enum Undelete {
		RESTORE_PREVIOUS,
		ADD_NEW,
		REMOVE
	}
	
	boolean confirmAdd(int projectID, String path, File nativePath);
	boolean confirmUpdate(int projectID, String path, File nativePath, FileVersion version);
	Undelete confirmUndelete(int projectID, String path, File nativePath);
	
	boolean confirmUpgradeSubscription(int projectID, long currentVersion, ProjectPublish publish);
	@Override
	void notifyProjectPublished(int projectID, long currentVersion, long publishVersion);
	void warnUpgradeSubscription(int projectID, long currentVersion, ProjectPublish publish);

	void warnUpdate(int projectID, String path, File nativePath);
	void warnDelete(int projectID, String path, File nativePath);
	
	void warnProjectDeleted(int projectID);
}
