/*
 * Generates a whole project with ProjectGenerator, plus a test case with JavaTestCaseGenerator,
 * into a temporary folder. It then checks that project.xml parses back, that the generated
 * build.xml builds and cleans the project through Ant, and that the built test case finds its
 * Project class. The AFSProject is overridden so that loading does nothing and every directory
 * lookup returns the root, which keeps the generators writing under the temporary folder. The
 * built classes are loaded through a context class loader that is set only for the checks and
 * restored afterwards.
 */
package com.mc.api.project.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSProject;
import com.mc.afsclient.callback.AFSNotificationTypes;
import com.mc.api.common.GlobalContext;
import com.mc.api.common.codegen.Generator;
import com.mc.api.project.Project;
import com.mc.api.script.ScriptBase;
import com.mc.api.testcase.codegen.JavaTestCaseGenerator;
import com.mc.common.DataNode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a generator's text as UTF-8, creating any missing parent folders first.
	 */
	private static void write(File file, Generator generator) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), generator.generate().getBytes(StandardCharsets.UTF_8));
	}

	/** Runs a target of the build file the way the project build does */
	private static void ant(File buildFile, File apiJars, String target) {
		// User properties set before parsing take precedence over properties the build file sets;
		// da.libs points the build at the folder holding api.jar.
		org.apache.tools.ant.Project ant = new org.apache.tools.ant.Project();
		ant.setUserProperty("ant.file", buildFile.getAbsolutePath());
		ant.setUserProperty("da.libs", apiJars.getAbsolutePath());
		// the folder of the build file, as in the client: the test runner's system property basedir would win
		ant.setUserProperty("basedir", buildFile.getParent());
		ant.init();
		// Parses the build file into the initialized Ant project, then runs one target; build
		// errors surface as exceptions from executeTarget.
		org.apache.tools.ant.ProjectHelper.getProjectHelper().parse(ant, buildFile);
		ant.executeTarget(target);
	}

	/** A jar that stands for the API jars: its manifest names this test's class path */
	private File apiJars() throws Exception {
		File jars = folder.newFolder("jars");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		StringBuilder classPath = new StringBuilder();
		// A manifest Class-Path holds space-separated URLs, so each class path entry is turned
		// into a file URI; trim then drops the trailing space.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			classPath.append(new File(entry).toURI()).append(' ');
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		// The jar holds only a manifest; the build reaches the real classes through its
		// Class-Path.
		new JarOutputStream(new FileOutputStream(new File(jars, "api.jar")), manifest).close();
		return jars;
	}

	@Test
	public void generatedProjectBuildsAndIsFoundThroughItsClass() throws Exception {
		File base = folder.newFolder("demo");
		// Project ID 11 based in the temporary folder; startProjectLoad does nothing and
		// findDirectory returns the root for any type.
		AFSProject afsProject = new AFSProject(null, 11, 1, "Demo", base.getAbsolutePath()) {
			@Override
			public void startProjectLoad(AFSNotificationTypes.NotificationReason reason) {
			}

			@Override
			public AFSDirectory findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE type) {
				return getRootDirectory();
			}
		};
		// Project ID 11, customer Acme and one device with MCD 5, the values the parser must read
		// back.
		DataNode data = DataNode.fromXML("<root><project><id>11</id><customer_name>Acme</customer_name>"
				+ "<devices><device><mcd>5</mcd></device></devices></project></root>");
		ProjectGenerator generator = new ProjectGenerator(afsProject, "/com/acme/demo", data);
		write(new File(base, ProjectGenerator.PROJECT_XML_FILE_NAME), generator.getProjectXMLGenerator());
		write(new File(base, ProjectGenerator.PROJECT_BUILD_FILE_NAME), generator.getBuildXMLGenerator());
		write(new File(base, "src/com/acme/demo/" + ProjectGenerator.PROJECT_JAVA_FILE_NAME), generator.getProjectJavaGenerator());
		// Only the package path is overridden, so the test case is generated in
		// com.acme.demo.test_cases.
		AFSDirectory testCases = new AFSDirectory() {
			@Override
			public String getPackagePath() {
				return "com.acme.demo.test_cases";
			}
		};
		write(new File(base, "src/com/acme/demo/test_cases/Login.java"),
				new JavaTestCaseGenerator(testCases, "Login", null, false, Collections.<Integer, String>emptyMap(), false));

		ProjectParser parser = new ProjectParser(new File(base, ProjectGenerator.PROJECT_XML_FILE_NAME));
		parser.parse();
		assertEquals(11, parser.getProjectID());
		// The content path "/com/acme/demo" given to the generator comes back without its leading
		// slash.
		assertEquals("com/acme/demo", parser.getContentPath());
		assertEquals("Acme", parser.getCustomerName());
		assertEquals(Collections.singleton(5), parser.getDeviceMCDs());

		File buildFile = new File(base, ProjectGenerator.PROJECT_BUILD_FILE_NAME);
		File apiJars = apiJars();
		ant(buildFile, apiJars, "build");
		File classes = new File(base, "bin/classes");
		assertTrue(new File(classes, "com/acme/demo/Project.class").isFile());

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A URLClassLoader over bin/classes, with the current loader as parent, becomes the
		// context class loader; the previous loader is put back in finally.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, loader));
		// GlobalContext is set up before any script class is loaded and is shut down in finally.
		GlobalContext.initContext(null, null);
		try {
			// a script's project is the Project class of its first three packages, read from its project.xml
			Class<?> testCase = Thread.currentThread().getContextClassLoader().loadClass("com.acme.demo.test_cases.Login");
			// Reads the static field instance of the generated Login class and asks that script
			// for its project.
			Project project = ((ScriptBase) testCase.getField("instance").get(null)).getProject();
			assertEquals("com.acme.demo.Project", project.getClass().getName());
			// Project.get with the test case's package name must return the same instance.
			assertSame(project, Project.get(testCase.getPackage().getName()));
			assertEquals(11, project.getID());
			assertEquals("com/acme/demo", project.getContentPath());
		} finally {
			GlobalContext.getGlobalContext().shutdown();
			Thread.currentThread().setContextClassLoader(loader);
		}

		// clean must remove bin/classes.
		ant(buildFile, apiJars, "clean");
		assertFalse(classes.exists());
	}
}
