package com.mc.api.project;

import com.mc.api.common.IObjectInterpreterBase;
import com.mc.api.project.cleanup.CleanupTestCase;
import com.mc.api.project.codegen.ProjectParser;
import com.mc.api.script.ScriptParameter;
import com.mc.common.ParserException;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A project defined by its project.xml. The generated <code>Project</code> class of a project extends
 * this class; its project.xml is found in the project folder that holds the class's
 * <code>bin/classes</code> folder, else as a resource at the root of the class path.
 */
public abstract class ProjectInterpreter extends Project implements IObjectInterpreterBase
{
	// no initializers: Project's constructor already reads the project through getName()
	private volatile ProjectParser parser;
	private Map<String, String> values;

	protected ProjectInterpreter()
	{
		super();
	}

	/**
	 * Reads the project.xml again.
	 */
	@Override
	public void initialize()
	{
		parser = parse();
	}

	private synchronized ProjectParser getParser()
	{
		if (parser == null)
			parser = parse();
		return parser;
	}

	private ProjectParser parse()
	{
		try
		{
			File projectFile = findProjectFile();
			if (projectFile != null && projectFile.isFile())
			{
				ProjectParser projectParser = new ProjectParser(projectFile);
				projectParser.parse();
				return projectParser;
			}
			InputStream resource = getClass().getResourceAsStream("/" + projectXMLFile);
			if (resource == null)
				throw new IllegalStateException("No " + projectXMLFile + " found for " + getClass().getName());
			ProjectParser projectParser = new ProjectParser();
			projectParser.parse(resource);
			return projectParser;
		}
		catch (ParserException e)
		{
			throw new IllegalStateException("Unable to read " + projectXMLFile + " of " + getClass().getName(), e);
		}
	}

	/**
	 * @return project.xml in the project folder two levels above the class path entry of this class
	 *         (<code>&lt;project&gt;/bin/classes</code>), or null if the class was not loaded from a folder
	 */
	private File findProjectFile()
	{
		CodeSource source = getClass().getProtectionDomain().getCodeSource();
		if (source == null || source.getLocation() == null || !"file".equals(source.getLocation().getProtocol()))
			return null;
		try
		{
			File classes = new File(source.getLocation().toURI());
			File projectFolder = classes.isDirectory() && classes.getParentFile() != null ? classes.getParentFile().getParentFile() : null;
			return projectFolder != null ? new File(projectFolder, projectXMLFile) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public String getName()
	{
		return getParser().getName();
	}

	@Override
	public int getID()
	{
		return getParser().getProjectID();
	}

	@Override
	public String getContentPath()
	{
		return getParser().getContentPath();
	}

	@Override
	public Collection<Project> getDependencies()
	{
		Collection<Project> dependencies = new ArrayList<Project>();
		for (Integer projectID : getParser().getDependentProjectIDs())
		{
			Project dependency = Project.get(projectID);
			if (dependency != null)
				dependencies.add(dependency);
		}
		return dependencies;
	}

	@Override
	public Collection<Integer> getDevices()
	{
		return getParser().getDeviceMCDs();
	}

	/**
	 * @return the implementations the project assigns to the device (through its device group); the
	 *         project holds one set of implementations per device, whatever the attribute
	 */
	@Override
	public Collection<String> getDeviceImplementations(int deviceMCD, String attributeKey)
	{
		Collection<String> implementations = new ArrayList<String>();
		String deviceGUID = getParser().getDeviceGUIDs().get(deviceMCD);
		if (deviceGUID != null)
		{
			Collection<String> names = getParser().getDeviceImplementations().get(deviceGUID);
			if (names != null)
				implementations.addAll(names);
		}
		return implementations;
	}

	@Override
	public Collection<String> getDeviceAttributeKeys()
	{
		return getParser().getDeviceAttributes().keySet();
	}

	@Override
	public Collection<ErrorCode> getErrorCodes()
	{
		return getParser().getErrorCodes();
	}

	@Override
	public Collection<TransactionErrorCode> getTransactionErrorCodes()
	{
		return getParser().getTransactionErrorCodes();
	}

	@Override
	public ProjectAlertSuppressionSupport getProjectAlertSuppressionSupport()
	{
		return getParser().getProjectAlertSupport();
	}

	@Override
	public Collection<ErrorCategory> getErrorCategories()
	{
		return getParser().getErrorCategories();
	}

	/**
	 * @return the project variables: their default values, replaced by the values set
	 */
	@Override
	public synchronized Map<String, String> getVariables()
	{
		if (values == null)
		{
			values = new HashMap<String, String>();
			for (ScriptParameter<?> variable : getParser().getProjectVariables())
				values.put(variable.getName(), variable.getValueAsString());
		}
		return new HashMap<String, String>(values);
	}

	@Override
	public synchronized String getValue(String key)
	{
		return getVariables().get(key);
	}

	@Override
	public synchronized void setValue(String key, String value)
	{
		getVariables();
		values.put(key, value);
	}

	@Override
	public List<CleanupTestCase> getCleanupTestCase()
	{
		return getParser().getCleanupTestCases();
	}
}
