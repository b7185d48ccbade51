/*
 * Checks that SyncProjects, run in its own JVM, builds the user's project SampleProject into the
 * workspace only when the API classes are present as a jar in the jars folder. The static sync
 * helper is shared with RunScriptTest, which needs the built classes.
 */
package com.mc.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.spi.ToolProvider;

import org.junit.Rule;
import org.junit.Test;

import com.mc.common.Config;
import com.mc.stubs.StandInRule;

public class SyncProjectsTest {

	/**
	 * This is where a successful build puts the compiled Hello class; whether the file exists
	 * shows whether the build happened.
	 */
	private static final String HELLO_CLASS = "workspaces/demo/sampleproject/bin/classes/com/internal_mc/sampleproject/"
			+ "test_cases/Hello/Hello.class";

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Puts the API's classes, as a jar, in the jars folder of the install folder, and syncs the projects
	 */
	static StandInRule.Run sync(StandInRule standIn) throws Exception {
		File jars = new File(standIn.getHome(), Config.getJarsFolder());
		jars.mkdirs();
		// Packs target/classes into jars/mc.jar with the JDK's jar tool. get() throws if the
		// running JDK has no jar tool.
		ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", new File(jars, "mc.jar").getPath(), "-C",
				"target/classes", ".");
		return standIn.run(SyncProjects.class);
	}

	@Test
	public void pullsAndBuildsTheUsersProjects() throws Exception {
		StandInRule.Run run = sync(standIn);
		assertTrue(run.output, run.output.contains("Build successful for project SampleProject"));
		assertTrue(new File(standIn.getHome(), HELLO_CLASS).isFile());
	}

	@Test
	public void buildWithoutTheApiJarsGivesTheCompilerErrors() throws Exception {
		// No jar is made in this test, so the project's imports of the API cannot resolve.
		StandInRule.Run run = standIn.run(SyncProjects.class);
		assertTrue(run.output, run.output.contains("Unable to build project SampleProject"));
		assertTrue(run.output, run.output.contains("error: package com.mc.api.device does not exist"));
		assertFalse(new File(standIn.getHome(), HELLO_CLASS).exists());
	}
}
