package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;

/**
 * Using a recursive activity to delete files and folders that are marked deleted.
 * 
 * This one runs on it's own thread and will only delete things that should be deleted.
 */
public class AFSFileDeleter extends Thread
{
	/**
	 * The constructor starts the thread itself. Fields are assigned before start(), so run() sees
	 * them.
	 */
	public AFSFileDeleter(AFSDirectoryInternal rootDirectory, AFSNotificationTypes.NotificationReason notificatinReason)
	{
		super("AFS File Deleter");
		m_rootDirectory = rootDirectory;
		m_deleteReason = notificatinReason;
		start();
	}
	
	@Override
	public void run()
	{
		recurseDeleteFiles(m_rootDirectory);
	}

	/**
	 * For this directory delete any sub-files that are marked for delete.  If all the sub-files are deleted,
	 * there are no sub-dirs and the directory is a file group or an unsaved user sub folder, the directory
	 * is deleted too.  Sub-directories are handled first.
	 * @param currentDirectory	The directory to process
	 */
	private void recurseDeleteFiles(AFSDirectoryInternal currentDirectory)
	{
		// Shutdown is checked once per directory visited, so a directory already being processed
		// still finishes its files.
		if (m_shutdown)
		{
			return;
		}
		
		// Loop for each directory... RECURSE to delete the sub directories that need to be deleted
		for (AFSDirectoryInternal oneDirectory : (AFSDirectoryInternal[]) currentDirectory.getSubDirectories())
		{
			// recurse though the directories first
			recurseDeleteFiles(oneDirectory);
		}
		
		// Let's see if we have any file marked as "deleted" and we can actully delete them
		// If the file is in here then possible we don't have a copy yet and no, we won't dleete the directory
		// and this will cause the directory no to delete.
		boolean foundFilesThatNeedSyncing = false;
		
		// Loop for each file
		for (AFSFileInternal oneFile : (AFSFileInternal[]) currentDirectory.getSubFiles())
		{
			// If this file is marked deleted
			if (oneFile.isDeleteNeeded())
			{
				// Delete the file from the directory
				oneFile.deleteOnDisk();
				
				// Remove refs from the file.
				oneFile.removeReferences();

				// Delete notification
				oneFile.fireDeleteNotification(m_deleteReason);
			}
			else
			{
				// Any file not needing deletion keeps this directory from being removed.
				foundFilesThatNeedSyncing = true;
			}
		}
		
		// If no files exists we can delete the directory
		if (!foundFilesThatNeedSyncing && currentDirectory.getSubDirectories().length == 0 
				&& (currentDirectory.getDirectoryType() == AFSDirectory.AFS_DIRECTORY_TYPE.FILE_GROUP_DIRECTORY ||
						(currentDirectory.getDirectoryType() == AFSDirectory.AFS_DIRECTORY_TYPE.USER_SUB_FOLDER
						&& currentDirectory.getFileEntryID() == 0)))
		{
			// Set the file to deleted
			currentDirectory.fireDeleteNotification(m_deleteReason);
			
			// Delete the directory from disk
			currentDirectory.deleteOnDisk();

			// Set the parent directty to be updated too
			AFSDirectoryInternal parentDirectory = (AFSDirectoryInternal) currentDirectory.getParentDirectory();
			// Children are processed first and unlink themselves here, so by the time the parent's
			// sub-directory count is checked, emptied children are gone. A chain of empty
			// removable directories therefore collapses bottom-up. Only file-group directories and
			// user sub-folders with entry ID 0 qualify. The notification fires before the disk
			// delete.
			parentDirectory.removeSubDirectory(currentDirectory);
		}
	}


	/**
	 * Stop the deleter from processing any further directories.
	 */
	protected void shutdown()
	{
		m_shutdown  = true;
	}
	
	/**
	 * The root directory to scan
	 */
	private AFSDirectoryInternal m_rootDirectory;
	
	/** The reason for the delete */
	private AFSNotificationTypes.NotificationReason m_deleteReason;
	
	private boolean m_shutdown;

}
