package com.mc.afsutils;

import com.mc.afsclient.AFSProject;
import com.mc.afsclient.AFSProjectManager;
import com.mc.api.common.GlobalContext;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectClassLoader;
import com.mc.api.project.ProjectClassLoaderUtils;
import com.mc.api.project.codegen.ProjectParser;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the class loader for a project and its dependencies, then initialises the project's API
 * instance.
 */
public class AFSProjectInitialize {

	public static void initializeProject( AFSProject parentProject )
		throws Exception 
	{
		ProjectParser projectParser = parentProject.getProjectParser().getParsedProject();
		// The class loader is stored under the project name before initProject and Project.get
		// run.
		GlobalContext context = GlobalContext.getGlobalContext();

		// Create and store ClassLoader
		createNewClassLoader( context, parentProject );
		
		// Initialize project
		context.initProject(parentProject.getProjectName());
		
		// Get instance of project
		Project apiProject = Project.get( NameUtils.toPackagePath( projectParser.getContentPath() ) );
		// A missing instance is only logged. The stored class loader and initProject state remain
		// in place.
		if( apiProject != null )
		{
			// Initialize the project instance
			apiProject.initialize();
		}
		else
		{
			Log.error( "Unable to load instance for project " + parentProject.getProjectName() );
		}
	}
	
    /**
     * Create a new class loader configured with class path for current project.
     * The class path holds the bin folder and libraries of the current project,
     * followed by those of all dependent projects.
     * @param context
     * @param parentProject
     * @throws Exception 
     */
    public static void createNewClassLoader( GlobalContext     context, 
    		                                 AFSProject parentProject ) throws Exception 
    {
    	// get the parsed project definition
    	ProjectParser projectParser = parentProject.getProjectParser().getParsedProject();
    	
        // Build the complete class path - start by adding root project
        List<URL> classpath = retrieveClasspath( parentProject );

        // create new classloader
        ProjectClassLoader newClassLoader = new ProjectClassLoader(
                classpath.toArray( new URL[0] ),
                ProjectClassLoader.class.getClassLoader(), parentProject.getProjectName(), projectParser );

        // save
        context.storeClassLoader( parentProject.getProjectName(), newClassLoader );
    }
    
    /**
     * Recurse and build the classpath
     * @param parentProject
     * @return  URL list for the ClassLoader
     */
    private static List<URL> retrieveClasspath( AFSProject parentProject ) throws Exception 
	{
    	// Class path order is this project's bin folder, then its libs, then each dependency's
    	// full class path. Dependencies are added depth-first, in the order getDependentProjectIDs
    	// returns them. A project reached through two dependency paths is added twice.
    	ProjectParser projectParser = parentProject.getProjectParser().getParsedProject();
		File projectFolder = parentProject.getRootDirectory().getFileHandle();
		
		// create new list to return
    	List<URL> classpath = new ArrayList<URL>();
    	
        // Start with our bin folder as the first item
        classpath.add( ProjectClassLoaderUtils.retrieveBinFolder( projectFolder ) );

        // add all jars in the libs folder
        classpath.addAll( ProjectClassLoaderUtils.retrieveLibs( projectFolder ) );

        // now iterate through any related projects and add their classpath
        for( Integer subProjectID : projectParser.getDependentProjectIDs() )
        {
        	// Look for project ID
        	AFSProjectManager projectManager = parentProject.getProjectManager();
        	AFSProject subProject = projectManager.findProject( subProjectID, parentProject.getProjectInstance() );
        	// Dependencies the project manager cannot find are skipped without logging.
        	if( subProject != null )
        	{
        		// add to classpath
        		classpath.addAll( retrieveClasspath( subProject ) );
        	}
        }
        
        return classpath;
    }
}
