package com.mc.api.common;

import com.mc.api.project.Project;

/**
 * Base class for the Java objects that take part in scripting (scripts, states).
 */
public abstract class ScriptingObjectBase extends JavaBackedObjectBase implements IScriptingObjectBase {

	/**
	 * The default behaviour looks up this class in {@link Project} and returns the enclosing project,
	 * if any.
	 */
	protected Project findProject() {
		return Project.get(getClass());
	}
}
