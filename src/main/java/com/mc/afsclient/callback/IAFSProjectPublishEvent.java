package com.mc.afsclient.callback;

import com.mc.afsclient.AFSReadOnlyProject;

/**
 * Listener for project publishes. projectSynchDisk is null when no synch is needed, so check it
 * before use.
 */
public interface IAFSProjectPublishEvent  {
    
    /**
     * This event is generated when a project is published that the client has registered listening with.
     *
     * @param modifiedProject project that was changed
     * @param projectSynchDisk disk path to synch project, or null if synch is not needed
     * @param success project publish success
     * @param newProjectRevision project revision after the publish
     */
    public void afsEventProjectPublish(AFSReadOnlyProject modifiedProject, String projectSynchDisk, boolean success, long newProjectRevision);
}
