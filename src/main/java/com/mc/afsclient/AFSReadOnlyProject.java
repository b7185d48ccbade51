package com.mc.afsclient;

import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.afsclient.callback.IAFSProjectPublishEvent;
import com.mc.netobjects.AFSLoadReadOnlyProject;

/**
 * The class is responsible for managing the read-only loading of AFS projects.
 * 
 */
public class AFSReadOnlyProject extends AFSProject
	{
	// The call back that is registered with the project to get information about
	// when projects are published.
	protected IAFSProjectPublishEvent m_publishEventCallback;
	// The time to which the currently loaded publish matches.
	protected long m_timestamp;

	/**
	 * Create an empty project, the project will be populated when one of the
	 * load methods is called.
	 * 
	 * @param parentManager
	 *            The high level manager the oversees all of AFS for a user
	 *            system.
	 * @param projectID
	 *            The ID of the project as tracked by the server.
	 * @param baseFilePath
	 *            The base directory where the project will be saved to.
	 */
	protected AFSReadOnlyProject(AFSProjectManager parentManager, int projectID, int projectInstance,
			String projectName, String baseFilePath)
		{
		// The instance separates read-only projects that share a project ID. It is sent as the
		// listener index so that server replies reach this object through findProject.
		super(parentManager, projectID, projectInstance, projectName, baseFilePath);
		}

	/**
	 * Set the call back object used for notifying the object that new publishes
	 * happen.
	 * 
	 * @param callback
	 *            The client that will be notified of project publish messages.
	 *            This is used to notify clients about new builds being
	 *            available.
	 */
	public void registerPublishCallback(IAFSProjectPublishEvent callback)
		{
		// Only one callback is kept; a new registration replaces the old one, and null stops
		// notifications.
		m_publishEventCallback = callback;
		}

	/**
	 * Return the currently assigned publish callback.
	 */
	protected IAFSProjectPublishEvent getPublishCallback()
		{
		return m_publishEventCallback;
		}

	/**
	 * Start loading the project using the latest publish.
	 * 
	 * @param reason
	 *            The reason to the start project load (viewing loading,
	 *            updating for building etc.)
	 */
	@Override
	public void startProjectLoad(AFSNotificationTypes.NotificationReason reason)
		{
		// Initiate the load, use the latest publish, this is typical for most
		// uses.
		startProjectLoad(true, 0, reason);
		}

	/**
	 * Start loading the project for the publish matching the given timestamp.
	 * 
	 * @param publishTimestamp
	 *            The time for the version of the project that should be loaded.
	 *            This should be one of the timestamps as returned from the
	 *            server.
	 * @param reason
	 *            The reason to the start project load (viewing loading,
	 *            updating for building etc.)
	 */
	public void startProjectLoad(long publishTimestamp, AFSNotificationTypes.NotificationReason reason)
		{
		// Initiate the load, user the provided publish, never the latest
		startProjectLoad(false, publishTimestamp, reason);
		}

	/**
	 * Start loading the project. This method allows the developer to specify
	 * if the most recently published build or a previously published build
	 * should be loaded.
	 * 
	 * @param useLatestPublish
	 *            True if the latest available publish should be loaded.
	 * @param publishTimestamp
	 *            The time for the version of the project that should be loaded.
	 *            This should be one of the timestamps as returned from the
	 *            server.
	 * @param reason
	 *            The reason to the start project load (viewing loading,
	 *            updating for building etc.)
	 */
	public void startProjectLoad(boolean useLatestPublish, long publishTimestamp,
			AFSNotificationTypes.NotificationReason reason)
		{
		// Create the base messages
		AFSLoadReadOnlyProject readOnlyProjectLoad = new AFSLoadReadOnlyProject();
		// Initiate the load
		readOnlyProjectLoad.setProjectID(m_projectID);
		// The listener index must equal m_projectInstance, otherwise the manager cannot route the
		// metadata and file data replies back to this instance.
		readOnlyProjectLoad.setListenerIndex(m_projectInstance);
		readOnlyProjectLoad.setUseLatestPublish(useLatestPublish);
		// When useLatestPublish is true, the one-argument overload passes 0 as the timestamp.
		readOnlyProjectLoad.setPublishTimestamp(publishTimestamp);
		// Load using the base start project load method. There is no return
		// type sent to this message type.
		startProjectLoad(readOnlyProjectLoad, null, reason);
		}

	/**
	 * Called when a publish notification for this project is received. The
	 * registered publish callback, if any, is notified.
	 * 
	 * @param publishName
	 *            The name of the publish being performed
	 * @param isCleanup
	 *            True if this a publish to indicate that the builds are going
	 *            to be deleted from the specified devices.
	 * @param publishTimestamp
	 *            When the publish occurred.
	 */
	public void handleProjectPublishNotification(String publishName, boolean isCleanup, long publishTimestamp)
		{
		// Inform the client that a new publish has been received.
		if (m_publishEventCallback != null)
			m_publishEventCallback.afsEventProjectPublish(this, publishName, isCleanup, publishTimestamp);
		}

	/**
	 * A read-only project has one timestamp in it, it is used to track the last
	 * publish date that this read only project was synced.
	 * 
	 * @param timestamp
	 *            The last synced time of the publish.
	 */
	public void setTimestamp(long timestamp)
		{
		// Never updated by publish notifications; only callers of this method change it. It
		// defaults to 0 until set.
		m_timestamp = timestamp;
		}

	/**
	 * Return the timestamp set for the read only project (reflecting the time
	 * of the last build published timestamp).
	 */
	public long getTimestamp()
		{
		return m_timestamp;
		}

	/**
	 * Load the project from the local file system by searching the local files
	 * and waiting for the search to finish.
	 */
	public void startProjectLoadFromFileSys()
		{
		// Do the default searching of the local files
		startLocalFileSearch();
		// Wait for that to finish
		waitLocalFileSearch();
		}
	}
