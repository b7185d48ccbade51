package com.mc.api.project;

import com.mc.api.common.JavaObjectManagerBase;
import com.mc.api.project.exception.NoSuchProjectException;

/**
 * Keeps the project instances of the global context, by name.
 * 
 * To obtain the one valid instance of this class use the static <code>factory</code> method.
 */
final class ProjectManager extends JavaObjectManagerBase<Project, NoSuchProjectException>
{
	/**
	 * @return the manager of the global context, created if it does not exist yet
	 */
	static synchronized ProjectManager factory()
	{
		ProjectManager manager = instance(ProjectManager.class);
		if (manager != null)
			return manager;
		return new ProjectManager();
	}

	private ProjectManager()
	{
	}

	/**
	 * @param classPath the class name of a project (<code>&lt;project package&gt;.Project</code>)
	 * @return the project instance, loaded with the context class loader if not known yet; null if
	 *         there is no such project
	 */
	@Override
	protected synchronized Project factory(String classPath)
	{
		for (Project project : getAll())
		{
			if (project.getClass().getName().equals(classPath))
				return project;
		}
		try
		{
			return super.factory(classPath);
		}
		catch (ClassCastException e)
		{
			// a class of another kind under this name is no project
			return null;
		}
	}

	@Override
	protected boolean untrack(Project project)
	{
		return super.untrack(project.getName(), project);
	}
}
