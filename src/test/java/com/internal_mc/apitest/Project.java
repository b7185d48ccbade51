package com.internal_mc.apitest;

/**
 * The project of the scripts the API tests run: its settings are read from project.xml.
 */
public class Project extends com.mc.api.project.ProjectInterpreter {

	/**
	 * The single instance the scripts share.
	 */
	public static final Project instance = new Project();
}
