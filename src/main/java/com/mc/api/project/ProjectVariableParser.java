package com.mc.api.project;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of project variables in a script's variables: <code>project.&lt;project ID&gt;.&lt;name&gt;</code>.
 */
public class ProjectVariableParser
{
	private static final String PREFIX = "project.";
	private static final Pattern PROJECT_VARIABLE = Pattern.compile("project\\.(\\d+)\\.(.+)");

	/**
	 * @return the script variable name of the project's variable; the name itself for no project
	 */
	public static String createVariableName(Project project, String variableName)
	{
		return project == null ? variableName : PREFIX + project.getID() + "." + variableName;
	}

	public static boolean isProjectVariable(String name)
	{
		return name != null && PROJECT_VARIABLE.matcher(name).matches();
	}

	/**
	 * @return the ID of the project of a project variable name, 0 if it is none
	 */
	public static int parseProjectID(String name)
	{
		Matcher matcher = match(name);
		return matcher != null ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/**
	 * @return the variable's name within its project; the name itself if it is no project variable
	 */
	public static String parseVariableName(String name)
	{
		Matcher matcher = match(name);
		return matcher != null ? matcher.group(2) : name;
	}

	private static Matcher match(String name)
	{
		if (name == null)
			return null;
		Matcher matcher = PROJECT_VARIABLE.matcher(name);
		return matcher.matches() ? matcher : null;
	}
}
