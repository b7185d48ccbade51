package com.mc.api.project;

import java.io.InputStream;
import java.net.URL;

import org.junit.rules.ExternalResource;

import com.mc.api.project.codegen.ProjectParser;

/**
 * Loads the scripts of the test project com.internal_mc.apitest (its classes in the test sources, its
 * project.xml a test resource) afresh for a test, the way a project's scripts are run: through a
 * ProjectClassLoader set as the context class loader, where paths such as TestCase.get(path) find
 * them.
 */
public class TestProjectRule extends ExternalResource {

	private ClassLoader previous;
	private ProjectClassLoader loader;

	@Override
	protected void before() throws Throwable {
		ProjectParser parser = new ProjectParser();
		// project.xml is read from the root of the test resources, and its parsed name is what the
		// loader is created with.
		try (InputStream xml = TestProjectRule.class.getResourceAsStream("/" + Project.projectXMLFile)) {
			parser.parse(xml);
		}
		// This is the folder or jar the test classes came from, so the loader serves the test
		// project's compiled scripts.
		URL classes = TestProjectRule.class.getProtectionDomain().getCodeSource().getLocation();
		// The current loader is kept so that after() can put it back, and it is also the parent of
		// the new one.
		previous = Thread.currentThread().getContextClassLoader();
		loader = new ProjectClassLoader(new URL[] { classes }, previous, parser.getName(), parser);
		Thread.currentThread().setContextClassLoader(loader);
	}

	@Override
	protected void after() {
		// The old loader is restored before closing, so the thread never keeps a closed loader as
		// its context.
		Thread.currentThread().setContextClassLoader(previous);
		loader.closeConnections();
	}
}
