package com.mc.afsutils;

import com.mc.afsclient.AFSException;
import com.mc.afsclient.AFSProject;
import com.mc.afsclient.AFSProjectManager;
import com.mc.afsclient.AFSReadOnlyProject;
import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.api.project.codegen.ProjectParser;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.netobjects.AFSProjectPublishNotification;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * Object to handle loading a new copy of a read-only project and all related
 * dependencies.
 */
public class AFSReadOnlyProjectLoader {
	private AFSProjectManager m_projectManager; // the project's project manager
	private int               m_rootProjectID;  // the root project's projectID
	private int               m_projectInstance;// the root project's instance ID
	private String            m_workspaceIDString;
	private AFSReadOnlyProject m_rootROProject; // the root read only project
	private long               m_scheduleTimestamp; // for the scheduled project

	/**
	 * This method gets the root ReadOnly project
	 * @return The root {@link AFSReadOnlyProject} being loaded
	 */
	public AFSProject getRootProject() {
		return m_rootROProject;
	}

	/**
	 * This method gets the root parser
	 * @return The root {@link AFSProjectParser}
	 */
	public AFSProjectParser getRootParser() {
		return m_rootROProject.getProjectParser();
	}

	/**
	 * Constructor
	 * @param projectManager
	 * @param rootProjectID
	 * @param workspaceIDString
	 * @param projectInstance
	 */
	public AFSReadOnlyProjectLoader(AFSProjectManager projectManager,
                                    int               rootProjectID,
                                    String            workspaceIDString,
                                    int               projectInstance ) {
		this( projectManager,
			  rootProjectID,
			  workspaceIDString,
			  projectInstance,
			  0 );
	}
	
	/**
	 * Constructor with timestamp parameter
	 * @param projectManager
	 * @param rootProjectID
	 * @param workspaceIDString
	 * @param projectInstance
	 * @param scheduleTimestamp
	 */
	public AFSReadOnlyProjectLoader(AFSProjectManager projectManager,
                                    int               rootProjectID,
                                    String            workspaceIDString,
                                    int               projectInstance,
                                    long              scheduleTimestamp) {
		// set the instance variables from parameters
		m_projectManager    = projectManager;
		m_rootProjectID     = rootProjectID;
		m_projectInstance   = projectInstance;
		m_workspaceIDString = workspaceIDString;
		m_rootROProject     = null;	   // set when a load method is called
		m_scheduleTimestamp = scheduleTimestamp;
	}
	
	/**
	 * Entry point to perform loading of the definition and any
	 * dependencies associated with the root project ID.
	 * 
	 * @return  True if dependencies were loaded, False on no changes
	 * @throws AFSException 
	 */
	public boolean loadProjectAndDependencies() throws AFSException {
		// set up some logging information
		long startTime = System.currentTimeMillis();

		// wrap in a try/finally block so we can get profiling information no matter what
		try {
			// load this project and recurse all the dependencies
			return loadProjectsRecurse(m_rootProjectID);
		} 
		finally {
			// determine how long the load took
			if (m_rootROProject != null) {
				Log.trace( this.getClass(),
						    "AFS",
				    		"Project " + m_rootROProject.getRootDirectory().getFileHandle() + 
				    				" was loaded in " + (System.currentTimeMillis() - startTime) + " msec." );
			}
		}
	}
	/**
	 * Entry point to perform loading of the definition and any
	 * dependencies associated with the root project ID.
	 * 
     * @param scheduledTimestamp - rootProject latest schedule time
	 * @return  True if dependencies were loaded, False on no changes
	 * @throws AFSException 
	 */
	public boolean loadProjectAndDependenciesWithTimestamp(long scheduledTimestamp)
			throws AFSException {
		// set up some logging information
		long startTime = System.currentTimeMillis();
		// wrap in a try/finally block so we can get profiling information no matter what
		try {
			// load this project and recurse all the dependencies
			return loadProjectsRecurseWithTimestamp(m_rootProjectID, scheduledTimestamp);
		} 
		finally {
			// determine how long the load took
			if (m_rootROProject != null) {
				Log.trace( this.getClass(),
						    "AFS",
				    		"Project " + m_rootROProject.getRootDirectory().getFileHandle() + 
				    				" was loaded in " + (System.currentTimeMillis() - startTime) + " msec." );
			}
		}
	}
	
	/**
	 * This method finds a project and recurses to load all of its dependencies
	 * @param projectID  The project ID to find
	 * @return  True - Dependencies were loaded
	 *          False- No changes on disk
	 * @throws AFSException 
	 */
	protected boolean loadProjectsRecurse(int projectID) throws AFSException {
		// init the return variable
		ProjectParser projectParser    = null;
		boolean       loadedAnyProject = false;

		// find the project specified
		AFSReadOnlyProject readOnlyProject = findOneROProject(projectID);

		// if m_rootROProject is currently null, set it to this project
		if (m_rootROProject == null) {
			m_rootROProject = readOnlyProject;
		} // if (m_rootROProject == null)

		// continue iff we were able to find the project
		if (readOnlyProject != null) {
			// ensure the project is loaded
			if (loadOneROProject(readOnlyProject)) {
				loadedAnyProject = true;
			}

			// get the project parser for the read only project
			projectParser = readOnlyProject.getProjectParser().getParsedProject();

			// perform further operations iff the project parser is not null
			if (projectParser != null) {
				// iterate through the dependencies calling this method to 
				// load them
				for (int subProjectID : projectParser.getDependentProjectIDs()) {
					if (loadProjectsRecurse(subProjectID)) {
						loadedAnyProject = true;
					}
				} // for (int subProjectID : projectParser.getDependentProjectIDs())
			} // if (projectParser != null)
		} // if (readOnlyProject != null)
		return loadedAnyProject;
	}
	/**
	 * This method finds a project and recurses to load all of its dependencies
	 * @param projectID  The project ID to find
	 * @param scheduledTimestamp rootProject latest schedule timestamp
	 * @return  True - Dependencies were loaded
	 *          False- No changes on disk
	 */
	protected boolean loadProjectsRecurseWithTimestamp(int projectID,
			long scheduledTimestamp) throws AFSException {
		// init the return variable
		ProjectParser projectParser = null;
		boolean loadedAnyProject = false;

		// find the project specified
		AFSReadOnlyProject readOnlyProject = findOneROProject(projectID);

		// if m_rootROProject is currently null, set it to this project
		if (m_rootROProject == null) {
			m_rootROProject = readOnlyProject;
		} // if (m_rootROProject == null)

		// continue iff we were able to find the project
		if (readOnlyProject != null) {
			// ensure the project is loaded
			if (loadOneROProjectWithTimestamp(readOnlyProject, scheduledTimestamp)) {
				loadedAnyProject = true;
			}

			// get the project parser for the read only project
			projectParser = readOnlyProject.getProjectParser()
					.getParsedProject();

			// perform further operations iff the project parser is not null
			if (projectParser != null) {
				// iterate through the dependencies calling this method to
				// load them
				for (int subProjectID : projectParser.getDependentProjectIDs()) {
					if (loadProjectsRecurse(subProjectID)) {
						loadedAnyProject = true;
					}
				} // for (int subProjectID : projectParser.getDependentProjectIDs())
			} // if (projectParser != null)
		} // if (readOnlyProject != null)
		return loadedAnyProject;
	}
	/**
	 * This method finds a project and recurses to load all of its dependencies from local filesystem.
	 * @param projectID and projectName of the root project
     * @return  True - Dependencies were loaded
     *          False- No changes on disk
	 * @throws AFSException 
	 * @throws ParserException 
	 * @throws IOException 
     */
	public boolean loadProjectsRecurseFromFileSystem(int projectID, String projectName) throws AFSException, IOException, ParserException {
	    // init the return variable
	    ProjectParser   projectParser  = null;
	    boolean         loadedAnyProject = false;

	
	    // find the project specified
	    AFSReadOnlyProject readOnlyProject = findOneROProjectFromFileSystem(projectID, projectName);

	    // if m_rootROProject is currently null, set it to this project
	    if (m_rootROProject == null) {
	    	m_rootROProject = readOnlyProject;
	    } // if (m_rootROProject == null)

	    // continue iff we were able to find the project
	    if (readOnlyProject != null) {
	      // ensure the project is loaded
	      readOnlyProject.startProjectLoadFromFileSys();
	      loadedAnyProject = true;
	      
	      // get the project parser for the read only project
	      projectParser = readOnlyProject.getProjectParser().getParsedProject();

	      // perform further operations iff the project parser is not null
	      if (projectParser != null) {
	    	  // Get the dependant project list
	          Collection<Integer>  dependentProjectList = projectParser.getDependentProjectIDs();	  
			  
	    	  //Get the folder of the workspace
	    	  File file = NameUtils.getWorkspaceFolder(null, m_workspaceIDString);
	    	  
	    	  //Get all sub directories of the workspace directory
	    	  String[] directories = file.list(new FilenameFilter() {
	    		  @Override
	    		  public boolean accept(File current, String name) {
	    		    return new File(current, name).isDirectory();
	    		  }
	    		});
	    	  
	    	  //Loop through each directory in the workspace folder and match with the dependant project list
	    	  for(int i=0;i<directories.length;i++){
	    		  if(!(directories[i].equalsIgnoreCase(projectName))){
	    		      ProjectParser projectParserNew = new ProjectParser();
	    		      String path = new File(new File(file, directories[i]), "project.xml").getPath();
	    		      String data = new File(path).isFile() ? FileUtils.readFileToString(new File(path)) : null;
		    	      if (data != null) {
		    	    	 // Call the parser to read the data from the project.xml under the directory of the sub-directory in the workspace.
		    		     projectParserNew.parse( data ); 
		    			
		    			 //If the projectID present in the sub-directory matches with the dependent projects then continue to recurse to load further dependencies
		    			 if(dependentProjectList.contains(projectParserNew.getProjectID()) == true && m_rootROProject.getProjectID() != projectParserNew.getProjectID()){
		    					if (loadProjectsRecurseFromFileSystem(projectParserNew.getProjectID(), directories[i])) {
		    						loadedAnyProject = true;
		    					}
		    			 }
		    	      }		    			
	    		  }
	    	  }    	  

	      } // if (projectParser != null)
	    } // if (readOnlyProject != null)
	    return loadedAnyProject;
	  }

	/**
	 * This method attempts to find the one read only project by project ID. Even if the project cannot be loaded
	 * this method will return an AFSReadOnlyProject object to work with.
	 * @param projectID  The project ID (one read only) to find
	 * @return  The AFSReadOnlyProject found
	 * @throws AFSException If the project cannot be found on the server
	 */
	public AFSReadOnlyProject findOneROProject(int projectID)
			throws AFSException {
		// initialize return variable
		AFSReadOnlyProject rootROProject = null;

		// get the latest published project
		AFSProjectPublishNotification latestNotification = m_projectManager
				.getLatestPublishNotify(projectID);

		// continue iff we were able to get a notification
		if (latestNotification != null) 
		{
			File projectFolder = new File(NameUtils.getWorkspaceFolder( null, m_workspaceIDString),
					 NameUtils.toPackageName(latestNotification.getProjectName()));
			String projectPath = projectFolder.getAbsolutePath();
			
      // initialize the project handle
      rootROProject = m_projectManager.initReadOnlyProject(projectID,
                                                           m_projectInstance,
                                                           latestNotification.getProjectName(),
                                                           projectPath);
      
    } 
	  else 
	  {
      throw new AFSException(
			  "Unable to find published version of dependent project ID = " + projectID);
    }

    // return the read only project
    return rootROProject;
  }
  /**
   * This method attempts to find the one read only project by project name from local filesystem. Even if the project cannot be loaded
   * this method will return an AFSReadOnlyProject object to work with.
   * @param projectID,projectName  The project ID (one read only) and project name to find
   * @return  The AFSReadOnlyProject found
   * @throws AFSException If the project cannot be initialized
   */
  public AFSReadOnlyProject findOneROProjectFromFileSystem(int projectID, String projectName)
		throws AFSException 
  {
		// initialize return variable
		AFSReadOnlyProject rootROProject = null;
		
		File projectFolder = new File(NameUtils.getWorkspaceFolder( null, m_workspaceIDString),
												 NameUtils.toPackageName(projectName));
		String projectPath = projectFolder.getAbsolutePath();
			
		// initialize the project handle
		rootROProject = m_projectManager.initReadOnlyProject(projectID,
													   m_projectInstance,
													   projectName,
													   projectPath);

		// return the read only project
		return rootROProject;
  }

  /**
	 * Loads the one project specified. This method checks if the project needs 
   * to be loaded if so it will launch a load request. If no load is needed it 
   * will return false. If a load is needed it will return true.
   * 
   * @param readOnlyProject the project we are loading.
	 * @return True if we loaded a project definition
   * @throws AFSException 
	 */
	public boolean loadOneROProject(AFSReadOnlyProject readOnlyProject) throws AFSException 
	{
		// init the return variable
		boolean loadedProject = false;
		
		// get a publish notification for this project
		AFSProjectPublishNotification latestNotification = m_projectManager
				.getLatestPublishNotify(readOnlyProject.getProjectID());
		
		// if this is non-null call the load specified
		if (latestNotification != null) {
			// check to see if we need to load the project definition
			long lastPublishTS = latestNotification.getPublishTimestamp();
			long loadedTS = readOnlyProject.getTimestamp();

			// if a load is required ask the project instance to start the load
			// and wait for the async load to complete
			if ((loadedTS != lastPublishTS)    ||
					(readOnlyProject.isProjectLoaded() == false)) 
			{
				// only start a load if there is not one already running
				if (!readOnlyProject.isProjectBeingLoaded()) {
					readOnlyProject
							.startProjectLoad(AFSNotificationTypes.NotificationReason.PROJECT_PUBLISH_UPDATE);
				}

				// wait for this load to complete
				readOnlyProject.waitForProjectLoad();

				// set state to loaded
				loadedProject = true;
			}
		} else {
			throw new AFSException(
					"Unable to find published version of dependent project = " + readOnlyProject.getProjectName());
		}

		return loadedProject;
	}
	
    /**
     * Loads the one project specified. This method checks if the project needs
     * to be loaded if so it will launch a load request. If no load is needed it
     * will return false. If a load is needed it will return true.
     * @param scheduleTimestamp - rootProject latest schedule time
     * 
     * @param readOnlyProject
     *            the project we are loading.
     * @return True if we loaded a project definition
     * @throws AFSException 
     */
	public boolean loadOneROProjectWithTimestamp(AFSReadOnlyProject readOnlyProject,
			long scheduleTimestamp) throws AFSException {
		// init the return variable
		boolean loadedProject = false;

		// get a publish notification for this project
		AFSProjectPublishNotification latestNotification = m_projectManager
				.getLatestPublishNotify(readOnlyProject.getProjectID());

		// if this is non-null call the load specified
		if (latestNotification != null) {
			// check to see if we need to load the project definition
			long loadedTS = readOnlyProject.getTimestamp();

			// if a load is required ask the project instance to start the load
			// and wait for the async load to complete
			if ((loadedTS != scheduleTimestamp)
					|| (readOnlyProject.isProjectLoaded() == false)) {
				// only start a load if there is not one already running
				if (!readOnlyProject.isProjectBeingLoaded()) {
					readOnlyProject.startProjectLoad(scheduleTimestamp,
							AFSNotificationTypes.NotificationReason.PROJECT_SCHEDULE_UPDATE);
				}

				// wait for this load to complete
				readOnlyProject.waitForProjectLoad();

				// set state to loaded
				loadedProject = true;
			}
		} else {
			throw new AFSException(
					"Unable to find published version of dependent project = "
							+ readOnlyProject.getProjectName());
		}

		return loadedProject;
	}
}
