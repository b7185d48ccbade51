/*
 * Runs in its own thread to finish an external project load. For the server-only directories found
 * during load, it marks their files checked out and deletes each directory, and it checks in each
 * extra file not marked deleted. It then fires creation notifications for the whole tree and the
 * load-complete notification. Errors on single items are logged and the next item is tried.
 */
package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.common.Log;

import java.util.ArrayList;

public class AFSExternalProjectCleaner extends Thread {
	private final AFSExternalProject m_project;
	private final ArrayList<AFSDirectory> m_directoyListToRemove;
	private final ArrayList<AFSFile> m_fileListToRemove;
	
	public AFSExternalProjectCleaner(AFSExternalProject project, ArrayList<AFSDirectory> directoyListToRemove, 
			ArrayList<AFSFile> fileListToRemove)
	{
		m_project = project;
		m_directoyListToRemove = directoyListToRemove;
		m_fileListToRemove = fileListToRemove;
	}

	@Override
	public void run()
	{
		if(m_directoyListToRemove != null)
		{
			for(AFSDirectory directoryToRemove : m_directoyListToRemove)
			{
			    recursivelyCheckoutDirectory(directoryToRemove);
			    try 
			    {
				    directoryToRemove.delete("External Project: Remove extra files");
			    } catch (AFSException e1)
				{
					Log.trace(getClass(), "ExternalProject", "Error removing extra file from server. " + e1);
				}		
			}
		}

		if(m_fileListToRemove != null)
		{
			for(AFSFile fileToRemove : m_fileListToRemove)
			{
				// Files already marked deleted are skipped; others are checked out only when not
				// yet checked out, then checked in.
				if(!fileToRemove.getIsMarkedDeleted())
				{
					try 
					{
					    if(!fileToRemove.getIsCheckedOutToUser())
							fileToRemove.checkoutFile();
						fileToRemove.checkinFile("External Project: Remove extra files");
						
					} catch (AFSException e)
					{
						Log.error(e);
					}
				}
			}
		}
		
		m_project.m_rootProjectDirectory.recurseNotifyDirFileCreate(AFSNotificationTypes.NotificationReason.PROJECT_INITIAL_LOAD);
		m_project.fireLoadCompleteNotification();
	}
	
    /**
     * Sets the checked-out field on every file under dir, children first, without any check-out
     * call, before delete runs on the directory.
     */
    private void recursivelyCheckoutDirectory(AFSDirectory dir)
    {
	AFSDirectory[] subDirectories = dir.getSubDirectories();
	for(AFSDirectory afsDirectory : subDirectories)
		recursivelyCheckoutDirectory(afsDirectory);
	
	AFSFile[] subFiles = dir.getSubFiles();
	for(AFSFile afsFile : subFiles)
	{
	    if(!afsFile.getIsCheckedOutToUser())
		   afsFile.m_isCheckedOutToUser = true;
	}
    }
}
