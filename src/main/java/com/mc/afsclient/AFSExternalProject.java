/*
 * Treats a project whose files live on local disk as a read-write project that mostly answers
 * server calls itself: check-in, check-out and file-create calls return locally built granted
 * responses unless m_sendMessageToServer is set. Loading empties the tracked tree, scans the disk
 * and sends the read-write load message. When server metadata arrives, it is merged into the tree,
 * local files are marked valid and checked out, and server-only entries go to an
 * AFSExternalProjectCleaner thread. publishProject is where real traffic happens: it sets the flag
 * to replay queued deletions and check in known files, then creates new files on the server,
 * publishes through the parent and checks every file out again.
 */
package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.afsclient.callback.IAFSFileChangeEvent;
import com.mc.common.Log;
import com.mc.netobjects.AFSFileCheckedIn;
import com.mc.netobjects.AFSFileCheckedOut;
import com.mc.netobjects.AFSFileCheckinResponse;
import com.mc.netobjects.AFSFileCheckoutResponse;
import com.mc.netobjects.AFSFileCreate;
import com.mc.netobjects.AFSFileCreateRequest;
import com.mc.netobjects.AFSFileCreateResponse;
import com.mc.netobjects.AFSFileCreated;
import com.mc.netobjects.AFSFileHistoryDataResponse;
import com.mc.netobjects.AFSFileHistoryResponse;
import com.mc.netobjects.AFSFileMetadata;
import com.mc.netobjects.AFSLoadReadOnlyProject;
import com.mc.netobjects.AFSLoadReadWriteProject;
import com.mc.netobjects.AFSProjectMetadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AFSExternalProject extends AFSReadWriteProject
{
	/**
	 * When true, checkInFiles and checkOutFiles defer to the parent class; publishProject sets it
	 * only around removeDeleteFiles and updateOldFiles.
	 */
	private boolean m_sendMessageToServer = false;
	/**
	 * Files with a server entry that must be deleted there at the next publish; filled by
	 * checkInFiles for locally deleted files and by load for server-only entries, emptied by
	 * removeDeleteFiles and at each load start.
	 */
	protected ArrayList<AFSFile> m_deleteFiles = new ArrayList<>();

	protected AFSExternalProject(
		AFSProjectManager parentManager,
		int projectID,
		int muserID,
		String projectName,
		String baseFilePath
	)
	{
		super(
			parentManager,
			projectID,
			muserID,
			projectName,
			baseFilePath);
	}

	@Override
	protected void startProjectLoad(
		AFSLoadReadOnlyProject readOnlyProjectLoad,
		AFSLoadReadWriteProject readWriteProjectLoad,
		AFSNotificationTypes.NotificationReason reason
	)
	{		
		// The tree is emptied and the disk scan started before the load message goes out, so
		// handleServerFileMetadata can wait for the scan and merge server entries into a tree
		// built only from disk.
		fireLoadStartedNotification();
		
		untrackAllFiles(m_rootProjectDirectory);
		// Pending deletions from an earlier load would refer to files no longer in the tree.
		m_deleteFiles.clear();
		
		startLocalFileSearch();
		
		readWriteProjectLoad.send(m_parentManager.getAccessConnection());
		markLoadActivityTime();
	}
	
	/**
	 * Recursively makes every tracked file outside ignoreFiles look present on the server and
	 * checked out to the user. Files with entry ID 0 take the disk timestamp as server timestamp;
	 * known files get a server timestamp at most one below the disk one, e.g. disk 1000 and server
	 * 1200 gives 999, so the server copy never looks newer.
	 */
	private void markAllFilesValid(AFSDirectory parentDirectory, ArrayList<AFSFile> ignoreFiles)
	{
		AFSFile[] trackedFiles = parentDirectory.getSubFiles();

		for (AFSFile oneFile : trackedFiles)
		{
			if(!ignoreFiles.contains(oneFile))
			{
				oneFile.m_foundOnServer  = true;
				oneFile.m_isCheckedOutToUser = true;
				oneFile.m_isMarkedDeleted = false;
				
				if(oneFile.m_fileEntryID == 0)
					oneFile.m_timestampOnServer  = oneFile.m_timestampOnDisk;
				else
				{
					if(oneFile.m_timestampOnServer  > oneFile.m_timestampOnDisk)
						oneFile.m_timestampOnServer  = oneFile.m_timestampOnDisk -1;
				}

			}

		}
		AFSDirectory[] subDirectories = parentDirectory.getSubDirectories();
		for(AFSDirectory afsDirectory : subDirectories)
			markAllFilesValid(afsDirectory, ignoreFiles);

	}

	/**
	 * Checks out every file in the tree; a failure is logged and the walk continues with the next
	 * file.
	 */
	private void checkOutAllFiles(AFSDirectory parentDirectory)
	{
		AFSFile[] trackedFiles = parentDirectory.getSubFiles();

		for (AFSFile oneFile : trackedFiles)
		{
		    	try{
		    		oneFile.checkoutFile();
		   	}
	    		catch(AFSException e)
	    		{
	    			Log.error("Unable to checkout:" + oneFile);
	    		}
		}
		
		AFSDirectory[] subDirectories = parentDirectory.getSubDirectories();
		for(AFSDirectory afsDirectory : subDirectories)
			checkOutAllFiles(afsDirectory);
	}
	
	
	/**
	 * Empty override: folder creation sends nothing for this project type.
	 */
	@Override
	public void createUserFolder(final String fullNameDirectoryPath)
	{
	}

	/**
	 * Empty override: folder deletion sends nothing for this project type.
	 */
	@Override
	public void deleteUserFolder(int fileEntryID,
			final String fullNameDirectoryPath)
	{
	}

	/**
	 * Grants the create locally without contacting the server: one AFSFileCreated per requested
	 * file, carrying its path and the current time as version timestamp.
	 */
	@Override
	public AFSFileCreateResponse sendFileCreateRequest(AFSFileCreateRequest message) 
	{
	    AFSFileCreateRequest request = message;
	    // batch of files being published to the server
	    AFSFileCreate[] afsFilesCreated = request.getAFSFileCreate();
	    
	    ArrayList<AFSFileCreated> dumyFileCreatedList = new ArrayList<> ();
	    for(AFSFileCreate afsFileCreate : afsFilesCreated)
	    {
		AFSFileCreated afsFileCreated = new AFSFileCreated(); 
		afsFileCreated.setCurrentFilePath(afsFileCreate.getCurrentFilePath());
		afsFileCreated.setVersionTimestamp(System.currentTimeMillis());
		dumyFileCreatedList.add(afsFileCreated);
	    }
	    
	    AFSFileCreateResponse dumyResponse = new AFSFileCreateResponse(null);
	    dumyResponse.setIsCreateGranted(true);
	    dumyResponse.setProjectID(m_projectID);
	    
	    AFSFileCreated dumyFileCreated = new AFSFileCreated();
	    dumyFileCreated.setVersionTimestamp(System.currentTimeMillis());
	    
	    dumyResponse.setAFSFileCreated(dumyFileCreatedList.toArray(new AFSFileCreated [0]));
	    return dumyResponse;
	}
	
	/**
	 * No history for this project type; callers receive null.
	 */
	@Override
	public AFSFileHistoryResponse getCheckInHistory(int fileEntryID) 
	{
		return null;
	}
	
	@Override
	public AFSFileHistoryDataResponse getFileHistoryData(int fileEntryID, int fileVersionID) 
	{
		// No history data for this project type; callers receive null.
		return null;
	}
		
	/**
	 * Unless the flag is set, grants check-in locally. The response's server timestamp is the disk
	 * timestamp of the last file in the list, or the current time when the list is null or empty.
	 */
	@Override
	public synchronized AFSFileCheckinResponse checkInFiles(String checkinComment, AFSFile... fileList) throws AFSException
	{
		if(m_sendMessageToServer)
			return super.checkInFiles(checkinComment, fileList);

		AFSFileCheckinResponse dumyCheckInReponse = new AFSFileCheckinResponse();
		dumyCheckInReponse.setIsCheckinGranted(true);
		long dumyTimeStamp = System.currentTimeMillis();
		
		ArrayList<AFSFileCheckedIn> dumyCheckedInfileList = new ArrayList<>();
		if(fileList != null)
		{
			for(AFSFile afsFile : fileList)
			{
				AFSFileCheckedIn dumyCheckedInFile = new AFSFileCheckedIn(); 
				dumyCheckedInFile.setIsFileCheckedIn(true);
				dumyTimeStamp = afsFile.m_timestampOnDisk;
				dumyCheckedInfileList.add(dumyCheckedInFile);
				
		        AFSFileInternal oneFile = (AFSFileInternal)afsFile;
		        
				// A deleted file is detached from its parent and announced as deleted; only one
				// with a server entry ID is queued, since a file never created on the server has
				// nothing to delete there.
				if(oneFile.getIsMarkedDeleted())
				{
		            AFSDirectoryInternal parent = (AFSDirectoryInternal)oneFile.getParentDirectory();
		            parent.removeSubFile(oneFile);
		            oneFile.removeReferences();
		            oneFile.fireDeleteNotification(AFSNotificationTypes.NotificationReason.CHANGED_BY_CURRENT_USER);
		            
		            if(oneFile.m_fileEntryID != 0)
		            	m_deleteFiles.add(oneFile);
				}
				else
				{
					// A kept file takes its own disk timestamp as server timestamp and leaves the
					// checked-out state.
					oneFile.serverSetTimestamp(dumyTimeStamp);
					oneFile.fireChangeNotification(IAFSFileChangeEvent.FileChangeReasons.FILE_CHECKED_IN_USER);
					oneFile.setIsCheckedOutUser(false);
				}
			}
		}
		dumyCheckInReponse.setServerTimestamp(dumyTimeStamp);
		dumyCheckInReponse.setAFSFileCheckedIn(dumyCheckedInfileList.toArray(new AFSFileCheckedIn [0]));
		dumyCheckInReponse.setProjectID(m_projectID);

		return dumyCheckInReponse;
	}
	
	/**
	 * Unless the flag is set, grants check-out locally: each file gets version ID 0, is marked
	 * checked out to the user and fires a notification, and each gets one granted entry in the
	 * response.
	 */
	@Override
	public AFSFileCheckoutResponse checkOutFiles(AFSFile...fileList) throws AFSException
	{
		if(m_sendMessageToServer)
			return super.checkOutFiles(fileList);

		ArrayList<AFSFileCheckedOut> dumyCheckOutFiles = new ArrayList<> ();
		for(AFSFile fileToCheckOut : fileList)
        {   
            AFSFileInternal oneFile = (AFSFileInternal)fileToCheckOut;
            oneFile.setFileVersionID(0);
            oneFile.setIsCheckedOutUser(true);
            oneFile.fireChangeNotification(IAFSFileChangeEvent.FileChangeReasons.FILE_CHECKED_OUT_USER);
            
            AFSFileCheckedOut dumyCheckedOutFile = new AFSFileCheckedOut(null);
            dumyCheckedOutFile.setIsFileCheckedOut(true);
            dumyCheckOutFiles.add(dumyCheckedOutFile);
         }

		AFSFileCheckoutResponse dumyCheckOutResponse = new AFSFileCheckoutResponse(null);
		dumyCheckOutResponse.setIsCheckoutGranted(true);
		dumyCheckOutResponse.setProjectID(m_projectID);
		dumyCheckOutResponse.setAFSFileCheckedOut(dumyCheckOutFiles.toArray(new AFSFileCheckedOut [0]));
	
		return dumyCheckOutResponse;
	}

	@Override
	public synchronized long publishProject(String projectComment, String projectName, boolean isCleanupProject, Integer...mcds)
	{
		boolean checkInSuccessfull = false;
		AFSFileCreateRequest fileCreateRequest = new AFSFileCreateRequest();
		fileCreateRequest.setProjectID(m_projectID);
		fileCreateRequest.setMuserID(getMuserID ());
		fileCreateRequest.setInitialComment("Check-in publish project");
		try 
		{
			// The flag is on only while existing files go through the check-out and check-in path;
			// new files go through an explicit synchronous create request, so the flag is cleared
			// before that.
			m_sendMessageToServer = true;
			removeDeleteFiles();
			updateOldFiles(m_rootProjectDirectory);
			m_sendMessageToServer = false;
			
			// False means no file has entry ID 0; with nothing to create, publishing counts as
			// successful.
			if(populateNewFilesList(m_rootProjectDirectory, fileCreateRequest))
			{
				AFSFileCreateResponse createResponse = AFSFileCreateResponse.factory(fileCreateRequest.sendSync(
					m_parentManager.getAccessConnection()));
				
				if( createResponse != null)
				{
					checkInSuccessfull = createResponse.getIsCreateGranted();
					AFSFileCreated[] createdFiles = createResponse.getAFSFileCreated();
					// Copies the server-assigned entry IDs back onto matching files by path, so
					// the next publish treats them as existing files.
					for(AFSFileCreated afsFileCreated : createdFiles)
						updateFileVersionID(m_rootProjectDirectory, afsFileCreated);
				}
			}
			else
				checkInSuccessfull = true;
			
		} 
		catch (AFSException e) 
		{
			// An exception during the deletion replay or the check-in of existing files would
			// otherwise leave the flag set; checkInSuccessfull stays false, so the parent publish
			// is skipped and 0 is returned.
			m_sendMessageToServer = false;
			Log.error(e);
		}
		
		long publishID = 0;
		if (checkInSuccessfull)
		{
			publishID = super.publishProject(projectComment, projectName, isCleanupProject, mcds);
		}

		// Runs whether or not publishing succeeded, returning files to the checked-out state the
		// load gave them.
		checkOutAllFiles(m_rootProjectDirectory);
		return publishID;

	}
	
	/**
	 * Called by publishProject with the flag set. For each queued file it recreates the disk copy
	 * if missing, resets the checked-out mark, then checks out, deletes and checks in. A failure
	 * on one file is traced and the rest continue; the queue is cleared either way.
	 */
	private void removeDeleteFiles()
	{
		for(AFSFile removedFile : m_deleteFiles)
		{	
			try 
			{
				createMissingFile(removedFile);
				removedFile.m_isCheckedOutToUser = false;
				removedFile.checkoutFile();
				removedFile.deleteFile();
				removedFile.checkinFile("Remove delete file from DB");
			} catch (AFSException e) 
			{
				Log.trace(getClass(), "ExternalProject", "Error removing file: " + removedFile + "  tracked by DB. " + e);
			}
		}
		m_deleteFiles.clear();	
	}
	
	/**
	 * Creates the file and any missing parent directories only when it is absent on disk; an
	 * IOException is swallowed, so the file may still be missing afterwards.
	 */
	public void createMissingFile(AFSFile afsFile)
	{
	    File file = afsFile.getFileHandle();
	    if (!file.exists()) {
	        try{
	            file.getParentFile().mkdirs(); 
	            file.createNewFile();
	        }catch(IOException e){}
	    }
	}
	
	/**
	 * Depth-first search for the tracked file whose full path equals the created entry's path,
	 * ignoring case; sets its entry ID and stops at the first match. Returns false and changes
	 * nothing when no file matches.
	 */
	private boolean updateFileVersionID(AFSDirectory afsParentDirectory, AFSFileCreated fileCreated)	
	{
        AFSFile[] subFiles = afsParentDirectory.getSubFiles();
        for(AFSFile afsFile : subFiles)
        {
        	if(afsFile.getFullPath().equalsIgnoreCase(fileCreated.getCurrentFilePath()))
        	{
        		afsFile.m_fileEntryID = fileCreated.getFileEntryID();
        		return true;
        	}
        }
        AFSDirectory[] subDir = afsParentDirectory.getSubDirectories();
        for(AFSDirectory afsDirectory : subDir)
        {
        	if(updateFileVersionID(afsDirectory, fileCreated))
        		return true;
        }
		return false;
	}


	/**
	 * Recursively adds a create entry with path and file contents for each file whose entry ID is
	 * 0, and reports whether any was added anywhere in the tree.
	 */
	private boolean populateNewFilesList(AFSDirectory parentDirectory, AFSFileCreateRequest fileCreateRequest) throws AFSException
	{
		boolean isNewFileAdded = false;
		AFSFile[] trackedFiles = parentDirectory.getSubFiles();

		for (AFSFile oneFile : trackedFiles)
		{
			if(oneFile.m_fileEntryID == 0)
			{
				AFSFileCreate createFile = fileCreateRequest.growAFSFileCreate();

				String fullPath = oneFile.getFullPath();
				createFile.setCurrentFilePath(fullPath);
				createFile.setFileData(oneFile.readFileData());
				isNewFileAdded = true;
			}
		}
		AFSDirectory[] subDirectories = parentDirectory.getSubDirectories();
		for(AFSDirectory afsDirectory : subDirectories)
			isNewFileAdded |= populateNewFilesList(afsDirectory, fileCreateRequest);

		return isNewFileAdded;
	}	
	
	/**
	 * Checks out and then checks in each file that already has a server entry ID, recursively. An
	 * AFSException stops the walk and reaches publishProject's catch.
	 */
	private void updateOldFiles(AFSDirectory parentDirectory) throws AFSException
	{
		AFSFile[] trackedFiles = parentDirectory.getSubFiles();

		for (AFSFile oneFile : trackedFiles)
		{
			if(oneFile.m_fileEntryID != 0)
			{
				oneFile.m_isCheckedOutToUser = false;
				oneFile.checkoutFile();
				oneFile.checkinFile("External Project Publish");
			}
		}
		AFSDirectory[] subDirectories = parentDirectory.getSubDirectories();
		for(AFSDirectory afsDirectory : subDirectories)
			updateOldFiles(afsDirectory);
	}

	/**
	 * Only acts during a load, after the disk scan has finished. Each server path is split on "/",
	 * and empty and "." components are skipped. The last component of an entry with version ID
	 * above 0 is a file; every other component is a directory, created when missing and recorded.
	 * Example: "./src/a.txt" at version 3 skips ".", makes or finds "src", then looks up "a.txt".
	 */
	@Override
	protected void handleServerFileMetadata(AFSProjectMetadata afsProjectMetadata)
	{
		if(m_isProjectBeingLoaded)
		{
			markLoadActivityTime();
			waitLocalFileSearch();
			
			ArrayList<AFSDirectory> removedDirectories = new ArrayList<>();
			ArrayList<AFSFile> removedFiles = new ArrayList<>();

			AFSFileMetadata[] serverMetadata  =  afsProjectMetadata.getAFSFileMetadata();

			for (AFSFileMetadata oneFileData : serverMetadata)
			{
				String filePath = oneFileData.getCurrentFilePath();
			
				String pathComponents[] = filePath.split("/");
	
				AFSDirectoryInternal currDirectory = m_rootProjectDirectory;
	
				AFSFileInternal fileObject = null;
				
				for (int iComponent = 0; iComponent < pathComponents.length; iComponent++)
				{
					String currPath = pathComponents[iComponent];
	
					if (currPath.equals("") || currPath.equals("."))
						continue; // Skip current path (".")
	
					if ((oneFileData.getFileVersionID() > 0) && (iComponent == (pathComponents.length - 1)))
					{
						// Looked up case-insensitively; a file found only on the server and not
						// deleted there is added and recorded as an extra file.
						fileObject = (AFSFileInternal)currDirectory.findDirectoryFileNoCase(currPath);
	
						if (fileObject == null)
						{
							// File not found and not marked deleted -- add the
							// file
	
							if ((oneFileData.getIsFileDeleted() == false))
							{
								fileObject = currDirectory.addSubFile(currPath);
								removedFiles.add(fileObject);
							}
						}
					}
					else
					{
						// Must be a directory -- create it if necessary
	
						AFSDirectoryInternal subDir = (AFSDirectoryInternal) currDirectory.findSubDirectoryNoCase(currPath);
	
						if (subDir == null)
						{
							subDir = currDirectory.addSubDirectory(currPath);
							removedDirectories.add(subDir);
						}
	
						currDirectory = subDir;
					}
				}
	
				// Deleted server entries with no local file get no object, so nothing is applied
				// for them.
				if (fileObject != null)
				{
					fileObject.setServerMetadata(oneFileData);
				}
			}
			
			// Extra files keep their server state, are queued for deletion at the next publish
			// and, with the new directories, go to the cleaner thread, which also fires load
			// complete.
			markAllFilesValid(m_rootProjectDirectory, removedFiles);
			m_deleteFiles.addAll(removedFiles); 
			AFSExternalProjectCleaner cleaner = new AFSExternalProjectCleaner(this, removedDirectories, removedFiles); 
			cleaner.start();
		}
	}

	/**
	 * Empties the tracked tree bottom-up: each subdirectory is emptied before it is detached, then
	 * this directory's files are detached.
	 */
	private void untrackAllFiles(AFSDirectory dir)
	{
		AFSDirectory[] subDirs= dir.getSubDirectories();

		AFSDirectoryInternal afsDirectoryInternal = (AFSDirectoryInternal)dir;
		for(AFSDirectory afsDirectory : subDirs)
		{
			untrackAllFiles(afsDirectory);
			afsDirectoryInternal.removeSubDirectory((AFSDirectoryInternal)afsDirectory);
		}

		AFSFile[] subFiles = dir.getSubFiles();

		for(AFSFile afsFile : subFiles)
			afsDirectoryInternal.removeSubFile((AFSFileInternal)afsFile);


	}



}
