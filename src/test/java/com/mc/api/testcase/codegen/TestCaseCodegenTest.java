/*
 * Checks that generated test case sources parse back to the values they were generated from. A
 * Java test case is generated, written to a temporary file and parsed. It is then generated again
 * from the parsed values with edited user code and parsed once more, so generator and parser must
 * agree in both directions. The interpreted test case is checked in one direction only. Parameters
 * are compared through values, which reduces each one to a string.
 */
package com.mc.api.testcase.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.script.ScriptParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestCaseCodegenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A directory given only by its package path, which the asserted class names start with.
	 */
	private static final AFSDirectory TEST_CASES = new AFSDirectory() {
		@Override
		public String getPackagePath() {
			return "com.acme.demo.test_cases";
		}
	};

	/**
	 * An Integer and a String parameter; the string holds quotes and a '$', so reading it back
	 * checks both survive the generated source.
	 */
	private static final List<ScriptParameter<?>> PARAMETERS = Arrays.<ScriptParameter<?>>asList(
			ScriptParameter.create("retries", 3), ScriptParameter.create("greeting", "say \"hi\" for $5"));

	/**
	 * Each call makes a new temporary file, which is deleted with the folder after the test.
	 */
	private File write(String source) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Reduces each parameter to name mapped to simple type name, colon and string value, e.g.
	 * retries gives Integer:3; keyed by name, so order doesn't matter and a repeated name keeps
	 * its last entry.
	 */
	private static Map<String, String> values(Collection<ScriptParameter<?>> parameters) {
		Map<String, String> values = new HashMap<String, String>();
		for (ScriptParameter<?> parameter : parameters)
			values.put(parameter.getName(), parameter.getType().getSimpleName() + ":" + parameter.getValueAsString());
		return values;
	}

	@Test
	public void javaTestCaseIsReadBackAndRegeneratedFromWhatIsRead() throws Exception {
		// Slot 2 named Callee; the parser must give back an equal map.
		Map<Integer, String> slots = Collections.singletonMap(2, "Callee");
		// With null user code the generator writes its own body, which must hold the execute
		// method checked below.
		String source = new JavaTestCaseGenerator(TEST_CASES, "Call", PARAMETERS, true, slots, "import java.util.List;\n",
				null, "guid-1").generate();
		TestCaseParser parser = new TestCaseParser(write(source));
		parser.parse();

		assertEquals("com.acme.demo.test_cases.Call", parser.getClassName());
		assertEquals("guid-1", parser.getGuid());
		assertTrue(parser.isMultiDevice());
		assertEquals(slots, parser.getSlotNames());
		assertEquals(values(PARAMETERS), values(parser.getParameters()));
		assertEquals("import java.util.List;\n", parser.getImportsString());
		assertTrue(parser.getUserCodeString().contains("protected com.mc.api.script.ScriptReturn execute("));

		// what the user wrote survives a regeneration from the parsed values, its '$' included
		String userCode = parser.getUserCodeString().replace("return SUCCESS();", "return SUCCESS(); // $1");
		String again = new JavaTestCaseGenerator(TEST_CASES, "Call", parser.getParameters(), parser.isMultiDevice(),
				parser.getSlotNames(), parser.getImportsString(), userCode, parser.getGuid()).generate();
		TestCaseParser reparsed = new TestCaseParser(write(again));
		reparsed.parse();
		assertEquals(userCode, reparsed.getUserCodeString());
		assertEquals(values(PARAMETERS), values(reparsed.getParameters()));
	}

	@Test
	public void interpretedTestCaseIsReadBack() throws Exception {
		String source = new InterpretedTestCaseGenerator(TEST_CASES, "Login", InterpretedTestCaseGenerator.INTERPRETED_TEST_CASE_FILENAME,
				PARAMETERS, false, null, null, null, "guid-2").generate();
		InterpretedTestCaseParser parser = new InterpretedTestCaseParser(write(source));
		parser.parse();

		// An interpreted test case's class name repeats its name as both folder and class, its
		// implementation file is TestCase.xml, and its user code reads back as the empty string.
		assertEquals("com.acme.demo.test_cases.Login.Login", parser.getClassName());
		assertEquals("TestCase.xml", parser.getImplementationFileName());
		assertEquals("guid-2", parser.getGuid());
		assertFalse(parser.isMultiDevice());
		assertEquals(values(PARAMETERS), values(parser.getParameters()));
		assertEquals("", parser.getUserCodeString());
	}
}
