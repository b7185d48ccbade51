package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.afsclient.callback.IAFSDirectoryChangeEvent;
import com.mc.afsclient.callback.IAFSFileChangeEvent;
import com.mc.afsclient.callback.IAFSProjectLoadEvent;
import com.mc.afsutils.AFSProjectParser;
import com.mc.common.Log;
import com.mc.netobjects.AFSDirectoryInfo;
import com.mc.netobjects.AFSDirectoryRequest;
import com.mc.netobjects.AFSFileBinary;
import com.mc.netobjects.AFSFileCreateRequest;
import com.mc.netobjects.AFSFileCreateResponse;
import com.mc.netobjects.AFSFileDataRequest;
import com.mc.netobjects.AFSFileDataResponse;
import com.mc.netobjects.AFSFileHistoryDataRequest;
import com.mc.netobjects.AFSFileHistoryDataResponse;
import com.mc.netobjects.AFSFileHistoryRequest;
import com.mc.netobjects.AFSFileHistoryResponse;
import com.mc.netobjects.AFSFileMetadata;
import com.mc.netobjects.AFSLoadReadOnlyProject;
import com.mc.netobjects.AFSLoadReadWriteProject;
import com.mc.netobjects.AFSProjectMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
* <div>
*
* Abstract base class for both the read/write and read only
* projects. Representation of the client side of a project.
*
* The project contents form a filesystem hierarchy represented
* as a tree of {@link AFSDirectoryInternal} objects. {@link AFSDirectoryInternal}
* in turn may contain one or more {@link AFSFileInternal} object(s).
* The Root directory of the tree is accessible with {@link #getRootDirectory()}.
* Files registered from the server can be looked up with {@link #findFileByID(int)}.
* The local folder under which the project files reside
* can be obtained from the {@link #getBaseFilePath()} method.
* </div>
*
*/
public abstract class AFSProject
{
/**
* The local listener ID for a project.
*
* It is sent with file data requests so that responses
* can be matched to this project instance.
*/
protected final int m_projectInstance;

/**
* The server project ID
*/
protected final int m_projectID;

/**
* The project name.
*/
protected final String m_projectName;

/**
* The normalized absolute local project directory filepath minus the trailing slash.
*/
protected final String m_baseFullPath;

/**
* Reference to the projects parent manager.
*/
protected final AFSProjectManager m_parentManager;

/**
* Reference to the projects root file tree structure.
*/
protected final AFSDirectoryInternal m_rootProjectDirectory;

/**
* The monotonic time in milliseconds at which the
* last load activity with the server was recorded.
*/
private long m_projectLoadLastMessage;

/**
* Flag indicating that a load is in progress.
*/
protected boolean m_isProjectBeingLoaded;

/**
* Flag indicating that no load has completed successfully yet.
*/
protected boolean m_isFirstTimeLoad;

/**
* Set when a project load has completed without errors.
*/
protected boolean m_isProjectLoaded;

/**
* This string is set to error data when an IO exception occurs during a project load.
*/
protected String m_ioExceptionDuringLoad;

/**
* Thread to scan local files on load.
*/
private AFSFileSearcher m_fileSearchThread;

/**
* Thread to delete local mis-matched files on load.
*/
private AFSFileDeleter m_fileDeleteThread;

/**
* Number of files requested from the server during the current load.
*/
private int m_numberOfFilesRequested;

/**
* The reason for the project load.
*/
private AFSNotificationTypes.NotificationReason m_projectLoadType;

/**
* The lookup map for unique fileEntryIDs.
*/
private final Map<Integer, AFSFileInternal> m_fileIDLookup;

/**
* The collection of directory change event listeners for this project.
*/
private final List<IAFSDirectoryChangeEvent> m_directoryListener;

/**
* The collection of file change event listeners for this project.
*/
private final List<IAFSFileChangeEvent> m_fileChangeListener;

/**
* The collection of project load event listeners for this project.
*/
protected final List<IAFSProjectLoadEvent> m_projectEventListener;

private AFSProjectParser m_projectParser;
/**
 * Seconds of silence allowed since the last recorded load activity, not the total load time.
 */
private static final int WAIT_SEC_PROJECT_RESPONSE = 600;

/**
* Constructor for an AFSProject object.
* @param parentManager - the parent to which this project is mapped.
* @param projectID - the server project ID
* @param projectInstance - the local listener ID.
* @param projectName - the project name.
* @param basePath - the absolute local filepath to the locally defined project folder tree root.
*/
protected AFSProject(final AFSProjectManager parentManager, final int projectID, final int projectInstance, final String projectName, final String basePath)
   {
   m_projectLoadLastMessage = 0;
   m_isProjectBeingLoaded = false;
   m_isFirstTimeLoad = true;
   m_isProjectLoaded = false;
   // The iterators of a ConcurrentHashMap never throw ConcurrentModificationException, so
   // findByRelativePath can iterate while a load clears and refills the map.
   m_fileIDLookup = new ConcurrentHashMap<Integer, AFSFileInternal>();
   m_directoryListener = new ArrayList<IAFSDirectoryChangeEvent>();
   m_fileChangeListener = new ArrayList<IAFSFileChangeEvent>();
   m_projectEventListener = new ArrayList<IAFSProjectLoadEvent>();
   m_ioExceptionDuringLoad = null;

   m_parentManager = parentManager;
   m_projectID = projectID;
   m_projectInstance = projectInstance;
   m_projectName = projectName;
   final String baseFilePath = AFSUtilities.normalizePath(basePath);
   m_baseFullPath = AFSUtilities.ensureEndsNoSlash(baseFilePath);

   m_rootProjectDirectory = new AFSDirectoryInternal(this, basePath);
   try
      {
      // A failure to create the root folder is ignored here, and the project is still constructed.
      m_rootProjectDirectory.createOnDisk(); // ensure the root project folder exists on disk.
      }
   catch (final AFSException ex)
      {
      // ignore
      }
   }

/**
* Starts the load of this project from the server. This method provides the details of the server request
* conditionally based on the type of the project.
* @param reason the reason of the project load, passed on to the fired events.
*/
public abstract void startProjectLoad(final AFSNotificationTypes.NotificationReason reason);

/**
*   Removes / de-registers a project event listener.
* @param listener The IAFSProjectLoadEvent implementer to be de-registered with this project.
*/
public void removeProjectCallback(final IAFSProjectLoadEvent listener)
   {
   m_projectEventListener.remove(listener);
   }

/**
*   Removes / de-registers a directory event listener.
* @param listener The IAFSDirectoryChangeEvent implementer to be de-registered with this project.
*/
public void removeDirectoryCallback(final IAFSDirectoryChangeEvent listener)
   {
   m_directoryListener.remove(listener);
   }

/**
*   Removes / de-registers a file event listener.
* @param listener The listener to be removed from the file event listeners of this project.
*/
public void removeFileCallback(final IAFSDirectoryChangeEvent listener)
   {
   m_fileChangeListener.remove(listener);
   }

/**
* Registers a directory event listener such that when events happen on any directory in this project, that listener will be called.
* @param listener - the listener to be called with events.
*/
public void registerDirectoryCallback(final IAFSDirectoryChangeEvent listener)
   {
   // Uses equals, so a listener already registered is not added a second time. The same holds for
   // the other register methods.
   if (!m_directoryListener.contains(listener))
      {
      m_directoryListener.add(listener);
      }
   }

/**
* Registers a file event listener such that when events happen on any file in this project, that listener will be called.
* @param listener - the listener to be called with events.
*/
public void registerFileCallback(final IAFSFileChangeEvent listener)
   {
   if (!m_fileChangeListener.contains(listener))
      {
      m_fileChangeListener.add(listener);
      }
   }

/**
* Registers a project load event listener such that when load events happen on this project, that listener will be called.
* @param listener - the listener to be called with events.
*/
public void registerProjectCallback(final IAFSProjectLoadEvent listener)
   {
   if (!m_projectEventListener.contains(listener))
      {
      m_projectEventListener.add(listener);
      }
   }

/**
* Access method for the local copy of the directory event listeners list.
*   @return  the list of directory event listeners.
*/
protected List<IAFSDirectoryChangeEvent> getDirectoryCallback()
   {
   return m_directoryListener;
   }

/**
* Access method for the local copy of the file event listeners list.
*   @return  the list of file event listeners.
*/
protected List<IAFSFileChangeEvent> getFileCallback()
   {
   return m_fileChangeListener;
   }

/**
* Access method for the local copy of the project listeners list.
*   @return  the list of project listeners.
*/
protected List<IAFSProjectLoadEvent> getProjectEventCallback()
   {
   return m_projectEventListener;
   }

/**
* Access method to the local logger instance.
* @return the local logger instance.
*/
public AFSLogger getLog()
   {
   return m_parentManager.getLog();
   }

/**
* Access method to the local user name.
* @return the local user's username.
*/
public String getUserName()
   {
   return m_parentManager.getUserName();
   }

/**
* Sends a file create request to the server and waits for the response.
* @param message the file create request.
* @return the response from the server.
*/
public AFSFileCreateResponse sendFileCreateRequest(final AFSFileCreateRequest message)
   {
   // Blocks until the server's reply is read.
   return AFSFileCreateResponse.factory(message.sendSync(m_parentManager.getAccessConnection()));
   }

/**
* Requests the check-in history of a file from the server.
* @param fileEntryID the fileEntryID of the file for which a change history is desired.
* @return the response from the server.
*/
public AFSFileHistoryResponse getCheckInHistory(final int fileEntryID)
   {
   final AFSFileHistoryRequest message = new AFSFileHistoryRequest();
   message.setProjectID(m_projectID);
   message.setFileEntryID(fileEntryID);
   return AFSFileHistoryResponse.factory(message.sendSync(m_parentManager.getAccessConnection()));
   }

/**
* Within the historical data available for a given file (see {@link #getCheckInHistory}), historical versions of a given file are also available from the server as given by the included fileEntryID and fileVersionID parameters.
* @param fileEntryID - the unique ID of the file in the server registered project folders.
* @param fileVersionID - the unique version ID of the version of the file at the time of check-in.
* @return the data relevant to and linked to the version in question.
*/
public AFSFileHistoryDataResponse getFileHistoryData(final int fileEntryID, final int fileVersionID)
   {
   final AFSFileHistoryDataRequest message = new AFSFileHistoryDataRequest();
   message.setProjectID(m_projectID);
   message.setFileEntryID(fileEntryID);
   message.setFileVersionID(fileVersionID);
   return AFSFileHistoryDataResponse.factory(message.sendSync(m_parentManager.getAccessConnection()));
   }

/**
*   Create a client defined directory within the AFS project structure.
*   @param fullNameDirectoryPath the client-side user defined directory name to create.
*/
public void createUserFolder(final String fullNameDirectoryPath)
   {
   final AFSDirectoryRequest message = new AFSDirectoryRequest();
   message.setProjectID(m_projectID);
   message.setIsCreate(true);
   final AFSDirectoryInfo directoryInfo = message.growAFSDirectoryInfo();
   directoryInfo.setCurrentDirPath(fullNameDirectoryPath);
   // Sent without waiting, and no reply is read here.
   message.send(m_parentManager.getAccessConnection());
   }

/**
* Delete a client defined directory within the AFS project structure.
* @param fileEntryID the unique directory ID as provided by the server.
* @param fullNameDirectoryPath the full path to the directory for deletion.
*/
public void deleteUserFolder(final int fileEntryID, final String fullNameDirectoryPath)
   {
   final AFSDirectoryRequest message = new AFSDirectoryRequest();
   message.setProjectID(m_projectID);
   message.setIsDelete(true);
   final AFSDirectoryInfo directoryInfo = message.growAFSDirectoryInfo();
   directoryInfo.setFileEntryID(fileEntryID);
   directoryInfo.setCurrentDirPath(fullNameDirectoryPath);
   message.send(m_parentManager.getAccessConnection());
   }

/**
*   Returns the root AFSDirectory instance for this project from which
*   client-side browsing of the project contents can be done.
*   @return the root directory of this project.
*/
public AFSDirectory getRootDirectory()
   {
   return m_rootProjectDirectory;
   }

/**
*      Returns the project manager for this project.
*   @return the parent project manager class for this project.
*/
public AFSProjectManager getProjectManager()
   {
   return m_parentManager;
   }

/**
*   Returns the ID defined by the server for this project.
*   @return the project ID.
*/
public int getProjectID()
   {
   return m_projectID;
   }

/**
* Returns the project instance ID used as the listener index of this project.
*   @return the project instance ID.
*/
public int getProjectInstance()
   {
   return m_projectInstance;
   }

/**
*      Returns the name of this project.
*   @return the name of this project.
*/
public String getProjectName()
   {
   return m_projectName;
   }

/**
* This method returns the base local filepath under which the files of this project reside.
* @return the local filepath to the projects file base path.
*/
public String getBaseFilePath()
   {
   return m_baseFullPath;
   }

/**
* Returns true if the project has been loaded from the server.
* @return true if this project is in a loaded state from the server.
*/
public boolean isProjectLoaded()
   {
   return m_isProjectLoaded;
   }

/**
* Returns true if the project is currently being loaded from the server.
* @return true if the project is currently being loaded.
*/
public boolean isProjectBeingLoaded()
   {
   return m_isProjectBeingLoaded;
   }

/**
* Blocks while the project is being loaded. The wait is ended by {@link #fireLoadCompleteNotification()}
* or by a timeout detected in {@link #checkProjectLoadTimeout()}.
* @return true if the project is loaded after waiting.
*/
public boolean waitForProjectLoad()
   {
   // Polls once per second. wait returns early on the notifyAll in fireLoadCompleteNotification,
   // otherwise after 1000 ms, and the timeout is checked each round. Any exception, including
   // InterruptedException, is swallowed, so an interrupted caller keeps waiting until the load
   // ends.
   while (m_isProjectBeingLoaded)
      {
      synchronized(this)
         {
         try
            {
            wait(1000);  // woken by notifyAll when the load completes.
            checkProjectLoadTimeout();
            }
         catch (final Exception ex)
            {
            // ignore
            }
         }
      }
   return m_isProjectLoaded;
   }

/**
* Returns the parser for this project, creating it on first use.
* @return a project parser for this project.
*/
public AFSProjectParser getProjectParser()
   {
   // Created on the first call and reused afterwards.
   if (m_projectParser == null)
      {
      m_projectParser = new AFSProjectParser(this);
      }
   return m_projectParser;
   }

/**
* Looks up a file by the unique fileEntryID from the server.
* @param fileEntryID the unique fileEntryID assigned by the server.
* @return the file object or null if it does not exist.
*/
public AFSFile findFileByID(final int fileEntryID)
   {
   return m_fileIDLookup.get(Integer.valueOf(fileEntryID));
   }

/**
* @param type - the type of directory to find.
* @return the first directory of the given type found in the project tree.
*/
public AFSDirectory findDirectory(final AFSDirectory.AFS_DIRECTORY_TYPE type)
   {
   return m_rootProjectDirectory.recurseFindDirectory(type);
   }

/**
*      Fires the project load started event to all project listeners.
*/
protected void fireLoadStartedNotification()
   {
   // The error from any earlier load is cleared so it does not mark this load as failed.
   m_isProjectBeingLoaded = true;
   m_ioExceptionDuringLoad = null;
   m_isProjectLoaded = false;

   for (final IAFSProjectLoadEvent event : m_projectEventListener)
      {
      event.afsEventProjectLoadStarted(this, m_projectLoadType);
      }
   }

/**
*      Fires the project load status event to all project listeners.
*   @param totalFiles the number of files requested from the server.
*   @param percentComplete the current percent complete.
*/
protected void fireLoadStatusNotification(final int totalFiles, final int percentComplete)
   {
   for (final IAFSProjectLoadEvent event : m_projectEventListener)
      {
      event.afsEventProjectLoadStatus(this, totalFiles, percentComplete, m_projectLoadType);
      }
   }

/**
*      Fire the project loaded notification completion to all listeners.
*/
protected void fireLoadCompleteNotification()
   {
   // A load succeeds only if no disk error was recorded while the tree was built or files were
   // written. On error m_isFirstTimeLoad stays true, so the next load runs the local file search
   // again.
   if (m_ioExceptionDuringLoad == null)
      {
      m_isProjectLoaded = true;
      m_isFirstTimeLoad = false;
      for (final IAFSProjectLoadEvent event : m_projectEventListener)
         {
         event.afsEventProjectLoadCompleted(this, m_projectLoadType);
         }
      }
   else
      {
      // exception during install of this project to disk.
      for (final IAFSProjectLoadEvent event : m_projectEventListener)
         {
         event.afsEventProjectLoadError(this, IAFSProjectLoadEvent.LoadError.LOCAL_DISK_EXCEPTION, m_ioExceptionDuringLoad, m_projectLoadType);
         }
      }
   // The flag is cleared and waiters are woken only after the completion or error events have been
   // delivered. A caller of waitForProjectLoad therefore returns after the listeners have run.
   synchronized(this)
      {
      m_isProjectBeingLoaded = false;
      notifyAll();
      }
   }

/**
* Method for the internal use by the AFSProject system code to register this new file for tracking by the fileID.
*  @param file the new file to be registered in the fileID lookup.
*/
protected void trackFile(final AFSFileInternal file)
   {
   // Registering the same object again is silent. A different object with the same ID is logged
   // and replaces the old one.
   final AFSFileInternal oldFile = m_fileIDLookup.get(Integer.valueOf(file.getFileEntryID()));
   if (oldFile != null  &&  oldFile != file)
      {
      Log.error("File already exists : " + file.getFileEntryID() + " overwirting old file:" + oldFile + " with new file :" + file);
      }
   m_fileIDLookup.put(Integer.valueOf(file.getFileEntryID()), file);
   }

/**
* Start the local file search thread which scans the local disk for the files of this project.
*/
protected void startLocalFileSearch()
   {
   m_fileSearchThread = new AFSFileSearcher(this);
   }

/**
* Joins on the local file search thread such that the calling method will wait until this is complete.
* Blocks until complete. Does nothing if no search thread is running.
*/
protected void waitLocalFileSearch()
   {
   if (m_fileSearchThread != null)
      {
      try
         {
         m_fileSearchThread.join();
         }
      catch (final Exception ex)
         {
         // ignore
         }
      // Cleared so later calls return at once without joining again. An exception from join is
      // swallowed, and the field is cleared anyway.
      m_fileSearchThread = null;
      }
   }

/**
* Start the local deletion thread for the files that do not match
* the server versions.
*/
protected void startLocalFileDelete()
   {
   // Started after the mismatched files have been removed from the tree by
   // recurseDeleteMismatchFiles.
   m_fileDeleteThread = new AFSFileDeleter(m_rootProjectDirectory, m_projectLoadType);
   }

/**
* Joins on the local file delete thread such that the calling method will wait until this is complete.
* Blocks until complete. Does nothing if no delete thread is running.
*/
protected void waitLocalFileDelete()
   {
   if (m_fileDeleteThread != null)
      {
      try
         {
         m_fileDeleteThread.join();
         }
      catch (final Exception ex)
         {
         // ignore
         }
      // Cleared so later calls return at once. An exception from join is swallowed, and the field
      // is cleared anyway.
      m_fileDeleteThread = null;
      }
   }

/**
* Records the current monotonic time in milliseconds as the latest load activity time.
*/
protected synchronized void markLoadActivityTime()
   {
   // nanoTime is monotonic, so wall clock changes neither trigger nor postpone the timeout. Only
   // differences between two readings mean anything. Synchronized to pair with the read in
   // checkProjectLoadTimeout, because a plain long is not guaranteed to be written atomically.
   m_projectLoadLastMessage = System.nanoTime() / 1000000;
   }

/**
* (re)starts the load of this project from server. This method calls the {@link #fireLoadStartedNotification()} method,
* starts the file search on disk on the first load and sends the given load request to the server.
*   @param readOnlyProjectLoad instance which will load the project from server or null for not used.
*   @param readWriteProjectLoad instance which will load the project from server or null for not used.
*   @param reason the reason of the load.
*/
protected void startProjectLoad(final AFSLoadReadOnlyProject readOnlyProjectLoad, final AFSLoadReadWriteProject readWriteProjectLoad, final AFSNotificationTypes.NotificationReason reason)
   {
   // Must be set before fireLoadStartedNotification, which passes it to the listeners, and before
   // startLocalFileDelete reads it.
   m_projectLoadType = reason;
   fireLoadStartedNotification();

   // First load: scan the local disk in the background. Later loads: join any leftover scan and
   // clear the server-found marks, so only entries in the new metadata get marked again.
   if (m_isFirstTimeLoad)
      {
      startLocalFileSearch();
      }
   else
      {
      // already loaded
      waitLocalFileSearch();
      m_rootProjectDirectory.recurseClearServerFound();
      }
   // The timeout clock starts before the request goes out.
   markLoadActivityTime();
   // send request
   if (readOnlyProjectLoad != null)
      {
      readOnlyProjectLoad.send(m_parentManager.getAccessConnection());
      }
   else
   if (readWriteProjectLoad != null)
      {
      readWriteProjectLoad.send(m_parentManager.getAccessConnection());
      }
   }

/**
* Called from the {@link #waitForProjectLoad()} method to check whether the server has not responded
* for more than {@value #WAIT_SEC_PROJECT_RESPONSE} seconds. On timeout the load is ended and a load error is fired.
*/
protected void checkProjectLoadTimeout()
   {
   if (m_isProjectBeingLoaded)
      {
      final long lastMessageTime;
      // Read under the same lock as markLoadActivityTime so the 64-bit value is never seen half
      // written.
      synchronized(this)
         {
         lastMessageTime = m_projectLoadLastMessage;
         }
      final long currTime = System.nanoTime() / 1000000;
      // Whole seconds since the last recorded activity, truncated. Example: last activity at
      // 1,000,000 ms and now 1,601,500 ms gives 601 s, which exceeds 600, so the load times out.
      // At 600,999 ms of silence it truncates to 600 and does not.
      final int elapsedTimeSecs = (int) ((currTime - lastMessageTime) / 1000);
      if (elapsedTimeSecs > WAIT_SEC_PROJECT_RESPONSE) // timeout waiting for any files in some projects.
         {
         // Clearing the flag ends the loop in waitForProjectLoad, which then returns false,
         // because fireLoadStartedNotification cleared m_isProjectLoaded. Later metadata or file
         // data messages for this load are then ignored.
         m_isProjectBeingLoaded = false;
         for (final IAFSProjectLoadEvent event : m_projectEventListener)
            {
            event.afsEventProjectLoadError(this, IAFSProjectLoadEvent.LoadError.REQUEST_TIMEOUT, "Timed out waiting for project meta-data.", m_projectLoadType);
            }
         }
      }
   }

/**
* Second step in the chain of calls to force a project load from server. This method makes an additional server call for data once the meta-data contained in the initial
* load response has been processed.
* @param afsProjectMetadata the meta-data received from the server.
*/
protected void handleServerFileMetadata(final AFSProjectMetadata afsProjectMetadata)
   {
   // Messages that arrive when no load is running, e.g. after a timeout, are dropped.
   if (m_isProjectBeingLoaded)
      {
      if (m_isFirstTimeLoad)
         {
         // On the first load the background disk scan started by startProjectLoad must finish
         // before the server metadata is merged into the tree.
         waitLocalFileSearch();
         }
      processServerFileMetadata(afsProjectMetadata.getAFSFileMetadata());
      final AFSFileDataRequest fileDataRequest = new AFSFileDataRequest();
      fileDataRequest.setProjectID(m_projectID);
      fileDataRequest.setListenerIndex(m_projectInstance);
      m_rootProjectDirectory.recurseBuildMismatchFileList(fileDataRequest);
      fileDataRequest.send(m_parentManager.getAccessConnection());
      // The count is the number of entries in the request just sent. It is reported as the total
      // in status events and decides whether the load finishes right away.
      m_numberOfFilesRequested = fileDataRequest.getAFSFileRequest().length;
      m_rootProjectDirectory.recurseDeleteMismatchFiles();
      startLocalFileDelete();
      m_rootProjectDirectory.recurseNotifyDirFileCreate(m_projectLoadType);
      // Sync state specific to the subclass is taken from the same metadata message.
      if (this instanceof AFSReadWriteProject)
         {
         ((AFSReadWriteProject)this).setSyncVersion(afsProjectMetadata.getServerSessionID(), afsProjectMetadata.getServerNotificationVersion());
         }
      if (this instanceof AFSReadOnlyProject)
         {
         ((AFSReadOnlyProject)this).setTimestamp(afsProjectMetadata.getReadOnlyTimestamp());
         }
      // With nothing requested, no file data response is expected, so the load has to be completed
      // here.
      if (m_numberOfFilesRequested == 0)
         {
         // The delete thread is joined before completion so listeners see the disk after deletions
         // finish. The same applies at the end of handleFileDataResponse.
         waitLocalFileDelete();
         fireLoadCompleteNotification();
         }
      }
   }

/**
* Third and last step in the chain of calls to force a project load from server. This method consolidates the received file data from the
* last message from the server and either continues waiting for responses or ends the load cycle via the {@link #fireLoadCompleteNotification()}
* method.
*   @param afsFileDataResponse the file data received from the server.
*/
protected void handleFileDataResponse(final AFSFileDataResponse afsFileDataResponse)
   {
   if (m_isProjectBeingLoaded)
      {
      // Every data response restarts the timeout clock, so the 600 s limit applies to silence
      // between messages, not to the whole load.
      markLoadActivityTime();

      m_parentManager.getLog().afsResponse(afsFileDataResponse.getProjectID(), m_parentManager.getUserName(), "Receiving " + afsFileDataResponse.getAFSFileBinary().length + " files - " + afsFileDataResponse.getPercentComplete() + "% complete - Last=" + afsFileDataResponse.getIsLastFile());

      for (final AFSFileBinary oneFileBinary : afsFileDataResponse.getAFSFileBinary())
         {
         // Only IDs registered by processServerFileMetadata are accepted. Unknown IDs are logged
         // and their data is discarded.
         final AFSFileInternal foundFile = m_fileIDLookup.get(Integer.valueOf(oneFileBinary.getFileEntryID()));
         if (foundFile != null)
            {
            try
               {
               foundFile.serverWriteFileData(oneFileBinary.getFileVersionID(), oneFileBinary.getFileData());
               }
            catch (final AFSException ex)
               {
               // Processing continues with the remaining files. The recorded message makes
               // fireLoadCompleteNotification report an error instead of completion.
               m_ioExceptionDuringLoad = ex.getMessage();
               }
            }
         else
            {
            m_parentManager.getLog().afsError(m_projectID, m_parentManager.getUserName(), "Received File Data for unregistered File Entry " + oneFileBinary.getFileEntryID() + ".");
            }
         }
      // notify listeners about newly created directories and files
      m_rootProjectDirectory.recurseNotifyDirFileCreate(m_projectLoadType);

      if (!afsFileDataResponse.getIsLastFile())
         {
         fireLoadStatusNotification(m_numberOfFilesRequested, afsFileDataResponse.getPercentComplete());
         }
      else
         {
         waitLocalFileDelete();
         fireLoadCompleteNotification();
         }
      }
   }

/**
* This method registers the meta-data received in the last load response from the server. The file tree is
* extended with the directories and files named in the meta-data, and the files are registered in the fileID lookup.
* @param serverMetadata an array of the fileMetadata packets received in the load sequence.
*/
protected void processServerFileMetadata(final AFSFileMetadata[] serverMetadata)
   {
   markLoadActivityTime();
   // The ID lookup is rebuilt from scratch on each load. Files missing from the new metadata can
   // no longer be found by ID, and while the rebuild runs findFileByID may return null for files
   // not yet re-added.
   m_fileIDLookup.clear();
   for (final AFSFileMetadata oneFileData : serverMetadata)
      {
      final String filePath = oneFileData.getCurrentFilePath();
      final String[] pathComponents = filePath.split("/");
      // An entry with ".." in any component, including backslash-separated parts such as "a\..\b",
      // is skipped whole and logged. No directory or file is created for it.
      if (containsParentReference(pathComponents))
         {
         m_parentManager.getLog().afsError(m_projectID, m_parentManager.getUserName(), "Ignoring File Entry " + oneFileData.getFileEntryID() + " with path outside the project folder: " + filePath);
         continue;
         }
      AFSDirectoryInternal currDirectory = m_rootProjectDirectory;
      AFSFileInternal fileObject = null;
      for (int iComponent = 0; iComponent < pathComponents.length; iComponent++)
         {
         final String currPath = pathComponents[iComponent];
         // Empty and "." components are skipped, so "a//b/./c.txt" resolves to a, b, c.txt. If the
         // last component is "." or empty, no file object is set, and the entry is neither given
         // metadata nor tracked.
         if (currPath.equals("")  || currPath.equals("."))
            {
            continue;
            }
         // A version ID above 0 marks a file entry whose last component is the file name. A
         // version ID of 0 marks a folder entry, so every component, including the last, becomes a
         // directory.
         if (oneFileData.getFileVersionID() > 0  &&  iComponent == (pathComponents.length - 1) )
            {
            // the file at the end of the path (a version ID of 0 denotes folder metadata)
            fileObject = (AFSFileInternal) currDirectory.findDirectoryFileNoCase(currPath);
            if (fileObject == null)
               {
               // add new file (if not deleted)
               if (!oneFileData.getIsFileDeleted())
                  {
                  fileObject = currDirectory.addSubFile(currPath);
                  }
               }
            }
         else
            {
            // add new folder(s) to complete the tree structure
            AFSDirectoryInternal subDir = (AFSDirectoryInternal) currDirectory.findSubDirectoryNoCase(currPath);
            if (subDir == null)
               {
               subDir = currDirectory.addSubDirectory(currPath);
               try
                  {
                  subDir.createOnDisk();
                  }
               catch (final AFSException afsException)
                  {
                  // The error does not stop the load. Only the last message is kept, and at
                  // completion it turns the load into a LOCAL_DISK_EXCEPTION error.
                  m_ioExceptionDuringLoad = afsException.getMessage();
                  }
               // Only a directory created here takes the entry ID and USER_SUB_FOLDER type. An
               // existing directory of the same name keeps its values.
               if (oneFileData.getFileVersionID() == 0  &&  iComponent == (pathComponents.length - 1) )
                  {
                  subDir.setFileEntryID(oneFileData.getFileEntryID());
                  subDir.setDirectoryType(AFSDirectory.AFS_DIRECTORY_TYPE.USER_SUB_FOLDER);
                  }
               }
            currDirectory = subDir;
            }
         }
      // Only file entries get metadata and a place in the ID lookup. Folder entries never do.
      if (fileObject != null)
         {
         fileObject.setServerMetadata(oneFileData);
         trackFile(fileObject);
         }
      }
   }

/**
* Checks whether any of the given path components refers to a parent directory.
* @param pathComponents the components of a project relative path.
* @return true if a component (or a backslash separated part of it) is "..".
*/
private static boolean containsParentReference(final String[] pathComponents)
   {
   for (final String component : pathComponents)
      {
      for (final String part : component.split("\\\\"))
         {
         if (part.equals(".."))
            {
            return true;
            }
         }
      }
   return false;
   }

/**
* Stops all local threads. Both the file search and file delete threads are shut down.
*/
public void shutdown()
   {
   // Copied to locals so the null check and the call see the same reference even if a wait method
   // clears the field in between.
   final AFSFileSearcher searchThread = m_fileSearchThread;
   final AFSFileDeleter deleteThread = m_fileDeleteThread;

   if (searchThread != null)
      {
      searchThread.shutdown();
      }
   if (deleteThread != null)
      {
      deleteThread.shutdown();
      }
   }

/**
* Finds a registered file by its path. Backslashes in the path are treated as forward slashes and
* the comparison ignores case. The paths of non-matching files are printed to standard error.
* @param relativePath the path using backslash / forward slash / mixed forward and backward
*           slash characters.
* @return the file object corresponding to the path or null if not found.
*/
@Deprecated
public AFSFile findByRelativePath(final String relativePath)
   {
   // Linear scan over all tracked files, comparing the full path without regard to case.
   final String path = relativePath.replace('\\', '/');
   for (final AFSFileInternal file : m_fileIDLookup.values())
      {
      if (file.getFullPath().equalsIgnoreCase(path))
         {
         return file;
         }
      else
         {
         System.err.println(file.getFullPath());
         }
      }
   return null;
   }

/**
* Returns the AFS Directory object corresponding to the full filepath i.e. "ContentLibs/2.0/Combat/Sequences"
* specified in the parameter. Missing directories along the path are created.
* @param  relativePath is the path to the directory.
* @return the AFSDirectory object corresponding to the path.
*/
@Deprecated
public AFSDirectory findDirectory(final String relativePath)
	{
	final String path = relativePath.replace('\\', '/');
	// A leading slash gives an empty first component, which is skipped silently. Empty components
	// later in the path, as in "a//b", are logged. "" returns the root, while "/" splits to no
	// components and returns null.
	final String[] names = path.split("\\/");
	AFSDirectory dir = null;
	if (names.length > 0)
		{
		dir = getRootDirectory();
		if (dir == null)
			Log.error("Root directory is null"  + this);
		for (int i=0; i<names.length; i++)
			{
			final String dirName = names[i];
			if (dirName.length() > 0)
				{
				AFSDirectory subDir = dir.findSubDirectory(dirName);
				if (subDir == null)
					{
					try {
						// the upper levels are root directories, deeper levels are file group directories
						if (dir.getDirectoryDepth() < 4)
							{
							subDir = dir.createRootDirectories(dirName);
							}
						else
							{
							subDir = dir.createFileGroupDirectory(dirName);
							}
						}
					catch (AFSException e)
						{
						Log.error(e);
						}
					}
				dir = subDir;
				}
			else
				{
				if (i > 0 )
					{
					Log.error("Bad folder path:" + relativePath);
					}
				}
			}
		}
		return dir;
	}
}
