/*
 * Generates Java for stored script 602 through ScriptGen, compiles it and loads it as a
 * TestScript. It checks the loaded class name, the script's ID and name, and the class files
 * written for the script and for the macro it calls. Without a base directory the output goes to
 * scriptgen under the rule's home directory. With one, the script is compiled into that directory
 * and loaded from there.
 */
package com.mc.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.stubs.StandInRule;
import com.mc.test.script.TestScript;

/**
 * The stored script Hello, which calls the macro TypeHello, generated into Java and compiled
 */
public class ScriptGenTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void generatesAndCompilesAStoredScriptWithItsMacro() throws Exception {
		DataAccess dataAccess = standIn.login().getDataAccess();
		Script script = dataAccess.findObject(Script.class, 602);
		// The third argument is the output base directory; null selects scriptgen under the home
		// directory.
		ScriptGen scriptGen = new ScriptGen(script, dataAccess.getMuser(), null, false, new HashSet<Device>());

		TestScript testScript = scriptGen.generateScript();

		assertEquals("projects.scripts.SampleProject.Hello", testScript.getClass().getName());
		assertEquals(602, testScript.getID());
		assertEquals("Hello", testScript.getName());
		File scriptgen = new File(standIn.getHome(), "scriptgen");
		assertTrue(new File(scriptgen, "projects/scripts/SampleProject/Hello.class").isFile());
		// The macro yields two class files: one whose name carries the device number, and one in a
		// folder named after the macro.
		assertTrue(new File(scriptgen, "macros/Common/Typing/TypeHello_8428_.class").isFile());
		assertTrue(new File(scriptgen, "macros/Common/Typing/TypeHello/TypeHello.class").isFile());
	}

	@Test
	public void loadsTheScriptFromTheFolderItWasGeneratedIn() throws Exception {
		DataAccess dataAccess = standIn.login().getDataAccess();
		Script script = dataAccess.findObject(Script.class, 602);
		File baseDir = new File(standIn.getHome(), "other");
		ScriptGen scriptGen = new ScriptGen(script, dataAccess.getMuser(), baseDir.getPath(), false, new HashSet<Device>());

		TestScript testScript = scriptGen.generateScript();

		assertEquals("projects.scripts.SampleProject.Hello", testScript.getClass().getName());
		assertTrue(new File(baseDir, "projects/scripts/SampleProject/Hello.class").isFile());
	}
}
