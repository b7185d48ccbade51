package com.mc.afsclient.callback;

import com.mc.afsclient.AFSFile;
import com.mc.afsclient.AFSProject;

/**
 * Listener for a single file. Deletes and renames carry the project-level NotificationReason,
 * while afsEventFileStateChanged carries a FileChangeReasons value. In that enum, the _USER and
 * _OTHER pairs tell the current user apart from another user. The _ON_DISK values come from
 * comparing the disk with the last synch rather than from a publish. afsEventFileRenamed passes
 * the file under its previous name. Several reasons name the status they replace:
 * FILE_CHECKED_IN_USER, for example, follows FILE_CHECKED_OUT_USER.
 */
public interface IAFSFileChangeEvent {

    /**
     * This enumeration is used to notify file changes associated with an AFS file.
     */
    public enum FileChangeReasons {
        /** file checked out by current user */
        FILE_CHECKED_OUT_USER,

        /** file has been checked out by another user (old status: FILE_CHECKED_IN) */
        FILE_CHECKED_OUT_OTHER,

        /** file has been checked in by user (old status: FILE_CHECKED_OUT_USER) */
        FILE_CHECKED_IN_USER,

        /**  file has been checked in by another user (old status: FILE_CHECKED_OUT_OTHER) */
        FILE_CHECKED_IN_OTHER,

        /**  file has been unchecked out so that modifications are not saved to AFS (old status: FILE_CHECKED_OUT_USER) */
        FILE_UNCHECKED_OUT_USER,

        /**  file has been unchecked out so that modifications are not saved to AFS by another user (old status: FILE_CHECKED_OUT_OTHER) */
        FILE_UNCHECKED_OUT_OTHER,

        /**  file has been published by current user with new content */
        CONTENT_CHANGED_USER,

        /**  file has been published by another user with new content */
        CONTENT_CHANGED_OTHER,

        /** file research thread indicates contents on disk (as of last synch) changed */
        CONTENT_CHANGED_ON_DISK,

        /** file deleted by the same user */
        FILE_DELETED_USER,

        /** file deleted by another user */
        FILE_DELETED_OTHER,

        /** file found missing on disk (as of last synch) */
        FILE_DELETED_ON_DISK
    }

    /**
     * This event is generated when a file is deleted that the client has registered listening with.
     *
     * @param modifiedProject project that was changed
     * @param deletedFile   file that has been deleted
     * @param reason          reason for the notification (publish/load)
     */
    public void afsEventFileDeleted(AFSProject modifiedProject, AFSFile deletedFile, AFSNotificationTypes.NotificationReason reason);

    /**
     * This event is generated when a file is renamed that the client has registered listening with.
     *
     * @param modifiedProject project that was changed
     * @param renamedFile   old file with the previous name
     * @param reason          reason for the notification (publish/load)
     */
    public void afsEventFileRenamed(AFSProject modifiedProject, AFSFile renamedFile, AFSNotificationTypes.NotificationReason reason);

    /**
     * This event is generated when a file that the client has registered listening with is updated.
     *
     * @param modifiedProject project that was changed
     * @param changedFile   file that has been modified
     * @param reason          reason for the notification (publish/delete/check-out/etc)
     */
    public void afsEventFileStateChanged(AFSProject modifiedProject, AFSFile changedFile, IAFSFileChangeEvent.FileChangeReasons reason);

    
}
