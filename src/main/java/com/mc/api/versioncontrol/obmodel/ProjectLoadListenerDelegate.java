/*
 * Wraps a caller's load listener for one dependent project and passes every callback through. The
 * one change is that a plain notifyError becomes notifyErrorLoadingDependentProject tagged with
 * the stored projectID, so the outer listener learns which project failed.
 */
package com.mc.api.versioncontrol.obmodel;

import com.mc.api.versioncontrol.callback.ProjectLoadListener;

class ProjectLoadListenerDelegate implements ProjectLoadListener {
    private final int projectID;
    private final ProjectLoadListener listener;
    
	public ProjectLoadListenerDelegate(int projectID, ProjectLoadListener listener) {
		// Rejecting null here means the forwarding methods never need their own null checks.
		if (listener == null) {
			throw new IllegalArgumentException("Listener is null");
		}
		
		this.projectID = projectID;
		this.listener = listener;
	}
	
	@Override
	public void notifyCanceled() {
		listener.notifyCanceled();
	}

	@Override
	public void notifyCompleted() {
		listener.notifyCompleted();
	}

	@Override
	public void notifyError(String message) {
		// Adds the stored projectID, which the plain error callback lacks.
		listener.notifyErrorLoadingDependentProject(projectID, message);
	}

	@Override
	public void notifyErrorLoadingDependentProject(int projectID, String message) {
		// Forwards the incoming ID rather than the stored one, so a failure reported from a deeper
		// dependent keeps its own ID.
		listener.notifyErrorLoadingDependentProject(projectID, message);
	}

	@Override
	public void notifyProgress(int percent) {
		listener.notifyProgress(percent);
	}
}
