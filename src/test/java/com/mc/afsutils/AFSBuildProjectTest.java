/*
 * Compiles a loaded read-write project through AFSBuildProject, first unchanged and then with a
 * source file that cannot compile, and checks the single reported error. writeApiJar must run
 * first: it writes an empty jar whose manifest Class-Path lists each entry of the test's class
 * path, so the build finds the API classes in the jars folder. The finally block restores the
 * basedir system property, which is cleared for the build, and shuts the manager down.
 */
package com.mc.afsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;

import com.mc.afsclient.AFSDirectory.AFS_DIRECTORY_TYPE;
import com.mc.afsclient.AFSProjectManager;
import com.mc.afsclient.AFSReadWriteProject;
import com.mc.afsclient.callback.AFSNotificationTypes.NotificationReason;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.project.compile.CompilationOutput;
import com.mc.api.util.NameUtils;
import com.mc.api.versioncontrol.callback.DefaultProjectLoadListener;
import com.mc.common.Config;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;
import com.mc.stubs.StandInRule;

public class AFSBuildProjectTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/** Stands for the API jars in the install folder: a jar whose manifest names this test's class path */
	private void writeApiJar() throws Exception {
		File jars = new File(standIn.getHome(), Config.getJarsFolder());
		jars.mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		StringBuilder classPath = new StringBuilder();
		// Each class path entry becomes a file URI followed by a space, the separator that the
		// Class-Path attribute uses; the trailing space is trimmed below.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			classPath.append(new File(entry).toURI()).append(' ');
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		// The jar holds only its manifest, which closing the stream writes out.
		new JarOutputStream(new FileOutputStream(new File(jars, "api.jar")), manifest).close();
	}

	@Test
	public void fileWithACompileErrorGivesTheErrorsFileLineAndMessage() throws Exception {
		writeApiJar();
		DataAccess dataAccess = standIn.login().getDataAccess();
		Project sample = dataAccess.getTrackingObjects(Project.class)[0];
		AFSProjectManager manager = new AFSProjectManager(dataAccess.getDataNetwork(), dataAccess.getMuser().getLastName(),
				NameUtils.getWorkspaceFolder(dataAccess).getAbsolutePath());
		// the test runner's basedir would stand for the folder of the project's build file
		String basedir = System.clearProperty("basedir");
		try {
			AFSReadWriteProject project = manager.initReadWriteProject(sample.getID(), dataAccess.getMuser().getID(), sample.getName());
			project.startProjectLoad(NotificationReason.PROJECT_INITIAL_LOAD);
			assertTrue(project.waitForProjectLoad());
			DefaultProjectLoadListener built = new DefaultProjectLoadListener(sample);
			// The unchanged project must compile with no outputs and the listener must report
			// success, so any later error comes from Broken.java.
			assertEquals(0, AFSBuildProject.compileProject(project, null, built).size());
			assertTrue(built.getSuccess());

			// The source assigns a string to an int field on its fourth line, which is the line
			// number asserted below.
			project.findDirectory(AFS_DIRECTORY_TYPE.PROJECT_DIRCTORY).createNewFile("Broken.java", "Does not build",
					"package com.internal_mc.sampleproject;\n\npublic class Broken {\n\tint count = \"none\";\n}\n"
							.getBytes(StandardCharsets.UTF_8));

			DefaultProjectLoadListener failed = new DefaultProjectLoadListener(sample);
			Collection<CompilationOutput> errors = AFSBuildProject.compileProject(project, null, failed);

			assertEquals(errors.toString(), 1, errors.size());
			CompilationOutput error = errors.iterator().next();
			// The reported path is relative to the project: src followed by the package folders.
			assertEquals("src/com/internal_mc/sampleproject/Broken.java", error.getStep().getScriptPath());
			assertEquals(4, error.getStep().getPosition().getLineNumber());
			assertEquals(ValidationCode.JAVA_COMPILE_ERROR, error.getCause().getCode());
			assertTrue(error.getCause().getDetails(), error.getCause().getDetails().startsWith("error: incompatible types"));
			assertFalse(failed.getSuccess());
		} finally {
			if (basedir != null)
				System.setProperty("basedir", basedir);
			manager.shutdown();
		}
	}
}
