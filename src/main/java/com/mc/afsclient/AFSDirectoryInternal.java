package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.afsclient.callback.IAFSDirectoryChangeEvent;
import com.mc.netobjects.AFSFileDataRequest;
import com.mc.netobjects.AFSFileRequest;

import java.io.File;

/**
 * Internal Class for working with a directory defined for an AFS Project Only
 * the Framework should call the methods in here! Directory for an AutoFramework
 * Project Used to get the File Handle and the list of files within a directory
 */
public class AFSDirectoryInternal extends AFSDirectory {

	/**
	 * Depth of the if directory is relative to src located below the project's
	 * root directory
	 */
	protected static final int DEPTH_OF_SRC_LIB_DIR = 1;

	/** Depth of the if directory is relative to the project directory (4) */
	protected static final int DEPTH_OF_PROJECT_DIR = 4;

	/**
	 * Depth of the if directory is relative to the special directory - program,
	 * dialog, or data (5)
	 */
	protected static final int DEPTH_OF_SPECIAL_DIRS = 5;

	/**
	 * Flag to determine whether notification on whether the directory exists
	 * has been done
	 */
	protected boolean m_hasNotifiedExists;

	/**
	 * Constructor
	 * 
	 * @param rootProject
	 *            - the AutoFramework project the directory belongs to
	 * @param rootDirectory
	 *            - path to the directory
	 */
	protected AFSDirectoryInternal(AFSProject rootProject, String rootDirectory) {
		m_rootProject = rootProject;
		m_directoryName = rootDirectory.toCharArray();
		m_parentDirectory = null;
		// The root is depth 0, so its direct children are depth 1 (DEPTH_OF_SRC_LIB_DIR).
		m_directoryDepth = 0;
		m_directoryType = AFS_DIRECTORY_TYPE.ROOT_DIRECTORY;

		// Empty arrays rather than null let the loops and length checks run without null tests.
		m_filesInDirectory = new AFSFileInternal[0];
		m_subDirectories = new AFSDirectoryInternal[0];

	} // AFSDirectoryInternal

	/**
	 * Constructor
	 * 
	 * @param rootProject
	 *            - the AutoFramework project the directory belongs to
	 * @param parentDirectory
	 *            - directory's parent directory
	 * @param dirName
	 *            - name of the sub directory relative to parent directory
	 */
	protected AFSDirectoryInternal(AFSProject rootProject,
			AFSDirectory parentDirectory, String dirName) {

		m_rootProject = rootProject;
		m_parentDirectory = parentDirectory;
		m_directoryName = dirName.toCharArray();
		m_directoryDepth = parentDirectory.getDirectoryDepth() + 1;

		m_filesInDirectory = new AFSFileInternal[0];
		m_subDirectories = new AFSDirectoryInternal[0];

		// Set Sub path of the directory
		//
		// The directory depth is one less than it will be should the location
		// of this dir be relative to the Project Root directory (not
		// subProjects)
		//
		//
		if (m_directoryDepth == DEPTH_OF_SRC_LIB_DIR) {

			if (dirName.equals("src")) {
				m_directoryType = AFS_DIRECTORY_TYPE.COM_MC_SRC_PATH;
			} else if (dirName.equals("lib")) {
				m_directoryType = AFS_DIRECTORY_TYPE.COM_MC_LIB_PATH;
			} else {
				m_directoryType = AFS_DIRECTORY_TYPE.USER_SUB_FOLDER;
			}
		}
		// Contained below one of the root folders
		else if (m_directoryDepth < DEPTH_OF_PROJECT_DIR) {
			// Depths 2 and 3 inherit, so everything under "src" keeps COM_MC_SRC_PATH until the
			// project level.
			m_directoryType = m_parentDirectory.getDirectoryType();
		}
		// Is this defining the prject?
		else if (m_directoryDepth == DEPTH_OF_PROJECT_DIR) {
			m_directoryType = AFS_DIRECTORY_TYPE.PROJECT_DIRCTORY;
		}
		// Is this defining the special dirctories defined by the project?
		else if (m_directoryDepth == DEPTH_OF_SPECIAL_DIRS) {
			// At depth 5 the type comes from the directory's own name.
			m_directoryType = AFSUtilities.getSpecialDirectoryType(dirName);
		}
		// This must be a directory below one of the special dirs or hidden dir
		else {
			m_directoryType = AFS_DIRECTORY_TYPE.USER_SUB_FOLDER;
		}

	} // AFSDirectoryInternal

	/**
	 * Mark this directory as being notified that it was created once
	 */
	protected void markNotifiedCreate() {
		m_hasNotifiedExists = true;
	}// markNotifiedCreate

	/**
	 * Get the flag marking whether this directory has been notified of existence
	 * [true - this directory has been logged as created]
	 * 
	 * @return - flag for has been notified as existing
	 */
	protected boolean getNotifiedCreate() {
		return m_hasNotifiedExists;
	}// getNotifiedCreate

	/**
	 * Get the file declaration ID 0 if the data does not exist in the data
	 * 
	 * @return - File Entry ID
	 */
	protected int getFileEntryID() {
		// 0 means no server entry. recurseNotifyDirFileCreate treats any value above 0 as one.
		return m_fileEntryID;
	}// getFileEntryID

	/**
	 * Set the directory type
	 * 
	 * @param directoryType
	 *            - Directory Type an enum
	 */
	protected void setDirectoryType(AFS_DIRECTORY_TYPE directoryType) {
		m_directoryType = directoryType;
	} // setDirectoryType

	/**
	 * Fire a sub - directory added notification
	 * 
	 * @param subDir
	 *            - new directory
	 * @param reason
	 *            - reason code
	 */
	protected void fireSubDirAddedNotification(AFSDirectoryInternal subDir,
			AFSNotificationTypes.NotificationReason reason) {
		// No need to notify if the calling application has already been
		// notified
		if (!subDir.getNotifiedCreate()) {
			if (m_directoryEventCallback != null)
				m_directoryEventCallback.afsEventSubDirectoryAdded(
						m_rootProject, this, subDir, reason);

			// Notify project callback
			for (IAFSDirectoryChangeEvent callback : m_rootProject
					.getDirectoryCallback()) {
				callback.afsEventSubDirectoryAdded(m_rootProject, this,
						subDir, reason);
				// Project listeners get two events for one new directory: the sub-directory event
				// and the plain directory-added event.
				callback.afsEventDirectoryAdded(m_rootProject, subDir, reason);
			}

			// Mark directory present
			subDir.markNotifiedCreate();

		}
	}// fireSubDirAddedNotification

	/**
	 * Fire a rename notification
	 * 
	 * @param reason
	 *            - reason code
	 */
	protected void fireRenameNotification(AFSNotificationTypes.NotificationReason reason) {
		// Make sure the directory caller has been notified that it has been
		// created
		if (m_hasNotifiedExists) {
			// Make sure there is a callback on the directory itself
			if (m_directoryEventCallback != null)
				m_directoryEventCallback.afsEventDirectoryRenamed(
						m_rootProject, this, reason);

			// Notify project callback
			for (IAFSDirectoryChangeEvent callback : m_rootProject
					.getDirectoryCallback()) {
				callback.afsEventDirectoryRenamed(m_rootProject, this, reason);
			}

		}
	}// fireRenameNotification

	/**
	 * Fire a delete notification
	 * 
	 * @param reason
	 *            - reason code
	 */
	protected void fireDeleteNotification(AFSNotificationTypes.NotificationReason reason) {
		// Make sure the directory caller has been notified that it exists
		if (m_hasNotifiedExists) {
			if (m_directoryEventCallback != null)
				m_directoryEventCallback.afsEventDirectoryDeleted(m_rootProject,
						this, reason);

			// Notify project callback
			for (IAFSDirectoryChangeEvent callback : m_rootProject
					.getDirectoryCallback()) {
				callback.afsEventDirectoryDeleted(m_rootProject, this, reason);
			}

		}

	}

	/**
	 * Fire a file added notification
	 * 
	 * @param fileAdded
	 *            - file added
	 * @param reason
	 *            - reason code
	 */
	protected void fireFileCreateNotification(AFSFileInternal fileAdded,
			AFSNotificationTypes.NotificationReason reason) {
		if (!fileAdded.getNotifiedCreate()) {
			if (m_directoryEventCallback != null)
				m_directoryEventCallback.afsEventDirectoryFileAdded(
						m_rootProject, this, fileAdded, reason);

			// Notify Project Callbacks
			for (IAFSDirectoryChangeEvent listener : m_rootProject
					.getDirectoryCallback())
				listener.afsEventDirectoryFileAdded(m_rootProject, this,
						fileAdded, reason);

			// Mark file present
			fileAdded.markNotifiedCreate();
		}
	}// fireFileCreateNotification

	/**
	 * Fire a file rename notification
	 * 
	 * @param fileRenamed
	 *            - file renamed
	 * @param reason
	 *            - reason code
	 */
	protected void fireFileRenameNotification(AFSFileInternal fileRenamed,
			AFSNotificationTypes.NotificationReason reason) {
		if (m_hasNotifiedExists) {
			if (m_directoryEventCallback != null)
				m_directoryEventCallback.afsEventDirectoryFileRenamed(
						m_rootProject, this, fileRenamed, reason);

			// Notify Project Callbacks
			for (IAFSDirectoryChangeEvent listener : m_rootProject
					.getDirectoryCallback())
				listener.afsEventDirectoryFileRenamed(m_rootProject, this,
						fileRenamed, reason);
		}
	}// fireFileRenameNotification

	/**
	 * Fire file delete notification
	 * 
	 * @param fileDeleted
	 *            - file deleted
	 * @param reason
	 *            - reason code
	 */
	protected void fireFileDeleteNotification(AFSFileInternal fileDeleted,
			AFSNotificationTypes.NotificationReason reason) {
		// A file that was never announced as created gets no delete event.
		if (fileDeleted.getNotifiedCreate()) {
			if (m_directoryEventCallback != null)
				m_directoryEventCallback.afsEventDirectoryFileDeleted(
						m_rootProject, this, fileDeleted, reason);

			// Notify Project Callbacks
			for (IAFSDirectoryChangeEvent listener : m_rootProject
					.getDirectoryCallback())
				listener.afsEventDirectoryFileDeleted(m_rootProject, this,
						fileDeleted, reason);

		}
	}// fireFileDeleteNotification

	/**
	 * Set the file entry ID stored in the server
	 * 
	 * @param fileEntryID
	 */
	protected void setFileEntryID(int fileEntryID) {
		m_fileEntryID = fileEntryID;
	} // setFileEntryID

	/**
	 * Add a sub-directory to this directory
	 * 
	 * @param dirName
	 *            - name of this new directory
	 * @return - the new sub-directory
	 */
	protected synchronized AFSDirectoryInternal addSubDirectory(String dirName) {
		AFSDirectoryInternal newSubDir = new AFSDirectoryInternal(
				m_rootProject, this, dirName);

		// The array grows by one per call and keeps insertion order. Names are not checked against
		// existing entries.
		AFSDirectoryInternal[] newArray = new AFSDirectoryInternal[m_subDirectories.length + 1];

		for (int iDir = 0; iDir < m_subDirectories.length; iDir++) {
			newArray[iDir] = m_subDirectories[iDir];
		}

		// Set the member variable
		m_subDirectories = newArray;

		// Store the new sub-directory in the last slot
		m_subDirectories[m_subDirectories.length - 1] = newSubDir;

		return newSubDir;

	}// addSubDirectory

	/**
	 * Remove a sub-directory from this projects object list
	 * 
	 * @param oldSubDir
	 *            - the old sub-directory
	 */
	protected synchronized void removeSubDirectory(
			AFSDirectoryInternal oldSubDir) {
		// The search runs first so that the shorter array is built only when the object is
		// present. Matching is by reference, not by name, and an absent object leaves the list
		// unchanged.
		boolean foundDirectory = false;

		for (AFSDirectoryInternal oneDirectory : m_subDirectories) {
			if (oneDirectory == oldSubDir) {
				foundDirectory = true;
				break;
			} // if the old directory

		} // for one directory to test for being the old directory

		if (foundDirectory) {
			int targetIndex = 0;

			AFSDirectoryInternal[] newArray = new AFSDirectoryInternal[m_subDirectories.length - 1];

			for (int iDir = 0; iDir < m_subDirectories.length; iDir++) {
				// Every slot holding the object is dropped, so the object must appear at most once
				// or the shorter array overflows.
				if (m_subDirectories[iDir] != oldSubDir)
					newArray[targetIndex++] = m_subDirectories[iDir];
			} // for iDir

			// Set the member variable
			m_subDirectories = newArray;

		}
	}// removeSubDirectory

	/**
	 * Add a file to this directory
	 * 
	 * @param fileName
	 *            - name of this new file
	 * @return - the new file
	 */
	protected synchronized AFSFileInternal addSubFile(String fileName) {
		AFSFileInternal newSubFile = new AFSFileInternal(m_rootProject, this,
				fileName);

		// The array grows by one per call and keeps insertion order. Names are not checked against
		// existing entries.
		AFSFileInternal[] newArray = new AFSFileInternal[m_filesInDirectory.length + 1];

		for (int iDir = 0; iDir < m_filesInDirectory.length; iDir++) {
			newArray[iDir] = m_filesInDirectory[iDir];
		}

		// Set the member variable
		m_filesInDirectory = newArray;

		// Store the new file in the last slot
		m_filesInDirectory[m_filesInDirectory.length - 1] = newSubFile;

		return newSubFile;
	}// addSubFile

	/**
	 * Remove a file from this projects object list
	 * 
	 * @param oldSubFile
	 *            - the old sub-file
	 */
	protected synchronized void removeSubFile(AFSFileInternal oldSubFile) {
		// Matching is by reference, not by name. An absent file leaves the list unchanged.
		boolean foundFile = false;

		for (AFSFileInternal oneDirectory : m_filesInDirectory) {
			if (oneDirectory == oldSubFile) {
				foundFile = true;
				break;
			} // if the old directory

		} // for one directory to test for being the old directory

		if (foundFile) {
			int targetIndex = 0;

			AFSFileInternal[] newArray = new AFSFileInternal[m_filesInDirectory.length - 1];

			for (int iFile = 0; iFile < m_filesInDirectory.length; iFile++) {
				if (m_filesInDirectory[iFile] != oldSubFile)
					newArray[targetIndex++] = m_filesInDirectory[iFile];
			} // for iFile

			// Set the member variable
			m_filesInDirectory = newArray;

		}

	}// removeSubFile

	/**
	 * Get a list of files that have not been clearly indicated to match by the
	 * server
	 */
	protected void recurseBuildMismatchFileList(
			AFSFileDataRequest fileDataRequest) {

		// Step One: Get the sub files in the dir
		//
		// Request every file whose entry or version does not match the server
		for (AFSFileInternal oneFile : m_filesInDirectory) {
			// Either the file prsent in the live version and not the server
			// list or the version mismatches
			if (oneFile.isLoadNeeded()) {
				// One request is added per file that needs loading, in depth-first order: this
				// directory's files come before those of its sub-directories.
				AFSFileRequest fileRequest = fileDataRequest
						.growAFSFileRequest();

				fileRequest.setFileEntryID(oneFile.getFileEntryID());
				fileRequest.setFileVersionID(oneFile.getFileVersionID());

			}
		}

		// Step Two: - Recurse sub directories
		for (AFSDirectoryInternal oneDirectory : m_subDirectories) {
			oneDirectory.recurseBuildMismatchFileList(fileDataRequest);
		}// for

	}// recurseBuildMismatchFileList

	/**
	 * The Mismatch files have already been located and the long file names are
	 * stored, delete the files
	 */
	protected void recurseDeleteMismatchFiles() {

		// Step One: Get the sub files in the dir
		//
		// Check the file entry ID and the version ID, if the entry should be
		// there - but the version is not then prume the file
		for (AFSFileInternal oneFile : m_filesInDirectory) {

			// Did the server supply this file
			if (oneFile.isLoadNeeded()) {
				// Only the file on disk is removed. The entry stays in m_filesInDirectory.
				oneFile.deleteOnDisk();
			}
		}

		// Step Two: - Recurse sub directories
		for (AFSDirectoryInternal oneDirectory : m_subDirectories) {
			oneDirectory.recurseDeleteMismatchFiles();
		}// for

	}// recurseDeleteMismatchFiles

	/** Clear the Has Server Found on Files and Directories */
	protected void recurseClearServerFound() {

		// Resetting the flag lets a later recurseNotifyDirFileCreate announce this directory and
		// its contents again.
		m_hasNotifiedExists = false;

		for (AFSFileInternal oneFile : m_filesInDirectory) {
			oneFile.clearServerFound();
		}

		for (AFSDirectoryInternal oneDirectory : m_subDirectories) {
			oneDirectory.recurseClearServerFound();
		}// for
	}// recurseClearServerFound

	/**
	 * Find the directory matching the type
	 * 
	 * @param directoryType
	 *            - the type to find
	 */
	public AFSDirectory recurseFindDirectory(
			AFS_DIRECTORY_TYPE directoryType) {
		// Test the sub dirs
		for (AFSDirectoryInternal oneDirectory : m_subDirectories) {
			// Direct children are checked before any recursion, so a match nearer the top wins.
			// Returns null when nothing matches.
			if (oneDirectory.getDirectoryType() == directoryType) {
				// There is a special case, since there may be more than one
				// prohject
				// - only return this directory if (1) it is single or (2) it
				// matches the project dir name
				if (directoryType == AFS_DIRECTORY_TYPE.PROJECT_DIRCTORY
						&& m_subDirectories.length > 1) {
					// With several siblings, the project directory must equal the project name
					// lower-cased with spaces turned into underscores, e.g. "My Project" becomes
					// "my_project". A single child is returned whatever its name.
					if (!oneDirectory.getDirectoryName()
							.equals(m_rootProject.getProjectName().toLowerCase().replace(" ", "_")))
						continue;
				}

				return oneDirectory;
			} // if match
		} // for

		// Time to recuse
		for (AFSDirectoryInternal oneDirectory : m_subDirectories) {

			AFSDirectory foundDirectory = oneDirectory
					.recurseFindDirectory(directoryType);

			if (foundDirectory != null) {
				return foundDirectory;
			} // return the discovered directory
		}// for

		return null;

	} // recurseFindDirectory

	/**
	 * Notify the directory change listener that the chain of objects must be
	 * built below this object for the sync to be completed
	 * 
	 * @param reason
	 *            - reason code
	 */
	protected void recurseNotifyDirFileCreate(AFSNotificationTypes.NotificationReason reason) {

		// If not been notified, check if there is a file below the dir that has
		// not been reported and if not, none of the dirs or files should be
		// reported
		// tell the parent it is present (if it is not the root)
		if (!getNotifiedCreate()) {
			boolean isLoadNeededForOneFile = false;
			for (AFSFileInternal oneFile : m_filesInDirectory) {
				// if a live file does not have an entry the sync may not be
				// complete
				if (oneFile.isLoadNeeded()) {
					isLoadNeededForOneFile = true;
					break;
				} /// if load for the file needed

			} // for the file in the directory

			if (!isLoadNeededForOneFile) {

				// Only report the directory if it has files, sub-folders or a
				// server entry
				if (getSubDirectories().length > 0
						|| getSubFiles().length > 0 || getFileEntryID() > 0) {

					if (m_parentDirectory != null) {
						// Add sub dir has done the notify - everything is OK
						((AFSDirectoryInternal) m_parentDirectory)
								.fireSubDirAddedNotification(this, reason);
					} // there is a parent
					else {
						// No parent, the root directory notifies itself
						fireSubDirAddedNotification(this, reason);
					} // else not add sub dir version

				} // if Added directories and files into this dir

			} // else do not notify the directory

		}// .. mark this directory after the file has been marked

		// The flag is read again because the block above may have just set it. Children of an
		// unannounced directory are never visited, so no file or sub-directory event can come
		// before its directory's event.
		if (getNotifiedCreate()) {
			for (AFSFileInternal oneFile : m_filesInDirectory) {
				if (!oneFile.getNotifiedCreate()) {
					// Files still waiting for server data are skipped and get announced on a later
					// pass.
					if (!oneFile.isLoadNeeded())
						fireFileCreateNotification(oneFile, reason);
				}
			} // for all the files

			for (AFSDirectoryInternal oneDirectory : m_subDirectories) {
				oneDirectory.recurseNotifyDirFileCreate(reason);
			} //

		} /// if notified

	} // recurseNotifyDirFileCreate

	/**
	 * Create the directory on disk
	 * 
	 * @throws AFSException
	 */
	protected synchronized void createOnDisk() throws AFSException {
		try {
			File fileHandle = getFileHandle();

			// The directory may exist - if it does - exit quietly
			if (!fileHandle.exists()) {
				// Only the root creates missing parent directories. Every other directory uses
				// mkdir, so its parent must already exist on disk.
				if (m_directoryType == AFS_DIRECTORY_TYPE.ROOT_DIRECTORY) {
					// Make Root Directory Path
					boolean isDirCreated = fileHandle.mkdirs();

					if (!isDirCreated) {
						throw new AFSException(
								"Make Dirs Failed for Root Directory");
					}
				} else {
					// Make single directory
					boolean isDirCreated = fileHandle.mkdir();

					if (!isDirCreated) {
						throw new AFSException("Make Dir Failed");
					}

				} // else make a single directory
			} // if !dir exists
			return;
		} catch (Exception x) {

			StringBuilder dirName = new StringBuilder();
			getFullPath(dirName);

			m_rootProject.getLog().afsError(
					m_rootProject.getProjectID(),
					m_rootProject.getUserName(),
					"Unable to create directory: " + dirName.toString());

			throw new AFSException("Unable to create directory: "
					+ dirName.toString(), x);
		}

	}// createOnDisk

	/**
	 * Rename the directory object on disk
	 * 
	 * @param newName
	 *            - new Name of the directory
	 * @throws AFSException
	 */
	protected synchronized void renameOnDisk(String newName)
			throws AFSException {

		// Kept before the name changes so the error messages can still show the old name.
		String oldName = new String(m_directoryName);

		try {

			// Get the old file's reference on disk
			File fileHandleOld = getFileHandle();

			// Rename the file
			m_directoryName = newName.toCharArray();

			// Get the new file's reference on disk
			File fileHandleNew = getFileHandle();

			if (!fileHandleOld.renameTo(fileHandleNew)) {
				// Log an error message
				StringBuilder dirName = new StringBuilder();
				getFullPath(dirName);

				m_rootProject.getLog().afsError(
						m_rootProject.getProjectID(),
						m_rootProject.getUserName(),
						"Cannot rename directory.");

				throw new AFSException("Unable to rename directory from: "
						+ oldName + " to: " + dirName.toString() + ".");
			} // .. File cannot be renamed

		} // .. try to rename the file
		catch (Exception x) {
			// Log an error message
			StringBuilder dirName = new StringBuilder();
			getFullPath(dirName);

			m_rootProject.getLog().afsException(
					m_rootProject.getProjectID(),
					m_rootProject.getUserName(),
					"Cannot rename directory.",
					x);

			throw new AFSException("Unable to rename directory from: "
					+ oldName + " to: " + dirName.toString() + ".", x);
		} // .. catch any exception

	}// renameOnDisk

	/**
	 * Delete the directory, if it exists
	 */
	protected synchronized void deleteOnDisk() {
		try {
			File fileHandle = getFileHandle();

			// If the file exsists, delete it
			if (fileHandle.exists()) {
				// File.delete removes only an empty directory. Its result is not checked, so a
				// non-empty directory stays in place with no error.
				fileHandle.delete();
			}

		} catch (Exception x) {
			// Log an error message
			StringBuilder dirName = new StringBuilder();
			getFullPath(dirName);

			m_rootProject.getLog().afsError(
					m_rootProject.getProjectID(),
					m_rootProject.getUserName(),
					"Unable to delete directory: " + dirName.toString());
		}

	}// deleteOnDisk

}// AFSDirectoryInternal
