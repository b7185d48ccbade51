package com.internal_mc.sampleproject;

/**
 * The project: its settings are read from its project.xml.
 */
public class Project extends com.mc.api.project.ProjectInterpreter {

	public static final Project instance = new Project();
}
