package com.mc.afsclient.callback;

public class AFSNotificationTypes {
    /**
     * Tells directory and file listeners why a change was reported. File state changes use
     * IAFSFileChangeEvent.FileChangeReasons instead.
     */
    public static enum NotificationReason {
         /**
         * Initial project load
         */
        PROJECT_INITIAL_LOAD,

        /**
         * Project re-loaded after a publish notice
         */
        PROJECT_PUBLISH_UPDATE,

        /**
         * Project re-loaded due to an out-of-sync collision error
         */
        PROJECT_OUT_OF_SYNC,

        /**
         * File change made by the current user
         */
        CHANGED_BY_CURRENT_USER,

        /**
         * File change made by another user
         */
        CHANGED_BY_OTHER_USER,

        /**
         * Project re-loaded with an updated schedule
         */
        PROJECT_SCHEDULE_UPDATE
    }	
}
