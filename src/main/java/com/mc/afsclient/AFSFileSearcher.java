package com.mc.afsclient;

import java.io.File;

/**
 * Class used for searching the local file system and finding files.
 */

public class AFSFileSearcher extends Thread
{
	// String constants
	private static final String SOURCE_FILE_DIRECTORY   = "src";            // Folder to search for java files
	private static final String LIB_FILE_DIRECTORY      = "lib";            // User-Custom Library files
	private static final String USER_FILE_DIRECTORY     = "user";           // User custom libraries
	private static final String IGNORE_FILE_WITH_START  = ".";              // Will cause dir listing to be ignored if it starts with this string

	private AFSProject          m_parentProject;                            // The parent object that owns this file system manager
	private boolean             m_shutdown = false;                         // Flag set to true if we need to exit the search


	/**
	 * Instantiates a new AFSSearcher.
	 *
	 * @param parentProject the project to search for
	 */
	public AFSFileSearcher(AFSProject parentProject)
	{
		super("AFSSearcher: " + parentProject.getProjectName());

		m_parentProject = parentProject;
		// The thread starts inside the constructor, so m_parentProject must be assigned before
		// this call.
		start();
	}


	/**  (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void    run()
	{
		// Examine the root directory.
		AFSDirectoryInternal rootDirectory = (AFSDirectoryInternal) m_parentProject.getRootDirectory();
		File                 rootDirectoryHandle = rootDirectory.getFileHandle();

		// Ensure the project directory we servicing exists.
		if ( !rootDirectoryHandle.exists() )
			rootDirectoryHandle.mkdirs();

		// Read each item and sort appropriately.
		File         filesInDir[] = rootDirectoryHandle.listFiles();
		// listFiles returns null on an IO error or when the path is not a directory.
		if ( filesInDir == null )
			return;
		for (File oneFile : filesInDir)
		{
			String fileName = oneFile.getName();
			if ( !oneFile.isHidden()  &&  !fileName.startsWith(IGNORE_FILE_WITH_START) )
			{
				if ( oneFile.isDirectory() )
				{
					// Take action base on directory name.
					if ( fileName.equals(SOURCE_FILE_DIRECTORY) )
					{
						AFSDirectoryInternal  subDir = rootDirectory.addSubDirectory(fileName);
						recurseSearchDir(subDir, oneFile);
					}
					else if ( fileName.equals(LIB_FILE_DIRECTORY) )
					{
						AFSDirectoryInternal  subDir = rootDirectory.addSubDirectory(fileName);
						searchLibDir(subDir, oneFile);
					}
				}
				else if ( oneFile.isFile() )
				{
				   // At the root, files are added without a lookup, unlike in recurseSearchDir.
				   AFSFileInternal newFile = rootDirectory.addSubFile(fileName);
				   newFile.loadOnDiskInfo(oneFile);
				}
			}
		}
	}



	/**
	 * Recursive method used to find all source folders.
	 *
	 * @param currentDirectory the current directory key
	 * @param currentDirHandle the current directory handle
	 */
	public void    recurseSearchDir(AFSDirectoryInternal currentDirectory, File currentDirHandle)
	{
		// If we have been told to stop, exit.
		if ( m_shutdown )
			return;

		// Read each item and sort appropriately.
		File         filesInDir[] = currentDirHandle.listFiles();
		if ( filesInDir == null )
			return;
		for (File oneFile : filesInDir)
		{
			String fileName = oneFile.getName();
			if ( !oneFile.isHidden()  &&  !fileName.startsWith(IGNORE_FILE_WITH_START) )
			{
				if ( oneFile.isDirectory() )
				{
					// See if already exists.
					AFSDirectoryInternal  subDir = (AFSDirectoryInternal) currentDirectory.findSubDirectoryNoCase(fileName);
					if ( subDir == null )
					   subDir = currentDirectory.addSubDirectory(fileName);

					// Recurse this folder.
					recurseSearchDir(subDir, oneFile);
				}
				else if ( oneFile.isFile() )
				{
					// See if already exists.
					AFSFileInternal newFile = (AFSFileInternal) currentDirectory.findDirectoryFileNoCase(fileName);
					// A case-insensitive lookup reuses a node already known, for example from the
					// server, so no duplicate entry is created.
					if ( newFile == null )
					   newFile = currentDirectory.addSubFile(fileName);
					// Files marked deleted keep their zeroed disk state instead of being reloaded.
					if ( !newFile.getIsMarkedDeleted() )
					   newFile.loadOnDiskInfo(oneFile);
				}
			}
		}
	}




	/**
	 * Special code area to add libraries to the list.
	 *
	 * @param currentDirectory the current directory event object
	 * @param currentDirHandle the actual sys file
	 */
	public void    searchLibDir(AFSDirectoryInternal currentDirectory, File currentDirHandle)
	{
		// Read each item and sort appropriately.
		File         filesInDir[] = currentDirHandle.listFiles();
		if ( filesInDir == null )
			return;
		for (File oneFile : filesInDir)
		{
			String fileName = oneFile.getName();
			if ( !oneFile.isHidden()  &&  !fileName.startsWith(IGNORE_FILE_WITH_START) )
			{
				if ( oneFile.isDirectory() )
				{
					// Only the user library folder is searched.
					if ( fileName.equals(USER_FILE_DIRECTORY) )
					{
						AFSDirectoryInternal  subDir = currentDirectory.addSubDirectory(fileName);
						recurseSearchDir(subDir, oneFile);
					}
				}
			}
		}
	}


	/**
	 * Shutdown.
	 */
	protected void shutdown()
	{
		// Force search loop to exit
		m_shutdown = true;
	}
}
