/*
 * Generates an interpreted test cycle source and its XML descriptor and parses each one back. The
 * parsed source must give the class name, the TestCycle.xml implementation file and the slot
 * names. The parsed descriptor must give the cycle ID, the devices, the secondary device maps and
 * the test case paths. Its parsed content must also regenerate the identical descriptor, so
 * generator and parser agree in both directions.
 */
package com.mc.api.testcycle.codegen;

import static org.junit.Assert.assertEquals;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.script.ScriptParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestCycleCodegenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A directory given only by its package path, which the asserted class name starts with.
	 */
	private static final AFSDirectory TEST_CYCLES = new AFSDirectory() {
		@Override
		public String getPackagePath() {
			return "com.acme.demo.test_cycles";
		}
	};

	@Test
	public void interpretedTestCycleAndItsDescriptorAreReadBack() throws Exception {
		Map<Integer, String> slots = Collections.singletonMap(2, "Callee");
		String source = new InterpretedTestCycleGenerator(TEST_CYCLES, "Nightly",
				InterpretedTestCycleGenerator.TESTCYCLE_XML_FILE_NAME, Collections.<ScriptParameter<?>>emptySet(), slots)
				.generate();
		File file = folder.newFile();
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
		InterpretedTestCycleParser parser = new InterpretedTestCycleParser(file);
		parser.parse();
		assertEquals("com.acme.demo.test_cycles.Nightly.Nightly", parser.getClassName());
		assertEquals("TestCycle.xml", parser.getImplementationFileName());
		assertEquals(slots, parser.getSlotNames());

		// the descriptor: the commands the user wrote, and the devices the cycle runs on
		String content = "<root><command name=\"ExecuteTestcase\" Path=\"com.acme.demo.test_cases.Login\"/>"
				+ "<command name=\"ExecuteTestcase\"><Path>com.acme.demo.test_cases.Call</Path></command></root>";
		// Device 5 has device 6 in its Callee slot; device 7 has no secondary devices.
		Map<Integer, Map<String, Integer>> secondaries = Collections.singletonMap(5, Collections.singletonMap("Callee", 6));
		String xml = new InterpretedTestCycleXMLGenerator(TEST_CYCLES, "Nightly", content, Arrays.asList(5, 7), secondaries, 31)
				.generate();
		InterpretedTestCycleXMLParser descriptor = new InterpretedTestCycleXMLParser();
		descriptor.parse(xml);
		assertEquals(31, descriptor.getObTestcycleID());
		// Devices and test cases are compared as sets, so their order in the descriptor is not
		// checked.
		assertEquals(new HashSet<Integer>(Arrays.asList(5, 7)), new HashSet<Integer>(descriptor.getDevices()));
		assertEquals(secondaries, descriptor.getSecondaryDeviceMaps());
		assertEquals(new HashSet<String>(Arrays.asList("com.acme.demo.test_cases.Login", "com.acme.demo.test_cases.Call")),
				new HashSet<String>(descriptor.getTestcases()));

		// what the parser keeps is the user's content, which generates the same descriptor again
		assertEquals(xml, new InterpretedTestCycleXMLGenerator(TEST_CYCLES, "Nightly", descriptor.getContent(),
				descriptor.getDevices(), descriptor.getSecondaryDeviceMaps(), descriptor.getObTestcycleID()).generate());
	}
}
