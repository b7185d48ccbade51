/*
 * Runs the command-line application manager through StandInRule and checks its printed output: a
 * full upload, list, install and remove cycle, then the messages for bad or missing arguments.
 * Every call goes through run, which demands exit code 0, so even usage errors must end with 0 and
 * are told apart only by their text.
 */
package com.mc.api.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import com.mc.stubs.SimulatedPhone;
import com.mc.stubs.StandInRule;

public class CmdLineAppManagerTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * On a non-zero exit code the assertion fails with the captured output as its message, so a
	 * failure shows what the tool printed.
	 */
	private String run(String... args) throws Exception {
		StandInRule.Run run = standIn.run(CmdLineAppManager.class, args);
		assertEquals(run.output, 0, run.exitCode);
		return run.output;
	}

	@Test
	public void uploadsListsInstallsAndRemovesAnApplication() throws Exception {
		// 3000 zero bytes, which the listing below must show as "app.apk(3KB)".
		Files.write(new File(standIn.getHome(), "app.apk").toPath(), new byte[3000]);

		assertTrue(run("upload", "-n", "MyApp", "-t", "ANDROID_APK", "-v", "1.0", "-f", "app.apk").contains("Operation completed"));
		String list = run("list");
		assertTrue(list, list.contains("MyApp") && list.contains("Type: ANDROID_APK") && list.contains("Version: 1.0")
				&& list.contains(" app.apk(3KB)"));
		// Install accepts -d only after the leading "SuperUser" argument; reportsBadUse shows -d
		// rejected as unrecognized without it.
		String install = run("SuperUser", "install", "-d", "8428", "-n", "MyApp", "-t", "ANDROID_APK", "-v", "1.0");
		assertTrue(install, install.contains("Operation completed"));
		SimulatedPhone phone = standIn.getStandIn().getEnsemble().getPhone(8428);
		assertTrue(phone.getApps().stream().anyMatch(app -> app.id.startsWith("app")));
		assertTrue(run("remove", "-n", "MyApp", "-t", "ANDROID_APK", "-v", "1.0").contains("Operation completed"));
		assertTrue(run("list").contains("No application records retrieved from server"));
	}

	@Test
	public void reportsBadUse() throws Exception {
		assertTrue(run().contains("usage: cliAppManager"));
		String badOption = run("list", "-x");
		assertTrue(badOption, badOption.contains("Unrecognized option: -x") && badOption.contains("usage: cliAppManager"));
		// The missing file is reported before the unknown type FOO, so the type check is reached
		// only once app.apk exists.
		assertTrue(run("upload", "-n", "MyApp", "-t", "FOO", "-v", "1.0", "-f", "app.apk").contains("File app.apk does not exist"));
		Files.write(new File(standIn.getHome(), "app.apk").toPath(), new byte[10]);
		assertTrue(run("upload", "-n", "MyApp", "-t", "FOO", "-v", "1.0", "-f", "app.apk").contains("Unknown application type: FOO"));
		String hidden = run("install", "-d", "8428", "-n", "MyApp", "-t", "ANDROID_APK", "-v", "1.0");
		assertTrue(hidden, hidden.contains("Unrecognized option: -d"));
	}
}
