package com.mc.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.mc.api.common.GlobalContext;
import com.mc.api.webtest.ClientConfigFactory;
import com.mc.common.Config;
import com.mc.common.crypto.Crypto;

/**
 * Starts the stand-in server on free ports for a test, with an install folder of its own, and points
 * the settings at it; signs in as a data-folder user, or runs a program from its main in a new JVM
 * with the same settings.
 */
public class StandInRule extends ExternalResource {

	/**
	 * Every property set for a test. after() clears them all, and run() passes each one to the new
	 * JVM.
	 */
	private static final String[] KEYS = { "access.ip", "access.port", "access.uname", "access.encPassword",
			"webtest.baseUrl", Config.HOME_PROPERTY };

	/** What a program run printed, and its exit code */
	public static class Run {
		public final int exitCode;
		public final String output;

		Run(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	private final TemporaryFolder home = new TemporaryFolder();
	private StandIn standIn;

	@Override
	protected void before() throws Throwable {
		home.create();
		standIn = new StandIn(new File("stubs/data"), 0, 0, 0);
		System.setProperty("access.ip", "127.0.0.1");
		System.setProperty("access.port", Integer.toString(standIn.getAccess().getPort()));
		System.setProperty("webtest.baseUrl", "http://127.0.0.1:" + standIn.getWeb().getPort());
		System.setProperty(Config.HOME_PROPERTY, home.getRoot().getAbsolutePath());
		user("demo", "demo123");
		// This is done after the base URL is set, so the web-test client reads this server's
		// settings.
		forgetWebTestSettings();
	}

	/**
	 * The web-test client reads its settings once (ClientConfigFactory): they are dropped, so that it
	 * reads those of the stand-in running
	 */
	private static void forgetWebTestSettings() {
		try {
			// Sets the static field clientConfig to null. If the field is missing, an
			// IllegalStateException is thrown.
			Field settings = ClientConfigFactory.class.getDeclaredField("clientConfig");
			settings.setAccessible(true);
			settings.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void after() {
		// The client context is shut down before the server. The settings are then cleared and
		// reloaded, so the next test starts without them.
		GlobalContext.getGlobalContext().shutdown();
		standIn.shutdown();
		for (String key : KEYS)
			System.clearProperty(key);
		Config.reload();
		forgetWebTestSettings();
		home.delete();
	}

	public StandIn getStandIn() {
		return standIn;
	}

	/** The install folder: workspaces and the other folders of the client are under it */
	public File getHome() {
		return home.getRoot();
	}

	/**
	 * Sets the user the client signs in as
	 */
	public void user(String name, String password) throws Exception {
		System.setProperty("access.uname", name);
		System.setProperty("access.encPassword", Crypto.encryptString(password));
		Config.reload();
	}

	/**
	 * Signs in as the user set
	 */
	public GlobalContext login() {
		return GlobalContext.getGlobalContext();
	}

	/**
	 * Runs a program from its main in a new JVM with the settings of this test, in the install folder
	 */
	public Run run(Class<?> program, String... args) throws Exception {
		return run(program.getName(), null, args);
	}

	/**
	 * Runs a program from its main in a new JVM like {@link #run(Class, String...)}, its class found in
	 * the folders or jars of classPath (may be null) or the test's class path
	 */
	public Run run(String className, String classPath, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Exports javac's internal package to code on the class path of the new JVM.
		command.add("--add-exports=jdk.compiler/com.sun.tools.javac=ALL-UNNAMED");
		for (String key : KEYS)
			command.add("-D" + key + "=" + System.getProperty(key));
		command.add("-cp");
		// classPath comes first, so its classes are found before same-named ones on the test's
		// class path.
		command.add((classPath != null ? classPath + File.pathSeparator : "") + System.getProperty("java.class.path"));
		command.add(className);
		for (String arg : args)
			command.add(arg);
		// The program runs in the install folder, with standard error merged into the output.
		Process process = new ProcessBuilder(command).directory(getHome()).redirectErrorStream(true).start();
		// Standard input is closed at once, so a program that reads it sees end of stream.
		process.getOutputStream().close();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			// The whole output is read before waiting, so the child cannot block on a full pipe.
			// Reading ends when the child closes its output.
			in.transferTo(output);
		}
		// Waits at most 120 seconds, then kills the program.
		if (!process.waitFor(120, TimeUnit.SECONDS))
			process.destroyForcibly();
		return new Run(process.exitValue(), output.toString(StandardCharsets.UTF_8.name()));
	}
}
