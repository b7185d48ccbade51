package com.mc.afsclient;

import com.mc.common.Log;
import com.mc.net.MessageQueue;
import com.mc.net.NetClient;
import com.mc.net.NetMessage;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.AFSDirectoryNotification;
import com.mc.netobjects.AFSFileCheckinNotification;
import com.mc.netobjects.AFSFileCheckoutNotification;
import com.mc.netobjects.AFSFileCreateNotification;
import com.mc.netobjects.AFSFileDataResponse;
import com.mc.netobjects.AFSFileUncheckoutNotification;
import com.mc.netobjects.AFSProjectMetadata;
import com.mc.netobjects.AFSProjectPublishNotification;
import com.mc.netobjects.AFSRegisterPublishInterest;
import com.mc.netobjects.AFSSyncProjectRequest;
import com.mc.netobjects.AFSSyncProjectResponse;
import com.mc.netobjects.DeviceMCDs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This object is responsible for tracking projects, passing messages to the
 * correct project and handling notification messages.
 * 
 */
public class AFSProjectManager extends MessageQueue implements INetMessageEvent, PropertyChangeListener
	{
	// Messages
	public static final String PROJECT_PUBLISH_NOTIFICATION_RECEIVED = "projectPublishRecieved";

	/**
	 * The user name defaults to "default" when null; it also names the event logger, so a null
	 * user logs as "AFSdefault".
	 */
	private String m_userName;
	private String m_rootDirectory;
	private AFSLogger m_eventLogger;
	/**
	 * Stays null when the stand-alone constructor is used.
	 */
	private NetClient m_accessConnection;
	/**
	 * Remembered so that a successful reconnection can register publish interest again; it is set
	 * only by the register and unregister methods.
	 */
	private boolean m_interestedInPublish = false;

	// All projects being managed by this project manager
	private Vector<AFSProject> m_projectList;
	/**
	 * Keyed by project ID, so there is at most one read/write or external project per ID. Both
	 * kinds share this table, and every entry is also held in m_projectList.
	 */
	private Hashtable<Integer, AFSReadWriteProject> m_readWriteProjectList;
	/**
	 * Keyed by path rather than ID, so several read-only projects with the same ID can exist side
	 * by side, told apart by their instance. Every entry is also held in m_projectList, which is
	 * what lookups, pings and shutdown walk.
	 */
	private Hashtable<String, AFSReadOnlyProject> m_readOnlyProjectList;

	// List of published project listeners
	private PropertyChangeSupport m_projectPublishSupport = new PropertyChangeSupport(this);

	// Publish Notifications (just the latest publish for each
	// project)
	private Hashtable<Integer, AFSProjectPublishNotification> m_publishedProjectList;

	/**
	 * Create a new Project Manager for AFS Projects
	 * 
	 * @param accessConnection
	 *            The connection to the AFS Server
	 * @param userName
	 *            The user name of the person running this instance
	 * @param rootDirectory
	 *            The root directory where all the AFS projects will be stored,
	 *            this instance must have write access.
	 */
	public AFSProjectManager(NetClient accessConnection, String userName, String rootDirectory)
		{
		// The queue thread is started only at the end of this constructor, after every table
		// exists and the listeners are registered.
		super("AFS Project Manager");

		// Save the root directory
		m_rootDirectory = rootDirectory;
		// Save the user name, if there is no user name set a default
		if (userName == null)
			m_userName = "default";
		else
			m_userName = userName;

		// Create the event logger (silent)
		m_eventLogger = new AFSLogger("AFS" + m_userName, true);
		// Create the repository of projects (and notify lists)
		m_projectList = new Vector<AFSProject>();
		m_readWriteProjectList = new Hashtable<Integer, AFSReadWriteProject>();
		m_readOnlyProjectList = new Hashtable<String, AFSReadOnlyProject>();
		m_publishedProjectList = new Hashtable<Integer, AFSProjectPublishNotification>();

		// Everything has been initialized, now connect to the events
		m_accessConnection = accessConnection;
		// Listeners are added only after the tables are created, because messages and reconnection
		// events can arrive as soon as they are registered.
		m_accessConnection.addMessageListener(this);
		m_accessConnection.addPropertyChangeListener(this);
		// Start the queue
		start();
		}

	/**
	 * Create a new Project Manager for AFS Projects in stand alone file system
	 * only mode (as a smaller resource for offline work)
	 */
	public AFSProjectManager(String userName, String rootDirectory)
		{
		// Stand-alone mode never sets m_accessConnection and never calls start(), so no server
		// messages are queued or handled by this instance.
		super("AFS Project Manager");

		// Save the root directory
		m_rootDirectory = rootDirectory;
		// Save the user name, if there is no user name set a default
		if (userName == null)
			m_userName = "default";
		else
			m_userName = userName;

		// Create the event logger (silent)
		m_eventLogger = new AFSLogger("AFS" + m_userName, true);
		// Create the repository of projects (and notify lists)
		m_projectList = new Vector<AFSProject>();
		m_readWriteProjectList = new Hashtable<Integer, AFSReadWriteProject>();
		m_readOnlyProjectList = new Hashtable<String, AFSReadOnlyProject>();
		m_publishedProjectList = new Hashtable<Integer, AFSProjectPublishNotification>();
		}

	/**
	 * Add a listener for new project published.
	 * 
	 * Fires the following messages: PROJECT_PUBLISH_NOTIFICATION_RECEIVED - New
	 * project published receive. Data is of type AFSProjectPublishNotofication.
	 * 
	 * @param propertyChangeListener
	 *            The listener to add. One listener will receive all
	 *            notifications for the newly published projects.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
		{
		// Save the property listener
		m_projectPublishSupport.addPropertyChangeListener(propertyChangeListener);
		}

	/**
	 * Remove an already registered listener
	 * 
	 * @param propertyChangeListener
	 *            The registered listener to be removed from the notification
	 *            list.
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
		{
		// Remove the property listener
		m_projectPublishSupport.removePropertyChangeListener(propertyChangeListener);
		}

	/**
	 * Initialize the read/only project.
	 */
	public synchronized AFSReadOnlyProject initReadOnlyProject(int projectID, int projectInstance, String projectName,
			String projectPath)
		{
		// Look for the project, if it does not exist create it
		AFSReadOnlyProject readOnlyProject = m_readOnlyProjectList.get(projectPath);
		// The lookup uses only the path. An existing project is returned even if the projectID or
		// projectInstance given here differ from the ones it was created with.
		if (readOnlyProject == null)
			{
			readOnlyProject = new AFSReadOnlyProject(this, projectID, projectInstance, projectName, projectPath);

			// Add the project to the list
			m_projectList.addElement(readOnlyProject);
			// Add project to hash table
			m_readOnlyProjectList.put(projectPath, readOnlyProject);
			}

		// Return the project
		return readOnlyProject;
		}

	/**
	 * Initialize the project
	 */
	public synchronized AFSReadWriteProject initReadWriteProject(int projectID, int muserID, String projectName)
		{
		// Create the project path
		String projectPath = m_rootDirectory + "/" + AFSUtilities.convertToLowerNoSpace(projectName);

		// Look for the project, if it does not exist create it
		AFSReadWriteProject readWriteProject = m_readWriteProjectList.get(projectID);
		// An existing project is returned unchanged, and the muserID and projectName of later
		// calls are ignored. The path is the root plus "/" plus the converted name; for example,
		// root "/data" and converted name "x" give "/data/x".
		if (readWriteProject == null)
			{
			readWriteProject = new AFSReadWriteProject(this, projectID, muserID, projectName, projectPath);

			// Add the project to the list
			m_projectList.addElement(readWriteProject);
			// Add project to hash table
			m_readWriteProjectList.put(projectID, readWriteProject);
			}

		// Return the project
		return readWriteProject;
		}

	/**
	 * Initialize the external project. If the project is not yet known an
	 * external project is instantiated for it.
	 */
	public synchronized AFSReadWriteProject initExternalProject(int projectID, int muserID, String projectName)
		{
		// Create the project path
		String projectPath = m_rootDirectory + "/" + AFSUtilities.convertToLowerNoSpace(projectName);

		// Look for the project, if it does not exist create it
		AFSReadWriteProject readWriteProject = m_readWriteProjectList.get(projectID);
		// If a plain read/write project already exists for this ID, it is returned as is and is
		// not turned into an external project.
		if (readWriteProject == null)
			{
			// Instantiate the external project, a subclass of read write
			// project.
			readWriteProject = new AFSExternalProject(this, projectID, muserID, projectName, projectPath);

			// Add the project to the list
			m_projectList.addElement(readWriteProject);
			// Add project to hash table
			m_readWriteProjectList.put(projectID, readWriteProject);
			}

		// Return the project
		return readWriteProject;
		}

	/**
	 * Create a project during the creation process (from java). The difference
	 * between this method and the initReadWriteProject() is that the project
	 * being created will not have to do the regular load procedure.
	 */
	public synchronized AFSReadWriteProject createNewReadWriteProject(int projectID, int muserID, String projectName)
			throws AFSException
		{
		// The project does not exist in Java but it has been added by another
		// java client locally, no chance for overwriting. This is highly
		// unlikely but it is very bad if it happens so error if that happens.
		if (m_readWriteProjectList.get(projectID) != null)
			throw new AFSException("The project '" + projectName + "' [" + projectID + "] already exists.");

		// Create the project path
		String projectPath = m_rootDirectory + "/" + AFSUtilities.convertToLowerNoSpace(projectName);
		// The duplicate check and the insert run under the same manager lock, so two creates for
		// one ID cannot both succeed.
		AFSReadWriteProject readWriteProject = new AFSReadWriteProject(this, projectID, muserID, projectName,
				projectPath);

		// Add the project to the list
		m_projectList.addElement(readWriteProject);
		// Add project to hash table
		m_readWriteProjectList.put(projectID, readWriteProject);
		// Since the project was created locally and it does not
		// exist remotely we set the load flag to true.
		readWriteProject.m_isProjectLoaded = true;
		// Both flags are set so the new project skips the normal first-time load. This happens
		// after it is registered, but still under the lock, so no message handler sees the project
		// in between.
		readWriteProject.m_isFirstTimeLoad = false;

		return readWriteProject;
		}

	/**
	 * Create a project during the creation process (from java). The difference
	 * between this method and the initReadWriteProject() is that the project
	 * being created will not have to do the regular load procedure.
	 */
	public synchronized AFSReadWriteProject createExternalProject(int projectID, int muserID, String projectName)
			throws AFSException
		{
		// The project does not exist in Java but it has been added by another
		// java client locally, no chance for overwriting. This is highly
		// unlikely but it is very bad if it happens so error if that happens.
		if (m_readWriteProjectList.get(projectID) != null)
			throw new AFSException("The project '" + projectName + "' [" + projectID + "] already exists.");

		// Create the project path
		String projectPath = m_rootDirectory + "/" + AFSUtilities.convertToLowerNoSpace(projectName);
		// Same rules as createNewReadWriteProject; only the class created differs.
		AFSExternalProject readWriteProject = new AFSExternalProject(this, projectID, muserID, projectName, projectPath);

		// Add the project to the list
		m_projectList.addElement(readWriteProject);
		// Add project to hash table
		m_readWriteProjectList.put(projectID, readWriteProject);
		// Since the project was created locally and it does not
		// exist remotely we set the load flag to true.
		readWriteProject.m_isProjectLoaded = true;
		readWriteProject.m_isFirstTimeLoad = false;

		// Return the project
		return readWriteProject;
		}

	/**
	 * Return the logging service attached to the AFS environment. This is used
	 * for storing events (errors, warnings, information).
	 * 
	 * @return The reference to the AFS event logger for logging events.
	 */
	public AFSLogger getLog()
		{
		return m_eventLogger;
		}

	/**
	 * Return the user name (system user not AFS user) of the system that is
	 * using AFS.
	 * 
	 * @return The name of the user using the AFS object.
	 */
	public String getUserName()
		{
		return m_userName;
		}

	/**
	 * Return the network access connection
	 */
	public NetClient getAccessConnection()
		{
		// Null for a manager built with the stand-alone constructor.
		return m_accessConnection;
		}

	/**
	 * This method handles relevant messages received from the server. This
	 * allows the client to be notified of the status of any project managed by
	 * this manager.
	 * 
	 */
	public synchronized void queuedMessageEvent(NetMessage newMessage, boolean requeueOnFailure)
		{
		// If shutting down then stop processing the messages.
		if (m_shutdown)
			return;

		// First check all read builds
		// If this message is any one of the project metadata
		// messages.
		AFSProjectMetadata incomingProjectMetaData = AFSProjectMetadata.factory(newMessage);
		// Every factory is tried in turn rather than stopping at the first match, so a message
		// that matches several types is dispatched to each handler. The metadata and file data
		// handlers sit outside the try block, so their exceptions leave this method.
		if (incomingProjectMetaData != null)
			{
			// Find the project to which this message is relevant
			AFSProject project = findProject(incomingProjectMetaData.getProjectID(),
					incomingProjectMetaData.getListenerIndex());
			// If a known project send to the read only message
			if (project != null)
				project.handleServerFileMetadata(incomingProjectMetaData);
			}

		// If this message is a file contents message
		AFSFileDataResponse incomingFileData = AFSFileDataResponse.factory(newMessage);
		// File data is routed by project ID and listener index, which is the project instance, so
		// read-only copies of one project each get only their own data.
		if (incomingFileData != null)
			{
			// Find the project to which this message is relevant
			AFSProject project = findProject(incomingFileData.getProjectID(), incomingFileData.getListenerIndex());
			// If a known project send to the read only message
			if (project != null)
				project.handleFileDataResponse(incomingFileData);
			}

		// R/W Project messages
		AFSReadWriteProject readWriteProject = null;
		// Holds the most recently found read/write project, so an exception is reported to that
		// project. If it is thrown before any project was found, it is dropped silently.
		try
			{
			// If this message is a new file create notification
			AFSFileCreateNotification fileCreateNotification = AFSFileCreateNotification.factory(newMessage);
			if (fileCreateNotification != null)
				{
				// Find the project to which this message is relevant
				readWriteProject = findReadWriteProject(fileCreateNotification.getProjectID());
				// If a known project send to the read/write project
				if (readWriteProject != null)
					readWriteProject.handleFileCreateNotification(fileCreateNotification);
				}

			// If this message is a file checkout notification
			AFSFileCheckoutNotification fileCheckoutNotification = AFSFileCheckoutNotification.factory(newMessage);
			if (fileCheckoutNotification != null)
				{
				// Find the project to which this message is relevant
				readWriteProject = findReadWriteProject(fileCheckoutNotification.getProjectID());
				// If a known project send to the read/write project
				if (readWriteProject != null)
					readWriteProject.handleFileCheckoutNotification(fileCheckoutNotification);
				}

			// If this message is a file uncheckout notification
			AFSFileUncheckoutNotification fileUncheckoutNotification = AFSFileUncheckoutNotification
					.factory(newMessage);
			if (fileUncheckoutNotification != null)
				{
				// Find the project to which this message is relevant
				readWriteProject = findReadWriteProject(fileUncheckoutNotification.getProjectID());
				// If a known project send to the read/write project
				if (readWriteProject != null)
					readWriteProject.handleFileUncheckoutNotification(fileUncheckoutNotification);
				}

			// If this message is a file checkin notification
			AFSFileCheckinNotification fileCheckinNotification = AFSFileCheckinNotification.factory(newMessage);
			if (fileCheckinNotification != null)
				{
				// Find the project to which this message is relevant
				readWriteProject = findReadWriteProject(fileCheckinNotification.getProjectID());
				// If a known project send to the read/write project
				if (readWriteProject != null)
					readWriteProject.handleFileCheckinNotification(fileCheckinNotification);
				}

			// If this message is a directory notification
			AFSDirectoryNotification directoryNotification = AFSDirectoryNotification.factory(newMessage);
			if (directoryNotification != null)
				{
				// Find the project to which this message is relevant
				readWriteProject = findReadWriteProject(directoryNotification.getProjectID());
				// If a known project send to the read/write project
				if (readWriteProject != null)
					readWriteProject.handleDirectoryNotification(directoryNotification);
				}

			// If this message is a sync response
			AFSSyncProjectResponse syncResponse = AFSSyncProjectResponse.factory(newMessage);
			// Read/write messages are routed by project ID alone, because the table allows only
			// one such project per ID.
			if (syncResponse != null)
				{
				// Find the project to which this message is relevant
				readWriteProject = findReadWriteProject(syncResponse.getProjectID());
				if (readWriteProject != null)
					readWriteProject.handleSyncResponse(syncResponse);
				}
			}
		catch (Exception ex)
			{
			// If an unhandled exception is thrown in a read write message
			// handler, notify the r/w project that was being handled.
			if (readWriteProject != null)
				readWriteProject.fireAsyncExceptionNotification(ex);
			}

		// If this message is a publish notification
		AFSProjectPublishNotification projectPublishNotification = AFSProjectPublishNotification.factory(newMessage);
		// Runs after the try block, so publish notifications are still handled even when a
		// read/write handler has thrown.
		if (projectPublishNotification != null)
			handleProjectPublishNotification(projectPublishNotification);
		}

	/**
	 * When not busy this method will get called to perform periodic
	 * housekeeping tasks.
	 */
	@Override
	protected synchronized void pingEvent()
		{
		// If one project throws, the remaining projects are skipped until the next ping; the error
		// is only logged.
		try
			{
			// Give some time to each of the projects, it's possible that they
			// may time out during file trasfers.
			for (int iProject = 0; iProject < m_projectList.size(); iProject++)
				{
				// An indexed loop is used while the manager lock is held, so the list cannot
				// change during the walk.
				AFSProject oneProject = m_projectList.elementAt(iProject);
				oneProject.checkProjectLoadTimeout();
				}
			}
		catch (Exception ex)
			{
			Log.error(ex);
			}
		}

	// Events from other objects
	/**
	 * Look for changes in this object and vector to the appropriate method.
	 */
	public void propertyChange(PropertyChangeEvent evt)
		{
		// This method is not synchronized and runs on the caller's thread; only the exact
		// reconnection property name triggers any action.
		String propertyName = evt.getPropertyName();

		// If this event indicates a network connection reset needed.
		if (propertyName.equals("NETCLIENT_RECONNECTION_SUCCESSFUL"))
			{
			// If the user was interested in publish events
			if (m_interestedInPublish)
				registerInterestInPublishEvents();
			// Send a re-sync request for all of the read-write projects.
			sendReSyncRequestForRWProjects();
			}
		}

	/**
	 * Send a message to the server advising that the associated project manager
	 * is interested in learning about project publish events for this server
	 * instance.
	 */
	public void registerInterestInPublishEvents()
		{
		// The flag is set after the send, so the registration is repeated on reconnect only once
		// it has been requested here.
		AFSRegisterPublishInterest registerPublishInterest = new AFSRegisterPublishInterest();
		registerPublishInterest.setRegisterInterest(true);
		registerPublishInterest.send(m_accessConnection);
		m_interestedInPublish = true;
		}

	/**
	 * Send a message to the server advising that the associated project manager
	 * is no longer interested in learning about project publish events for this
	 * server instance.
	 */
	public void unregisterInterestInPublishEvents()
		{
		AFSRegisterPublishInterest registerPublishInterest = new AFSRegisterPublishInterest();
		registerPublishInterest.setRegisterInterest(false);
		registerPublishInterest.send(m_accessConnection);
		m_interestedInPublish = false;
		}

	/**
	 * Handle incoming publish notifications, this notifies the appropriate read
	 * only projects that a new publish has occurred.
	 */
	protected void handleProjectPublishNotification(AFSProjectPublishNotification projectPublishNotification)
		{
		// Handle the notification
		getLog().afsNotification(projectPublishNotification.getProjectID(), getUserName(),
				"Project publish notification.");

		// Store the notification, this will also overwrite a previous
		// published notification which matches the same project ID.
		m_publishedProjectList.put(projectPublishNotification.getProjectID(), projectPublishNotification);
		// Create and alert the change management
		PropertyChangeEvent event = new PropertyChangeEvent(this, PROJECT_PUBLISH_NOTIFICATION_RECEIVED, null,
				projectPublishNotification);
		// The old value is null, so PropertyChangeSupport always fires, even when the same
		// notification is received twice. External listeners are notified before the read-only
		// projects.
		m_projectPublishSupport.firePropertyChange(event);

		// Search through all of the projects and notify any readonly projects of
		// the publish event
		for (int iProject = 0; iProject < m_projectList.size(); iProject++)
			{
			// Called from queuedMessageEvent, which holds the manager lock. Every read-only
			// project with this ID is notified, whatever its instance.
			AFSProject oneProject = m_projectList.elementAt(iProject);

			// If this project matches and is of type read only.
			if (oneProject.getProjectID() == projectPublishNotification.getProjectID()
					&& oneProject instanceof AFSReadOnlyProject)
				{
				// Pass the notification to the read only project
				AFSReadOnlyProject readOnlyProject = (AFSReadOnlyProject) oneProject;
				// Handle the notification
				readOnlyProject.handleProjectPublishNotification(projectPublishNotification.getPublishName(),
						projectPublishNotification.getIsCleanup(),
						projectPublishNotification.getPublishTimestamp());
				}
			}
		}

	/**
	 * Return the last published project notify message that was recieved for
	 * this project ID. If none have been received the value will be null.
	 * 
	 * @param projectID
	 *            The project that we are looking for the last publish for.
	 * 
	 * @return The last published project really for the specified project. Null
	 *         if no such project exists.
	 */
	public AFSProjectPublishNotification getLatestPublishNotify(int projectID)
		{
		// Only the latest notification per project ID is kept, so earlier publishes cannot be
		// retrieved. Returns null if none has arrived.
		return m_publishedProjectList.get(projectID);
		}

	/**
	 * This method returns a list of all of the publish notiication messages
	 * received by the client that are for projects that will actually build for
	 * the device folder that is being searched for. This allows the client to
	 * see only the projects that they would be viewing if they were looking at
	 * them locally.
	 * 
	 * @param deviceMCD
	 *            The device to which the build is being built to.
	 * @return Vector of all of the published projects that are relevant for the
	 *         device.
	 */
	public Vector<AFSProjectPublishNotification> findRelevantPublishedProjects(int deviceMCD, boolean isCleanup)
		{
		// The list of relevant projects
		Vector<AFSProjectPublishNotification> relevantProjects = new Vector<>();

		// Hashtable value order is not defined, so the result order is arbitrary. Returns an empty
		// vector if nothing matches.
		for (AFSProjectPublishNotification oneNotify : m_publishedProjectList.values())
			{
			// If the published project has the matching clean up status we
			// continue, as we don't want to mix clean-up and creation
			// information together. We must display them separated.
			if (oneNotify.getIsCleanup() == isCleanup)
				{
				// Check for a MCD Device match
				DeviceMCDs[] allDevices = oneNotify.getDeviceMCDs();
				// A notification with no devices never matches.
				for (DeviceMCDs oneMCD : allDevices)
					{
					// If we have a match add and continue.
					if (oneMCD.getMCD() == deviceMCD)
						{
						// The break stops a notification that lists the same device twice from
						// being added twice.
						relevantProjects.addElement(oneNotify);
						// Stop checking and begin again.
						break;
						}
					}
				}
			}

		return relevantProjects;
		}

	/**
	 * When this method is called it will resend a sync request for all of the
	 * existing read write projects.
	 */
	protected void sendReSyncRequestForRWProjects()
		{
		// Go through all read write projects
		for (AFSReadWriteProject readWriteProject : m_readWriteProjectList.values())
			{
			// Create a message to resend a sync request
			AFSSyncProjectRequest syncProjectRequest = new AFSSyncProjectRequest();
			// One request is sent per table entry, so external projects are re-synced too.
			syncProjectRequest.setProjectID(readWriteProject.getProjectID());
			syncProjectRequest.send(m_accessConnection);
			}
		}

	/**
	 * Return the project that the incoming message is relevant to. If no
	 * project by the name exists, an error is sent to the log and a null
	 * returned.
	 */
	public synchronized AFSProject findProject(int projectID, int projectInstance)
		{
		// Locate the project
		for (int iProject = 0; iProject < m_projectList.size(); iProject++)
			{
			// A linear search that must match both the ID and the instance, since read-only
			// projects share IDs.
			AFSProject oneProject = m_projectList.elementAt(iProject);
			// If we find the project
			if (oneProject.getProjectID() == projectID && oneProject.getProjectInstance() == projectInstance)
				return oneProject;
			}

		// Failed to find the project
		getLog().afsError(projectID, getUserName(), "Incoming message for project that has not been loaded");
		// Logs an error on every miss, including messages for projects that were never initialised
		// on this client.
		return null;
		}

	/**
	 * Return the read/write project that the incoming message is relevant to. If
	 * no project by the name exists, an error is sent to the log and a null
	 * returned.
	 */
	protected synchronized AFSReadWriteProject findReadWriteProject(int projectID)
		{
		// A hash lookup by ID alone; the instance plays no part for read/write projects.
		AFSReadWriteProject oneProject = m_readWriteProjectList.get(projectID);
		// If we find the project
		if (oneProject != null)
			return oneProject;

		// Failed to find the project
		getLog().afsError(projectID, getUserName(), "Incoming message for R/W project that has not been loaded");
		return null;
		}

	/**
	 * Attempt to cleanly shutdown the project manager. This will shutdown the
	 * manager look for messages as well as all of the projects and their
	 * message handlers.
	 */
	@Override
	public synchronized void shutdown()
		{
		// The queue is shut down first so the message handler returns early from then on. Both
		// methods hold the manager lock, so no message is in progress while the projects are shut
		// down. Projects stay in the lists afterwards.
		super.shutdown();

		// Shutdown all of the projects
		for (int iProject = 0; iProject < m_projectList.size(); iProject++)
			{
			AFSProject oneProject = m_projectList.elementAt(iProject);
			oneProject.shutdown();
			}
		}
	}
