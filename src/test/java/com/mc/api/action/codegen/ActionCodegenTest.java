/*
 * Round-trips an interpreted action: InterpretedActionGenerator writes an action class's source
 * from a package, name, parameter, device attribute, platform mapping and states, and
 * InterpretedActionParser reads that file back. Each input must come back unchanged, including the
 * mapping's order and a value shared by two keys.
 */
package com.mc.api.action.codegen;

import static org.junit.Assert.assertEquals;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.script.ScriptParameter;
import com.mc.api.state.GlobalState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActionCodegenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void interpretedActionIsReadBack() throws Exception {
		// Only getPackagePath is overridden; the generated class name below is built from it.
		AFSDirectory actions = new AFSDirectory() {
			@Override
			public String getPackagePath() {
				return "com.acme.demo.actions";
			}
		};
		// device attribute value -> implementation file
		Map<String, String> implementations = new LinkedHashMap<String, String>();
		implementations.put("Android", "Open_android.xml");
		implementations.put("iOS", "Open_ios.xml");
		// Tablet reuses the Android file, so the mapping read back must keep the duplicate value.
		implementations.put("Tablet", "Open_android.xml");
		String source = new InterpretedActionGenerator(actions, "Open",
				Collections.<ScriptParameter<?>>singleton(ScriptParameter.create("app", "Mail")), "DeviceType",
				implementations, "com.acme.demo.states.Home.Home", GlobalState.class.getName()).generate();
		File file = folder.newFile();
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
		InterpretedActionParser parser = new InterpretedActionParser(file);
		parser.parse();

		// The class sits in a subpackage named after the action, so its name is the package, then
		// the action twice.
		assertEquals("com.acme.demo.actions.Open.Open", parser.getClassName());
		assertEquals("com.acme.demo.states.Home.Home", parser.getStartState());
		assertEquals(GlobalState.class.getName(), parser.getEndState());
		assertEquals("DeviceType", parser.getDeviceAttribute());
		assertEquals(implementations, parser.getDeviceMapping());
		ScriptParameter<?> parameter = parser.getParameters().iterator().next();
		assertEquals("app", parameter.getName());
		assertEquals("Mail", parameter.getValue());
	}
}
