package com.mc.api.project;

import com.mc.api.common.GlobalContext;
import com.mc.api.common.IObjectBase;
import com.mc.api.common.JavaBackedObjectBase;
import com.mc.api.project.cleanup.CleanupTestCase;
import com.mc.api.project.codegen.ProjectParser;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.util.CustomerPackageUtils;
import com.mc.obmodel.CustomerPackageInstance;
import com.mc.obmodel.DataAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A project defines a set of resources used for MCD routines and test cases.
 */
public abstract class Project extends JavaBackedObjectBase 
{
	/** The name of the abstract project class */
	public static final String projectClassName = "Project";
	/** The file name of the root project XML file */
	public static final String projectXMLFile = "project.xml";
	/** The length of the prefix of the share code in the compressed file name */
	public static final int SHARE_CODE_PREFIX_LENGTH = 5;
	/** The length of the share code in the compressed file name */
	public static final int SHARE_CODE_LENGTH = 10;
	/** The name of the folder where user library JAR files reside. */
	public static final String USER_LIB_FOLDER = File.separator + "lib" + File.separator + "user";
	/** The name of the folder where dependent library JAR files reside. */
	public static final String DA_LIB_FOLDER = File.separator + "lib" + File.separator + "da";
	/** The name of the folder where content computed by the project will be located. */
	public static final String OUTPUT_FOLDER = File.separator + "bin";
	/** The name of the folder where class files computed by the project will be located. */
	public static final String OUTPUT_CLASSES_FOLDER = OUTPUT_FOLDER + File.separator + "classes";

	/**
	 * Locates the project for the specified class. The project is identified by
	 * the first three packages of the class's package name.
	 */
	public static Project get(Class <? extends IObjectBase> clazz)
	{
		if (clazz == null)
		{
			throw new IllegalArgumentException("Class is null");
		}
		
		//This class does not live in a project package tree, so it has no project.
		if (clazz.getName().equals("com.mc.device.access.qtp_recordplayback.ui.common.playback.QTPTestCaseInterpreter"))
		{
			return null;
		}
		
		return get(clazz.getPackage().getName());
	}	

	public static Project get(String resourcePath) 
	{
		if (resourcePath == null)
		{
			throw new IllegalArgumentException("Path is null"); 
		}
		
		// The first three segments name the root project class, e.g. "a.b.c.d.e" resolves to
		// "a.b.c.Project". Fewer than three segments throws IllegalArgumentException.
		String subPackages[] = resourcePath.split("\\.");
		StringBuffer projectClassPath = new StringBuffer();
		if (subPackages != null && subPackages.length >= 3)
		{
			//build package path of the root project from the first three packages.
			for (int i = 0; i < 3; i++)
			{
				projectClassPath.append(subPackages[i]);
				projectClassPath.append(".");
			}

			projectClassPath.append(projectClassName);		
		}
		else
		{
			throw new IllegalArgumentException("Could not find root project package for path " + resourcePath);
		}

		return ProjectManager.factory().factory(projectClassPath.toString());
	}
	
	public static Project get(int projectID)
	{
		// Projects already loaded are searched by ID first, one by one.
		for (Project project : ProjectManager.factory().getAll()) 
		{
			if (project.getID() == projectID)
			{
				return project;
			}
		}
		
		//If we get here, we don't already have an instance of the project, create one.
		DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
		com.mc.obmodel.Project project = 
			dataAccess.findObject(com.mc.obmodel.Project.class, projectID);	
		if (project != null)
		{
			try
			{
				// Otherwise the project is found through its database record. Its name locates the
				// folder, and the parsed content path becomes a package path that get(String)
				// resolves. That path therefore needs at least three segments.
				File projectFolder = ProjectClassLoaderUtils.getProjectFolder(dataAccess, project.getName());
				ProjectParser parser = ProjectClassLoaderUtils.getParsedProject(projectFolder);	
				String contentPath = parser.getContentPath();
				String packagePath = NameUtils.toPackagePath(contentPath);
				return get(packagePath);
			}
			catch (FileNotFoundException e)
			{
				// A missing folder or a parse failure is logged and gives null, the same result as
				// an unknown ID.
				Log.error(e);
				return null;
			}
			catch (ParserException e)
			{
				Log.error(e);
				return null;
			}
			
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Protected access constructor.
	 */
	protected Project()
	{
		// getName() runs before the subclass constructor body, so subclass fields set there are
		// not yet assigned when it is called.
		String name = getName();
		// Only one instance may be tracked per name. Constructing a second instance of a project
		// throws IllegalStateException.
		if (!ProjectManager.factory().track(name, this))
		{
			throw new IllegalStateException("An instance of " + name + " (" + this + ") already exists"); 
		}
	}
		
	/**
	 * Get the package instance ID associated with this project and the device.
	 * @param deviceMCD identifier of the device whose package instance ID is being retrieved.
	 * @return int the package instance ID associated with by the project and the specified device.
	 */
	public int getPackageInstanceID(int deviceMCD)
	{
		DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();
		int customerPackageID = CustomerPackageUtils.findCustomerPackageID(dataAccess, deviceMCD);
		CustomerPackageInstance customerPackage = dataAccess.findObject(CustomerPackageInstance.class, 
				customerPackageID);
		
		// Returns 0 when no package instance record exists for the device's customer package.
		return (customerPackage != null) ? customerPackage.getPackageInstanceID() : 0;
	}
	
	/**
	 * Initializes this project.
	 */
	public void initializeOnly()
	{
		initialize();
	}

	/**
	 * Initializes this project.
	 */
	public abstract void initialize();
	
	/**
	 * Get the name of this project.
	 */
	public abstract String getName();
	
	public abstract int getID();
	
	/**
	 * Get the content path for this project. This is the base directory 
	 * relative to the project where any content for this project is located.
	 */
	public abstract String getContentPath();
	
	/**
	 * Get the dependencies for this project.
	 * @return a non-null collection of dependent projects, possible empty if no dependencies.
	 */
	public abstract Collection<Project> getDependencies();
	
	/**
	 * Get the devices associated with this project.
	 * @return a non-null non-empty Collection of devices that use/test this particular implementation.
	 */
	public abstract Collection<Integer> getDevices();

	/**
	 * Get the implementations associated with a device attribute key.
	 * @param deviceMCD the MCD number for the device that is queried.
	 * @param attributeKey the name of this attribute.
	 * @return a non-null Collection, empty if no devices could be found.
	 */
	public abstract Collection<String> getDeviceImplementations(int deviceMCD, String attributeKey);
	
	/**
	 * Get the device attributes since these may be dynamically created (for each implementation of an attribute)
	 */
	public abstract Collection<String> getDeviceAttributeKeys();
	
	/**
	 * Returns a collection of the error codes defined in this project.
	 */
	public abstract Collection<ErrorCode> getErrorCodes();
	
	/**
	 * Returns a collection of TransactionErrorCode objects available in this project.
	 */
	public abstract Collection<TransactionErrorCode> getTransactionErrorCodes();
	
	/**
	 * Returns a ProjectAlertSuppressionSupport object
	 */
	public abstract ProjectAlertSuppressionSupport getProjectAlertSuppressionSupport();
	
	/**
	 * Returns a collection of the error categories defined in this project.
	 */
	public abstract Collection<ErrorCategory> getErrorCategories();
	
	/**
	 * Provides access to the global variable management system for this project.
	 */	
	public abstract Map<String, String> getVariables();
	
	
	/**
	 * Provides the value of the searched key
	 */	
	public abstract String getValue(String key);	
	
	/**
	 * Sets a key - value pair in to the local variables
	 */
	public abstract void setValue(String key, String value);
	
	/**
	 * Returns the cleanup test cases of this project.
	 */
	public abstract List<CleanupTestCase> getCleanupTestCase();

}
