package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes.NotificationReason;
import com.mc.afsclient.callback.IAFSFileChangeEvent.FileChangeReasons;
import com.mc.afsclient.callback.IAFSProjectLoadEvent;
import com.mc.common.Log;
import com.mc.netobjects.AFSDirectoryInfo;
import com.mc.netobjects.AFSDirectoryNotification;
import com.mc.netobjects.AFSFileCheckedIn;
import com.mc.netobjects.AFSFileCheckedOut;
import com.mc.netobjects.AFSFileCheckinNotification;
import com.mc.netobjects.AFSFileCheckinRequest;
import com.mc.netobjects.AFSFileCheckinResponse;
import com.mc.netobjects.AFSFileCheckout;
import com.mc.netobjects.AFSFileCheckoutNotification;
import com.mc.netobjects.AFSFileCheckoutRequest;
import com.mc.netobjects.AFSFileCheckoutResponse;
import com.mc.netobjects.AFSFileCheckoutUpdate;
import com.mc.netobjects.AFSFileCreateNotification;
import com.mc.netobjects.AFSFileData;
import com.mc.netobjects.AFSFileUncheckoutNotification;
import com.mc.netobjects.AFSFileUncheckoutRequest;
import com.mc.netobjects.AFSFileUncheckoutResponse;
import com.mc.netobjects.AFSFileUpdate;
import com.mc.netobjects.AFSFileUpdateResponse;
import com.mc.netobjects.AFSLoadReadWriteProject;
import com.mc.netobjects.AFSProjectPublish;
import com.mc.netobjects.AFSProjectPublishNotification;
import com.mc.netobjects.AFSSyncProjectResponse;
import com.mc.netobjects.AFSUnloadReadWriteProject;
import com.mc.netobjects.DeviceMCDs;

/**
 * Class representing a remote project (read/write with server).
 * 
 */
public class AFSReadWriteProject extends AFSProject
{
	/**
	 * ID sent with every request and compared with getOtherMuserID to skip this user's own
	 * checkout notifications.
	 */
	private int m_muserID;
	/**
	 * Server session ID set by setSyncVersion. Notifications from any other session trigger a
	 * resync.
	 */
	private String m_serverSession;
	/**
	 * Last processed notification version. Each accepted notification must be exactly one higher.
	 */
	private int m_serverVersion;
	/**
	 * While set, all notifications are dropped and no further out-of-sync event is fired.
	 */
	private boolean m_resyncNeeded;

	protected AFSReadWriteProject(AFSProjectManager parentManager, int projectID, int muserID, String projectName, String baseFilePath)
	{
		super(parentManager, projectID, 0, projectName, baseFilePath);
		m_muserID = muserID;
	}
	
	public int getMuserID()
	{
		return m_muserID;
	}
	
	@Override
	public void startProjectLoad(NotificationReason reason)
	{
		AFSLoadReadWriteProject readWriteProjectLoad = new AFSLoadReadWriteProject();
		readWriteProjectLoad.setProjectID(m_projectID);
		readWriteProjectLoad.setMuserID(m_muserID);
		startProjectLoad(null, readWriteProjectLoad, reason);
		// Cleared once the load request has started. Session and version are set later through
		// setSyncVersion, once the server confirms the load.
		m_resyncNeeded = false;
	}

	/**
	 * Request to check out file(s) from the server.  Upon successful 
	 * receipt of the response, the file(s) check-out state will be
	 * updated.  If unable to check out the specified files, the
	 * response will indicate the reason.
	 * @param fileList A list of AFSFile objects to be checked out, CANNOT be null.
	 * @return AFSFileCheckoutResponse object containing the result of the check-out request.
	 * @throws AFSException Thrown if an error occurs.
	 */
	public AFSFileCheckoutResponse checkOutFiles(AFSFile ...fileList) throws AFSException
	{
		AFSFileCheckoutRequest checkoutRequest = new AFSFileCheckoutRequest();
		checkoutRequest.setProjectID(m_projectID);
		checkoutRequest.setMuserID(m_muserID);
		// Files already checked out to the user are left out of the request but still go through
		// the rest of the method. If every file is skipped, the request is sent with no entries.
		for (AFSFile fileToCheckOut : fileList)
		{
			// Do not check out if the local file is already checked out to the user.
			//  AFS server will return information about each file being checked
			//  out in its AFSFileCheckoutResponse.
			if (!fileToCheckOut.getIsCheckedOutToUser())
			{
				AFSFileCheckout oneFileToCheckout = checkoutRequest.growAFSFileCheckout();
				oneFileToCheckout.setFileEntryID(fileToCheckOut.getFileEntryID());
				getLog().afsRequest(m_projectID, getUserName(), "Check-out: " + fileToCheckOut.getFileName() + ".");
			}
			else
			{
				getLog().afsError(m_projectID, getUserName(), "Error: Cannot check-out file " + fileToCheckOut.getFileName() + ", already checked out.");
			}
		}
		AFSFileCheckoutResponse checkoutResponse = AFSFileCheckoutResponse.factory(checkoutRequest.sendSync(m_parentManager.getAccessConnection()));
		if ((checkoutResponse != null) && (checkoutResponse.getIsCheckoutGranted()))
		{
			// One or more files believed to be checked-out to user.  For each checked out file, 
			//  set its checked-out state and update its version information.
			AFSFileCheckedOut[] checkedOuts = checkoutResponse.getAFSFileCheckedOut();
			for (AFSFile fileToCheckOut : fileList)
			{
				// Every AFSFile passed in must be an AFSFileInternal, or this cast throws
				// ClassCastException. The same holds in every method here that casts files.
				AFSFileInternal oneFile = (AFSFileInternal)fileToCheckOut;
				for (AFSFileCheckedOut checkedOut : checkedOuts)
				{
					if (checkedOut.getFileEntryID() == oneFile.getFileEntryID())
					{
						oneFile.setFileVersionID(checkedOut.getFileVersionID());
						oneFile.setIsCheckedOutUser(true);
						oneFile.fireChangeNotification(FileChangeReasons.FILE_CHECKED_OUT_USER);
					}
				}
			}
			getLog().afsResponse(m_projectID, getUserName(), "Check-out Successful.");
		}
		else if (checkoutResponse != null)
		{
			// Indicate why files could not be checked out.
			getLog().afsError(m_projectID, getUserName(), "Check-out failed: " + checkoutResponse.getCheckoutFailureReason() + ".");
		}
		else
		{
			// No response.
			getLog().afsError(m_projectID, getUserName(), "Check-out failed: Response Timeout.");
		}
		// Runs whatever the checkout result was, including a timeout. A failure on one file is
		// logged and the loop moves on to the next file.
		for (AFSFile file : fileList)
		{
			// Rewrite the local data of each file after the checkout attempt.
			try
			{
				byte []data = file.readFileData();
				if (data != null)
				{
					file.writeFileData(data);
				}
			}
			catch (Exception e)
			{
				Log.error(e);
			}
		}
		// An update failure is only logged. The returned checkout response does not reflect it.
		String updateError = sendFileUpdates(fileList);
		if (updateError != null)
		{
			getLog().afsError(m_projectID, getUserName(), "Unable to update data on server due to :" + updateError);
		}
		return checkoutResponse;
		
	}

	/**
	 * Request to uncheck out file(s) from the server.  Upon successful 
	 * receipt of the response, the file(s) uncheck-out state will be
	 * updated.  If unable to uncheck out the specified files, the
	 * response will indicate the reason.
	 * @param isForced True indicates that uncheck-out should be forced on the server 
	 *        (regardless of who checked out the file(s)), false requests uncheck 
	 *        out of the files if they are checked-out to the user.
	 * @param fileList A list of AFSFile objects to be uncheck-out, CANNOT be null.
	 * @return AFSFileUncheckoutResponse object containing the result of the uncheck-out request.
	 * @throws AFSException Thrown if an error occurs.
	 */
	public AFSFileUncheckoutResponse uncheckOutFiles(boolean isForced, AFSFile ...fileList) throws AFSException
	{
		AFSFileUncheckoutRequest uncheckoutRequest = new AFSFileUncheckoutRequest();
		uncheckoutRequest.setProjectID(m_projectID);
		uncheckoutRequest.setMuserID(m_muserID);
		uncheckoutRequest.setIsForced(isForced);
		for (AFSFile fileToCheckOut : fileList)
		{
			// Without isForced, only files checked out to the user are requested. With it, every
			// file is sent.
			if ((!fileToCheckOut.getIsCheckedOutToUser()) && (!isForced))
			{
				getLog().afsError(m_projectID, getUserName(), "Error: Cannot " + (isForced ? "override" : "uncheck-out") + " file " + fileToCheckOut.getFileName() + ", not checked out.");
			}
			else
			{
				// Request uncheck out for files believed to be checked-out (or all files if forced).  AFS server 
				//  will return information about each file being unchecked out in its AFSFileUncheckoutResponse.
				AFSFileCheckout oneFileToUncheckout = uncheckoutRequest.growAFSFileCheckout();
				oneFileToUncheckout.setFileEntryID(fileToCheckOut.getFileEntryID());
				getLog().afsRequest(m_projectID, getUserName(), (isForced ? "Override: " : "Uncheck-out: ") + fileToCheckOut.getFileName() + ".");
			}
		}
		AFSFileUncheckoutResponse uncheckoutResponse = AFSFileUncheckoutResponse.factory(uncheckoutRequest.sendSync(m_parentManager.getAccessConnection()));
		if ((uncheckoutResponse != null) && (uncheckoutResponse.getIsUncheckoutGranted()))
		{
			// For each uncheckout, update its version and server metadata.
			AFSFileData[] uncheckedOuts = uncheckoutResponse.getAFSFileData();
			for (AFSFile iFile : fileList)
			{
				AFSFileInternal oneFile = (AFSFileInternal)iFile;
				for (AFSFileData nnCheckout : uncheckedOuts)
				{
					if (nnCheckout.getFileEntryID() == oneFile.getFileEntryID())
					{
						oneFile.setFileVersionID(nnCheckout.getFileVersionID());
						oneFile.setServerMetadata(nnCheckout);
						// Local notification only when not forced.
						if (!isForced)
						{
							oneFile.fireChangeNotification(FileChangeReasons.FILE_UNCHECKED_OUT_USER);
						}
					}
				}
			}
			getLog().afsResponse(m_projectID, getUserName(), (isForced ? "Override" : "Uncheck-out") + " Successful.");
		}
		else if (uncheckoutResponse != null)
		{
			// Indicate why files could not be unchecked out.
			getLog().afsError(m_projectID, getUserName(), (isForced ? "Override" : "Uncheck-out") + " failed: " + uncheckoutResponse.getUncheckoutFailureReason() + ".");
		}
		else
		{
			// No response.
			getLog().afsError(m_projectID, getUserName(), (isForced ? "Override" : "Uncheck-out") + " failed: Response Timeout.");
		}
		return uncheckoutResponse;
	}

	/**
	 * Request to check-in file(s) from the server.  The check-in will first be
	 * preceded by a file data update to the server.  If the update fails, then
	 * the check-in will automatically fail.  Synchronized to avoid two concurrent
	 * check-ins.
	 * @param checkinComment Comment from user.
	 * @param fileList A list of AFSFile objects to be checked in, CANNOT be null.
	 * @return AFSFileCheckinResponse object containing the result of the check-in request.
	 * @throws AFSException Thrown if an error occurs.
	 */
	public synchronized AFSFileCheckinResponse checkInFiles(String checkinComment, AFSFile ...fileList) throws AFSException
	{
		// The update must succeed before the check-in is requested. On failure, a locally built
		// response is returned and no check-in message is sent.
		String updateFailure = sendFileUpdates(fileList);
		if (updateFailure != null)
		{
			// Associate the update failure with the check-in failure.
			AFSFileCheckinResponse fakeResponse = new AFSFileCheckinResponse();
			fakeResponse.setIsCheckinGranted(false);
			fakeResponse.setCheckinFailureReason(updateFailure);
			return fakeResponse;
		}
		AFSFileCheckinRequest checkinRequest = new AFSFileCheckinRequest();
		checkinRequest.setProjectID(m_projectID);
		checkinRequest.setMuserID(m_muserID);
		checkinRequest.setCheckinComment(checkinComment);
		for (AFSFile fileToCheckIn : fileList)
		{
			// Do not check in if the local file is not checked-out to user.
			if (fileToCheckIn.getIsCheckedOutToUser())
			{
				AFSFileCheckout oneFileToCheckin = checkinRequest.growAFSFileCheckout();
				oneFileToCheckin.setFileEntryID(fileToCheckIn.getFileEntryID());
				getLog().afsRequest(m_projectID, getUserName(), "Check-in: " + fileToCheckIn.getFileName() + ".");
			}
			else
			{
				getLog().afsError(m_projectID, getUserName(), "Error: Cannot check-in file " + fileToCheckIn.getFileName() + ", not checked out.");
			}
		}
		AFSFileCheckinResponse checkinResponse = AFSFileCheckinResponse.factory(checkinRequest.sendSync(m_parentManager.getAccessConnection()));
		if ((checkinResponse != null) && (checkinResponse.getIsCheckinGranted()))
		{
			// For each check-in, set its checked-in state and update its version and timestamp information.
			AFSFileCheckedIn[] checkedIns = checkinResponse.getAFSFileCheckedIn();
			long serverTimestamp = checkinResponse.getServerTimestamp();
			for (AFSFile iFile : fileList)
			{
				AFSFileInternal oneFile = (AFSFileInternal)iFile;
				for (AFSFileCheckedIn iCheckedIn : checkedIns)
				{
					if (iCheckedIn.getFileEntryID() == oneFile.getFileEntryID())
					{
						oneFile.setFileVersionID(iCheckedIn.getFileVersionID());
						oneFile.setIsCheckedOutUser(false);
						if (oneFile.getIsMarkedDeleted())
						{
							// The parent is read and the file detached before removeReferences
							// runs.
							AFSDirectoryInternal parent = (AFSDirectoryInternal)oneFile.getParentDirectory();
							parent.removeSubFile(oneFile);
							oneFile.removeReferences();
							oneFile.fireDeleteNotification(NotificationReason.CHANGED_BY_CURRENT_USER);
						}
						else
						{
							// The server timestamp is applied only to files that stay in the
							// project.
							oneFile.serverSetTimestamp(serverTimestamp);
							oneFile.fireChangeNotification(FileChangeReasons.FILE_CHECKED_IN_USER);
						}
					}
				}
			}
			getLog().afsResponse(m_projectID, getUserName(), "Check-in Successful.");
		}
		else if (checkinResponse != null)
		{
			// Indicate why files could not be checked in.
			getLog().afsError(m_projectID, getUserName(), "Check-in failed: " + checkinResponse.getCheckinFailureReason() + ".");
		}
		else
		{
			// No response.
			getLog().afsError(m_projectID, getUserName(), "Check-in failed: Response Timeout.");
		}
		return checkinResponse;
	}

	/**
	 * Publish this project to the given MCDs.
	 * @param projectComment Publish comment.
	 * @param projectName Name of root directory to publish update to.
	 * @param isCleanupProject Cleanup flag sent with the publish request.
	 * @param mcds List of MCDs to publish project update.
	 * @return Publish timestamp returned by the server.
	 */
	public synchronized long publishProject(String projectComment, String projectName, boolean isCleanupProject, Integer...mcds)
	{
		AFSProjectPublish projectPublish = new AFSProjectPublish();
		projectPublish.setProjectID(m_projectID);
		projectPublish.setProjectName(projectName);
		projectPublish.setPublishName(projectComment);
		projectPublish.setIsCleanup(isCleanupProject);
		// Each Integer is unboxed, so a null element throws NullPointerException. With no MCDs,
		// the publish is sent with an empty device list.
		for (int mcd : mcds)
		{
			DeviceMCDs deviceMCDs = projectPublish.growDeviceMCDs();
			deviceMCDs.setMCD(mcd);
		}
		AFSProjectPublishNotification msg = AFSProjectPublishNotification.factory(projectPublish.sendSync(m_parentManager.getAccessConnection()));
		if (msg == null)
		{
			// No response.
			getLog().afsError(m_projectID, getUserName(), "Publish failed: Response Timeout.");
			// Zero is returned on timeout, so callers cannot tell it apart from a real timestamp
			// of zero.
			return 0;
		}
		return msg.getPublishTimestamp();
	}
	
	/**
	 * Attempts to update the version and data of the files on the server.
	 *  Synchronized to prevent two update requests to start at the same time.
	 * @param fileList List of file(s) that may require a server update.
	 * @return Null indicates that the update was successful, otherwise reason for failure.
	 * @throws AFSException Thrown on error (i.e. connection).
	 */
	protected synchronized String sendFileUpdates(AFSFile ...fileList) throws AFSException
	{
		boolean updatesNeeded = false;
		String updateFailure = null;
		// This first pass only decides whether a request is needed. When no file needs an update,
		// nothing is sent and null (success) is returned.
		for (AFSFile file : fileList)
		{
			AFSFileInternal oneFile = (AFSFileInternal)file;
			if (oneFile.isServerUpdateNeeded())
			{
				updatesNeeded = true;
				break;
			}
		}
		if (updatesNeeded)
		{
			AFSFileCheckoutUpdate updateRequest = new AFSFileCheckoutUpdate();
			updateRequest.setProjectID(m_projectID);
			updateRequest.setMuserID(m_muserID);
			// Only files needing a server update are sent.
			for (AFSFile iFile : fileList)
			{
				AFSFileInternal oneFile = (AFSFileInternal)iFile;
				if (oneFile.isServerUpdateNeeded())
				{
					AFSFileData oneUpdateMessage = updateRequest.growAFSFileData();
					oneUpdateMessage.setFileEntryID(oneFile.getFileEntryID());
					oneUpdateMessage.setCurrentFilePath(oneFile.getFullPath());
					oneUpdateMessage.setFileVersionID(oneFile.getFileVersionID());
					oneUpdateMessage.setVersionTimestamp(oneFile.getLocalTimestamp());
					oneUpdateMessage.setIsFileDeleted(oneFile.getIsMarkedDeleted());
					// If file is not marked for deletion, grab data for update to server.
					if (!oneFile.getIsMarkedDeleted())
					{
						oneUpdateMessage.setFileData(oneFile.readFileData());
					}
				}
			}
			AFSFileUpdateResponse updateResponse = AFSFileUpdateResponse.factory(updateRequest.sendSync(m_parentManager.getAccessConnection()));
			if (updateResponse == null)
			{
				// No response.
				updateFailure = "Response Timeout.";
			}
			else if (updateResponse.getIsUpdateGranted())
			{
				// Only files the server echoes back are marked as updated. The others still need
				// an update and are sent again on the next call. The break means only the first
				// file with a matching entry ID is marked.
				for (AFSFileUpdate oneUpdate : updateResponse.getAFSFileUpdate())
				{
					for (AFSFile iFile : fileList)
					{
						AFSFileInternal oneFile = (AFSFileInternal)iFile;
						if (oneUpdate.getFileEntryID() == oneFile.getFileEntryID())
						{
							oneFile.markServerUpdated();
							break;
						}
					}
				}
			}
			else
			{
				updateFailure = updateResponse.getUpdateFailureReason();
			}
		}
		return updateFailure;
	}
	
	/**
	 * Called upon receiving a new file from the server.
	 * @param fileCreateNotification File create message received from server.
	 * @throws AFSException On networking or other errors.
	 */
	protected void handleFileCreateNotification(AFSFileCreateNotification fileCreateNotification) throws AFSException
	{
		if (validateNotificationSync(fileCreateNotification.getServerSessionID(), fileCreateNotification.getServerNotificationVersion()))
		{
			// Walk each file path, creating missing directories and the file itself.
			AFSFileData[] createdFiles = fileCreateNotification.getAFSFileData();
			for (AFSFileData oneNewFile : createdFiles)
			{
				String filePath = oneNewFile.getCurrentFilePath();
				// Paths are split on "/". Empty and "." components are skipped, so "./a//b.txt"
				// resolves like "a/b.txt".
				String[] pathComponents = filePath.split("\\/");
				// A ".." anywhere in the path rejects the whole entry, so a file cannot be placed
				// outside the project folder.
				if (hasParentReference(pathComponents))
				{
					getLog().afsError(m_projectID, getUserName(), "Error: Ignoring file " + filePath + ", path leaves the project folder.");
					continue;
				}
				AFSDirectoryInternal currDirectory = m_rootProjectDirectory;
				AFSFileInternal fileObject = null;
				for (int iComponent = 0; iComponent < pathComponents.length; iComponent++)
				{
					String currPath = pathComponents[iComponent];
					if (!currPath.equals("") && !currPath.equals("."))
					{
						// If last element in path, add components as a subfile vs a subdirectory.
						if (iComponent == pathComponents.length - 1)
						{
							// Lookups ignore case, so "Src/foo.txt" reuses an existing "src"
							// directory and "FOO.txt". An existing file is reused and only its
							// metadata is replaced.
							fileObject = (AFSFileInternal)currDirectory.findDirectoryFileNoCase(currPath);
							if (fileObject == null)
							{
								fileObject = currDirectory.addSubFile(currPath);
							}
						}
						else
						{
							AFSDirectoryInternal subDir = (AFSDirectoryInternal)currDirectory.findSubDirectoryNoCase(currPath);
							if (subDir == null)
							{
								subDir = currDirectory.addSubDirectory(currPath);
								// Intermediate directories are announced and created on disk as
								// they are made. The file itself is not written to disk here.
								currDirectory.fireSubDirAddedNotification(subDir, NotificationReason.CHANGED_BY_OTHER_USER);
								subDir.createOnDisk();
							}
							currDirectory = subDir;
						}
					}
				}
				if (fileObject != null)
				{
					fileObject.setServerMetadata(oneNewFile);
					trackFile(fileObject);
					currDirectory.fireFileCreateNotification(fileObject, NotificationReason.CHANGED_BY_OTHER_USER);
				}
			}
		}
	}

	protected void handleFileCheckoutNotification(AFSFileCheckoutNotification fileCheckoutNotification) throws AFSException
	{
		if (validateNotificationSync(fileCheckoutNotification.getServerSessionID(), fileCheckoutNotification.getServerNotificationVersion()))
		{
			// Checkouts by this user are skipped, because checkOutFiles sets that state from its
			// own response. File IDs not found locally are ignored.
			if (fileCheckoutNotification.getOtherMuserID() != m_muserID)
			{
				AFSFileCheckout[] checkedOutFiles = fileCheckoutNotification.getAFSFileCheckout();
				for (AFSFileCheckout oneCheckedOutFile : checkedOutFiles)
				{
					AFSFileInternal oneFile = (AFSFileInternal)this.findFileByID(oneCheckedOutFile.getFileEntryID());
					if (oneFile != null)
					{
						oneFile.setIsCheckedOutOther(fileCheckoutNotification.getOtherMuserID());
						oneFile.fireChangeNotification(FileChangeReasons.FILE_CHECKED_OUT_OTHER);
					}
				}
			}
		}
	}
	
	protected void handleFileUncheckoutNotification(AFSFileUncheckoutNotification fileUncheckoutNotification) throws AFSException
	{
		if (validateNotificationSync(fileUncheckoutNotification.getServerSessionID(), fileUncheckoutNotification.getServerNotificationVersion()))
		{
			AFSFileCheckout[] uncheckedOutFiles = fileUncheckoutNotification.getAFSFileCheckout();
			for (AFSFileCheckout oneUncheckedOutFile : uncheckedOutFiles)
			{
				AFSFileInternal oneFile = (AFSFileInternal)this.findFileByID(oneUncheckedOutFile.getFileEntryID());
				// Only files shown as checked out by another user are cleared, unless the
				// uncheckout was forced. A forced uncheckout clears the file whatever its state.
				if ((oneFile != null) && ((oneFile.getCheckedOutOtherID() != 0) || fileUncheckoutNotification.getIsForced()))
				{
					oneFile.setIsCheckedOutOther(0);
					oneFile.fireChangeNotification(FileChangeReasons.FILE_UNCHECKED_OUT_OTHER);
				}
			}
		}
	}

	protected void handleFileCheckinNotification(AFSFileCheckinNotification fileCheckinNotification) throws AFSException
	{
		if (validateNotificationSync(fileCheckinNotification.getServerSessionID(), fileCheckinNotification.getServerNotificationVersion()))
		{
			AFSFileData[] checkedInFiles = fileCheckinNotification.getAFSFileData();
			for (AFSFileData oneCheckedInFile : checkedInFiles)
			{
				AFSFileInternal oneFile = (AFSFileInternal)this.findFileByID(oneCheckedInFile.getFileEntryID());
				if (oneFile != null)
				{
					oneFile.setIsCheckedOutOther(0);
					oneFile.setServerMetadata(oneCheckedInFile);
					// The deletion state is read after setServerMetadata, so any deletion it
					// applies is seen here.
					if (!oneFile.getIsMarkedDeleted())
						oneFile.fireChangeNotification(FileChangeReasons.FILE_CHECKED_IN_OTHER);
					else
					{
						oneFile.removeReferences();
						oneFile.fireDeleteNotification(NotificationReason.CHANGED_BY_OTHER_USER);
					}
				}
			}
		} 
	}

	protected void handleDirectoryNotification(AFSDirectoryNotification directoryNotification) throws AFSException
	{
		if (validateNotificationSync(directoryNotification.getServerSessionID(), directoryNotification.getServerNotificationVersion()))
		{
			AFSDirectoryInfo[] directoryInfo = directoryNotification.getAFSDirectoryInfo();
			for (AFSDirectoryInfo oneDirectory : directoryInfo)
			{
				String filePath = oneDirectory.getCurrentDirPath();
				String[] pathComponents = filePath.split("\\/");
				if (hasParentReference(pathComponents))
				{
					getLog().afsError(m_projectID, getUserName(), "Error: Ignoring directory " + filePath + ", path leaves the project folder.");
					continue;
				}
				AFSDirectoryInternal currDirectory = m_rootProjectDirectory;
				// Missing directories along the path are created on disk without add
				// notifications. This happens even for a delete notification, and the last one is
				// then removed below.
				for (int iComponent = 0; iComponent < pathComponents.length; iComponent++)
				{
					String currPath = pathComponents[iComponent];
					if (!currPath.equals("") && !currPath.equals("."))
					{
						AFSDirectoryInternal subDir = (AFSDirectoryInternal)currDirectory.findSubDirectoryNoCase(currPath);
						if (subDir == null)
						{
							subDir = currDirectory.addSubDirectory(currPath);
							subDir.createOnDisk();
						}
						currDirectory = subDir;
					}

				}
				// Directory should not be null at this point.
				if (currDirectory != null)
				{
					// Type and entry ID are set only on the last directory of the path, never on
					// the intermediate ones.
					currDirectory.setDirectoryType(AFSDirectory.AFS_DIRECTORY_TYPE.USER_SUB_FOLDER);
					currDirectory.setFileEntryID(oneDirectory.getFileEntryID());
					if (directoryNotification.getIsCreate())
					{
						((AFSDirectoryInternal)currDirectory.getParentDirectory()).fireSubDirAddedNotification(currDirectory, NotificationReason.CHANGED_BY_OTHER_USER);
					}
					else if (directoryNotification.getIsDelete())
					{
						((AFSDirectoryInternal)currDirectory.getParentDirectory()).removeSubDirectory(currDirectory);
						currDirectory.deleteOnDisk();
						currDirectory.fireDeleteNotification(NotificationReason.CHANGED_BY_OTHER_USER);
					}
				}
			}
		} 
	}

	/**
	 * Checks whether any component of a split path refers to a parent directory.
	 * @param pathComponents Path split into its components.
	 * @return True if a ".." component is present.
	 */
	private static boolean hasParentReference(String[] pathComponents)
	{
		for (String component : pathComponents)
		{
			// Components are trimmed first, so " .. " is rejected too. Names like "..." or "..a"
			// are allowed.
			if (component.trim().equals(".."))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * After a refresh load, this command indicates that project
	 *  is synchronized with server.
	 * @param sessionID Server session ID, NOT NULL.
	 * @param syncVersion Server synchronization command.
	 */
	protected void setSyncVersion(String sessionID, int syncVersion)
	{
		// sessionID must not be null, because validateNotificationSync and handleSyncResponse call
		// equals on the stored value.
		m_serverSession = sessionID;
		m_serverVersion = syncVersion;
		m_resyncNeeded = false;
	}
	
	/**
	 * Handle a received sync response to ensure that notification
	 *  messages match the server session and command count.
	 * @param syncProjectResponse Response object received after 
	 *  send synchronization message.
	 */
	protected void handleSyncResponse(AFSSyncProjectResponse syncProjectResponse)
	{
		// Reports at most once per out-of-sync condition: once m_resyncNeeded is set, later sync
		// responses are ignored until a load or setSyncVersion clears it. m_serverSession must be
		// non-null while the project is loaded, or equals throws.
		if (m_isProjectLoaded && !m_resyncNeeded && ((!m_serverSession.equals(syncProjectResponse.getServerSessionID())) || (m_serverVersion != syncProjectResponse.getServerNotificationVersion())))
		{
			// Session or version mismatch, the project needs a resync.
			m_resyncNeeded = true;
			fireOutOfSyncNotification();
		}
	}
	
	/**
	 * Called as a notification message is received from the server.
	 *  After the project is loaded, the resync (project auto-load)
	 *  does not occur until the next notification is received.
	 *  This ensures that a resync is not needed.  The sync needs
	 *  to be established immediately after a project load, or
	 *  else notifications can be out of sequence; allowing files
	 *  to be detected for update AFTER an out of sync condition.
	 * @param sessionID Server session ID of the notification.
	 * @param syncVersion Server notification version of the notification.
	 * @return True indicates that the notification can be processed.
	 */
	protected boolean validateNotificationSync(String sessionID, int syncVersion)
	{
		boolean processNotification = false;
		// Notifications are dropped when the project is not loaded or a resync is pending. Only
		// the next version in the same session is processed. Example: with version 7 stored,
		// version 8 is processed and stored; 8 again is skipped as a duplicate; 10, or any other
		// session ID, triggers a resync.
		if (m_isProjectLoaded && !m_resyncNeeded)
		{
			if (((m_serverSession.equals(sessionID)) && (m_serverVersion == syncVersion)))
			{
				// Should not ever get this condition.  Would indicate that the
				//  same notification message was processed twice.
				processNotification = false;
			}
			else if ((m_serverSession.equals(sessionID)) && (m_serverVersion + 1 == syncVersion))
			{
				// Server version matches and command number is just 1 greater, process
				//  and increment version number.
				m_serverVersion = syncVersion;
				processNotification = true;
			}
			else
			{
				// The flag is set before firing. If a listener takes the resync, startProjectLoad
				// clears it again. If none does, it stays set and every later notification is
				// dropped until setSyncVersion runs.
				m_resyncNeeded = true;
				fireOutOfSyncNotification();
				processNotification = false;
			}
		}
		return processNotification;
	}
	
	/**
	 * Notifies all callbacks that the project is out of sync with
	 *  the server.  The first callback that indicates that it is
	 *  handling the resynchronization is the only one that is now
	 *  responsible for taking care of the resync process.
	 * @return True indicates that a callback will handle the
	 *  out of sync notification, false indicates that nobody
	 *  is going to handle the out of sync condition.
	 */
	protected boolean fireOutOfSyncNotification()
	{
		// Stops at the first listener that returns true, so only one reload is started. The
		// remaining listeners are not told.
		for (IAFSProjectLoadEvent listener : getProjectEventCallback())
		{
			if (listener.afsEventProjectOutOfSync(this))
			{
				getLog().afsError(m_projectID, getUserName(), "Project " + m_projectName + " is out of sync with server.  Requesting re-load of project.");
				startProjectLoad(NotificationReason.PROJECT_OUT_OF_SYNC);
				return true;
			}
		}
		getLog().afsError(m_projectID, getUserName(), "Project " + m_projectName + " is out of sync with server.  No automatic re-sync.");
		return false;
	}
	
	protected void fireAsyncExceptionNotification(Exception asyncException)
	{
		// Unlike the out-of-sync case, every listener is told.
		for (IAFSProjectLoadEvent listener : getProjectEventCallback())
		{
			listener.afsEventAsyncProjectError(this, asyncException);
		}
	}
	
	/**
	 * Shut down a project and send an unload request to the server.
	 */
	@Override
	public void shutdown()
	{
		// The base shutdown runs first. The unload is sent with send rather than sendSync, so no
		// reply is awaited.
		super.shutdown();
		AFSUnloadReadWriteProject unloadRequest = new AFSUnloadReadWriteProject();
		unloadRequest.setProjectID(getProjectID());
		unloadRequest.setMuserID(m_muserID);
		unloadRequest.send(m_parentManager.getAccessConnection());
	}
}
