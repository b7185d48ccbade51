/*
 * Adds, on top of generic progress callbacks, a report naming which dependent project failed to
 * load, by ID.
 */
package com.mc.api.versioncontrol.callback;

import com.mc.common.util.concurrency.ProgressListener;

public interface ProjectLoadListener extends ProgressListener {
	void notifyErrorLoadingDependentProject(int projectID, String message);
}
