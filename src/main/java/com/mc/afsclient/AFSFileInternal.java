package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.afsclient.callback.IAFSFileChangeEvent;
import com.mc.common.Log;
import com.mc.netobjects.AFSFileCreated;
import com.mc.netobjects.AFSFileData;
import com.mc.netobjects.AFSFileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Class AFSFileInternal.
 */
public class AFSFileInternal extends AFSFile
{
	protected boolean                       m_hasNotifiedExists;                   // True if we have notified the file exists
	
	/**
	 * Instantiates a new AFSFileInternal.
	 *
	 * @param rootProject the project this file belongs to
	 * @param parentDirectory the parent directory
	 * @param fileName the file name
	 */
	protected AFSFileInternal(AFSProject rootProject, AFSDirectoryInternal parentDirectory, String fileName)
	{
		m_rootProject   = rootProject;
		m_parentDirectory = parentDirectory;
		m_fileName        = fileName.toCharArray();
		m_fileType        = AFSUtilities.getFileType(fileName);
		
		// Only XML files in the root directory can become the project or build file. The names are
		// compared ignoring case.
		if (m_fileType == AFS_FILE_TYPE.FILE_TYPE_XML  &&  m_parentDirectory.getDirectoryType() == AFSDirectory.AFS_DIRECTORY_TYPE.ROOT_DIRECTORY)
		{
			if (fileName.equalsIgnoreCase("project.xml"))
				m_fileType = AFS_FILE_TYPE.FILE_TYPE_PROJECT_XML;
			if (fileName.equalsIgnoreCase("build.xml"))
				m_fileType = AFS_FILE_TYPE.FILE_TYPE_BUILD_XML;
		}
		else if (m_fileType == AFS_FILE_TYPE.FILE_TYPE_JAVA  &&  m_parentDirectory.getDirectoryType() == AFSDirectory.AFS_DIRECTORY_TYPE.PROJECT_DIRCTORY)
		{
			m_fileType = AFS_FILE_TYPE.FILE_TYPE_PROJECT_JAVA;
		}
		else if (m_fileType == AFS_FILE_TYPE.FILE_TYPE_JAVA  &&  m_parentDirectory.getDirectoryType() == AFSDirectory.AFS_DIRECTORY_TYPE.USER_SUB_FOLDER && fileName.startsWith(m_parentDirectory.getDirectoryName()))
			m_parentDirectory.setDirectoryType(AFSDirectory.AFS_DIRECTORY_TYPE.FILE_GROUP_DIRECTORY);
	}

	
	
	/**
	 * Allows internal classes to set user checked out setting.
	 *
	 * @param isCheckedOutUser the is checked out by user
	 */
	protected void setIsCheckedOutUser(boolean isCheckedOutUser)
	{
		m_isCheckedOutToUser = isCheckedOutUser;
		// Same rule as in setServerMetadata: checkout to the user and checkout to another user
		// exclude each other.
		if ( m_isCheckedOutToUser )
			m_checkedOutOtherID = 0;
	}
	
	
	/**
	 * Allows internal classes to set other checked out setting.
	 *
	 * @param checkedOutOtherID the id of the other user the file is checked out to
	 */
	protected void setIsCheckedOutOther(int checkedOutOtherID)
	{
		m_checkedOutOtherID = checkedOutOtherID;
		m_isCheckedOutToUser = false;
	}
	
	
	/**
	 * Allows internal classes to set the file version ID.
	 *
	 * @param fileVersionID the version id number
	 */
	protected void setFileVersionID(int fileVersionID)
	{
		m_fileVersionID = fileVersionID;
	}

	
	
	/**
	 * Called to mark that we have fired the created notification.
	 */
	protected void markNotifiedCreate()
	{
		m_hasNotifiedExists = true;
	}
	
	
	/**
	 * Called to check if we have fired the created notification.
	 *
	 * @return true, if created has been notified.
	 */
	protected boolean getNotifiedCreate()
	{
		return m_hasNotifiedExists;
	}
	
	

	/**
	 * Allows sub classes to generate internal AFS file state events.
	 * 
	 * @param reason the reason this call is made, needed for event distribution
	 */
	protected void fireChangeNotification(IAFSFileChangeEvent.FileChangeReasons reason)
	{
		// Change, rename and delete events are held back until the create event has been sent. The
		// direct callback runs first, then every project listener. The root project must be an
		// AFSReadWriteProject for the cast below.
		if ( m_hasNotifiedExists )
		{
			if ( m_fileEventCallback != null )
				m_fileEventCallback.afsEventFileStateChanged(m_rootProject, this, reason);
	
			// Notify them all.
			for (IAFSFileChangeEvent listener : ((AFSReadWriteProject) m_rootProject).getFileCallback())
				listener.afsEventFileStateChanged(m_rootProject, this, reason);
		}
	}

	
	/**
	 * Allows internal sub classes to generate internal AFS state events.
	 *
	 * @param reason the reason this call is made, needed for event distribution
	 */
	protected void fireRenameNotification(AFSNotificationTypes.NotificationReason reason)
	{
		if ( m_hasNotifiedExists )
		{
			if ( m_fileEventCallback != null )
				m_fileEventCallback.afsEventFileRenamed(m_rootProject, this, reason);
			
			// Notify them all.
			for (IAFSFileChangeEvent listener : ((AFSReadWriteProject) m_rootProject).getFileCallback())
				listener.afsEventFileRenamed(m_rootProject, this, reason);
		}
	}

	
	/**
	 * Allows internal sub classes to generate internal AFS state events.
	 *
	 * @param reason the reason this call is made, needed for event distribution
	 */
	protected void fireDeleteNotification(AFSNotificationTypes.NotificationReason reason)
	{
		// A read-only project keeps the file in the tree and sends no events.
		if ( m_rootProject instanceof AFSReadOnlyProject )
			return;
		
		// References are removed before notifying, so listeners see the file already detached from
		// its parent.
		removeReferences();
		
		if ( m_hasNotifiedExists )
		{
			if ( m_fileEventCallback != null )
				m_fileEventCallback.afsEventFileDeleted(m_rootProject, this, reason);
			
			// Notify them all.
			for (IAFSFileChangeEvent listener : ((AFSReadWriteProject) m_rootProject).getFileCallback())
				listener.afsEventFileDeleted(m_rootProject, this, reason);
		}
	}

	
	/**
	 * Removes the references to this data set.
	 */
	protected void removeReferences()
	{
		m_parentDirectory.removeSubFile(this);
		
		// If the parent directory is a file group type, then ensure the directory is really now empty, if so, delete it.
		if ( m_parentDirectory.getDirectoryType() == AFSDirectory.AFS_DIRECTORY_TYPE.FILE_GROUP_DIRECTORY  &&  m_parentDirectory.getSubFiles().length == 0 )
		{
			m_parentDirectory.getFileHandle().delete();
			((AFSDirectoryInternal)m_parentDirectory.getParentDirectory()).removeSubDirectory(m_parentDirectory);
		}
	}
	

	
	
	/**
	 * Returns true if file timestamp does not match server.
	 * 
	 * @return true, if load is needed
	 */
	public boolean isLoadNeeded()
	{
		if ( m_foundOnServer )
		{
			// A file checked out to the user may hold local edits with a newer timestamp, so only
			// a newer server copy triggers a load. Otherwise any mismatch, older or newer, means
			// the disk copy differs from the server.
			if ( m_isCheckedOutToUser )
			{
				// In this case we want only newer server versions.
				if ( m_timestampOnDisk < m_timestampOnServer )
					return true;
			}
			// Otherwise we just want exact timestamp match.
			else if ( m_timestampOnDisk != m_timestampOnServer )
				return true;
		}
		// A file not found on the server never needs a load.
		return false;
	}
	

	/**
	 * Returns true if the file is checked out to the user and its timestamp differs from the server copy.
	 * 
	 * @return true, if a server update is needed
	 */
	public boolean isServerUpdateNeeded()
	{
		if ( m_isCheckedOutToUser  &&  m_timestampOnDisk != m_timestampOnServer )
			return true;
		return false;
	}
	
	
	/**
	 * Sets the server-related parameters from this set as up to date.
	 */
	public void markServerUpdated()
	{
		if ( m_isCheckedOutToUser )
			m_timestampOnServer = m_timestampOnDisk;
	}
	
	
	/**
	 * Returns true if delete is needed, that is if the file was not found on the server.
	 * 
	 * @return true, if delete is needed
	 */
	public boolean isDeleteNeeded()
	{
		if ( !m_foundOnServer )
			return true;
		return false;
	}
	

	
	/**
	 * Sets the server metadata fields.
	 *
	 * @param fileMetadata the file metadata
	 */
	protected void setServerMetadata(AFSFileMetadata fileMetadata)
	{
		m_fileEntryID       = fileMetadata.getFileEntryID();
		m_fileVersionID     = fileMetadata.getFileVersionID();
		m_timestampOnServer = fileMetadata.getVersionTimestamp();
		m_isMarkedDeleted   = fileMetadata.getIsFileDeleted();
		m_isCheckedOutToUser= fileMetadata.getIsCheckedOutUser();
		// Both checkout states are never set together: checkout to the user clears the other-user
		// ID.
		if ( m_isCheckedOutToUser )
			m_checkedOutOtherID = 0;
		else
			m_checkedOutOtherID = fileMetadata.getCheckedOutOtherID();
		// A deleted entry leaves m_foundOnServer at its previous value instead of setting it.
		if ( !m_isMarkedDeleted )
			m_foundOnServer     = true;
	}
	
	
	/**
	 * Sets the local file meta data info if a full file data set.
	 *
	 * @param fileMetadata the file data object
	 * @throws AFSException mostly triggered by IO issues 
	 */
	protected void setServerMetadata(AFSFileData fileMetadata) throws AFSException
	{
		m_fileEntryID       = fileMetadata.getFileEntryID();
		m_fileVersionID     = fileMetadata.getFileVersionID();
		m_timestampOnServer = fileMetadata.getVersionTimestamp();
		m_isMarkedDeleted   = fileMetadata.getIsFileDeleted();
		m_isCheckedOutToUser= false;
		m_checkedOutOtherID = 0;
		m_foundOnServer     = true;

		// The fields above must be set before the write, because serverWriteFileData checks the
		// version against m_fileVersionID and uses m_timestampOnServer and the checkout flag.
		// Passing m_fileVersionID means the version check always passes, and with the checkout
		// cleared the written file ends up read-only.
		if ( m_isMarkedDeleted )
			serverDeleteFile();
		else
			serverWriteFileData(m_fileVersionID, fileMetadata.getFileData());
	}
	

	
	/**
	 * Sets the server-related parameters as a file created.
	 *
	 * @param fileMetadata the file created object
	 */
	protected void setServerMetadata(AFSFileCreated fileMetadata)
	{
		m_fileEntryID       = fileMetadata.getFileEntryID();
		m_fileVersionID     = fileMetadata.getFileVersionID();
		m_timestampOnServer = fileMetadata.getVersionTimestamp();
		m_isMarkedDeleted   = false;
		m_isCheckedOutToUser= false;
		m_checkedOutOtherID = 0;
		m_foundOnServer     = true;
	}
	
	
	/**
	 * If the project system has requested reset the server state, then we need to treat all files as missing on the server.
	 */
	protected void clearServerFound()
	{
		m_foundOnServer = false;
		// Clearing the notified flag as well suppresses all further events until the create event
		// is sent again.
		m_hasNotifiedExists = false;
	}

	
	/**
	 * Loads file system specific information.
	 * @return true, if the file exists on disk
	 */
	protected boolean loadOnDiskInfo()
	{
		// Get the file handle of the file we are working with.
		File    fileHandle = getFileHandle();
		return loadOnDiskInfo(fileHandle);
	}
	

	/**
	 * Loads file system specific information.
	 * 
	 * @param fileHandle the file handle to load
	 * @return true, if the file exists on disk
	 */
	protected synchronized boolean loadOnDiskInfo(File fileHandle)
	{
		if ( fileHandle.exists() )
		{
			m_foundOnDisk       = true;
			m_timestampOnDisk   = fileHandle.lastModified();
		}
		else
		{
			m_foundOnDisk       = false;
			// A missing file reports timestamp 0, the same value serverDeleteFile stores.
			m_timestampOnDisk   = 0;
		}
		return m_foundOnDisk;
	}
	
	
	
	/**
	 * Writes file contents from the server to disk, and extended disk information about a file.
	 *
	 * @param fileVersion the file version number
	 * @param fileData the byte array of file data
	 * @throws AFSException mostly related to IO errors
	 */
	protected synchronized void serverWriteFileData(int fileVersion, byte[] fileData) throws AFSException
	{
		// Only write the data if it belongs to the current version of the file.
		if ( fileVersion == m_fileVersionID )
		{
			FileOutputStream  outputStream = null;

			try
			{
				// Get the file handle of the file we are working with.
				File    fileHandle = getFileHandle();
				Log.trace(getClass(), "IO", "Update local file:" + fileHandle + " version:" + fileVersion);
				
				// If the file to be replaced is set to not be writable, clear it so we can write. This happens
				// in the case that the file content was previously set by the system read-only.
				if ( fileHandle.exists()  &&  !fileHandle.canWrite() )
					fileHandle.setWritable(true);

				File parentDir = fileHandle.getParentFile();
				if ( !parentDir.exists() ) 
				{
					if ( !parentDir.mkdirs() )
						throw new IOException("Cant create parent folder: " + parentDir);
				}
				
				// Open file for overwrite.
				outputStream = new FileOutputStream(fileHandle, false);
				// With null data the file is still truncated to empty.
				if ( fileData != null )
				   outputStream.write(fileData);
				// The stream is closed before setting the timestamp, since writing updates the
				// modification time. The finally block closes it again only if a write failed.
				outputStream.close();
				
				// Set the file to the servers timestamp. We always want to match the server timestamp so we know
				// if the user made a change to the file before the next pull.
				fileHandle.setLastModified(m_timestampOnServer);
				m_timestampOnDisk = m_timestampOnServer;
				
				// If the file is not checked out by the user, force it to be read-only so if the user tries editing it
				// they know they will need to check it out if they want to save their changes.
				if ( !m_isCheckedOutToUser )
					fileHandle.setWritable(false);
				
				// If the file is a java file, we need to change the timestamp of the corresponding class files, if there is one.
				updateOutputClassTimestamp(m_timestampOnServer);
			}
			catch (IOException x)
			{
				// File could not be written, log it and rethrow as an AFS exception.
				m_rootProject.getLog().afsException(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Unable to save file (" + getFileName() + ") to disk.", x);
				throw new AFSException("IOException: Unable to save file (" + getFileName() + ") to disk.", x);
			}
			finally
			{
				try
				{
					if ( outputStream != null )
						outputStream.close();
				}
				catch (IOException e)
				{
					Log.error("Problem to close file, please contact vendor.", e);
				}
			}
		}
		else
			m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Request to save file with mismatched ID (" + getFileName() + ") to disk.");
	}
	

	/**
	 * If this file is a java file, then update the associated class file, if it exists.
	 * @param serverTimestamp the server timestamp we want to match
	 */
	protected synchronized void updateOutputClassTimestamp(long serverTimestamp)
	{
		// If we are dealing with a java file, then we want to update the output file timestamp to match.
		if ( getFileType() == AFS_FILE_TYPE.FILE_TYPE_JAVA  ||  getFileType() == AFS_FILE_TYPE.FILE_TYPE_PROJECT_JAVA )
		{
			try
			{
				// Create full-path project/src/folder/[SUB-FOLDER]/file.class
				StringBuilder  fullPath = new StringBuilder(128);
				if ( m_parentDirectory != null )
					m_parentDirectory.getFullPath(fullPath);
				fullPath.append('/');
				String javaFileName = new String(m_fileName);		// Get the file name
				// For example, "Foo.java" becomes "Foo.class".
				String classFileName = javaFileName.replaceFirst("java", "class"); // Change extension to class
				fullPath.append(classFileName); 					// to full path

				// Now get the path of the source of the java file so we can change project/src/ to project/bin/classes
				String srcFilePath = fullPath.toString();
				// The class file path is the source path with "src" swapped for "bin/classes",
				// prefixed by the project base path.
				String classFilePath = m_rootProject.getBaseFilePath() + srcFilePath.replaceFirst("src", "bin/classes");
				
				// Set the new timestamp
				File classFile = new File(classFilePath);
				if ( classFile.exists() )
					classFile.setLastModified(serverTimestamp - 100000);     // Minus 100 seconds so the class is older than its source.
			}
			catch ( Exception x)
			{
				// IGNORE, the goal is to assume the java file is a source java file
			}
		}
	}
	
	
	
	
	/**
	 * Sets the timestamp of the local file to match the server.
	 *
	 * @param serverTimestamp the server timestamp
	 */
	protected synchronized void serverSetTimestamp(long serverTimestamp)
	{
		// Get the file handle of the file we are working with.
		File    fileHandle = getFileHandle();
		if ( fileHandle.exists() )
		{
			// If the file to be replaced is set to not be writable, clear it so we can write.
			if ( !fileHandle.canWrite() )
				fileHandle.setWritable(true);
			
			// Change the timestamp to match server.
			fileHandle.setLastModified(serverTimestamp);
	
			// If the file is not checked out by the user, force it to be read-only so if the user tries editing it
			// they know they will need to check it out if they want to save their changes.
			if ( !m_isCheckedOutToUser )
				fileHandle.setWritable(false);
		}
		// These fields are updated even when the file is absent, so isLoadNeeded then reports
		// false.
		m_timestampOnServer = serverTimestamp;
		m_timestampOnDisk   = m_timestampOnServer;
	}
	
	
	/**
	 * Marks the file deleted and deletes it from the file system.
	 * @throws AFSException mostly related to file system IO errors
	 */
	public void serverDeleteFile() throws AFSException
	{
		// Get the file handle of the file we are working with.
		File    fileHandle = getFileHandle();
		// A read-only file may fail to delete on some platforms, so write access is restored
		// first.
		if ( fileHandle.exists()  &&  !fileHandle.canWrite() )
			fileHandle.setWritable(true);

		// Perform the deletion. If the file fails deletion, return an error to the user, logging it as well.
		if ( fileHandle.exists() )
		{
			if ( !fileHandle.delete() )
			{
				m_rootProject.getLog().afsError(m_rootProject.getProjectID(), m_rootProject.getUserName(), "Unable to delete file (" + getFileName() + ") from disk.");
				// When this throws, the deleted flag and disk fields are left unchanged.
				throw new AFSException("Error: Unable to delete file (" + getFileName() + ") from disk.");
			}
		}
		
		
		// Mark the file deleted and the timestamp overridden as 0 to ensure it doesnt appear in any searches.
		m_timestampOnDisk   = 0;
		m_isMarkedDeleted   = true;
		m_foundOnDisk       = false;
	}

	
	/**
	 * Deletes file on disk.
	 */
	protected synchronized void deleteOnDisk()
	{
		try
		{
			File    fileHandle = getFileHandle();
			if ( fileHandle.exists() )
				fileHandle.delete();
			// The flag is cleared whatever delete() returns. Exceptions are logged, never thrown.
			m_foundOnDisk       = false;
		}
		catch (Exception x)
		{
			Log.error(x);
		}
	}
}
