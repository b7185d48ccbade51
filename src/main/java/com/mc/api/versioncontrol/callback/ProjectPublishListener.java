/*
 * Single callback carrying a project's current and newly published version numbers.
 */
package com.mc.api.versioncontrol.callback;

public interface ProjectPublishListener {
	void notifyProjectPublished(int projectID, long currentVersion, long newPublishVersion);
}
