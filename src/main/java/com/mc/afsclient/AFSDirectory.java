package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.afsclient.callback.IAFSDirectoryChangeEvent;
import com.mc.common.Log;
import com.mc.netobjects.AFSFileCheckinResponse;
import com.mc.netobjects.AFSFileCreate;
import com.mc.netobjects.AFSFileCreateRequest;
import com.mc.netobjects.AFSFileCreateResponse;
import com.mc.netobjects.AFSFileCreated;

import java.io.File;

/**********************************************************************************
 * AFSDirectory is the Application File System (AFS) implementation of a directory.
 * A directory can contain other sub directories and it can contain files.
 *
 **********************************************************************************/
public class AFSDirectory
{
	/********************************************************
	 *
	 * Enumeration for Application File System (AFS) meta directory types.
	 *
	 ********************************************************/
	public enum AFS_DIRECTORY_TYPE {ROOT_DIRECTORY,	 //First level project root directories
		                                  COM_MC_SRC_PATH, //com.mc directory
		                                  COM_MC_LIB_PATH, //com.mc.lib
                                        PROJECT_DIRCTORY, //main directory for the contents of a project

                                        SPECIAL_DIR_TEST_CASE,
                                        SPECIAL_DIR_TEST_CYCLE,
                                        SPECIAL_DIR_ACTION,
                                        SPECIAL_DIR_STATES,
                                        SPECIAL_DIR_MANUAL_TESTCASE,
                                        SPECIAL_DIR_STEP_GROUP,
		                                  SPECIAL_DIR_SCHEDULES,

                                        SPECIAL_DIR_MONITORS,
                                        SPECIAL_DIR_MONITOR_QOS_POLICIES,
                                        SPECIAL_DIR_TRANSACTION_QOS_POLICIES,
                                        SPECIAL_DIR_QOS_ALERTS,
		                                  SPECIAL_DIR_TRANSACTIONS,

                                        FILE_GROUP_DIRECTORY, //sub directory containing one or more test cycles
                                        USER_SUB_FOLDER};   //sub folders under the main project folders that can hold other sub folders or other files

	/** The current AFSProject of the directory */
	protected AFSProject             m_rootProject;
	/** The parent AFSDirectory of the directory. This will be null for a root project folder. */
	protected AFSDirectory           m_parentDirectory;
	/** Directory depth from project root */
	protected int                    m_directoryDepth;
	/** AFSDirectory name. */
	protected char[]                 m_directoryName;
	/** AFSDirectory type from AFS_DIRECTORY_TYPE. */
	protected AFS_DIRECTORY_TYPE     m_directoryType;
  /** Corresponding file entry ID on the server (if a user created directory), 0 if not valid. */
  protected int                    m_fileEntryID;

	/** Array of sub directories of the current directory. */
	protected AFSDirectoryInternal[] m_subDirectories;
	/** Array of files in the directory. */
	protected AFSFileInternal[]      m_filesInDirectory;

	/** If non null, notified when sub directories or files are added or deleted from the directory. */
	protected IAFSDirectoryChangeEvent m_directoryEventCallback;

	/*****************************************************************************/
	/*                             PUBLIC METHODS                                */
	/*****************************************************************************/
  /***************************************************************************//**
   * Creates a new root directory having theDirectoryName in the current project.
   *
   * @param theDirectoryName Name of the directory to create.
   * @return Newly create directory.
   *
   * @throws AFSException
   *
   ******************************************************************************/
  public AFSDirectory createRootDirectories(String theDirectoryName) throws AFSException
  {
    AFSDirectoryInternal theSubDir  = null;
    boolean              bCreated   = false;

    // Lookup and add share one lock, so two callers asking for the same name (in any case) get the
    // same directory and it is created once. The notification is sent after the lock is released.
    synchronized(this)
    {
      //first, try and find the sub directory in the list of sub directories.
      theSubDir = (AFSDirectoryInternal)findSubDirectoryNoCase(theDirectoryName);

      //if it is null, then try to create it.
      if (theSubDir == null)
      {
        // addSubDirectory() and the notification calls live on AFSDirectoryInternal, so this
        // directory must be one.
        theSubDir = ((AFSDirectoryInternal)this).addSubDirectory(theDirectoryName);
        theSubDir.createOnDisk();
        bCreated  = true;
      }
    }

    if (bCreated == true)
    {
      ((AFSDirectoryInternal)this).fireSubDirAddedNotification(theSubDir, AFSNotificationTypes.NotificationReason.CHANGED_BY_CURRENT_USER);
    }

    return ((AFSDirectory) theSubDir);
  }



	/***************************************************************************//**
	 * Creates a new file group directory having theDirectoryName in the current
	 * project.
	 * <p>
	 * If creating a sub directory under a project folder, the name must match
	 * one of the special directories, in which case a special directory will be
	 * created, otherwise an exception is thrown.
	 *
	 * @param theDirectoryName Name of the directory to create.
	 * @return Newly create directory.
	 *
	 * @throws AFSException
	 *
	 ******************************************************************************/
	public AFSDirectory createFileGroupDirectory(String theDirectoryName) throws AFSException
	{
		AFSDirectoryInternal        theSubDir  = null;
		boolean                     bCreated   = false;

		synchronized(this)
			{
			//first, try and find the sub directory in the list of sub directories.
			theSubDir = (AFSDirectoryInternal)findSubDirectoryNoCase(theDirectoryName);

			//if it is null, then try to create it.
			if (theSubDir == null)
				{
				//By default, the directory type is a file group.
				AFS_DIRECTORY_TYPE theDirectoryType = AFS_DIRECTORY_TYPE.FILE_GROUP_DIRECTORY;

				//if this is a sub-sub folder, it determines if this is a special directory
				// or just a user sub folder.
				if (m_directoryDepth == 4)
					{
          theDirectoryType = AFSUtilities.getSpecialDirectoryType(theDirectoryName);

					//if the directory type is USER_SUB_FOLDER, it means it is not a special
					// directory identified ansI can only create special directories in the
					// root.
					if (theDirectoryType ==	AFS_DIRECTORY_TYPE.USER_SUB_FOLDER)
						{
						throw(new AFSException("Cannot create non special directory '" + theDirectoryName + "', in the project root:" + m_parentDirectory));
						}
					}

				theSubDir = ((AFSDirectoryInternal)this).addSubDirectory(theDirectoryName);
				theSubDir.setDirectoryType(theDirectoryType);
				theSubDir.createOnDisk();

				//only user sub folders are notified.
				bCreated = (theDirectoryType == AFS_DIRECTORY_TYPE.USER_SUB_FOLDER);
				}
			}

		if (bCreated == true)
			{
			((AFSDirectoryInternal)this).fireSubDirAddedNotification(theSubDir, AFSNotificationTypes.NotificationReason.CHANGED_BY_CURRENT_USER);
			}
		return(theSubDir);
	}



	/***************************************************************************//**
	 * Create a user folder (i.e. a folder that can contain other folders). The
   * new folder will be created in the current AFSDirectory object.
	 *
	 * @param theDirectoryName Name of the directory to create.
	 * @return Newly create directory.
	 *
	 * @throws AFSException
	 *
	 ******************************************************************************/
	public AFSDirectory createUserFolder(String theDirectoryName) throws AFSException
	{
		AFSDirectoryInternal        theSubDir  = null;
		boolean                     bCreated   = false;

		synchronized(this)
		{
      // This is checked before the lookup, so a read-only project rejects even a name that already
      // exists.
      if(!(m_rootProject instanceof AFSReadWriteProject))
      {
        m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Cannot create directory " + theDirectoryName + ", project is read-only.");
        throw(new AFSException("Cannot create directory " + theDirectoryName + ", project is read-only."));
      }
      //first, try and find the sub directory in the list of sub directories.
      theSubDir = (AFSDirectoryInternal)findSubDirectoryNoCase(theDirectoryName);

			//if it is null, then try to create it.
			if (theSubDir == null)
			{
        theSubDir = ((AFSDirectoryInternal)this).addSubDirectory(theDirectoryName);
				theSubDir.createOnDisk();
        bCreated   = true;
      }

      // This runs for an existing folder as well as a new one, so a case-insensitive name match of
      // any type becomes a user sub folder. Only a newly created folder is announced and sent to
      // the server.
      theSubDir.setDirectoryType(AFS_DIRECTORY_TYPE.USER_SUB_FOLDER);
    }

		if (bCreated == true)
		{
      ((AFSDirectoryInternal)this).fireSubDirAddedNotification(theSubDir, AFSNotificationTypes.NotificationReason.CHANGED_BY_CURRENT_USER);

      //tell the server that we added a folder.
      StringBuilder theFullPath = new StringBuilder();
      theSubDir.getFullPath(theFullPath);
      // The server is told only after the folder exists on disk and listeners have been notified.
      // The call is made outside the lock, so a slow server does not hold this directory.
      m_rootProject.createUserFolder(theFullPath.toString());
    }

		return(theSubDir);
	}






  /***************************************************************************//**
   * Delete a user folder (i.e. a folder that can contain other folders). The
   * folder to be deleted will be the current AFSDirectory object.
   * <p>
   * The project must be read-write and the directory must have a valid file
   * entry ID; this routine then communicates with the server to delete the
   * directory entry in its file table.
   * <p>
   * The directory cannot be deleted if it is not empty, that means that it must
   * have no sub folders or files.
   *
   * @throws AFSException
   *
   ******************************************************************************/
  public void deleteUserFolder() throws AFSException
  {
    Log.trace(getClass(), "AFS", "Deleting user folder: " + this);
    synchronized(this)
    {
      // The checks run in this order, so a read-only project is reported before a missing entry ID
      // or a non-empty directory.
      if(!(m_rootProject instanceof AFSReadWriteProject))
      {
        m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Cannot delete directory, project is read-only.");
        throw(new AFSException("Cannot delete directory, project is read-only."));
      }

      // An ID of 0 means the folder has no entry in the server's file table, so there is nothing
      // to delete there.
      if(m_fileEntryID == 0)
      {
        m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Cannot delete user directory, no valid file entry ID.");
        // delete() recognises this exact message text and ignores this failure, so changing the
        // wording makes delete() rethrow it instead.
        throw(new AFSException("Cannot delete user directory, no valid file entry ID."));
      }

      //can't delete if the entry is not empty.
      if((getSubDirectories().length > 0) || (getSubFiles().length > 0))
      {
        m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Cannot delete user directory, directory is not empty.");
        throw(new AFSException("Cannot delete user directory, directory is not empty."));
      }

      //tell the server that we are deleting a folder.
      StringBuilder theFullPath = new StringBuilder();
      getFullPath(theFullPath);
      // The server goes first. If this call throws, the folder is still in its parent's list and
      // on disk; only after it returns is the folder unlinked from the parent and removed from
      // disk.
      m_rootProject.deleteUserFolder(m_fileEntryID, theFullPath.toString());
      ((AFSDirectoryInternal)m_parentDirectory).removeSubDirectory((AFSDirectoryInternal)this);
      ((AFSDirectoryInternal)this).deleteOnDisk();
    }
    ((AFSDirectoryInternal)this).fireDeleteNotification(AFSNotificationTypes.NotificationReason.CHANGED_BY_CURRENT_USER);
  }



	/***************************************************************************//**
	 * Create a new file having fileName in the current directory and copy fileData
	 * into the file. If the create on the server is successful, then the file is
	 * tracked by the project.
	 *
	 * @param fileName File file to create.
	 * @param initialComment File comments.
	 * @param fileData Initial contents of the file.
	 * @return AFSFile of newly created file.
	 *
	 * @throws AFSException
	 *
	 ******************************************************************************/
	public AFSFile createNewFile(String fileName, String initialComment, byte[] fileData) throws AFSException
		{
		AFSFileInternal newFile;

    synchronized(this)
		{
			//if the file already exists, throw an exception.
			AFSFile foundFile = findDirectoryFile(fileName);
			// The duplicate check uses exact case and runs before the read-only check, so an
			// existing name is reported first.
			if (foundFile != null)
			{
        m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Cannot create file " + fileName + ", file already exist.s");
        throw(new AFSException("Cannot create file " + fileName + ", file already exists."));
      }

      //if this is not an AFSReadWriteProject, we can't add a file.
			if(!(m_rootProject instanceof AFSReadWriteProject))
				{
        m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Cannot create file " + fileName + ", project is read-only.");
        throw(new AFSException("Cannot create file " + fileName + ", project is read-only."));
      }

			boolean createSuccessful = false;
			String  failedReason     = null;

			// The file joins the tree before anything is written, so its full path resolves. Every
			// failure path below removes it again before throwing.
			newFile = ((AFSDirectoryInternal)this).addSubFile(fileName);
			try
				{
				//now, write out the file to create it on disk.
				newFile.setIsCheckedOutUser(true);
				newFile.writeFileData(fileData);
				newFile.setIsCheckedOutUser(false);

				//The file is written, so tell the server that we have a new file.
				AFSFileCreateRequest afsFileCreateRequest = new AFSFileCreateRequest();
				afsFileCreateRequest.setProjectID(m_rootProject.getProjectID());
				afsFileCreateRequest.setMuserID(((AFSReadWriteProject)m_rootProject).getMuserID());
				afsFileCreateRequest.setInitialComment(initialComment);
				AFSFileCreate newAFSFile = afsFileCreateRequest.growAFSFileCreate();
				String                   currentFilePath = newFile.getFullPath();
				newAFSFile.setCurrentFilePath(currentFilePath);
				newAFSFile.setFileData(fileData);

				// A null response is taken to mean the server did not answer in time.
				AFSFileCreateResponse afsFileCreateResponse = m_rootProject.sendFileCreateRequest(afsFileCreateRequest);
				if (afsFileCreateResponse != null)
					{
					if (afsFileCreateResponse.getIsCreateGranted() == true)
						{
						AFSFileCreated[] afsFilesCreated = afsFileCreateResponse.getAFSFileCreated();
						// Only one file is placed in the request, so the first created entry
						// carries its server timestamp and metadata.
						newFile.serverSetTimestamp(afsFilesCreated[0].getVersionTimestamp());
						newFile.setServerMetadata(afsFilesCreated[0]);
						createSuccessful = true;
						}
					else
						{
						createSuccessful = false;
						failedReason = afsFileCreateResponse.getCreateFailureReason();
						}
					}
				else
				{
					createSuccessful =false;
					failedReason = "Timed out waiting for response from server.";
				}
			}
			catch (AFSException e)
				{
				createSuccessful = false;
				failedReason = e.getMessage();
				}

			if (!createSuccessful)
				{
				//if the save failed, then remove newFile from the directory tree.
        ((AFSDirectoryInternal)this).removeSubFile(newFile);
        m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Cannot create file " + fileName + ", " + failedReason + ".");
        throw(new AFSException("Cannot create file " + fileName + ", " + failedReason + "."));
			}
			else
				{
				//tell the project that we added a file.
				m_rootProject.trackFile(newFile);
				}
			}

			//we created a file.
		((AFSDirectoryInternal)this).fireFileCreateNotification(newFile, AFSNotificationTypes.NotificationReason.CHANGED_BY_CURRENT_USER);

		return(newFile);
		}



	/********************************************************************************************
	* Get the depth of this node from the project root.
	*
	* @return Depth of the node from project root (a root will return 0, first level directory 1...)
	*********************************************************************************************/
	public int getDirectoryDepth()
		{
		return(m_directoryDepth);
		}




	/********************************************************************************************
	* Get the name of the directory.
	*
	* @return Name of the directory
	*********************************************************************************************/
	public String getDirectoryName()
		{
		// A new String is built from the char array on each call.
		return(new String(m_directoryName));
		}



	/********************************************************************************************
	* Get the type of the directory (e.g. root directory, project directory ...).
	*
	* @return Type of the directory
	*********************************************************************************************/
	public AFS_DIRECTORY_TYPE getDirectoryType()
		{
		return(m_directoryType);
		}




	/********************************************************************************************
	* Get the special directory parent of the folder in a folder and file hierarchy.
	*
	* @return Type of the parent directory
	*********************************************************************************************/
	public AFS_DIRECTORY_TYPE getSpecialDirectoryParent()
		{
		//if I am a special directory, return ME!!
		if (m_directoryDepth == 5)
			{
			// Depth 5 is the special directory level (children of a depth-4 directory, see
			// createFileGroupDirectory). Any folder below it reports the type of its depth-5
			// ancestor.
			return(m_directoryType);
			}
		//otherwise, continue my search up the hierarchy.
		else
			{
			if (m_parentDirectory != null)
				{
				return(m_parentDirectory.getSpecialDirectoryParent());
				}
			else
				{
				// This is reached when the walk climbs to a directory with no parent without
				// meeting depth 5, for example from a directory at depth 3.
				return(AFS_DIRECTORY_TYPE.ROOT_DIRECTORY);
				}
			}
		}



	/***************************************************************************************
	* Get a file of the directory by name, ignoring case.
	*
	* @param relativePath Name of the file to find.
	* @return The matching file, null if no file matches.
	****************************************************************************************/
	public AFSFile getFile(String relativePath)
		{
    AFSFile theFoundFile = null;
		AFSFile theFiles[] = null;

		theFiles = this.getSubFiles();

    int x = theFiles.length;
		for (int i = 0; i < x; ++i)
			{
			// Names are compared ignoring case, unlike findDirectoryFile(). The first match in
			// array order is returned.
			if (relativePath.equalsIgnoreCase(theFiles[i].getFileName()))
				{
				theFoundFile = theFiles[i];
				break;
				}
			}
		return(theFoundFile);
		}



	/***************************************************************************************
	* Find the folder having the absolute path subFolderName, starting at theFolder.
	*
	* @param theFolder Folder to start looking for sub-folder named subFolderName
	* @param subFolderName Absolute path of the sub folder to find.
	* @return The matching folder, null if none matches.
	****************************************************************************************/
	public AFSDirectory getFolder(AFSDirectory theFolder, String subFolderName)
		{
		AFSDirectory theFoundFolder = null;

		// The start folder is compared with exact case, its sub folders ignoring case. The walk is
		// depth-first and stops at the first match.
		if (theFolder.getFileHandle().getAbsolutePath().equals(subFolderName))
			{
			theFoundFolder = theFolder;
			}

		else
			{

			//otherwise, check each of the sub folder names for a match and stop looking
			// as soon as you find it.
			AFSDirectory arrayOfFolders[] = theFolder.getSubDirectories();
			int          x  = arrayOfFolders.length;
			for (int i = 0; i < x; ++i)
				{

				if (arrayOfFolders[i].getFileHandle().getAbsolutePath().
					equalsIgnoreCase(subFolderName) == true)
					{
					theFoundFolder = arrayOfFolders[i];
					break;
					}

				else
					{

					//go down a level
					theFoundFolder = this.getFolder(arrayOfFolders[i], subFolderName);

					//if we found the folder at any level, stop looking
					if (theFoundFolder != null)
						{
						break;
						}
					}
				}
			}

		return(theFoundFolder);
		}






  /***************************************************************************************
   * Find a sub folder whose path ends with the given path.
   *
   * @param relativePath Partial or full path of the folder to find.
   * @return The matching folder, null if none matches.
   ****************************************************************************************/
  public AFSDirectory getFolder(String relativePath)
    {
    // The argument is normalised and stripped of a trailing slash so it can be compared with
    // File.getPath(), which carries none.
    String path  = AFSUtilities.ensureEndsNoSlash(AFSUtilities.normalizePath(relativePath));

    AFSDirectory theFoundFolder = null;

    AFSDirectory theSubDirectories[] = this.getSubDirectories();
    for (AFSDirectory subDirectory:theSubDirectories)
      {
      // A sub directory matches when its path ends with the given text. The search is depth-first,
      // so a deeper match inside an earlier sub directory wins over a direct match in a later one.
      if (subDirectory.getFileHandle().getPath().equals(path) ||
          subDirectory.getFileHandle().getPath().endsWith(path))
        {
        theFoundFolder = subDirectory;
        }

      //if the folder was not found, call getFolder again
      if (theFoundFolder != null)
        {
        break;
        }
      else
        {
        // The raw argument is passed down and normalised again at each level.
        theFoundFolder = subDirectory.getFolder(relativePath);

        if (theFoundFolder != null)
          {
          break;
          }
        }
      }

    return(theFoundFolder);
    }







	/********************************************************************************************
	* Get full directory path of the current directory from the project root.
	*
	* @param theFullPath Filled with the full path of this directory. It does NOT contain the project root
	*			 directory. Thus, GENIUS/COM/MC is returned as /COM/MC
	*********************************************************************************************/
	void getFullPath(StringBuilder theFullPath)
		{
		// Root directories add no name, and a child of a root does not recurse into its parent. So
		// the root gives "/", a child COM of the root gives "/COM", and MC under COM gives
		// "/COM/MC".
		if (m_parentDirectory != null)
			{
			if (m_parentDirectory.getDirectoryType() != AFS_DIRECTORY_TYPE.ROOT_DIRECTORY)
				{
				m_parentDirectory.getFullPath(theFullPath);
				}
			}

		//add the slash after the parents full path returned.
		theFullPath.append('/');

		//add the directory name (if not a root).
		if (m_directoryType != AFS_DIRECTORY_TYPE.ROOT_DIRECTORY)
			{
			theFullPath.append(m_directoryName);
			}
		}



	/********************************************************************************************
	* See getFullPath(StringBuilder).
	*
	* @return Full path of this directory. The string returned does NOT contain the project root
	*			 directory in the returned string. Thus, GENIUS/COM/MC is returned as /COM/MC
	*********************************************************************************************/
	public String getFullPath()
		{
		StringBuilder theFullPath = new StringBuilder(128);

		this.getFullPath(theFullPath);

		return(theFullPath.toString());
		}


  /********************************************************************************************
  * Get the parent of this directory.
  *
  * @return AFSDirectory parent of current directory, null if current directory is at the root.
  *********************************************************************************************/
  public AFSDirectory getParentDirectory()
    {
    return(m_parentDirectory);
    }


	/********************************************************************************************
	* Get the full path of the parent directory.
	*
	* @param theFullPath StringBuilder filled with the full path of the parent directory, as
	*			 returned by getFullPath(StringBuilder).
	*********************************************************************************************/
	public void getParentPath(StringBuilder theFullPath)
		{
		if (m_parentDirectory != null)
			{
			m_parentDirectory.getFullPath(theFullPath);
			}
		}



	/********************************************************************************************
	* Get the sub-directories.
	*
	* @return Array of directories.
	*********************************************************************************************/
	public synchronized AFSDirectory[] getSubDirectories()
		{
		// The field itself is returned, not a copy; the lock only covers reading the reference.
		return(m_subDirectories);
		}



	/********************************************************************************************
	* Get the files in the directory.
	*
	* @return Array of files.
	*********************************************************************************************/
	public synchronized AFSFile[] getSubFiles()
		{
		// The field itself is returned, not a copy; the lock only covers reading the reference.
		return(m_filesInDirectory);
		}




	/********************************************************************************************
	* Get the sub-directory by name.
	*
	* @return Returns sub-directory with a matching name, null if no sub-directory matches.
	*********************************************************************************************/
	public synchronized AFSDirectory findSubDirectory(String dirName)
		{
		AFSDirectory theDirectory = null;

		// A null array means no sub directories and yields null. A null dirName throws only when
		// there is at least one entry.
		if (m_subDirectories != null)
			{
      for (AFSDirectory subDir: m_subDirectories)
        {
        // This is an exact-case match; the create methods use findSubDirectoryNoCase() instead.
        if (dirName.equals(subDir.getDirectoryName()))
          {
          theDirectory = subDir;
          break;
          }
				}
			}

		return(theDirectory);
		}



  /********************************************************************************************
  * Get the sub-directory by name. NO case.
  *
  * @return Returns sub-directory with a matching name, null if no sub-directory matches.
  *********************************************************************************************/
  public synchronized AFSDirectory findSubDirectoryNoCase(String dirName)
  {
    AFSDirectory theDirectory = null;

    if (m_subDirectories != null)
    {
      for (AFSDirectory subDir: m_subDirectories)
      {
        // Names differing only in case match here, which is how the create methods avoid adding a
        // second folder such as "Com" beside "COM".
        if (dirName.equalsIgnoreCase(subDir.getDirectoryName()))
        {
          theDirectory = subDir;
          break;
        }
      }
    }

    return(theDirectory);
  }


	/********************************************************************************************
	* Get the file in the directory by name.
	*
	* @return Returns sub-file with a matching name, null if no file with a matching name is found.
	*********************************************************************************************/
	public synchronized AFSFile findDirectoryFile(String fileName)
		{
		AFSFile theDirFile = null;

		// A null array means no files and yields null. The match uses exact case.
		if (m_filesInDirectory != null)
			{
			for (AFSFile dirFile: m_filesInDirectory)
			  {
			  if (fileName.equals(dirFile.getFileName()))
			    {
          theDirFile = dirFile;
			    break;
			    }
        }
		  }

		return(theDirFile);
		}


  /********************************************************************************************
  * Get the file in the directory by name. NO Case.
  *
  * @return Returns sub-file with a matching name, null if no file with a matching name is found.
  *********************************************************************************************/
  public synchronized AFSFile findDirectoryFileNoCase(String fileName)
  {
    AFSFile theDirFile = null;

    if (m_filesInDirectory != null)
    {
      for (AFSFile dirFile: m_filesInDirectory)
      {
        if (fileName.equalsIgnoreCase(dirFile.getFileName()))
        {
          theDirFile = dirFile;
          break;
        }
      }
    }

    return(theDirFile);
  }



	/********************************************************************************************
	* Get the file handle of the directory.
	*
	* @return The file handle of the directory.
	*********************************************************************************************/
	public File getFileHandle()
	{
    StringBuilder theFullPath = new StringBuilder(128);
		getFullPath(theFullPath);

    // A lone "/" is the root's own path. It maps to the base path itself, without a trailing
    // slash.
    if ((theFullPath.length() == 1) && (theFullPath.charAt(0) == '/'))
    {
      return(new File(AFSUtilities.ensureEndsNoSlash(m_rootProject.getBaseFilePath())));
		}
    else
    {
      // File(parent, child) joins the leading-slash path under the base path, so "/COM/MC" becomes
      // base/COM/MC.
      return(new File(m_rootProject.getBaseFilePath(), theFullPath.toString()));
    }
  }


	/********************************************************************************************
	* Get the string for the directory, this overrides Object.toString()
	*
	* @return String "path" representing this string type.
	*********************************************************************************************/
	@Override
	public String toString()
		{
		StringBuilder theFullPath = new StringBuilder(128);

		getFullPath(theFullPath);

		return(theFullPath.toString());
		}



	/********************************************************************************************
	* Return the code package path of the current directory, for example, for the directory
	* GENIUS/COM/MC, this method would return COM.MC.
	*
	* @param theDirPath The StringBuilder to be filled with the package path.
	*********************************************************************************************/
	void getPackagePath(StringBuilder theDirPath)
		{
		// Depths 0 and 1 add no segment. Each deeper directory appends its name after a '.', so A
		// at depth 2 with B at depth 3 under it gives "A.B".
		if (m_directoryDepth > 1)
			{
			m_parentDirectory.getPackagePath(theDirPath);

			//if we had any path, add the separator.
			if (theDirPath.length() > 0)
				{
				theDirPath.append('.');
				}

			//add the directory name to the path.
			theDirPath.append(m_directoryName);
			}
		}



	/********************************************************************************************
	* See getPackagePath(StringBuilder).
	*
	* @return Code package path of this directory. For example, for the file GENIUS/COM/MC,
	*			 COM.MC is returned.
	*********************************************************************************************/
	public String getPackagePath()
		{
		StringBuilder theFullPath = new StringBuilder(128);

		this.getPackagePath(theFullPath);

		return(theFullPath.toString());
		}




  /***************************************************************************
   * Deletes the files and sub folders of this directory and, for a user
   * folder, the directory itself.
   *
   * @param clientComment Comment used when checking in the deleted files.
   *
   * @throws AFSException If the delete of a file or folder fails.
   *
   ****************************************************************************/
  public void delete(String clientComment) throws AFSException
    {
    AFSFile[] subFilesToDelete = null;
    synchronized(this)
      {
      //get all the files
      subFilesToDelete = getSubFiles();

      //delete them
      if (subFilesToDelete.length > 0)
        {
        for (AFSFile file: subFilesToDelete)
          {
          file.deleteFile();
          }
        }
      }

    // Files are marked deleted under the lock, then checked in as one batch outside it, so the
    // server call does not hold this directory.
    if (subFilesToDelete.length > 0)
      {
      //tell the server we deleted the files.
      AFSFileCheckinResponse deleteFileCheckInResponse = ((AFSReadWriteProject)this.m_rootProject).checkInFiles(clientComment, subFilesToDelete);

      //if the checkin failed, let the client know we couldn't delete a file.
      if (deleteFileCheckInResponse.getIsCheckinGranted() == false)
        {
        // A refused check-in stops here, before any sub folder is touched.
        throw(new AFSException(deleteFileCheckInResponse.getCheckinFailureReason()));
        }
      }

    //delete the sub folders.
    AFSDirectory[] subFolders = getSubDirectories();
    // Sub folders are deleted depth-first before this folder, since deleteUserFolder() refuses a
    // folder that still lists sub folders or files.
    for (AFSDirectory folder:subFolders)
      {
      folder.delete(clientComment);
      }

    //if we deleted a user folder, then we need to delete it in the server's file structure.
    if (this.getDirectoryType() == AFS_DIRECTORY_TYPE.USER_SUB_FOLDER)
      {
      // A user folder with no server entry (file entry ID 0) is still dropped from view. Its error
      // is recognised by the message text thrown in deleteUserFolder(), and every other failure is
      // rethrown.
      try
        {
        deleteUserFolder();
        }
      catch (AFSException theException)
        {
        //the directory may not exist on the server because this directory doesn't have
        //an entry.
        if (theException.getMessage().contains("Cannot delete user directory, no valid file entry ID."))
          {
          Log.error(this.getClass(), "Ignoring delete user folder error for " + this);
          }
        else
          {
          throw (theException);
          }
        }
      }

    ((AFSDirectoryInternal)this).fireDeleteNotification(AFSNotificationTypes.NotificationReason.CHANGED_BY_CURRENT_USER);
    }
	}
