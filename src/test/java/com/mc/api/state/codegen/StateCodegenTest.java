/*
 * Writes state source with InterpretedStateGenerator and reads it back with
 * InterpretedStateParser. This checks the class name built from the directory's package path, the
 * device attribute, and the mapping from device value to file. A state generated without
 * partitioning reads back with a null attribute and an empty mapping.
 */
package com.mc.api.state.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mc.afsclient.AFSDirectory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StateCodegenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Gives the generator the package path, which the parsed class name then starts with.
	 */
	private static final AFSDirectory STATES = new AFSDirectory() {
		@Override
		public String getPackagePath() {
			return "com.acme.demo.states";
		}
	};

	private File write(String source) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void interpretedStateIsReadBack() throws Exception {
		InterpretedStateParser parser = new InterpretedStateParser(write(new InterpretedStateGenerator(STATES, "Home", null,
				"DeviceType", Collections.singletonMap("Android", "Home_android.xml")).generate()));
		parser.parse();
		// The state's name appears twice, once as its package and once as its class.
		assertEquals("com.acme.demo.states.Home.Home", parser.getClassName());
		assertEquals("DeviceType", parser.getDeviceAttribute());
		assertEquals(Collections.singletonMap("Android", "Home_android.xml"), parser.getDeviceMapping());

		// a state not partitioned yet
		parser = new InterpretedStateParser(write(new InterpretedStateGenerator(STATES, "Menu", null).generate()));
		parser.parse();
		assertNull(parser.getDeviceAttribute());
		assertEquals(Collections.emptyMap(), parser.getDeviceMapping());
	}
}
