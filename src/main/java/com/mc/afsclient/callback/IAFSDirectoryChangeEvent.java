package com.mc.afsclient.callback;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSFile;
import com.mc.afsclient.AFSProject;

/**
 * Listener for structural changes in a project: folders added, deleted or renamed, and files
 * added, deleted or renamed inside a folder. afsEventDirectoryAdded and afsEventDirectoryDeleted
 * fire for a registration at the project level, on a parent folder or on the folder itself.
 * afsEventSubDirectoryAdded also passes the parent folder. Rename events pass the object that
 * still carries the previous name. Every method gets a NotificationReason. It separates an initial
 * load, a publish reload, an out-of-sync reload and a schedule update from edits by the current
 * user or another user.
 */
public interface IAFSDirectoryChangeEvent  {
  
    /**
     * This event is generated when a directory is added anywhere in the project that the client has registered
     * with in the AFS Directory Listener (e.g. top-level listening, parent folder, or folder itself).
     *
     * @param modifiedProject project that was changed
     * @param rootDirectory   new root folder
     * @param reason          reason for the notification
     */
    public void afsEventDirectoryAdded(AFSProject modifiedProject, AFSDirectory rootDirectory, AFSNotificationTypes.NotificationReason reason);

    /**
     * This event is generated when a directory is added inside a folder that the client has registered listening with.
     *
     * @param modifiedProject project that was changed
     * @param parentDirectory parent folder
     * @param rootDirectory  new sub-folder
     * @param reason         reason for the notification
     */
    public void afsEventSubDirectoryAdded(AFSProject modifiedProject, AFSDirectory parentDirectory, AFSDirectory rootDirectory, AFSNotificationTypes.NotificationReason reason);

    /**
     * This event is generated when a directory is deleted anywhere in the project that the client has registered
     * with in the AFS Directory Listener (e.g. top-level listening, parent folder, or folder itself).
     *
     * @param modifiedProject project that was changed
     * @param rootDirectory   deleted folder
     * @param reason          reason for the notification
     */
    public void afsEventDirectoryDeleted(AFSProject modifiedProject, AFSDirectory rootDirectory, AFSNotificationTypes.NotificationReason reason);

    /**
     * This event is generated when a folder is renamed that the client has registered listening with.
     *
     * @param modifiedProject project that was changed
     * @param rootDirectory   old folder with the previous name
     * @param reason          reason for the notification (publish/load)
     */
    public void afsEventDirectoryRenamed(AFSProject modifiedProject, AFSDirectory rootDirectory, AFSNotificationTypes.NotificationReason reason);

    /**
     * This event is generated when a file is added in a folder that the client has registered listening with.
     *
     * @param modifiedProject project that was changed
     * @param parentDirectory parent folder
     * @param newFile         new file added
     * @param reason         reason for the notification
     */
    public void afsEventDirectoryFileAdded(AFSProject modifiedProject, AFSDirectory parentDirectory, AFSFile newFile, AFSNotificationTypes.NotificationReason reason);

    /**
     * This event is generated when a file is deleted in a folder that the client has registered listening with.
     *
     * @param modifiedProject project that was changed
     * @param parentDirectory parent folder where file was deleted
     * @param deletedFile     deleted file object
     * @param reason          reason for the notification
     */
    public void afsEventDirectoryFileDeleted(AFSProject modifiedProject, AFSDirectory parentDirectory, AFSFile deletedFile, AFSNotificationTypes.NotificationReason reason);

    /**
     * This event is generated when a file in a folder is renamed that the client has registered listening with.
     *
     * @param modifiedProject project that was changed
     * @param parentDirectory parent folder that contains the previous name
     * @param renamedFile     old file with the previous name
     * @param reason          reason for the notification (publish/load)
     */
    public void afsEventDirectoryFileRenamed(AFSProject modifiedProject, AFSDirectory parentDirectory, AFSFile renamedFile, AFSNotificationTypes.NotificationReason reason);

}
