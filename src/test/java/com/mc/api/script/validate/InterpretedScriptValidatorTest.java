/*
 * Validates two interpreted test cases in a signed-in session. A small access server started
 * in-process accepts any login, and it ends its reply with InitialDataComplete. For each script,
 * validate writes a one-command XML file at the path the script's class reads from. It puts that
 * folder on the context class loader and runs InterpretedScriptValidator. A wait for "Welcome"
 * yields no output, while an empty text yields one EMPTY_COMMAND error.
 */
package com.mc.api.script.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mc.api.common.GlobalContext;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSeverity;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.project.ProjectInterpreter;
import com.mc.api.testcase.TestCaseInterpreter;
import com.mc.api.testcase.codegen.InterpretedTestCaseParser;
import com.mc.net.NetServer;
import com.mc.netobjects.InitialDataComplete;
import com.mc.netobjects.LoginRequest;
import com.mc.netobjects.LoginResponse;
import com.mc.obmodel.DataAccess;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterpretedScriptValidatorTest {

	/** An interpreted test case whose commands are read from Good.xml or Broken.xml beside its class */
	public static class Good extends TestCaseInterpreter {
		@Override
		protected String getTestCaseFilename() {
			// The file name comes from the runtime class, so a Broken instance reads Broken.xml
			// even though the method is inherited from Good.
			return getClass().getSimpleName() + ".xml";
		}
	}

	public static class Broken extends Good {
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NetServer server;
	private ClassLoader loader;
	private Project project;

	/** Validators work in a signed-in session: a small access server lets any user in */
	@Before
	public void signIn() throws Exception {
		// The listener replies only to login requests: an OK LoginResponse, then
		// InitialDataComplete. That lets loadInitialData below return true. The port the server
		// reports is used by the DataAccess.
		server = new NetServer("access", 0, false, session -> session.addMessageListener((s, message) -> {
			if (LoginRequest.factory(message) != null) {
				LoginResponse response = new LoginResponse();
				response.setResult(LoginResponse.OK);
				response.reply(message);
				new InitialDataComplete().send(s);
			}
		}));
		DataAccess dataAccess = new DataAccess("127.0.0.1", server.getPort(), null, null, null, false);
		LoginRequest login = new LoginRequest();
		login.setUsername("ann");
		assertTrue(dataAccess.loadInitialData(login, true));
		GlobalContext.initContext(dataAccess, null);
		// The project is given a fixed name and ID and has no dependencies, so validation does not
		// reach any other project.
		project = new ProjectInterpreter() {
			@Override
			public String getName() {
				return "demo";
			}

			@Override
			public int getID() {
				return 11;
			}

			@Override
			public Collection<Project> getDependencies() {
				return Collections.emptyList();
			}
		};
		// Saved here and restored in signOut. Each validate call builds its loader on this
		// original, so the loaders do not nest.
		loader = Thread.currentThread().getContextClassLoader();
	}

	@After
	public void signOut() {
		Thread.currentThread().setContextClassLoader(loader);
		GlobalContext.getGlobalContext().shutdown();
		server.shutdown();
	}

	private Collection<ValidationOutput> validate(TestCaseInterpreter script, String text) throws Exception {
		File resources = folder.newFolder();
		// The XML is placed under this test's package path, beside the script classes, where
		// getTestCaseFilename's relative name resolves.
		File xml = new File(resources, getClass().getPackage().getName().replace('.', '/') + "/"
				+ script.getClass().getSimpleName() + ".xml");
		xml.getParentFile().mkdirs();
		Files.write(xml.toPath(), ("<root><command name=\"SimpleWaitEvent\" ActiveHelperClassName=\"HelperWaitText\">"
				+ "<helper name=\"HelperWaitText\" TextToWait=\"" + text + "\"/></command></root>").getBytes(StandardCharsets.UTF_8));
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { resources.toURI().toURL() }, loader));
		// the parser of the script's source gives its imports and parameters: none here
		InterpretedTestCaseParser parser = new InterpretedTestCaseParser(new File(resources, "Script.java"));
		// The validator runs with no devices and a null argument to validate, so only the command
		// contents are checked.
		return new InterpretedScriptValidator(script, project, parser, null, Collections.<Device>emptySet(), false)
				.validate(null);
	}

	@Test
	public void reportsAnEmptyCommandAndNothingForAGoodScript() throws Exception {
		assertEquals(Collections.emptySet(), validate(new Good(), "Welcome"));

		// An empty TextToWait makes the wait command empty. It is reported once, as an ERROR with
		// the details "no text to wait for".
		Collection<ValidationOutput> outputs = validate(new Broken(), "");
		assertEquals(1, outputs.size());
		ValidationOutput output = outputs.iterator().next();
		assertEquals(ValidationSeverity.ERROR, output.getSeverity());
		assertEquals(ValidationCode.EMPTY_COMMAND, output.getCause().getCode());
		assertEquals("no text to wait for", output.getCause().getDetails());
	}
}
